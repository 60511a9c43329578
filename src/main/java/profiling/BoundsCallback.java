/*
 * Callbacks for a compressed-profile diagnostic and for a numbered result with an accompanying
 * object.
 */
package profiling;

/** Reports the outcome of a profile installation. */
public interface BoundsCallback {
    void logCompressedProfile();

    void reportResult(int i, Object obj);
}
