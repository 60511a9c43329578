/*
 * Checks MultiRoleHelper, whose first constructor argument, kind, selects its role. The tests
 * cover row counting, config writing, transport naming, list bounds, profile result reporting,
 * event-stream cancelling, UUID caching and toString. Each test builds the helper with the kind
 * and target its role needs, then reads the effect through that target, Android shadows or the
 * log.
 */
package app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import androidx.profileinstaller.ProfileInstallReceiver;
import channel.EventSinkImpl;
import com.alnotra.nurichinavpn.DartSide;
import events.EventStreamHolder;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import listlayout.ListLayoutManager;
import listlayout.ListLayoutParams;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class MultiRoleHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void countRowsCountsOnlyFullRows() {
        // Only complete rows count: 5 items in rows of 2 give 2 with one item left over, and 2
        // items in rows of 3 give 0.
        assertEquals(2, MultiRoleHelper.countRows(5, 2));
        assertEquals(0, MultiRoleHelper.countRows(2, 3));
        assertEquals(0, MultiRoleHelper.countRows(0, 2));
    }

    @Test
    public void configWriterStoresPathsAndWritesValuesBeforeBlocks() {
        // Kind 8 writes into a ConfigNode that it keeps in target.
        MultiRoleHelper writer = new MultiRoleHelper(8);
        writer.putValue("a.b.c", "old");
        writer.putValue("top", "x");
        // Putting a.b.c again replaces its value but keeps its first position.
        writer.putValue("a.b.c", "new");
        // Dotted keys create nested blocks, so a.on lands in block a next to block b.
        writer.putBoolean("a.on", true);
        // Booleans are written as "1" and "0".
        writer.putBoolean("off", false);
        // Quotes and backslashes are each escaped with a backslash.
        writer.putValue("quote", "a\"b\\");
        // A null value writes the key followed by a bare =.
        writer.putValue("bare", null);
        // Keys that contain a space or = are dropped.
        writer.putValue("bad key", "dropped");
        writer.putValue("bad=key", "dropped");
        StringBuilder out = new StringBuilder();
        MultiRoleHelper.appendNode((config.ConfigNode) writer.target, out);
        // Each block writes its values first and then its child blocks, each in insertion order,
        // so top, off, quote and bare come before block a even though a.b.c was put first.
        assertEquals("top=\"x\"\noff=\"0\"\nquote=\"a\\\"b\\\\\"\nbare=\n"
                + "a {\non=\"1\"\nb {\nc=\"new\"\n}\n}\n", out.toString());
    }

    @Test
    public void transportNamesFollowTheCapabilities() {
        // Null capabilities, and capabilities lacking the internet capability, both give ["none"]
        // whatever transports they have.
        assertEquals(Arrays.asList("none"), MultiRoleHelper.getTransportNames(null));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        assertEquals(Arrays.asList("none"), MultiRoleHelper.getTransportNames(caps));
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        // With internet present, each transport is named: wifi, vpn, and mobile for cellular.
        assertEquals(Arrays.asList("wifi", "vpn", "mobile"), MultiRoleHelper.getTransportNames(caps));

        NetworkCapabilities other = ShadowNetworkCapabilities.newInstance();
        shadowOf(other).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(other).addTransportType(NetworkCapabilities.TRANSPORT_USB);
        // Any transport outside those three is named other.
        assertEquals(Arrays.asList("other"), MultiRoleHelper.getTransportNames(other));
    }

    /**
     * Lays out a child between left and right, with equal margins and insets on both sides.
     */
    private static View child(ViewGroup parent, int left, int right, int margin, int inset) {
        View view = new View(parent.getContext());
        ListLayoutParams params = new ListLayoutParams(right - left, 10);
        params.leftMargin = margin;
        params.rightMargin = margin;
        params.insets.set(inset, 0, inset, 0);
        parent.addView(view, params);
        view.layout(left, 0, right, 10);
        return view;
    }

    @Test
    public void boundsCallbackMeasuresChildrenOutsideInsetsAndMargins() {
        ViewGroup parent = new ViewGroup(app) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
            }
        };
        View first = child(parent, 10, 40, 2, 3);
        child(parent, 50, 70, 1, 0);
        // Kind 5 answers LayoutCallback through a ListLayoutManager.
        MultiRoleHelper bounds = new MultiRoleHelper(5, new ListLayoutManager(parent, 100));
        assertEquals(2, bounds.getChildCount());
        assertSame(first, bounds.getChildAt(0));
        // left is 10 minus inset 3 minus margin 2, which is 5; right is 40 plus 3 plus 2, which is
        // 45.
        assertEquals(5, bounds.getViewLeft(first));
        assertEquals(45, bounds.getViewRight(first));
        // Free space is totalSpace minus usedSpace: the first child takes 30+6+4 = 40 and the
        // second 20+0+2 = 22, so 100 − 62 = 38.
        assertEquals(100 - 40 - 22, bounds.getFreeSpace());
        // With a total of 60 the result is −2, since nothing clamps it at zero.
        assertEquals(60 - 40 - 22, new MultiRoleHelper(5, new ListLayoutManager(parent, 60)).getFreeSpace());
    }

    @Test
    public void reportResultSetsTheReceiversResultCodeAndLogs() {
        IOException failure = new IOException("disk");
        app.registerReceiver(new ProfileInstallReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Kind 2 wraps the receiver that is running, so reportResult can set that
                // receiver's ordered-broadcast result code.
                MultiRoleHelper helper = new MultiRoleHelper(2, this);
                helper.logCompressedProfile();
                helper.reportResult(7, failure);
            }
        }, new IntentFilter("test.INSTALL_PROFILE"), Context.RECEIVER_EXPORTED);
        int[] code = {0};
        // In an ordered broadcast the final receiver runs last and reads the code the helper set.
        app.sendOrderedBroadcast(new Intent("test.INSTALL_PROFILE"), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                code[0] = getResultCode();
            }
        }, null, 0, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, code[0]);
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ProfileInstaller")) {
            lines.add(item.type + " " + item.msg + " " + item.throwable);
        }
        // Log priorities 3 and 6 are DEBUG and ERROR; result 7 is logged as RESULT_IO_EXCEPTION
        // with the failure attached.
        assertEquals(Arrays.asList("3 DIAGNOSTIC_PROFILE_IS_COMPRESSED null", "6 RESULT_IO_EXCEPTION " + failure), lines);
    }

    @Test
    public void streamCancelEndsTheLiveStreamOnce() throws Exception {
        BinaryMessenger messenger = new BinaryMessenger();
        DartSide dart = new DartSide(messenger);
        // Kind 6 acts as a stream handler that keeps the current sink in an EventStreamHolder.
        MultiRoleHelper stream = new MultiRoleHelper(6, new EventStreamHolder());
        new EventChannel(messenger, "profile/events").setStreamHandler(stream);
        dart.call("profile/events", "listen", null);
        EventSinkImpl first = ((EventStreamHolder) stream.target).sink;
        // Listening again replaces the sink: cancelling the replaced one sends nothing.
        dart.call("profile/events", "listen", null);
        assertTrue(first.isCancelled.get());
        assertTrue(dart.events.isEmpty());
        // Only the first cancel ends the live stream and sends the single "profile/events null"
        // event; the second cancel adds nothing.
        stream.onCancel(null);
        stream.onCancel(null);
        assertEquals(Arrays.asList("profile/events null"), dart.events);
    }

    @Test
    public void uuidCacheToStringAndDefaultHelper() {
        UUID one = UUID.randomUUID();
        MultiRoleHelper cached = MultiRoleHelper.getForUuid(one);
        // The same UUID returns the cached helper, while a different UUID gets another helper.
        assertSame(cached, MultiRoleHelper.getForUuid(one));
        assertNotSame(cached, MultiRoleHelper.getForUuid(UUID.randomUUID()));
        assertNotSame(cached, MultiRoleHelper.getForUuid(one));

        // Kind 1 shows its string target in angle brackets, and kind 0 falls back to
        // Object.toString.
        assertEquals("<work>", new MultiRoleHelper(1, "work").toString());
        assertTrue(new MultiRoleHelper(0).toString().startsWith("app.profile.MultiRoleHelper@"));
        // The shared default helper has kind 0 and an AtomicBoolean target that starts false.
        assertEquals(0, SharedHelpers.defaultHelper.kind);
        assertFalse(((AtomicBoolean) SharedHelpers.defaultHelper.target).get());
    }
}
