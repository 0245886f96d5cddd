/*
 * Shows one tutor's profile. The launching intent supplies a tutor id, an optional parcelled tutor
 * and an optional focus subject. A parcelled tutor is drawn at once through setTutorInfo;
 * otherwise the "tutors/<id>" Firestore document is read first. Follow state is read from the
 * user's "following" subcollection and switched by the follow button, which changes the count on
 * screen and saves through Contextor. Clicks open rate details, messaging, posts, reviews and the
 * schedule and profile editors, whose results come back through onActivityResult and either patch
 * the times or reload the tutor.
 */
package co.alvelia.android.activity.Tutor

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import co.alvelia.android.R
import co.alvelia.android.activity.Base.BaseActivity
import co.alvelia.android.activity.Base.PhoneDialogActivity
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.fragment.MainFragment
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.Tutor
import co.alvelia.android.util.ImageUtils
import co.alvelia.android.util.TimeUtils
import co.alvelia.android.view.customView.CustomTextView

import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerSupportFragment

import java.text.NumberFormat

class TutorActivity : BaseActivity(), View.OnClickListener {

    /**
     * The tutor being shown. It is null until it comes from the intent or from Firestore, and
     * setTutorInfo replaces it on every render.
     */
    private var tutor: Tutor? = null
    /**
     * Builds the Firestore paths for the tutor and follow documents, and is compared with the
     * current user's tutorId to detect the user's own profile.
     */
    private var tutorId: String? = null
    /**
     * Key into tutor.categories. When null, tutorSubject falls back to the first verified subject
     * and then to the first category.
     */
    private var focusSubject: String? = null
    /**
     * Kept after the first successful initialisation so that later setYoutube calls only cue a new
     * video.
     */
    private var youTubePlayer: YouTubePlayer? = null
    /**
     * Set true only once the follow document read succeeds, so a toggle always starts from the
     * stored state and never from the default false.
     */
    private var readyToFollow = false
    private var following = false
    /**
     * Copied from tutor.follower on each render and then moved by ±1 for each local toggle.
     */
    private var followerCount: Int = 0

