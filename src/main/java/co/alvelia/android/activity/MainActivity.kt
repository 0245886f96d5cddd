/*
 * Hosts the signed-in home screen: it sends users with no signed-in account to the login screen,
 * listens to the user's profile document, copies its fields into companion-object globals, and
 * drives five bottom-navigation tabs that swap fragments in one container. Server work goes
 * through one callable cloud function named "server", and a "queue" field picks the job: marking
 * the user active, registering the push device, verifying the user or sending a chat message. Push
 * payloads are routed to detail screens from the profile listener once `me` is set, and from
 * onNewIntent only when it already is. Alongside this, it fetches the public IP in the background,
 * offers a flexible in-app update, shows a rating prompt and keeps the launcher badge in step with
 * unread counts.
 */
package co.alvelia.android.activity

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import co.alvelia.android.R
import co.alvelia.android.activity.Inquiry.InquiryDetailActivity
import co.alvelia.android.activity.Login.LoginActivity
import co.alvelia.android.activity.Message.MessageActivity
import co.alvelia.android.activity.Post.PostActivity
import co.alvelia.android.activity.Post.PostBaseActivity
import co.alvelia.android.activity.Tutor.ScheduleActivity
import co.alvelia.android.activity.Tutor.TutorActivity
import co.alvelia.android.fragment.ChatFragment
import co.alvelia.android.fragment.ClassGroupFragment
import co.alvelia.android.fragment.MainFragment
import co.alvelia.android.fragment.MoreFragment
import co.alvelia.android.fragment.NotificationFragment
import co.alvelia.android.fragment.PostListFragment
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.Chat
import co.alvelia.android.model.Response
import co.alvelia.android.model.Schedule
import co.alvelia.android.model.User
import co.alvelia.android.view.ScheduleListView
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem
import com.aurelhubert.ahbottomnavigation.notification.AHNotification
import com.codemybrainsout.ratingdialog.RatingDialog
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.functions.FirebaseFunctions
import com.onesignal.OneSignal
import com.onesignal.shortcutbadger.ShortcutBadger
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class MainActivity : PostBaseActivity(), ScheduleListView.TutorScheduleListViewListener {
    lateinit var auth: FirebaseAuth
    private lateinit var db: DatabaseReference
    /**
     * Profile snapshot registration. Non-null means loadProfile has already attached, which blocks
     * a second attach; onDestroy removes it and sets it back to null.
     */
    private var listener: ListenerRegistration? = null
    private lateinit var bottomNavigation: AHBottomNavigation
    /**
     * Tab index from the launching intent's "page" extra, default 0. setBottomNavigation selects
     * it, and 0 to 4 map to the tabs in the order they are added.
     */
    private var page = 0
    private lateinit var fm: FragmentManager

    lateinit var ratingDialog: RatingDialog
    private lateinit var appUpdateManager: AppUpdateManager
    private lateinit var appUpdateListener: InstallStateUpdatedListener

    companion object {
        /**
         * Request code passed to the update flow and matched again in onActivityResult.
         */
        const val REQUEST_UPDATE_APP = 11226

        /**
         * Process-wide copy of the signed-in user's state, set in onCreate and on every profile
         * snapshot. Reading uid before onCreate assigns it throws, because it is lateinit.
         */
        lateinit var uid: String
        /**
         * Null until the first profile snapshot arrives. While it is null, the tab listener
         * rejects every tab change.
         */
        var me: User? = null
        var username: String? = null
        var credit: Int = 0
        var coins: Int = 0
        var userimage: String? = null
        var phone: String? = null
        var isTutor: Boolean = false
        var isCoach: Boolean = false
        var blacklist: List<String> = ArrayList()
        /**
         * Filled by GetContentFromUrl after its page fetch. It stays null if the fetch fails, and
         * setActiveUser then sends no ip field.
         */
        var ip: String? = null
        /**
         * True from onCreate until onDestroy of this activity.
         */
        var active = false

        /**
         * Sends the active flag to the "server" function under queue "setLastActive". Nothing is
         * sent when no user is signed in, and the call's result is not awaited.
         */
        fun setActiveUser(isActive: Boolean) {
            val auth = FirebaseAuth.getInstance()

            auth.currentUser?.let { user ->
                val userData = HashMap<String, Any>()
                userData["uid"] = user.uid
                userData["isActive"] = isActive
                userData["queue"] = "setLastActive"
                ip?.let {
                    userData["ip"] = it
                }
                FirebaseFunctions.getInstance().getHttpsCallable("server").call(userData)
            }
        }

        /**
         * Shows a compose dialog and sends its text to the "server" function as
         * "createChatOrSendMessage". It needs `me` to be loaded; with zero total coins it shows a
         * top-up notice and stops. On success the dialog closes and MainActivity is started with
         * page 2, the Message tab.
         */
        fun dialogMessage(context: Context, newChatUser: Map<String, Any>, title: String? = null) {
            if (me!!.totalCoins == 0) {
                Contextor.showOKDialog(context, "Please top up coins first", "Due to many students violate our rules contacting teacher outside our platform. Every students need to top up coins before starting chat & booking 15-min free trial lessons")
                return
            }

            val view = LayoutInflater.from(context).inflate(R.layout.dialog_message, null)
            val tvTitle: TextView = view.findViewById(R.id.title)
            val etDetail: EditText = view.findViewById(R.id.detail)
            val sendButton: AppCompatButton = view.findViewById(R.id.send_btn)

            // Without a title, the layout's own title text stays.
            if (title != null) {
                tvTitle.text = title
            }

            val builder = AlertDialog.Builder(context)
            builder.setView(view)
            val dialog = builder.create()
            dialog.setCanceledOnTouchOutside(true)
            dialog.show()

            etDetail.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Whitespace-only text keeps sending off; for example, "  " trims to empty.
                    sendButton.isEnabled = s.toString().trim().isNotEmpty()
                }
            })

            sendButton.setOnClickListener {
                // Taps made before Contextor reports the user's data ready are ignored without
                // feedback.
                if (!Contextor.instance.isMyDataReady()) {
                    return@setOnClickListener
                }

                // Relabels and disables the button while the call is in flight so one tap sends
                // one message; a failed send gives the button back.
                val label = sendButton.text
                sendButton.text = context.getString(R.string.sending)
                sendButton.isEnabled = false

                val user = HashMap<String, Any>()
                // The sender block uses the companion copies filled by loadProfile, so the user's
                // name and image must already be non-null.
                user["imageUrl"] = userimage!!
                user["name"] = username!!
                user["uid"] = MainActivity.uid

                val request = HashMap<String, Any>()
                request["detail"] = etDetail.text.toString().trim()
                request["user"] = user
                request["newChatUser"] = newChatUser
                request["queue"] = "createChatOrSendMessage"

                FirebaseFunctions.getInstance().getHttpsCallable("server").call(request).addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        // Transport failure: the saved label comes back, the button is re-enabled,
                        // and the exception's message is shown.
                        val e = task.exception
                        sendButton.text = label
                        sendButton.isEnabled = true
                        Contextor.showOKDialog(context, e!!.localizedMessage)
                        return@addOnCompleteListener
                    }

                    val result = task.result!!
                    val data = result.data!!

                    // A completed call can still report failure in its payload. Response wraps the
                    // returned data, and when success is false the same restore happens.
                    val response = Response(data)
                    if (!response.success) {
                        sendButton.text = label
                        sendButton.isEnabled = true
                        Contextor.showOKDialog(context, response.error!!.message)
                        return@addOnCompleteListener
                    }

                    dialog.cancel()

                    // Page 2 selects the Message tab when onCreate reads this extra.
                    val intent = Intent(context, MainActivity::class.java).apply {
                        putExtra("page", 2)
                    }
                    context.startActivity(intent)
                }
            }

            // Starts disabled because the field is empty at first and the watcher fires only on
            // changes.
            sendButton.isEnabled = false
        }
    }

    /**
     * Registers this device with the "server" function under "setDevice": the uid, the OneSignal
     * id, the online flag and the platform, plus the push token only when one was given.
     */
    private fun setDevice(isOnline: Boolean) {
        // No device is known before OneSignal has given its id, e.g. a sign-out on the first profile snapshot.
        if (oneSignalId == null) return
        val data = HashMap<String, Any>().apply {
            this["uid"] = uid
            this["onesignalId"] = oneSignalId!!
            this["version"] = "8.2.3"
            this["active"] = isOnline
            this["platform"] = "android"
            this["isSandbox"] = false
            this["queue"] = "setDevice"
            token?.let {
                this["token"] = it
            }
        }

        FirebaseFunctions.getInstance().getHttpsCallable("server").call(data)
    }

    /**
     * Set together by checkDevice's callback and read by setDevice.
     */
    private var oneSignalId: String? = null
    private var token: String? = null
    /**
     * Returning false rejects the change while the profile is not loaded or when the tapped tab is
     * already selected. Otherwise the matching fragment replaces the container content; the tag
     * "main" is the one updateCoins looks up.
     */
    private val tabSelectedListener = AHBottomNavigation.OnTabSelectedListener { position, wasSelected ->
        return@OnTabSelectedListener if (me == null || wasSelected) {
            false
        } else {
            when (position) {
                0 -> {
                    fm.beginTransaction().replace(R.id.contentContainer, MainFragment.newInstance(), "main").commit()
                }
                1 -> {
                    fm.beginTransaction().replace(R.id.contentContainer, PostListFragment.newInstance(), "post").commit()
                }
                2 -> {
                    fm.beginTransaction().replace(R.id.contentContainer, ChatFragment.newInstance(), ChatFragment.PAGE_NAME).commit()
                }
                3 -> {
                    fm.beginTransaction().replace(R.id.contentContainer, NotificationFragment.newInstance(), NotificationFragment.PAGE_NAME).commit()
                }
                4 -> {
                    fm.beginTransaction().replace(R.id.contentContainer, MoreFragment.newInstance(), "more").commit()
                }
            }

            true
        }
    }

    /**
     * Sets active first, so it is set even when the user is sent to login. Without a signed-in
     * user, login opens and this activity finishes before any layout is set. The "page" extra is
     * read before initInstances because setBottomNavigation uses it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        active = true
        auth = FirebaseAuth.getInstance()
        if (auth.currentUser == null) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        uid = auth.currentUser!!.uid

        page = intent.getIntExtra("page", 0)

        setContentView(R.layout.activity_main)
        initInstances(savedInstanceState)
    }

    /**
     * Puts the main fragment in the container, then wires the tabs and starts the profile
     * listener, device registration, badge count, IP fetch, update check and rating prompt. None
     * of these steps waits for another.
     */
    private fun initInstances(savedInstanceState: Bundle?) {
        val crashlytics = FirebaseCrashlytics.getInstance()
        crashlytics.setUserId(uid)
        db = FirebaseDatabase.getInstance().reference
        fm = supportFragmentManager

        fm.beginTransaction().replace(R.id.contentContainer, MainFragment.newInstance(), "main").commit()
        bottomNavigation = findViewById(R.id.bottomNavigation)
        setBottomNavigation()
        loadProfile()
        checkDevice()
        showBadgeIfNeed()
        GetContentFromUrl().execute()
        showUpdateAppIfNeed()
        showRatingIfNeed()
    }

    /**
     * The order of the items defines the tab indices used throughout this class: 0 Tutor, 1 Board,
     * 2 Message, 3 Notification, 4 More.
     */
    private fun setBottomNavigation() {
        val items = arrayListOf<AHBottomNavigationItem>().apply {
            add(AHBottomNavigationItem("Tutor", R.drawable.ic_face_black_24dp))
            add(AHBottomNavigationItem("Board", R.drawable.round_assignment_black_24))
            add(AHBottomNavigationItem("Message", R.drawable.ic_forum_black_24dp))
            add(AHBottomNavigationItem("Notification", R.drawable.ic_os_notification_fallback_white_24dp))
            add(AHBottomNavigationItem("More", R.drawable.ic_menu_black_24dp))
        }

        bottomNavigation.addItems(items)
        bottomNavigation.accentColor = ContextCompat.getColor(this, R.color.colorPrimary)
        bottomNavigation.titleState = AHBottomNavigation.TitleState.ALWAYS_HIDE
        bottomNavigation.setOnTabSelectedListener(tabSelectedListener)
        bottomNavigation.currentItem = page
    }

    /**
     * Reads a JSON payload from the "notificationData" extra and opens the matching screen.
     * Blanking the extra right after reading means a later profile snapshot, which calls this
     * method again, does not reopen the screen. The keys action, to, id and url must all be
     * present, or the lookup throws. A non-empty url takes priority over the action and opens in a
     * viewer.
     */
    fun handleOpenNotification() {
        val notification = intent.getStringExtra("notificationData") ?: return
        if (notification.isEmpty()) {
            return
        }

        intent.putExtra("notificationData", "")
        val jsonData = JSONObject(notification)

        val action = jsonData["action"] as String
        val to = jsonData["to"] as String
        val id = jsonData["id"] as String
        val urlNotification = jsonData["url"] as String

        if (urlNotification.isNotEmpty()) {
            return startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(urlNotification)))
        }

        // Each branch selects the tab the target belongs to, then starts the detail screen with id
        // under that screen's own extra key. An unknown action does nothing beyond the cleared
        // extra.
        when (action) {
            "newTutor", "followTutor", "tutorReview" -> {
                bottomNavigation.currentItem = 0
                val intent = Intent(applicationContext, TutorActivity::class.java)
                intent.putExtra("tutorId", id)
                startActivity(intent)
            }
            "newMessage" -> {
                bottomNavigation.currentItem = 2
                val intent = Intent(applicationContext, MessageActivity::class.java)
                intent.putExtra("uid", id)
                startActivity(intent)
            }
            "approveInquiryToTeacher", "approveInquiry" -> {
                bottomNavigation.currentItem = 0
                val intent = Intent(this.applicationContext, InquiryDetailActivity::class.java)
                intent.putExtra("id", id)
                startActivity(intent)
            }
            "rejectInquiry", "chooseTeacher", "applyJob" -> {
                bottomNavigation.currentItem = 0
                val intent = Intent(this.applicationContext, InquiryDetailActivity::class.java)
                intent.putExtra("id", id)
                startActivity(intent)
            }
            "createPost", "replyPost", "commentPost" -> {
                bottomNavigation.currentItem = 1
                val intent = Intent(applicationContext, PostActivity::class.java)
                intent.putExtra("postId", id)
                startActivity(intent)
            }
            "scheduleRegister", "bookSchedule", "cancelSchedule" -> {
                // For schedule events, a "to" of "user" lands on tab 0 and opens the schedule with
                // userView true. Any other value lands on tab 4 with userView false.
                val isUser = to == "user"
                bottomNavigation.currentItem = if (isUser) {
                    0
                } else {
                    4
                }

                val intent = Intent(this.applicationContext, ScheduleActivity::class.java)
                intent.putExtra("userView", isUser)
                startActivity(intent)
            }
        }
    }

    /**
     * Counts this user's chats whose isRead flag for uid is false, skips chats where this user's
     * entry is marked blocked, and writes the count to badges.message in the profile document.
     * That write fires the profile listener, which redraws the tab badge; for example, three
     * unread chats with one blocked writes 2. A cancelled read leaves the stored count unchanged.
     */
    private fun showBadgeIfNeed() {
        val newChatsRef = db.child("newChats/$uid").orderByChild("users/$uid/isRead").equalTo(false)
        newChatsRef.keepSynced(true)
        newChatsRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                var count = 0
                snapshot.children.forEach {
                    val chat = it.getValue(Chat::class.java)
                    // A chat that fails to parse, or has no entry for this user, counts as unread
                    // because the missing value defaults to not blocked.
                    if (!(chat?.users?.get(uid)?.isBlock ?: false)) {
                        count += 1
                    }
                }

                firestore.document("users/$uid").update("badges.message", count)
            }

            override fun onCancelled(error: DatabaseError) {
            }
        })
    }

    private fun checkDevice() {
        // Once OneSignal gives its id, reports this device as online, with the push token when one
        // is available.
        OneSignal.idsAvailable { userId, registrationId ->
            oneSignalId = userId
            token = registrationId

            setDevice(true)
        }
    }

    /**
     * Attaches one listener for the life of the activity. On each snapshot, a missing document or
     * an error logs out, and a banned account sees a dialog and is logged out on OK. A phone known
     * to auth but absent from the profile is copied into the document, and an unverified user
     * triggers "setVerified". Then the companion fields refresh, coins go to the main fragment,
     * any pending notification is handled, and the tab and launcher badges update.
     */
    private fun loadProfile() {
        if (listener != null) {
            return
        }

        showLoading()
        listener = firestore.document("users/$uid").addSnapshotListener { snap, _ ->
            hideLoading()

            if (snap == null || !snap.exists()) {
                logout()
                return@addSnapshotListener
            }

            val user: User = snap.toObject(User::class.java)!!
            if (user.ban) {
                Contextor.showOKDialog(this, "This account has been banned") { _, _ -> logout() }
                return@addSnapshotListener
            } else if (auth.currentUser?.phoneNumber != null && (user.phone == null || user.phone!!.isEmpty())) {
                val data = HashMap<String, Any>().apply {
                    this["phone"] = auth.currentUser!!.phoneNumber!!
                }

                // This write triggers another snapshot, which then sees the phone set.
                snap.reference.update(data)
            }

            if (!user.verified) {
                val data = HashMap<String, Any>().apply {
                    this["userId"] = uid
                    this["queue"] = "setVerified"
                }
                Contextor.callFunctions("server", data)
            }
            // Assigned before the badge and notification handling so that code sees the new
            // profile; uid is copied onto the object from the auth id.
            me = user
            me!!.uid = uid
            username = user.name
            userimage = user.imageUrl
            phone = user.phone
            // Absent coin and credit values become 0.
            coins = user.coins ?: 0
            credit = user.credit ?: 0
            isTutor = user.role?.isTutor ?: false
            isCoach = user.role?.isCoach ?: false

            updateCoins()

            // for open notification
            handleOpenNotification()

            val badges = user.badges
            val messageBadges = badges?.message ?: 0
            val notificationBadges = badges?.notification ?: 0
            setBadgeTab(2, messageBadges)
            setBadgeTab(3, notificationBadges)
            // The launcher badge shows the sum; for example, 2 messages and 5 notifications show
            // 7.
            ShortcutBadger.applyCount(this, messageBadges + notificationBadges)
        }
    }

    /**
     * A badge of 0 becomes empty text rather than "0".
     */
    internal fun setBadgeTab(position: Int, badge: Int) {
        val notification = AHNotification.Builder().run {
            setText(if (badge == 0) "" else badge.toString())
            setBackgroundColor(ContextCompat.getColor(this@MainActivity, R.color.colorDeepOrange))
            setTextColor(ContextCompat.getColor(this@MainActivity, R.color.colorWhite))
            build()
        }

        bottomNavigation.setNotification(notification, position)
    }

    /**
     * Queries update info. An update that is already downloaded goes straight to the restart
     * prompt. Otherwise an available flexible update starts its flow, with the listener registered
     * first so install states reach it. The listener prompts on DOWNLOADED and unregisters itself
     * on INSTALLED.
     */
    private fun showUpdateAppIfNeed() {
        // Creates instance of the manager.
        appUpdateManager = AppUpdateManagerFactory.create(this)

        appUpdateListener = object : InstallStateUpdatedListener {
            override fun onStateUpdate(state: InstallState) {
                if (state.installStatus() == InstallStatus.DOWNLOADED) {
                    popupSnackbarForCompleteUpdate()
                } else if (state.installStatus() == InstallStatus.INSTALLED) {
                    appUpdateManager.unregisterListener(appUpdateListener)
                }
            }
        }

        val appUpdateInfoTask = appUpdateManager.appUpdateInfo

        // Checks that the platform will allow the specified type of update.
        appUpdateInfoTask.addOnSuccessListener(object : OnSuccessListener<AppUpdateInfo> {
            override fun onSuccess(appUpdateInfo: AppUpdateInfo) {
                if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                    popupSnackbarForCompleteUpdate()
                } else if (
                        appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                        appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
                ) {
                    appUpdateManager.registerListener(appUpdateListener)
                    appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            AppUpdateType.FLEXIBLE,
                            this@MainActivity,
                            REQUEST_UPDATE_APP
                    )
                }
            }
        })
    }

    /**
     * Builds the rating prompt with session value 10 and shows it. A rating of 4 stars or more
     * asks to open the store listing; lower ratings offer the compose dialog titled "Send
     * Feedback". On either path, OK dismisses the rating dialog.
     */
    private fun showRatingIfNeed() {
        ratingDialog = RatingDialog.Builder(this)
                .session(10)
                .onThresholdCleared(object : RatingDialog.Builder.RatingThresholdClearedListener {
                    override fun onThresholdCleared(ratingDialog: RatingDialog, rating: Float, thresholdCleared: Boolean) {

                    }
                })
                .onThresholdFailed(object : RatingDialog.Builder.RatingThresholdFailedListener {
                    override fun onThresholdFailed(ratingDialog: RatingDialog, rating: Float, thresholdCleared: Boolean) {

                    }
                })
                .onRatingChanged(object : RatingDialog.Builder.RatingDialogListener {
                    override fun onRatingSelected(rating: Float, thresholdCleared: Boolean) {
                        if (rating >= 4) {
                            val message = "${rating.toInt()} Star rating? Please rate us on Play Store."
                            Contextor.showOKCancelDialog(this@MainActivity, message, { _, _ ->
                                try {
                                    // The market scheme needs a store app. Without one, the
                                    // ActivityNotFoundException is caught and reported instead of
                                    // the thank-you message.
                                    val uri = Uri.parse("market://details?id=$packageName")
                                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                                    Contextor.showOKDialog(this@MainActivity, "Thank you for your support.")
                                } catch (e: ActivityNotFoundException) {
                                    Contextor.showOKDialog(this@MainActivity, "Play Store not found!")
                                }

                                ratingDialog.dismiss()
                            })
                        } else {
                            val message = "${rating.toInt()} Star rating? Would you like to send feedback to Admin?"
                            Contextor.showOKCancelDialog(this@MainActivity, message, { _, _ ->
                                dialogMessage(this@MainActivity, hashMapOf(
                                        "imageUrl" to "",
                                        "name" to "",
                                        "uid" to ""
                                ), "Send Feedback")
                                ratingDialog.dismiss()
                            })
                        }
                    }
                })
                .build()

        ratingDialog.show()
    }

    /**
     * Refreshes coins only when a fragment is attached under tag "main"; when none is found, the
     * nullable cast yields null and nothing happens.
     */
    fun updateCoins() {
        val fragment = supportFragmentManager.findFragmentByTag("main") as MainFragment?
        fragment?.setCoins()
    }

    /**
     * Deregisters the device and clears the active flag while still signed in, because
     * setActiveUser reads the current auth user and sends nothing after signOut. Then it returns
     * to login.
     */
    fun logout() {
        setDevice(false)
        setActiveUser(false)
        auth.signOut()
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    /**
     * The snackbar is indefinite, so it stays until acted on. UPDATE calls completeUpdate, which
     * installs the downloaded update.
     */
    private fun popupSnackbarForCompleteUpdate() {
        val snackbar = Snackbar.make(
                findViewById<View>(R.id.contentContainer),
                "App is ready for update.",
                Snackbar.LENGTH_INDEFINITE
        )

        val snackView = snackbar.view
        val textView = snackView.findViewById<TextView>(R.id.snackbar_text)
        textView.setTextColor(Color.WHITE)
        snackbar.setAction("UPDATE", object : View.OnClickListener {
            override fun onClick(v: View) {
                appUpdateManager.completeUpdate()
            }
        })
        snackbar.show()
    }

    /**
     * Forwards to the fragment tagged "class". The non-null cast needs that fragment to be
     * present.
     */
    override fun onEnterRoomClicked(schedule: Schedule) {
        val fragment = supportFragmentManager.findFragmentByTag("class") as ClassGroupFragment
        fragment.onEnterRoomClicked(schedule)
    }

    override fun onCancelScheduleClicked(schedule: Schedule) {
        val fragment = supportFragmentManager.findFragmentByTag("class") as ClassGroupFragment
        fragment.onCancelScheduleClicked(schedule)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than OK for the update request, a cancel included, shows a failure
        // toast.
        if (requestCode == REQUEST_UPDATE_APP && resultCode != RESULT_OK) {
            Contextor.instance.showLongToast("App update failed.")
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A push opened while this screen exists arrives here (REORDER_TO_FRONT) and is handled at once.
        setIntent(intent)
        // Before the profile has loaded, the extra is left in place, and the first profile
        // snapshot handles it.
        if (me != null) handleOpenNotification()
    }

    override fun onResume() {
        super.onResume()
        // Recounting is skipped when the last profile showed no unread messages.
        if ((me?.badges?.message ?: 0) > 0) {
            showBadgeIfNeed()
        }
    }

    /**
     * Removes the profile listener so snapshots stop reaching this activity, and clears active.
     */
    override fun onDestroy() {
        listener?.remove()
        listener = null
        active = false
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back from any other tab first returns to tab 0. Only from tab 0 does back leave the
        // screen.
        if (bottomNavigation.currentItem != 0) {
            bottomNavigation.currentItem = 0
            return
        }

        super.onBackPressed()
    }

    /**
     * Fetches the public IP off the main thread. Any failure, including a page without the
     * expected elements, yields null.
     */
    @SuppressLint("StaticFieldLeak")
    inner class GetContentFromUrl : AsyncTask<String, Void, String>() {
        override fun doInBackground(vararg urls: String): String? {
            return try {
                // Waits up to 10 000 ms. The address is the text of the span inside the first h1
                // of the element with id "yourip". The page comes from the setting "checkIpUrl".
                val checkip: Document = Jsoup.connect(getSharedPreferences("app", MODE_PRIVATE).getString("checkIpUrl", "http://www.checkip.org")!!)
                        .timeout(10000).get()
                checkip.getElementById("yourip").select("h1").first().select("span").text()
            } catch (e: Exception) {
                null
            }
        }

        override fun onPostExecute(gotIp: String?) {
            // Runs on the main thread. Later setActiveUser calls include this value.
            ip = gotIp
        }
    }
}
