/*
 * Binds one RecyclerView row to an Inquiry in one of five layouts, chosen by a ContentType, and
 * handles that row's taps. initView must run before bindModel or any click, because both read the
 * lateinit type. bindModel stores the inquiry, and for teacher rows the selected applicant;
 * onClick later reads both to open screens or to ask the Listener to choose a tutor. List and
 * detail rows share initInquiryInfo, which builds the requirement text with getTeacherRequirement
 * and the schedule text with the companion getDatetimeDisplay. getDatetimeDisplay takes its
 * Context from Contextor, so it needs no holder instance.
 */
package co.alvelia.android.view

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.recyclerview.widget.RecyclerView

import co.alvelia.android.R
import co.alvelia.android.activity.Inquiry.InquiryDetailActivity
import co.alvelia.android.activity.Tutor.TutorActivity
import co.alvelia.android.fragment.MainFragment
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.Inquiry
import co.alvelia.android.util.ImageUtils
import co.alvelia.android.util.TimeUtils
import co.alvelia.android.view.customView.CustomTextView

import de.hdodenhof.circleimageview.CircleImageView

import java.text.DecimalFormat
import java.text.NumberFormat

import org.joda.time.DateTime

/**
 * One holder type serves every row kind. The root view is registered as its own click target in
 * init, so a tap on the row reaches onClick.
 */
class InquiryListView(private val mView: View) : RecyclerView.ViewHolder(mView), View.OnClickListener {

    /**
     * Called with the applicant's tutorId only after the user confirms the choose dialog.
     */
    interface Listener {
        fun onChooseTutor(tutorId: String)
    }

    private val mContext: Context = mView.context

    /**
     * Set by bindModel and read by onClick, so a click before any bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var inquiry: Inquiry

    /**
     * Read by both bindModel and onClick, so initView has to be called before either of them.
     */
    private lateinit var type: ContentType

    /**
     * Assigned only in the INQUIRY_TEACHER branch of bindModel, and onClick reads it only for that
     * same type.
     */
    private lateinit var applicant: Inquiry.Applicant

    private var listener: Listener? = null

    enum class ContentType {
        INQUIRY_DETAIL,
        INQUIRY_HEAD_TEACHER,
        INQUIRY_TEACHER,
        INQUIRY_LIST,
        INQUIRY_STATUS
    }

    init {
        // Every row type receives root clicks, but onClick acts only for INQUIRY_LIST and
        // INQUIRY_TEACHER.
        mView.setOnClickListener(this)
    }

    /**
     * Calling this again retypes a reused holder; passing no listener clears any earlier one.
     */
    fun initView(type: ContentType, listener: Listener? = null) {
        this.type = type
        this.listener = listener
    }

