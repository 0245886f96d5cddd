/*
 * Tutor is a tutor profile, with its location, nationality, spoken languages, subject categories
 * and counters, that can travel through an Android Parcel. Tutor and its three nested types each
 * pair a Parcel constructor with a writeToParcel method. Both must handle the same fields in the
 * same order, because a Parcel stores no field names. Fields typed as non-null are read back with
 * !!, which relies on writeToParcel having written them from non-null properties. Nested objects
 * are rebuilt through their own CREATOR companions, and the two maps are filled in place by
 * readMap.
 */
package co.alvelia.android.model

import android.os.Parcel
import android.os.Parcelable

class Tutor() : Parcelable {

    var id: String? = null
    var location: TutorLocation = TutorLocation()
    var nationality: TutorNationality? = null
    var speaks: MutableMap<String, Int> = HashMap()
    var categories: MutableMap<String, TutorSubject> = HashMap()
    var subjects: List<String> = listOf()
    var verifiedSubjects: List<String> = listOf()
    var times: List<String>? = null
    var banned: Boolean = false
    var approved: Boolean = false
    var available: Boolean = false
    var follower: Int = 0
    var student: Int = 0
    var phone: String = ""
    var ratingCount: Int = 0
    var registerCount: Int = 0
    var responseTime: Int = 0
    var totalScore: Int = 0
    var reviewCount: Int = 0
    var postCount: Int = 0
    var timeCreate: String? = null
    var user: User? = null

    /**
     * The reads mirror writeToParcel line for line. Adding or moving a field in only one of the
     * two methods shifts every later read onto the wrong bytes.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        // location is non-null, so writeParcelable always wrote an object here, and the !! holds
        // for parcels this class produced.
        location = parcel.readParcelable(TutorLocation::class.java.classLoader)!!
        nationality = parcel.readParcelable(TutorNationality::class.java.classLoader)
        // readMap adds entries to the map it is given instead of replacing it. At this point
        // speaks is still the empty HashMap from its initializer, so it ends up holding exactly
        // the written entries.
        parcel.readMap(speaks, Int::class.java.classLoader)
        // Each TutorSubject value is rebuilt from the class name recorded in the parcel, using
        // TutorSubject's class loader.
        parcel.readMap(categories, TutorSubject::class.java.classLoader)
        // createStringArrayList returns null only when a null list was written. subjects and
        // verifiedSubjects are non-null properties, so !! holds for them, while times may be null
        // and is read without it.
        subjects = parcel.createStringArrayList()!!
        verifiedSubjects = parcel.createStringArrayList()!!
        times = parcel.createStringArrayList()
        banned = parcel.readByte() != 0.toByte()
        approved = parcel.readByte() != 0.toByte()
        available = parcel.readByte() != 0.toByte()
        // The counts are plain ints, so unlike Post's nullable numbers they need no type tag.
        follower = parcel.readInt()
        student = parcel.readInt()
        // phone defaults to "" and is non-null, so writeString never stored null for it.
        phone = parcel.readString()!!
        ratingCount = parcel.readInt()
        registerCount = parcel.readInt()
        responseTime = parcel.readInt()
        totalScore = parcel.readInt()
        reviewCount = parcel.readInt()
        postCount = parcel.readInt()
        timeCreate = parcel.readString()
        user = parcel.readParcelable(User::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeParcelable(location, flags)
        parcel.writeParcelable(nationality, flags)
        parcel.writeMap(speaks)
        parcel.writeMap(categories)
        parcel.writeStringList(subjects)
        parcel.writeStringList(verifiedSubjects)
        parcel.writeStringList(times)
        parcel.writeByte((if (banned) 1 else 0).toByte())
        parcel.writeByte((if (approved) 1 else 0).toByte())
        parcel.writeByte((if (available) 1 else 0).toByte())
        parcel.writeInt(follower)
        parcel.writeInt(student)
        parcel.writeString(phone)
        parcel.writeInt(ratingCount)
        parcel.writeInt(registerCount)
        parcel.writeInt(responseTime)
        parcel.writeInt(totalScore)
        parcel.writeInt(reviewCount)
        parcel.writeInt(postCount)
        parcel.writeString(timeCreate)
        parcel.writeParcelable(user, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * countryCode and country are non-null and are read back with !!, while state and zipcode may
     * be null.
     */
    class TutorLocation() : Parcelable {

        var countryCode: String = ""
        var country: String = ""
        var state: String? = null
        var zipcode: String? = null

        constructor(parcel: Parcel) : this() {
            countryCode = parcel.readString()!!
            country = parcel.readString()!!
            state = parcel.readString()
            zipcode = parcel.readString()
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(countryCode)
            parcel.writeString(country)
            parcel.writeString(state)
            parcel.writeString(zipcode)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<TutorLocation> {
            override fun createFromParcel(parcel: Parcel): TutorLocation {
                return TutorLocation(parcel)
            }

            override fun newArray(size: Int): Array<TutorLocation?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * All three strings are non-null. The whole nationality may still be absent on Tutor, and
     * writeParcelable records that as null.
     */
    class TutorNationality() : Parcelable {
        var id: String = ""
        var name: String = ""
        var imageUrl: String = ""

        constructor(parcel: Parcel) : this() {
            id = parcel.readString()!!
            name = parcel.readString()!!
            imageUrl = parcel.readString()!!
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(id)
            parcel.writeString(name)
            parcel.writeString(imageUrl)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<TutorNationality> {
            override fun createFromParcel(parcel: Parcel): TutorNationality {
                return TutorNationality(parcel)
            }

            override fun newArray(size: Int): Array<TutorNationality?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * One value in Tutor.categories. rates maps keys to Int values and is filled in place by
     * readMap, the same way as Tutor.speaks.
     */
    class TutorSubject() : Parcelable {
        var id: String = ""
        var rates: MutableMap<String, Int> = mutableMapOf()
        var title: String = ""
        var description: String = ""
        var videoUrl: String = ""
        var videoUrlChanged: Boolean = false

        constructor(parcel: Parcel) : this() {
            id = parcel.readString()!!
            parcel.readMap(rates, Int::class.java.classLoader)
            title = parcel.readString()!!
            description = parcel.readString()!!
            videoUrl = parcel.readString()!!
            videoUrlChanged = parcel.readByte() != 0.toByte()
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(id)
            parcel.writeMap(rates)
            parcel.writeString(title)
            parcel.writeString(description)
            parcel.writeString(videoUrl)
            parcel.writeByte((if (videoUrlChanged) 1 else 0).toByte())
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<TutorSubject> {
            override fun createFromParcel(parcel: Parcel): TutorSubject {
                return TutorSubject(parcel)
            }

            override fun newArray(size: Int): Array<TutorSubject?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Android reads this CREATOR to rebuild a Tutor. Each nested class has its own CREATOR, which
     * readParcelable and readMap reach through the class name written into the parcel.
     */
    companion object CREATOR : Parcelable.Creator<Tutor> {
        override fun createFromParcel(parcel: Parcel): Tutor {
            return Tutor(parcel)
        }

        override fun newArray(size: Int): Array<Tutor?> {
            return arrayOfNulls(size)
        }
    }
}
