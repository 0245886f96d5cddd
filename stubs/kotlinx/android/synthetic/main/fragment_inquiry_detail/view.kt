// Stand-in for the view properties kotlin-android-extensions generated for layout fragment_inquiry_detail (on a View).
package kotlinx.android.synthetic.main.fragment_inquiry_detail.view

import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView
import co.alvelia.android.R

val View.recyclerView: RecyclerView get() = findViewById<RecyclerView>(R.id.recyclerView)!!
val View.btnAction: AppCompatButton get() = findViewById<AppCompatButton>(R.id.btnAction)!!
