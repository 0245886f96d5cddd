/*
 * Lets the user pick a subject from MainFragment.categories and hands the choice back to the
 * caller as an activity result. initInstances flattens the categories into two parallel lists read
 * by position: list holds a category id String for each header or a CategorySubject for each row,
 * and typeList holds the matching view type. The adapter and the span lookup index both lists, so
 * they must stay the same length and order. A two-column grid shows headers across the full width
 * and subjects two per row. Row clicks come back through onCategoryClicked.
 */
package co.alvelia.android.activity.Tutor

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.alvelia.android.R
import co.alvelia.android.activity.Base.BaseActivity
import co.alvelia.android.fragment.MainFragment
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.CategorySubject
import co.alvelia.android.view.CategoryListView
import kotlinx.android.synthetic.main.activity_category.*

class CategoryActivity : BaseActivity(), CategoryListView.CategoryListViewListener {

    // Mixed contents: a String id at header positions and a CategorySubject at subject positions.
    private var list = ArrayList<Any>()
    private val TYPE_LIST = 1
    private val TYPE_HEADER = 2
    // Same length as list; entry i tells how to cast and lay out list[i].
    private var typeList = ArrayList<Int>()

    private lateinit var layoutManager: GridLayoutManager
    private lateinit var adapter: CategoryAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category)
        setActionBar(getString(R.string.category))
        initInstances()
    }

    private fun initInstances() {
        layoutManager = GridLayoutManager(this, 2)
        adapter = CategoryAdapter()

        // 0.5 dp on every side gives about 1 dp between neighbouring items.
        recyclerView.addItemDecoration(SpacesItemDecoration(0.5))
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        // MainFragment.categories must be loaded before this activity starts. For example,
        // category A with two subjects and B with one give list [A, s1, s2, B, s3] and typeList
        // [H, L, L, H, L].
        MainFragment.categories!!.data.forEach {
            list.add(it.id)
            typeList.add(TYPE_HEADER)

            it.subjects.forEach { subject ->
                list.add(subject)
                typeList.add(TYPE_LIST)
            }

        }

        // Headers span the full width of the grid
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // 2 equals the span count set on the grid, so a header fills the row.
                return if (typeList[position] == TYPE_HEADER) 2 else 1
            }
        }
        // The adapter was attached while the lists were empty, so it must be told once they are
        // filled.
        adapter.notifyDataSetChanged()
    }

    // Sets RESULT_OK with the chosen category and subject, then closes.
    override fun onCategoryClicked(category: String, subject: String) {
        val intent = Intent()
        intent.putExtra("category",category)
        intent.putExtra("subject",subject)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    class SpacesItemDecoration(private val space:Double): RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            // For example, density 3.0 gives 1.5, which truncates to 1 px; at density 1.0 it gives
            // 0.5, which truncates to 0, so there is no gap.
            val s = (space * view.resources.displayMetrics.density).toInt()
            outRect.bottom = s
            outRect.top = s
            outRect.left = s
            outRect.right = s
        }
    }

    inner class CategoryAdapter : RecyclerView.Adapter<CategoryAdapter.ViewHolder>() {
        /**
         * Only header binds set this. Rows look up their own header, because recycling while
         * scrolling up binds rows out of list order.
         */
        private lateinit var categoryId: String
        override fun getItemViewType(position: Int): Int = typeList[position]

        override fun getItemCount(): Int = list.size

        /**
         * Subjects inflate list_category. Headers are a TextView built in code, with 16 dp side
         * padding, 12 dp vertical padding, centred text and bold 21 sp.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            if (viewType == TYPE_LIST) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_category,parent, false)
                ViewHolder(view, viewType)
            } else {
                val view = TextView(parent.context)
                view.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                view.setPadding(Contextor.instance.dpToPx(16),Contextor.instance.dpToPx(12),
                    Contextor.instance.dpToPx(16),Contextor.instance.dpToPx(12))
                view.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER
                view.textSize = 21F
                view.setTypeface(view.typeface, Typeface.BOLD)
                ViewHolder(view, viewType)
            }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val type = holder.itemViewType
            if (type == TYPE_HEADER) {
                categoryId = list[position] as String
                holder.textView.text = MainFragment.subjectTitle(categoryId)
            } else if (type == TYPE_LIST) {
                val subject: CategorySubject = list[position] as CategorySubject
                // A subject row takes the id of the nearest header above it in the list.
                holder.listView.bindModel(subject, list[(position downTo 0).first { typeList[it] == TYPE_HEADER }] as String)
            }
        }

        /**
         * Only the field for its own view type is set. onBindViewHolder picks by itemViewType, so
         * the unset lateinit field is never read.
         */
        inner class ViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {
            internal lateinit var listView: CategoryListView
            internal lateinit var textView: TextView
            init {
                if (viewType == TYPE_LIST) {
                    listView = CategoryListView(itemView)
                } else if (viewType == TYPE_HEADER) {
                    textView = itemView as TextView
                }
            }
        }
    }


    // Finishes without calling setResult, so the caller receives RESULT_CANCELED.
    fun onCloseClicked(v: View) {
        finish()
    }


}
