package co.alvelia.android.model

import com.google.gson.Gson

class InquiryData() {

    var list: List<Inquiry>? = null
    var inquiry: Inquiry? = null

    // Maps an untyped object onto this class through a Gson JSON tree
    constructor(map: Any) : this() {
        val gson = Gson()
        val jsonElement = gson.toJsonTree(map)
        // Property names must match the map's keys. Keys that are absent leave list or inquiry
        // null.
        val inquiryData = gson.fromJson(jsonElement, InquiryData::class.java)

        list = inquiryData.list
        inquiry = inquiryData.inquiry
    }
}
