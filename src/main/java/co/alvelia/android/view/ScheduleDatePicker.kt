/*
 * Shows a date picker dialog that opens on today and blocks earlier days, then formats the chosen
 * date, passes it through TimeUtils.dateOnClickDisplay and hands the result to the hosting
 * activity, which must implement DatePickerListener.
 */
package co.alvelia.android.view

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker
import androidx.fragment.app.DialogFragment
import co.alvelia.android.util.TimeUtils
import java.util.Calendar

class ScheduleDatePicker : DialogFragment(), DatePickerDialog.OnDateSetListener {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        val datePickerDialog = DatePickerDialog(activity!!, this, year, month, day)
        // Days before today cannot be picked, and the limit sits one second before the current
        // instant.
        datePickerDialog.datePicker.minDate = System.currentTimeMillis() - 1000
        return datePickerDialog
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
        // The picker's month is zero-based, so month 2 and day 5 give "<year>-3-5", with no zero
        // padding.
        val selectedDate = "$year-${month+1}-$day"
        val activity = activity as DatePickerListener?
        activity!!.onDateSet(TimeUtils.dateOnClickDisplay(selectedDate))
    }

    interface DatePickerListener {
        fun onDateSet(date: String)
    }

}
