/*
 * Edits the shared search filter held in MainFragment.filter: on view creation it reads the
 * current values, loads country and state choices from Firestore, and lets the user change each
 * field through list dialogs or CategoryActivity. On submit it writes the choices back into that
 * same filter object and finishes the host activity with RESULT_OK, returning only the chosen
 * subject in the result intent. The country and state lists stay empty until their asynchronous
 * reads finish. Gender and sort order use paired arrays in which a stored key and its on-screen
 * label share an index.
 */
package co.alvelia.android.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import co.alvelia.android.R
import co.alvelia.android.activity.Tutor.CategoryActivity
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.Filter

import kotlinx.android.synthetic.main.fragment_filter.*

class FilterFragment : BaseFragment(), View.OnClickListener {
    private lateinit var filter: Filter
    // Stored filter values; localGenderList holds the labels at the same indices, so for example
    // "male" at index 1 is shown as getString(R.string.male).
    private val genderList = arrayOf<CharSequence>("all", "male", "female")
    private lateinit var localGenderList: Array<CharSequence>
    private val sortByList = arrayOf<CharSequence>("lastActive", "rateLowestFirst", "rateHighestFirst")
    private lateinit var localSortByList: Array<CharSequence>
    // Stays empty until the country document loads successfully; the tvCountry dialog reads it.
    private var countryList: Array<CharSequence> = arrayOf()
    private var stateList: Array<CharSequence> = arrayOf()
    // Maps each field key of the location document to its value; countryList shows the values, and
    // lookups by value recover the key.
    private var countryData: MutableMap<String, String> = mutableMapOf()
    // Keys are what Filter.state stores; the values are shown instead of the keys when the locale
    // is "th".
    private var stateData: MutableMap<String, String> = mutableMapOf()
    // Code of the country whose states were last loaded; getStateList compares against it to skip
    // a reload.
    private var countryCode = ""
    private var currentState = ""

