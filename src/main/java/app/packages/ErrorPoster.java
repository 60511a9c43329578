/*
 * Runnable that reports a caught exception to a Flutter method-channel result as an error whose
 * code depends on kind. The package coroutines post it to their service's handler, so the reply is
 * sent on that handler's thread.
 */
package app.packages;

import io.flutter.plugin.common.MethodChannel;

public final class ErrorPoster implements Runnable {
    public final MethodChannel.Result result;

    public ErrorPoster(MethodChannel.Result callback, Exception exc, int kind) {
        this.kind = kind;
        this.result = callback;
        this.exception = exc;
    }

    @Override
    public final void run() {
        // Kind 0 comes from the list coroutine, 1 from the map fetch and 2 from the permissions
        // lookup. Any kind other than 0 or 1 gives ERR_PERMS, and every branch passes null
        // details.
        switch (this.kind) {
            case 0:
                this.result.error("ERR_LIST", this.exception.getMessage(), null);
                return;
            case 1:
                this.result.error("ERR_GET", this.exception.getMessage(), null);
                return;
            default:
                this.result.error("ERR_PERMS", this.exception.getMessage(), null);
                return;
        }
    }

    public final int kind;
    public final Exception exception;
}
