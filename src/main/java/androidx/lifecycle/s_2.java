package androidx.lifecycle;

import io.flutter.plugin.common.MethodChannel;

public final class s_2 implements Runnable {
    public final int kind;
    public final Object a;

    public s_2(int kind, Object a) {
        this.kind = kind;
        this.a = a;
    }

    @Override
    public final void run() {
        // Kind 7 answers a failed package lookup on the result a.
        ((MethodChannel.Result) this.a).error("NOT_FOUND", "Package not found", null);
    }
}
