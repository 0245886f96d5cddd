/*
 * Shows a tutor's timetable for the seven days starting today as a grid of 48 half-hour rows by
 * seven day columns, and lets other users book a free slot while the tutor's owner edits which
 * slots are free. Free slots come from the tutor's stored times and booked slots from a cloud
 * function call. Both are grouped by lowercase English weekday name into availableTime and
 * bookingTime. The adapters read those maps together with the day and slot lists filled in
 * initInstances, so the lists must be built before any binding. Cell taps arrive in onTimeClicked,
 * and saving writes the edited slots to Firestore and returns the updated tutor as the activity
 * result.
 */
package co.alvelia.android.activity.Tutor

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.alvelia.android.R
import co.alvelia.android.activity.Base.BaseActivity
import co.alvelia.android.activity.Base.PhoneDialogActivity
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.Response
import co.alvelia.android.model.Schedule
import co.alvelia.android.model.ScheduleData
import co.alvelia.android.model.Tutor
import co.alvelia.android.util.TimeUtils
import co.alvelia.android.view.TutorDateListView
import co.alvelia.android.view.TutorTimeListView
import co.alvelia.android.view.customView.CustomTextView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.functions.FirebaseFunctions
import org.joda.time.DateTime
import org.joda.time.Hours
import org.joda.time.format.DateTimeFormat
import java.util.Locale

/**
 * Receives grid cell taps through TutorTimeListViewListener and taps on the edit/save button
 * through onClick.
 */
class TutorTimeActivity: BaseActivity(), TutorTimeListView.TutorTimeListViewListener, View.OnClickListener{

    private lateinit var tutor: Tutor
    private lateinit var tutorId: String
    private var isOwner: Boolean = false
    private lateinit var tutorUserId: String
    private lateinit var dateAdapter: DateAdapter
    private lateinit var timeAdapter: TimeAdapter
    private lateinit var dateLayoutManager: GridLayoutManager
    private lateinit var timeLayoutManager: GridLayoutManager

    /**
     * Day names in the device locale, used only for the header row.
     */
    private var dayOfWeekForDisplay: MutableList<String> = arrayListOf()
    /**
     * Lowercase English short day names where index i is today plus i days; they are the keys of
     * both slot maps and map a grid column to a day.
     */
    private var dayOfWeek: MutableList<String> = arrayListOf()
    /**
     * yyyy-MM-dd dates parallel to dayOfWeek, used only to turn weekly slots into concrete
     * timestamps when saving.
     */
    private var dateOfWeek: MutableList<String> = arrayListOf()
    /**
     * 48 "HH:mm" labels from 00:00 to 23:30; the index is the grid row.
     */
    private var timeSlots: MutableList<String> = arrayListOf()
    /**
     * Weekday key to the "HH:mm" starts of free slots; a time only shows in a cell if it matches a
     * half-hour label exactly.
     */
    private var availableTime: MutableMap<String, MutableList<String>> = hashMapOf()
    /**
     * Weekday key to the "HH:mm" starts of booked slots, filled by setBookList.
     */
    private var bookingTime: MutableMap<String, MutableList<String>> = hashMapOf()
    /**
     * Timestamps sent to Firestore, rebuilt on each save and then copied into the result tutor.
     */
    private var tutorTime: MutableList<String> = arrayListOf()

