/*
 * Converts an untyped object into a typed Schedule list by passing it through Gson's JSON tree.
 */
package co.alvelia.android.model

import com.google.gson.Gson

class ScheduleData() {

    var list: List<Schedule>? = null

    constructor(map: Any) : this() {
        val gson = Gson()
        list = gson.fromJson(gson.toJsonTree(map), ScheduleData::class.java).list
    }
}
