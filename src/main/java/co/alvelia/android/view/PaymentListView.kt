/*
 * Fills one payout row with a sequence number, a reformatted month, the amount, the tax and a paid
 * or pending label; the row has no click handling.
 */
package co.alvelia.android.view

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.alvelia.android.R
import co.alvelia.android.model.Payment
import org.joda.time.format.DateTimeFormat

class PaymentListView(private val mView: View) : RecyclerView.ViewHolder(mView) {
    private val mContext: Context = mView.context

    /**
     * `count` is shown as given, as the row's number.
     */
    fun bindModel(model: Payment, count: Int) {
        val tvNumber = itemView.findViewById<TextView>(R.id.tvNumber)
        val tvMonth = itemView.findViewById<TextView>(R.id.tvMonth)
        val tvAmount = itemView.findViewById<TextView>(R.id.tvAmount)
        val tvTax = itemView.findViewById<TextView>(R.id.tvTax)
        val tvPayoutDate = itemView.findViewById<TextView>(R.id.tvPayoutDate)

        val format = "yyyy-MM"
        val formatter = DateTimeFormat.forPattern(format)
        var displayFormat = "MMM, yy"
        val displayFormatter = DateTimeFormat.forPattern(displayFormat)
        // The stored month uses the "yyyy-MM" pattern and is reprinted as short month name, comma,
        // two-digit year, for example month 04 becomes "Apr, " followed by the year's last two
        // digits.
        val monthDt = formatter.parseDateTime(model.month!!)
        val month = displayFormatter.print(monthDt)

        tvNumber.text = "" + count
        tvMonth.text = month
        // A non-null `payable` string is shown as is; otherwise `amount` is formatted to two
        // decimals, so 12.5 shows as "12.50".
        tvAmount.text = if (model.payable == null) String.format("%.2f", model.amount) else model.payable

        // A missing tax shows as "0.00".
        tvTax.text = model.tax ?: "0.00"

        // `isPaid` picks both the label and its colour, so they always agree.
        val paidStatus = if (model.isPaid) R.string.paid else R.string.pendingPayment
        val paidColor = if (model.isPaid) R.color.colorTeal else R.color.colorDeepOrange
        tvPayoutDate.text = mContext.getString(paidStatus)
        tvPayoutDate.setTextColor(ContextCompat.getColor(mContext, paidColor))
    }
}
