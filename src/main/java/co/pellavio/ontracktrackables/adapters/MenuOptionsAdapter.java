/*
 * Builds the rows of a menu list from MenuOption entries. Each option's integer type picks a label
 * string, a one- or two-letter abbreviation and a text color. The constructor decides once, from
 * the adapter MainActivity holds at that moment, whether rows use RoutesAdapter mode or the other
 * mode, and that choice stays fixed for the life of this adapter. getView recycles rows through a
 * ViewHolder. It then reads shared state from the OnTrackManager singleton, namely the selected
 * organization's user and the selected route schedule, to set the unread-announcements badge and
 * to draw each option in blue or gray. Because that state is read only when a row binds, a change
 * in the schedule or the unread count shows only after the list rebinds its rows.
 */
package co.pellavio.ontracktrackables.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.MainActivity;
import co.pellavio.ontracktrackables.entities.MenuOption;
import co.pellavio.ontracktrackables.managers.OnTrackManager;

import java.util.ArrayList;

public class MenuOptionsAdapter extends BaseAdapter {
    /**
     * Used for string, color and system-service lookups; the constructor also casts it to
     * MainActivity.
     */
    private Context context;
    /**
     * Stored by reference, not copied, so changes to the caller's list alter getCount and getView
     * once the list view rebinds.
     */
    private ArrayList<MenuOption> menuOptions;
    private LayoutInflater inflater;
    /**
     * Caches the three TextViews of an inflated row so recycled rows skip findViewById; an
     * instance is attached to each new row as its tag.
     */
    private class ViewHolder {
        public TextView tvMenuOptionAbbreviation;
        public TextView tvMenuOptionName;
        public TextView tvPendingItems;
    }

    /**
     * Assigned only in the constructor, so a later change to MainActivity's adapter does not
     * switch the mode; getView tests adapter != 2, which here means the value 1.
     */
    private int adapter; // 1: RoutesAdapter, 2: any other adapter

