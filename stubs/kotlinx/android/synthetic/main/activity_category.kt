// Stand-in for the view properties kotlin-android-extensions generated for layout activity_category.
package kotlinx.android.synthetic.main.activity_category

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import co.alvelia.android.R

val Activity.recyclerView: RecyclerView get() = findViewById<RecyclerView>(R.id.recyclerView)!!
