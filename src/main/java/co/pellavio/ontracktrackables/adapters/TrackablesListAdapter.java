/*
 * Shows a list of tracked items as reusable rows and lets the user narrow the list by name.
 * getView fills each row from displayedTrackables, reusing inflated rows through a ViewHolder
 * stored in the view's tag. The Filter from getFilter swaps displayedTrackables for a name-matched
 * subset and refreshes the list. A visible caretakers label carries its row's item in its tag, so
 * onClick can mark that item as selected in OnTrackManager and open the caretakers dialog.
 */
package co.pellavio.ontracktrackables.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.entities.Person;
import co.pellavio.ontracktrackables.entities.Trackable;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.util.Dialogs;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class TrackablesListAdapter extends BaseAdapter
        implements Filterable, View.OnClickListener {

    private LayoutInflater inflater;
    /**
     * The list that getCount, getItem and getView read; publishResults replaces it after each
     * filter pass, so it may stop being the list passed to the constructor.
     */
    private ArrayList<Trackable> displayedTrackables;
    /**
     * Full list that filtering searches; stays null until the first filter pass, which fills it
     * with a copy of displayedTrackables as it was at that moment.
     */
    private ArrayList<Trackable> trackables;
    private Context context;
    /**
     * Loaded once here and reused as the placeholder for every row with no image URL.
     */
    private Drawable defaultTrackableDrawable;

    public TrackablesListAdapter(Context context, ArrayList<Trackable> displayedTrackables) {
        this.context = context;
        this.displayedTrackables = displayedTrackables;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        defaultTrackableDrawable = ContextCompat.getDrawable(context, R.drawable.default_trackable);

    }

    @Override
    public int getCount() {
        return displayedTrackables.size();
    }

    @Override
    public Object getItem(int position) {
        return displayedTrackables.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when filtering moves it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means there is no recycled row: inflate one and cache its child views
        // in a tag so later calls skip findViewById.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.trackable_list_row, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.civTrackableImage = (CircleImageView) convertView
                                            .findViewById(R.id.civ_trackable_image);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.tvAddress = (TextView) convertView.findViewById(R.id.tv_trackable_address);
            viewHolder.tvCaretakers = (TextView) convertView.findViewById(R.id.tv_caretakers);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
            // A recycled row still shows the previous item's image, so reset it to the placeholder
            // before the new image is set or loaded.
            viewHolder.civTrackableImage.setImageDrawable(defaultTrackableDrawable);
        }

        Trackable trackable = displayedTrackables.get(position);

        // Only an exactly empty URL falls back to the placeholder; any other value goes to
        // ImageLoader.
        if(trackable.getImageURL().equals("")){
            viewHolder.civTrackableImage.setImageDrawable(defaultTrackableDrawable);
        }else{
            ImageLoader.getInstance().displayImage(trackable.getImageURL(), viewHolder.civTrackableImage);
        }
        viewHolder.tvName.setText(trackable.getName());

        // Person rows show their address; other rows clear the address text.
        if(trackable instanceof Person){
            viewHolder.tvAddress.setText(((Person) trackable).getAddress());
        }else{
            viewHolder.tvAddress.setText("");
        }

        // INVISIBLE hides the label but keeps its space, so rows keep the same layout whether or
        // not there are caretakers.
        if(trackable.getCaretakers().isEmpty()){
            viewHolder.tvCaretakers.setVisibility(View.INVISIBLE);
        }else{
            viewHolder.tvCaretakers.setVisibility(View.VISIBLE);
            // The tag is how onClick finds the item, because one listener (this adapter) serves
            // the label in every row.
            viewHolder.tvCaretakers.setTag(trackable);
            viewHolder.tvCaretakers.setOnClickListener(this);
        }

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                ArrayList<Trackable> filteredTrackables = new ArrayList<>();

                // On the first pass the current displayed list is copied, and later passes search
                // that copy rather than an earlier filtered result.
                if(trackables == null)
                    trackables = new ArrayList<>(displayedTrackables);

                // Matching is a case-insensitive substring test on the name; for example, "ma"
                // matches both "Mario" and "Emma".
                if(constraint != null && constraint.length() != 0){
                    constraint = constraint.toString().toLowerCase();
                    for (Trackable trackable : trackables){
                        if(trackable.getName().toLowerCase().contains(constraint.toString()))
                            filteredTrackables.add(trackable);
                    }
                    filterResults.count = filteredTrackables.size();
                    filterResults.values = filteredTrackables;
                }else{
                    // A null or empty constraint returns the full list object itself, so
                    // displayedTrackables and trackables then refer to the same list.
                    filterResults.count = trackables.size();
                    filterResults.values = trackables;
                }

                return  filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread after filtering, then notifyDataSetChanged makes the list
                // call getCount and getView again on the new list.
                displayedTrackables = (ArrayList<Trackable>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    private class ViewHolder{
        public CircleImageView civTrackableImage;
        public TextView tvName, tvAddress, tvCaretakers;
    }

    @Override
    public void onClick(View v) {
        // The tag was set in getView only on rows that have caretakers, and only those labels get
        // this listener.
        Trackable trackable = (Trackable) v.getTag();
        OnTrackManager.getInstance().setSelectedProfileTrackable(trackable);
        Dialogs.getInstance().showCaretakersDialog(context, trackable.getName(),
                                                    trackable.needsPermission());
    }
}