    /**
     * The constructor must run with a MainActivity context, because it reads that activity's
     * current adapter to fix the mode.
     */
    public MenuOptionsAdapter (Context context, ArrayList<MenuOption> menuOptions) {
        this.context = context;
        this.menuOptions = menuOptions;

        // The cast throws ClassCastException for any context that is not a MainActivity; an
        // adapter that is not a RoutesAdapter, including null, gives mode 2.
        if (((MainActivity) context).getAdapter() instanceof RoutesAdapter)
            adapter = 1;
        else
            adapter = 2;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount () {
        // Size of the live list, so rows appear or vanish as the caller edits it and refreshes the
        // view.
        return menuOptions.size();
    }

    @Override
    public Object getItem (int position) {
        // Returns the MenuOption itself; a position outside 0..getCount()-1 makes ArrayList.get
        // throw IndexOutOfBoundsException.
        return menuOptions.get(position);
    }

    @Override
    public long getItemId (int position) {
        // The position doubles as the id, so an id names a slot rather than a particular
        // MenuOption and changes meaning if the list is reordered.
        return position;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Fresh rows are inflated with attachToRoot false so the list view attaches them itself;
        // the parent still supplies layout parameters.
        if (convertView == null) {
            convertView = inflater.inflate (R.layout.menu_option_cell, parent, false);

            holder = new ViewHolder();
            holder.tvMenuOptionAbbreviation = (TextView) convertView.findViewById (R.id.tv_menu_option_abbreviation);
            holder.tvMenuOptionName = (TextView) convertView.findViewById (R.id.tv_menu_option_name);
            holder.tvPendingItems = (TextView) convertView.findViewById (R.id.tv_pending_items);
            convertView.setTag (holder);
        } else
            holder = (ViewHolder) convertView.getTag ();

        // Read once and used twice, first for the badge and then for the switch that picks text
        // and color.
        int optionType = menuOptions.get(position).getType();
        // Both start empty, so a type with no case gets blank text, while its colors keep whatever
        // the recycled row had.
        String name = "";
        String abbreviation = "";

        // Only the announcements option shows a pending items badge; unknown types leave it untouched
        if (optionType == 9) {
            // The badge is hidden when no organization, or no user in it, is selected, so the
            // count is read only after both null checks pass.
            if (OnTrackManager.getInstance().getSelectedOrganization() != null && OnTrackManager.getInstance().getSelectedOrganization().getUser() != null) {
                if (OnTrackManager.getInstance().getSelectedOrganization().getUser().getUnreadAnnouncements() > 0) {
                    holder.tvPendingItems.setVisibility (View.VISIBLE);

                    // Counts above 9 are capped: 12 unread shows "+9", 9 shows "9", and 0 reaches
                    // the else branch and hides the badge.
                    if (OnTrackManager.getInstance().getSelectedOrganization().getUser().getUnreadAnnouncements() > 9)
                        holder.tvPendingItems.setText ("+9");
                    else
                        holder.tvPendingItems.setText (String.valueOf(OnTrackManager.getInstance().getSelectedOrganization().getUser().getUnreadAnnouncements()));
                } else
                    holder.tvPendingItems.setVisibility (View.GONE);
            } else
                holder.tvPendingItems.setVisibility (View.GONE);
        } else if (optionType >= 0 && optionType <= 12)
            holder.tvPendingItems.setVisibility (View.GONE);

        // In RoutesAdapter mode, each option except types 1 and 9 gets gray text. In the other
        // mode, types 4, 5, 6, 8, 11 and 12 depend on the selected route schedule.
        switch (optionType) {
            case 0:
                name = context.getString (R.string.top_menu_waze);
                abbreviation = "W";

                // Blue only in mode 2 and gray in RoutesAdapter mode; types 2, 3 and 10 follow the
                // same rule.
                if (adapter != 2) {
                    holder.tvMenuOptionAbbreviation.setTextColor (ContextCompat.getColor(context, R.color.gray_light_text));
                    holder.tvMenuOptionName.setTextColor (ContextCompat.getColor(context, R.color.gray_light_text));
                } else {
                    holder.tvMenuOptionAbbreviation.setTextColor (ContextCompat.getColor(context, R.color.blue_ontrack));
                    holder.tvMenuOptionName.setTextColor (ContextCompat.getColor(context, R.color.blue_ontrack));
                }
                break;
            case 1:
                name = context.getString (R.string.top_menu_help);
                abbreviation = "H";
                // Types 1 and 9 are blue in both modes, with no check on the schedule.
                holder.tvMenuOptionAbbreviation.setTextColor (ContextCompat.getColor(context, R.color.blue_ontrack));
                holder.tvMenuOptionName.setTextColor (ContextCompat.getColor(context, R.color.blue_ontrack));
                break;
            case 2:
                name = context.getString (R.string.top_menu_reports);
                abbreviation = "R";

                if (adapter != 2) {
                    holder.tvMenuOptionAbbreviation.setTextColor (ContextCompat.getColor(context, R.color.gray_light_text));
                    holder.tvMenuOptionName.setTextColor (ContextCompat.getColor(context, R.color.gray_light_text));
                } else {
                    holder.tvMenuOptionAbbreviation.setTextColor (ContextCompat.getColor(context, R.color.blue_ontrack));
                    holder.tvMenuOptionName.setTextColor (ContextCompat.getColor(context, R.color.blue_ontrack));
                }
                break;
            case 3:
                name = context.getString (R.string.top_menu_incidents);
                abbreviation = "S";

                if (adapter != 2) {
                    holder.tvMenuOptionAbbreviation.setTextColor (ContextCompat.getColor(context, R.color.gray_light_text));
                    holder.tvMenuOptionName.setTextColor (ContextCompat.getColor(context, R.color.gray_light_text));
                } else {
                    holder.tvMenuOptionAbbreviation.setTextColor (ContextCompat.getColor(context, R.color.blue_ontrack));
                    holder.tvMenuOptionName.setTextColor (ContextCompat.getColor(context, R.color.blue_ontrack));
                }
                break;
            case 4:
                name = context.getString (R.string.top_menu_map);
                abbreviation = "M";

                if (adapter != 2) {
                    holder.tvMenuOptionAbbreviation.setTextColor (ContextCompat.getColor(context, R.color.gray_light_text));
                    holder.tvMenuOptionName.setTextColor (ContextCompat.getColor(context, R.color.gray_light_text));
                } else {
                    // Blue needs a selected schedule that has started and not yet ended; a null
                    // schedule, one not started, or one already ended all give gray.
                    if (OnTrackManager.getInstance().getSelectedRouteSchedule() != null && OnTrackManager.getInstance().getSelectedRouteSchedule().hasStarted() && !OnTrackManager.getInstance().getSelectedRouteSchedule().hasEnded()) {
                        holder.tvMenuOptionAbbreviation.setTextColor (ContextCompat.getColor(context, R.color.blue_ontrack));
                        holder.tvMenuOptionName.setTextColor (ContextCompat.getColor(context, R.color.blue_ontrack));
                    } else {
                        holder.tvMenuOptionAbbreviation.setTextColor (ContextCompat.getColor(context, R.color.gray_light_text));
                        holder.tvMenuOptionName.setTextColor (ContextCompat.getColor(context, R.color.gray_light_text));
                    }
                }
                break;
            case 5:
                name = context.getString (R.string.top_menu_not_in_vehicle);
                abbreviation = "V";

                if (adapter != 2) {
                    holder.tvMenuOptionAbbreviation.setTextColor (ContextCompat.getColor(context, R.color.gray_light_text));
                    holder.tvMenuOptionName.setTextColor (ContextCompat.getColor(context, R.color.gray_light_text));
                } else {
                    // From here on, types 5, 6, 8, 11 and 12 read the selected schedule without a
                    // null check, so in mode 2 a schedule must be selected before these rows bind.
                    // Type 5 is blue when the route type is 1 and the schedule has started,
                    // whether or not it has ended.
                    if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getType() == 1 && OnTrackManager.getInstance().getSelectedRouteSchedule().hasStarted()) {
                        holder.tvMenuOptionAbbreviation.setTextColor (ContextCompat.getColor(context, R.color.blue_ontrack));
                        holder.tvMenuOptionName.setTextColor (ContextCompat.getColor(context, R.color.blue_ontrack));
                    } else {
                        holder.tvMenuOptionAbbreviation.setTextColor (ContextCompat.getColor(context, R.color.gray_light_text));
                        holder.tvMenuOptionName.setTextColor (ContextCompat.getColor(context, R.color.gray_light_text));
                    }
                }
                break;
            case 6:
                name = context.getString (R.string.top_menu_out_of_vehicle);
                abbreviation = "I";

                if (adapter != 2) {
                    holder.tvMenuOptionAbbreviation.setTextColor (ContextCompat.getColor(context, R.color.gray_light_text));
                    holder.tvMenuOptionName.setTextColor (ContextCompat.getColor(context, R.color.gray_light_text));
                } else {
                    // Type 6 is blue when the route type is 0 and the schedule has ended. For
                    // example, a route of type 0 that is still running shows gray, and the same
                    // route after it ends shows blue.
                    if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getType() == 0 && OnTrackManager.getInstance().getSelectedRouteSchedule().hasEnded()) {
                        holder.tvMenuOptionAbbreviation.setTextColor (ContextCompat.getColor(context, R.color.blue_ontrack));
                        holder.tvMenuOptionName.setTextColor (ContextCompat.getColor(context, R.color.blue_ontrack));
                    } else {
                        holder.tvMenuOptionAbbreviation.setTextColor (ContextCompat.getColor(context, R.color.gray_light_text));
                        holder.tvMenuOptionName.setTextColor (ContextCompat.getColor(context, R.color.gray_light_text));
                    }
                }
                break;
            case 7:
                name = context.getString (R.string.top_menu_emergency_mode);
                abbreviation = "E";

                if (adapter != 2) {
                    holder.tvMenuOptionAbbreviation.setTextColor (ContextCompat.getColor(context, R.color.gray_light_text));
                    holder.tvMenuOptionName.setTextColor (ContextCompat.getColor(context, R.color.gray_light_text));
                } else {
                    // The label gets a suffix from the on or off string in parentheses, so a name
                    // N becomes N, a space, then the state string in brackets. The text is blue in
                    // mode 2 whatever the state.
                    if (OnTrackManager.getInstance().getSelectedRouteSchedule() != null && OnTrackManager.getInstance().getSelectedRouteSchedule().isInEmergencyMode()) {
                        name += " (" + context.getString (R.string.main_activity_top_menu_emergency_mode_on) + ")";
                    } else {
                        name += " (" + context.getString (R.string.main_activity_top_menu_emergency_mode_off) + ")";
                    }

                    holder.tvMenuOptionAbbreviation.setTextColor (ContextCompat.getColor(context, R.color.blue_ontrack));
                    holder.tvMenuOptionName.setTextColor (ContextCompat.getColor(context, R.color.blue_ontrack));
                }
                break;
            case 8:
                name = context.getString (R.string.top_menu_extra_passengers);
                abbreviation = "P";

                if (adapter != 2) {
                    holder.tvMenuOptionAbbreviation.setTextColor (ContextCompat.getColor(context, R.color.gray_light_text));
                    holder.tvMenuOptionName.setTextColor (ContextCompat.getColor(context, R.color.gray_light_text));
                } else {
                    // Only route type 0 needs the schedule to be in progress. Any other route type
                    // is always blue, so a type 1 route whose schedule has ended still shows blue.
                    if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getType() == 0) {
                        if (OnTrackManager.getInstance().getSelectedRouteSchedule().hasStarted() && !OnTrackManager.getInstance().getSelectedRouteSchedule().hasEnded()) {
                            holder.tvMenuOptionAbbreviation.setTextColor (ContextCompat.getColor(context, R.color.blue_ontrack));
                            holder.tvMenuOptionName.setTextColor (ContextCompat.getColor(context, R.color.blue_ontrack));
                        } else {
                            holder.tvMenuOptionAbbreviation.setTextColor (ContextCompat.getColor(context, R.color.gray_light_text));
                            holder.tvMenuOptionName.setTextColor (ContextCompat.getColor(context, R.color.gray_light_text));
                        }
                    } else {
                        holder.tvMenuOptionAbbreviation.setTextColor (ContextCompat.getColor(context, R.color.blue_ontrack));
                        holder.tvMenuOptionName.setTextColor (ContextCompat.getColor(context, R.color.blue_ontrack));
                    }
                }
                break;
            case 9:
                name = context.getString (R.string.top_menu_announcements);
                abbreviation = "A";
                holder.tvMenuOptionAbbreviation.setTextColor (ContextCompat.getColor(context, R.color.blue_ontrack));
                holder.tvMenuOptionName.setTextColor (ContextCompat.getColor(context, R.color.blue_ontrack));
                break;
            case 10:
                name = context.getString (R.string.top_menu_street_report);
                abbreviation = "Z";

