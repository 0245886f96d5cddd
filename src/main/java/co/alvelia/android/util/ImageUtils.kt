/*
 * Lets an activity pick a photo from the gallery, crop it with UCrop and load images into views
 * with Glide. The flow starts at checkPhotoPermission, which either opens the picker or asks for
 * storage permission; the host activity must pass the permission result to
 * requestPermissionsResult, which then opens the picker or shows a toast. With the picked Uri,
 * startCrop decodes the image, re-encodes it to a file in the app's pictures directory and starts
 * UCrop, which writes the cropped image to a second file there. Picker and crop results come back
 * through the activity's onActivityResult.
 */
package co.alvelia.android.util

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import co.alvelia.android.R
import co.alvelia.android.manager.Contextor

import com.bumptech.glide.Glide
import com.yalantis.ucrop.UCrop

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

class ImageUtils private constructor() {

    /**
     * Read once when the singleton is first built; the instance methods dereference it with !!, so
     * a null here makes those calls throw.
     */
    private val mContext: Context? = Contextor.getInstance().context

    /**
     * Returns the DATA column from the first row that the content resolver gives for the Uri. When
     * the query returns no cursor, it falls back to the Uri's own path. The cursor is closed right
     * after the value is read.
     */
    fun getImagePath(selectedImage: Uri): String? {
        val cursor = mContext!!.contentResolver.query(selectedImage, null, null, null, null)

        return if (cursor == null) {
            selectedImage.path
        } else {
            cursor.moveToFirst()
            val idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
            cursor.getString(idx).also { cursor.close() }
        }
    }

    /**
     * A non-null url takes precedence, and uri is loaded only when url is null; iv must not be
     * null.
     */
    fun setImageWithCache(iv: ImageView?, url: String?, uri: Uri? = null) {
        Glide.with(mContext!!).load(url ?: uri).into(iv!!)
    }

