/*
 * Hosts the Flutter UI and connects it to native VPN control. onCreate opens two event channels
 * and keeps their sinks in fields for later pushes, and it hands a method channel to
 * TrafficChannelHandler. The companion's handleMethodCall answers named calls: it starts or stops
 * MihomoVpnService through intent extras, checks permissions and network state, or lists installed
 * apps. A VPN permission request parks its Result in pendingResult until onActivityResult answers
 * it. Broadcasts from the service reach a SystemEventReceiver, which is registered each time Dart
 * listens on the events channel and unregistered in onDestroy.
 */
package com.alnotra.nurichinavpn

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.util.Log
import de.blinkt.openvpn.VPNHelper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.ArrayList
import app.vpn.bridge.SystemEventReceiver
import app.vpn.bridge.TrafficChannelHandler
import vpnstate.VpnPendingState

class MainActivity : FlutterActivity() {
    /**
     * Channel names must match the names the Dart side opens character for character, or calls and
     * events never connect.
     */
    private val CHANNEL = "com.alnotra.nurichinavpn/mihomo"
    private val TAG = "MainActivity"
    private val EVENT_CHANNEL = "com.alnotra.nurichinavpn/vpn_events"
    private val TRAFFIC_CHANNEL = "com.alnotra.nurichinavpn/traffic"
    private var eventSink: EventChannel.EventSink? = null
    @JvmField var trafficSink: EventChannel.EventSink? = null

    /**
     * Holds the Result of a requestVpnPermission call while the system consent screen is open;
     * onActivityResult answers it and clears it.
     */
    private var pendingResult: MethodChannel.Result? = null
    private val VPN_REQUEST_CODE = 100

    @SuppressLint("LogNotTimber")
    override fun onDestroy() {
        Log.d(TAG, "🔴 onDestroy: isFinishing=$isFinishing / isTaskRoot=$isTaskRoot")

        // The tunnel is stopped only when the activity is really finishing and is the root of its
        // task, so rotation or any other recreation leaves the VPN running.
        if (isFinishing && isTaskRoot) {
            val stopMihomoIntent =
                Intent(this, MihomoVpnService::class.java).apply {
                    action = "stop"
                }

            // Each stop step has its own try, so a failure in the first still lets the second run.
            try {
                startService(stopMihomoIntent)
            } catch (e: Exception) {
                // Ignored
            }

            try {
                // Sends a disconnect action from another package's namespace, so any receiver of
                // that action is asked to drop its connection as well.
                val disconnectIntent = Intent("org.strongswan.android.action.DISCONNECT")
                sendBroadcast(disconnectIntent)
            } catch (e: Exception) {
                // Ignored
            }
        }

        // ✅ Unregister VPN broadcast receiver
        vpnReceiver?.let {
            try {
                unregisterReceiver(it)
                Log.d(TAG, "✅ VPN BroadcastReceiver unregistered")
            } catch (e: Exception) {
                Log.w(TAG, "Receiver already unregistered")
            }
        }

        vpnReceiver = null
        // Sends a final null event to any Dart listener that is still attached before the activity
        // goes.
        eventSink?.success(null)
        super.onDestroy()
    }
    private val MANAGE_UNKNOWN_APP_SOURCES = "android.settings.MANAGE_UNKNOWN_APP_SOURCES"

    /**
     * Set to "mihomo" when startMihomo launches the service, and cleared by stopMihomo only while
     * it still holds that value.
     */
    private var activeMode: String? = null

