/*
 * Describes one subject by id, optional image URL and tutorAvailable number.
 */
package co.alvelia.android.model

class CategorySubject {

    var id: String = ""
    var imageUrl: String? = null
    var tutorAvailable: Int = 0
}
