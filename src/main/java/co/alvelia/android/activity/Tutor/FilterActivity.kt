/*
 * Hosts FilterFragment for the subject given in the "subject" intent extra. It uses the same slide
 * animations when it opens and when it finishes.
 */
package co.alvelia.android.activity.Tutor

import android.os.Bundle

import co.alvelia.android.R
import co.alvelia.android.activity.Base.BaseActivity
import co.alvelia.android.fragment.FilterFragment

class FilterActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter)
        overridePendingTransition(R.anim.slide_up_from_bottom, R.anim.slide_down_to_bottom)

        val title = getString(R.string.filter)
        setActionBar(title).setDisplayHomeAsUpEnabled(true)

        // The !! means starting this activity without the "subject" extra throws.
        val subject = intent.getStringExtra("subject")!!
        initInstances()
        // After the activity is recreated, the FragmentManager restores the existing fragment, so
        // the fragment is added only on a fresh start to avoid stacking a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .add(R.id.contentContainer, FilterFragment.newInstance(subject))
                .commit()
        }
    }

    private fun initInstances() {}

    /**
     * The transition is overridden right after super.finish() so that the closing animation is
     * applied.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_up_from_bottom, R.anim.slide_down_to_bottom)
    }
}
