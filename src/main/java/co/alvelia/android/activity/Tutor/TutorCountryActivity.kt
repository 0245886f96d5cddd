/*
 * Lets the user pick a country, or a nationality when the "displayCountry" extra is false, from
 * the "configs/countries" Firestore document, and returns the choice as an activity result. Each
 * field of that document becomes one Country keyed by its code. The titles go into the sorted
 * fullList, while data keeps the code-to-Country mapping. Typing filters titles by
 * case-insensitive substring into filterList, and the adapter shows whichever list the filtering
 * flag selects. A click maps the title back to its code and flag and finishes with RESULT_OK.
 */
package co.alvelia.android.activity.Tutor

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.alvelia.android.R
import co.alvelia.android.activity.Base.BaseActivity
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.Country
import co.alvelia.android.view.CountryListView
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.firestore.DocumentSnapshot
import java.util.Locale

class TutorCountryActivity : BaseActivity(), CountryListView.CountryListViewListener {

    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var adapter: CountryAdapter
    /**
     * Country code to Country; used on click to recover the code and flag for a chosen title.
     */
    private var data = mutableMapOf<String, Country?>()
    /**
     * Selects the list the adapter reads: true only while the trimmed search text is non-empty.
     */
    private var filtering: Boolean = false
    private var fullList = mutableListOf<String>()
    private var filterList = mutableListOf<String>()
    /**
     * True lists country names, false lists nationalities; the intent extra defaults it to false.
     */
    var displayCountry = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutor_country)

        displayCountry = intent.getBooleanExtra("displayCountry", false)

        val toolBar = setActionBar(getString(if(displayCountry) R.string.country else R.string.nationality))
        toolBar.setDisplayHomeAsUpEnabled(true)

        initInstances()
    }

    private fun initInstances() {

        layoutManager = LinearLayoutManager(this)
        adapter = CountryAdapter()

        val searchView = findViewById<TextInputEditText>(R.id.searchView)
        searchView.addTextChangedListener(onTextChanged)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL))
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.setHasFixedSize(true)

        showLoading()

        firestore.document("configs/countries").get()
                .addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot> {
                    override fun onSuccess(snapshot: DocumentSnapshot?) {
                        hideLoading()
                        if(snapshot != null && snapshot.exists()) {
                            // Each field value is cast to a map of strings for Country, and the
                            // field key becomes the code.
                            for((key, value) in snapshot.data!!.entries) {
                                val country = Country(value as Map<String, String>)
                                fullList.add(if(displayCountry) country.name!! else country.nationality!!)
                                data[key] = country
                            }

                            // Only the titles are sorted; data keeps the document's entry order.
                            fullList.sort()

                            // When the document is missing, nothing is added and the list stays
                            // empty with no message.
                            adapter.notifyDataSetChanged()
                        }
                    }

                })
                .addOnFailureListener {
                    hideLoading()
                    Contextor.showOKDialog(this, it.localizedMessage)
                }


    }

    private val onTextChanged: TextWatcher = object : TextWatcher {
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            // For example, "  Fr " becomes "fr", which keeps both "France" and "French".
            val txt = s.toString().trim().lowercase(Locale.getDefault())

            if(txt.isNotEmpty()) {
                val list = mutableListOf<String>()
                for(title in fullList) {
                    if(title.lowercase(Locale.getDefault()).contains(txt)) {
                        list.add(title)
                    }
                }

                filterList = list
                filtering = true

            } else {
                // Blank text switches back to fullList; the old filterList stays but is not read.
                filtering = false
            }

            adapter.notifyDataSetChanged()
        }

        override fun afterTextChanged(s: Editable) {}
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    }

    override
    fun onCountryClicked(title: String) {

        // Finds every country whose shown title equals the clicked one; if several share a title,
        // first() below takes the earliest in data's insertion order.
        val map = data.filterValues { if(displayCountry) it!!.name == title else it!!.nationality == title  }

        val resultIntent = Intent()
        // The caller reads the result extras "code", "title" and "flag".
        resultIntent.putExtra("code", map.keys.first())
        resultIntent.putExtra("title", title)
        resultIntent.putExtra("flag", map.values.first()!!.flag)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }


    /**
     * An inner class so it can read the activity's lists. getItemCount and onBindViewHolder must
     * choose the same list, or a position could fall outside the list being bound.
     */
    inner class CountryAdapter() : RecyclerView.Adapter<CountryAdapter.ViewHolder>() {

        override fun getItemCount(): Int {
            val list = if(filtering) filterList else fullList
            return list.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_country, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val values = if(filtering) filterList else fullList

            val value = values[position]
            holder.listView.bindModel(value)
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            internal var listView: CountryListView = CountryListView(itemView)
        }
    }

}
