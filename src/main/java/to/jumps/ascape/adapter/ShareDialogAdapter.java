/*
 * Shows share targets, each a ResolveInfo, as rows with an icon and a label in a RecyclerView.
 * Rows are labelled through the PackageManager. The exception is the entry whose package equals
 * SharingUtils.CUSTOM_FB_PACKAGE, which gets a fixed string and drawable. The adapter handles row
 * clicks itself: binding stores the ResolveInfo as the row's tag, and onClick reads it back and
 * passes it to the OnItemClickListener.
 */
package to.jumps.ascape.adapter;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import to.jumps.ascape.R;
import to.jumps.ascape.utils.SharingUtils;

public class ShareDialogAdapter extends RecyclerView.Adapter<ShareDialogAdapter.ViewHolder> implements View.OnClickListener {
    private List<ResolveInfo> list;
    private ShareDialogAdapter.OnItemClickListener listener;
    private Context context;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the adapter's own context, and attachToRoot is false because the
        // RecyclerView adds the view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.action_dialog_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public ShareDialogAdapter(Context context, List<ResolveInfo> list, ShareDialogAdapter.OnItemClickListener listener) {
        this.listener = listener;
        this.context = context;
        this.list = list;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        ResolveInfo info = list.get(position);
        // Checking for null first keeps equals from throwing when the package name is missing.
        if (info.activityInfo.packageName != null && info.activityInfo.packageName.equals(SharingUtils.CUSTOM_FB_PACKAGE)) {
            holder.shareName.setText(context.getString(R.string.facebook));
            holder.imageShare.setImageResource(R.drawable.facebook);
        } else {
            // loadLabel and loadIcon query the PackageManager again on every bind.
            holder.shareName.setText(info.loadLabel(context.getPackageManager()).toString());
            holder.imageShare.setImageDrawable(info.loadIcon(context.getPackageManager()));
        }

        // The tag is replaced on each bind, so a recycled row reports the ResolveInfo it currently
        // shows.
        holder.linearView.setTag(info);
        holder.linearView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // With no listener, taps are ignored.
        if (listener != null) {
            listener.onItemClick((ResolveInfo) v.getTag());
        }
    }

    public interface OnItemClickListener {
        void onItemClick(ResolveInfo info);
    }

    /**
     * Caches the icon, the label and the clickable container found in each row layout.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageShare;
        TextView shareName;
        LinearLayout linearView;

        public ViewHolder(View itemView) {
            super(itemView);
            imageShare = (ImageView) itemView.findViewById(R.id.actionIcon);
            shareName = (TextView) itemView.findViewById(R.id.actionValue);
            linearView = (LinearLayout) itemView.findViewById(R.id.llView);
        }
    }

}
