/*
 * Shows a date picker dialog for choosing a birthday, limited so that the latest selectable date
 * is four years before today. The chosen date is formatted by TimeUtils.dateOnClickDisplay and
 * handed to the host activity through DatePickerListener. If the activity does not implement that
 * interface, the cast in onDateSet fails.
 */
package co.alvelia.android.view

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker

import androidx.fragment.app.DialogFragment

import co.alvelia.android.util.TimeUtils

import java.util.Calendar

import org.joda.time.DateTime

/**
 * Note: The host activity of this dialog must implement
 * the DatePickerListener interface.
 */
class BirthdayDatePicker : DialogFragment(), DatePickerDialog.OnDateSetListener {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        val datePicker =  DatePickerDialog(activity!!, this, year, month, day)

        // Latest selectable date is four years before today
        val aDay = DateTime()
        val maxDay = aDay.minusYears(4).toDate().time
        datePicker.datePicker.maxDate = maxDay

        return datePicker
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
        // DatePicker months are zero-based, so one is added; for example year 2001, month 2 and
        // day 7 give "2001-3-7".
        val dateString = year.toString() + "-" + (month + 1) + "-" + day
        val listener = this.activity as DatePickerListener

        listener.onDateSet(TimeUtils.dateOnClickDisplay(dateString))
    }

    interface DatePickerListener {
        fun onDateSet(date: String)
    }
}
