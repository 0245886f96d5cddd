/*
 * Comment model that Android can pass between components by flattening it into a Parcel.
 * writeToParcel and the Parcel constructor must handle the fields in the same order and with the
 * same encodings, because a Parcel stores no field names; a new field has to go in at the same
 * position in both. rootComment is itself a Comment, so writing it recurses into its own
 * writeToParcel.
 */
package co.alvelia.android.model

import android.os.Parcel
import android.os.Parcelable

class Comment() : Parcelable {

    var id: String? = null
    var delete: Boolean = false
    var showImage: Boolean = false
    var favorite: Boolean = false

    var reaction: String? = null
    var detail: String? = null
    var commentId: String? = null
    var image: Post.Image? = null
    var stats: Stats? = null

    var timestampCreate: Long? = null
    var user: User? = null

    var showSeeMoreReply: Boolean = false

    var reply: Boolean = false
    var seeReplyClicked: Boolean = false
    var rootComment: Comment? = null

    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        // Each Boolean is stored as one byte, 0x01 for true and 0x00 for false; any nonzero byte
        // reads back as true.
        delete = parcel.readByte() != 0x00.toByte()
        showImage = parcel.readByte() != 0x00.toByte()
        favorite = parcel.readByte() != 0x00.toByte()
        reaction = parcel.readString()
        detail = parcel.readString()
        commentId = parcel.readString()
        image = parcel.readParcelable(Post.Image::class.java.classLoader)
        stats = parcel.readParcelable(Stats::class.java.classLoader)
        // writeValue and readValue tag the type, so a null timestamp comes back as null; the as?
        // cast also gives null if the tag holds anything but a Long.
        timestampCreate = parcel.readValue(Long::class.java.classLoader) as? Long
        user = parcel.readParcelable(User::class.java.classLoader)
        showSeeMoreReply = parcel.readByte() != 0x00.toByte()
        reply = parcel.readByte() != 0x00.toByte()
        seeReplyClicked = parcel.readByte() != 0x00.toByte()
        // A nested root is rebuilt through CREATOR, and a null root written above reads back as
        // null.
        rootComment = parcel.readParcelable(Comment::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeByte(if (delete) 0x01 else 0x00)
        parcel.writeByte(if (showImage) 0x01 else 0x00)
        parcel.writeByte(if (favorite) 0x01 else 0x00)
        parcel.writeString(reaction)
        parcel.writeString(detail)
        parcel.writeString(commentId)
        parcel.writeParcelable(image, flags)
        parcel.writeParcelable(stats, flags)
        parcel.writeValue(timestampCreate)
        parcel.writeParcelable(user, flags)
        parcel.writeByte(if (showSeeMoreReply) 0x01 else 0x00)
        parcel.writeByte(if (reply) 0x01 else 0x00)
        parcel.writeByte(if (seeReplyClicked) 0x01 else 0x00)
        parcel.writeParcelable(rootComment, flags)
    }

    override fun describeContents(): Int {
        return 0x00
    }

    /**
     * Android finds this object by the name CREATOR when rebuilding a Comment, so the companion
     * must keep that name.
     */
    companion object CREATOR : Parcelable.Creator<Comment> {
        override fun createFromParcel(parcel: Parcel): Comment {
            return Comment(parcel)
        }

        override fun newArray(size: Int): Array<Comment?> {
            return arrayOfNulls(size)
        }
    }


}
