/*
 * Dialog click listener that resumes its held permission request on any button, ignoring which one
 * was pressed.
 */
package com.jalnenix.shanzhen.view.main.account.doctorCenter.reportRecorder

import android.content.DialogInterface
import permissions.dispatcher.PermissionRequest

internal class SZReportRecorderActivityShowRecordAudioRationale(private val request: PermissionRequest) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        request.proceed()
    }
}
