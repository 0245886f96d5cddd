/*
 * Subclasses AppCompatTextView with no added behaviour, so layouts can name this type.
 */
package co.alvelia.android.view.customView

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * The app's text view in layouts; a plain AppCompatTextView.
 */
class CustomTextView : AppCompatTextView {

    constructor(context: Context) : super(context)

    /**
     * Layout inflation calls this two-argument form.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