    companion object {
        /**
         * Request codes that onActivityResult uses to tell which editor returned.
         */
        const val REQUEST_EDIT_TUTOR_PROFILE = 12232
        const val REQUEST_EDIT_TUTOR_TIME = 12233

        /**
         * Takes focusSubject, else the first verified subject, else the first category key.
         * getValue throws if that id is not a key of categories, and first() throws when
         * categories is empty and nothing else is set. The id is written onto the returned subject
         * object itself.
         */
        fun tutorSubject(tutor: Tutor, focusSubject: String?): Tutor.TutorSubject {
            val subjectId = focusSubject ?: tutor.verifiedSubjects.firstOrNull() ?: tutor.categories.keys.first()

            return tutor.categories.getValue(subjectId).also { subject ->
                subject.id = subjectId
            }
        }

        /**
         * Sorts the rate values and formats the lowest and highest with the default locale. For
         * example, rates {1: 450, 5: 500} give "450 - 500", and a single rate gives one number. An
         * empty rates map makes rates[0] throw.
         */
        fun tutorMinMaxRate(subject: Tutor.TutorSubject): String {
            val rates = subject.rates.values.sorted()
            val min = rates[0]
            val max = rates[rates.size - 1]

            return if(min == max) {
                NumberFormat.getInstance().format(min)
            } else {
                "${NumberFormat.getInstance().format(min)} - ${NumberFormat.getInstance().format(max)}"
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutor)

        val actionBar = setActionBar(getString(R.string.tutor))
        actionBar.setDisplayHomeAsUpEnabled(true)

        // Extras are read before initInstances because it needs them. When no "tutor" extra is
        // passed, "tutorId" must be present, because loadTutorData asserts it is non-null.
        intent.extras?.apply {
            tutorId = getString("tutorId")
            tutor = getParcelable<Tutor>("tutor")
            focusSubject = getString("focusSubject")
        }

        initInstances()
    }

    private fun initInstances() {
        // If the user's data is not ready, no listeners are set and nothing is loaded, so the
        // screen stays as inflated.
        if(!Contextor.getInstance().isMyDataReady()) return

        // The edit button starts hidden; setTutorInfo shows it only when the tutor's user uid is
        // the current uid.
        findViewById<FloatingActionButton>(R.id.ivEdit).hide()

        findViewById<AppCompatImageView>(R.id.ivRateInfo).setOnClickListener(this)
        findViewById<MaterialButton>(R.id.btnFollow).setOnClickListener(this)
        findViewById<MaterialButton>(R.id.btnMessage).setOnClickListener(this)

        findViewById<AppCompatImageView>(R.id.ivOption).setOnClickListener(this)
        findViewById<FloatingActionButton>(R.id.ivEdit).setOnClickListener(this)
        findViewById<CustomTextView>(R.id.tvSeeMore).setOnClickListener(this)

        // A parcelled tutor is drawn with no network call; otherwise the tutor is fetched.
        tutor?.let { tutor ->
            setTutorInfo(tutor)
        } ?: loadTutorData()

        // On the user's own tutor profile the option menu is hidden and the follow check is
        // skipped, so readyToFollow stays false.
        if(MainActivity.me?.tutorId == tutorId) {
            findViewById<AppCompatImageView>(R.id.ivOption).visibility = View.GONE
        } else {
            checkFollowing()
        }
    }

    /**
     * Shows loading and reads the tutor document. An existing document is converted, given its
     * document id and rendered. A missing document shows an alert whose OK closes the screen. A
     * failed read shows the error message and keeps the screen open.
     */
    private fun loadTutorData() {
        showLoading()
        firestore.document("tutors/${tutorId!!}").get()
                .addOnSuccessListener { snapshot ->
                    hideLoading()
                    if(snapshot != null && snapshot.exists()) {
                        // The document id is set by hand because it is assigned onto the converted
                        // object here rather than read from the document's fields.
                        tutor = snapshot.toObject(Tutor::class.java)?.apply {
                            id = snapshot.id
                        }
                        setTutorInfo(tutor!!)
                    } else {
                        Contextor.showOKDialog(this, getString(R.string.alertSomethingWrong)) { _, _ ->
                            finish()
                        }
                    }
                }
                .addOnFailureListener {
                    hideLoading()
                    Contextor.showOKDialog(this, it.localizedMessage)
                }
    }

    /**
     * A missing document still marks the button ready, with following left false. An existing one
     * must hold a Boolean "follow" field, or the cast throws.
     */
    private fun checkFollowing() {
        firestore.document("users/${MainActivity.uid}/following/${tutorId}").get()
                .addOnSuccessListener { snapshot ->
                    readyToFollow = true
                    if(snapshot.exists()) {
                        following = snapshot.data!!["follow"] as Boolean

                        setFollowState()
                    }
                }
    }

    @SuppressLint("SetTextI18n")
    fun setTutorInfo(tutor: Tutor) {
        this.tutor = tutor

        // prevent own follow and message
        if(tutor.user!!.uid!! == MainActivity.uid) {
            findViewById<MaterialButton>(R.id.btnFollow).visibility = View.GONE
            findViewById<MaterialButton>(R.id.btnMessage).visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.ivEdit).show()
        }

        // Details show only when the tutor is not banned, is approved and is available. The
        // message is chosen in priority order, so a tutor who is banned and also unavailable gets
        // the banned text.
        val ready = !tutor.banned && tutor.approved && tutor.available
        findViewById<LinearLayout>(R.id.layoutDetail).visibility = if(ready) View.VISIBLE else View.GONE
        findViewById<CustomTextView>(R.id.tvNotAvailable).apply {
            visibility = if (ready) View.GONE else View.VISIBLE
            text = when {
                tutor.banned -> "Instructor has been banned" //TODO: string
                !tutor.available -> "Instructor is not available now" //TODO: string
                else -> "Instructor is not approved yet" //TODO: string
            }
        }

        // Resets the count from the tutor, dropping any local toggles made before this render.
        followerCount = tutor.follower

        val subject = tutorSubject(tutor, focusSubject)
        // Guards against dividing by zero ratings. For example, a total of 23 over 5 ratings gives
        // 4.6, shown as "(4.6)"; String.format uses the default locale, so the separator may be a
        // comma.
        val score = if(tutor.ratingCount == 0) 0f else tutor.totalScore.toFloat() / tutor.ratingCount
        val country = tutor.location.country
        val state = tutor.location.state
        // Gives "state (country)" when a state is set, and the country alone otherwise.
        val location = if(!state.isNullOrEmpty()) "$state ($country)" else country

        ImageUtils.getInstance().setImageWithCache(findViewById(R.id.ivProfile), tutor.user!!.imageUrl)
        ImageUtils.getInstance().setImageWithCache(findViewById(R.id.ivNation), tutor.nationality?.imageUrl)

        findViewById<CustomTextView>(R.id.tvName).text = tutor.user!!.name!!
        findViewById<CustomTextView>(R.id.tvTitle).text = subject.title
        findViewById<CustomTextView>(R.id.tvLocation).text = location
        // The first count picks the plural form and the second fills the placeholder.
        findViewById<CustomTextView>(R.id.tvStudent).text = resources.getQuantityString(R.plurals.tutorStudent, tutor.student, tutor.student)
        findViewById<CustomTextView>(R.id.tvFollower).text = resources.getQuantityString(R.plurals.tutorFollower, followerCount, followerCount)
        findViewById<CustomTextView>(R.id.tvRate).text = getString(R.string.tutorPricePerHour, tutorMinMaxRate(subject))

        findViewById<AppCompatRatingBar>(R.id.ratingBar).rating = score
        findViewById<CustomTextView>(R.id.tvRating).text = "(${String.format("%.1f", score)})"

        with(findViewById<CustomTextView>(R.id.tvSubject)) {
            text = MainFragment.subjectTitle(subject.id)
        }

        with(findViewById<CustomTextView>(R.id.tvSchedule)) {
            // Needs times to be non-null and non-empty to read as available.
            text = if(tutor.times != null && tutor.times!!.size > 0) "Available" else "Not Available" //TODO: string
        }

        with(findViewById<CustomTextView>(R.id.tvReviewCount)) {
            text = "${tutor.reviewCount}"
        }

        with(findViewById<CustomTextView>(R.id.tvPostCount)) {
            text = "${tutor.postCount}"
        }

        with(findViewById<CustomTextView>(R.id.tvLastActive)) {
            val strTime = TimeUtils.relativeTimeDisplay(tutor.user!!.lastActive)
            text = getString(R.string.tutorOnlineStatus, strTime)
        }

        with(findViewById<CustomTextView>(R.id.responseTime)) {
            // Hidden when responseTime is zero or negative, though its text is still built.
            visibility = if(tutor.responseTime > 0) View.VISIBLE else View.GONE
            text = getString(R.string.tutorResponseTime, getResponseTime(tutor.responseTime))
        }

        with(findViewById<CustomTextView>(R.id.tvNationality)) {
            text = tutor.nationality?.name ?: ""
        }

        findViewById<LinearLayout>(R.id.layoutSpeaks).removeAllViews()
        // Inflates one speak row per language, with the language capitalised and its score shown
        // as a rating.
        for((language, score) in tutor.speaks) {
            val view = LayoutInflater.from(this).inflate(R.layout.speak, null)
            with(view) {
                findViewById<TextView>(R.id.tvLanguage).text = language.capitalize()
                findViewById<RatingBar>(R.id.rbLanguage).rating = score.toFloat()
            }
            findViewById<LinearLayout>(R.id.layoutSpeaks).addView(view)
        }

        findViewById<CustomTextView>(R.id.tvDescription).text = subject.description
        // post waits until the view is laid out, because lineCount is only valid after layout.
        // More than 8 lines reveals the "see more" control.
        findViewById<CustomTextView>(R.id.tvDescription).post {
            if(findViewById<CustomTextView>(R.id.tvDescription).lineCount > 8)
                findViewById<CustomTextView>(R.id.tvSeeMore).visibility = View.VISIBLE
        }

        setYoutube(subject.videoUrl)
    }

