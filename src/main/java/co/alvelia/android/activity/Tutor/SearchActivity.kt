/*
 * Lets the user search available tutors by name in a grid. A single Firestore query at start fills
 * tutors with every document whose "available" field is true. Each edit of the search box
 * lowercases the text into searchString and, once tutors has data, filters it by substring match
 * on the tutor's user name. The load and the typing can finish in either order, because the load
 * callback also runs the filter if text was already entered. The progress bar shows while a
 * non-empty query waits and hides after a filter pass.
 */
package co.alvelia.android.activity.Tutor

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.alvelia.android.R
import co.alvelia.android.fragment.TutorListFragment
import co.alvelia.android.model.Tutor
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import java.util.Locale

class SearchActivity : AppCompatActivity() {

    private var layoutManager: GridLayoutManager? = null
    private var adapter: TutorListFragment.TutorAdapter? = null

    private lateinit var firestore: FirebaseFirestore
    private lateinit var etSearch: EditText
    private lateinit var clear: ImageButton
    private lateinit var empty: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var recyclerView: RecyclerView
    /**
     * Filled once by loadTutorList and never cleared; displayTutor always filters from this full
     * set.
     */
    private var tutors = ArrayList<Tutor>()
    /**
     * Lowercased search box text, where empty means no filter has been asked for.
     */
    private var searchString: CharSequence = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = getString(R.string.search)

        initInstances()
    }

    /**
     * Any options item, including the up arrow enabled in onCreate, closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        finish()
        return true
    }


    private fun initInstances() {

        firestore = FirebaseFirestore.getInstance()
        etSearch = findViewById(R.id.search)
        clear = findViewById(R.id.clear)
        empty = findViewById(R.id.empty)
        progressBar = findViewById(R.id.progressBar)
        recyclerView = findViewById(R.id.recyclerView)
        val isTablet = resources.getBoolean(R.bool.isTablet)
        // Three columns on tablets, two otherwise.
        layoutManager = GridLayoutManager(this, if (isTablet) 3 else 2)
        adapter = TutorListFragment.TutorAdapter()

        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.setHasFixedSize(true)

        loadTutorList()

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                searchString = s.toString().lowercase(Locale.getDefault())
                if (!TextUtils.isEmpty(searchString)) {
                    progressBar.visibility = View.VISIBLE
                    clear.visibility = View.VISIBLE
                    // If the load has not returned yet, the progress bar stays visible until
                    // loadTutorList calls displayTutor.
                    if (tutors.isNotEmpty()) displayTutor()
                } else {
                    progressBar.visibility = View.GONE
                    clear.visibility = View.GONE
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable) {}

        })

        clear.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Setting empty text fires onTextChanged, which hides the progress bar and this
                // button as well.
                etSearch.setText("")
                clear.visibility = View.GONE
            }

        })

    }


    private fun loadTutorList() {
        firestore.collection("tutors")
                .whereEqualTo("available", true)
                .get()
                .addOnSuccessListener(object : OnSuccessListener<QuerySnapshot> {
                    override fun onSuccess(documentSnapshots: QuerySnapshot?) {
                        documentSnapshots!!.documents.forEach {
                            val tutor = it.toObject(Tutor::class.java)
                            // The Firestore document id is copied onto the tutor as its id.
                            tutor!!.id = it.id
                            tutors.add(tutor)
                        }

                        // Covers text typed before the query finished, which onTextChanged skipped
                        // because tutors was still empty.
                        if (searchString.isNotEmpty()) displayTutor()
                    }
                });
    }

    /**
     * Both sides are lowercased, so matching ignores case: the query "an" keeps a tutor named
     * "Anna" because "anna" contains "an".
     */
    private fun displayTutor() {
        val results = ArrayList<Tutor>()
        for(tutor in tutors) {
            val name = tutor.user!!.name!!.lowercase(Locale.getDefault())
            if(name.contains(searchString)) results.add(tutor)
        }
        adapter!!.setData(results)
        adapter!!.notifyDataSetChanged()

        progressBar.visibility = View.GONE
        // The empty label shows only when no tutor matched.
        empty.visibility = if(adapter!!.itemCount == 0) View.VISIBLE else View.GONE
    }
}
