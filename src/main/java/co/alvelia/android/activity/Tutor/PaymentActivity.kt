/*
 * Lists the current user's payments from the Firestore "payments" collection, filtered by
 * MainActivity.uid and ordered by month with the newest first. loadPaymentList runs one query and
 * either reveals the empty view, shows an error dialog, or hands the mapped Payment list to
 * PaymentAdapter through setData. The adapter then numbers the rows so that they count down.
 */
package co.alvelia.android.activity.Tutor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.alvelia.android.R
import co.alvelia.android.activity.Base.BaseActivity
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.Payment
import co.alvelia.android.view.PaymentListView

import com.google.firebase.firestore.Query

class PaymentActivity : BaseActivity() {

    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var adapter: PaymentAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)

        val title = getString(R.string.payment)
        setActionBar(title).setDisplayHomeAsUpEnabled(true)
        initInstances()
    }

    private fun initInstances() {
        layoutManager = LinearLayoutManager(this)
        adapter = PaymentAdapter()

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL))
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.setHasFixedSize(true)

        loadPaymentList()
    }

    private fun loadPaymentList() {
        showLoading()
        firestore.collection("payments")
                .whereEqualTo("user", MainActivity.uid)
                .orderBy("month", Query.Direction.DESCENDING)
                .get()
                .addOnSuccessListener { queryDocumentSnapshots ->
                    hideLoading()
                    // When there are no results, only the empty view is shown; the adapter's data
                    // stays null, so it reports zero rows.
                    if (queryDocumentSnapshots.isEmpty) {
                        val emptyView = findViewById<LinearLayout>(R.id.empty)
                        emptyView.visibility = View.VISIBLE
                        return@addOnSuccessListener
                    }

                    val list = ArrayList<Payment>()
                    for (documentSnapshot in queryDocumentSnapshots.documents) {
                        // The document id is copied onto each Payment by hand after toObject,
                        // because toObject fills fields only from the document's contents.
                        val payment = documentSnapshot.toObject(Payment::class.java)!!
                        payment.id = documentSnapshot.id
                        list.add(payment)
                    }

                    // setData swaps the list reference, and notifyDataSetChanged is what makes the
                    // RecyclerView rebind the rows.
                    adapter.setData(list)
                    adapter.notifyDataSetChanged()
                }
                .addOnFailureListener {
                    hideLoading()
                    // On failure the loading indicator is hidden and the error text is shown,
                    // while the list stays unchanged.
                    Contextor.showOKDialog(this, it.localizedMessage)
                }
    }

    inner class PaymentAdapter : RecyclerView.Adapter<PaymentAdapter.ViewHolder>() {
        /**
         * This stays null until the first successful load, and getItemCount treats null as zero
         * rows.
         */
        private var dao: List<Payment>? = null

        fun setData(dao: List<Payment>) {
            this.dao = dao
        }

        override fun getItemCount(): Int {
            return if (dao != null) dao!!.size else 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_payment, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val listView = holder.listView
            // Numbers count down from the total, so 3 payments are shown as 3, 2, 1. Because the
            // query sorts newest month first, the oldest payment gets number 1.
            listView.bindModel(dao!![position], itemCount - position)
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            internal var listView: PaymentListView = PaymentListView(itemView)
        }
    }
}
