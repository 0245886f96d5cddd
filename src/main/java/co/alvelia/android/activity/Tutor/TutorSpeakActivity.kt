/*
 * Lets a tutor give each spoken language a score from 1 to 5, for at most five languages. Language
 * names load from the Firestore document configs/spokenLanguages and are listed sorted, while
 * existing scores come in the tutorSpeaks extra as a language-to-score map. onLanguageClicked
 * opens a dialog of scores plus Cancel, which edits that map and redraws the row. The map is
 * returned as the speaks extra of a RESULT_OK result.
 */
package co.alvelia.android.activity.Tutor

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.alvelia.android.R
import co.alvelia.android.activity.Base.BaseActivity
import co.alvelia.android.manager.Contextor
import co.alvelia.android.view.SpeakListView
import java.io.Serializable

class TutorSpeakActivity : BaseActivity(), SpeakListView.SpeakListViewListener {

    private lateinit var adapter: LanguageAdapter
    private lateinit var layoutManager: LinearLayoutManager

    // Own data
    private val scoreOptions = arrayOf<CharSequence>("5 (Expert)", "4 (Advanced)", "3 (Intermediate)", "2 (Beginner)", "1 (Newbie)")
    /**
     * Maps a language name to its score; only keys in it show a score, and its size is what the
     * five-language limit counts.
     */
    private var speaks: MutableMap<String, Int> = mutableMapOf()
    /**
     * Empty until the Firestore load succeeds, so no rows show before then.
     */
    private var languageList: MutableList<String> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutor_speak)

        val actionBarTitle = getString(R.string.instructor_speaks)
        setActionBar(actionBarTitle).setDisplayHomeAsUpEnabled(true)
        
        // The extra is read as Serializable and cast unchecked; if it is absent, the empty map
        // stays.
        val speaks = intent.getSerializableExtra("tutorSpeaks")
        if (speaks != null) {
            @Suppress("UNCHECKED_CAST")
            this.speaks = (speaks as MutableMap<String, Int>)
        }

        initInstances()
    }

    private fun initInstances() {
        layoutManager = LinearLayoutManager(this)
        adapter = LanguageAdapter()

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        val decoration = DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL)
        recyclerView.addItemDecoration(decoration)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.setHasFixedSize(true)

        showLoading()
        val ref = firestore.document("configs/spokenLanguages")
        ref.get().addOnSuccessListener { snapshot ->
            hideLoading()
            if (snapshot != null && snapshot.exists()) {
                @Suppress("UNCHECKED_CAST")
                this.languageList = snapshot.data!!["list"] as ArrayList<String>
                // Sorting in place before notifying keeps the displayed order and the indexes
                // passed to onLanguageClicked in the same list.
                this.languageList.sort()
                adapter.notifyDataSetChanged()
            }
        }.addOnFailureListener {
            hideLoading()
            Contextor.showOKDialog(this, it.localizedMessage)
        }
    }

    inner class LanguageAdapter : RecyclerView.Adapter<LanguageAdapter.ViewHolder>() {
        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup,
                                        viewType: Int): LanguageAdapter.ViewHolder {
            // create a new view
            val adapterLayout = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_speak, parent, false)
            return ViewHolder(adapterLayout)
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: LanguageAdapter.ViewHolder, position: Int) {
            val lang = languageList[position]
            // Score 5 maps to scoreOptions[0] "5 (Expert)" and score 1 to index 4; an unrated
            // language shows "-".
            val score = speaks[lang]?.let { scoreOptions[5 - it].toString() } ?: "-"
            holder.listView.bindModel(lang, score, position)
        }

        // Total items
        override fun getItemCount() = languageList.size

        // Provide a reference to the views for each data item
        inner class ViewHolder(adapterLayout: View) : RecyclerView.ViewHolder(adapterLayout) {
            // Binds one language row
            internal var listView = SpeakListView(adapterLayout)
        }
    }

    override fun onLanguageClicked(index: Int) {
        val lang = languageList[index]
        // The limit blocks only new languages: with five already rated, a rated one can still be
        // changed or cleared.
        if (speaks[lang] == null && speaks.size >= 5) {
            Contextor.showOKDialog(this, "Maximum 5 speaks can be added")
            return
        }

        val options: MutableList<CharSequence> = mutableListOf()
        options.addAll(scoreOptions)
        options.add("Cancel")

        Contextor.showListDialog(this, null, options.toTypedArray()) { dialog, which ->
            if (which == options.size - 1) {
                speaks.remove(lang)
                adapter.notifyItemChanged(index)
            } else {
                // Inverse of the mapping in onBindViewHolder: choice 0 stores 5, and choice 4
                // stores 1.
                speaks[lang] = 5 - which
                adapter.notifyItemChanged(index)
            }
        }

        // The result holds the whole map and is set again on each tap, so the last call's intent
        // is what the caller receives.
        val returnIntent = Intent()
        returnIntent.putExtra("speaks", speaks as Serializable)
        setResult(Activity.RESULT_OK, returnIntent)
    }
}
