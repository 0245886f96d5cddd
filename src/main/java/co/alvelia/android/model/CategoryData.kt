/*
 * Groups subject entries under one id, both empty by default.
 */
package co.alvelia.android.model

class CategoryData {

    var id: String = ""
    var subjects: List<CategorySubject> = arrayListOf()
}
