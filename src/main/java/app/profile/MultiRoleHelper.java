/*
 * A single class that plays several unrelated roles, chosen by how it is built. It can act as a
 * list-layout measurement callback over a ListLayoutManager, a profile-installer reporter over a
 * ProfileInstallReceiver, an event-stream handler over an EventStreamHolder, a dotted-key config
 * builder over a ConfigNode, or a UUID-keyed cached instance. target is untyped, and each role's
 * methods cast it to the type they need, so calling a method meant for another role throws
 * ClassCastException. Static helpers count rows, serialize a ConfigNode tree and name network
 * transports.
 */
package app.profile;

import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;

import androidx.profileinstaller.ProfileInstallReceiver;
import androidx.work.impl.WorkDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import io.flutter.plugin.common.EventChannel.EventSink;
import channel.EventSinkImpl;
import channel.ReplyTarget;
import io.flutter.plugin.common.EventChannel.StreamHandler;

import profiling.BoundsCallback;

import listlayout.LayoutCallback;
import listlayout.ListLayoutManager;
import listlayout.ListLayoutParams;

import config.ConfigNode;

import support.StreamSubscription;

import events.EventStreamHolder;

import kotlin.jvm.internal.Intrinsics;

public final class MultiRoleHelper implements BoundsCallback, LayoutCallback, StreamHandler {
    /**
     * Only the int constructor and toString branch on kind.
     */
    public final int kind;
    /**
     * The object the current role works on; each role's methods cast it to the type they expect.
     */
    public Object target;

    public MultiRoleHelper(int kind) {
        this.kind = kind;
        // Kind 4 seeds a SparseIntArray, 6 leaves target null, 8 seeds an empty ConfigNode for
        // putValue, and any other kind gets an AtomicBoolean set to false.
        switch (kind) {
            case 4:
                this.target = new SparseIntArray();
                return;
            case 6:
                return;
            case 8:
                this.target = new ConfigNode();
                return;
            default:
                this.target = new AtomicBoolean(false);
                return;
        }
    }

    /**
     * For a positive rowSize this counts only full rows, itemCount / rowSize rounded down. For
     * example, 5 items with rowSize 2 fill rows at items 2 and 4, leave inRow at 1, and return 2.
     * The final term adds nothing in that case, because inRow always ends below rowSize.
     */
    public static int countRows(int itemCount, int rowSize) {
        int rows = 0;
        int inRow = 0;
        for (int index = 0; index < itemCount; index++) {
            inRow++;
            if (inRow == rowSize) {
                rows++;
                inRow = 0;
            } else if (inRow > rowSize) {
                rows++;
                inRow = 1;
            }
        }
        return (inRow + 1 > rowSize ? 1 : 0) + rows;
    }

    /**
     * Writes the node's values as key="value" lines, then each child as a "key { ... }" block.
     */
    public static void appendNode(ConfigNode node, StringBuilder builder) {
        for (Map.Entry entry : (Set<Map.Entry>) node.values.entrySet()) {
            builder.append((String) entry.getKey());
            builder.append('=');
            // A null value writes just key= with no quotes, which keeps it apart from an empty
            // string written as key="".
            if (entry.getValue() != null) {
                builder.append("\"");
                // Backslashes are doubled before quotes are escaped, so the backslash added before
                // a quote is not doubled again. For example, a"b\ becomes a\"b\\.
                builder.append(((String) entry.getValue()).replace("\\", "\\\\").replace("\"", "\\\""));
                builder.append("\"");
            }
            builder.append('\n');
        }
        for (Map.Entry entry : (Set<Map.Entry>) node.children.entrySet()) {
            builder.append((String) entry.getKey());
            builder.append(" {\n");
            // Children are written after all of the node's own values and recurse to any depth,
            // without indentation.
            appendNode((ConfigNode) entry.getValue(), builder);
            builder.append("}\n");
        }
    }

    @Override
    public final int getChildCount() {
        return ((ListLayoutManager) this.target).childCount();
    }

    @Override
    public final View getChildAt(int index) {
        return ((ListLayoutManager) this.target).childViewAt(index);
    }

    @Override
    public final int getViewLeft(View view) {
        // Outer left edge including decoration insets and margin. For example, left 100, inset 8
        // and margin 4 give 88.
        return (view.getLeft() - ((ListLayoutParams) view.getLayoutParams()).insets.left) - ((ListLayoutParams) view.getLayoutParams()).leftMargin;
    }

    @Override
    public final int getViewRight(View view) {
        // Mirror of getViewLeft: the insets and margin are added beyond the right edge.
        return view.getRight() + ((ListLayoutParams) view.getLayoutParams()).insets.right + ((ListLayoutParams) view.getLayoutParams()).rightMargin;
    }

    @Override
    public final int getFreeSpace() {
        ListLayoutManager listLayoutManager = (ListLayoutManager) this.target;
        // Space left in the manager: its totalSpace minus what usedSpace reports.
        return listLayoutManager.totalSpace - listLayoutManager.usedSpace();
    }

