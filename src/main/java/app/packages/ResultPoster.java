/*
 * Runnable that carries one reply. Kind 5 forwards value as a package event, and every other kind
 * answers a Flutter result with it. target is cast unchecked, so its type must match the kind.
 */
package app.packages;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public final class ResultPoster implements Runnable {
    public final int kind;
    public final Object target;
    public final Object value;

    public ResultPoster(int kind, Object target, Object value) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        // Kind 5 sends the package event value through PackageService target. Kinds 2, 3 and 4
        // answer the result target with value.
        switch (this.kind) {
            case 5:
                ((PackageService) this.target).sendPackageEvent((Map) this.value);
                break;
            // Every kind other than 5 lands here, not just 2, 3 and 4.
            default:
                ((MethodChannel.Result) this.target).success(this.value);
                break;
        }
    }
}
