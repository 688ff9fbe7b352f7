/*
 * Feeds a RecyclerView with Collection items framed by four empty spacer rows, two before the
 * items and two after. getItemViewType marks spacer positions as type 0 and item positions as type
 * 1. onCreateViewHolder inflates either an empty layout or a title-and-cover layout to match, and
 * onBindViewHolder shifts each position back by two to reach the list. A tap on a cover passes
 * that collection's object id and name to the OnItemClic listener.
 */
package to.jumps.ascape.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import to.jumps.ascape.R;
import to.jumps.ascape.model.Collection;
import to.jumps.ascape.utils.GeneralUtils;

public class CollectionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference from the constructor; getItemCount is always its size plus four.
     */
    private final List<Collection> collectionList;
    /**
     * May be null, in which case cover taps do nothing.
     */
    private OnItemClic listener;
    private Context context;

    public CollectionListAdapter(Context context, List<Collection> collectionList, OnItemClic listener) {
        this.context = context;
        this.collectionList = collectionList;
        this.listener = listener;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // viewType comes from getItemViewType: 0 for spacer positions, anything else gets a
        // collection card.
        if (viewType == 0) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_empty, parent, false);
            holder = new EmptyHolder(itemView);
        }
        else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_collection_view, parent, false);

            holder = new MovieViewHolder(itemView);
        }
        return holder;
    }

    public class MovieViewHolder extends RecyclerView.ViewHolder
    {
        private Context context;
        protected TextView vTitle;
        protected ImageView vCover;

        public MovieViewHolder(View v) {
            super(v);
            context = v.getContext();
            vTitle =  (TextView) v.findViewById(R.id.movie_title);
            // getTypeface runs once per holder creation, not on every bind.
            vTitle.setTypeface(GeneralUtils.getTypeface("arl.ttf", context));
            vCover = (ImageView)  v.findViewById(R.id.movie_cover);
        }
    }
    public class EmptyHolder extends RecyclerView.ViewHolder {
        public EmptyHolder(View itemView) {
            super(itemView);
        }
    }


    @Override
    public  void onBindViewHolder(RecyclerView.ViewHolder hold, int position) {

        // The first two and last two positions are empty spacer rows
        if ( position < getItemCount()-2  && position > 1) {
            final MovieViewHolder holder = (MovieViewHolder) hold;
            // Subtracting two skips the two leading spacer rows.
            final Collection collection = collectionList.get(position - 2);
            holder.vTitle.setText(collection.getName());

            // Universal Image Loader fills the reused cover ImageView with this item's image when
            // the load completes.
            ImageLoader.getInstance().displayImage(
                    collection.getCoverImageURL(), holder.vCover);

            // A new listener is set on every bind and replaces the one from the holder's previous
            // item, so a recycled view reports the collection it now shows.
            holder.vCover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.itemClick(collection.getObjectId(), collection.getName());
                    }
                }
            }) ;

        }

    }

    /**
     * Indexes the backing list directly, without the two-position shift that onBindViewHolder
     * applies.
     */
    public Collection getItem (int position) {
        return collectionList.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Example with 3 collections: the count is 7, so positions 0, 1, 5 and 6 are type 0 and
        // positions 2 to 4 are type 1, bound to collections 0 to 2.
        return (position == getItemCount() - 1 || position == getItemCount() - 2 || position == 0 || position == 1) ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        // An empty list still yields the four spacer rows.
        return collectionList.size() + 4;
    }

    /**
     * Receives the object id and name of the collection whose cover was tapped.
     */
    public interface OnItemClic {
        public void itemClick(String collectionId, String title);
    }

}
