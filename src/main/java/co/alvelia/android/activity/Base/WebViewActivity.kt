/*
 * Shows a web page passed in by intent and, for the "coins" and "package" page names, a form for
 * sending proof of a money transfer. The proof image is picked through ImageUtils, cropped with
 * UCrop and uploaded to Firebase Storage, and its download URL is then stored in imagePath.
 * Pressing submit sends that URL and the phone number to a Firebase callable function. Submitting
 * is refused until the upload has finished, because imagePath stays null until the download URL
 * arrives. pageName decides which form parts show, which function is called and which payload keys
 * are sent.
 */
package co.alvelia.android.activity.Base

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import co.alvelia.android.R
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.activity.Tutor.CoinsActivity
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.Response
import co.alvelia.android.util.ImageUtils

import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask
import com.yalantis.ucrop.UCrop

import kotlinx.android.synthetic.main.activity_webview.*

import java.io.File
import java.util.HashMap

class WebViewActivity : BaseActivity(), View.OnClickListener {

    /**
     * Read once from the "pageName" extra; only "coins" and "package" change behavior, so any
     * other value or null leaves the form hidden and the screen only displays the page.
     */
    private var pageName: String? = null

    private lateinit var url: String
    /**
     * Holds the latest upload so onDestroy can cancel it; each new crop result replaces it.
     */
    private var uploadTask: UploadTask? = null
    /**
     * Remote download URL of the uploaded proof, not a local path; it stays null until an upload
     * and its URL lookup both succeed, which is what onClick checks before submitting.
     */
    internal var imagePath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_webview)

        // The "title" and "url" extras are required: the !! throws a NullPointerException in
        // onCreate when either is missing.
        val title = intent.getStringExtra("title")!!
        val actionBar = setActionBar(title)
        actionBar.setDisplayHomeAsUpEnabled(true)

        url = intent.getStringExtra("url")!!
        pageName = intent.getStringExtra("pageName")

        initInstances()
    }

    private fun initInstances() {

        img.setOnClickListener(this)
        btnSubmit.setOnClickListener(this)
        btnPayment.setOnClickListener(this)

        // Built-in zoom with displayZoomControls off gives pinch zoom without on-screen buttons,
        // and wide viewport with overview mode fits wide pages to the screen width.
        webView.settings.builtInZoomControls = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.settings.javaScriptEnabled = true
        webView.settings.displayZoomControls = false
        webView.webChromeClient = WebChromeClient()

        webView.webViewClient = object : WebViewClient() {

            // Both overloads route to handleUri, so older API levels that call the String version
            // and newer ones that pass a WebResourceRequest behave the same.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

                val uri = Uri.parse(url)
                return handleUri(uri)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {

                val uri = request.url
                return handleUri(uri)
            }

            // Every link is opened outside the WebView
            private fun handleUri(uri: Uri): Boolean {

                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
                // Returning true stops the WebView from loading the link itself, so only the url
                // loaded at the end of initInstances is shown inside it.
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)

                progressBar.visibility = View.GONE
            }
        }

        if (pageName == "coins" || pageName == "package") {

            form.visibility = View.VISIBLE
            // "package" shows the form but hides paymentForm; only "coins" shows both.
            paymentForm.visibility = if (pageName == "coins") View.VISIBLE else View.GONE

            // A known phone number is filled in and locked; a null or empty one leaves the field
            // editable.
            if (MainActivity.phone != null && MainActivity.phone!!.isNotEmpty()) {

                etPhone.setText(MainActivity.phone)
                etPhone.isEnabled = false
            }
        }

        webView.loadUrl(url)
    }

    override fun onClick(view: View) {

        if (view == img)
            ImageUtils.checkPhotoPermission(this)
        else if (view == btnPayment)
            startActivity(Intent(this, CoinsActivity::class.java))
        else {
            // The image is checked before the phone, so a user missing both sees only the image
            // prompt first.
            if (imagePath == null) {

                Contextor.showOKDialog(this, "กรุณาใส่รูปหลักฐานการชำระเงิน")
                return
            }

            val phone = etPhone.text.toString().trim()

            if (phone.isEmpty()) {

                Contextor.showOKDialog(this, "กรุณากรอกเบอร์โทรศัพท์")
                return
            }

            val map = HashMap<String, Any?>()

            // The two queues name the same values differently: "package" sends userId and imageUrl
            // plus platform, while "coins" sends uid and downloadURL.
            if (pageName == "package") {

                map["userId"] = MainActivity.uid
                map["phone"] = phone
                map["imageUrl"] = imagePath!!
                map["platform"] = "android"
                map["queue"] = "registerPremium"

            } else {

                map["downloadURL"] = imagePath!!
                map["phone"] = phone
                map["uid"] = MainActivity.uid
                map["queue"] = "receiveMoney"
            }

            // For example, pageName "package" calls the "inquiry" function and "coins" calls
            // "server".
            val method = if (pageName == "package") "inquiry" else "server"

            val functions: FirebaseFunctions = FirebaseFunctions.getInstance()

            val text = if (pageName == "package")
                "ส่งหลักฐานการโอนเงินเรียบร้อยแล้ว\nกรุณารออัพเดทไม่เกิน 1 ชั่วโมง"
            else
                "ส่งหลักฐานการโอนเงินเรียบร้อยแล้ว\nกรุณารออัพเดท Coins ไม่เกิน 15 นาที"

            // The confirmation dialog appears only once the server has recorded the request; a
            // failed call shows its message and the screen stays open.
            showLoading()
            functions.getHttpsCallable(method).call(map).addOnCompleteListener { task ->
                hideLoading()
                if (!task.isSuccessful) {
                    Contextor.showOKDialog(this, task.exception!!.localizedMessage)
                    return@addOnCompleteListener
                }

                // A call that completes can still report failure; the success flag of the wrapped
                // result decides between the error dialog and the confirmation.
                val response = Response(task.result!!.data!!)
                if (!response.success) {
                    Contextor.showOKDialog(this, response.error!!.message)
                    return@addOnCompleteListener
                }

                // Closing the confirmation dialog finishes the activity.
                Contextor.showOKDialog(this, text) { _, _ -> finish() }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled picker or crop returns a non-OK result and is ignored without a message.
        if (resultCode == Activity.RESULT_OK) {

            when (requestCode) {
                // A picked image is always sent to cropping first, and only the crop result starts
                // an upload, so an uncropped image is never uploaded.
                ImageUtils.REQUEST_SELECT_PICTURE -> if (data?.data != null) {
                    val uri = data!!.data
                    ImageUtils.startCrop(this, uri!!, 750)
                } else
                    Contextor.showOKDialog(this, "Cannot retrieve selected image")

                UCrop.REQUEST_CROP -> {
                    val uri = UCrop.getOutput(data!!)
                    if (uri != null)
                        prepareImageData(uri)
                    else
                        Contextor.getInstance().showToast("Cannot retrieve cropped image")
                }
            }
        }
    }

    private fun prepareImageData(images: Uri) {

        imageOverlay.visibility = View.VISIBLE

        val storage = FirebaseStorage.getInstance()
        val storageRef = storage.reference
        // This local imagePath shadows the field: it holds the on-device file path, while
        // this.imagePath below receives the remote URL.
        val imagePath = ImageUtils.getInstance().getImagePath(images)
        val file = Uri.fromFile(File(imagePath))
        // Example: a local file named photo.jpg in any folder is stored at
        // images/users/<uid>/money/photo.jpg, so the stored path depends only on the file name.
        val spaceRef = storageRef.child("images/users/" + MainActivity.uid + "/money/" + file.lastPathSegment)
        uploadTask = spaceRef.putFile(file)

        // The upload runs in two steps: the file is stored first, then its download URL is
        // fetched. The overlay is hidden when the URL arrives or when either step fails.
        uploadTask!!.addOnSuccessListener { taskSnapshot ->

            val downloadUrl = taskSnapshot.metadata!!.reference!!.downloadUrl

            downloadUrl.addOnSuccessListener { uri ->
                imageOverlay.visibility = View.GONE

                this.imagePath = uri.toString()
                // The img view then shows the uploaded image loaded from its remote URL.
                ImageUtils.getInstance().setImageWithCache(img, this.imagePath)
                Contextor.getInstance().showToast("Uploading Success")
            }.addOnFailureListener {
                imageOverlay.visibility = View.GONE
                Contextor.getInstance().showToast("Image uploading failed\nplease check your internet")
            }
        }.addOnFailureListener {
            imageOverlay.visibility = View.GONE
            Contextor.getInstance().showToast("Image uploading failed\nplease check your internet")
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {

        // Only the first grant result is passed on, so a request for several permissions is judged
        // by the first one alone.
        when (requestCode) {
            // An interrupted request delivers no results and counts as denied.
            ImageUtils.REQUEST_CODE_ASK_PERMISSIONS -> ImageUtils.requestPermissionsResult(this, grantResults.firstOrNull() ?: PackageManager.PERMISSION_DENIED)

            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Stops an upload that is still running when the screen is destroyed.
        uploadTask?.cancel()
    }
}
