/*
 * Posts a notification on the "updates" channel and creates the channel on every call, which
 * Android allows for an existing channel. Posting again with the same id replaces the earlier
 * notification.
 */
package com.welnozo.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object Notify {
    fun show(c: Context, id: Int, title: String, text: String) {
        val nm = c.getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel("updates", "Updates", NotificationManager.IMPORTANCE_DEFAULT))
        nm.notify(id, Notification.Builder(c, "updates").setSmallIcon(R.drawable.logo)
            .setContentTitle(title).setContentText(text).build())
    }
}
