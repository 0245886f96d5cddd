// Stand-in for the view properties kotlin-android-extensions generated for layout fragment_filter.
package kotlinx.android.synthetic.main.fragment_filter

import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import co.alvelia.android.R
import com.suke.widget.SwitchButton

val Fragment.tvSubject: TextView get() = requireView().findViewById<TextView>(R.id.tvSubject)!!
val Fragment.tvCountry: TextView get() = requireView().findViewById<TextView>(R.id.tvCountry)!!
val Fragment.tvState: TextView get() = requireView().findViewById<TextView>(R.id.tvState)!!
val Fragment.tvGender: TextView get() = requireView().findViewById<TextView>(R.id.tvGender)!!
val Fragment.tvSortBy: TextView get() = requireView().findViewById<TextView>(R.id.tvSortBy)!!
val Fragment.btnSubmit: Button get() = requireView().findViewById<Button>(R.id.btnSubmit)!!
val Fragment.sbLocation: SwitchButton get() = requireView().findViewById<SwitchButton>(R.id.sbLocation)!!