    /**
     * index matters only for INQUIRY_TEACHER, where it picks the position in applicants to show.
     */
    fun bindModel(model: Inquiry, index: Int = 0) {
        inquiry = model

        when (type) {
            ContentType.INQUIRY_LIST -> {
                initInquiryInfo(inquiry)
            }

            ContentType.INQUIRY_DETAIL -> {
                val wrapperDetail: View = mView.findViewById(R.id.wrapperDetail)
                val tvDetail: CustomTextView = mView.findViewById(R.id.tvDetail)
                wrapperDetail.visibility = View.VISIBLE

                initInquiryInfo(inquiry)

                // Blank or whitespace-only detail shows "-", while other text is shown untrimmed.
                // A null detail compares unequal to "", so the view gets null text.
                val detail = if (inquiry.detail?.trim() == "") {
                    "-"
                } else {
                    inquiry.detail
                }

                tvDetail.text = detail
            }

            ContentType.INQUIRY_TEACHER -> {
                // Throws NullPointerException when applicants is null, and
                // IndexOutOfBoundsException when index is past the end.
                applicant = model.applicants?.get(index)!!
                val ivTeacherImage: CircleImageView = mView.findViewById(R.id.ivTeacherImage)
                val tvName: CustomTextView = mView.findViewById(R.id.tvName)
                val ratingBar: AppCompatRatingBar = mView.findViewById(R.id.ratingBar)
                val tvDate: CustomTextView = mView.findViewById(R.id.tvDate)
                val tvRating: CustomTextView = mView.findViewById(R.id.tvRating)
                val btnChoose: AppCompatButton = mView.findViewById(R.id.btnChoose)
                val btnChose: AppCompatButton = mView.findViewById(R.id.btnChose)
                val wrapperTeacher: LinearLayout = mView.findViewById(R.id.wrapperTeacher)

                val date = applicant.timestamp
                // The timestamp is wrapped in a Joda DateTime and passed to TimeUtils as its ISO
                // string form.
                val dateTime = DateTime(date).toString()
                val relativeTime = TimeUtils.relativeTimeDisplay(dateTime)

                tvDate.text = relativeTime
                tvRating.text = "(${applicant.score})"
                tvName.text = applicant.name

                val score = applicant.score

                // The score is already printed in tvRating above, but a null score throws here.
                ratingBar.rating = score!!

                val imageUtils = ImageUtils.instance
                imageUtils.setImageWithCache(ivTeacherImage, applicant.imageUrl)

                // The button and the wrapper share this listener; onClick tells them apart by view
                // id.
                btnChoose.setOnClickListener(this)
                wrapperTeacher.setOnClickListener(this)

                // Once an inquiry has succeeded, only the chosen applicant shows the "chose"
                // marker. Before that, only the inquiry owner sees the choose button, and everyone
                // else sees neither button.
                if (inquiry.success) {
                    if (applicant.choose) {
                        btnChose.visibility = View.VISIBLE
                        btnChoose.visibility = View.GONE
                    } else {
                        btnChose.visibility = View.GONE
                        btnChoose.visibility = View.GONE
                    }
                } else if (inquiry.owner) {
                    btnChose.visibility = View.GONE
                    btnChoose.visibility = View.VISIBLE
                } else {
                    btnChose.visibility = View.GONE
                    btnChoose.visibility = View.GONE
                }
            }

            ContentType.INQUIRY_HEAD_TEACHER -> {
                val tvTeacher: CustomTextView = mView.findViewById(R.id.tvTeacher)
                val tvTeacherCount: CustomTextView = mView.findViewById(R.id.tvTeacherCount)
                // Null applicants counts as zero, so the header shows the noApplicant text and
                // hides the count.
                val size = inquiry.applicants?.size ?: 0
                if (size == 0) {
                    tvTeacher.text = mContext.getString(R.string.noApplicant)
                    tvTeacherCount.visibility = View.GONE
                } else {
                    tvTeacher.text = "Teachers"
                    tvTeacherCount.visibility = View.VISIBLE
                    tvTeacherCount.text = "($size)"
                }
            }

            ContentType.INQUIRY_STATUS -> {
                val tvStatus: CustomTextView = mView.findViewById(R.id.tvStatus)
                val wrapperStatus: LinearLayout = mView.findViewById(R.id.wrapperStatus)
                // Throws if status is null, even when success or close would decide the label.
                val approved = inquiry.status!! == "approved"
                val status = when {
                    inquiry.success -> mContext.getString(R.string.success)
                    inquiry.close -> mContext.getString(R.string.closed)
                    else -> {
                        val resources = mContext.resources
                        // Resolves a string resource named after the status code. If no such name
                        // exists, getIdentifier returns 0 and getString throws
                        // Resources.NotFoundException. The package name comes from Contextor's
                        // context, not from mContext.
                        val resId = resources.getIdentifier(inquiry.status, "string", Contextor.instance.context?.packageName)
                        mContext.getString(resId)
                    }
                }

                // Only an approved inquiry that is still open gets the highlight colour
                val color = if (approved) {
                    if (!inquiry.success) {
                        if (!inquiry.close) {
                            R.color.colorTeal
                        } else {
                            R.color.quantum_grey500
                        }
                    } else {
                        R.color.quantum_grey500
                    }
                } else {
                    R.color.quantum_grey500
                }

                // A color resource passed to getDrawable yields a solid ColorDrawable background.
                wrapperStatus.background = mContext.getDrawable(color)
                tvStatus.text = status
            }
        }
    }

    private fun initInquiryInfo(inquiryDetail: Inquiry) {
        val ivProfile: CircleImageView = mView.findViewById(R.id.ivProfile)
        val tvStudentAge: CustomTextView = mView.findViewById(R.id.tvStudentAge)
        val tvSubject: CustomTextView = mView.findViewById(R.id.tvSubject)
        val tvLocation: CustomTextView = mView.findViewById(R.id.tvLocation)
        val tvDatetime: CustomTextView = mView.findViewById(R.id.tvDatetime)
        val tvPrice: CustomTextView = mView.findViewById(R.id.tvPrice)
        val tvRequirement: CustomTextView = mView.findViewById(R.id.tvRequirement)

        // Any value other than "male", including a missing student, gets the female icon.
        val genderImage = if (inquiryDetail.student?.gender == "male") {
            R.drawable.inquiry_gender_male
        } else {
            R.drawable.inquiry_gender_female
        }

        ivProfile.setImageResource(genderImage)

        val age = if (inquiryDetail.student?.age == null) {
            "-"
        } else {
            // The age is shown with at most one decimal, so 7.5 becomes "7.5" and 8.0 becomes "8".
            mContext.getString(R.string.shortYear, DecimalFormat("0.#").format(inquiryDetail.student?.age))
        }

        val country = inquiryDetail.location.country
        val state = inquiryDetail.location.state
        // A null or empty state leaves only the country. Otherwise the text reads as the state
        // followed by the country in parentheses.
        val location = if (state != null && state.isNotEmpty()) {
            "$state ($country)"
        } else {
            country
        }

        tvStudentAge.text = age
        tvSubject.text = MainFragment.subjectTitle(inquiryDetail.subject)
        tvLocation.text = location
        tvDatetime.text = getDatetimeDisplay(inquiryDetail.schedule)
        // Uses the default locale's grouping, so 1500 shows as "1,500" in a US locale.
        tvPrice.text = mContext.getString(
            R.string.bahtPerHour,
            NumberFormat.getInstance().format(inquiryDetail.price)
        )
        tvRequirement.text = getTeacherRequirement()
    }

