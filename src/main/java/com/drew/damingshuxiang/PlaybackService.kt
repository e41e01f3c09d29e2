/*
 * Keeps a foreground media notification and a MediaSession in step with the reading state the app
 * pushes in, and relays media button and notification presses back to the app. update() sends an
 * ACTION_UPDATE intent, onStartCommand stores its extras in the fields, and showNotification
 * rebuilds the notification and the session state, then calls startForeground. The previous,
 * play/pause and next buttons send ACTION_MEDIA intents back into the service, which passes their
 * string to the static mediaActionListener. The stop button, swiping the notification away and a
 * session stop all end in stopSelfClean, which releases the session and stops the service.
 */
package com.drew.damingshuxiang

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.IBinder

// 前台服务 + MediaSession，后台/锁屏也能朗读，通知栏可暂停/停止
class PlaybackService : Service() {
    companion object {
        const val CHANNEL_ID = "playback"
        const val NOTIF_ID = 1001
        const val ACTION_UPDATE = "com.drew.damingshuxiang.UPDATE"
        const val ACTION_STOP = "com.drew.damingshuxiang.STOP"
        const val ACTION_MEDIA = "com.drew.damingshuxiang.MEDIA"

        // 系统媒体按钮回调
        @Volatile var mediaActionListener: ((String) -> Unit)? = null

        /**
         * startForegroundService obliges the service to call startForeground soon after, which
         * showNotification does on every update; when paused, plain startService is used and any
         * exception is swallowed, so a refused start is silent.
         */
        fun update(ctx: Context, title: String, chapter: String, playing: Boolean, idx: Int, count: Int) {
            val i = Intent(ctx, PlaybackService::class.java).apply {
                action = ACTION_UPDATE
                putExtra("title", title)
                putExtra("chapter", chapter)
                putExtra("playing", playing)
                putExtra("idx", idx)
                putExtra("count", count)
            }
            if (playing) ctx.startForegroundService(i) else try { ctx.startService(i) } catch (_: Exception) {}
        }

        fun stop(ctx: Context) {
            // If the service is not running, this creates it only for onStartCommand to stop it
            // again.
            try { ctx.startService(Intent(ctx, PlaybackService::class.java).apply { action = ACTION_STOP }) } catch (_: Exception) {}
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Set to null after release, so the later ?. calls do nothing.
     */
    private var mediaSession: MediaSession? = null
    /**
     * The last known state; any extra missing from an intent keeps the value held here.
     */
    private var title = "大明书香"
    private var chapter = ""
    private var playing = false
    private var idx = 0
    private var count = 0

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        val ch = NotificationChannel(CHANNEL_ID, "朗读播放", NotificationManager.IMPORTANCE_LOW).apply {
            description = "后台朗读与锁屏控制"
            setShowBadge(false)
        }
        nm.createNotificationChannel(ch)

        // MediaSession：接收耳机/蓝牙/通知栏媒体按钮
        mediaSession = MediaSession(this, "DamingShuxiangSession").apply {
            setCallback(object : MediaSession.Callback() {
                override fun onPlay() { mediaActionListener?.invoke("play") }
                override fun onPause() { mediaActionListener?.invoke("pause") }
                override fun onSkipToNext() { mediaActionListener?.invoke("next") }
                override fun onSkipToPrevious() { mediaActionListener?.invoke("prev") }
                override fun onStop() { stopSelfClean() }
            })
            isActive = true
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // NOT_STICKY so the system does not recreate the service after an explicit stop.
            ACTION_STOP -> { stopSelfClean(); return START_NOT_STICKY }
            // A missing extra is passed on as an empty string, and the notification is not rebuilt
            // here.
            ACTION_MEDIA -> { mediaActionListener?.invoke(intent.getStringExtra("media") ?: ""); return START_STICKY }
        }
        // A sticky restart delivers a null intent, so every field keeps its value and the same
        // notification is shown again.
        title = intent?.getStringExtra("title") ?: title
        chapter = intent?.getStringExtra("chapter") ?: chapter
        playing = intent?.getBooleanExtra("playing", playing) ?: playing
        idx = intent?.getIntExtra("idx", idx) ?: idx
        count = intent?.getIntExtra("count", count) ?: count
        showNotification()
        return START_STICKY
    }

    /**
     * Releasing here and nulling the field means onDestroy skips a second release; removing the
     * notification before stopSelf clears it from the shade.
     */
    private fun stopSelfClean() {
        mediaSession?.isActive = false
        mediaSession?.release()
        mediaSession = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun mediaPending(action: String): PendingIntent {
        val i = Intent(this, PlaybackService::class.java).apply {
            this.action = ACTION_MEDIA
            putExtra("media", action)
        }
        // Using the action's hash as request code keeps the pending intents apart; with one shared
        // code and FLAG_UPDATE_CURRENT they would collapse into one, and every button would carry
        // the last extra.
        return PendingIntent.getService(this, action.hashCode(), i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun showNotification() {
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val openPI = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The same stop intent serves as the delete intent and the stop button.
        val stopPI = PendingIntent.getService(this, 99,
            Intent(this, PlaybackService::class.java).apply { action = ACTION_STOP },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        // With idx 4 and count 20 this shows sentence 5 of 20; with count 0 the text is empty and
        // the sub text is just the chapter.
        val progress = if (count > 0) "第 ${idx + 1} / 共 $count 句" else ""
        val subText = listOf(chapter, progress).filter { it.isNotEmpty() }.joinToString(" · ")

        val nb = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(if (title.isNotEmpty()) title else "大明书香")
            .setContentText(subText)
            .setContentIntent(openPI)
            .setDeleteIntent(stopPI)
            .setOngoing(playing)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .addAction(Notification.Action.Builder(null, "上一句", mediaPending("prev")).build())
            .addAction(Notification.Action.Builder(null, if (playing) "暂停" else "播放",
                mediaPending(if (playing) "pause" else "play")).build())
            .addAction(Notification.Action.Builder(null, "下一句", mediaPending("next")).build())
            .addAction(Notification.Action.Builder(null, "停止", stopPI).build())

        val mediaStyle = Notification.MediaStyle()
            .setMediaSession(mediaSession?.sessionToken)
            .setShowActionsInCompactView(0, 1, 2)
        val notif = nb.setStyle(mediaStyle).build()

        // 同步 Session 的 metadata 与播放状态
        mediaSession?.let { s ->
            s.setMetadata(MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, chapter)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, progress)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, count * 1000L)
                .build())
            s.setPlaybackState(
                PlaybackState.Builder()
                    .setState(if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
                        idx * 1000L, if (playing) 1f else 0f)
                    .setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE
                        or PlaybackState.ACTION_SKIP_TO_NEXT
                        or PlaybackState.ACTION_SKIP_TO_PREVIOUS or PlaybackState.ACTION_STOP)
                    .build()
            )
        }

        // API 29 and up takes the media playback service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        else startForeground(NOTIF_ID, notif)
    }

    override fun onDestroy() {
        // Releases the session only if stopSelfClean has not already done so.
        mediaSession?.release()
        mediaSession = null
        super.onDestroy()
    }
}
