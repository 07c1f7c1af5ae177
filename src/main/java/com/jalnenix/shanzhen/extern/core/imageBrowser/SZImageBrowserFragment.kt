/*
 * Shows one image with pinch-zoom, taking its path from the fragment arguments that newInstance
 * sets. onCreateView inflates the view and attaches the zoom handler. onActivityCreated then loads
 * the image, through Glide when the path contains a fixed remote host prefix and from a local file
 * otherwise, and refreshes the attacher.
 */
package com.jalnenix.shanzhen.extern.core.imageBrowser

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.extern.core.photoview.PhotoViewAttacher
import com.jalnenix.shanzhen.extern.utils.SZFileUtil

class SZImageBrowserFragment : Fragment() {

    /**
     * Read from the arguments on every access. A missing key gives an empty string, while missing
     * arguments throw.
     */
    private val imagePath: String get() = arguments!!.getString("imagePath", "")
    private var mAttacher : PhotoViewAttacher? = null
    private var mImageView : ImageView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_szimage_browser, container, false)
        mImageView = view.findViewById(R.id.browser_imageView) as ImageView

        // Attach a PhotoViewAttacher, which takes care of all of the zooming
        // functionality
        mAttacher = PhotoViewAttacher(mImageView)
        mAttacher!!.setOnPhotoTapListener(object : PhotoViewAttacher.OnPhotoTapListener {
            override fun onPhotoTap(view: View, x: Float, y: Float) {
            }
        })
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (imagePath.contains("https://static.photostore.example/")) Glide.with(context!!).load(imagePath).into(mImageView!!)
        else mImageView!!.setImageBitmap(SZFileUtil.getBitmapFromPath(imagePath))
        // Runs after the image is set, so the attacher is refreshed for the newly shown image.
        mAttacher!!.update()
    }

    companion object {

        /**
         * Use this instead of the constructor, so that the path is present in the arguments.
         */
        fun newInstance(path: String): SZImageBrowserFragment {
            val mFragment = SZImageBrowserFragment()
            // A fragment argument, so it is restored when the system recreates the fragment.
            mFragment.arguments = Bundle().apply { putString("imagePath", path) }
            return mFragment
        }
    }
}
