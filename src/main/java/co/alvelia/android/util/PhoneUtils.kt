package co.alvelia.android.util

import android.app.Activity
import android.text.TextUtils

import co.alvelia.android.R

class PhoneUtils {

    /**
     * To check format phone of number. If number is not valid, it returns a message.
     *
     * @param phoneNumber phone number string.
     * @param context when context is not null, it returns localized message.
     * @return a message string. It returns null when phone number is valid.
     */
    fun checkPhoneNumberFormat(phoneNumber: String, context: Activity? = null): String? {
        // Only length is checked, so any string of 10 or more characters passes, digits or not.
        if (TextUtils.isEmpty(phoneNumber) || phoneNumber.length < 10) {
            return if (context != null) {
                context.getString(R.string.alertInvalidPhoneNumber)
            } else {
                "Invalid phone number."
            }
        }

        return null
    }

    fun getFormattedPhoneNumber(phoneNumber: String): String {
        // Numbers rejected by the format check are returned unchanged.
        if (checkPhoneNumberFormat(phoneNumber) != null) {
            return phoneNumber
        }

        var number = phoneNumber

        // A 10-character number drops its first character and gains "+66", so "0812345678" becomes
        // "+66812345678". Longer numbers pass through as is.
        if (number.length == 10) {
            number = number.substring(1)
            number = "+66" + number
        }

        return number
    }

    companion object {
        private var instance: PhoneUtils? = null

        fun getInstance(): PhoneUtils {
            if (instance == null) instance = PhoneUtils()
            return instance!!
        }
    }
}
