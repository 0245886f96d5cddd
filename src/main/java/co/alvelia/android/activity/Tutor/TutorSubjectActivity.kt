/*
 * Edits one subject entry: a title, a description, a video URL and up to five hour-to-rate pairs.
 * An optional tutorSubject extra prefills the form. submitForm validates the fields, builds a new
 * TutorSubject and returns it with the subject key as a RESULT_OK result before finishing. Hour
 * and rate inputs are kept as two parallel lists, so row i always pairs the i-th hour field with
 * the i-th rate field.
 */
package co.alvelia.android.activity.Tutor

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.AppCompatEditText
import co.alvelia.android.R
import co.alvelia.android.activity.Base.BaseActivity
import co.alvelia.android.fragment.MainFragment
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.Tutor.TutorSubject
import co.alvelia.android.view.customView.CustomTextView

class TutorSubjectActivity : BaseActivity(), View.OnClickListener {

    // Passing data
    private var subject: String? = null
    /**
     * Null when no existing entry was passed, in which case the form starts blank.
     */
    private var tutorSubject: TutorSubject? = null

    // Own data
    private var hrTextFields: MutableList<EditText> = mutableListOf()
    private var rateTextFields: MutableList<EditText> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutor_subject)

        // Pass data
        subject = intent.getStringExtra("subject")
        tutorSubject = intent.getParcelableExtra("tutorSubject")

        setActionBar(MainFragment.subjectTitle(subject)).setDisplayHomeAsUpEnabled(true)
        initInstances()
    }

    private fun initInstances() {
        findViewById<CustomTextView>(R.id.btnSubmit).setOnClickListener(this)

        // The add order, hour 1 to 5 and rate 1 to 5, is what pairs each hour field with its rate
        // field by index.
        hrTextFields.addAll(arrayOf(
                findViewById(R.id.etHour1),
                findViewById(R.id.etHour2),
                findViewById(R.id.etHour3),
                findViewById(R.id.etHour4),
                findViewById(R.id.etHour5)
        ))

        rateTextFields.addAll(arrayOf(
                findViewById(R.id.etRate1),
                findViewById(R.id.etRate2),
                findViewById(R.id.etRate3),
                findViewById(R.id.etRate4),
                findViewById(R.id.etRate5)
        ))

        tutorSubject?.let {
            fillSubjectData(it)
        }
    }

    private fun fillSubjectData(subject: TutorSubject) {
        findViewById<AppCompatEditText>(R.id.etTitle).setText(subject.title)
        findViewById<AppCompatEditText>(R.id.etDescription).setText(subject.description)
        if (subject.videoUrl.isNotEmpty()) {
            findViewById<AppCompatEditText>(R.id.etVideoUrl).setText(subject.videoUrl)
        }
        // Rates fill the rows from the top, so at most five pairs have a field. Keys are compared
        // as numbers, so "1", "10" and "2" fill the rows as 1, 2, 10.
        var index = 0
        // Hour is the key in String, sorted as ascending Int
        subject.rates.keys.sortedWith(compareBy { it.toInt() }).forEach { hr ->
            hrTextFields[index].setText(hr)
            rateTextFields[index].setText("${subject.rates[hr]}")
            index++
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.btnSubmit) {
            submitForm()
        }
    }

    private fun submitForm() {
        // Submitting does nothing, and shows no message, while Contextor reports its data as not
        // ready.
        if (!Contextor.instance.isMyDataReady()) { return }

        val title = findViewById<AppCompatEditText>(R.id.etTitle).text.toString().trim()
        val description = findViewById<AppCompatEditText>(R.id.etDescription).text.toString().trim()
        val videoUrl = findViewById<AppCompatEditText>(R.id.etVideoUrl).text.toString().trim()
        val hr1 = findViewById<AppCompatEditText>(R.id.etHour1).text.toString().trim()
        val rate1 = findViewById<AppCompatEditText>(R.id.etRate1).text.toString().trim()
        // Only the first hour and rate row is required; the other rows may stay empty.
        if (title.isEmpty() || description.isEmpty() || videoUrl.isEmpty() || hr1.isEmpty() || rate1.isEmpty()) {
            Contextor.showOKDialog(this, getString(R.string.alertEmptyFillForm))
            return
        }

        val tutorSubject = TutorSubject()
        tutorSubject.title = title
        tutorSubject.description = description
        tutorSubject.videoUrl = videoUrl
        // Set on every submit, whether or not the URL was edited.
        tutorSubject.videoUrlChanged = true
        var lastHour = 0
        var lastRate = 0
        hrTextFields.forEachIndexed { i, hFld ->
            val hourStr = hFld.text.toString().trim()
            val rateStr = rateTextFields[i].text.toString().trim()

            // A row with an empty hour is skipped, even if its rate is filled.
            if (hourStr.isNotEmpty()) {
                val hour = hourStr.toIntOrNull()
                // Any non-numeric or non-positive hour rejects the whole form.
                if (hour == null || hour <= 0) {
                    Contextor.showOKDialog(this, "Hour is invalid")
                    return
                }

                val rate = rateStr.toIntOrNull()
                if (rate == null) {
                    Contextor.showOKDialog(this, "Rate is invalid")
                    return
                } else if (rate < 250) {
                    Contextor.showOKDialog(this, getString(R.string.alertPriceLessThanMinimum, 250))
                    return
                } else if (rate % 10 != 0) {
                    Contextor.showOKDialog(this, getString(R.string.alertPriceCantDivideByTen))
                    return
                } else if (hour != 1 && lastHour > 0 && rate >= lastRate) {
                    Contextor.showOKDialog(this, "$hour hr rate must be lower than $lastHour hr rate")
                    return
                }

                // Keyed by the hour as a string, so a repeated hour overwrites the earlier rate.
                tutorSubject.rates[hour.toString()] = rate
                lastHour = hour
                lastRate = rate
            }
        }

        val returnIntent = Intent()
        // The subject key is sent back unchanged along with the new entry.
        returnIntent.putExtra("subject", subject)
        returnIntent.putExtra("tutorSubject", tutorSubject)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()

    }


}
