/*
 * Shows one row per Stop with its number and, when present, its address, and shades the rows
 * selected as a missing stop. The caller's list is kept by reference. getView inflates stop_row
 * only when no recycled view is given, and otherwise reuses the ViewHolder from the view's tag.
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
import co.pellavio.ontracktrackables.entities.Stop;

import java.util.ArrayList;

public class StopsAdapter extends BaseAdapter {

    private Drawable defaultTrackableDrawable;
    private LayoutInflater inflater;
    private ArrayList<Stop> stops;
    private Context context;

    public StopsAdapter(Context context, ArrayList<Stop> stops) {
        this.context = context;
        this.stops = stops;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Resolved once from resources when the adapter is built, using the same context as the
        // inflater.
        this.defaultTrackableDrawable = ContextCompat.getDrawable(context, R.drawable.default_trackable);
    }

    @Override
    public int getCount() {
        return stops.size();
    }

    @Override
    public Object getItem(int position) {
        return stops.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, not stop identifiers, so they shift if the list is reordered.
        return position;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.stop_row, parent, false);

            holder = new ViewHolder();
            holder.rlMainLayout      = (RelativeLayout) convertView.findViewById(R.id.rl_main_layout);
            holder.tvStopInformation = (TextView)       convertView.findViewById(R.id.tv_stop_information);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Stop stop = stops.get(position);

        // Selected stops are shaded light gray and all others white; setting the colour on every
        // bind clears the shade left on a recycled row.
        holder.rlMainLayout.setBackgroundColor(ContextCompat.getColor(context, stop.isSelectedForMissingStop() ? R.color.gray_light_text : android.R.color.white));
        // The address part is added only when it is non-empty: stop 3 at "Main St" gives the
        // formatted stop label plus " - Main St", while an empty address leaves just the label.
        holder.tvStopInformation.setText(context.getString(R.string.map_activity_stop, stop.getNumber()) + (!stop.getAddres().equals("") ? " - " + stop.getAddres() : ""));

        return convertView;
    }

    private class ViewHolder {
        private RelativeLayout rlMainLayout;
        private TextView tvStopInformation;
    }
}
