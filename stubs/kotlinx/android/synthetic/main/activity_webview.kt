// Stand-in for the view properties kotlin-android-extensions generated for layout activity_webview.
package kotlinx.android.synthetic.main.activity_webview

import android.app.Activity
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import co.alvelia.android.R

val Activity.webView: WebView get() = findViewById<WebView>(R.id.webView)!!
val Activity.progressBar: ProgressBar get() = findViewById<ProgressBar>(R.id.progressBar)!!
val Activity.img: ImageView get() = findViewById<ImageView>(R.id.img)!!
val Activity.btnSubmit: Button get() = findViewById<Button>(R.id.btnSubmit)!!
val Activity.btnPayment: Button get() = findViewById<Button>(R.id.btnPayment)!!
val Activity.form: LinearLayout get() = findViewById<LinearLayout>(R.id.form)!!
val Activity.paymentForm: LinearLayout get() = findViewById<LinearLayout>(R.id.paymentForm)!!
val Activity.etPhone: EditText get() = findViewById<EditText>(R.id.etPhone)!!
val Activity.imageOverlay: FrameLayout get() = findViewById<FrameLayout>(R.id.imageOverlay)!!