    @Override
    public final void logCompressedProfile() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    @Override
    public final void reportResult(int code, Object data) {
        String str;
        // Code 9 has no name, so it and any other unlisted code fall to the empty string.
        switch (code) {
            case 1:
                str = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                str = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                str = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                str = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                str = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                str = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                str = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                str = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                str = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                str = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
            default:
                str = "";
                break;
        }
        // Only these three results log data, cast to Throwable, at error level. For every other
        // code data is ignored. Unlisted codes log an empty message.
        if (code == 6 || code == 7 || code == 8) {
            Log.e("ProfileInstaller", str, (Throwable) data);
        } else {
            Log.d("ProfileInstaller", str);
        }
        ((ProfileInstallReceiver) this.target).setResultCode(code);
    }

    /**
     * Returns ["none"] for null capabilities or when there is no INTERNET capability. Otherwise
     * the list holds one name per matching transport in a fixed order. For example, a VPN over
     * Wi-Fi gives ["wifi", "vpn"], and WIFI_AWARE also counts as "wifi".
     */
    public static ArrayList getTransportNames(NetworkCapabilities networkCapabilities) {
        ArrayList arrayList = new ArrayList();
        if (networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
                arrayList.add("wifi");
            }
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                arrayList.add("ethernet");
            }
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                arrayList.add("vpn");
            }
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                arrayList.add("mobile");
            }
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                arrayList.add("bluetooth");
            }
            // The satellite transport constant only exists from API 35, so the SDK check guards
            // the call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_SATELLITE)) {
                arrayList.add("satellite");
            }
            // The outer branch already required INTERNET, so any network with none of the listed
            // transports is reported as "other".
            if (arrayList.isEmpty() && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                arrayList.add("other");
            }
            if (arrayList.isEmpty()) {
                arrayList.add("none");
            }
        } else {
            arrayList.add("none");
        }
        return arrayList;
    }

    public final void putBoolean(String key, Boolean bool) {
        String value;
        // Booleans are stored as "1" or "0" through putValue; a null Boolean throws
        // NullPointerException on unboxing.
        if (bool.booleanValue()) {
            value = "1";
        } else {
            value = "0";
        }
        putValue(key, value);
    }

    /**
     * A key that is empty or contains #, braces, =, a quote, a newline, a tab or a space is
     * silently dropped. Dots are allowed and act as path separators. For example, "a.b.c" walks or
     * creates children a and b and sets value c there. String.split discards trailing empty
     * pieces, so "a." sets value a on the root. Repeating a key replaces its earlier value.
     */
    public final void putValue(String key, String value) {
        if (!Pattern.compile("[^#{}=\"\\n\\t ]+").matcher(key).matches()) {
            return;
        }
        String[] split = key.split("\\.");
        // target must be the ConfigNode seeded by kind 8 or passed in directly.
        ConfigNode configNode = (ConfigNode) this.target;
        for (String part : Arrays.copyOfRange(split, 0, split.length - 1)) {
            ConfigNode child = (ConfigNode) configNode.children.get(part);
            if (child == null) {
                child = new ConfigNode();
                configNode.children.put(part, child);
            }
            configNode = child;
        }
        configNode.values.put(split[split.length - 1], value);
    }

    @Override
    public final void onCancel(Object arguments) {
        // The sink is null until onListen has run, in which case cancelling does nothing.
        EventSinkImpl eventSinkImpl = ((EventStreamHolder) this.target).sink;
        if (eventSinkImpl != null) {
            StreamSubscription streamSubscription = eventSinkImpl.currentSubscription;
            // getAndSet makes only the first cancel of a sink count, and the null reply is sent
            // only if this sink is still the subscription's current one. The sink field is left in
            // place afterwards.
            if (!eventSinkImpl.isCancelled.getAndSet(true) && streamSubscription.current.get() == eventSinkImpl) {
                ReplyTarget replyTarget = streamSubscription.reply;
                replyTarget.channel.send(replyTarget.replyId, null);
            }
        }
    }

    @Override
    public final void onListen(Object arguments, EventSink eventSink) {
        ((EventStreamHolder) this.target).sink = (EventSinkImpl) eventSink;
    }

    /**
     * Holds the last instance built by getForUuid.
     */
    public static MultiRoleHelper instance = null;

    public static MultiRoleHelper getForUuid(UUID uuid) {
        MultiRoleHelper multiRoleHelper = instance;
        // The cached instance is reused while its UUID equals the requested one. Asking for A
        // twice returns the same object, while asking for B replaces the cache with a new kind-3
        // instance.
        if (multiRoleHelper == null || !((UUID) multiRoleHelper.target).equals(uuid)) {
            instance = new MultiRoleHelper(3, uuid);
        }
        return instance;
    }

    public MultiRoleHelper(WorkDatabase workDatabase) {
        this.kind = 10;
        // A null database is rejected with an exception before target is set.
        Intrinsics.checkNotNullParameter(workDatabase, "workDatabase");
        this.target = workDatabase;
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 1:
                // Kind 1 expects a String target and wraps it in angle brackets, so "abc" prints
                // as <abc>.
                return "<" + (String) this.target + ">";
            default:
                return super.toString();
        }
    }

    /**
     * Sets target directly, without the per-kind seeding done by the int constructor.
     */
    public MultiRoleHelper(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
