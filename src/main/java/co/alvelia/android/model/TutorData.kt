/*
 * Runs the same Gson JSON-tree conversion in the init block to fill list with Tutors.
 */
package co.alvelia.android.model

import com.google.gson.Gson

class TutorData(map: Any) {

    var list: List<Tutor>? = null

    init {
        val gson = Gson()
        list = gson.fromJson(gson.toJsonTree(map), TutorData::class.java).list
    }
}
