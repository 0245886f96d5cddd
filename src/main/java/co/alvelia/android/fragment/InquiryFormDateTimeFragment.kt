/*
 * Builds the schedule step of an inquiry form from seven weekday checkboxes, a duration picker and
 * a start–end time picker. When the view is created it fills these controls from the
 * Inquiry.Schedule passed in the arguments, then builds the time-slot list from the duration
 * shown. Picking a duration rebuilds the slot list and resets the time to "Negotiable". getData
 * reads the controls back into a new Schedule by parsing their text, so it can only be called
 * after onCreateView has run.
 */
package co.alvelia.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.fragment.app.Fragment
import co.alvelia.android.R
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.Inquiry
import co.alvelia.android.view.customView.CustomTextView
import java.text.DecimalFormat
import org.joda.time.DateTime

class InquiryFormDateTimeFragment: Fragment(), View.OnClickListener {

    // Kept in the arguments so a recreated fragment still shows the loaded schedule.
    private val inquirySchedule: Inquiry.Schedule? get() = arguments?.getParcelable("inquirySchedule")
    /**
     * Rebuilt by setTimePeriod on each call, and its first entry is always "Negotiable". The time
     * dialog reads this list when it opens.
     */
    private var timeOptions = mutableListOf("Negotiable")
    private val durationOptions: Array<CharSequence> =
        arrayOf("1 hr.", "1.5 hr.", "2 hr.", "3 hr.", "4 hr.", "5 hr.", "6 hr.", "7 hr.", "8 hr.")
    private lateinit var cbDayMon: AppCompatCheckBox
    private lateinit var cbDayTue: AppCompatCheckBox
    private lateinit var cbDayWed: AppCompatCheckBox
    private lateinit var cbDayThu: AppCompatCheckBox
    private lateinit var cbDayFri: AppCompatCheckBox
    private lateinit var cbDaySat: AppCompatCheckBox
    private lateinit var cbDaySun: AppCompatCheckBox
    private lateinit var cvDuration: CustomTextView
    private lateinit var cvTime: CustomTextView

    companion object {
        const val PAGE_NAME = "inquiry form datetime"

        fun newInstance(inquirySchedule: Inquiry.Schedule?): InquiryFormDateTimeFragment {
            val fragment =
                InquiryFormDateTimeFragment()

            // The arguments are set only for a non-null schedule, so without one the
            // inquirySchedule getter returns null and the controls keep their layout defaults.
            inquirySchedule?.let {
                fragment.arguments = Bundle().apply { putParcelable("inquirySchedule", inquirySchedule) }
            }

            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val rootView = inflater.inflate(R.layout.fragment_inquiry_form_datetime, container, false)
        initInstances(rootView)

        return rootView
    }

    private fun initInstances(rootView: View) {

        // init objects
        cbDayMon = rootView.findViewById(R.id.cbMon)
        cbDayTue = rootView.findViewById(R.id.cbTue)
        cbDayWed = rootView.findViewById(R.id.cbWed)
        cbDayThu = rootView.findViewById(R.id.cbThu)
        cbDayFri = rootView.findViewById(R.id.cbFri)
        cbDaySat = rootView.findViewById(R.id.cbSat)
        cbDaySun = rootView.findViewById(R.id.cbSun)
        cvDuration = rootView.findViewById(R.id.cvDuration)
        cvTime = rootView.findViewById(R.id.cvTime)
        cvDuration.setOnClickListener(this)
        cvTime.setOnClickListener(this)

        inquirySchedule?.let { schedule ->

            schedule.days?.let { days ->
                cbDayMon.setChecked(days.indexOf("mon") != -1)
                cbDayTue.setChecked(days.indexOf("tue") != -1)
                cbDayWed.setChecked(days.indexOf("wed") != -1)
                cbDayThu.setChecked(days.indexOf("thu") != -1)
                cbDayFri.setChecked(days.indexOf("fri") != -1)
                cbDaySat.setChecked(days.indexOf("sat") != -1)
                cbDaySun.setChecked(days.indexOf("sun") != -1)
            }


            // "0.#" drops a trailing zero, so 2.0 shows as "2 hr." and 1.5 as "1.5 hr.". A missing
            // duration shows "1", which setTimePeriod and getData still parse as 1.0.
            schedule.duration?.let { duration ->
                val df = DecimalFormat("0.#")
                cvDuration.setText(df.format(duration).toString() + " hr.")

            } ?: cvDuration.setText("1")


            schedule.times?.let { time ->

                if (time.start != null && time.end != null) {
                    cvTime.setText("${time.start} - ${time.end}")
                }
            }
        }

        setTimePeriod()
    }


    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.cvDuration -> {
                Contextor.showListDialog(context!!, null, durationOptions) { _, which ->
                    cvDuration.setText(durationOptions[which])
                    setTimePeriod()
                    // The slots chosen for the old duration no longer match the new end times, so
                    // the time goes back to "Negotiable".
                    cvTime.setText("Negotiable")
                }
            }
            R.id.cvTime -> {
                Contextor.showListDialog(context!!, null, timeOptions.toTypedArray<CharSequence>()) { _, which ->
                    cvTime.setText(timeOptions[which])
                }
            }
        }

    }

    private fun setTimePeriod() {
        val format = "HH:mm"
        timeOptions = mutableListOf("Negotiable")
        // "1.5 hr." becomes 1.5.
        val duration = cvDuration.text.toString().replace("hr.", "").trim().toDouble()
        val now = DateTime().withTimeAtStartOfDay()
        val maxTime = now.plusHours(23)

        // i runs from 12 to 47 in 30-minute steps, so start times run from 06:00 to 23:30 today.
        // Only slots ending by 23:00 are kept: for 2 hr. they run from 06:00 - 08:00 up to 21:00 -
        // 23:00.
        for (i in 12..47) {
            val startTime = now.plusMinutes(i * 30)
            // Minutes are floored, so 1.5 hours adds 90 minutes.
            val endTime = startTime.plusMinutes(Math.floor(duration.times(60)).toInt())

            // isAfter is strict, so a slot ending exactly at 23:00 is kept.
            if (!endTime.isAfter(maxTime)) {
                timeOptions.add("${startTime.toString(format)} - ${endTime.toString(format)}")
            }
        }
    }

    fun getData(): Inquiry.Schedule {
        val scheduleObj = Inquiry.Schedule()
        val days = arrayListOf<String>()

        if (cbDayMon.isChecked) days.add("mon")
        if (cbDayTue.isChecked) days.add("tue")
        if (cbDayWed.isChecked) days.add("wed")
        if (cbDayThu.isChecked) days.add("thu")
        if (cbDayFri.isChecked) days.add("fri")
        if (cbDaySat.isChecked) days.add("sat")
        if (cbDaySun.isChecked) days.add("sun")

        // Days are always stored in Monday-to-Sunday order. The list is empty if no box is
        // checked.
        scheduleObj.days = days

        val duration = cvDuration.text.toString().replace("hr.", "").trim()
        scheduleObj.duration = duration.toDouble()
        val time = Inquiry.Schedule.Time()

        // A slot reads "HH:mm - HH:mm", so characters 0–5 give the start and 8–13 give the end.
        // For "Negotiable", start and end stay unset.
        if (cvTime.text != "Negotiable") {
            time.start = cvTime.text.toString().substring(0, 5)
            time.end = cvTime.text.toString().substring(8, 13)
        }

        scheduleObj.times = time


        return scheduleObj
    }

    override fun onDetach() {
        super.onDetach()
    }
}
