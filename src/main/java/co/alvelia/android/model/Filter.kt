/*
 * Filter settings, each prefilled with a default: location flag, country code and name, state,
 * gender, sort key and a nested rate range.
 */
package co.alvelia.android.model

class Filter {

    var filterLocation: Boolean = false
    var countryCode: String = "TH"
    var country: String = "Thailand"
    var state: String = "-"

    var gender: String = "all"
    var sortBy: String = "lastActive"

    var rate: FilterRate = FilterRate()

    constructor()

    class FilterRate {

        // Defaults to the range 250 to 1000.
        var min: Int = 250
        var max: Int = 1000
    }
}