                if (adapter != 2) {
                    holder.tvMenuOptionAbbreviation.setTextColor (ContextCompat.getColor(context, R.color.gray_light_text));
                    holder.tvMenuOptionName.setTextColor (ContextCompat.getColor(context, R.color.gray_light_text));
                } else {
                    holder.tvMenuOptionAbbreviation.setTextColor (ContextCompat.getColor(context, R.color.blue_ontrack));
                    holder.tvMenuOptionName.setTextColor (ContextCompat.getColor(context, R.color.blue_ontrack));
                }
                break;
            case 11:
                name = context.getString (R.string.top_menu_go_to_first_stop);
                abbreviation = "Q";

                if (adapter != 2) {
                    holder.tvMenuOptionAbbreviation.setTextColor (ContextCompat.getColor(context, R.color.gray_light_text));
                    holder.tvMenuOptionName.setTextColor (ContextCompat.getColor(context, R.color.gray_light_text));
                } else {
                    // Blue needs a first bus stop as well as a started, unfinished schedule; a
                    // null first stop gives gray even while the schedule runs.
                    if (OnTrackManager.getInstance().getSelectedRouteSchedule().getFirstBusStop() != null && OnTrackManager.getInstance().getSelectedRouteSchedule().hasStarted() && !OnTrackManager.getInstance().getSelectedRouteSchedule().hasEnded()) {
                        holder.tvMenuOptionAbbreviation.setTextColor (ContextCompat.getColor(context, R.color.blue_ontrack));
                        holder.tvMenuOptionName.setTextColor (ContextCompat.getColor(context, R.color.blue_ontrack));
                    } else {
                        holder.tvMenuOptionAbbreviation.setTextColor (ContextCompat.getColor(context, R.color.gray_light_text));
                        holder.tvMenuOptionName.setTextColor (ContextCompat.getColor(context, R.color.gray_light_text));
                    }
                }
                break;
            case 12:
                name = context.getString (R.string.top_menu_scanner);
                abbreviation = "QR";

