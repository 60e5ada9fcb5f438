/*
 * Feeds a list with one row per route schedule, showing the route's name, code and type, the
 * schedule's start and end times and the days it runs, the vehicle the selected organization's
 * user has for that route, and a passengers control. getView binds each row through a ViewHolder
 * cached in the row's tag, so recycled rows skip the view lookups. The adapter is also the click
 * listener for the passengers control. A click stores the chosen schedule in the OnTrackManager
 * singleton, then either starts a GetTrackablesTask when the schedule is outdated or opens
 * TrackablesListActivity directly.
 */
package co.pellavio.ontracktrackables.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.TrackablesListActivity;
import co.pellavio.ontracktrackables.entities.RouteSchedule;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.tasks.GetTrackablesTask;
import co.pellavio.ontracktrackables.util.Convertions;

import java.util.ArrayList;

public class MyRoutesAdapter extends BaseAdapter implements View.OnClickListener
{
    /**
     * Used for inflation and for string and color lookups, and it is the context for the task and
     * the activity started on click.
     */
    private Context context;

    private LayoutInflater inflater;

    /**
     * Held by reference, not copied. The positions stored in the passengers controls' tags index
     * straight into it, so changing it without refreshing the list makes older tags point at other
     * schedules.
     */
    private ArrayList<RouteSchedule> routeSchedules;

