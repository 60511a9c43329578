package app.vpn.bridge;

import android.net.TrafficStats;

import com.alnotra.nurichinavpn.MainActivity;

import k3.i_2;

import l4.o_2;
import l4.p_2;
import l4.q_2;

import u4.c_2;

import v4.r_2;

public final class TrafficChannelHandler implements p_2 {
    public final int handlerKind;

    public final MainActivity activity;

    public TrafficChannelHandler(MainActivity mainActivity, int handlerKind) {
        this.handlerKind = handlerKind;
        this.activity = mainActivity;
    }

    @Override
    public final void onMethodCall(o_2 methodCall, q_2 result) {
        // handlerKind 0 answers only getTrafficStats and moveToBackground. Any other value hands
        // every call to MainActivity.handleMethodCall.
        switch (handlerKind) {
            case 0:
                switch (methodCall.a) {
                    case "getTrafficStats":
                        ((i_2) result).c(r_2.W(new c_2("rx", TrafficStats.getTotalRxBytes()), new c_2("tx", TrafficStats.getTotalTxBytes())));
                        break;
                    case "moveToBackground":
                        // Passing true lets the task move back even when this activity is not its
                        // root. The activity is not finished.
                        this.activity.moveTaskToBack(true);
                        ((i_2) result).c(Boolean.valueOf(true));
                        break;
                    default:
                        ((i_2) result).a();
                        break;
                }
                break;
            default:
                MainActivity.handleMethodCall(this.activity, methodCall, (i_2) result);
                break;
        }
    }
}