    companion object {

        /**
         * Request codes that the host activity matches in onActivityResult and
         * onRequestPermissionsResult.
         */
        const val REQUEST_SELECT_PICTURE = 12345
        const val REQUEST_CODE_ASK_PERMISSIONS = 123

        /**
         * Built on first access by lazy, which is synchronized by default; the JvmName gives Java
         * callers an instance() getter alongside getInstance().
         */
        @get:JvmName("instance")
        val instance: ImageUtils by lazy { ImageUtils() }

        fun getInstance(): ImageUtils = instance

        /**
         * Opens the gallery picker limited to image types; the chosen Uri comes back to the
         * activity's onActivityResult under REQUEST_SELECT_PICTURE.
         */
        private fun findImage(activity: Activity) {
            val selectPictureIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            selectPictureIntent.type = "image/*"
            activity.startActivityForResult(selectPictureIntent, REQUEST_SELECT_PICTURE)
        }

        /**
         * If storage permission is already granted, goes straight to the picker. Otherwise, when
         * the system reports that no rationale is due, it first shows an OK/Cancel dialog whose OK
         * requests the permission; when a rationale is due, it requests at once. In both of these
         * cases it returns without opening the picker.
         */
        fun checkPhotoPermission(activity: Activity) {
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showMessageOKCancel(activity, activity.getString(R.string.request_access_photo),
                            { _, _ -> ActivityCompat.requestPermissions(activity, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_CODE_ASK_PERMISSIONS) })
                    return
                } else ActivityCompat.requestPermissions(activity, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_CODE_ASK_PERMISSIONS)
                return
            }
            findImage(activity)
        }

        /**
         * A null cancelListener still gives a Cancel button, which only dismisses the dialog.
         */
        fun showMessageOKCancel(activity: Activity, message: String, okListener: (DialogInterface, Int) -> Unit, cancelListener: ((DialogInterface, Int) -> Unit)? = null) {
            AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setPositiveButton("OK", okListener)
                    .setNegativeButton("Cancel", cancelListener)
                    .create().show()
        }

        /**
         * result is the grant value for the single requested permission, passed in from the
         * activity's permission callback.
         */
        fun requestPermissionsResult(activity: Activity, result: Int) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                findImage(activity)
            } else {
                Contextor.getInstance().showToast("Can't access your photos")
            }
        }

        /**
         * Only the exact lowercase extension "png" yields ".png"; null, "jpeg" and "PNG" all give
         * ".jpg".
         */
        private fun getDestinationFileName(imageType: String?): String {
            return if (imageType != null && imageType == "png") ".png"
            else ".jpg"
        }

        /**
         * Uses ImageDecoder on API 28 and above and BitmapFactory below that; the older path
         * returns null if the stream cannot be opened or the decoding fails.
         */
        private fun getBitmap(context: Context, imageUri: Uri): Bitmap? {
            var bitmap: Bitmap? = null
            if (Build.VERSION.SDK_INT >= 28) {
                val source = ImageDecoder.createSource(context.contentResolver, imageUri)
                bitmap = ImageDecoder.decodeBitmap(source)
            } else {
                context.contentResolver.openInputStream(imageUri)?.use {
                    bitmap = BitmapFactory.decodeStream(it)
                }
            }
            return bitmap
        }

        /**
         * Encodes the whole bitmap into memory first, then writes the bytes out; the quality of 90
         * affects JPEG only, since PNG is lossless.
         */
        private fun convertBitmapToFile(destinationFile: File, bitmap: Bitmap, imageType: String?) {
            destinationFile.createNewFile()

            // Convert bitmap to byte array
            val bos = ByteArrayOutputStream()
            bitmap.compress(if (imageType == "png") Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 90, bos)
            val bitMapData = bos.toByteArray()

            // Write the bytes to the file that is handed to the cropper
            val fos = FileOutputStream(destinationFile)

            fos.write(bitMapData)
            fos.flush()
            fos.close()
        }

        /**
         * context must be an Activity, because it is cast to one to launch UCrop and receive its
         * result. Example: a picked image whose MIME type maps to "png" is saved as
         * <millis>_selectedImg.png and cropped into <millis>_croppedImg.png, with each side capped
         * at size pixels. A bitmap that fails to decode makes the !! below throw.
         */
        fun startCrop(context: Context, uri: Uri, size: Int, square: Boolean = false) {
            val r = context.contentResolver
            val mimeType = MimeTypeMap.getSingleton()
            val imageType = mimeType.getExtensionFromMimeType(r.getType(uri))
            val destinationFileName = getDestinationFileName(imageType)
            val bitmap = getBitmap(context, uri)

            //create file
            val selectedImgFile = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    System.currentTimeMillis().toString() + "_selectedImg" + destinationFileName)
            convertBitmapToFile(selectedImgFile, bitmap!!, imageType)

            //file the cropped image is written to
            val destinationFile = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    System.currentTimeMillis().toString() + "_croppedImg" + destinationFileName)

            //cropping the image we store in file
            val uCrop = UCrop.of(Uri.fromFile(selectedImgFile), Uri.fromFile(destinationFile)).withMaxResultSize(size, size)

            // Locks the crop frame to 1:1 when square is set; otherwise no aspect ratio is set
            // here.
            if (square) uCrop.withAspectRatio(1f, 1f)
            advancedConfig(context as Activity, uCrop, imageType).start(context)
        }

        /**
         * Matches the output format to the source type, ignoring case here, and re-compresses at
         * quality 70. Free-style cropping lets the user resize the crop frame, and the toolbar and
         * control colours come from app resources.
         */
        private fun advancedConfig(activity: Activity, uCrop: UCrop, imageType: String?): UCrop {
            val options = UCrop.Options()
            if (imageType != null && imageType.equals("png", ignoreCase = true)) options.setCompressionFormat(Bitmap.CompressFormat.PNG)
            else options.setCompressionFormat(Bitmap.CompressFormat.JPEG)
            options.setCompressionQuality(70)

            options.setFreeStyleCropEnabled(true)

            options.setToolbarColor(ContextCompat.getColor(activity, R.color.colorPrimary))
            options.setActiveControlsWidgetColor(ContextCompat.getColor(activity, R.color.colorDeepOrange))
            options.setToolbarWidgetColor(ContextCompat.getColor(activity, R.color.colorWhite))
            return uCrop.withOptions(options)
        }
    }

}