    var currentSubject = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = arguments!!
        // Required argument put in by newInstance; a missing key throws here.
        currentSubject = arguments.getString("currentSubject")!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_filter, container, false)
        initInstances(rootView)
        return rootView
    }

    private fun initInstances(rootView: View?) {
        // The same object is mutated by saveFilter, so the caller sees the edits without copying
        // anything back.
        filter = MainFragment.filter
        countryCode = filter.countryCode
        localGenderList = arrayOf(getString(R.string.all), getString(R.string.male), getString(R.string.female))
        localSortByList = arrayOf(getString(R.string.lastActive), getString(R.string.rateLowestFirst), getString(R.string.rateHighestFirst))
        getCountryList()
        // firstLoad forces the read even though the code equals countryCode, and keeps the saved
        // state instead of resetting it.
        getStateList(countryCode, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setViewWithData()
    }

    private fun getCountryList() {
        firestore
                .document("configs/locationAvailable")
                .get()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val doc = task.result
                        if (doc != null && doc.exists()) {
                            countryData = doc.data as MutableMap<String, String>
                            countryList = countryData.values.toTypedArray<CharSequence>()
                            // Only the display array is sorted; the key lookup goes by name, so
                            // order does not matter there.
                            countryList.sort()
                        }
                    }

                }
    }

    private fun getStateList(code: String, firstLoad: Boolean = false) {
        // Choosing the country that is already loaded leaves the state list and tvState unchanged.
        if (firstLoad || countryCode != code) {
            showLoading()
            firestore
                    .document("configs/locationAvailable/$code/#")
                    .get()
                    .addOnCompleteListener { task ->
                        hideLoading()
                        if (task.isSuccessful) {
                            val currentLocale = MainFragment.currentLocale
                            // "-" is the no-state option and is sorted together with the loaded
                            // names.
                            val list = mutableListOf("-")
                            // Updated only after a successful read, so after a failure, choosing
                            // the same country again retries.
                            countryCode = code
                            // The first load restores the saved state; a country change resets it
                            // to "-".
                            currentState = if (firstLoad) filter.state else "-"

                            val doc = task.result
                            if (doc != null && doc.exists()) {
                                stateData = doc.data as MutableMap<String, String>
                                list.addAll(if (currentLocale == "th") stateData.values else stateData.keys)
                                list.sort()
                            }

                            stateList = list.toTypedArray<CharSequence>()
                            // Safe call because the view may be gone when the callback fires; in
                            // Thai the stored key is translated through stateData for display.
                            tvState?.text = if (currentState != "-" && currentLocale == "th") stateData[currentState] else currentState
                        }

                    }
        }
    }

    private fun onCategorySet(subject: String) {
        currentSubject = subject
        tvSubject.text = MainFragment.subjectTitle(subject)
    }

    /**
     * Tint all compound drawables of the view
     */
    private fun setDrawableTint(view: TextView, color: Int) {
        // compoundDrawables has a null slot for each side without a drawable.
        view.compoundDrawables
                .filter { it != null }
                .forEach { it.setTint(color) }
    }

    private fun setViewWithData() {
        // Set onClick listeners
        tvCountry.setOnClickListener(this)
        tvState.setOnClickListener(this)
        tvSubject.setOnClickListener(this)
        tvGender.setOnClickListener(this)
        tvSortBy.setOnClickListener(this)
        btnSubmit.setOnClickListener(this)
        sbLocation.setOnCheckedChangeListener { _, isChecked -> setLocationClickable(isChecked) }

        // Called directly because setting isChecked fires the listener only when the value
        // actually changes.
        setLocationClickable(filter.filterLocation)
        sbLocation.isChecked = filter.filterLocation

        tvCountry.text = filter.country
        tvSubject.text = MainFragment.subjectTitle(currentSubject)
        // indexOf turns the stored key into its position, which picks the matching localized
        // label.
        tvGender.text = localGenderList[genderList.indexOf(filter.gender)]
        tvSortBy.text = localSortByList[sortByList.indexOf(filter.sortBy)]
    }

    private fun setLocationClickable(flag: Boolean) {
        // Set text color
        val color = ContextCompat.getColor(activity!!, if (flag) R.color.colorBlack else R.color.colorA9)
        tvCountry.setTextColor(color)
        setDrawableTint(tvCountry, color)
        // With clicks disabled, the dialog listeners set above never run.
        tvCountry.isClickable = flag
        tvState.setTextColor(color)
        setDrawableTint(tvState, color)
        tvState.isClickable = flag
    }

    private fun saveFilter() {
        val country = tvCountry.text.toString()
        val state = tvState.text.toString()
        // Reverses the label-to-key mapping by looking up the displayed text in the localized
        // array.
        val sortBy = sortByList[localSortByList.indexOf(tvSortBy.text)]
        val gender = genderList[localGenderList.indexOf(tvGender.text)]
        filter.filterLocation = sbLocation.isChecked

        filter.countryCode = countryData
                .filterValues { it == country }
                .keys
                .first()
        filter.country = country
        // The state is matched against keys or values because tvState shows one or the other
        // depending on the locale.
        filter.state = if (state == "-") "-"
        else stateData
                .filter { it.key == state || it.value == state }
                .keys
                .first()
        filter.sortBy = sortBy.toString()
        filter.gender = gender.toString()

        // Return result to the caller
        val intent = Intent()
        // Only the subject travels in the intent; every other field reaches the caller through the
        // shared filter.
        intent.putExtra("subject", currentSubject)

        //Finish
        activity!!.setResult(Activity.RESULT_OK, intent)
        activity!!.finish()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.tvSubject -> {
                showTutorCategory()
            }
            R.id.tvCountry -> Contextor.showListDialog(view.context, null, countryList) { _, position ->
                val country = countryList[position]
                tvCountry.text = country

                // This local shadows the field, so getStateList can compare the new code with the
                // loaded one.
                val countryCode = countryData
                        .filterValues { it == country }
                        .keys
                        .first()

                getStateList(countryCode)
            }
            R.id.tvState -> Contextor.showListDialog(view.context, null, stateList) { _, position ->
                tvState.text = stateList[position]
            }
            R.id.tvSortBy -> Contextor.showListDialog(view.context, null, localSortByList) { _, position ->
                tvSortBy.text = localSortByList[position]
            }
            R.id.tvGender -> Contextor.showListDialog(view.context, null, localGenderList) { _, position ->
                tvGender.text = localGenderList[position]
            }
            R.id.btnSubmit -> saveFilter()
        }
    }


    private fun showTutorCategory() {
        val intent = Intent(activity, CategoryActivity::class.java)
        startActivityForResult(intent, REQUEST_CATEGORY)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CATEGORY && resultCode == Activity.RESULT_OK) {
            // CategoryActivity is expected to return a "subject" extra with RESULT_OK.
            val subject = data!!.getStringExtra("subject")!!
            onCategorySet(subject)
        }
    }

    companion object {

        /**
         * Identifies the CategoryActivity result in onActivityResult.
         */
        const val REQUEST_CATEGORY = 11235

        fun newInstance(subject: String): FilterFragment {
            val fragment = FilterFragment()
            val args = Bundle()
            args.putString("currentSubject", subject)
            fragment.arguments = args
            return fragment
        }
    }
}
