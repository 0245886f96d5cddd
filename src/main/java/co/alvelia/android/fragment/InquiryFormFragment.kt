/*
 * Collects an inquiry (subject, schedule, location, teacher and student preferences, rate and
 * details) and sends it to a backend function. Subject, schedule and country come back from picker
 * activities through onActivityResult, which sets both the hidden values and the displayed text;
 * gender and age fields are filled from list dialogs in onClick. Leaving the zipcode field starts
 * a Firestore lookup for Thai zipcodes that sets state and toggles zipcodeReady, and submit does
 * nothing while that flag is false. submit validates the fields in order, builds a nested map, and
 * on success opens the user's profile and finishes the host activity with RESULT_OK.
 */
package co.alvelia.android.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import co.alvelia.android.R
import co.alvelia.android.activity.Inquiry.InquiryFormDateTimeActivity
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.activity.Profile.ProfileActivity
import co.alvelia.android.activity.Tutor.CategoryActivity
import co.alvelia.android.activity.Tutor.TutorCountryActivity
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.Inquiry
import co.alvelia.android.model.Response
import co.alvelia.android.util.TimeUtils
import co.alvelia.android.view.InquiryListView

class InquiryFormFragment : BaseFragment(), View.OnClickListener {

	private lateinit var etSubject: EditText
	private lateinit var etDateTime: EditText
	private lateinit var etCountry: EditText
	internal lateinit var etZipcode: EditText
	private lateinit var etTeacherGender: EditText
	private lateinit var etTeacherMinAge: EditText
	private lateinit var etTeacherMaxAge: EditText
	private lateinit var etStudentGender: EditText
	private lateinit var etStudentAge: EditText
	private lateinit var etRate: EditText
	private lateinit var etDetail: EditText

	/**
	 * Set only from the date-time picker's result; submit dereferences it and its times when
	 * building the request.
	 */
	private var schedule: Inquiry.Schedule? = null
	/**
	 * Values sent to the backend; position i matches position i of localGenderOptions, so a
	 * localized label maps back by index, e.g. the label at index 1 becomes "male".
	 */
	private val genderList: Array<CharSequence> = arrayOf("any", "male", "female")
	/**
	 * Localized labels built in initInstances; their order must stay any, male, female to line up
	 * with genderList.
	 */
	private lateinit var localGenderOptions: Array<CharSequence>
	/**
	 * Category key returned by CategoryActivity; the field itself shows only
	 * MainFragment.subjectTitle of it.
	 */
	private var subject = ""
	/**
	 * Returned by the country picker; compared with "TH" to decide whether zipcodes are looked up
	 * and whether the zipcode field takes numbers.
	 */
	internal var countryCode = ""
	/**
	 * Taken from the first tier's "english" value of a found zipcode document, reset when the
	 * country changes, and sent as location.state even when empty.
	 */
	internal var state: String = ""
	/**
	 * False from the moment the zipcode field gains focus until its check ends; submit returns
	 * silently while it is false.
	 */
	internal var zipcodeReady: Boolean = true

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val rootView = inflater.inflate(R.layout.fragment_inquiry_form, container, false)

		initInstances(rootView)