    /**
     * An empty URL hides the player wrapper and returns. Otherwise a ready player just cues the
     * video. If there is none yet, the player fragment is initialised with the API key; on success
     * the player is stored and cued, and on failure a toast is shown.
     */
    private fun setYoutube(videoUrl: String) {
        findViewById<FrameLayout>(R.id.youtubeWrapper).visibility = if(videoUrl.isEmpty()) View.GONE else View.VISIBLE
        if(videoUrl.isEmpty()) return

        // let returns cueVideo's Unit, so the elvis branch runs only when there is no player. That
        // branch is a lambda invoked at once by the trailing ().
        youTubePlayer?.let {
            it.cueVideo(videoUrl)
        } ?: {
            // Requires the layout to host a YouTubePlayerSupportFragment under youtubeView, or the
            // cast throws.
            val videoView = supportFragmentManager.findFragmentById(R.id.youtubeView) as YouTubePlayerSupportFragment
            videoView.initialize(getString(R.string.youtube_api_key), object: YouTubePlayer.OnInitializedListener {
                override fun onInitializationSuccess(provider: YouTubePlayer.Provider, player: YouTubePlayer, restored: Boolean) {
                    youTubePlayer = player
                    youTubePlayer!!.cueVideo(videoUrl)
                }

                override fun onInitializationFailure(provider: YouTubePlayer.Provider, result: YouTubeInitializationResult) {
                    Contextor.getInstance().showToast(getString(R.string.alertSomethingWrong))
                }
            })
        }()
    }

