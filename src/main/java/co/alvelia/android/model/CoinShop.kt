/*
 * Pairs an amount with a coin count; both stay null until set.
 */
package co.alvelia.android.model

class CoinShop {

    var amount: Int? = null
    var coins: Int? = null
}
