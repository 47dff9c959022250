/*
 * Lets a list of investment-collection entries cross a Parcel so it can be passed between Android
 * components. writeToParcel writes the list as a typed list, and CREATOR reads it back through the
 * entry type's own CREATOR.
 */
package com.syvonix.finochat.model.cgws

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import org.gallarel.androidsdk.rest.model.message.InvestmentCollectionInfo

/**
 * Portfolios a web page hands back to the room; each is sent as an investment-collection message.
 */
@SuppressLint("ParcelCreator")
class PortfolioData(val list: List<InvestmentCollectionInfo>?) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeTypedList(list)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PortfolioData> {
            override fun createFromParcel(parcel: Parcel): PortfolioData {
                // createTypedArrayList gives null when writeTypedList was handed a null list, so a
                // null list stays null after the round trip.
                return PortfolioData(parcel.createTypedArrayList(InvestmentCollectionInfo.CREATOR))
            }

            override fun newArray(size: Int): Array<PortfolioData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
