/*
 * Builds a country record from any map-like input: Gson turns it into a JSON tree, parses that as
 * a Country, and init copies the four fields across.
 */
package co.alvelia.android.model

import com.google.gson.Gson

class Country(map: Any) {

    var callingCode: String = ""
    var flag: String = ""
    var name: String = ""
    var nationality: String = ""

    init {

        val gson = Gson()
        val result: Country = gson.fromJson(gson.toJsonTree(map), Country::class.java)

        callingCode = result.callingCode
        flag = result.flag
        name = result.name
        nationality = result.nationality
    }
}
