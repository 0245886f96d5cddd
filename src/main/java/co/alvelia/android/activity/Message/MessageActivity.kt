/*
 * Runs a chat screen: it adds a MessageFragment for the chat id taken from the intent, then
 * handles schedule offers and image sending around it. A schedule offer goes through four steps:
 * the toolbar icon asks for group or single, dialogSchedule builds the form, the picker helpers
 * fill its fields and the shared state (daySelected, daysMap, duration), and the submit branch of
 * onClick checks everything before sending through MessageFragment.sendScheduleMessage. An image
 * goes from picking to cropping in onActivityResult, then to a Firebase Storage upload, a download
 * URL and MessageFragment.sendImageMessage. Photo taps load the chat's image list from Firestore
 * for the viewer, and schedule taps confirm a booking through the fragment.
 */
package co.alvelia.android.activity.Message

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton

import co.alvelia.android.R
import co.alvelia.android.activity.Base.BaseActivity
import co.alvelia.android.activity.Base.PhotoViewerActivity
import co.alvelia.android.fragment.MessageFragment
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.Message
import co.alvelia.android.model.Response
import co.alvelia.android.util.ImageUtils
import co.alvelia.android.util.TimeUtils
import co.alvelia.android.view.MessageListView

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask
import com.yalantis.ucrop.UCrop

import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

class MessageActivity : BaseActivity(), View.OnClickListener, MessageListView.MessageListViewListener {

    companion object {
        var room = ""
    }

    /**
     * The same tag is used when adding the fragment and when finding it again in
     * onScheduleButtonClicked, so both places must keep the same value.
     */
    private val fragmentTag = "message"
    private var actionBar: ActionBar? = null
    /**
     * Read from the "uid" extra. It is used as the fragment argument, in the Storage upload path
     * and in the Firestore document path; if the extra is missing, the chatId!! in onCreate
     * throws.
     */
    private var chatId: String? = null
    private var schedule: ImageView? = null
    private var dialog: AlertDialog? = null
    /**
     * The form fields below stay null until dialogSchedule runs, and each new dialog binds them to
     * its new views.
     */
    private var etDay: EditText? = null
    private var etStartTime: EditText? = null
    private var etDuration: EditText? = null
    private var etPrice: EditText? = null
    private var etTotalClass: EditText? = null
    private var btnSubmit: AppCompatButton? = null
    /**
     * Maps a day label in the device language to its English three-letter code. It is refilled
     * each time showMultiSelectDialog opens, and the submit branch uses it to turn selected labels
     * into codes.
     */
    private var daysMap = mutableMapOf<String, String>()
    /**
     * Holds the localized labels (not the codes) of the days ticked in the multi-select dialog.
     */
    private var daySelected: MutableList<String> = ArrayList()
    /**
     * Minutes taken from Contextor's minutes list. A null value means no duration was chosen, and
     * submitting is then refused.
     */
    private var duration: Int? = null
    /**
     * Set from the Group/Single list, where index 0 means group. It decides which fields are shown
     * and which checks run.
     */
    private var group: Boolean = false