		return rootView
	}

	private fun initInstances(rootView: View) {
		// Built here because getString needs the fragment's context, which a field initializer
		// does not have.
		localGenderOptions = arrayOf(getString(R.string.any), getString(R.string.male), getString(R.string.female))

		etSubject = rootView.findViewById(R.id.etSubject)
		etDateTime = rootView.findViewById(R.id.etDateTime)
		etCountry = rootView.findViewById(R.id.etCountry)
		etZipcode = rootView.findViewById(R.id.etZipcode)
		etTeacherGender = rootView.findViewById(R.id.etTeacherGender)
		etTeacherMinAge = rootView.findViewById(R.id.etTeacherMinAge)
		etTeacherMaxAge = rootView.findViewById(R.id.etTeacherMaxAge)
		etStudentGender = rootView.findViewById(R.id.etStudentGender)
		etStudentAge = rootView.findViewById(R.id.etStudentAge)
		etRate = rootView.findViewById(R.id.etRate)
		etDetail = rootView.findViewById(R.id.etDetail)

		etSubject.setOnClickListener(this)
		etDateTime.setOnClickListener(this)
		etCountry.setOnClickListener(this)
		etTeacherGender.setOnClickListener(this)
		etTeacherMinAge.setOnClickListener(this)
		etTeacherMaxAge.setOnClickListener(this)
		etStudentGender.setOnClickListener(this)

		// check zipcode
		etZipcode.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
			if (!hasFocus) {
				// The trimmed, lowercased text becomes the last segment of the document path.
				val zipcode = etZipcode.text.toString().trim().toLowerCase()
				// Only Thai zipcodes are looked up; an empty field or any other country unblocks
				// submit at once in the else branch.
				if (!zipcode.isEmpty() && countryCode == "TH") {
					// For zipcode 10110 the path read is configs/locationAvailable/TH/10110.
					firestore.document("configs/locationAvailable/$countryCode/$zipcode").get().addOnSuccessListener {
						zipcodeReady = true
						if (it != null && it.exists()) {
							val data = it.data!!
							// Only the first tier entry is used; its "english" value becomes the
							// state sent with the inquiry.
							val tiers = data["tiers"] as List<Map<String, String>>
							this.state = tiers[0].getValue("english")
						} else {
							// An unknown zipcode is cleared, so the empty-field check in submit
							// then rejects the form.
							setZipcodeText("")
							Contextor.showOKDialog(activity!!, "Zipcode is not correct.")
						}
					}.addOnFailureListener {
						// A zipcode that could not be checked is cleared like an unknown one, so
						// submit asks for it again instead of staying blocked.
						zipcodeReady = true
						setZipcodeText("")
						Contextor.showOKDialog(activity!!, it.localizedMessage)
					}
				} else {
					zipcodeReady = true
				}
			} else {
				// Submit is blocked from the moment the zipcode field takes focus until this check
				// ends.
				zipcodeReady = false
			}
		}

		// Student age and gender default to the signed-in user's profile; any gender other than
		// "male" is shown as female.
		MainActivity.me?.let {
			etStudentAge.setText(TimeUtils.getRelativeAge(it.birthday))
			etStudentGender.setText(if (it.gender == "male") getString(R.string.male) else getString(R.string.female))
		}
	}

	/**
	 * Also resets the keyboard to follow the current countryCode: numbers for TH, text otherwise.
	 */
	internal fun setZipcodeText(text: String) {
		etZipcode.setText(text)
		etZipcode.inputType = if (countryCode == "TH") InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_TEXT
	}

	/**
	 * Returns silently when detached or while the zipcode check is pending. Checks run as empty
	 * fields, rate, teacher ages, student age, detail length; the first failure shows a dialog and
	 * stops.
	 */
	fun submit() {
		val acti = activity ?: return
		if (!zipcodeReady) return

		val me = MainActivity.me!!
		val dob = me.birthday
		// The form is read only when a birthday exists; otherwise the birthday dialog below is the
		// only effect.
		if (!dob.isNullOrEmpty()) {
			val dateTime = etDateTime.text.toString().trim()
			val rate = etRate.text.toString().trim()
			val detail = etDetail.text.toString().trim()
			val country = etCountry.text.toString().trim()
			val zipcode = etZipcode.text.toString().trim()
			val minTeacherAge = etTeacherMinAge.text.toString().trim()
			val maxTeacherAge = etTeacherMaxAge.text.toString().trim()
			val studentAge = etStudentAge.text.toString().trim()

			// A label not found gives index -1, getOrElse turns that into "", and the empty check
			// then rejects the form.
			val studentGenderIndex = localGenderOptions.indexOfFirst { it == etStudentGender.text.toString() }
			val studentGender = genderList.getOrElse(studentGenderIndex) { "" }

			val teacherGenderIndex = localGenderOptions.indexOfFirst { it == etTeacherGender.text.toString() }
			val teacherGender = genderList.getOrElse(teacherGenderIndex) { "" }

			if (subject.isEmpty() || dateTime.isEmpty() || rate.isEmpty() || detail.isEmpty() || country.isEmpty() || zipcode.isEmpty() || teacherGender.isEmpty() || minTeacherAge.isEmpty() || maxTeacherAge.isEmpty() || studentGender.isEmpty() || studentAge.isEmpty()) {
				Contextor.showOKDialog(acti, getString(R.string.alertEmptyFillForm))
				return
			}

			val rateInt: Int? = rate.toIntOrNull()
			if (rateInt == null) { Contextor.showOKDialog(acti, "Rate is invalid"); return }
			// The rate must be an integer of at least 250 and a multiple of ten: 250 passes, 245
			// fails here, 255 fails the next check.
			if (rateInt < 250) { Contextor.showOKDialog(acti, "Rate must be above 250"); return }
			if (rateInt % 10 != 0) { Contextor.showOKDialog(acti, getString(R.string.alertPriceCantDivideByTen)); return }

			// "any" or unparsable text becomes 0, meaning no bound; the order is checked only when
			// both are set, so min 30 with max 25 is rejected while min 30 with any passes.
			val minInt = minTeacherAge.toIntOrNull() ?: 0
			val maxInt = maxTeacherAge.toIntOrNull() ?: 0
			if ((minInt != 0 && maxInt != 0) && minInt > maxInt) { Contextor.showOKDialog(acti, "Teacher minimum age must be less than maximum age"); return }

			val ageInt: Int? = studentAge.toIntOrNull()
			if (ageInt == null) { Contextor.showOKDialog(acti, "Student age is invalid"); return }
			// Student age must lie in 6 to 80 inclusive.
			if (ageInt < 6 || ageInt > 80) { Contextor.showOKDialog(acti, "Student age must be between 6 - 80"); return }

			if (detail.length < 10) { Contextor.showOKDialog(acti, "Details must be at least 10 characters"); return }

			// Nested maps mirror the form sections; the "queue" entry is sent with the value
			// setInquiry alongside them.
			val inputData: HashMap<String, Any> = hashMapOf(
					"user" to mapOf(
							"uid" to MainActivity.uid,
							"name" to MainActivity.username!!,
							"imageUrl" to MainActivity.userimage!!),
					"subject" to subject,
					"schedule" to mapOf(
							"days" to schedule!!.days,
							"duration" to schedule!!.duration,
							"times" to mapOf(
									"start" to schedule!!.times!!.start,
									"end" to schedule!!.times!!.end)),
					"location" to mapOf(
							"countryCode" to countryCode,
							"country" to country,
							"zipcode" to zipcode,
							"state" to state),
					"price" to rateInt,
					"detail" to detail,
					"teacher" to mapOf(
							"gender" to teacherGender,
							"ages" to mapOf("min" to minInt,
									"max" to maxInt)),
					"student" to mapOf(
							"gender" to studentGender,
							"age" to ageInt),
					"queue" to "setInquiry")

			showLoading()
			Contextor.callFunctions("inquiry", inputData).addOnCompleteListener {
				// The loading indicator is hidden before either outcome is handled.
				hideLoading()
				if (it.isSuccessful) {
					val r = Response(it.result!!.data!!)
					// Success opens the profile for MainActivity.uid, shows a toast and finishes
					// the host with RESULT_OK; failure shows the server's error message.
					if (r.success) {
						// open own profile
						val i = Intent(acti, ProfileActivity::class.java)
						i.putExtra("uid", MainActivity.uid)
						startActivity(i)
						Contextor.instance.showToast("Create successfully!")
						acti.setResult(Activity.RESULT_OK)
						acti.finish()
					} else {
						val msg = r.error!!.message!!
						Contextor.showOKDialog(context!!, msg)
					}
				} else {
					Contextor.showOKDialog(context!!, it.exception!!.localizedMessage)
				}
			}
		}
		// The complement of the check above, so exactly one of the two branches acts on each call.
		if (dob == null || dob.isEmpty()) {
			Contextor.showOKDialog(acti, getString(R.string.birthdayIsRequired))
		}
	}

	override fun onClick(v: View?) {
		val anyOption = arrayOf(getString(R.string.any))
		// Rebuilt on every click as "any" followed by 18 through 40, 24 entries in all.
		val ageList: MutableList<CharSequence> = mutableListOf(*anyOption)
		for (i in 0..22) {
			ageList.add((i + 18).toString())
		}

		when (v?.id) {
			R.id.etSubject -> {
				// Subject, schedule and country open pickers whose results come back in
				// onActivityResult under these request codes.
				val i = Intent(activity, CategoryActivity::class.java)
				startActivityForResult(i, REQUEST_CATEGORY)
			}
			R.id.etDateTime -> {
				val i = Intent(activity, InquiryFormDateTimeActivity::class.java)
				// The current schedule, possibly null, is passed so the picker can start from it.
				i.putExtra("inquiryDatetime", schedule)
				startActivityForResult(i, REQUEST_DATETIME_FORM)
			}
			R.id.etCountry -> {
				val i = Intent(activity, TutorCountryActivity::class.java)
				i.putExtra("displayCountry", true)
				startActivityForResult(i, REQUEST_DISPLAY_COUNTRY)
			}
			R.id.etTeacherGender -> {
				Contextor.showListDialog(context!!, null, localGenderOptions) { _, which ->
					etTeacherGender.setText(localGenderOptions[which])
				}
			}
			R.id.etStudentGender -> {
				// Student choices drop the leading "any", leaving male and female; these labels
				// are the same strings, so submit still maps them back by index.
				val studentGenderOptions = localGenderOptions.drop(1).toTypedArray()
				Contextor.showListDialog(context!!, null, studentGenderOptions) { _, which ->
					etStudentGender.setText(studentGenderOptions[which])
				}
			}
			R.id.etTeacherMinAge -> {
				// The chosen label text is stored as is; submit turns "any" into 0.
				Contextor.showListDialog(context!!, null, ageList.toTypedArray()) { _, which ->
					etTeacherMinAge.setText(ageList[which])
				}
			}
			R.id.etTeacherMaxAge -> {
				Contextor.showListDialog(context!!, null, ageList.toTypedArray()) { _, which ->
					etTeacherMaxAge.setText(ageList[which])
				}
			}
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Only RESULT_OK results are applied; a cancelled picker leaves the form unchanged.
		if (resultCode == Activity.RESULT_OK) {
			when (requestCode) {
				REQUEST_CATEGORY -> {
					subject = data!!.getStringExtra("subject")!!
					etSubject.setText(MainFragment.subjectTitle(subject))
				}
				REQUEST_DATETIME_FORM -> {
					schedule = data!!.getParcelableExtra<Inquiry.Schedule>("data")!!
					etDateTime.setText(InquiryListView.getDatetimeDisplay(schedule!!))
				}
				REQUEST_DISPLAY_COUNTRY -> {
					val code = data!!.getStringExtra("code")!!
					val name = data.getStringExtra("title")!!
					// Picking the same country again keeps state and zipcode; a new one clears
					// both and resets the zipcode keyboard.
					if (code != countryCode) {
						state = ""
						countryCode = code
						etCountry.setText(name)
						setZipcodeText("")
					}
				}
			}
		}
	}

	companion object {
		const val PAGE_NAME = "inquiryForm"

		const val REQUEST_CATEGORY = 100
		const val REQUEST_DATETIME_FORM = 101
		private const val REQUEST_DISPLAY_COUNTRY = 11233

		/**
		 * Stores the given id, possibly null, under the "id" argument key.
		 */
		fun newInstance(id: String?): InquiryFormFragment {
			val fragment = InquiryFormFragment()
			val args = Bundle()
			args.putString("id", id)
			fragment.arguments = args
			return fragment
		}
	}
}
