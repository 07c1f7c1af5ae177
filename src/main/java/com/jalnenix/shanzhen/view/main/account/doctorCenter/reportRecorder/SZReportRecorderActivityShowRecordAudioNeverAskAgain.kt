/*
 * A single shared instance answers dialog clicks by doing nothing, for any dialog and any button
 * index.
 */
package com.jalnenix.shanzhen.view.main.account.doctorCenter.reportRecorder

import android.content.DialogInterface

internal object SZReportRecorderActivityShowRecordAudioNeverAskAgain : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        //NOP
    }
}