    private var vpnReceiver: SystemEventReceiver? = null
    @SuppressLint("LogNotTimber")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 24: resume the pending VPNHelper connection once permission is granted
        if (requestCode == 24) {
            if (resultCode == RESULT_OK) {
                // Copies the saved connection details back onto VPNHelper's static fields before
                // preparing. If prepare returns an intent, the consent screen is shown again with
                // request code 1; if it returns null, consent already exists and the flow goes on
                // through helper.b().
                val helper = VpnPendingState.vpnHelper
                VPNHelper.m = VpnPendingState.config
                val activity: Activity = helper.i
                val vpnmanager: Intent? = VpnService.prepare(activity)
                VPNHelper.o = VpnPendingState.username
                VPNHelper.p = VpnPendingState.password
                VPNHelper.q = VpnPendingState.name
                VPNHelper.r = VpnPendingState.bypassPackages
                if (vpnmanager != null) {
                    activity.startActivityForResult(vpnmanager, 1)
                } else {
                    helper.b()
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)

        // Answers the parked requestVpnPermission call with true only when the user accepted the
        // consent screen and false on cancel; clearing the field keeps a later result from
        // answering twice.
        if (requestCode == VPN_REQUEST_CODE) {
            pendingResult?.success(resultCode == RESULT_OK)
            pendingResult = null
        }
    }

    @SuppressLint("LogNotTimber")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val eventChannel =
            EventChannel(flutterEngine!!.dartExecutor.binaryMessenger, EVENT_CHANNEL)
                eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    eventSink = events
                    // Each listen registers the receiver anew in place of the earlier one, so
                    // broadcasts always have a live sink to forward to.
                    registerVpnReceiver()
                }
                override fun onCancel(arguments: Any?) {
                    eventSink = null
                }
            })
        val trafficChannel = EventChannel(
            flutterEngine!!.dartExecutor.binaryMessenger,
            TRAFFIC_CHANNEL
        )

        trafficChannel.setStreamHandler(object : EventChannel.StreamHandler {

            override fun onListen(
                arguments: Any?,
                events: EventChannel.EventSink?
            ) {
                trafficSink = events
            }

            override fun onCancel(arguments: Any?) {
                trafficSink = null
            }
        })
        // Calls on the main channel go through TrafficChannelHandler; any name that
        // handleMethodCall does not match is passed on to another TrafficChannelHandler at its
        // end.
        val mainChannel = MethodChannel(this.flutterEngine!!.dartExecutor.binaryMessenger,CHANNEL )
        mainChannel.setMethodCallHandler(TrafficChannelHandler(this, 1))
    }

    companion object {
        @JvmStatic
        fun handleMethodCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) = with(activity) {

            when (call.method) {
                "startMihomo" -> {
                    val proxyHost = call.argument<String>("proxyHost") ?: "127.0.0.1"
                    val proxyPort = call.argument<Int>("proxyPort") ?: 7890
                    val selectedApps = call.argument<List<String>>("selectedApps") ?: emptyList()
                    val mode = call.argument<String>("mode") ?: "global"

                    Log.d(TAG, "========================================")
                    Log.d(TAG, "⭐ startMihomo called")
                    Log.d(TAG, "   - Host: $proxyHost")
                    Log.d(TAG, "   - Port: $proxyPort")
                    Log.d(TAG, "   - Mode: $mode")
                    Log.d(TAG, "========================================")

                    val intent = Intent(this, MihomoVpnService::class.java).apply {
                        putExtra("proxy_host", proxyHost)
                        putExtra("proxy_port", proxyPort)
                        putStringArrayListExtra("selected_apps", ArrayList(selectedApps))
                        putExtra("mode", mode)
                    }

                    activeMode = "mihomo"

                    try {
                        // On Android 8 and later the service is started as a foreground service,
                        // which obliges it to call startForeground soon; MihomoVpnService does so
                        // at the top of onStartCommand.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(intent)
                            Log.d(TAG, "✅ startForegroundService() called")
                        } else {
                            startService(intent)
                            Log.d(TAG, "✅ startService() called")
                        }
                        // Success here means only that the start request was accepted; whether the
                        // tunnel came up is reported later through the event broadcasts.
                        result.success(true)
                    } catch (e: Exception) {
                        Log.e(TAG, "❌ Failed to start service", e)
                        result.error("START_FAILED", e.message, null)
                    }
                }

                "checkInstallPermission" -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (!packageManager.canRequestPackageInstalls()) {
                            // ಪರ್ಮಿಷನ್ ಇಲ್ಲ ಅಂದ್ರೆ Flutter ಲೇಯರ್ ಗೆ ಫಾಲ್ಸ್ ರಿಟರ್ನ್ ಮಾಡಿ
                            result.success(false)
                        } else {
                            // ಪರ್ಮಿಷನ್ ಇದ್ದರೆ ಟ್ರೂ ರಿಟರ್ನ್ ಮಾಡಿ
                            result.success(true)
                        }
                    } else {
                        // Android 7.x ನಿಂದ ಕೆಳಗಿನ ವರ್ಷನ್ ಗಳಿಗೆ ಸ್ವತಃ ಅನುಮತಿ ಇರುತ್ತದೆ
                        result.success(true)
                    }
                }

                "openInstallUnknownAppsSettings" -> {
                    // Opens the unknown-sources settings screen for this package and returns null
                    // at once, without waiting for the user's choice.
                    val intent = Intent(MANAGE_UNKNOWN_APP_SOURCES).apply {
                        data = Uri.parse("package:$packageName")
                    }
                    startActivity(intent)
                    result.success(null)
                }

                "stopMihomo" -> {
                    // The stop action arrives as an ordinary start command, and the service's
                    // onStartCommand recognises it before reading any parameters.
                    val intent = Intent(this, MihomoVpnService::class.java).apply {
                        action = "stop"
                    }
                    startService(intent)
                    if (activeMode == "mihomo") {
                        activeMode = null
                    }

                    result.success(true)
                }

                "getNativeLibDir" -> {
                    result.success(applicationInfo.nativeLibraryDir)
                }

                "checkVpnActive" -> {

                    // Reports true only when the current default network carries VPN transport;
                    // when there is no active network the capabilities are null, which gives
                    // false.
                    val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

                    val activeNetwork = cm.activeNetwork
                    val caps = cm.getNetworkCapabilities(activeNetwork)

                    val isVpn =
                        caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true

                    result.success(isVpn)
                }

                "requestVpnPermission" -> {
                    // prepare returns null when consent is already held, so the call answers true
                    // at once; otherwise the Result waits for onActivityResult.
                    val intent: Intent? = VpnService.prepare(this)
                    if (intent != null) {
                        pendingResult = result
                        startActivityForResult(intent, VPN_REQUEST_CODE)
                    } else {
                        result.success(true)
                    }
                }

                "getInstalledApps" -> {

                    val pm = packageManager

                    // Apps with FLAG_SYSTEM set are left out; each entry carries the package name,
                    // the label and an empty icon string.
                    val apps = pm.getInstalledApplications(PackageManager.GET_META_DATA)
                        .filterNot {
                            (it.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                        }

                    // Entries are sorted by label in plain string order, which is case-sensitive:
                    // "Zeta" comes before "alpha" because 'Z' sorts below 'a'.
                    val list = apps.map {

                        val packageName = it.packageName
                        val appName = pm.getApplicationLabel(it).toString()

                        mapOf(
                            "packageName" to packageName,
                            "appName" to appName,
                            "icon" to ""
                        )
                    }.sortedBy { it["appName"] as String }

                    result.success(list)
                }

                else -> TrafficChannelHandler(activity, 0).onMethodCall(call, result)
            }
        }
    }



    override fun onResume() {
        super.onResume()
        // Creates the foreground-service channel on every resume; creating a channel that already
        // exists does not duplicate it. The service posts to its own channel, which it creates in
        // its onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "vpn_foreground_service",
                "VPN Service",
                android.app.NotificationManager.IMPORTANCE_LOW
            )
            channel.description = "VPN foreground sync service"
            val notificationManager =
                getSystemService(android.app.NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    @SuppressLint("LogNotTimber")
    private fun registerVpnReceiver() {

        // Drops any earlier receiver first, so repeated listens never leave two receivers
        // forwarding the same broadcast.
        vpnReceiver?.let { unregisterReceiver(it) }
        vpnReceiver = SystemEventReceiver(0, this)

        val filter = IntentFilter().apply {
            addAction("com.alnotra.nurichinavpn.TUN_CREATED")
            addAction("com.alnotra.nurichinavpn.TUN_CLOSED")
            addAction("com.alnotra.nurichinavpn.VPN_DISCONNECTED")
        }

        // From Android 13 a receiver registered at runtime must state whether it is exported; a
        // not-exported receiver still gets this app's own broadcasts, such as those
        // MihomoVpnService sends.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            registerReceiver(
                vpnReceiver,
                filter,
                RECEIVER_NOT_EXPORTED
            )

        } else {

            registerReceiver(
                vpnReceiver,
                filter
            )

        }

        Log.d(TAG, "✅ VPN BroadcastReceiver registered")
    }

    override fun onBackPressed() {
        // Back sends the task to the background instead of finishing it, so this path never
        // reaches the stop code in onDestroy.
        moveTaskToBack(true)
    }
}
