/*
 * Models an inquiry with nested student, teacher, age-range, applicant, schedule and time parts,
 * each of which can be flattened into an Android Parcel and rebuilt from it. Every class pairs a
 * secondary constructor that reads a Parcel with a writeToParcel that writes one. Both must visit
 * the fields in the same order, since a Parcel holds no field names and is read back in sequence.
 * Nested objects go through writeParcelable and readParcelable, so each inner class's own read and
 * write pair runs inside the outer one. The companion objects named CREATOR are what the platform
 * uses to rebuild each type.
 */
package co.alvelia.android.model

import android.os.Parcel
import android.os.Parcelable

/**
 * The empty primary constructor leaves every field at its default, so an Inquiry can be built
 * without a Parcel and filled in by assignment.
 */
class Inquiry() : Parcelable {

    var id: String? = null
    var user: User? = null
    var subject: String? = null
    var detail: String? = null
    var status: String? = null
    var owner: Boolean = false
    var success: Boolean = false
    var price: Float? = null
    var student: Student? = null
    var teacher: Teacher? = null
    var applicants: List<Applicant>? = null
    /**
     * location and schedule are non-null with fresh defaults, so writeToParcel always writes an
     * object for them, which the reading constructor relies on when it asserts non-null.
     */
    var location: Tutor.TutorLocation = Tutor.TutorLocation()
    var schedule: Schedule = Schedule()
    var delete: Boolean = false
    var close: Boolean = false

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change in order or count on
     * one side would shift every later read onto the wrong bytes.
     */
    constructor(parcel: Parcel) : this() {

        id = parcel.readString()
        user = parcel.readParcelable(User::class.java.classLoader)
        subject = parcel.readString()
        detail = parcel.readString()
        status = parcel.readString()
        // Booleans travel as one byte: true is written as 1, and any non-zero byte reads back as
        // true, so owner = true writes 1 and 1 != 0 gives true.
        owner = parcel.readByte() != 0.toByte()
        success = parcel.readByte() != 0.toByte()
        // writeValue stores a type tag before the value, so a null price round-trips as null; the
        // safe cast turns anything that is not a Float into null instead of throwing.
        price = parcel.readValue(Float::class.java.classLoader) as? Float
        student = parcel.readParcelable(Student::class.java.classLoader)
        teacher = parcel.readParcelable(Teacher::class.java.classLoader)
        // Pairs with writeTypedList: a null applicants list is written as length -1 and comes back
        // as null, while an empty list comes back empty.
        applicants = parcel.createTypedArrayList(Applicant.CREATOR)
        // The !! throws NullPointerException if null was read here; writeToParcel always writes
        // these non-null fields, so a Parcel written by this class holds objects in both slots.
        location = parcel.readParcelable(Tutor.TutorLocation::class.java.classLoader)!!
        schedule = parcel.readParcelable(Schedule::class.java.classLoader)!!
        delete = parcel.readByte() != 0.toByte()
        close = parcel.readByte() != 0.toByte()
    }

    /**
     * Any new field must be added at the same position here and in the Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {

        parcel.writeString(id)
        parcel.writeParcelable(user, flags)
        parcel.writeString(subject)
        parcel.writeString(detail)
        parcel.writeString(status)
        parcel.writeByte(if (owner) 1 else 0)
        parcel.writeByte(if (success) 1 else 0)
        parcel.writeValue(price)
        parcel.writeParcelable(student, flags)
        parcel.writeParcelable(teacher, flags)
        parcel.writeTypedList(applicants)
        parcel.writeParcelable(location, flags)
        parcel.writeParcelable(schedule, flags)
        parcel.writeByte(if (delete) 1 else 0)
        parcel.writeByte(if (close) 1 else 0)
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    class Student() : Parcelable {

        var age: Float? = null
        var gender: String? = null

        constructor(parcel: Parcel) : this() {
            age = parcel.readValue(Float::class.java.classLoader) as? Float
            gender = parcel.readString()
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeValue(age)
            parcel.writeString(gender)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Student> {

            override fun createFromParcel(parcel: Parcel): Student {
                return Student(parcel)
            }

            override fun newArray(size: Int): Array<Student?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * min and max are both 0 by default, and neither is checked against the other.
     */
    class Age() : Parcelable {