    /**
     * Converts seconds to the largest fitting unit. 45 gives 45 seconds, 150 gives 2 minutes, 7200
     * gives 2 hours, and anything from 86400 up gives one day whatever the real length.
     */
    private fun getResponseTime(sec: Int): String {
        val min = sec / 60
        val hour = sec / 3600

        return when {
            min < 1 -> resources.getQuantityString(R.plurals.second, sec, sec)
            min < 60 -> resources.getQuantityString(R.plurals.minute, min, min)
            hour < 24 -> resources.getQuantityString(R.plurals.hour, hour, hour)
            else -> resources.getQuantityString(R.plurals.day, 1, 1)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only RESULT_OK is handled; a cancelled editor leaves the screen as it is.
        if(resultCode == Activity.RESULT_OK) {
            when(requestCode) {
                REQUEST_EDIT_TUTOR_PROFILE -> {
                    // The profile editor must return "focusSubject". The tutor is then fetched
                    // again so every edit is drawn.
                    focusSubject = data!!.getStringExtra("focusSubject")!!
                    loadTutorData()
                }

                REQUEST_EDIT_TUTOR_TIME -> {
                    // Only the times of the returned tutor are copied in, and the schedule label
                    // is refreshed without a fetch.
                    val newTutor = data!!.getParcelableExtra<Tutor>("tutor")!!
                    tutor!!.times = newTutor.times
                    findViewById<CustomTextView>(R.id.tvSchedule).text = if(newTutor.times != null && newTutor.times!!.size > 0) "Available" else "Not Available"
                }
            }
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.ivRateInfo -> {
                // Lists one line per hour key with its rate. The keys are strings, so they are
                // sorted by toInt: keys "1", "10", "2" list as 1, 2, 10.
                val subject = tutorSubject(tutor!!, focusSubject)

                var text = ""
                val sortedRates = subject.rates.keys.sortedWith(compareBy { it.toInt() })
                for(hour in sortedRates) {
                    if(text.isNotEmpty()) text += "\n"
                    val hourStr = resources.getQuantityString(R.plurals.hour, hour.toInt(), hour.toInt())

                    text += "${getString(R.string.ratePerHour, NumberFormat.getInstance().format(subject.rates[hour]))} ($hourStr)"
                }

                Contextor.showOKDialog(this, text)
            }

            R.id.btnMessage -> {
                // Ignores the click until the tutor is loaded.
                tutor ?: return

                // Messaging needs a phone number on the current user; without one, the phone
                // dialog screen opens instead.
                if(!MainActivity.me!!.phone.isNullOrEmpty()) {
                    val data = HashMap<String, String>().apply {
                        put("imageUrl", tutor!!.user!!.imageUrl!!)
                        put("name", tutor!!.user!!.name!!)
                        put("uid", tutor!!.user!!.uid!!)
                    }
                    MainActivity.dialogMessage(this, data)
                } else {
                    startActivity(Intent(this, PhoneDialogActivity::class.java))
                }
            }

            R.id.btnFollow -> {
                if(!readyToFollow) return

                // The button and count change before the save runs, so the screen shows the new
                // state at once.
                following = !following
                setFollowState()

                // For example, 3 followers become 4 on follow and 3 again on unfollow; the label
                // uses "Followers" only above 1.
                followerCount += if(following) 1 else -1
                findViewById<CustomTextView>(R.id.tvFollower).text = "$followerCount Follower${if(followerCount > 1) "s" else ""}"  //TODO: strings

                Contextor.saveFollowing(tutorId!!, following)
            }

            R.id.layoutPost -> {
                startActivity(Intent(this, TutorPostActivity::class.java).apply {
                    putExtra("tutorUserId", tutor!!.user!!.uid)
                })
            }

            R.id.layoutReview -> {
                startActivity(Intent(this, TutorReviewActivity::class.java).apply {
                    putExtra("tutor", tutor)
                })
            }

            R.id.layoutSchedule -> {
                startActivityForResult(Intent(this, TutorTimeActivity::class.java).apply {
                    putExtra("tutor", tutor)
                }, REQUEST_EDIT_TUTOR_TIME)
            }

            R.id.layoutSubject -> {
                val list = ArrayList<String>()
                // The titles follow the order of tutor.subjects, so the chosen index maps straight
                // back to a subject id.
                for(c in tutor!!.subjects) {
                    val subject = MainFragment.subjectTitle(c)
                    list.add(subject)
                }

                Contextor.showListDialog(this, "Change instructor subject?", list.toTypedArray(), false) { _, which -> //TODO: string
                    focusSubject = tutor!!.subjects[which]
                    loadTutorData()
                }
            }

            R.id.ivOption -> {
                // The list has only "Report", at index 0.
                Contextor.showListDialog(this, null, arrayOf("Report"), false) { _, which -> //TODO: string
                    if(which == 0) {
                        val data = HashMap<String, String>().apply {
                            put("imageUrl", "")
                            put("name", "")
                            put("uid", "")
                        }
                        MainActivity.dialogMessage(this, data, "Report this instructor?")
                    }
                }
            }

            R.id.ivEdit -> {
                startActivityForResult(Intent(this, TutorFormActivity::class.java).apply {
                    putExtra("tutor", tutor)
                }, REQUEST_EDIT_TUTOR_PROFILE)
            }

            R.id.tvSeeMore -> {
                // Animates the description's maxLines to 200 over 100 ms, then hides "see more".
                val anim = ObjectAnimator.ofInt(findViewById<CustomTextView>(R.id.tvDescription), "maxLines", 200) //TODO: maxLine
                if(anim != null) {
                    anim.setDuration(100).start()
                    findViewById<CustomTextView>(R.id.tvSeeMore).visibility = View.GONE
                } else {
                    Contextor.getInstance().showToast(getString(R.string.alertSomethingWrong))
                }
            }
        }
    }

    /**
     * Following gives white text on an accent tint labelled "Following"; not following gives
     * accent text on a white tint labelled "Follow".
     */
    private fun setFollowState() {
        findViewById<MaterialButton>(R.id.btnFollow).apply {
            text = when {
                following -> "Following"  //TODO: string
                else -> "Follow"
            }

            setTextColor(ContextCompat.getColor(this@TutorActivity, if (!following) R.color.colorAccent else R.color.colorWhite))
        }

        val colorState = ContextCompat.getColorStateList(this,if (!following) R.color.colorWhite else R.color.colorAccent)
        ViewCompat.setBackgroundTintList(findViewById(R.id.btnFollow), colorState)
    }
}
