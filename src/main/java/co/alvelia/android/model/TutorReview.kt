/*
 * Plain mutable holder for one review's author, rating, text and time.
 */
package co.alvelia.android.model

class TutorReview {

    var id: String? = null
    var user: User? = null
    var rating: Float = 0f
    var detail: String? = null
    var timeCreate: String? = null
}
