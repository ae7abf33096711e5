/*
 * Defines the log entry that is sent to the logger service and written to and read back from a
 * Parcel field by field.
 */
package io.esper.logger.models

import android.os.Parcel
import android.os.Parcelable

/**
 * One entry for the logger service; it crosses into the logger app's process as a Parcelable.
 */
class Log(val time: Long, val tag: String?, val message: String?, val level: LogLevel, val throwable: Throwable? = null) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * Fields go in the same order createFromParcel reads them, with the level as its enum name and
     * the throwable as a Serializable, so changing one side alone breaks decoding.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(time)
        dest.writeString(tag)
        dest.writeString(message)
        dest.writeString(level.name)
        dest.writeSerializable(throwable)
    }

    companion object CREATOR : Parcelable.Creator<Log> {
        /**
         * valueOf throws if the name is not a LogLevel constant.
         */
        override fun createFromParcel(source: Parcel): Log = Log(source.readLong(), source.readString(), source.readString(),
            LogLevel.valueOf(source.readString()!!), source.readSerializable() as Throwable?)

        override fun newArray(size: Int): Array<Log?> = arrayOfNulls(size)
    }
}
