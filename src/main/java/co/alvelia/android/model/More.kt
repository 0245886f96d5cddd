package co.alvelia.android.model

/**
 * One row of the More menu; uid names the row and decides what a tap does.
 */
class More(var uid: String) {

    var icon: Int = 0
    var title: String? = null
    var detail: String? = null
}
