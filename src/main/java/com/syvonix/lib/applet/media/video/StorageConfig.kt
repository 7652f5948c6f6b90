/*
 * Carries a storage path between processes as a Parcelable; the path, which may be null, is the
 * only value written.
 */
package com.syvonix.lib.applet.media.video

import android.os.Parcel
import android.os.Parcelable

/**
 * Where a player keeps its files.
 */
class StorageConfig(val path: String?) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(path)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<StorageConfig> {
            // Reads back the single string writeToParcel wrote, so a null path stays null.
            override fun createFromParcel(source: Parcel) = StorageConfig(source.readString())

            override fun newArray(size: Int) = arrayOfNulls<StorageConfig>(size)
        }
    }
}