        var min: Int = 0
        var max: Int = 0

        constructor(parcel: Parcel) : this() {
            min = parcel.readInt()
            max = parcel.readInt()
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(min)
            parcel.writeInt(max)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Age> {

            override fun createFromParcel(parcel: Parcel): Age {
                return Age(parcel)
            }

            override fun newArray(size: Int): Array<Age?> {
                return arrayOfNulls(size)
            }
        }
    }

    class Teacher() : Parcelable {

        var gender: String? = null
        /**
         * ages is nullable and goes through writeParcelable, so a Teacher without an age range
         * round-trips with ages still null.
         */
        var ages: Age? = null

        constructor(parcel: Parcel) : this() {
            gender = parcel.readString()
            ages = parcel.readParcelable(Age::class.java.classLoader)
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(gender)
            parcel.writeParcelable(ages, flags)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Teacher> {

            override fun createFromParcel(parcel: Parcel): Teacher {
                return Teacher(parcel)
            }

            override fun newArray(size: Int): Array<Teacher?> {
                return arrayOfNulls(size)
            }
        }
    }

    class Applicant() : Parcelable {

        var choose: Boolean = false
        var imageUrl: String? = null
        var name: String? = null
        var score: Float? = null
        var timestamp: Long? = null
        var tutorId: String? = null
        var uid: String? = null


        /**
         * score and timestamp use readValue, so either can be null; each comes back only if the
         * stored tag matches its type, otherwise the safe cast yields null.
         */
        constructor(parcel: Parcel) : this() {

            choose = parcel.readByte() != 0.toByte()
            imageUrl = parcel.readString()
            name = parcel.readString()
            score = parcel.readValue(Float::class.java.classLoader) as? Float
            timestamp = parcel.readValue(Long::class.java.classLoader) as? Long
            tutorId = parcel.readString()
            uid = parcel.readString()
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeByte(if (choose) 1 else 0)
            parcel.writeString(imageUrl)
            parcel.writeString(name)
            parcel.writeValue(score)
            parcel.writeValue(timestamp)
            parcel.writeString(tutorId)
            parcel.writeString(uid)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Applicant> {

            override fun createFromParcel(parcel: Parcel): Applicant {
                return Applicant(parcel)
            }

            override fun newArray(size: Int): Array<Applicant?> {
                return arrayOfNulls(size)
            }
        }
    }

    class Schedule() : Parcelable {

        var duration: Double? = null
        var days: List<String> = emptyList()
        var times: Time? = null

        constructor(parcel: Parcel) : this() {
            duration = parcel.readValue(Double::class.java.classLoader) as? Double
            // The !! relies on writeToParcel always writing the non-null days list; an empty list
            // reads back as an empty list, not null.
            days = parcel.createStringArrayList()!!
            times = parcel.readParcelable(Time::class.java.classLoader)
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeValue(duration)
            parcel.writeStringList(days)
            parcel.writeParcelable(times, flags)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Schedule> {
            override fun createFromParcel(parcel: Parcel): Schedule {
                return Schedule(parcel)
            }

            override fun newArray(size: Int): Array<Schedule?> {
                return arrayOfNulls(size)
            }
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
    }

    /**
     * Naming the companion CREATOR gives the static field Parcelable requires; newArray returns an
     * all-null array for the platform to fill.
     */
    companion object CREATOR : Parcelable.Creator<Inquiry> {
        override fun createFromParcel(parcel: Parcel): Inquiry {
            return Inquiry(parcel)
        }

        override fun newArray(size: Int): Array<Inquiry?> {
            return arrayOfNulls(size)
        }
    }
}
