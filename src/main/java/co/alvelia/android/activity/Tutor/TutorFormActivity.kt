/*
 * Lets a tutor create or edit a profile and sends it to a backend callable function. The form is
 * filled from an optional Tutor extra, and each picker (country, nationality, languages, category,
 * subject details) opens a child activity whose result comes back through onActivityResult under
 * its own request code. Picked values are kept in fields, not in the views: codes, the image URL,
 * the state, the language map, and the ordered subject list with its per-subject details. For Thai
 * addresses, leaving the zipcode field looks the state up in Firestore, and submitForm waits for
 * that lookup before building the payload.
 */
package co.alvelia.android.activity.Tutor

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import co.alvelia.android.R
import co.alvelia.android.activity.Base.BaseActivity
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.fragment.MainFragment
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.Response
import co.alvelia.android.model.Tutor
import co.alvelia.android.view.customView.CustomTextView
import com.google.android.material.button.MaterialButton
import com.suke.widget.SwitchButton
import java.io.Serializable
import java.util.Locale
import org.joda.time.DateTime

/**
 * Handles clicks for the picker fields and buttons itself. Click targets are registered in
 * initInstances.
 */
class TutorFormActivity : BaseActivity(), View.OnClickListener {

    private var tutor: Tutor? = null
    /**
     * Ordered subject keys; index 0 is the main subject and is returned as focusSubject after a
     * successful submit.
     */
    private var subjects = mutableListOf<String>()
    /**
     * Per-subject details keyed by subject. These are replaced by a copy at the end of each
     * displaySubjects call, so edits made through the dialogs act on this map.
     */
    private var tutorCategories = mutableMapOf<String, Tutor.TutorSubject>()
    /**
     * Stays null until displaySpeak runs. That happens from the tutor extra or from the language
     * picker, at the same time as the speak field's text.
     */
    private var tutorSpeaks: MutableMap<String, Int>? = null
    private var countryCode = ""
    /**
     * Filled only by the Thai zipcode lookup or by the tutor extra, and cleared when the country
     * changes.
     */
    private var state = ""
    private var nationalityCode = ""
    private var nationalityImageUrl = ""
    /**
     * Starts true, turns false while the zipcode field has focus, and turns true again once a
     * lookup ends or none is needed.
     */
    private var zipcodeReady = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutor_form)

        val actionBar = setActionBar(getString(R.string.tutor))
        actionBar.setDisplayHomeAsUpEnabled(true)

        tutor = intent.getParcelableExtra("tutor")

        initInstances()
    }

    private fun initInstances() {
        findViewById<AppCompatEditText>(R.id.etNationality).setOnClickListener(this)
        findViewById<AppCompatEditText>(R.id.etCountry).setOnClickListener(this)
        findViewById<AppCompatEditText>(R.id.etSpeak).setOnClickListener(this)
        findViewById<MaterialButton>(R.id.btnAddSubject).setOnClickListener(this)
        findViewById<CustomTextView>(R.id.btnSubmit).setOnClickListener(this)

        // Thai zipcodes are looked up to resolve the state; submitting waits until the lookup is done.
        findViewById<AppCompatEditText>(R.id.etZipcode).onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // Editing may be under way, so submitting is blocked until focus leaves again.
                zipcodeReady = false
            } else {
                // Lowercasing gives the key used as the document id in the path below.
                val zipcode = findViewById<AppCompatEditText>(R.id.etZipcode).text.toString().trim().lowercase(Locale.getDefault())
                // Only Thailand is looked up; for any other country, or an empty zipcode, the form
                // is ready at once.
                if (zipcode.isNotEmpty() && countryCode == "TH") {
                    firestore
                            .document("configs/locationAvailable/${countryCode}/${zipcode}")
                            .get().addOnSuccessListener {
                                zipcodeReady = true
                                if (it != null && it.exists()) {
                                    val data = it.data!!

                                    // The state is the English name in the first tier of the
                                    // location document.
                                    val tiers = data["tiers"] as List<Map<String, String>>
                                    state = tiers[0].getValue("english")
                                } else {
                                    // An unknown zipcode is cleared. That leaves the field empty,
                                    // so the empty-field check in submitForm stops the form from
                                    // being sent.
                                    setZipcodeText("")
                                    Contextor.showOKDialog(this, "Zipcode is not correct.")
                                }
                            }.addOnFailureListener {
                                // A failed lookup also reports back: the zipcode is cleared, as an
                                // unknown one is, so it is entered again before the form is sent.
                                zipcodeReady = true
                                setZipcodeText("")
                                Contextor.showOKDialog(this, it.localizedMessage)
                            }
                } else zipcodeReady = true
            }
        }

        tutor?.let {
            // The switch shows "hidden", which is the reverse of the stored available flag.
            findViewById<SwitchButton>(R.id.switchHiddenProfile).isChecked = !it.available
            // Verified subjects come first in the order; displaySubjects then appends any other
            // category keys.
            subjects = it.verifiedSubjects.toMutableList()

            val location = it.location
            // countryCode is set before setZipcodeText so the zipcode field gets the matching
            // numeric or text input type.
            countryCode = location.countryCode
            state = location.state ?: ""
            findViewById<AppCompatEditText>(R.id.etCountry).setText(location.country)
            setZipcodeText(location.zipcode)

            it.nationality?.let { nationality ->
                nationalityCode = nationality.id
                nationalityImageUrl = nationality.imageUrl
                findViewById<AppCompatEditText>(R.id.etNationality).setText(nationality.name)
            }

            displaySpeak(it.speaks)
            displaySubjects(it.categories)
        }
    }

    /**
     * Sets the text and the keyboard type together: numeric for Thailand, plain text otherwise.
     */
    private fun setZipcodeText(text: String?) {
        findViewById<AppCompatEditText>(R.id.etZipcode).apply {
            setText(text)
            inputType = if (countryCode == "TH") InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_TEXT
        }
    }

    /**
     * Builds a comma list such as "English (3), Thai (5)". The loop gives "English (3), Thai (5),
     * ", trim removes the space, and the substring drops the trailing comma.
     */
    private fun displaySpeak(speaks: Map<String, Int>) {
        var speaksText = ""
        for ((language, score) in speaks) {
            speaksText += "$language ($score), "
        }
        speaksText = speaksText.trim()
        if (speaksText.isNotEmpty()) speaksText = speaksText.substring(0, speaksText.length - 1)

        // The map is copied so that submission uses a map the picker result can't change.
        tutorSpeaks = speaks.toMutableMap()

        findViewById<AppCompatEditText>(R.id.etSpeak).setText(speaksText)
    }

    /**
     * Adds any new keys to subjects and redraws one row per subject in list order. Each row opens
     * the subject editor on tap and offers a dialog on long press.
     */
    private fun displaySubjects(categories: Map<String, Tutor.TutorSubject>) {
        for (s in categories.keys) {
            if (!subjects.contains(s)) {
                subjects.add(s)
            }
        }

        // Rows are rebuilt from scratch each time, so repeated calls don't stack duplicates.
        findViewById<LinearLayout>(R.id.layoutSubjects).removeAllViews()
        for (s in subjects) {
            val tutorSubject = categories[s]!!

            //Set video url.
            if (tutorSubject.videoUrl.isNotEmpty() && !tutorSubject.videoUrlChanged) {
                tutorSubject.videoUrl = "youtu.be/${tutorSubject.videoUrl}"
                tutorSubject.videoUrlChanged = true
            }

            val avgRate = TutorActivity.tutorMinMaxRate(tutorSubject)
            val title = MainFragment.subjectTitle(s)
            // The verified badge depends on the loaded tutor, not on later edits.
            val isVerified = tutor?.verifiedSubjects?.contains(s) == true
            val subjectLayout = LayoutInflater.from(this).inflate(R.layout.subject, null)
            subjectLayout.findViewById<TextView>(R.id.tvSubject).text = "$title ($avgRate Baht/hr.)"
            subjectLayout.findViewById<ImageView>(R.id.ivVerified).visibility = if (isVerified) View.VISIBLE else View.GONE
            findViewById<LinearLayout>(R.id.layoutSubjects).addView(subjectLayout)

            subjectLayout.setOnClickListener {
                openTutorSubjectPage(s)
            }

            subjectLayout.setOnLongClickListener {
                val items = arrayOf<CharSequence>(
                        "Set $title as main subject?",
                        "Remove $title?"
                )
                // Item 0 moves the subject to the front; any other item removes it. For example,
                // [math, physics, art] with art made main becomes [math, physics] and then [art,
                // math, physics].
                Contextor.showListDialog(this, null, items) { _: DialogInterface, i: Int ->
                    subjects.removeAt(subjects.indexOf(s))
                    if (i == 0) {
                        subjects.add(0, s)
                    } else {
                        tutorCategories.remove(s)
                    }
                    // At the time of a long press, tutorCategories is the map this list was drawn
                    // from, so a redraw with it reflects the change.
                    displaySubjects(tutorCategories)
                }
                return@setOnLongClickListener true
            }
        }

        // Stored last, after the loop has read from categories.
        tutorCategories = categories.toMutableMap()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnSubmit -> submitForm()
            R.id.btnAddSubject -> {
                // The five-subject cap is checked only here, before a category is picked.
                if (subjects.size < 5) {
                    val intent = Intent(this, CategoryActivity::class.java)
                    startActivityForResult(intent, REQUEST_CATEGORY)
                } else {
                    Contextor.showOKDialog(this, "You can add only 5 subjects. (Hold on subject to remove)")
                }
            }
            R.id.etCountry -> {
                val intent = Intent(this, TutorCountryActivity::class.java)
                intent.putExtra("displayCountry", true)
                startActivityForResult(intent, REQUEST_TUTOR_COUNTRY)
            }
            R.id.etNationality -> {
                val intent = Intent(this, TutorCountryActivity::class.java)
                intent.putExtra("displayCountry", false)
                startActivityForResult(intent, REQUEST_TUTOR_NATIONALITY)
            }
            R.id.etSpeak -> {
                val intent = Intent(this, TutorSpeakActivity::class.java)
                // The current languages are passed in so the picker can start from them.
                tutorSpeaks?.let { intent.putExtra("tutorSpeaks", it as Serializable) }
                startActivityForResult(intent, REQUEST_TUTOR_SPEAK)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed child results change nothing.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_TUTOR_COUNTRY -> {
                    val code = data!!.getStringExtra("code")
                    val country = data.getStringExtra("title")!!

                    // Picking the same country again keeps the state and zipcode. A different
                    // country clears both, because the old zipcode belongs to the old country.
                    if (code != countryCode) {
                        state = ""
                        countryCode = code!!
                        findViewById<AppCompatEditText>(R.id.etCountry).setText(country)
                        setZipcodeText("")
                    }
                }
                REQUEST_TUTOR_NATIONALITY -> {
                    val code = data!!.getStringExtra("code")
                    val country = data.getStringExtra("title")!!
                    val flag = data.getStringExtra("flag")

                    // Nationality codes are stored lowercased, unlike countryCode.
                    nationalityCode = code!!.lowercase(Locale.getDefault())
                    nationalityImageUrl = flag!!
                    findViewById<AppCompatEditText>(R.id.etNationality).setText(country)
                }
                REQUEST_TUTOR_SPEAK -> {
                    val speaks = data!!.getSerializableExtra("speaks") as Map<String, Int>
                    displaySpeak(speaks)
                }
                REQUEST_TUTOR_SUBJECT -> {
                    val subject = data!!.getStringExtra("subject")
                    val tutorSubject = data.getParcelableExtra<Tutor.TutorSubject>("tutorSubject")

                    // A new or edited subject is stored under its key, and the redraw appends the
                    // key to subjects if it is new.
                    tutorCategories[subject!!] = tutorSubject!!
                    displaySubjects(tutorCategories)
                }
                REQUEST_CATEGORY -> {
                    val subject = data!!.getStringExtra("subject")
                    // A picked category goes straight to the subject editor; it is added only once
                    // that editor returns its details.
                    openTutorSubjectPage(subject!!)
                }
            }
        }
    }

    /**
     * Passes the current details for the subject, which are null for a category not yet added.
     */
    private fun openTutorSubjectPage(subject: String) {
        val intent = Intent(this, TutorSubjectActivity::class.java)
        intent.putExtra("subject", subject)
        intent.putExtra("tutorSubject", tutorCategories[subject])
        startActivityForResult(intent, REQUEST_TUTOR_SUBJECT)
    }

    private fun submitForm() {
        // Taking the focus off the zipcode field runs its lookup. While a lookup is pending, the
        // submit button does nothing and shows no message.
        findViewById<AppCompatEditText>(R.id.etZipcode).clearFocus()
        // Clearing focus has already set zipcodeReady to false, so a Thai zipcode needs a second
        // tap once its asynchronous lookup finishes.
        if (!zipcodeReady) return

        val me = MainActivity.me!!

        // A birthday is required because it is sent, reformatted as dd/MM/yyyy, in the user block.
        if (me.birthday.isNullOrEmpty()) {
            Contextor.showOKDialog(this, getString(R.string.birthdayIsRequired))
            return
        }

        val countryName = findViewById<AppCompatEditText>(R.id.etCountry).text.toString().trim()
        val zipcode = findViewById<AppCompatEditText>(R.id.etZipcode).text.toString().trim()
        val nationalityName = findViewById<AppCompatEditText>(R.id.etNationality).text.toString().trim()
        val speak = findViewById<AppCompatEditText>(R.id.etSpeak).text.toString().trim()
        // The speak text is non-empty only after displaySpeak has run, which is also when
        // tutorSpeaks is set.
        if (countryName.isEmpty() || zipcode.isEmpty() || nationalityName.isEmpty() || speak.isEmpty()) {
            Contextor.showOKDialog(this, getString(R.string.alertEmptyFillForm))
            return
        }

        if (tutorCategories.isEmpty()) {
            Contextor.showOKDialog(this, "Please add at least 1 subject!")
            return
        }

        // Each TutorSubject is flattened into a plain map of its four sent fields.
        val categories = HashMap<String, Map<String, Any?>>()
        for ((subject, tutorSubject) in tutorCategories) {
            categories[subject] = mapOf(
                    "title" to tutorSubject.title,
                    "description" to tutorSubject.description,
                    "videoUrl" to tutorSubject.videoUrl,
                    "rates" to tutorSubject.rates,
            )
        }

        val data = HashMap<String, Any?>()
        data["user"] = mapOf(
                "uid" to MainActivity.uid,
                "name" to MainActivity.username!!,
                "imageUrl" to MainActivity.userimage!!,
                "gender" to me.gender!!,
                "birthday" to DateTime(me.birthday).toString("dd/MM/yyyy")
        )
        data["categories"] = categories
        // The ordered list is sent separately from the category map, which holds no order.
        data["subjects"] = subjects
        val hiddenProfile = findViewById<SwitchButton>(R.id.switchHiddenProfile).isChecked
        // Converted back from the switch's hidden sense.
        data["available"] = !hiddenProfile
        data["nationality"] = mapOf("id" to nationalityCode, "name" to nationalityName, "imageUrl" to nationalityImageUrl)
        data["location"] = mapOf("countryCode" to countryCode, "country" to countryName, "zipcode" to zipcode, "state" to state)
        data["speaks"] = tutorSpeaks!!.toMap()
        // The callable function is named "server", and this entry names the operation to run.
        data["queue"] = "setTutorProfile"
        // tutorId is sent only when editing an existing tutor.
        tutor?.let { data["tutorId"] = it.id!! }
        me.email?.let { data["email"] = it }
        me.phone?.let { data["phone"] = it }

        showLoading()
        // The loading indicator is hidden for every outcome before the result is read.
        Contextor.callFunctions("server", data).addOnCompleteListener {
            hideLoading()
            if (it.isSuccessful) {
                val response = Response(it.result!!.data!!)
                // A call can finish without error yet still be rejected by the backend; that
                // message comes from the Response error.
                if (response.success) {
                    val returnIntent = Intent()
                    // The caller receives the main subject, which is the first in the list.
                    returnIntent.putExtra("focusSubject", subjects.first())
                    setResult(Activity.RESULT_OK, returnIntent)
                    finish()
                } else {
                    Contextor.showOKDialog(this, response.error!!.message)
                }
            } else {
                Contextor.showOKDialog(this, it.exception!!.localizedMessage)
            }
        }
    }

    /**
     * Distinct codes let onActivityResult tell which picker answered.
     */
    companion object {
        const val REQUEST_TUTOR_COUNTRY = 11233
        const val REQUEST_TUTOR_NATIONALITY = 11234
        const val REQUEST_TUTOR_SPEAK = 11235
        const val REQUEST_TUTOR_SUBJECT = 11236
        const val REQUEST_CATEGORY = 11237
    }
}