                if (adapter != 2) {
                    holder.tvMenuOptionAbbreviation.setTextColor (ContextCompat.getColor(context, R.color.gray_light_text));
                    holder.tvMenuOptionName.setTextColor (ContextCompat.getColor(context, R.color.gray_light_text));
                } else {
                    // Same in-progress test as type 4, but without its null check on the schedule
                    // itself.
                    if (OnTrackManager.getInstance().getSelectedRouteSchedule().hasStarted() && !OnTrackManager.getInstance().getSelectedRouteSchedule().hasEnded()) {
                        holder.tvMenuOptionAbbreviation.setTextColor (ContextCompat.getColor(context, R.color.blue_ontrack));
                        holder.tvMenuOptionName.setTextColor (ContextCompat.getColor(context, R.color.blue_ontrack));
                    } else {
                        holder.tvMenuOptionAbbreviation.setTextColor (ContextCompat.getColor(context, R.color.gray_light_text));
                        holder.tvMenuOptionName.setTextColor (ContextCompat.getColor(context, R.color.gray_light_text));
                    }
                }
                break;
        }

        // Set after the switch so every bind overwrites the text left in a recycled row.
        holder.tvMenuOptionAbbreviation.setText (abbreviation);
        holder.tvMenuOptionName.setText (name);

        return convertView;
    }
}
