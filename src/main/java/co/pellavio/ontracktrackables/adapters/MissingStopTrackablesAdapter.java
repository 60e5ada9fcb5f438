/*
 * Fills a list with Trackable rows, each showing a round photo and a name. A row has a gray
 * background when its trackable is marked as selected for a missing stop and a white one
 * otherwise. Photos load through the ImageLoader singleton from the trackable's URL, and a shared
 * default drawable is used when that URL is empty. Row views are recycled through a ViewHolder
 * stored as each view's tag.
 */
package co.pellavio.ontracktrackables.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.entities.Trackable;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class MissingStopTrackablesAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Trackable> trackables;
    private LayoutInflater inflater;
    /**
     * Loaded once in the constructor and shared by every row, both as the picture for an empty URL
     * and as the reset image for recycled rows.
     */
    private Drawable defaultTrackableDrawable;

    private class ViewHolder {
        private RelativeLayout rlMainLayout;
        private CircleImageView civTrackableImage;
        private TextView tvName;
    }

    public MissingStopTrackablesAdapter (Context context, ArrayList<Trackable> trackables) {
        this.context = context;
        this.trackables = trackables;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        defaultTrackableDrawable = ContextCompat.getDrawable (context, R.drawable.default_trackable);
    }

    @Override
    public int getCount () {
        return trackables.size();
    }

    @Override
    public Object getItem (int position) {
        return trackables.get(position);
    }

    @Override
    public long getItemId (int position) {
        return position;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate (R.layout.missing_stop_trackable_row, parent, false);

            holder = new ViewHolder();
            holder.rlMainLayout = (RelativeLayout) convertView.findViewById (R.id.rl_main_layout);
            holder.civTrackableImage = (CircleImageView) convertView.findViewById (R.id.civ_trackable_image);
            holder.tvName = (TextView) convertView.findViewById (R.id.tv_name);
            convertView.setTag (holder);
        } else {
            holder = (ViewHolder) convertView.getTag ();
            // Resetting on reuse makes a recycled row show the default picture, not the previous
            // trackable's photo, while displayImage loads the new one.
            holder.civTrackableImage.setImageDrawable (defaultTrackableDrawable);
        }

        Trackable trackable = trackables.get(position);
        // One of the two colors is set on every bind, so a recycled row never keeps the old
        // selection. The flag is read at bind time, so toggling it shows only after the list
        // redraws.
        holder.rlMainLayout.setBackgroundColor (ContextCompat.getColor(context, trackable.isSelectedForMissingStop() ? R.color.gray_light_text : android.R.color.white));

        // equals is called on the URL itself, so getImageURL must not return null; an empty string
        // means there is no photo to load.
        if (trackable.getImageURL().equals (""))
            holder.civTrackableImage.setImageDrawable (defaultTrackableDrawable);
        else
            ImageLoader.getInstance().displayImage (trackable.getImageURL(), holder.civTrackableImage);

        holder.tvName.setText (trackable.getName());

        return convertView;
    }
}
