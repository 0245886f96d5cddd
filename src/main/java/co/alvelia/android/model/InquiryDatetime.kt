/*
 * Holds a map from day keys to flags, an optional duration and an optional start/end time pair. It
 * flattens them into an Android Parcel and back in one fixed order: days, then duration, then
 * time.
 */
package co.alvelia.android.model

import android.os.Parcel
import android.os.Parcelable

class InquiryDatetime() : Parcelable {

    /**
     * days starts as an empty HashMap so the Parcel constructor can fill it in place with readMap.
     */
    var days: HashMap<String, Boolean> = HashMap()
    var duration: Double? = null
    var time: Time? = null

    constructor(parcel: Parcel) : this() {
        // readMap adds the written key-value pairs to the existing map, so a map {"a": true}
        // round-trips as the same one-entry map.
        parcel.readMap(days, Boolean::class.java.classLoader)
        duration = parcel.readValue(Double::class.java.classLoader) as? Double
        // If time was written as null, readParcelable returns null and the field stays null.
        time = parcel.readParcelable(Time::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeMap(days)
        parcel.writeValue(duration)
        parcel.writeParcelable(time, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Time() : Parcelable {

        var start: String? = null
        var end: String? = null

        constructor(parcel: Parcel) : this() {
            start = parcel.readString()
            end = parcel.readString()
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(start)
            parcel.writeString(end)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Time> {
            override fun createFromParcel(parcel: Parcel): Time {
                return Time(parcel)
            }

            override fun newArray(size: Int): Array<Time?> {
                return arrayOfNulls(size)
            }
        }
    }

    companion object CREATOR : Parcelable.Creator<InquiryDatetime> {
        override fun createFromParcel(parcel: Parcel): InquiryDatetime {
            return InquiryDatetime(parcel)
        }

        override fun newArray(size: Int): Array<InquiryDatetime?> {
            return arrayOfNulls(size)
        }
    }
}
