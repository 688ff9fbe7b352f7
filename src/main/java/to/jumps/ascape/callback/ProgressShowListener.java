/*
 * Pair of callbacks used to show or hide a progress indicator.
 */
package to.jumps.ascape.callback;

public interface ProgressShowListener {
    void showProgress();

    void hideProgress();
}
