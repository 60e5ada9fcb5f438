/*
 * Backs a list view of incidents, where each row shows an icon, a title, a description and a date
 * chosen by the incident's concrete type: alarm, event or report. Two lists are kept: the full
 * list given to the constructor and the list currently shown. getCount, getItem and getView read
 * only the shown list. The filter builds a new shown list from the full list by a case-insensitive
 * substring match on each incident's filtering text, swaps it in and asks the view to redraw.
 * Event and report rows read the current user's notifications, and sometimes the selected route
 * schedule, from the OnTrackManager singleton while rows are drawn.
 */
package co.pellavio.ontracktrackables.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.entities.Alarm;
import co.pellavio.ontracktrackables.entities.Event;
import co.pellavio.ontracktrackables.entities.Incident;
import co.pellavio.ontracktrackables.entities.Notification;
import co.pellavio.ontracktrackables.entities.Report;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.util.Convertions;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class IncidentsAdapter extends BaseAdapter implements Filterable {

    /**
     * Used to resolve string resources and drawables for each row.
     */
    private Context context;
    private LayoutInflater inflater;
    /**
     * Full list that the filter searches. It starts as the same list object as displayedIncidents.
     */
    private ArrayList<Incident> incidents;
    /**
     * List the rows are drawn from. publishResults replaces it whole after each filter run.
     */
    private ArrayList<Incident> displayedIncidents;

    public IncidentsAdapter(Context context, ArrayList<Incident> incidents) {
        this.context = context;
        this.incidents = incidents;
        // Both fields start out pointing at the same list, so every incident is shown until a
        // filter runs.
        this.displayedIncidents = incidents;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return displayedIncidents.size();
    }

    @Override
    public Object getItem(int i) {
        return displayedIncidents.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is just the position in the shown list, so it changes whenever a filter
        // changes that list.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Only a newly inflated row has its child views looked up. A recycled row reuses the
        // ViewHolder already stored in its tag.
        if (view == null) {
            view = inflater.inflate(R.layout.incident_row, viewGroup, false);
            ViewHolder holder = new ViewHolder();
            holder.ivImage = (ImageView) view.findViewById(R.id.iv_image);
            holder.tvTitle = (TextView) view.findViewById(R.id.tv_title);
            holder.tvDescription = (TextView) view.findViewById(R.id.tv_description);
            holder.tvDate = (TextView) view.findViewById(R.id.tv_date);
            view.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) view.getTag();

        // Checks run Alarm, then Event, then Report. An incident of none of these types leaves the
        // row's views untouched.
        Incident incident = displayedIncidents.get(i);
        if (incident instanceof Alarm) {
            Alarm alarm = (Alarm) incident;
            // Priority picks the icon: LOW_PRIORITY and MEDIUM_PRIORITY each have their own
            // drawable, and any other value gets the high priority icon.
            if (alarm.getPriority() == Alarm.LOW_PRIORITY)
                holder.ivImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.low_priority));
            else if (alarm.getPriority() == Alarm.MEDIUM_PRIORITY)
                holder.ivImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.medium_priority));
            else
                holder.ivImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.high_priority));
            // Other alarm types show their type as the title, with no description. An
            // exceeded_speed description reads, for example, "40 km/h -> 65 km/h".
            holder.tvTitle.setText(alarm.getType());
            // The description is cleared because rows are recycled; otherwise a non-speed alarm
            // could keep the description of the incident previously drawn in this row.
            holder.tvDescription.setText("");
            if (alarm.getType().equals(Alarm.EXCEEDED_SPEED)) {
                holder.tvTitle.setText(context.getString(R.string.alarm_exceeded_speed));
                holder.tvDescription.setText(alarm.getFromValue() + " km/h -> " + alarm.getToValue() + " km/h");
            }
            // The alarm's date is shown through the date-time format in Convertions.
            holder.tvDate.setText(Convertions.parseDateTimeFormat(alarm.getDate()));
        }
        else if (incident instanceof Event) {
            Event event = (Event) incident;
            // Each known abbreviation picks a title and description string. An unknown
            // abbreviation shows itself as the title, with no description.
            holder.tvTitle.setText(event.getAbbreviation());
            holder.tvDescription.setText("");
            // Each abbreviation compares exactly and case-sensitively, so "ev-rs" would fall
            // through to the raw-abbreviation title.
            if (event.getAbbreviation().equals("EV-RS")) {
                holder.tvTitle.setText(context.getString(R.string.event_route_started_title));
                holder.tvDescription.setText(context.getString(R.string.event_route_started));
            }
            else if (event.getAbbreviation().equals("EV-RF")) {
                holder.tvTitle.setText(context.getString(R.string.event_route_finished_title));
                holder.tvDescription.setText(context.getString(R.string.event_route_finished));
            }
            else if (event.getAbbreviation().equals("EV-TP")) {
                holder.tvTitle.setText(context.getString(R.string.event_trackable_picked_up_title));
                // The trackable name comes from the event itself when present; otherwise it is
                // looked up by the event's trackable code in the selected route schedule. The
                // cases below repeat this pattern with their own strings.
                if (event.getTrackableName() != null)
                    holder.tvDescription.setText(context.getString(R.string.event_trackable_picked_up, event.getTrackableName()));
                else
                    holder.tvDescription.setText(context.getString(R.string.event_trackable_picked_up, OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackableByCode(event.getTrackableCode()).getName()));
            }
            else if (event.getAbbreviation().equals("EV-TD")) {
                holder.tvTitle.setText(context.getString(R.string.event_trackable_delivered_title));
                if (event.getTrackableName() != null)
                    holder.tvDescription.setText(context.getString(R.string.event_trackable_delivered, event.getTrackableName()));
                else
                    holder.tvDescription.setText(context.getString(R.string.event_trackable_delivered, OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackableByCode(event.getTrackableCode()).getName()));
            }
            else if (event.getAbbreviation().equals("EV-TNP")) {
                holder.tvTitle.setText(context.getString(R.string.event_trackable_not_picked_up_title));
                if (event.getTrackableName() != null)
                    holder.tvDescription.setText(context.getString(R.string.event_trackable_not_picked_up, event.getTrackableName()));
                else
                    holder.tvDescription.setText(context.getString(R.string.event_trackable_not_picked_up, OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackableByCode(event.getTrackableCode()).getName()));
            }
            else if (event.getAbbreviation().equals("EV-TND")) {
                holder.tvTitle.setText(context.getString(R.string.event_trackable_not_delivered_title));
                if (event.getTrackableName() != null)
                    holder.tvDescription.setText(context.getString(R.string.event_trackable_not_delivered, event.getTrackableName()));
                else
                    holder.tvDescription.setText(context.getString(R.string.event_trackable_not_delivered, OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackableByCode(event.getTrackableCode()).getName()));
            }
            else if (event.getAbbreviation().equals("EV-TNV")) {
                holder.tvTitle.setText(context.getString(R.string.event_trackable_not_in_vehicle_title));
                if (event.getTrackableName() != null)
                    holder.tvDescription.setText(context.getString(R.string.event_trackable_not_in_vehicle, event.getTrackableName()));
                else
                    holder.tvDescription.setText(context.getString(R.string.event_trackable_not_in_vehicle, OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackableByCode(event.getTrackableCode()).getName()));
            }
            else if (event.getAbbreviation().equals("EV-EC")) {
                holder.tvTitle.setText(context.getString(R.string.event_trackable_event_cancelled_title));
                if (event.getTrackableName() != null)
                    holder.tvDescription.setText(context.getString(R.string.event_trackable_event_cancelled, event.getTrackableName()));
                else
                    holder.tvDescription.setText(context.getString(R.string.event_trackable_event_cancelled, OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackableByCode(event.getTrackableCode()).getName()));
            }
            // The icon comes from the current user's notification with the same abbreviation. With
            // no such notification, or an empty image URL, the default organization drawable is
            // shown; otherwise ImageLoader loads the URL into the row's image.
            Notification notification = OnTrackManager.getInstance().getSelectedOrganization().getUser().getNotificationByAbbreviation(event.getAbbreviation());
            if (notification == null || notification.getImageURL().equals(""))
                holder.ivImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.default_organization));
            else
                ImageLoader.getInstance().displayImage(notification.getImageURL(), holder.ivImage);
            holder.tvDate.setText(Convertions.parseDateTimeFormat(event.getDate()));
        }
        else if (incident instanceof Report) {
            Report report = (Report) incident;
            // Reports use the same icon lookup as events, keyed by the report's abbreviation.
            Notification notification = OnTrackManager.getInstance().getSelectedOrganization().getUser().getNotificationByAbbreviation(report.getAbbreviation());
            if (notification == null || notification.getImageURL().equals(""))
                holder.ivImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.default_organization));
            else
                ImageLoader.getInstance().displayImage(notification.getImageURL(), holder.ivImage);
            // The title text is resolved by OnTrackManager from the report's abbreviation.
            holder.tvTitle.setText(OnTrackManager.getInstance().getReportTitleByAbbreviation(report.getAbbreviation(), context));
            String detail;
            // An empty detail is replaced by the report_no_detail string, so the description is
            // never blank.
            if (report.getDetail().equals(""))
                detail = context.getString(R.string.report_no_detail);
            else
                detail = report.getDetail();
            // With a trackable code, the description is prefixed by that trackable's name from the
            // selected route schedule, e.g. "Box 3: damaged". With an empty code, only the detail
            // is shown.
            if (report.getTrackableCode().equals(""))
                holder.tvDescription.setText(detail);
            else
                holder.tvDescription.setText(OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackableByCode(report.getTrackableCode()).getName() + ": " + detail);
            holder.tvDate.setText(Convertions.parseDateTimeFormat(report.getDate()));
        }
        return view;
    }

    /**
     * Caches a row's child views so findViewById runs once per inflated row rather than on every
     * bind.
     */
    private class ViewHolder {
        public ImageView ivImage;
        public TextView tvTitle;
        public TextView tvDescription;
        public TextView tvDate;
    }

    @Override
    public Filter getFilter() {
        // Each call returns a new Filter over the adapter's fields. Android's Filter runs
        // performFiltering on a worker thread and publishResults on the UI thread.
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                Filter.FilterResults results = new Filter.FilterResults();
                ArrayList<Incident> auxIncidents = new ArrayList<>();

                // When the full list is null, a copy of the shown list becomes the list to search.
                if (incidents == null)
                    incidents = new ArrayList<>(displayedIncidents);

                if (constraint != null && constraint.length() != 0) {
                    // Both the constraint and each incident's filtering text are lowercased, which
                    // makes the match case-insensitive; e.g. "ROUTE" becomes "route" and matches
                    // text containing "Route started".
                    constraint = constraint.toString().toLowerCase();
                    for (Incident incident : incidents) {
                        String result = incident.getFilteringValues(context).toLowerCase();
                        if (result.contains(constraint.toString()))
                            auxIncidents.add(incident);
                    }

                    // Matches keep the order they have in the full list.
                    results.count = auxIncidents.size();
                    results.values = auxIncidents;
                } else {
                    // A null or empty constraint restores the full list object itself rather than
                    // a copy.
                    results.count = incidents.size();
                    results.values = incidents;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // notifyDataSetChanged makes the list view re-read the count and rows from the
                // newly assigned list.
                displayedIncidents = (ArrayList<Incident>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
