/*
 * Holds category entries and a nested string lookup, both empty by default.
 */
package co.alvelia.android.model

class Categories {

    var data: List<CategoryData> = arrayListOf()
    var lang: Map<String, Map<String, String>> = hashMapOf()
}
