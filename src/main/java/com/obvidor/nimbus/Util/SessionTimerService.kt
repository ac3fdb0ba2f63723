/*
 * Runs a countdown of Global.SESSIONTIME milliseconds inside a started service and broadcasts the
 * remaining time once a second. onCreate builds the broadcast intent, puts the service in the
 * foreground on Android O and later, then starts the timer. Each tick, and the finish, go through
 * updateTime, which reuses that one intent. onDestroy cancels the timer.
 */
package com.obvidor.nimbus.Util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.CountDownTimer
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.util.Log
import com.obvidor.nimbus.R
import java.util.concurrent.TimeUnit

class SessionTimerService : Service() {

    lateinit var counterTimer: CountDownTimer
    internal lateinit var intent: Intent

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()

        // Must be set before the timer starts, because onTick calls updateTime, which writes into
        // this intent.
        intent = Intent(str_receiver)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a notification needs a channel.
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                    NotificationChannel("session_timer", "Session timer", NotificationManager.IMPORTANCE_LOW))
            val notification = NotificationCompat.Builder(this, "session_timer")
                    .setContentTitle("Nimbus Maritime Academy")
                    .setContentText("Hurry up! Your time is running out.")
                    .setSmallIcon(R.drawable.ic_logo).build()
            // Below Android O this branch is skipped, so the service is never put in the
            // foreground there.
            startForeground(2001, notification)
        }
        counterTimer = object : CountDownTimer(Global.SESSIONTIME, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // For 3723000 ms: hours is 1, minutes is 62 - 60 = 2, seconds is 3723 - 3720 = 3,
                // giving "01:02:03".
                val hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)))
                updateTime(hms)
            }

            override fun onFinish() {
                // The finish sends "1" rather than an hh:mm:ss string, so receivers can tell the
                // end apart from a tick.
                updateTime("1")
            }

        }.apply {
            start()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // The system will not recreate the service after killing it, so the countdown is not
        // resumed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()

        counterTimer.cancel()
        Log.e("Service finish", "Finish")
    }

    private fun updateTime(time: String) {
        // The same intent is reused, so each call overwrites the previous "time" extra before
        // broadcasting.
        intent.putExtra("time", time)
        sendBroadcast(intent)
    }
    companion object {
        /**
         * Action of every broadcast this service sends; receivers must register for this exact
         * value.
         */
        var str_receiver = "com.countdowntimerservice.receiver"
    }
}
