/*
 * Row holder for one coin package. bindModel shows the coin count and the price in THB. A tap on
 * the price button passes both values to the hosting Context, which must implement
 * CoinShopListViewListener, or the cast throws.
 */
package co.alvelia.android.view

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView

import co.alvelia.android.R
import co.alvelia.android.model.CoinShop

class CoinListView(private val mView: View) : RecyclerView.ViewHolder(mView), View.OnClickListener {
    private val mContext: Context = mView.context
    private var page : String? = null
    private var coins: Int? = null
    private var amount : Int? = null
    private lateinit var coin: TextView
    private lateinit var btnAmount: AppCompatButton
    private lateinit var img: ImageView

    /**
     * Implemented by the Context that hosts the list.
     */
    interface CoinShopListViewListener {
        fun onCoinClicked(coins: Int?, amount: Int?)
    }

    fun bindModel(model: CoinShop, page:String) {

        this.page = page

        coin = itemView.findViewById(R.id.coin)
        btnAmount = itemView.findViewById(R.id.btnAmount)
        img = itemView.findViewById(R.id.coin_img)

        coins = model.coins
        amount = model.amount
        coin.text = "$coins Coins"
        // For example, amount 99 shows "99 THB".
        btnAmount.text = "$amount THB"

        btnAmount.setOnClickListener(this)


    }



    override fun onClick(v: View) {
        // Only the price button has this listener; the row itself does not.
        if(v == btnAmount){
            (mContext as CoinListView.CoinShopListViewListener).onCoinClicked(coins, amount)
        }
    }

}
