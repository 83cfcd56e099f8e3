/*
 * Shows reward catalog items as rows with a title and a thumbnail that the Universal Image Loader
 * fetches from each item's image URL. The adapter keeps its own list, taken from the constructor,
 * and overrides the count, item lookup and add methods so they all work on that list rather than
 * on ArrayAdapter's storage. getView reuses inflated rows through a view holder stored in each
 * row's tag. A shared listener fades an image in only the first time its URL is shown.
 */
package com.zentarel.dental.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zentarel.dental.R;
import com.zentarel.dental.items.RewardCatalogItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class RewardCatalogAdapter extends ArrayAdapter<RewardCatalogItem> {
    private static final String tag = "RewardCatalogItemAdapter";

    /**
     * Holds the item for the position getView is binding at the moment.
     */
    private RewardCatalogItem cur;

    /**
     * The constructor replaces this empty list with the caller's list itself, so the add methods
     * below also change the caller's list.
     */
    private ArrayList<RewardCatalogItem> mRewardCatalogItems = new ArrayList<RewardCatalogItem>();
    private LayoutInflater mInflater;
    private int mViewResourceId;
    private RewardCatalogItemViewHolder holder;
    private TypedArray mIcons;
    private Context ctx;

    /**
     * Static, so every instance shares one loader; each constructor assigns it again and calls
     * init on it.
     */
    public static ImageLoader mImageLoader;
    private DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    public RewardCatalogAdapter(Context context, int textViewResourceId, ArrayList<RewardCatalogItem> rewards) {
        // The parent adapter gets no list here, which is why getCount and getItem read
        // mRewardCatalogItems directly.
        super(context, textViewResourceId);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mViewResourceId = textViewResourceId;
        ctx = context;
        mRewardCatalogItems = rewards;

        mImageLoader = ImageLoader.getInstance();
        mImageLoader.init(ImageLoaderConfiguration.createDefault(context));
        // Resetting the view before loading clears a recycled ImageView, so it does not show the
        // previous row's picture while the new one loads; images are cached in memory and on disc.
        options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisc(true).build();
    }

    public int getCount() {
        return mRewardCatalogItems.size();
    }

    public RewardCatalogItem getRewardCatalogItem(int position) {
        return mRewardCatalogItems.get(position);
    }

    public RewardCatalogItem getItem(int position) {
        return mRewardCatalogItems.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Unlike addAll, the two add methods do not call notifyDataSetChanged, so the list redraws
     * only when something else triggers it.
     */
    public void add(RewardCatalogItem p) {
        mRewardCatalogItems.add(p);
    }

    public void add(int index, RewardCatalogItem p) {
        mRewardCatalogItems.add(index, p);
    }

    public void addAll(ArrayList<RewardCatalogItem> p) {
        Log.d(tag, "allAll called!");
        mRewardCatalogItems.addAll(p);
        notifyDataSetChanged();
    }

    /**
     * Returns -1 when the list reference is null, so callers can tell a missing list apart from an
     * empty one.
     */
    public int getSize() {
        return (mRewardCatalogItems != null) ? mRewardCatalogItems.size() : -1;
    }

    /*** View Holder Pattern implementation **/
    public static class RewardCatalogItemViewHolder {
        RelativeLayout rl_reward_catalog_item;
        TextView tv_reward_catalog_item_title;
        ImageView iv_reward_catalog_item_thumbnail;
    }

    /**
     * Fades a loaded bitmap in over 500 ms the first time its URI is displayed, and shows it
     * without animation on later loads.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static and synchronized, so all listener instances and loader threads share one record
         * of the URIs already faded in; it grows by one entry per new URI.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A failed load delivers no bitmap, so there is nothing to animate and the URI is not
            // recorded.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    private boolean loading = false;

    public void setStatus(boolean isLoading) {
        loading = isLoading;
    }

    /**
     * Returns true only when the system reports an active network and that network is connected.
     */
    private boolean hasNetworkConnection() {
        ConnectivityManager connMgr = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        } else {
            return false;
        }

    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        cur = mRewardCatalogItems.get(position);
        Log.d(tag, "position: " + position);

        holder = null;
        // A new row is inflated only when no recycled view is given; its three child views are
        // looked up once and kept in a holder in the row's tag, so reused rows skip findViewById.
        if (convertView == null) {
            convertView = mInflater.inflate(mViewResourceId, null);
            holder = new RewardCatalogItemViewHolder();

            holder.rl_reward_catalog_item = (RelativeLayout) convertView.findViewById(R.id.rl_reward_catalog_item);
            holder.tv_reward_catalog_item_title = (TextView) convertView.findViewById(R.id.tv_reward_catalog_item_title);
            holder.iv_reward_catalog_item_thumbnail = (ImageView) convertView.findViewById(R.id.iv_reward_catalog_item_thumbnail);

            convertView.setTag(holder);
        } else {
            holder = (RewardCatalogItemViewHolder) convertView.getTag();
        }

        try {
            holder.tv_reward_catalog_item_title.setText(cur.getTitle());
            // Tags the title with its row position so click code can tell which row it belongs to.
            holder.tv_reward_catalog_item_title.setTag(position);
            // The load runs asynchronously into the holder's thumbnail, using the cache options
            // and the fade-in listener.
            mImageLoader.displayImage(cur.getImageUrl(), holder.iv_reward_catalog_item_thumbnail, options, animateFirstListener);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(tag, "d");
        }

        return convertView;
    }
}