    /**
     * Returns "-" when teacher, gender or ages is missing. A zero bound means no limit, so min 20
     * / max 30 gives " (20-30)", min 20 / max 0 gives " (20+)", and min 0 / max 30 gives " (30-)".
     * With any age suffix, the translated gender is prefixed, even anyGender text. Without one,
     * gender "any" yields "-", and any other value yields its translation, with unknown values
     * falling to anyGender.
     */
    private fun getTeacherRequirement(): String {
        val requirement = inquiry.teacher ?: return "-"
        val gender = requirement.gender ?: return "-"
        val ages = requirement.ages ?: return "-"

        val age = when {
            ages.min != 0 && ages.max != 0 -> " (${ages.min}-${ages.max})"
            ages.min != 0 -> " (${ages.min}+)"
            ages.max != 0 -> " (${ages.max}-)"
            else -> ""
        }

        val genderTranslated = when {
            gender == "female" -> mContext.getString(R.string.female)
            gender == "male" -> mContext.getString(R.string.male)
            else -> mContext.getString(R.string.anyGender)
        }

        return when {
            age.isNotEmpty() -> "$genderTranslated$age"
            gender != "any" -> genderTranslated
            else -> "-"
        }
    }

    companion object {
        /**
         * Empty days gives n_a, seven entries gives everyday, and exactly five without sat or sun
         * gives weekday. Any other list maps each code to a string resource and joins them with ",
         * ". Times show as start-end when both are set; otherwise the duration in hours is shown
         * with one decimal, and null counts as 0. For example, mon and wed with 10:00 to 12:00
         * gives their two labels joined, then "(10:00-12:00)".
         */
        fun getDatetimeDisplay(schedule: Inquiry.Schedule): String {
            // Throws if Contextor holds no context when this runs.
            val context = Contextor.instance.context!!
            val days = schedule.days
            val daysString = when {
                days.isEmpty() -> {
                    context.getString(R.string.n_a)
                }
                days.size == 5 && (!days.contains("sat") && !days.contains("sun")) -> {
                    context.getString(R.string.weekday)
                }
                days.size == 7 -> {
                    context.getString(R.string.everyday)
                }
                else -> {
                    var daysString = ""
                    for (day in days) {
                        val daysDisplay = context.run {
                            val resources = context.resources
                            // A day code with no matching string resource makes getString throw
                            // Resources.NotFoundException.
                            val resId = resources.getIdentifier(day, "string", Contextor.instance.context?.packageName)
                            getString(resId)
                        }
                        daysString = if (daysString.isNotEmpty()) {
                            "$daysString, $daysDisplay"
                        } else {
                            daysDisplay
                        }
                    }
                    daysString
                }
            }

            val start = schedule.times?.start
            val end = schedule.times?.end

            val timesDisplay = if (start != null && end != null) {
                "$start-$end"
            } else {
                context.getString(
                    R.string.hourPerDay,
                    DecimalFormat("0.#").format(schedule.duration?.toDouble() ?: 0.0)
                )
            }

            return "$daysString ($timesDisplay)"
        }
    }

    override fun onClick(v: View) {
        when (type) {
            ContentType.INQUIRY_LIST -> {
                // Only the row's root opens the detail screen, which receives both the id and the
                // whole inquiry as extras.
                if (v.id == mView.id) {
                    val intent = Intent(mContext, InquiryDetailActivity::class.java)
                    intent.putExtra("id", inquiry.id)
                    intent.putExtra("inquiry", inquiry)
                    mContext.startActivity(intent)
                }
            }

            ContentType.INQUIRY_TEACHER -> {
                when (v.id) {
                    R.id.btnChoose -> {
                        // The callback runs only on OK. tutorId is dereferenced at that point and
                        // throws if it is null.
                        Contextor.showOKCancelDialog(
                            mContext,
                            "Choose ${applicant.name} to be your teacher?",
                            { _, _ ->
                                listener?.onChooseTutor(applicant.tutorId!!)
                            }
                        )
                    }

                    // Tapping the applicant area opens the tutor screen; the tutorId extra may be
                    // null here without throwing.
                    R.id.wrapperTeacher -> {
                        val intent = Intent(mContext, TutorActivity::class.java)
                        intent.putExtra("tutorId", applicant.tutorId)
                        mContext.startActivity(intent)
                    }
                }
            }

            else -> {
            }
        }
    }
}
