/*
 * Shows a list of coin packages read from a Firestore config document and, when one is tapped,
 * asks the user to confirm before calling a Cloud Function that creates a payment. Control runs
 * onCreate, then initInstances, then loadCoinShopList, which fills coinShopList for CoinAdapter to
 * display. Taps come back through onCoinClicked, which leads to performSubmit. Both the payload
 * and the checks before it read the static uid, me and phone values on MainActivity. The final
 * dialog opens the app link that the server returns.
 */
package co.alvelia.android.activity.Tutor

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.alvelia.android.R
import co.alvelia.android.activity.Base.BaseActivity
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.CoinShop
import co.alvelia.android.model.Response
import co.alvelia.android.view.CoinListView

import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.functions.FirebaseFunctions

class CoinsActivity : BaseActivity(), CoinListView.CoinShopListViewListener {

    private var actionBar: ActionBar? = null

    /**
     * Created before the adapter is attached and read directly by CoinAdapter, so the list shows
     * zero rows until loadCoinShopList appends to it.
     */
    private var coinShopList: ArrayList<CoinShop>? = null

    private var db: DatabaseReference? = null
    private var layoutManager: LinearLayoutManager? = null
    private var adapter: CoinAdapter? = null

    private var recyclerView: RecyclerView? = null
    private var progressBar: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coins)
        setSupportActionBar(findViewById(R.id.toolbar))
        actionBar = supportActionBar
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        actionBar!!.setTitle("Shopee Pay")
        initInstances()
    }

    private fun initInstances() {
        db = FirebaseDatabase.getInstance().reference

        recyclerView = findViewById(R.id.recyclerView)
        progressBar = findViewById(R.id.progressBar)

        coinShopList = ArrayList<CoinShop>()
        adapter = CoinAdapter()
        layoutManager = LinearLayoutManager(this)

        recyclerView!!.setLayoutManager(layoutManager)
        recyclerView!!.setAdapter(adapter)
        recyclerView!!.setNestedScrollingEnabled(false)
        recyclerView!!.setHasFixedSize(true)

        loadCoinShopList()
    }

    /**
     * Reads the "list" array from configs/shopeePay, where each element is a map holding "amount"
     * and "coins"; Firestore returns whole numbers as Long, so both are narrowed to Int. Entries
     * are appended rather than replacing the list, so a second call would show duplicates. A
     * missing document leaves the list empty but still refreshes the adapter.
     */
    private fun loadCoinShopList() {
        firestore.document("configs/shopeePay")
            .get()
            .addOnSuccessListener { documentSnapshot ->
                progressBar!!.visibility = View.GONE
                if (documentSnapshot.exists()) {
                    val data = documentSnapshot.data
                    val list = data!!["list"]
                    for ( map in list as List<Map<String, Long>> ) {
                        val coinShop = CoinShop()
                        // For example {amount: 100, coins: 10} becomes amount 100 and coins 10; a
                        // missing key stays null instead of throwing.
                        coinShop.amount = map["amount"].let { it?.toInt() }
                        coinShop.coins = map["coins"].let { it?.toInt() }
                        coinShopList!!.add(coinShop)
                    }
                }

                adapter!!.notifyDataSetChanged()
            }
    }

    /**
     * Called by CoinListView through the listener interface with the values of the tapped row. The
     * dialog cannot be cancelled by tapping outside it, so only OK or Cancel closes it, and only
     * OK goes on to performSubmit with the same values.
     */
    override fun onCoinClicked(coins: Int?, amount: Int?) {
        val mDialogBuilder = AlertDialog.Builder(this)
            .setTitle("Confirm")
        mDialogBuilder.setMessage("ยืนยันการซื้อ ${coins!!} Coins จำนวนเงิน $amount บาทใช่หรือไม่")
            .setCancelable(false)
            .setPositiveButton(R.string.ok
            ) { _, _ -> performSubmit(coins, amount) }
            .setNegativeButton(R.string.cancel
            ) { dialog, _ -> dialog.cancel() }
        mDialogBuilder.show()
    }

    /**
     * Returns without any message when there is no uid or the email is empty. Otherwise it sends
     * the payload to the "server" callable; the "queue" field carries the operation name.
     */
    private fun performSubmit(coinAdded: Int?, amount: Int?) {
        if (MainActivity.uid.isEmpty()) {
            return
        }

        val email = MainActivity.me!!.email!!
        if (email.isEmpty()) {
            return
        }

        val data = HashMap<String, Any?>()
        data["userId"] = MainActivity.uid
        // A null phone is sent as "-".
        data["phone"] = MainActivity.phone.let { it ?: "-" }
        data["email"] = MainActivity.me!!.email!!
        data["amount"] = amount!!
        data["platform"] = "android"
        data["queue"] = "createShopeePayPayment"

        // The matching hideLoading is in the completion listener, which runs on both success and
        // failure, so the loading indicator is always dismissed.
        showLoading()
        FirebaseFunctions.getInstance().getHttpsCallable("server")
            .call(data)
            .addOnCompleteListener { task ->
                hideLoading()
                // A failed call shows the exception text; a completed call whose Response reports
                // no success shows the server's error message instead.
                if (!task.isSuccessful) {
                    Contextor.showOKDialog(this@CoinsActivity, task.exception!!.localizedMessage)
                    return@addOnCompleteListener
                }

                val response = Response(task.result!!.data!!)
                if (!response.success) {
                    Contextor.showOKDialog(this@CoinsActivity, response.error!!.message)
                    return@addOnCompleteListener
                }

                // Open the payment app link returned by the server once the user confirms
                Contextor.showOKDialog(this@CoinsActivity, "กรุณาเติมเงินผ่าน Shopee Pay ภายใน 10 นาที") { _, _ ->
                    val data = response.data!!
                    // The link is opened with ACTION_VIEW, so the system picks whichever installed
                    // app handles that URI.
                    val appUrl = data["app_url"] as String
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appUrl)))
                }
            }
    }

    /**
     * Declared as an inner class so it reads the activity's coinShopList directly and needs no
     * copy of the data.
     */
    inner class CoinAdapter : RecyclerView.Adapter<CoinAdapter.ViewHolder>() {
        override fun getItemCount(): Int {
            return coinShopList.let { it?.size ?: 0 }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_coin, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val listView = holder.listView
            // PAGE_NAME is passed along with each CoinShop row.
            listView.bindModel(coinShopList!![position], PAGE_NAME)
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            internal var listView: CoinListView = CoinListView(itemView)
        }
    }

    companion object {
        val PAGE_NAME = "purchaseCoins"
    }
}
