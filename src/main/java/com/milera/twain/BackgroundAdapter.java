package com.milera.twain;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.milera.twain.messaging.ViewCache;

import java.io.BufferedInputStream;

/**
 * The adapter for the picture grid in SelectBackgroundActivity. It loads
 * pictures from raw resources; for GIFs the first frame is shown.
 *
 */
class BackgroundAdapter extends BaseAdapter {
    private final Context context;
	final SelectBackgroundActivity activity;

    /**
     * The constructor for BackgroundAdapter.
     *
     * @param activity the SelectBackgroundActivity context
     */
    public BackgroundAdapter(final SelectBackgroundActivity activity,
            final Context ctx) {
        this.activity = activity;
        this.context = ctx;
    }

    /**
     * Must match the number of positions getItem handles (0 to 2). Change both together.
     */
    public final int getCount() {
        return 3;
    }

    /**
     * Get the picture resource ID by index position. There is no underlying
     * data in this adapter.
     *
     * @param position index of picture Id
     * @return raw resource picture Id, or null for an unknown position
     */
    public final Object getItem(final int position) {
        switch (position) {
        case 0:
            return R.raw.gif_ash;
        case 1:
            return R.raw.gif_avatar2;
        case 2:
            return R.raw.teddyphoto;
        default:
            return null;
        }
    }

    public final long getItemId(final int position) {
        return position;
    }

    public final View getView(final int position, final View reusedView,
            final ViewGroup parent) {
    	
    	View view = reusedView;
    	if (reusedView == null) {
            view = LayoutInflater.from(context).inflate(
                    R.layout.gridview_item, parent, false);
        }
        final ImageView imageView =
            (ImageView) ViewCache.findCachedView(view, R.id.picture);
        // Unboxing assumes position is 0 to 2, because getItem returns null for any other
        // position.
        final int pictureId = (Integer) getItem(position);
        final String name = activity.getResources().getResourceEntryName(
                pictureId);
        // Resources whose entry name starts with "gif" are decoded as animated GIFs and show only
        // their first frame. Any other resource is set directly.
        if (name.startsWith("gif")) {
            final AnimatedGifDrawable drawable =
                new AnimatedGifDrawable(new BufferedInputStream(
                        activity.getResources()
                        .openRawResource(pictureId)));
            imageView.setImageBitmap(drawable.getFirstBitmap());
        } else {
            imageView.setImageResource((Integer) getItem(position));
        }

        return view;
    }
}
