/*
 * Device registration record; every field is nullable, and @JvmField makes isActive a plain public
 * field.
 */
package co.alvelia.android.model

class Device {

    @JvmField
    var isActive: Boolean? = null

    var lastPushAt: String? = null
    var onesignalId: String? = null
    var platform: String? = null
    var timeActive: String? = null
    var timeCreate: String? = null
    var token: String? = null
    var user: String? = null
}
