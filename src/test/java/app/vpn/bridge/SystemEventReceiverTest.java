/*
 * Checks SystemEventReceiver, whose kind selects what a broadcast does to its target. Kind 2
 * updates a VPNHelper's state and status JSON, and kind 3 finishes an activity on its close
 * action. Kind 4 applies proxy settings to sessions on the ORBOT status action, and kind 5 sets a
 * tracker's boolean by group. deliver sends real broadcasts, so IntentFilter matching applies,
 * while direct onReceive calls test intents that have no action.
 */
package app.vpn.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import de.blinkt.openvpn.VPNHelper;
import io.flutter.plugins.urllauncher.WebViewActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import s3.s_2;
import y1.t_2;

@RunWith(RobolectricTestRunner.class)
public class SystemEventReceiverTest {
    private static final String ORBOT = "org.torproject.android.intent.action.STATUS";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Android delivers the intent to the receiver, registered for its action. */
    private void deliver(SystemEventReceiver receiver, Intent intent) {
        // The receiver is registered only for this intent's action and unregistered afterwards, so
        // the same receiver can be delivered to again.
        app.registerReceiver(receiver, new IntentFilter(intent.getAction()), android.content.Context.RECEIVER_EXPORTED);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        app.unregisterReceiver(receiver);
    }

    @Test
    public void kind2KeepsTheOpenVpnStateAndStatusJson() {
        VPNHelper helper = new VPNHelper(null);
        SystemEventReceiver receiver = new SystemEventReceiver(2, helper);
        deliver(receiver, new Intent("connectionState").putExtra("state", "CONNECTED").putExtra("duration", "00:01:02")
                .putExtra("lastPacketReceive", "3").putExtra("byteIn", "10 kB").putExtra("byteOut", "2 kB"));
        assertEquals("CONNECTED", helper.state);
        // The JSON keys come in this order, taken from duration, lastPacketReceive, byteIn and
        // byteOut.
        assertEquals("{\"connected_on\":\"00:01:02\",\"last_packet_receive\":\"3\",\"byte_in\":\"10 kB\",\"byte_out\":\"2 kB\"}", helper.j.toString());

        // Without a state extra the previous state stays, and the absent statistics fall back to
        // 00:00:00, 0 and a single space.
        deliver(receiver, new Intent("connectionState"));
        assertEquals("CONNECTED", helper.state);
        assertEquals("{\"connected_on\":\"00:00:00\",\"last_packet_receive\":\"0\",\"byte_in\":\" \",\"byte_out\":\" \"}", helper.j.toString());
    }

    @Test
    public void kind3FinishesTheWebViewOnlyOnCloseAction() {
        Activity webView = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        SystemEventReceiver receiver = new SystemEventReceiver(3, webView);
        // An intent without an action is ignored.
        receiver.onReceive(app, new Intent());
        deliver(receiver, new Intent("other action"));
        // Only the exact "close action" finishes the activity.
        assertFalse(webView.isFinishing());
        deliver(receiver, new Intent("close action"));
        assertTrue(webView.isFinishing());
    }

    @Test
    public void kind4SetsOrbotsProxyOnEachSessionWhenOn() {
        t_2 orbot = t_2.v();
        s_2 session = new s_2();
        orbot.k.add(session);
        // A runnable is posted with a 10-second delay so the test can see whether it gets removed.
        session.a.i.postDelayed(session.a.v, 10_000);
        SystemEventReceiver receiver = new SystemEventReceiver(4, orbot);

        // STARTING and STARTS_DISABLED set no proxy and leave the delayed runnable pending; the
        // disabled status also logs a VpnStatus message.
        deliver(receiver, new Intent(ORBOT).putExtra("org.torproject.android.intent.extra.STATUS", "STARTING"));
        deliver(receiver, new Intent(ORBOT).putExtra("org.torproject.android.intent.extra.STATUS", "STARTS_DISABLED"));
        assertNull(session.a.proxyHost);
        assertTrue(session.a.i.hasCallbacks(session.a.v));
        assertTrue(ShadowLog.getLogsForTag("VpnStatus").stream().anyMatch(log -> log.msg.startsWith("Orbot integration for external applications is disabled")));

        deliver(receiver, new Intent(ORBOT).putExtra("org.torproject.android.intent.extra.STATUS", "ON")
                .putExtra("org.torproject.android.intent.extra.SOCKS_PROXY_HOST", ""));
        assertEquals(3, session.a.proxyType);
        assertEquals("127.0.0.1", session.a.proxyHost);
        assertEquals("9050", session.a.proxyPort);
        assertFalse(session.a.proxyAuth);
        assertFalse(session.a.i.hasCallbacks(session.a.v));
        assertEquals(session, orbot.handedOn.get(0));

        deliver(receiver, new Intent(ORBOT).putExtra("org.torproject.android.intent.extra.STATUS", "ON")
                .putExtra("org.torproject.android.intent.extra.SOCKS_PROXY_HOST", "10.0.0.9")
                .putExtra("org.torproject.android.intent.extra.SOCKS_PROXY_PORT", 9150));
        // A given host and an int port extra override the defaults, and the port is stored as the
        // string "9150".
        assertEquals("10.0.0.9", session.a.proxyHost);
        assertEquals("9150", session.a.proxyPort);
    }

    private Boolean stateAfter(int group, String action) {
        w1.a_2 tracker = new w1.a_2(group);
        if (action == null) {
            // A null action calls onReceive directly with an empty intent, bypassing filter
            // matching.
            new SystemEventReceiver(5, tracker).onReceive(app, new Intent());
        } else {
            deliver(new SystemEventReceiver(5, tracker), new Intent(action));
        }
        return tracker.state;
    }

    @Test
    public void kind5AndAboveSetTheConstraintOfTheTrackersGroup() {
        // Group 0 reacts to power and charging actions, group 1 to battery okay and low, and group
        // 2 to storage ok and low; connected, charging, okay and ok give true, and their opposites
        // give false.
        assertEquals(true, stateAfter(0, Intent.ACTION_POWER_CONNECTED));
        assertEquals(false, stateAfter(0, Intent.ACTION_POWER_DISCONNECTED));
        assertEquals(true, stateAfter(0, "android.os.action.CHARGING"));
        assertEquals(false, stateAfter(0, "android.os.action.DISCHARGING"));
        // An action that belongs to another group leaves the state null, as does an intent with no
        // action.
        assertNull(stateAfter(0, Intent.ACTION_BATTERY_LOW));
        assertEquals(true, stateAfter(1, Intent.ACTION_BATTERY_OKAY));
        assertEquals(false, stateAfter(1, Intent.ACTION_BATTERY_LOW));
        assertNull(stateAfter(1, Intent.ACTION_POWER_CONNECTED));
        assertEquals(true, stateAfter(2, Intent.ACTION_DEVICE_STORAGE_OK));
        assertEquals(false, stateAfter(2, Intent.ACTION_DEVICE_STORAGE_LOW));
        assertNull(stateAfter(2, Intent.ACTION_BATTERY_OKAY));
        assertNull(stateAfter(0, null));
    }
}
