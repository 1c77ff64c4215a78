/*
 * Keeps a static, class-wide flag that markInitialized sets to true; no method here resets it.
 */
package app.state;

public abstract class StartupFlag {
    private static boolean initialized;

    public static void markInitialized() {
        initialized = true;
    }
}
