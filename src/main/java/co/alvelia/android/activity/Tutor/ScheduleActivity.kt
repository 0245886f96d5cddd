/*
 * Hosts one ClassGroupFragment, tagged "class" and built from the "tab" and "userView" intent
 * extras, and passes schedule list clicks on to it. The fragment is added only on a fresh start,
 * so both click handlers look it up by tag and expect it to be there already.
 */
package co.alvelia.android.activity.Tutor

import android.os.Bundle
import co.alvelia.android.R
import co.alvelia.android.activity.Base.BaseActivity
import co.alvelia.android.fragment.ClassGroupFragment
import co.alvelia.android.model.Schedule
import co.alvelia.android.view.ScheduleListView

class ScheduleActivity : BaseActivity(), ScheduleListView.TutorScheduleListViewListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_classroom)

        val selection = intent.getIntExtra("tab", 0)
        val isClient = intent.getBooleanExtra("userView", false)

        // On recreation the fragment manager restores the fragment it had, so adding it again here
        // would stack a second copy under the same tag.
        if(savedInstanceState == null) {

            supportFragmentManager
                    .beginTransaction()
                    .add(R.id.contentContainer, ClassGroupFragment.newInstance(isClient, selection), "class")
                    .commit()
        }
    }

    override fun onEnterRoomClicked(schedule: Schedule) {
        val classFrag = supportFragmentManager.findFragmentByTag("class") as ClassGroupFragment
        classFrag.onEnterRoomClicked(schedule)
    }

    override fun onCancelScheduleClicked(schedule: Schedule) {
        val classFrag = supportFragmentManager.findFragmentByTag("class") as ClassGroupFragment
        classFrag.onCancelScheduleClicked(schedule)
    }
}