    /**
     * While true, bookings are not drawn, the header hides dates, and taps toggle availability
     * instead of booking.
     */
    private var editMode: Boolean = false
    /**
     * Added to every date formatted through getDateFormat; it stays 0 here, so the window starts
     * today.
     */
    private var baseAdded = 0
    /**
     * Offset label such as "GMT+0700", shown in the title and in booking messages.
     */
    private lateinit var timezone: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutor_time)


        // Joda's "Z" pattern gives an offset like "+0700", so the label reads "GMT+0700".
        timezone = "GMT" + getDateFormat(DateTime(), "Z")
        val monthSubHeader = getDateFormat(DateTime(), "MMM", 0, Locale.getDefault())
        val monthSubEnd = getDateFormat(DateTime(), "MMM", 6, Locale.getDefault())


        var actionBarTitle = monthSubHeader
        // The title shows a month range only when the seven-day window crosses a month, for
        // example "Jan - Feb".
        if (monthSubHeader != monthSubEnd) { actionBarTitle += " - $monthSubEnd" }

        setActionBar("$actionBarTitle ($timezone)").setDisplayHomeAsUpEnabled(true)

        // Throws if the caller did not pass a tutor with an id and a user uid.
        tutor = intent.getParcelableExtra("tutor")!!
        tutorId = tutor.id!!
        tutorUserId = tutor.user!!.uid!!

        initInstances()
    }

    private fun initInstances() {
        setDayOfWeek()
        setTimeSlots()
        // Only the tutor's own user sees the edit button and may toggle slots.
        isOwner = (tutorUserId == MainActivity.uid)


        if (!isOwner) { findViewById<CustomTextView>(R.id.tvEdit).visibility = View.GONE }
        else { findViewById<CustomTextView>(R.id.tvEdit).setOnClickListener(this) }


        // Eight columns: one for time labels and one for each of the seven days.
        dateLayoutManager = GridLayoutManager(this, 8)
        dateAdapter = DateAdapter()
        timeLayoutManager = GridLayoutManager(this, 8)
        timeAdapter = TimeAdapter()

        findViewById<RecyclerView>(R.id.recyclerViewDate).apply {
            layoutManager = dateLayoutManager
            adapter = dateAdapter
            isNestedScrollingEnabled = false
            setHasFixedSize(true)
        }

        findViewById<RecyclerView>(R.id.recyclerViewTime).apply {
            layoutManager = timeLayoutManager
            adapter = timeAdapter
            isNestedScrollingEnabled = false
            setHasFixedSize(true)
        }

        // Free slots are filled at once, while bookings arrive later from the asynchronous call
        // and trigger a second refresh.
        setTimes()
        loadSchedules()

    }

    private fun setTimes() {
        if (tutor.times == null) { return }
        for (time in tutor.times!!) {
            // Each stored time is parsed with the shared date format; only its weekday and time of
            // day are kept, so availability repeats weekly.
            val dateTime = DateTimeFormat.forPattern(TimeUtils.DATE_FORMAT).parseDateTime(time)

            // Formatted in English so the key matches dayOfWeek regardless of the device language.
            val dayName = getDateFormat(dateTime, "E").toLowerCase()
            val timeOfDay = getDateFormat(dateTime, "HH:mm")


            if (availableTime[dayName] == null) {
                availableTime[dayName] = arrayListOf()
            }
            availableTime[dayName]!!.add(timeOfDay)
        }

        timeAdapter.notifyDataSetChanged()
    }

    private fun loadSchedules() {
        val data = hashMapOf<String, Any?>(
            "tutorUserId" to tutor.user!!.uid!!,
            "queue" to "getScheduleStartEnd"
        )

        FirebaseFunctions.getInstance()
            .getHttpsCallable("openApi")
            .call(data).addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    // A failed call leaves bookingTime empty, so every free slot still looks
                    // bookable.
                    Contextor.showOKDialog(this, task.exception!!.localizedMessage)
                    return@OnCompleteListener
                }

                val response = Response(task.result!!.data!!)

                if (!response.success) {
                    Contextor.showOKDialog(this, response.error!!.message)
                    return@OnCompleteListener
                }

                val scheduleData = ScheduleData(response.data!!)
                val scheduleList: List<Schedule> = scheduleData.list!!

                // An empty list leaves the grid unchanged.
                if (!scheduleList.isEmpty()) {
                    setBookList(scheduleList)
                }


            })
    }


    /**
     * Walks half-hour steps from today's midnight and marks each 30-minute slot that ends inside
     * (start, end] of a booking. For a 10:00 to 11:00 booking today, step 21 (10:30) records
     * "10:00", step 22 (11:00) records "10:30", and step 23 (11:30) leaves the run.
     */
    private fun setBookList(scheduleList: List<Schedule>) {
        val dateArray = arrayListOf<String>()
        for(date in 0..6) {
            dateArray.add(getDateFormat(DateTime(), "yyyy-MM-dd", date))
        }

        var nowTime = DateTime().withTimeAtStartOfDay()
        // The step index where scanning resumes. It carries across schedules, so each later
        // schedule is scanned only from where the previous booked run ended.
        var timeStart = 1
        var isBooked = false

        for(schedule in scheduleList) {
            // Counts whole hours only, so a 6 hour 30 minute booking counts as 6 and is kept.
            val hours = Hours.hoursBetween(
                DateTime(schedule.startDate),
                DateTime(schedule.endDate)
            )

            // Ignore if booking time more than 6 hours
            if (hours.hours > 6) { continue }


            val timeBookedStart = DateTime(schedule.startDate)
            val timeBookedEnd = DateTime(schedule.endDate)

            val timeBookedDateStart = getDateFormat(timeBookedStart, "yyyy-MM-dd")
            val timeBookedDateEnd = getDateFormat(timeBookedEnd, "yyyy-MM-dd")

            // Only bookings whose start or end date lies within the seven displayed days are
            // considered.
            if (dateArray.indexOf(timeBookedDateStart) > -1|| dateArray.indexOf(timeBookedDateEnd) > -1) {
                // 336 is 7 days × 48 half-hours, the whole grid.
                for(i in timeStart..336) {
                    val updateTime = nowTime.plusMinutes(i * 30)
                    val timeCurrent = updateTime.isBefore(timeBookedEnd) || updateTime.isEqual(timeBookedEnd)

                    // Booked when the step lies after the start and at or before the end.
                    val isBookedCurrent: Boolean = timeCurrent
                        && updateTime.isAfter(timeBookedStart)

                    if (!isBooked && isBookedCurrent) {
                        isBooked = true
                    } else if(isBooked && !isBookedCurrent) {
                        timeStart = i
                        isBooked = false
                        break
                    }


                    if (!isBookedCurrent) { continue }


                    // The step marks the end of a slot, so the slot stored is the one starting 30
                    // minutes earlier.
                    val updateTimePrev = updateTime.minusMinutes(30)

                    val weekDay = getDateFormat(updateTimePrev, "E").toLowerCase()
                    val timeOfDay = getDateFormat(updateTimePrev, "HH:mm")

                    if (bookingTime[weekDay] == null) {
                        bookingTime[weekDay] = arrayListOf()
                    }
                    bookingTime[weekDay]!!.add(timeOfDay)
                }
            }
        }

        timeAdapter.notifyDataSetChanged()
    }

    /**
     * Shifts the date by dayAdded plus baseAdded days and formats it with Joda. English is the
     * default so that weekday keys stay stable.
     */
    private fun getDateFormat(fromDate: DateTime, to: String, dayAdded: Int = 0, locale: Locale = Locale.ENGLISH): String {
        return fromDate.plusDays(0 + dayAdded + baseAdded).toString(to, locale)
    }

    private fun setDayOfWeek() {
        val itemStartDate = DateTime()

        for(i in 0..6) {
            var dayName = getDateFormat(itemStartDate, "E", i)
            dayOfWeek.add(dayName.toLowerCase())


            dayName = getDateFormat(itemStartDate, "E", i, Locale.getDefault())
            dayOfWeekForDisplay.add(dayName)

            var date = getDateFormat(itemStartDate, "yyyy-MM-dd", i)
            dateOfWeek.add(date)
        }
    }

    private fun setTimeSlots() {
        val itemStartTime = DateTime().withTimeAtStartOfDay()

        // 48 steps of 30 minutes cover one day.
        for (i in 0..47) {
            val time = itemStartTime.plusMinutes(i*30)
            timeSlots.add(time.toString("HH:mm"))
        }
    }


    override fun onClick(view: View?) {
        when (view) {
            findViewById<CustomTextView>(R.id.tvEdit) -> {

                if (!editMode) {
                    // Entering edit mode only switches the button to "save" and redraws both
                    // grids; nothing is stored yet.
                    Contextor.showOKCancelDialog(this, getString(R.string.schedule_confirem_edit_dialog), { dialogInterface: DialogInterface, i: Int ->
                        findViewById<CustomTextView>(R.id.tvEdit).text = getString(R.string.schedule_save)
                        dateAdapter.notifyDataSetChanged()
                        timeAdapter.notifyDataSetChanged()
                        editMode = !editMode
                    })
                } else {
                    // Leaving edit mode happens only after the Firestore write succeeds, inside
                    // updateTutorTime.
                    Contextor.showOKCancelDialog(this, getString(R.string.schedule_confirem_save_dialog), { dialogInterface: DialogInterface, i: Int ->
                        updateTutorTime()
                    })
                }

            }
        }
    }

    inner class TimeAdapter : RecyclerView.Adapter<TimeAdapter.ViewHolder>() {
        override fun getItemCount(): Int {
            // 48 rows × 8 columns.
            return 384
        }
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Column 0 holds the row's time label.
            if (position % 8 == 0) {
                holder.listView.bindModel(position, R.color.colorWhite, timeSlots[position/8])
                return
            }

            // Trick for getting current day & time
            // Since 7 columns + 1 time

            val position2 = position.toDouble()
            // For position = row*8 + col with col 1..7, ceil gives row+1 and the modulo gives
            // col−1. Position 13 gives ceil 2 and (13−2)%7 = 4, so day index 4 and slot "00:30".
            val quotient: Double = Math.ceil(position2 / 8)
            val modulo: Double = ((position2 - quotient) % 7)

            val dayOfWeekName = dayOfWeek[modulo.toInt()]
            val timeSlot = timeSlots[quotient.toInt() - 1]
            var colorResourceId: Int


            // Outside edit mode a booking wins over availability. Booked cells are deep orange,
            // free cells teal, and the rest colorEF.
            if (!editMode) {

                val bookedDate = bookingTime[dayOfWeekName]?.indexOf(timeSlot) ?: -1
                if (bookedDate > -1) {
                    colorResourceId = R.color.colorDeepOrange
                } else {
                    val availableDate = availableTime[dayOfWeekName]?.indexOf(timeSlot) ?: -1
                    colorResourceId = if (availableDate > -1) { R.color.colorTeal } else { R.color.colorEF }
                }
            } else {
                // In edit mode bookings are ignored, so the owner sees only their free slots.
                val availableDate = availableTime[dayOfWeekName]?.indexOf(timeSlot) ?: -1
                colorResourceId = if (availableDate > -1) { R.color.colorTeal } else { R.color.colorEF }
            }

            holder.listView.bindModel(position, colorResourceId)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.list_tutor_time, parent, false)
            return ViewHolder(v)
        }

        inner class ViewHolder(item: View): RecyclerView.ViewHolder(item) {
            var listView: TutorTimeListView = TutorTimeListView(item)
        }
    }

    inner class DateAdapter: RecyclerView.Adapter<DateAdapter.ViewHolder>() {
        override fun getItemCount(): Int {
            return 1+7

        }
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The first header cell sits above the time column and stays hidden.
            if (position == 0) {
                holder.listView.hide()
                return
            }


            // Position starting from 1
            // Since 7 columns
            val dayIndex = position - 1

            // Today's day of month; only the first column can match it within a seven-day window.
            val currentDate = DateTime().toString("d")
            var dateItem = ""

            // In edit mode the date stays empty, so no column is highlighted.
            if (!editMode) { dateItem = getDateFormat(DateTime(), "d", dayIndex) }

            holder.listView.bindModel(
                    dayOfWeekForDisplay[dayIndex],
                    dateItem,
                    currentDate == dateItem
            )
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.list_tutor_date, parent, false)
            return ViewHolder(v)
        }

        inner class ViewHolder(item: View): RecyclerView.ViewHolder(item) {
            var listView: TutorDateListView = TutorDateListView(item)
        }
    }

    /**
     * Uses the same position-to-day and slot mapping as TimeAdapter; taps on the time column are
     * ignored.
     */
    override fun onTimeClicked(position: Int) {
        if (position % 8 == 0) { return }

        // Trick for getting current day & time
        // Since 7 columns + 1 time
        val position2 = position.toDouble()
        val quotient: Double = Math.ceil(position2 / 8)
        val modulo: Double = ((position2 - quotient) % 7)

        val dayOfWeekName = dayOfWeek[modulo.toInt()]
        val interval = quotient - 1
        val timeSlot = timeSlots[interval.toInt()]

        // In edit mode booked slots can still be toggled, because bookings are not checked.
        if (!editMode) {
            val bookedTimeSlots = bookingTime[dayOfWeekName]
            val bookedDate = if (bookedTimeSlots != null) bookedTimeSlots.indexOf(timeSlot) else -1

            if (bookedDate > -1) {
                Contextor.showOKDialog(this, "Sorry, this time has already booked")
                return
            }
        }


        val availableTimeSlots = availableTime[dayOfWeekName]
        val availableDate = if (availableTimeSlots != null) availableTimeSlots.indexOf(timeSlot) else -1


        if (availableDate > -1) {
            if (editMode) {
                // Edit mode: tapping a free slot removes it.
                availableTime[dayOfWeekName]!!.removeAt(availableDate)
                timeAdapter.notifyItemChanged(position)
            } else {
                // The column index is the day offset from today, so this is the tapped cell's
                // calendar date.
                val dateName = getDateFormat(DateTime(), "dd/MM/yyyy", modulo.toInt())
                Contextor.showOKCancelDialog(this, "Do you want to book on $dateName at $timeSlot?", {
                    dialogInterface: DialogInterface, i: Int ->

                    if (isOwner) {
                        Contextor.showOKDialog(this, "Can't send message to yourself!")
                    } else {
                        sendBookingMessage(
                            "Hello, I'd like to book your schedule on $dateName at $timeSlot ($timezone), please send me a schedule."
                        )
                    }
                })
            }
        } else {
            // Edit mode: tapping an empty slot makes it free; outside edit mode such taps do
            // nothing.
            if (editMode) {
                // Add date & time
                if (availableTime[dayOfWeekName] == null) {
                    availableTime[dayOfWeekName] = arrayListOf()
                }
                availableTime[dayOfWeekName]!!.add(timeSlot)
                timeAdapter.notifyItemChanged(position)
            }
        }
    }

    /**
     * Books by opening or continuing a chat with the tutor's user and sending the request text.
     */
    private fun sendBookingMessage(detail: String) {
        // Returns silently when the current user's profile is not loaded.
        if (MainActivity.me == null) { return }
        // Without a phone number the user is sent to enter one, and the booking is not sent.
        if (MainActivity.me!!.phone == null || TextUtils.isEmpty(MainActivity.me!!.phone)) {
            startActivity(Intent(this, PhoneDialogActivity::class.java))
            return
        }

        val me = hashMapOf<String, Any?>(
            "imageUrl" to MainActivity.userimage!!,
            "name" to MainActivity.username!!,
            "uid" to MainActivity.uid
        )

        val newChatUser = hashMapOf<String, Any?>(
            "imageUrl" to tutor.user!!.imageUrl!!,
            "name" to tutor.user!!.name!!,
            "uid" to tutor.user!!.uid!!
        )

        val data = hashMapOf<String, Any?>(
            "detail" to detail,
            "user" to me,
            "newChatUser" to newChatUser,
            "queue" to "createChatOrSendMessage"
        )

        showLoading()

        FirebaseFunctions.getInstance()
                .getHttpsCallable("server")
                .call(data).addOnCompleteListener(OnCompleteListener { task ->
                hideLoading()
                if (!task.isSuccessful) {
                    Contextor.showOKDialog(this, task.exception!!.localizedMessage)
                    return@OnCompleteListener
                }

                val response = Response(task.result!!.data!!)

                if (!response.success) {
                    Contextor.showOKDialog(this, response.error!!.message)
                    return@OnCompleteListener
                }

                // On success opens MainActivity with page 2 and closes this screen.
                val intent = Intent(this, MainActivity::class.java)
                intent.putExtra("page", 2)
                startActivity(intent)
                finish()
            })

    }


    /* Update Module */
    private fun updateTutorTime() {
        // This local offset (for example "+0700") has no "GMT" prefix and shadows the field.
        val timezone = getDateFormat(DateTime(), "Z")

        tutorTime.clear()
        // Every weekly slot becomes a concrete time within the current seven days, so stored times
        // are tied to this week's dates.
        for ((k, v) in availableTime) {
            val weekIndex = dayOfWeek.indexOf(k)

            for (time in v) {
                // The string has the form yyyy-MM-dd + "T" + HH:mm + ":00" + offset.
                val scheduledDate = dateOfWeek[weekIndex] + "T" + time + ":00" + timezone
                tutorTime.add(scheduledDate)
            }
        }

        showLoading()
        firestore.document("tutors/$tutorId")
            .update(
                hashMapOf<String, Any>(
                    "times" to tutorTime
                )
            )
            .addOnCompleteListener(OnCompleteListener { task ->
                hideLoading()
                // On failure the screen stays in edit mode with the unsaved changes.
                if (!task.isSuccessful) {
                    Contextor.showOKDialog(this, task.exception!!.localizedMessage)
                    return@OnCompleteListener
                }

                findViewById<CustomTextView>(R.id.tvEdit).text = getString(R.string.edit)
                dateAdapter.notifyDataSetChanged()
                timeAdapter.notifyDataSetChanged()
                editMode = !editMode
                // The activity stays open; the result only takes effect when it finishes.
                setCallbackPost()
            })
    }

    /**
     * Puts the saved times into the tutor and returns it with RESULT_OK so the caller can refresh.
     */
    private fun setCallbackPost() {
        tutor.times = tutorTime
        val intent = Intent()
        intent.putExtra("tutor", tutor)
        setResult(Activity.RESULT_OK, intent)
    }

}
