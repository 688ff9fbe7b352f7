package to.jumps.ascape.fragments;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * Dialog fragment that shows itself under its own tag.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    public abstract String getFragmentTag();

    public void show(FragmentManager manager) {
        // Shown under the subclass's tag, so the manager can find the dialog by that tag.
        show(manager, getFragmentTag());
    }
}
