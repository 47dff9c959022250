/*
 * Carries a federated organisation's name and domain between screens as a Parcelable.
 * writeToParcel writes the name and then the domain, and CREATOR reads them back in the same
 * order, so the two must change together.
 */
package com.syvonix.finochat.finocontacts.contact.relationship.adding.model

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

/**
 * A federated organisation: its name and server domain.
 */
@SuppressLint("ParcelCreator")
data class FederationConfig(val name: String?, val domain: String?) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(domain)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FederationConfig> {
            override fun createFromParcel(parcel: Parcel): FederationConfig {
                // The reads must follow writeToParcel's order: name first, then domain.
                return FederationConfig(parcel.readString(), parcel.readString())
            }

            override fun newArray(size: Int): Array<FederationConfig?> {
                return arrayOfNulls(size)
            }
        }
    }
}
