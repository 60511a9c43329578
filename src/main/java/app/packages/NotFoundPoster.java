/*
 * Runnable that, when run, fails the stored result with code NOT_FOUND and a fixed message; result
 * is cast unchecked, so it must hold a MethodChannel.Result.
 */
package app.packages;

import io.flutter.plugin.common.MethodChannel;

public final class NotFoundPoster implements Runnable {
    public final int kind;
    public final Object result;

    public NotFoundPoster(int kind, Object result) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void run() {
        // Kind 7 answers a failed package lookup on the result.
        ((MethodChannel.Result) this.result).error("NOT_FOUND", "Package not found", null);
    }
}
