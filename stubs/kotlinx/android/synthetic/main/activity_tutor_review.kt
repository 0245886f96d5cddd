// Stand-in for the view properties kotlin-android-extensions generated for layout activity_tutor_review.
package kotlinx.android.synthetic.main.activity_tutor_review

import android.app.Activity
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.alvelia.android.R

val Activity.recyclerView: RecyclerView get() = findViewById<RecyclerView>(R.id.recyclerView)!!
val Activity.tvEmpty: TextView get() = findViewById<TextView>(R.id.tvEmpty)!!
