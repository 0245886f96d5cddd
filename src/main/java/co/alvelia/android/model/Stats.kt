/*
 * Holds five counters of a post or comment and passes them between components as a Parcelable. The
 * parcel constructor reads them back in the same order writeToParcel writes them. The CREATOR
 * companion is what Android uses to rebuild the object from a parcel.
 */
package co.alvelia.android.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Counters of a post or comment.
 */
class Stats() : Parcelable {

    var like: Int = 0
    var dislike: Int = 0
    var favorite: Int = 0
    var comment: Int = 0
    var reply: Int = 0

    /**
     * Reads in the order writeToParcel writes.
     */
    constructor(parcel: Parcel) : this() {
        like = parcel.readInt()
        dislike = parcel.readInt()
        favorite = parcel.readInt()
        comment = parcel.readInt()
        reply = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(like)
        parcel.writeInt(dislike)
        parcel.writeInt(favorite)
        parcel.writeInt(comment)
        parcel.writeInt(reply)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR puts the static CREATOR field on Stats, where Parcelable lookup
     * expects it.
     */
    companion object CREATOR : Parcelable.Creator<Stats> {
        override fun createFromParcel(parcel: Parcel): Stats {
            return Stats(parcel)
        }

        override fun newArray(size: Int): Array<Stats?> {
            return arrayOfNulls(size)
        }
    }
}
