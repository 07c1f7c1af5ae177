package com.jalnenix.shanzhen.view.extern.launch

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v7.app.AppCompatActivity
import com.jalnenix.shanzhen.R

/**
 * Splash shown over SZMainActivity (opened for result 9999). It shows the app name for a moment
 * and finishes itself; main then decides whether the guide follows.
 */
class SZLaunchActivity : AppCompatActivity() {

    companion object {
        val LAUNCH_DURATION_MILLIS = 1500L
    }

    private val handler = Handler(Looper.getMainLooper())
    private val finishRunnable = Runnable { finish() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_szlaunch)

        handler.postDelayed(finishRunnable, LAUNCH_DURATION_MILLIS)
    }

    override fun onDestroy() {
        handler.removeCallbacks(finishRunnable)
        super.onDestroy()
    }
}
