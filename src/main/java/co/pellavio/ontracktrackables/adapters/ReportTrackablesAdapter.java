/*
 * Shows trackables with their image and name, and lets the list narrow by name through getFilter.
 * trackables holds the full set, and displayedTrackables holds what getCount, getItem and getView
 * read; both start as the same list. Each filter pass builds its matches from trackables off the
 * UI thread. publishResults then points displayedTrackables at the result and refreshes the list,
 * so positions always refer to the current filtered list.
 */
package co.pellavio.ontracktrackables.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.entities.Trackable;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class ReportTrackablesAdapter extends BaseAdapter implements Filterable
{
    private Context context;

    private LayoutInflater inflater;

    /**
     * The full source list. Filtering never changes it, and each pass starts from it rather than
     * from the previous result.
     */
    private ArrayList<Trackable> trackables;

    /**
     * After a non-empty filter this points at a new list of matches, and after an empty filter it
     * points back at trackables itself.
     */
    private ArrayList<Trackable> displayedTrackables;

    public ReportTrackablesAdapter(Context context, ArrayList<Trackable> trackables)
    {
        this.context = context;
        this.trackables = trackables;
        this.displayedTrackables = trackables;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount()
    {
        // Counts only the rows that passed the last filter.
        return displayedTrackables.size();
    }

    @Override
    public Object getItem(int position)
    {
        return displayedTrackables.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position in the filtered list doubles as the id, so the same trackable can get
        // another id after filtering.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // INFLAR VISTA //
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.report_trackable_row, parent, false);

            // INSTANCIAR VIEW HOLDER //
            holder = new ViewHolder();

            // INST. ELEMENTOS DE INTERFAZ //
            holder.civTrackableImage = (CircleImageView) convertView.findViewById(R.id.civ_trackable_image);
            // The row layout uses the tv_name id for the trackable's name.
            holder.tvTrackableName = (TextView) convertView.findViewById(R.id.tv_name);

            convertView.setTag(holder);
        }
        else
        {
            // RECUPERAR VIEW HOLDER //
            holder = (ViewHolder) convertView.getTag();
        }

        // CARGAR DATOS //
        Trackable trackable = displayedTrackables.get(position);

        // An empty URL shows the default trackable image, which also clears one left by a recycled
        // row. Any other URL is loaded by Universal Image Loader.
        if (trackable.getImageURL().equals(""))
        {
            holder.civTrackableImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.default_trackable));
        }
        else
        {
            ImageLoader.getInstance().displayImage(trackable.getImageURL(), holder.civTrackableImage);
        }

        holder.tvTrackableName.setText(trackable.getName());

        return convertView;
    }

    private class ViewHolder
    {
        public CircleImageView civTrackableImage;
        public TextView tvTrackableName;
    }

    @Override
    public Filter getFilter()
    {
        // A new Filter is built on each call; between passes, the two list fields are the only
        // shared state.
        return new Filter()
        {
            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                FilterResults results = new FilterResults();
                ArrayList<Trackable> filterList = new ArrayList<>();

                // If no source list is set, the list on screen is copied so later passes have a
                // full set to filter from.
                if (trackables == null)
                {
                    trackables = new ArrayList<>(displayedTrackables);
                }

                // A null or empty constraint returns the full list itself rather than a copy,
                // which brings back every row.
                if (constraint == null || constraint.length() == 0)
                {
                    results.count = trackables.size();
                    results.values = trackables;
                }
                else
                {
                    // Matching ignores case because both the constraint and each name are
                    // lowercased. For example, "AB" over Abel, Gabriel and Carl keeps Abel and
                    // Gabriel, a count of 2.
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < trackables.size(); i++)
                    {
                        String data = trackables.get(i).getName();
                        if (data.toLowerCase().contains(constraint.toString()))
                        {
                            filterList.add(trackables.get(i));
                        }
                    }

                    results.count = filterList.size();
                    results.values = filterList;
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                // Filter calls this on the UI thread, so the adapter can be notified here. The
                // cast holds because performFiltering always stores an ArrayList of trackables.
                displayedTrackables = (ArrayList<Trackable>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
