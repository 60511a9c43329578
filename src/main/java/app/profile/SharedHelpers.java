/*
 * Holds one shared kind-0 MultiRoleHelper whose target starts as an AtomicBoolean set to false.
 */
package app.profile;

public abstract class SharedHelpers {
    public static final MultiRoleHelper defaultHelper = new MultiRoleHelper(0);
}
