/*
 * Carries one package's limit settings (forced exit and enabled) across a Parcel. writeToParcel
 * writes the string and then two bytes, and the Parcel constructor must read them back in that
 * same order.
 */
package com.application.limits.entity

import android.os.Parcel
import android.os.Parcelable

data class LimitedApp(
    var packageName: String = "",
    var forceExit: Boolean = false,
    var enabled: Boolean = true
): Parcelable {
    /**
     * Booleans travel as single bytes, and any nonzero byte reads back as true.
     */
    constructor(parcel: Parcel) : this(
        "${parcel.readString()}",
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(packageName)
        parcel.writeByte(if (forceExit) 1 else 0)
        parcel.writeByte(if (enabled) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LimitedApp> {
        override fun createFromParcel(parcel: Parcel): LimitedApp {
            return LimitedApp(parcel)
        }

        override fun newArray(size: Int): Array<LimitedApp?> {
            return arrayOfNulls(size)
        }
    }
}
