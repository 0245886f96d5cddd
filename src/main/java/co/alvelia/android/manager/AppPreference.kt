package co.alvelia.android.manager

import android.content.Context
import android.content.SharedPreferences

/**
 * Single wrapper around the private "app" preferences. Contextor.instance.context must be set
 * before the first getInstance call.
 */
class AppPreference private constructor() {

    private val mContext: Context = Contextor.instance.context!!
    private val app: SharedPreferences = mContext.getSharedPreferences("app", Context.MODE_PRIVATE)

    /**
     * Reads true until it is set to false.
     */
    var firstTimeOpenApp: Boolean
        get() = app.getBoolean("firstTimeOpenApp", true)
        set(firstTime) {
            val editor = app.edit()
            editor.putBoolean("firstTimeOpenApp", firstTime)
            // apply writes to disk in the background, but the new value can be read at once.
            editor.apply()
        }

    var openAppCount: Int
        get() = app.getInt("openAppCount", 0)
        set(count) {
            val editor = app.edit()
            editor.putInt("openAppCount", count)
            editor.apply()
        }

    /**
     * Currently selected subject
     */
    var selectedSubject: String
        get() = app.getString("selectedSubject", "english")!!
        set(subject) {
            val editor = app.edit()
            editor.putString("selectedSubject", subject)
            editor.apply()
        }

    fun getString(key: String, default: String): String = app.getString(key, default)!!

    fun saveReviewState(tutorId: String) {
        val editor = app.edit()
        // One flag per tutor. For example, tutorId "42" is stored under key "review_42".
        editor.putBoolean("review_$tutorId", true)
        editor.apply()
    }

    /**
     * @param tutorId tutorId for check the value of key
     * @return True if a user has already done this review, false otherwise
     */
    fun hasReviewState(tutorId: String): Boolean {
        return app.getBoolean("review_$tutorId", false)
    }

    companion object {
        //region Singleton
        // Created on first use, then the same instance is reused.
        @get:JvmName("instance")
        val instance: AppPreference by lazy { AppPreference() }

        fun getInstance(): AppPreference = instance
        //endregion
    }
}
