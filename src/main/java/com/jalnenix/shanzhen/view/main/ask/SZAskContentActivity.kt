/*
 * Collects a consultation question and optional gallery images, then passes both to
 * SZAskProfileActivity for the next step. imagePathArray is the state everything shares: gallery
 * picks append to it, showImages redraws the thumbnails from it, a thumbnail tap removes from it,
 * and Next sends it as "images". Adding an image first checks READ_EXTERNAL_STORAGE. When the
 * permission is missing, an alert's button requests it, and a grant opens the gallery just as an
 * existing grant does.
 */
package com.jalnenix.shanzhen.view.main.ask

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.extern.base.SZBaseActivity
import com.jalnenix.shanzhen.extern.utils.SZFileUtil
import com.jalnenix.shanzhen.extern.utils.SZLaunchUtil
import com.jalnenix.shanzhen.extern.widget.dialog.SZAlertWidget
import ezy.ui.view.BadgeButton
import java.util.ArrayList

/**
 * New consultation, first step: the question text and optional images from the gallery. Next
 * opens SZAskProfileActivity with "question" and "images"; its RESULT_OK (data carries
 * "orderCode") is passed on to this screen's caller.
 */
class SZAskContentActivity : SZBaseActivity() {

    /**
     * Both codes reach onActivityResult, where they tell the profile step from a gallery pick;
     * 1002 is also used for the permission request, whose answer arrives in
     * onRequestPermissionsResult instead.
     */
    companion object {
        val PROFILE_REQUEST_CODE = 1001
        val PICTURE_REQUEST_CODE = 1002
    }

    /**
     * Paths are kept in pick order. A path picked twice is kept twice, and a tap on one of its
     * thumbnails removes only the first match.
     */
    private val imagePathArray = ArrayList<String>()

    lateinit private var questionEditText: EditText
    lateinit private var imagesLayout: LinearLayout
    /**
     * Set in onCreateCustomToolBar, not in onCreate.
     */
    lateinit private var toolbarTitleView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_szask_content)

        questionEditText = findViewById<EditText>(R.id.question_editText)
        imagesLayout = findViewById<LinearLayout>(R.id.images_layout)

        val addImageButton = findViewById<Button>(R.id.addImage_button)
        addImageButton.setOnClickListener { pickImage() }

        val nextButton = findViewById<Button>(R.id.next_button)
        nextButton.setOnClickListener {
            // Trimmed so that a whitespace-only question counts as empty: "   " becomes "", the
            // toast shows, and nothing is launched.
            val question = questionEditText.text.toString().trim()
            if (question.isEmpty()) {
                Toast.makeText(applicationContext, "请描述您的问题", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val intent = Intent()
            intent.putExtra("question", question)
            // When no image was picked, an empty list is sent, since images are optional.
            intent.putStringArrayListExtra("images", imagePathArray)
            intent.setClass(this, SZAskProfileActivity::class.java)
            SZLaunchUtil.launchActivityForResult(this, intent, PROFILE_REQUEST_CODE)
        }
    }

    override fun onCreateCustomToolBar(toolbar: Toolbar) {
        super.onCreateCustomToolBar(toolbar)

        toolbar.showOverflowMenu()
        layoutInflater.inflate(R.layout.toobar_button, toolbar)
        toolbarTitleView = toolbar.findViewById<TextView>(R.id.toolbar_title)
        toolbarTitleView.text = "描述病情"

        val rightButton = toolbar.findViewById<BadgeButton>(R.id.right_bar)
        // INVISIBLE rather than GONE keeps the button's space, so the toolbar is laid out as if
        // the button were visible.
        rightButton.visibility = View.INVISIBLE

        // Finishing here sets no result, so the caller gets Android's default RESULT_CANCELED.
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun pickImage() {
        val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        if (ActivityCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            showPicturePermission()
        } else {
            // The permission is requested only from the alert's button, and the answer comes back
            // to onRequestPermissionsResult under PICTURE_REQUEST_CODE.
            SZAlertWidget(this).builder().setTitle("权限提示").setMessage("问诊服务需要您打开相册权限进行选取图片～").setPositiveButton("知道了") { _, _ -> requestPermissions(permissions, PICTURE_REQUEST_CODE) }.show()
        }
    }

    internal fun showPicturePermission() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(intent, PICTURE_REQUEST_CODE)
    }

    /**
     * One thumbnail per picked image; tapping a thumbnail removes that image.
     */
    private fun showImages() {
        // The row is rebuilt from scratch each time, so after an add or a removal it always
        // matches imagePathArray.
        imagesLayout.removeAllViews()
        // Converts dp to pixels, truncated: at density 3.0 a thumbnail is 216 px with a 24 px gap;
        // at density 1.5 it is 108 px with a 12 px gap.
        val size = (72 * resources.displayMetrics.density).toInt()
        val margin = (8 * resources.displayMetrics.density).toInt()
        for (path in imagePathArray) {
            val imageView = ImageView(this)
            val params = LinearLayout.LayoutParams(size, size)
            params.rightMargin = margin
            imageView.layoutParams = params
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            Glide.with(this).load(path).into(imageView)
            imageView.setOnClickListener {
                // The lambda captures its own path, so a tap removes that image and redraws the
                // rest.
                imagePathArray.remove(path)
                showImages()
            }
            imagesLayout.addView(imageView)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PICTURE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val filePath = SZFileUtil.getFilePath(this, data.data)
                // A URI that yields an empty path adds nothing; a cancelled pick or null data was
                // already ignored above.
                if (filePath.isNotEmpty()) {
                    imagePathArray.add(filePath)
                    showImages()
                }
            }
        } else if (requestCode == PROFILE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // data carries "orderCode" for this screen's caller.
                setResult(Activity.RESULT_OK, data)
                finish()
                // Called after finish so the closing screen plays no exit animation.
                overridePendingTransition(0, 0)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // grantResults can be empty when the request is interrupted. A denial does nothing, and
        // tapping add again shows the alert again.
        if (requestCode == PICTURE_REQUEST_CODE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showPicturePermission()
        }
    }
}
