/*
 * Shows a list of objects in a list view. Rows are filled only for Trackable entries, with name,
 * id and an image. Each row's views are cached in a holder stored in the view tag and reused when
 * the list recycles the row.
 */
package co.pellavio.ontracktrackables.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.entities.Trackable;
import co.pellavio.ontracktrackables.managers.ApplicationManager;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import global.ontrack.utilsmodule.listeners.RecyclerViewOnItemClickListener;

import java.util.ArrayList;

public class HealthReportTrackablesElementsAdapter extends BaseAdapter {

    /**
     * The adapter reads the list passed to the constructor directly, with no copy. Changes to it
     * appear after notifyDataSetChanged.
     */
    private ArrayList<Object> objects, displayedObjects;
    private RecyclerViewOnItemClickListener onItemClickListener;

    public HealthReportTrackablesElementsAdapter(ArrayList<Object> displayedObjects) {
        this.displayedObjects = displayedObjects;
    }

    @Override
    public int getCount() {
        return displayedObjects.size();
    }

    @Override
    public Object getItem(int i) {
        return displayedObjects.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.health_trackable_report_list_row, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Only Trackable entries are bound; any other object returns the row without setting its
        // views.
        if (displayedObjects.get(i) instanceof Trackable) {
            Trackable trackable = (Trackable) displayedObjects.get(i);
            holder.tvName.setText(trackable.getName());
            holder.tvCode.setText(trackable.getId());
            // A non-empty URL is loaded through the image loader. An empty one sets the default
            // drawable, which also clears an image left on a recycled row. The URL must not be
            // null.
            if (!trackable.getImageURL().equals("")) {
                ImageLoader.getInstance().displayImage(trackable.getImageURL(), holder.civImage);
            } else {
                holder.civImage.setImageDrawable(ContextCompat.getDrawable(ApplicationManager.getContext(), R.drawable.default_trackable));
            }
        }
        return view;
    }

    /**
     * Holds the row's child views, found once when the row is inflated.
     */
    public static class ViewHolder {

        private TextView tvName, tvCode;
        private CircleImageView civImage;

        private ViewHolder(View view) {
            tvName = (TextView) view.findViewById(R.id.tv_name);
            tvCode = (TextView) view.findViewById(R.id.tv_code);
            civImage = (CircleImageView) view.findViewById(R.id.civ_image);
        }
    }
}
