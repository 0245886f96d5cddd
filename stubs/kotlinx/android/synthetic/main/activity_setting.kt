// Stand-in for the view properties kotlin-android-extensions generated for layout activity_setting.
package kotlinx.android.synthetic.main.activity_setting

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import co.alvelia.android.R

val Activity.switchEmail: SwitchCompat get() = findViewById<SwitchCompat>(R.id.switchEmail)!!
val Activity.switchSms: SwitchCompat get() = findViewById<SwitchCompat>(R.id.switchSms)!!
val Activity.wrapperChangeEmail: LinearLayout get() = findViewById<LinearLayout>(R.id.wrapperChangeEmail)!!
val Activity.wrapperChangePhoneNumber: LinearLayout get() = findViewById<LinearLayout>(R.id.wrapperChangePhoneNumber)!!
val Activity.wrapperChangePassword: LinearLayout get() = findViewById<LinearLayout>(R.id.wrapperChangePassword)!!
val Activity.tvEmail: TextView get() = findViewById<TextView>(R.id.tvEmail)!!
val Activity.tvPhone: TextView get() = findViewById<TextView>(R.id.tvPhone)!!
