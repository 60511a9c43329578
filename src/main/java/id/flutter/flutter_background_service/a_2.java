package id.flutter.flutter_background_service;

import app.packages.PackageService;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public final class a_2 implements Runnable {
    public final int kind;
    public final Object a;
    public final Object b;

    public a_2(int kind, Object a, Object b) {
        this.kind = kind;
        this.a = a;
        this.b = b;
    }

    @Override
    public final void run() {
        // Kind 5 sends the package event b through PackageService a. Kinds 2, 3 and 4 answer the
        // result a with b.
        switch (this.kind) {
            case 5:
                ((PackageService) this.a).sendPackageEvent((Map) this.b);
                break;
            default:
                ((MethodChannel.Result) this.a).success(this.b);
                break;
        }
    }
}