    public MyRoutesAdapter(Context context, ArrayList<RouteSchedule> routeSchedules)
    {
        this.context = context;
        this.routeSchedules = routeSchedules;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount()
    {
        return routeSchedules.size();
    }

    @Override
    public Object getItem(int position)
    {
        return routeSchedules.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so ids do not stay stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The holder caches the fourteen views of a row, so rebinding a recycled row needs no
        // findViewById calls.
        ViewHolder holder;
        // INFLAR VISTA //
        if (convertView == null)
        {
            // Passing the parent with attachToRoot false gives the row layout params from the
            // parent but leaves attaching the row to the list.
            convertView = inflater.inflate(R.layout.my_route_row, parent, false);

            // INSTANCIAR VIEW HOLDER //
            holder = new ViewHolder();

            // INST. ELEMENTOS DE INTERFAZ //
            holder.tvRouteName = (TextView) convertView.findViewById(R.id.tv_route_name);
            holder.tvRouteCode = (TextView) convertView.findViewById(R.id.tv_route_code);
            holder.tvRouteType = (TextView) convertView.findViewById(R.id.tv_route_orientation);
            holder.tvStartTime = (TextView) convertView.findViewById(R.id.tv_start_time);
            holder.tvEndTime = (TextView) convertView.findViewById(R.id.tv_end_time);
            holder.tvMonday = (TextView) convertView.findViewById(R.id.tv_monday);
            holder.tvTuesday = (TextView) convertView.findViewById(R.id.tv_tuesday);
            holder.tvWednesday = (TextView) convertView.findViewById(R.id.tv_wednesday);
            holder.tvThursday = (TextView) convertView.findViewById(R.id.tv_thursday);
            holder.tvFriday = (TextView) convertView.findViewById(R.id.tv_friday);
            holder.tvSaturday = (TextView) convertView.findViewById(R.id.tv_saturday);
            holder.tvSunday = (TextView) convertView.findViewById(R.id.tv_sunday);
            holder.tvRouteVehicle = (TextView) convertView.findViewById(R.id.tv_route_vehicle);
            holder.tvRoutePassengers = (TextView) convertView.findViewById(R.id.tv_route_passengers);

            // Stored so the else branch can get the holder back when the list hands this view in
            // again for another position.
            convertView.setTag(holder);
        }
        else
        {
            // RECUPERAR VIEW HOLDER //
            holder = (ViewHolder) convertView.getTag();
        }

        // CARGAR DATOS //
        RouteSchedule rs = routeSchedules.get(position);

        holder.tvRouteName.setText(context.getString(R.string.route_name_with_format, rs.getRoute().getName()));
        holder.tvRouteCode.setText(rs.getRoute().getCode());
        // Type 0 is a pick-up route, any other value a delivery route
        holder.tvRouteType.setText(rs.getRoute().getType() == 0 ? context.getString(R.string.route_pick_up) : context.getString(R.string.route_delivery));

        // Both branches set the times and the day labels' visibility, because a recycled row may
        // still show what an earlier schedule left there.
        if (rs.getSchedule() != null)
        {
            // Visibility is restored here in case this row was last bound to an item without a
            // schedule and hidden below.
            holder.tvMonday.setVisibility(View.VISIBLE);
            holder.tvTuesday.setVisibility(View.VISIBLE);
            holder.tvWednesday.setVisibility(View.VISIBLE);
            holder.tvThursday.setVisibility(View.VISIBLE);
            holder.tvFriday.setVisibility(View.VISIBLE);
            holder.tvSaturday.setVisibility(View.VISIBLE);
            holder.tvSunday.setVisibility(View.VISIBLE);

            holder.tvStartTime.setText(Convertions.parseDateTimeFormat(rs.getSchedule().getStartDate()));
            holder.tvEndTime.setText(Convertions.parseDateTimeFormat(rs.getSchedule().getEndDate()));
            // Days the schedule runs are drawn dark gray and the other days light gray, so all
            // seven labels stay on screen. For example, a Monday-to-Friday schedule shows Saturday
            // and Sunday in light gray.
            holder.tvMonday.setTextColor(rs.getSchedule().operatesMonday() ? ContextCompat.getColor(context, R.color.gray_dark_text) : ContextCompat.getColor(context, R.color.gray_light_text));
            holder.tvTuesday.setTextColor(rs.getSchedule().operatesTuesday() ? ContextCompat.getColor(context, R.color.gray_dark_text) : ContextCompat.getColor(context, R.color.gray_light_text));
            holder.tvWednesday.setTextColor(rs.getSchedule().operatesWednesday() ? ContextCompat.getColor(context, R.color.gray_dark_text) : ContextCompat.getColor(context, R.color.gray_light_text));
            holder.tvThursday.setTextColor(rs.getSchedule().operatesThursday() ? ContextCompat.getColor(context, R.color.gray_dark_text) : ContextCompat.getColor(context, R.color.gray_light_text));
            holder.tvFriday.setTextColor(rs.getSchedule().operatesFriday() ? ContextCompat.getColor(context, R.color.gray_dark_text) : ContextCompat.getColor(context, R.color.gray_light_text));
            holder.tvSaturday.setTextColor(rs.getSchedule().operatesSaturday() ? ContextCompat.getColor(context, R.color.gray_dark_text) : ContextCompat.getColor(context, R.color.gray_light_text));
            holder.tvSunday.setTextColor(rs.getSchedule().operatesSunday() ? ContextCompat.getColor(context, R.color.gray_dark_text) : ContextCompat.getColor(context, R.color.gray_light_text));
        }
        else
        {
            holder.tvStartTime.setText("");
            holder.tvEndTime.setText("");
            // INVISIBLE rather than GONE keeps the space the day labels take, even when there is
            // no schedule to show.
            holder.tvMonday.setVisibility(View.INVISIBLE);
            holder.tvTuesday.setVisibility(View.INVISIBLE);
            holder.tvWednesday.setVisibility(View.INVISIBLE);
            holder.tvThursday.setVisibility(View.INVISIBLE);
            holder.tvFriday.setVisibility(View.INVISIBLE);
            holder.tvSaturday.setVisibility(View.INVISIBLE);
            holder.tvSunday.setVisibility(View.INVISIBLE);
        }

        // Looks up the vehicle that the selected organization's user has for this route code and
        // shows its id, on every bind.
        holder.tvRouteVehicle.setText(OnTrackManager.getInstance().getSelectedOrganization().getUser().getVehicleOfRouteByCode(rs.getRoute().getCode()).getId());

        // The position tag is rewritten on every bind, so a recycled control always reports the
        // row it shows now. onClick reads this tag back.
        holder.tvRoutePassengers.setTag(position);
        holder.tvRoutePassengers.setOnClickListener(this);

        return convertView;
    }

    /**
     * One instance lives in the tag of each inflated row.
     */
    private class ViewHolder
    {
        public TextView tvRouteName;
        public TextView tvRouteCode;
        public TextView tvRouteType;
        public TextView tvStartTime;
        public TextView tvEndTime;
        public TextView tvMonday;
        public TextView tvTuesday;
        public TextView tvWednesday;
        public TextView tvThursday;
        public TextView tvFriday;
        public TextView tvSaturday;
        public TextView tvSunday;
        public TextView tvRouteVehicle;
        public TextView tvRoutePassengers;
    }

    @Override
    public void onClick(View v)
    {
        // The tag was set from an int, so toString followed by parseInt gets the position back.
        String tag = v.getTag().toString();
        RouteSchedule rs = routeSchedules.get(Integer.parseInt(tag));
        // Stored before either branch, so the chosen schedule is in the manager whichever path
        // follows.
        OnTrackManager.getInstance().setSelectedProfileRouteSchedule(rs);

        // An outdated schedule first fetches its trackables through GetTrackablesTask. A current
        // one opens the list screen right away.
        if (rs.isOutdated())
        {
            GetTrackablesTask task = new GetTrackablesTask(context, rs, false);
            // Runs on the thread pool executor so it can overlap other AsyncTasks instead of
            // waiting in the serial queue. After the service path, the arguments come as name and
            // value pairs: the route schedule id and the selected organization id.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ws/api/web/v1/w-s-profile/driver-information-light-tra/v2", "fk_route_schedule", rs.getId(), "id_organization", OnTrackManager.getInstance().getSelectedOrganization().getId());
        }
        else
        {
            // No extras are attached; the chosen schedule is shared only through OnTrackManager.
            Intent intent = new Intent(context, TrackablesListActivity.class);
            context.startActivity(intent);
        }
    }
}
