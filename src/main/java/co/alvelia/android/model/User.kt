/*
 * Holds one user's profile as mutable, mostly nullable fields and lets Android pass it between
 * components as a Parcelable. writeToParcel writes the scalar String, Int and Boolean fields in
 * one fixed sequence, and the Parcel constructor reads them back in that same sequence, so both
 * lists must change together. CREATOR is the entry point Android uses to rebuild a User from a
 * parcel.
 */
package co.alvelia.android.model

import android.os.Parcel
import android.os.Parcelable

class User () : Parcelable {

    var uid: String? = null
    var badges: Badge? = null
    var premium: Premium? = null
    var tutorId: String? = null
    var options: Options? = null
    var filter: Filter? = null
    var role: Role? = null
    var classCount: Int? = null
    var coins: Int? = null
    var credit: Int? = null
    var courseCount: Int? = null
    var description: String? = null
    var email: String? = null
    var ban = false
    var verified = false
    var gender: String? = null
    var id: String? = null
    var imageFullSizeUrl: String? = null
    var imageUrl: String? = null
    var name: String? = null
    var phone: String? = null
    var totalCoins: Int? = null
    var queue: String? = null
    var birthday: String? = null
    var lastActive: String? = null
    var score: Int? = null

    class Badge {
        var message: Int = 0
        var notification: Int = 0
    }

    class Premium {
        var day: Int = 0
        var ticket: Int = 0
        var startAt: String = ""
        var endAt: String = ""
    }

    class Options {
        var emailMessage: Boolean? = null
        var smsMessage: Boolean? = null
    }

    class Role {
        @JvmField
        var isCoach = false
        @JvmField
        var isTutor = false
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; any mismatch would shift
     * every later value into the wrong field or type.
     */
    constructor(parcel: Parcel) : this() {
        uid = parcel.readString()
        tutorId = parcel.readString()
        // readValue restores the type tag and null marker that writeValue stored, so a null Int
        // comes back as null; as? turns a value of any other type into null instead of throwing.
        classCount = parcel.readValue(Int::class.java.classLoader) as? Int
        coins = parcel.readValue(Int::class.java.classLoader) as? Int
        credit = parcel.readValue(Int::class.java.classLoader) as? Int
        courseCount = parcel.readValue(Int::class.java.classLoader) as? Int
        description = parcel.readString()
        email = parcel.readString()
        // Booleans travel as a single byte, 1 for true and 0 for false, and any nonzero byte reads
        // back as true.
        ban = parcel.readByte() != 0.toByte()
        verified = parcel.readByte() != 0.toByte()
        gender = parcel.readString()
        id = parcel.readString()
        imageFullSizeUrl = parcel.readString()
        imageUrl = parcel.readString()
        name = parcel.readString()
        phone = parcel.readString()
        totalCoins = parcel.readValue(Int::class.java.classLoader) as? Int
        queue = parcel.readString()
        birthday = parcel.readString()
        lastActive = parcel.readString()
        score = parcel.readValue(Int::class.java.classLoader) as? Int
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(uid)
        parcel.writeString(tutorId)
        parcel.writeValue(classCount)
        parcel.writeValue(coins)
        parcel.writeValue(credit)
        parcel.writeValue(courseCount)
        parcel.writeString(description)
        parcel.writeString(email)
        parcel.writeByte(if (ban) 1 else 0)
        parcel.writeByte(if (verified) 1 else 0)
        parcel.writeString(gender)
        parcel.writeString(id)
        parcel.writeString(imageFullSizeUrl)
        parcel.writeString(imageUrl)
        parcel.writeString(name)
        parcel.writeString(phone)
        parcel.writeValue(totalCoins)
        parcel.writeString(queue)
        parcel.writeString(birthday)
        parcel.writeString(lastActive)
        parcel.writeValue(score)
    }

    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR makes Kotlin emit the static CREATOR field that Android looks
     * up to unparcel a User.
     */
    companion object CREATOR : Parcelable.Creator<User> {
        override fun createFromParcel(parcel: Parcel): User {
            return User(parcel)
        }

        /**
         * Supplies an array of nulls of the requested size when Android unparcels arrays of User.
         */
        override fun newArray(size: Int): Array<User?> {
            return arrayOfNulls(size)
        }
    }

}