    /**
     * Kept so that onDestroy can cancel an upload that is still running.
     */
    private var uploadTask: UploadTask? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)
        actionBar = setActionBar("Message")
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        chatId = intent.getStringExtra("uid")

        initInstances()

        // On recreation the fragment manager restores the tagged fragment by itself, so adding it
        // again here would create a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager
                    .beginTransaction()
                    .add(R.id.contentContainer, MessageFragment.newInstance(chatId!!),
                            fragmentTag)
                    .commit()
        }
    }

    fun setMessageTitle(title: String) {
        // actionBar is set in onCreate, so calling this before onCreate throws.
        actionBar!!.title = title
    }

    private fun initInstances() {
        schedule = findViewById<ImageView>(R.id.icSchedule)
    }

    fun setEnableScheduleButton() {
        // The schedule icon only becomes visible and clickable after this call.
        schedule!!.visibility = View.VISIBLE
        schedule!!.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnSubmit -> {
                // If the user's data is not ready yet, the tap is ignored without any message.
                if (!Contextor.getInstance().isMyDataReady()) { return }

                val day = etDay!!.text.toString().trim()
                val time = etStartTime!!.text.toString().trim()
                val price = etPrice!!.text.toString().trim()
                val totalClass = etTotalClass!!.text.toString().trim()

                // Start time, price and duration are needed for both kinds of schedule; day and
                // total class are only checked for a group schedule, on the next line.
                if (time.isEmpty() || price.isEmpty() || duration == null) {
                    Contextor.showOKDialog(this, getString(R.string.alertEmptyFillForm))
                    return
                }

                if (group && (day.isEmpty() || totalClass.isEmpty())) {
                    Contextor.showOKDialog(this, getString(R.string.alertEmptyFillForm))
                    return
                }

                // This must match the pattern that showDateTimePickerDialog writes into the field,
                // otherwise parseDateTime throws.
                val formatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm")
                val startDate = formatter.parseDateTime(time)
                // A price that is not a number ends the submit without any message.
                val priceInt = price.toIntOrNull() ?: return
                // For a single schedule the field is hidden and empty, so the total falls back to
                // 0.
                val totalClassInt = totalClass.toIntOrNull()?: 0
                // For example, 25 leaves a remainder of 5 and is refused, while 30 passes. A value
                // such as -20 also passes here and is refused by the check below.
                if (priceInt % 10 != 0) {
                    Contextor.showOKDialog(this, getString(R.string.alertPriceCantDivideByTen))
                    return
                }

                if (priceInt < 0) {
                    Contextor.showOKDialog(this, getString(R.string.alertSomethingWrong))
                    return
                }

                val selectedDays: MutableList<String> = ArrayList()
                // Turns the ticked labels into codes, for example the local label for Monday into
                // "mon".
                for (theDay in daySelected) { selectedDays.add(daysMap[theDay]!!) }

                val resultMap = hashMapOf<String, Any>(
                        Pair("group", group),
                        Pair("days", selectedDays),
                        Pair("startDate", startDate.toString(TimeUtils.DATE_FORMAT)),
                        Pair("duration", duration!!),
                        Pair("price", priceInt),
                        Pair("totalClass", totalClassInt))

                if (group) {

                    // With pattern "E" and an English locale, a Monday start gives "Mon", which
                    // lower-cased matches the code "mon" from the days array.
                    val startDateDay = startDate.toString("E", Locale.ENGLISH).toLowerCase()

                    if (!selectedDays.contains(startDateDay)) {
                        Contextor.showOKDialog(this, "Start date is not the same as the day you selected.")
                        return
                    }

                    if (totalClassInt <= 1) {
                        Contextor.showOKDialog(this, "Group schedule must be at least 2 classes")
                        return
                    }

                    // The dialog shows the total cost; for example, a price of 50 with 4 classes
                    // gives 200 Coins. The schedule is only saved if the user confirms.
                    Contextor.showOKCancelDialogWithTitle(this,
                            "Confirm Total Price?",
                            "The group schedule price is ${priceInt * totalClassInt} Coins? (" +
                                    "$priceInt x $totalClassInt classes)",
                            { _, _ ->
                                saveSchedule(resultMap)
                    })
                }
                else saveSchedule(resultMap)
            }
            R.id.icSchedule -> {
                // Whichever option is picked, a new schedule form opens and group is reset before
                // it opens.
                Contextor.showListDialog(this, null, arrayOf("Group", "Single")) { _, which ->
                    group = which == 0
                    dialogSchedule()
                }
            }
        }


    }

    /**
     * Sends the schedule and closes the form if it succeeds. dialog!! assumes a form was opened by
     * dialogSchedule.
     */
    private fun saveSchedule(resultMap: HashMap<String, Any>) {
        showLoading()
        // continueWith runs on success and failure alike, so loading is hidden either way. A failed
        // call or a refused request shows its message and keeps the form; only a saved schedule
        // clears the form and closes the dialog.
        MessageFragment.sendScheduleMessage(resultMap).continueWith {
            hideLoading()
            if (!it.isSuccessful) {
                Contextor.showOKDialog(this@MessageActivity, it.exception!!.localizedMessage)
                return@continueWith false
            }
            // Wraps the returned data so that the success flag and the error can be read.
            val response = Response(it.result!!.data!!)
            if (!response.success) {
                Contextor.showOKDialog(this@MessageActivity, response.error!!.message)
                return@continueWith false
            }
            etDay!!.setText("")
            etStartTime!!.setText("")
            etDuration!!.setText("")
            etPrice!!.setText("")
            etTotalClass!!.setText("")
            dialog!!.dismiss()
            true
        }
    }

    /**
     * Inflates a new form each time and rebinds every field, so values typed into an earlier
     * dialog are not shown. The duration field uses the endDate view.
     */
    private fun dialogSchedule() {
        val dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_schedule, null)

        val title = dialogView.findViewById<TextView>(R.id.title)
        title.text = getString(
                if (group) R.string.scheduleGroupTitle else R.string.scheduleTitle
        )
        etDay = dialogView.findViewById<EditText>(R.id.day)
        etStartTime = dialogView.findViewById<EditText>(R.id.startDate)
        etDuration = dialogView.findViewById<EditText>(R.id.endDate)
        etPrice = dialogView.findViewById<EditText>(R.id.price)
        etTotalClass = dialogView.findViewById<EditText>(R.id.totalClass)
        btnSubmit = dialogView.findViewById<AppCompatButton>(R.id.btnSubmit)

        // The day and total-class fields are only shown for group schedules, which matches the
        // group-only checks in onClick.
        etDay!!.visibility = if (group) View.VISIBLE else View.GONE
        etTotalClass!!.visibility = if (group) View.VISIBLE else View.GONE
        // Sends the submit tap to the btnSubmit branch of onClick.
        btnSubmit!!.setOnClickListener(this)

        val builder = AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(true)

        dialog = builder.create()
        dialog!!.show()

        // Clears days and duration picked in an earlier schedule dialog so they don't carry over.
        daySelected.clear()
        duration = null
    }

    /**
     * Lets the user tick weekdays, keeps daySelected in step with each tick, and on OK writes a
     * summary into the tapped view.
     */
    fun showMultiSelectDialog(v: View) {

        val days = arrayOf("mon", "tue", "wed", "thu", "fri", "sat", "sun")
        val daysName = arrayOf(getString(R.string.mon), getString(R.string.tue), getString(R.string.wed), getString(R.string.thu), getString(R.string.fri), getString(R.string.sat), getString(R.string.sun))
        val checkedArray = BooleanArray(daysName.size)

        // Pre-ticks the days that were chosen before, by comparing localized labels.
        for (i in daysName.indices) { checkedArray[i] = daySelected.contains(daysName[i]) }

        for (i in daysName.indices) { daysMap[daysName[i]] = days[i] }

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.scheduleMessageDaySelectTitle))
            .setMultiChoiceItems(daysName, checkedArray) { _, index, isChecked ->
                if (isChecked) { daySelected.add(daysName[index]) }
                else { daySelected.remove(daysName[index]) }
            }
            .setPositiveButton(R.string.ok) { _, _ ->
                var result = ""

                // If all seven days are ticked, the summary is the "everyday" string. Otherwise
                // the labels are joined in week order, not in the order they were ticked; for
                // example, ticking Wed then Mon gives "Mon, Wed".
                result = if (daySelected.size == daysName.size) { getString(R.string.everyday) }
                else {
                    for (theDay in daysName) {
                        if (daySelected.contains(theDay)) {
                            if (result.isNotEmpty()) { result += ", " }
                            result += theDay
                        }
                    }
                    result
                }

                (v as TextView).text = result
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .create()
            .show()
    }

    /**
     * Shows a 24-hour picker in 15-minute steps, limited to dates from now up to one year ahead,
     * and writes the chosen value into the tapped view.
     */
    fun showDateTimePickerDialog(v: View) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_date_time_picker, null)
        val builder = AlertDialog.Builder(this).setView(dialogView)
        val dialog = builder.setCancelable(true).create()
        val picker = dialogView.findViewById<SingleDateAndTimePicker>(R.id.picker)

        val now = DateTime()
        // The minute offset from the last quarter hour, for example 37 % 15 = 7, so at 14:37 the
        // earliest allowed time becomes 14:30.
        val modularMinute = Integer.parseInt(now.toString("m")) % 15

        picker.setIsAmPm(false)
        picker.setCurved(true)
        picker.setStepMinutes(15)
        picker.setMinDate(now.minusMinutes(modularMinute).toDate())
        picker.setMaxDate(now.plusYears(1).toDate())

        // etStartTime!! requires that a schedule form is already open. Reopening the picker starts
        // from the time entered before.
        val preTime = etStartTime!!.text.toString().trim()
        val showDateFormat = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm")
        picker.setDefaultDate(if (preTime.isEmpty()) now.toDate() else showDateFormat.parseDateTime(preTime).toDate())

        dialogView.findViewById<AppCompatButton>(R.id.btnSubmit).setOnClickListener(object: View.OnClickListener {
            override fun onClick(button: View?) {
                // Uses the same pattern that onClick and the default-date parse expect.
                val date = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(picker.date)
                (v as TextView).text = date
                dialog.dismiss()
            }
        })
        dialog.show()
    }

    fun showDurationDialog(v: View) {
        // options and minutes are read at the same index, so the label shown and the duration
        // stored belong together.
        Contextor.showListDialog(this, null, Contextor.getInstance().options) { _, which ->
            duration = Contextor.getInstance().minutes!![which]
            (v as TextView).text = Contextor.getInstance().options!![which]
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed results are ignored.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            // Last step of the image flow: the cropped file's Uri goes on to upload.
            UCrop.REQUEST_CROP -> {
                val output = UCrop.getOutput(data!!)
                if (output != null) prepareImageData(output)
                else Contextor.showOKDialog(this, "Cannot retrieve cropped image")
            }

            ImageUtils.REQUEST_SELECT_PICTURE -> {
                val thisUri = data?.data
                // A picked image is sent to cropping with 1440 as its size value, and the result
                // comes back here as REQUEST_CROP.
                if (thisUri != null) ImageUtils.startCrop(this, thisUri, 1440)
                else {
                    Contextor.showOKDialog(this, "Cannot retrieve selected image")
                }
            }
        }
    }

    /**
     * Uploads the file, then asks for its download URL, then sends that URL as a chat message.
     * Every branch that ends the flow hides the loading indicator.
     */
    private fun prepareImageData(selectedImage: Uri) {
        val storage = FirebaseStorage.getInstance()
        val storageRef = storage.getReference()

        // Upload file to Firebase Storage
        val imagePath = ImageUtils.getInstance().getImagePath(selectedImage)
        val imageUri = Uri.fromFile(File(imagePath))
        // Files are stored under images/chats/<chatId>/ with their own file name, so a file with
        // the same name in the same chat is overwritten.
        val path = "images/chats/" + chatId + "/" + imageUri.lastPathSegment

        showLoading()
        uploadTask = storageRef.child(path).putFile(imageUri)
        uploadTask!!
                .addOnSuccessListener(object: OnSuccessListener<UploadTask.TaskSnapshot> {
                    override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot?) {
                        taskSnapshot!!.metadata!!.reference!!.downloadUrl.addOnSuccessListener(object: OnSuccessListener<Uri> {
                            override fun onSuccess(uri: Uri) {
                                val imageUrl = uri.toString()

                                MessageFragment.sendImageMessage(imageUrl).continueWith {
                                    hideLoading()

                                    if (!it.isSuccessful) {
                                        Contextor.showOKDialog(this@MessageActivity, it.exception!!.localizedMessage)
                                    } else {
                                        val response = Response(it.result!!.data!!)
                                        if (!response.success) Contextor.showOKDialog(this@MessageActivity, response.error!!.message)
                                    }
                                    // Returns true whether or not the send worked; errors are only
                                    // shown to the user.
                                    true
                                }

                            }
                        }).addOnFailureListener(object: OnFailureListener {
                            override fun onFailure(exception: Exception) {
                                hideLoading()
                                Contextor.showOKDialog(this@MessageActivity, "Image uploading failed\nplease check your internet")
                            }})
                    }
                })
                .addOnFailureListener(object: OnFailureListener {
                    override fun onFailure(exception: Exception) {
                        hideLoading()
                        Contextor.showOKDialog(this@MessageActivity, "Image uploading failed\nplease check your internet")
                    }})
    }

    /**
     * The REQUEST_CODE_ASK_PERMISSIONS branch handles the result without calling super.
     */
    @SuppressLint("MissingSuperCall")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // An interrupted request (no results) counts as denied.
            ImageUtils.REQUEST_CODE_ASK_PERMISSIONS -> ImageUtils.requestPermissionsResult(this, grantResults.firstOrNull() ?: PackageManager.PERMISSION_DENIED)
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops an upload that is still running so that its listeners do not act after the screen
        // is gone.
        uploadTask?.cancel()
    }

    /**
     * Reads chatFiles/<chatId> and passes its image URLs as the photo list. If the document does
     * not exist, photos is null and the viewer only gets the tapped URL.
     */
    override fun onPhotoClicked(imageUrl: String?) {
        firestore
                .document("chatFiles/$chatId").get()
                .addOnSuccessListener(object: OnSuccessListener<DocumentSnapshot?> {
                    override fun onSuccess(ds: DocumentSnapshot?) {

                        val photos = if (ds != null && ds.exists()) {

                            val images: ArrayList<String> = ArrayList()
                            // Expects "images" to be a list of maps, each with a "url" string.
                            val arrImage = ds.data?.get("images") as ArrayList<Map<String, Any>>
                            for (index in arrImage.indices) {
                                val thisImage = arrImage[index]
                                images.add(thisImage["url"]!! as String)
                            }

                            images
                        }
                        else  null

                        val intent = Intent(this@MessageActivity, PhotoViewerActivity::class.java)
                        intent.putExtra("url", imageUrl)
                        intent.putExtra("photos", photos)
                        startActivity(intent)
                    }
                })
    }

    /**
     * After the user confirms, the booking is passed to the fragment found by fragmentTag.
     */
    override fun onScheduleButtonClicked(messageId: String?, model: Message) {

        AlertDialog.Builder(this)
                .setTitle("Confirm")
                .setMessage(getString(R.string.confirmBookingPrice, model.price))
                .setPositiveButton(android.R.string.yes) { _, _ ->
                    (supportFragmentManager.findFragmentByTag(fragmentTag) as MessageFragment).setTutorSchedule(messageId!!, model)
                }
                .setNegativeButton(android.R.string.no, null).show()
    }
}
