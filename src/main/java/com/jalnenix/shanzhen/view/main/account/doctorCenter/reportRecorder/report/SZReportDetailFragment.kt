/*
 * Shows one page of a report as a zoomable image, taken from a local PNG cache when present and
 * otherwise downloaded. newInstance stores the request in a field and also as JSON in the
 * arguments. onActivityCreated restores it from there when needed and, for n "1", calls setImage.
 * setImage either decodes the cached file or calls requestReportPageService, which sends the
 * request through SZNetwork, shows the returned bytes and writes them to the cache for the next
 * time. reportBitmap, mImageView and mAttacher are shared by these paths. clearAllResources
 * releases them on destroy, low memory and failed decodes.
 */
package com.jalnenix.shanzhen.view.main.account.doctorCenter.reportRecorder.report

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle

import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.google.gson.Gson
import com.jalnenix.shanzhen.R
import com.jalnenix.shanzhen.extern.core.photoview.PhotoViewAttacher
import com.jalnenix.shanzhen.service.business.bean.SZCustomBean
import com.jalnenix.shanzhen.service.business.bean.SZRootBean
import com.jalnenix.shanzhen.service.business.model.SZObject
import com.jalnenix.shanzhen.service.business.model.request.SZReportPageRequest
import com.jalnenix.shanzhen.service.business.model.response.SZReportPageResponse
import com.jalnenix.shanzhen.service.business.serviceEnum.SZCustomServiceEnum
import com.jalnenix.shanzhen.service.network.SZNetwork

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class SZReportDetailFragment : Fragment() {

    /**
     * n carries the page number as a string, and examOrderCode names the cached files.
     */
    var reportPageRequest: SZReportPageRequest? = null
    var reportBitmap: Bitmap? = null
    var mImageView: ImageView? = null
    /**
     * Wraps mImageView and is asked to update after each new bitmap is set on the view.
     */
    var mAttacher: PhotoViewAttacher? = null

    companion object {
        private val LOG_TAG = "SZReportDetailFragment"

        /**
         * The request is also kept in the arguments Bundle, from which onActivityCreated takes it
         * back after the system recreates this fragment.
         */
        fun newInstance(reportPageRequest: SZReportPageRequest): SZReportDetailFragment {
            val f = SZReportDetailFragment()
            f.reportPageRequest = reportPageRequest
            val bundle = Bundle()
            bundle.putString("reportPageRequest", Gson().toJson(reportPageRequest))
            f.arguments = bundle
            return f
        }
    }

    /**
     * Bitmap memory is released before the fragment is torn down.
     */
    override fun onDestroy() {
        clearAllResources()
        super.onDestroy()
    }

    override fun onLowMemory() {
        clearAllResources()
        super.onLowMemory()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_szreport_detail, container, false)
        mImageView = v.findViewById(R.id.report_image) as ImageView
        // The attacher is built here, before onActivityCreated can start a load that calls
        // mAttacher!!.update().
        mAttacher = PhotoViewAttacher(mImageView)

        // Lets attach some listeners, not required though!
        mAttacher!!.setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener { view, x, y ->  })

        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The field is null after the system recreates the fragment, so it is rebuilt from the
        // JSON argument; with no argument Gson returns null and the next line stops.
        if (reportPageRequest == null) reportPageRequest = Gson().fromJson(arguments?.getString("reportPageRequest"), SZReportPageRequest::class.java)
        if (reportPageRequest == null) return

        // Only page "1" is loaded; any other value leaves the view empty.
        when (reportPageRequest!!.n) {
            "1" -> setImage(1)
        }

    }

    /**
     * Downloads page n. The page string is captured so the cache name matches the one setImage
     * looks for.
     */
    private fun requestReportPageService(n: Int) {
        val pageNo = n.toString()

        val bean = SZCustomBean()
        bean.ifNeedErrorAlert = false
        bean.ifNeedLoadingView = false
        // The page number is written back into this fragment's request as a string before it is sent.
        reportPageRequest!!.n = n.toString()
        bean.reportPageRequest = reportPageRequest

        object : SZNetwork(SZCustomServiceEnum.reportPage, context, bean) {
            override fun onSucceeded(bean: SZRootBean, result: SZObject) {
                Log.d(LOG_TAG, "onSucceeded")
                // A page that arrives after the fragment has left its screen is dropped.
                if (context == null) return
                val reportPageResponse = result as SZReportPageResponse
                // Running out of memory while decoding frees the bitmap instead of crashing, but
                // the bytes are still cached below.
                try {
                    reportBitmap = BitmapFactory.decodeByteArray(reportPageResponse.responseBody, 0, reportPageResponse.responseBody.size)
                    if (mImageView != null) {
                        mImageView!!.setImageBitmap(reportBitmap)
                        mAttacher!!.update()
                    }
                } catch (outOfMemoryError: OutOfMemoryError) {
                    clearAllResources()
                }

                // Cache the downloaded page in app-private storage
                val fileName = reportPageRequest!!.examOrderCode + "_" + pageNo + ".png"
                val appDir = reportImageDir()
                if (!appDir.exists()) {
                    appDir.mkdirs()
                }
                val photoFile = File(appDir, fileName)
                // An existing cache file is kept and not overwritten.
                if (!photoFile.exists()) {
                    try {
                        photoFile.createNewFile()

                        // use closes the stream even when the write throws.
                        FileOutputStream(photoFile.getPath()).use { it.write(reportPageResponse.responseBody) }
                    } catch (e: IOException) {
                        e.printStackTrace()
                        // A partly written page is not kept as the cached one.
                        photoFile.delete()
                    }

                }
            }

            /**
             * A failed download shows the empty_photo placeholder, or clears the image when the
             * fragment has no context.
             */
            override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {
                Log.d(LOG_TAG, "onFailed")
                // mImageView may already be null after clearAllResources, so the safe call skips
                // it.
                mImageView?.setImageDrawable(if (context != null) ContextCompat.getDrawable(context!!, R.mipmap.empty_photo) else null)
            }
        }.start()
    }

    /**
     * Needs the fragment to be attached, because context is forced non-null.
     */
    private fun reportImageDir(): File {
        return File(context!!.filesDir, "ShanZhen/image")
    }

    /**
     * The cache is checked first, so the network is used only when the page file is missing.
     */
    fun setImage(n: Int) {
        val fileName = reportPageRequest!!.examOrderCode + "_" + n + ".png"
        val imagePath = File(reportImageDir(), fileName).path
        val photoFile = File(imagePath)
        if (!photoFile.exists()) {
            requestReportPageService(n)
        } else {
            try {
                reportBitmap = BitmapFactory.decodeFile(imagePath)
                // decodeFile returns null for an unreadable file; deleting it makes the next call
                // download the page again.
                if (reportBitmap == null) {
                    photoFile.delete()
                    clearAllResources()
                } else {
                    if (mImageView != null) {
                        mImageView!!.setImageBitmap(reportBitmap)
                        mAttacher!!.update()
                    }
                }
            } catch (o: OutOfMemoryError) {
                val options = BitmapFactory.Options()
                options.inSampleSize = 8
                reportBitmap = BitmapFactory.decodeFile(imagePath, options)
                if (reportBitmap == null) {
                    photoFile.delete()
                    clearAllResources()
                } else {
                    if (mImageView != null) {
                        mImageView!!.setImageBitmap(reportBitmap)
                        mAttacher!!.update()
                    }
                }
            }

        }
    }

    fun clearAllResources() {
        // The view lets go of the bitmap before it is recycled, so it never draws a recycled one.
        // mImageView is cleared only when a bitmap was actually recycled. After that, later loads
        // still decode but no longer update the view.
        if (reportBitmap != null) {
            if (!reportBitmap!!.isRecycled) {
                mImageView?.setImageDrawable(null)
                reportBitmap!!.recycle()
                reportBitmap = null
                mImageView = null
            }
        }
        // Asks the runtime to collect garbage right after the bitmap is released.
        System.gc()
        Runtime.getRuntime().gc()
    }

}
