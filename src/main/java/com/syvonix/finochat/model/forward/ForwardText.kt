/*
 * Carries text and its optional signals through an Intent as a Parcelable. The signals list
 * travels as one JSON string made by gson and is parsed back with the same gson.
 */
package com.syvonix.finochat.model.forward

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.reflect.TypeToken
import com.syvonix.finochat.components.utils.gson.gson
import org.gallarel.androidsdk.rest.model.message.Signal

/**
 * Plain text to forward, with the mention or channel signals that go with it.
 */
@SuppressLint("ParcelCreator")
class ForwardText(val text: String, val signals: List<Signal>? = null) : BaseForwardModel() {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(text)
        // A null signals list writes a null string, which createFromParcel turns back into null
        // rather than an empty list.
        dest.writeString(signals?.let { gson.toJson(it) })
        super.writeToParcel(dest, flags)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ForwardText> {
            override fun createFromParcel(parcel: Parcel): ForwardText {
                // The TypeToken keeps the List<Signal> element type for Gson. After the text and
                // signals are read, readFromParcel reads the base fields.
                return ForwardText(parcel.readString()!!, parcel.readString()?.let { gson.fromJson<List<Signal>>(it, object : TypeToken<List<Signal>>() {}.type) }).apply { readFromParcel(parcel) }
            }

            override fun newArray(size: Int): Array<ForwardText?> {
                return arrayOfNulls(size)
            }
        }
    }
}
