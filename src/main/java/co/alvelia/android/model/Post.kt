/*
 * Post is a post's data, with its images, stats and author, that can be written to and rebuilt
 * from an Android Parcel. The Parcel constructor must read exactly the sequence that writeToParcel
 * writes, so the two methods must be edited together. The parcel order differs from the
 * declaration order: the six booleans follow id, and stats, timestampCreate and user come last.
 * The nested Image class pairs its own read and write methods the same way, and Post's image list
 * rebuilds each element through Image.CREATOR.
 */
package co.alvelia.android.model

import android.os.Parcel
import android.os.Parcelable

class Post() : Parcelable {
    var id: String? = null
    var stats: Stats? = null
    var user: User? = null
    var delete: Boolean = false
    var favorite: Boolean = false
    var followingUser: Boolean = false
    var followingPost: Boolean = false
    var showImage: Boolean = false
    var pin: Boolean = false
    var postAt: String? = null
    var type: String? = null
    var reaction: String? = null
    var detail: String? = null
    var images: List<Image>? = null
    var timestampCreate: Long? = null

    /**
     * Reads fields in writeToParcel's order. A boolean is true for any nonzero byte, so the 1 that
     * writeToParcel writes reads back as true and the 0 reads back as false.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        delete = parcel.readByte() != 0.toByte()
        favorite = parcel.readByte() != 0.toByte()
        followingUser = parcel.readByte() != 0.toByte()
        followingPost = parcel.readByte() != 0.toByte()
        showImage = parcel.readByte() != 0.toByte()
        pin = parcel.readByte() != 0.toByte()
        postAt = parcel.readString()
        type = parcel.readString()
        reaction = parcel.readString()
        detail = parcel.readString()
        // A null list written by writeTypedList comes back as null, not as an empty list. Each
        // element is built through Image.CREATOR.
        images = parcel.createTypedArrayList(Image.CREATOR)
        stats = parcel.readParcelable(Stats::class.java.classLoader)
        // readValue returns the boxed value or null, so a missing timestamp stays null instead of
        // becoming 0.
        timestampCreate = parcel.readValue(Long::class.java.classLoader) as? Long
        user = parcel.readParcelable(User::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeByte((if (delete) 1 else 0).toByte())
        parcel.writeByte((if (favorite) 1 else 0).toByte())
        parcel.writeByte((if (followingUser) 1 else 0).toByte())
        parcel.writeByte((if (followingPost) 1 else 0).toByte())
        parcel.writeByte((if (showImage) 1 else 0).toByte())
        parcel.writeByte((if (pin) 1 else 0).toByte())
        parcel.writeString(postAt)
        parcel.writeString(type)
        parcel.writeString(reaction)
        parcel.writeString(detail)
        parcel.writeTypedList(images)
        parcel.writeParcelable(stats, flags)
        // writeValue puts a type tag before the value, which lets a null Long survive the round
        // trip; writeLong has no way to store null.
        parcel.writeValue(timestampCreate)
        parcel.writeParcelable(user, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * One picture of a post. width, height and ratio are nullable, so each one goes through
     * writeValue and readValue to keep null apart from 0.
     */
    class Image() : Parcelable {
        var url: String? = null
        var width: Int? = null
        var height: Int? = null
        var ratio: Float? = null

        constructor(parcel: Parcel) : this() {
            url = parcel.readString()
            width = parcel.readValue(Int::class.java.classLoader) as? Int
            height = parcel.readValue(Int::class.java.classLoader) as? Int
            ratio = parcel.readValue(Float::class.java.classLoader) as? Float
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(url)
            parcel.writeValue(width)
            parcel.writeValue(height)
            parcel.writeValue(ratio)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Post's createTypedArrayList call uses this creator to rebuild each list element.
         */
        companion object CREATOR : Parcelable.Creator<Image> {
            override fun createFromParcel(parcel: Parcel): Image {
                return Image(parcel)
            }

            override fun newArray(size: Int): Array<Image?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Android reads this CREATOR field to rebuild a Post from a parcel. newArray only allocates
     * null slots.
     */
    companion object CREATOR : Parcelable.Creator<Post> {
        override fun createFromParcel(parcel: Parcel): Post {
            return Post(parcel)
        }

        override fun newArray(size: Int): Array<Post?> {
            return arrayOfNulls(size)
        }
    }
}
