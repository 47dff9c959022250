/*
 * Holds the figures and links for one investment portfolio, filled from the JSON keys given by the
 * SerializedName annotations and passed between Android components as a Parcelable. The Parcel
 * constructor reads the fields back in the same order that writeToParcel writes them, and CREATOR
 * is how Android rebuilds instances from a Parcel. deepCopy yields an object whose list can be
 * changed without touching the source.
 */
package org.gallarel.androidsdk.rest.model.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class InvestmentCollectionInfo implements Parcelable {

    @SerializedName("totalIncome")
    public String totalIncome;

    @SerializedName("portfolioName")
    public String portfolioName;

    /**
     * The only non-string field, and so the only one that deepCopy and the Parcel code handle
     * differently.
     */
    @SerializedName("characteristic")
    public List<String> characteristic;

    @SerializedName("winRate")
    public String winRate;

    @SerializedName("maxRetracement")
    public String maxRetracement;

    @SerializedName("income")
    public String income;

    @SerializedName("monthIncome")
    public String monthIncome;

    @SerializedName("staffUrl")
    public String staffUrl;

    @SerializedName("retailUrl")
    public String retailUrl;

    /**
     * Deep copy of the object
     *
     * @return deep copy of the object
     */
    public InvestmentCollectionInfo deepCopy() {
        InvestmentCollectionInfo info = new InvestmentCollectionInfo();
        info.totalIncome = totalIncome;
        info.portfolioName = portfolioName;
        // A new ArrayList detaches the copy's list from this one, while the immutable strings
        // inside can be shared safely; a null list stays null rather than becoming empty.
        info.characteristic = characteristic == null ? null : new ArrayList<>(characteristic);
        info.winRate = winRate;
        info.maxRetracement = maxRetracement;
        info.winRate = winRate;
        info.income = income;
        info.monthIncome = monthIncome;
        info.staffUrl = staffUrl;
        info.retailUrl = retailUrl;
        return info;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.totalIncome);
        dest.writeString(this.portfolioName);
        // writeStringList records a null list distinctly, so createStringArrayList in the Parcel
        // constructor gives back null rather than an empty list.
        dest.writeStringList(this.characteristic);
        dest.writeString(this.winRate);
        dest.writeString(this.maxRetracement);
        dest.writeString(this.income);
        dest.writeString(this.monthIncome);
        dest.writeString(this.staffUrl);
        dest.writeString(this.retailUrl);
    }

    public InvestmentCollectionInfo() {
    }

    /**
     * Reads must follow the exact sequence of writeToParcel; swapping two lines would put values
     * in the wrong fields without any error, since almost all of them are strings.
     */
    protected InvestmentCollectionInfo(Parcel in) {
        this.totalIncome = in.readString();
        this.portfolioName = in.readString();
        this.characteristic = in.createStringArrayList();
        this.winRate = in.readString();
        this.maxRetracement = in.readString();
        this.income = in.readString();
        this.monthIncome = in.readString();
        this.staffUrl = in.readString();
        this.retailUrl = in.readString();
    }

    public static final Creator<InvestmentCollectionInfo> CREATOR = new Creator<InvestmentCollectionInfo>() {
        @Override
        public InvestmentCollectionInfo createFromParcel(Parcel source) {
            return new InvestmentCollectionInfo(source);
        }

        @Override
        public InvestmentCollectionInfo[] newArray(int size) {
            return new InvestmentCollectionInfo[size];
        }
    };
}
