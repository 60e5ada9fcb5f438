/*
 * Binds a mixed list of header strings and RouteSchedule entries to a list, choosing a layout for
 * each element. getItemViewType classifies each element by its runtime type, and getView branches
 * on that type. A recycled view is reused only when its tag holds the matching holder kind;
 * otherwise a fresh row is inflated. Header rows use one of two layouts, depending on whether the
 * text equals the all-routes string resource. Route rows show name, code, type, vehicle, schedule
 * time and weekdays, and are coloured by whether the route is running.
 */
package co.pellavio.ontracktrackables.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.entities.RouteSchedule;
import co.pellavio.ontracktrackables.util.Convertions;

import java.util.ArrayList;

public class RoutesAdapter extends BaseAdapter {

    /**
     * Values returned by getItemViewType; any element that is not a String is typed as a route
     * schedule.
     */
    private static final int TYPE_STRING         = 0;
    private static final int TYPE_ROUTE_SCHEDULE = 1;

    /**
     * Held by reference from the caller; getView casts every non-String element to RouteSchedule,
     * so the list holds only Strings and RouteSchedule objects.
     */
    private ArrayList<Object> objects;
    private LayoutInflater inflater;
    private Context context;

    public RoutesAdapter(Context context, ArrayList<Object> objects) {
        this.context = context;
        this.objects = objects;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemViewType(int position) {
        // Only String elements become headers, e.g. ["Today", schedule1, schedule2] yields types
        // 0, 1, 1.
        if (objects.get(position) instanceof String)
            return TYPE_STRING;
        else
            return TYPE_ROUTE_SCHEDULE;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they follow list order rather than identifying a route.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        ViewHolderString holderString;

        if (getItemViewType(position) == TYPE_STRING) {
            String text = (String) objects.get(position);

            // A recycled view is reused only when its tag is a header holder for the same header
            // layout. A route row carries a ViewHolder, which cannot be cast here, so a new header
            // row is inflated instead.
            if (convertView != null && (convertView.getTag() == null || (convertView.getTag() instanceof ViewHolderString
                    && ((ViewHolderString) convertView.getTag()).allRoutes == text.equals(context.getString(R.string.main_activity_all_routes)))))
                holderString = (ViewHolderString) convertView.getTag();
            else {
                // Text equal to the all-routes resource gets its own layout and a holder marked
                // allRoutes = true. Any other header uses the plain string row with allRoutes left
                // false, and the reuse check above compares against that flag.
                if (text.equals(context.getString(R.string.main_activity_all_routes))) {
                    convertView = inflater.inflate(R.layout.all_routes_string_row, parent, false);

                    holderString = new ViewHolderString();
                    holderString.allRoutes = true;
                    holderString.tvText = (TextView) convertView.findViewById(R.id.tv_text);

                    convertView.setTag(holderString);
                } else {
                    convertView = inflater.inflate(R.layout.string_row, parent, false);

                    holderString = new ViewHolderString();
                    holderString.tvText = (TextView) convertView.findViewById(R.id.tv_text);

                    convertView.setTag(holderString);
                }
            }

            holderString.tvText.setText(text);
        } else {
            // Mirror of the header check: a recycled view is reused when its tag is a ViewHolder,
            // while a header row's tag is a ViewHolderString, so a route row is inflated in its
            // place.
            if (convertView != null && (convertView.getTag() == null || convertView.getTag() instanceof ViewHolder))
                holder = (ViewHolder) convertView.getTag();
            else {
                convertView = inflater.inflate(R.layout.route_row, parent, false);

                holder = new ViewHolder();
                holder.tvRouteName    = (TextView)       convertView.findViewById(R.id.tv_route_name);
                holder.tvRouteCode    = (TextView)       convertView.findViewById(R.id.tv_route_code);
                holder.tvRouteType    = (TextView)       convertView.findViewById(R.id.tv_route_type);
                holder.tvTime         = (TextView)       convertView.findViewById(R.id.tv_time);
                holder.tvMonday       = (TextView)       convertView.findViewById(R.id.tv_monday);
                holder.tvTuesday      = (TextView)       convertView.findViewById(R.id.tv_tuesday);
                holder.tvWednesday    = (TextView)       convertView.findViewById(R.id.tv_wednesday);
                holder.tvThursday     = (TextView)       convertView.findViewById(R.id.tv_thursday);
                holder.tvFriday       = (TextView)       convertView.findViewById(R.id.tv_friday);
                holder.tvSaturday     = (TextView)       convertView.findViewById(R.id.tv_saturday);
                holder.tvSunday       = (TextView)       convertView.findViewById(R.id.tv_sunday);
                holder.rlRouteTop     = (RelativeLayout) convertView.findViewById(R.id.rl_route_top);
                holder.rlRouteBottom  = (RelativeLayout) convertView.findViewById(R.id.rl_route_bottom);
                holder.tvVehicle      = (TextView)       convertView.findViewById(R.id.tv_vehicle);

                convertView.setTag(holder);
            }

            // getItemViewType sends every non-String element to this branch, so the element is
            // cast to RouteSchedule.
            RouteSchedule routeSchedule = (RouteSchedule) objects.get(position);

            holder.tvRouteName.setText(routeSchedule.getRoute().getName());
            holder.tvRouteCode.setText(routeSchedule.getRoute().getCode());
            // Type 0 shows the pick-up label; every other value shows the delivery label.
            holder.tvRouteType.setText(routeSchedule.getRoute().getType() == 0 ? context.getString(R.string.route_pick_up) : context.getString(R.string.route_delivery));
            // Vehicle text is the id followed by the alias in parentheses, e.g. id 12 and alias
            // "Bus" give "12 (Bus)".
            holder.tvVehicle.setText(routeSchedule.getVehicle().getId() + " (" + routeSchedule.getVehicle().getAlias() + ")");

            // Both branches set the time text and all seven weekday visibilities, so a recycled
            // row never keeps the previous route's schedule.
            if (routeSchedule.getSchedule() != null) {
                holder.tvMonday.setVisibility(View.VISIBLE);
                holder.tvTuesday.setVisibility(View.VISIBLE);
                holder.tvWednesday.setVisibility(View.VISIBLE);
                holder.tvThursday.setVisibility(View.VISIBLE);
                holder.tvFriday.setVisibility(View.VISIBLE);
                holder.tvSaturday.setVisibility(View.VISIBLE);
                holder.tvSunday.setVisibility(View.VISIBLE);

                holder.tvTime.setText(Convertions.parseDateTimeFormat(routeSchedule.getSchedule().getStartDate()) + " - " + Convertions.parseDateTimeFormat(routeSchedule.getSchedule().getEndDate()));
                // Days the schedule operates are drawn white; the other days use the light gray
                // text colour.
                holder.tvMonday.setTextColor(routeSchedule.getSchedule().operatesMonday()       ? ContextCompat.getColor(context, android.R.color.white) : ContextCompat.getColor(context, R.color.gray_light_text));
                holder.tvTuesday.setTextColor(routeSchedule.getSchedule().operatesTuesday()     ? ContextCompat.getColor(context, android.R.color.white) : ContextCompat.getColor(context, R.color.gray_light_text));
                holder.tvWednesday.setTextColor(routeSchedule.getSchedule().operatesWednesday() ? ContextCompat.getColor(context, android.R.color.white) : ContextCompat.getColor(context, R.color.gray_light_text));
                holder.tvThursday.setTextColor(routeSchedule.getSchedule().operatesThursday()   ? ContextCompat.getColor(context, android.R.color.white) : ContextCompat.getColor(context, R.color.gray_light_text));
                holder.tvFriday.setTextColor(routeSchedule.getSchedule().operatesFriday()       ? ContextCompat.getColor(context, android.R.color.white) : ContextCompat.getColor(context, R.color.gray_light_text));
                holder.tvSaturday.setTextColor(routeSchedule.getSchedule().operatesSaturday()   ? ContextCompat.getColor(context, android.R.color.white) : ContextCompat.getColor(context, R.color.gray_light_text));
                holder.tvSunday.setTextColor(routeSchedule.getSchedule().operatesSunday()       ? ContextCompat.getColor(context, android.R.color.white) : ContextCompat.getColor(context, R.color.gray_light_text));
            } else {
                holder.tvTime.setText("");

                // INVISIBLE rather than GONE keeps the weekday labels' space, so rows without a
                // schedule keep the same arrangement as scheduled ones.
                holder.tvMonday.setVisibility(View.INVISIBLE);
                holder.tvTuesday.setVisibility(View.INVISIBLE);
                holder.tvWednesday.setVisibility(View.INVISIBLE);
                holder.tvThursday.setVisibility(View.INVISIBLE);
                holder.tvFriday.setVisibility(View.INVISIBLE);
                holder.tvSaturday.setVisibility(View.INVISIBLE);
                holder.tvSunday.setVisibility(View.INVISIBLE);
            }

            // Stopped routes get gray top and bottom backgrounds and running ones get blue; both
            // branches set the colour, so recycled rows do not inherit it.
            if (!routeSchedule.isRunning()) {
                holder.rlRouteTop.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_route));
                holder.rlRouteBottom.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_dark_route));
            } else {
                holder.rlRouteTop.setBackgroundColor(ContextCompat.getColor(context, R.color.blue_route));
                holder.rlRouteBottom.setBackgroundColor(ContextCompat.getColor(context, R.color.blue_dark_route));
            }
        }

        return convertView;
    }

    /**
     * allRoutes records which header layout the view was inflated from, so a plain header view is
     * not reused for the all-routes text, or the reverse.
     */
    private class ViewHolderString {
        public TextView tvText;
        public boolean allRoutes;
    }

    /**
     * Caches every view of route_row that getView writes to, looked up once per inflated row.
     */
    private class ViewHolder {
        public TextView tvRouteName, tvRouteCode, tvRouteType, tvTime, tvMonday, tvTuesday, tvWednesday, tvThursday, tvFriday, tvSaturday, tvSunday, tvVehicle;
        public RelativeLayout rlRouteTop, rlRouteBottom;
    }
}
