package xyz.dorroto.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.io.File

/**
 * Runs `dorroto join` in a foreground service and writes its output to a result file.
 *
 * The code is passed only in the intent and removed from it once read.
 */
class JoinService : Service() {

    /**
     * This state is static, so the UI reads it without binding, and it lasts only as long as the
     * process.
     */
    companion object {
        /// Whether a join is under way; cleared once the result file has been written.
        @Volatile var running: Boolean = false

        /// Called on the main thread when a join has finished.
        @Volatile var onDone: (() -> Unit)? = null

        private const val CODE = "code"
        private const val CHANNEL = "join"

        fun resultFile(ctx: Context) = File(ctx.filesDir, "join-result.txt")

        /// The last join's output, if there is one.
        fun result(ctx: Context): String? =
            resultFile(ctx).takeIf { it.isFile }?.readText()

        /**
         * Join with [code]. Returns at once; the output is read back with [result].
         */
        fun start(ctx: Context, code: String) {
            // Set before the service starts, so a check right after `start` already sees a join
            // under way.
            running = true
            // Deleted first, so `result` returns null until this join writes, never the previous
            // join's output.
            resultFile(ctx).delete()
            ctx.startForegroundService(Intent(ctx, JoinService::class.java).putExtra(CODE, code))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The foreground notification comes before everything else, including the code check,
        // because a service started with `startForegroundService` must call `startForeground`
        // promptly.
        val notes = getSystemService(NotificationManager::class.java)
        notes.createNotificationChannel(
            NotificationChannel(CHANNEL, "Join", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_share)
            .setContentTitle("dorroto is joining your organisation")
            .setOngoing(true)
            .build()
        // From API 34 the foreground service type is passed explicitly.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(2, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(2, notification)
        }

        // Without a code there is nothing to join; stop instead of running an empty join.
        val code = intent?.getStringExtra(CODE)
        intent?.removeExtra(CODE)
        if (code == null) {
            // No result file is written in this case.
            running = false
            stopSelf(startId); return START_NOT_STICKY
        }

        // `run` blocks until the process exits, so it runs off the main thread.
        Thread {
            // The code goes in on stdin with `--code-file -`, so it never appears in the
            // arguments.
            val log = DorrotoPaths(
                filesDir, cacheDir, applicationInfo.nativeLibraryDir,
                dns = { Dns.servers(this) },
            ).run(
                stdin = code + "\n",
                args = arrayOf("join", "--code-file", "-"),
            )
            // Write-then-rename, so a reader never sees half a result.
            val file = resultFile(this)
            val tmp = File(file.parentFile, "join-result.tmp")
            tmp.writeText(log)
            tmp.renameTo(file)
            // Cleared only after the rename, so once this is false the result file is in place.
            running = false
            Handler(Looper.getMainLooper()).post { onDone?.invoke() }
            stopSelf(startId)
        }.start()
        // If the process is killed, the service is not restarted.
        return START_NOT_STICKY
    }
}
