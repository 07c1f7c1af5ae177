/*
 * Network service that reports the result of uploading the recorded audio back to the recorder
 * activity, changing that activity's state and buttons directly. On success it marks the upload
 * done, resets the record count and deletes local recordings. On failure it leaves only the finish
 * button usable.
 */
package com.jalnenix.shanzhen.view.main.account.doctorCenter.reportRecorder

import android.content.Context
import android.util.Log
import com.jalnenix.shanzhen.service.business.bean.SZCommonBean
import com.jalnenix.shanzhen.service.business.bean.SZRootBean
import com.jalnenix.shanzhen.service.business.model.SZObject
import com.jalnenix.shanzhen.service.business.serviceEnum.SZServiceEnum
import com.jalnenix.shanzhen.service.network.SZNetwork

class SZReportRecorderActivityRequestUploadAudioFileService(private val activity: SZReportRecorderActivity,
                                                            private val commonBean: SZCommonBean,
                                                            serviceTag: SZServiceEnum, context: Context?, rootBean: SZRootBean) :
        SZNetwork(serviceTag, context, rootBean) {
    override fun onSucceeded(bean: SZRootBean, result: SZObject) {
        Log.d(SZReportRecorderActivity.TAG, "onSucceeded")
        activity.isUploadFinished = true
        activity.changeUIAfterUploadFinished()
        activity.recordCounter = 0
        // Runs after the counter reset, so the recordings are removed only on the success path.
        activity.amrAudioRecorder!!.deleteFiles() // 删除录音文件
    }

    override fun onFailed(bean: SZRootBean, result: String, error: Throwable) {
        Log.d(SZReportRecorderActivity.TAG, "onFailed")

        activity.playButton!!.isEnabled = false
        activity.recordButton!!.isEnabled = false
        activity.finishButton!!.isEnabled = true
    }
}
