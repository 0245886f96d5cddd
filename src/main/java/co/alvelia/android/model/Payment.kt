package co.alvelia.android.model

/**
 * One monthly payout of a tutor; month is "yyyy-MM". amount is a Double for its "%.2f" display.
 */
class Payment {

    var id: String? = null
    var month: String? = null
    var amount: Double = 0.0
    var payable: String? = null
    var tax: String? = null
    @JvmField
    var isPaid: Boolean = false
}
