/*
 * Callback with a single no-argument method, onConnected.
 */
package to.jumps.ascape.callback;

public interface ConnectionCallback {
    public void onConnected();
}
