/*
 * Shows a dialog that lists the apps able to take a shared photo and passes the chosen one to a
 * listener. onCreateDialog builds an AlertDialog around a RecyclerView, whose adapter gets its
 * list from resolveShareDirectionsList and reports clicks back through onItemClick. The list puts
 * Facebook first and the messaging app second, then promoted packages ahead of the others, and
 * leaves excluded packages out.
 */
package to.jumps.ascape.fragments;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import to.jumps.ascape.R;
import to.jumps.ascape.adapter.ShareDialogAdapter;
import to.jumps.ascape.utils.SharingUtils;

public class ShareDialogFragment extends BaseDialogFragment implements ShareDialogAdapter.OnItemClickListener {
    /**
     * Simple class name, returned by getFragmentTag.
     */
    public static final String TAG = ShareDialogFragment.class.getSimpleName();

    private ShareDialogListener listener;

    public static ShareDialogFragment newInstance(ShareDialogListener listener) {
        ShareDialogFragment fragment = new ShareDialogFragment();
        // The listener is held in a field and not in the arguments, so after the fragment is
        // recreated it is null and a click only closes the dialog.
        fragment.listener = listener;

        return fragment;
    }

    private View createView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without a parent because the AlertDialog builder hosts the view.
        View view = inflater.inflate(R.layout.fragment_dialog_share, null);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new ShareDialogAdapter(getActivity(), resolveShareDirectionsList(), this));

        return view;
    }

    private List<ResolveInfo> resolveShareDirectionsList() {
        PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> resultList = new ArrayList<>();
        ResolveInfo facebookActivityResolveInfo = null;
        ResolveInfo messagingResolveInfo = null;

        // The set drops duplicate entries, and its iteration order is unspecified, so ordinary
        // entries do not keep the order the query gave.
        Set<ResolveInfo> directionsSet = new HashSet<>();
        directionsSet.addAll(SharingUtils.findPhotoClients(pm));

        for (ResolveInfo resolveInfo : directionsSet) {
            String packageName = resolveInfo.activityInfo.packageName;

            // Entries without a package name are skipped.
            if (packageName != null && !resultList.contains(resolveInfo)) {
                if (packageName.equals(SharingUtils.FACEBOOK_PACKAGE)) {
                    facebookActivityResolveInfo = resolveInfo;
                } else if (packageName.equals(SharingUtils.MESSAGING_PACKAGE)) {
                    messagingResolveInfo = resolveInfo;
                } else if (SharingUtils.PROMOTED_PACKAGES.contains(packageName)) {
                    // Each promoted entry is inserted at the front, so promoted entries end up in
                    // reverse iteration order and ahead of ordinary ones.
                    resultList.add(0, resolveInfo);
                } else if (!SharingUtils.EXCLUDED_PACKAGES.contains(packageName)) {
                    resultList.add(resolveInfo);
                }
            }
        }

        // Inserted at the front after the loop, so it comes before all promoted entries.
        if (messagingResolveInfo != null) {
            resultList.add(0, messagingResolveInfo);
        }

        // Inserted at the front last, so a Facebook entry is always first: with a messaging app,
        // one promoted app A and one plain app B, the list is Facebook, messaging, A, B.
        if (facebookActivityResolveInfo != null) {
            resultList.add(0, facebookActivityResolveInfo);
        } else {
            // When no Facebook app was found, a built entry with the custom package and the
            // localized Facebook label takes its place, so the option is still offered.
            ResolveInfo resolveInfoFB = new ResolveInfo();
            resolveInfoFB.activityInfo = new ActivityInfo();
            resolveInfoFB.activityInfo.packageName = SharingUtils.CUSTOM_FB_PACKAGE;
            resolveInfoFB.activityInfo.name = getString(R.string.facebook);

            resultList.add(0, resolveInfoFB);
        }

        return resultList;
    }

    @Override
    public void onItemClick(ResolveInfo info) {
        // The dialog is dismissed before the listener runs, and also when no listener is set.
        dismiss();
        if (listener != null) {
            listener.onShare(info);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.share);
        builder.setView(createView());

        return builder.create();
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    public interface ShareDialogListener {
        void onShare(ResolveInfo info);
    }
}
