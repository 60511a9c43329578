/*
 * Runs the device-wide tunnel as a foreground VpnService. Each start command reads the proxy and
 * app-filter extras, posts the ongoing notification and builds a tun interface that routes all
 * IPv4 traffic through it. On Android 10 and later it also sets an HTTP proxy, then applies the
 * per-app mode and replaces any live interface. A "stop" action, revoked permission and
 * destruction all end in stopVpn, which broadcasts TUN_CLOSED, closes the interface and removes
 * the notification. onDestroy then also broadcasts VPN_DISCONNECTED, one of the actions
 * MainActivity's receiver listens for.
 */
package com.alnotra.nurichinavpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ProxyInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat

class MihomoVpnService : VpnService() {

    private val TAG = "MihomoVpnService"
    private var tunInterface: ParcelFileDescriptor? = null
    /**
     * Raw descriptor of tunInterface, and -1 whenever no interface is open.
     */
    private var tunFd: Int = -1
    private val CHANNEL_ID = "mihomo_vpn_channel"
    private val NOTIFICATION_ID = 1

    override fun onCreate() {
        super.onCreate()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "SuperVPN Service",
                NotificationManager.IMPORTANCE_LOW
            )
            channel.description = "Notification channel for VPN service"
            channel.setShowBadge(false)
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE

            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
            Log.d(TAG, "Notification channel created: $CHANNEL_ID")
        }
        Log.d(TAG, "========================================")
        Log.d(TAG, "⭐ MihomoVpnService onCreate() called")
        Log.d(TAG, "========================================")
    }

    override fun onDestroy() {
        Log.d(TAG, "Service destroying")
        stopVpn()
        // Sent after stopVpn, so listeners see TUN_CLOSED before VPN_DISCONNECTED.
        sendBroadcast(Intent("com.alnotra.nurichinavpn.VPN_DISCONNECTED"))
        Log.d(TAG, "📡 VPN_DISCONNECTED broadcast sent")
        super.onDestroy()
    }

    override fun onRevoke() {
        // The system calls this when the user withdraws VPN consent or another VPN takes over; the
        // tunnel is torn down the same way as on a stop.
        Log.d(TAG, "VPN permission revoked")
        stopVpn()
        super.onRevoke()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "========================================")
        Log.d(TAG, "⭐ onStartCommand called")
        Log.d(TAG, "   Intent: $intent")
        Log.d(TAG, "   Action: ${intent?.action}")
        Log.d(TAG, "========================================")

        // Handle STOP action
        if (intent?.action == "stop") {
            // The stop path returns before any extras are read, so it never builds a tunnel;
            // START_NOT_STICKY keeps the system from restarting the service after it stops.
            Log.d(TAG, "Received STOP action")
            stopVpn()
            return START_NOT_STICKY
        }

        // Extract parameters
        val proxyHost = intent?.getStringExtra("proxy_host") ?: "127.0.0.1"
        val proxyPort = intent?.getIntExtra("proxy_port", 7890) ?: 7890
        val selectedApps = intent?.getStringArrayListExtra("selected_apps") ?: arrayListOf()
        val mode = intent?.getStringExtra("mode") ?: "global"

        Log.d(TAG, "⭐ Starting VPN with params:")
        Log.d(TAG, "   - Host: $proxyHost")
        Log.d(TAG, "   - Port: $proxyPort")
        Log.d(TAG, "   - Mode: $mode")
        Log.d(TAG, "   - Apps: ${selectedApps.size}")

        try {
            // Show foreground notification
            showForegroundNotification()

            val builder = Builder()
                .setSession("Skylark")
                .setMtu(1500)
                .addAddress("172.19.0.1", 30)
                .addRoute("0.0.0.0", 0) // Route all traffic
                .addDnsServer("8.8.8.8")
                .addDnsServer("1.1.1.1")
                .setBlocking(false)

            // Set HTTP proxy
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Apps that honour the system proxy send their HTTP traffic through
                // proxyHost:proxyPort; below Android 10 no proxy is set.
                builder.setHttpProxy(ProxyInfo.buildDirectProxy(proxyHost, proxyPort))
                Log.d(TAG, "HTTP Proxy configured: $proxyHost:$proxyPort")
            }

            // Apply per-app filtering based on mode
            applyAppFilter(builder, selectedApps, mode)

            // Configure intent to reopen app
            val intent = Intent(this, MainActivity::class.java)
            val pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            builder.setConfigureIntent(pendingIntent)

            // Establish VPN interface. A new start replaces a live tunnel, whose interface is
            // closed once the new one is made.
            tunInterface = builder.establish().also { tunInterface?.close() }

            // establish returns null when VPN consent is missing, for example when prepare was
            // never accepted.
            if (tunInterface == null) {
                Log.e(TAG, "❌ Failed to establish VPN interface")
                stopSelf()
                return START_STICKY
            }

            tunFd = tunInterface!!.fd
            Log.d(TAG, "✅ VPN established successfully")
            Log.d(TAG, "   - TUN FD: $tunFd")
            Log.d(TAG, "   - Mode: $mode")
            Log.d(TAG, "   - Apps: ${selectedApps.size}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to establish VPN", e)
            stopVpn()
        }

        return START_STICKY
    }

    /**
     * Apply per-app filtering based on mode
     */
    private fun applyAppFilter(builder: Builder, selectedApps: ArrayList<String>, mode: String) {
        // A mode string that matches no branch adds no rules, so every app, this one included,
        // goes through the tunnel. Include mode with an empty list likewise adds nothing and has
        // the same result. This app is never put on the allowed list, so in include mode its own
        // traffic stays outside the tunnel.
        try {
            when (mode) {
                "global" -> {
                    // Global mode: Route all apps except our own
                    builder.addDisallowedApplication(packageName)
                    Log.d(TAG, "✅ Global mode: all apps except self")
                }

                "include" -> {
                    // Include mode: Only route selected apps
                    if (selectedApps.isNotEmpty()) {
                        for (packageName in selectedApps) {
                            if (packageName != this@MihomoVpnService.packageName) {
                                // Each package is tried on its own, so a name the builder rejects,
                                // such as one that is not installed, is logged and skipped without
                                // stopping the others.
                                try {
                                    builder.addAllowedApplication(packageName)
                                    Log.d(TAG, "✅ Allowed app: $packageName")
                                } catch (e: Exception) {
                                    Log.e(TAG, "❌ Failed to allow app: $packageName", e)
                                }
                            }
                        }
                    }
                }

                "exclude" -> {
                    // Exclude mode: Route all apps except selected ones
                    builder.addDisallowedApplication(packageName) // Always exclude self

                    for (packageName in selectedApps) {
                        // Same per-package handling as include mode: one bad name does not stop
                        // the rest of the list.
                        try {
                            builder.addDisallowedApplication(packageName)
                            Log.d(TAG, "✅ Excluded app: $packageName")
                        } catch (e: Exception) {
                            Log.e(TAG, "❌ Failed to exclude app: $packageName", e)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error configuring app filtering", e)
        }
    }

    private fun showForegroundNotification() {

        val intent = Intent(this, MainActivity::class.java)

        // FLAG_IMMUTABLE meets Android 12's rule that each PendingIntent declares its mutability,
        // and UPDATE_CURRENT refreshes an existing one that has the same request code.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            flags
        )

        // STOP action intent
        val stopIntent = Intent(this, MihomoVpnService::class.java).apply {
            action = "stop"
        }

        // Request code 1 keeps this separate from the open-app intent; tapping Disconnect delivers
        // the stop action to onStartCommand.
        val stopPendingIntent = PendingIntent.getService(
            this,
            1,
            stopIntent,
            flags
        )

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Skylark")
            .setContentText("VPN is active and connected")
            .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
            .setColor(Color.WHITE)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .setShowWhen(false)
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Disconnect",
                stopPendingIntent
            )

        // On Android 12 and later the notification appears at once instead of after the system's
        // usual delay for foreground services.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(
                NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE
            )
        }

        val notification = builder.build()

        // NOTIFICATION_ID stays the same across starts, so a repeated start updates the single
        // notification instead of adding another.
        startForeground(NOTIFICATION_ID, notification)

        Log.d(TAG, "Notification displayed")
    }

    private fun stopVpn() {
        try {
            // TUN_CLOSED goes out before the interface closes. When stopSelf leads to onDestroy,
            // stopVpn runs a second time and sends TUN_CLOSED again before VPN_DISCONNECTED; that
            // second pass finds tunInterface already null.
            sendBroadcast(Intent("com.alnotra.nurichinavpn.TUN_CLOSED"))
            tunInterface?.close()
            tunInterface = null
            tunFd = -1
            // Passing true also removes the ongoing notification.
            stopForeground(true)
            stopSelf()
            Log.d(TAG, "✅ VPN stopped successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping VPN", e)
        }
    }
}
