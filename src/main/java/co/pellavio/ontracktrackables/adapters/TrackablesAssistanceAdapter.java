/*
 * Binds a list of Trackable objects to rows of a list widget. Each row gets a connector line
 * segment chosen from its position and stop number, a status colour, an image, a temperature label
 * and a set of state icons, a cancel button and a progress bar. The adapter keeps the full list in
 * trackables and the shown list in displayedTrackables. Both start as the same list, and the
 * filter later replaces the shown list, so getView, getItem, onClick and the line helpers all
 * index displayedTrackables. One click listener serves the cancel button, the image and the
 * temperature icon, and finds its row through the position stored in each view's tag. Much of the
 * row's appearance depends on the route schedule and organization currently selected in the
 * OnTrackManager singleton.
 */
package co.pellavio.ontracktrackables.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.entities.Novelty;
import co.pellavio.ontracktrackables.entities.Trackable;
import co.pellavio.ontracktrackables.managers.ApplicationManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.util.Dialogs;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class TrackablesAssistanceAdapter extends BaseAdapter implements View.OnClickListener, Filterable {

    /**
     * Loaded once in the constructor and reused as the placeholder for every row without its own
     * image.
     */
    private Drawable defaultTrackableDrawable;
    private Context context;
    /**
     * trackables is the full, unfiltered list. displayedTrackables is what the list shows, and it
     * is either the same list or a filtered copy built by getFilter.
     */
    private ArrayList<Trackable> trackables, displayedTrackables;
    private LayoutInflater inflater;

    public TrackablesAssistanceAdapter(Context context, ArrayList<Trackable> trackables) {
        this.context = context;
        this.trackables = trackables;

        // Starts as the same list object, not a copy, so changes made to the caller's list show up
        // until a filter result replaces it.
        displayedTrackables = trackables;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        defaultTrackableDrawable = ContextCompat.getDrawable(context, R.drawable.default_trackable);
    }

    @Override
    public int getCount() {
        // Counts the shown list, so after filtering the widget only sees the matching rows.
        return displayedTrackables.size();
    }

    @Override
    public Object getItem(int i) {
        return displayedTrackables.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position in the shown list, so an id refers to a different trackable
        // once the filter changes the list.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // Holds the child views looked up once per inflated row, so recycled rows skip the
        // findViewById calls.
        ViewHolder vh;

        if (view == null) {

            view = inflater.inflate(R.layout.trackable_assistance_row, parent, false);

            vh = new ViewHolder();
            vh.rlMainLayout = (RelativeLayout) view.findViewById(R.id.rl_main_layout);
            vh.rlLine = (RelativeLayout) view.findViewById(R.id.rl_line);
            vh.vLine = view.findViewById(R.id.v_line);
            vh.tvStopNumber = (TextView) view.findViewById(R.id.tv_stop_number);
            vh.civTrackableImage = (CircleImageView) view.findViewById(R.id.civ_trackable_image);
            vh.tvName = (TextView) view.findViewById(R.id.tv_name);
            vh.ivNotInVehicle = (ImageView) view.findViewById(R.id.iv_not_in_vehicle);
            vh.bCancel = (Button) view.findViewById(R.id.b_cancel);
            vh.pbBar = (ProgressBar) view.findViewById(R.id.pb_bar);
            vh.tvTemperature = (TextView) view.findViewById(R.id.tv_temperature);
            vh.ivTemperature = (ImageView) view.findViewById(R.id.iv_temperature);
            vh.ivLeavingThroughGate = (ImageView) view.findViewById(R.id.iv_leaving_through_gate);

            // The holder is stored in the row's tag, and the else branch reads it back when the
            // widget passes in a recycled row.
            view.setTag(vh);

        } else {

            vh = (ViewHolder) view.getTag();

            // A recycled row still shows the previous trackable's picture. Resetting it first
            // means the placeholder shows while ImageLoader loads the new image, or if this row
            // has no URL.
            vh.civTrackableImage.setImageDrawable(defaultTrackableDrawable);
        }

        Trackable trackable = displayedTrackables.get(position);
        // The codes come from getTrackableLineType: 3 is a lone segment, 0 a top, 2 a bottom, 1 a
        // middle, and 4 hides the line area.
        int lineType = getTrackableLineType(position);

        if (lineType == 3) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                vh.vLine.setBackground(ContextCompat.getDrawable(context, R.drawable.drawable_rectangle_single));
            } else {

                vh.vLine.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.drawable_rectangle_single));
            }

            ViewGroup.MarginLayoutParams viewLayoutParams = (ViewGroup.MarginLayoutParams) vh.vLine.getLayoutParams();
            // setMargins takes pixels, so the 10 is a raw pixel gap above and below a lone
            // segment. Top and bottom pieces keep only their outer gap so that adjacent rows join
            // into one continuous line.
            viewLayoutParams.setMargins(0, 10, 0, 10);
            // Changing the layout params in place does not re-measure the view, so a layout pass
            // is requested to apply the new margins.
            vh.vLine.requestLayout();

            vh.rlLine.setVisibility(View.VISIBLE);

        } else if (lineType == 0) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                vh.vLine.setBackground(ContextCompat.getDrawable(context, R.drawable.drawable_rectangle_top));
            } else {

                vh.vLine.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.drawable_rectangle_top));
            }

            ViewGroup.MarginLayoutParams viewLayoutParams = (ViewGroup.MarginLayoutParams) vh.vLine.getLayoutParams();
            viewLayoutParams.setMargins(0, 10, 0, 0);
            vh.vLine.requestLayout();

            vh.rlLine.setVisibility(View.VISIBLE);

        } else if (lineType == 2) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                vh.vLine.setBackground(ContextCompat.getDrawable(context, R.drawable.drawable_rectangle_bottom));
            } else {

                vh.vLine.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.drawable_rectangle_bottom));
            }

            ViewGroup.MarginLayoutParams viewLayoutParams = (ViewGroup.MarginLayoutParams) vh.vLine.getLayoutParams();
            viewLayoutParams.setMargins(0, 0, 0, 10);
            vh.vLine.requestLayout();

            vh.rlLine.setVisibility(View.VISIBLE);

        } else if (lineType == 1) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                vh.vLine.setBackground(ContextCompat.getDrawable(context, R.drawable.drawable_rectangle));
            } else {

                vh.vLine.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.drawable_rectangle));
            }

            ViewGroup.MarginLayoutParams viewLayoutParams = (ViewGroup.MarginLayoutParams) vh.vLine.getLayoutParams();
            // Middle segments have no margins so they touch the rows above and below.
            viewLayoutParams.setMargins(0, 0, 0, 0);
            vh.vLine.requestLayout();

            vh.rlLine.setVisibility(View.VISIBLE);

        } else {

            // Line type 4 (stop number 1000) removes the whole line container.
            vh.rlLine.setVisibility(View.GONE);
        }

        vh.tvStopNumber.setText(String.valueOf(trackable.getStopNumber()));
        // Rows that follow a row with the same stop number hide the number but keep its space. For
        // stop numbers 5, 5, 6, the second row's number is invisible and the first and third show
        // theirs.
        if (getPreviousStopNumber(position) != -1 && getPreviousStopNumber(position) == trackable.getStopNumber()) {

            vh.tvStopNumber.setVisibility(View.INVISIBLE);
        } else {

            vh.tvStopNumber.setVisibility(View.VISIBLE);
        }

        if (trackable.getImageURL().equals("")) {

            vh.civTrackableImage.setImageDrawable(defaultTrackableDrawable);

        } else {

            ImageLoader.getInstance().displayImage(trackable.getImageURL(), vh.civTrackableImage);
        }
        // The position tag lets onClick find the trackable, because the same listener serves every
        // row.
        vh.civTrackableImage.setOnClickListener(this);
        vh.civTrackableImage.setTag(position);

        vh.ivTemperature.setOnClickListener(this);
        vh.ivTemperature.setTag(position);

        vh.tvName.setText(trackable.getName());

        // Statuses 1-2 are blue, 3-4 red, 5-6 orange and 7 green, all with white names. Any other
        // status, including 0, gets a white background with dark text.
        if (trackable.getStatus() == 1 || trackable.getStatus() == 2) {

            vh.rlMainLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.blue_trackable_status));
            vh.tvName.setTextColor(ContextCompat.getColor(context, android.R.color.white));

        } else if (trackable.getStatus() == 3 || trackable.getStatus() == 4) {

            vh.rlMainLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.red_trackable_status));
            vh.tvName.setTextColor(ContextCompat.getColor(context, android.R.color.white));

        } else if (trackable.getStatus() == 5 || trackable.getStatus() == 6) {

            vh.rlMainLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.orange_trackable_status));
            vh.tvName.setTextColor(ContextCompat.getColor(context, android.R.color.white));

        } else if (trackable.getStatus() == 7) {

            vh.rlMainLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.green_button));
            vh.tvName.setTextColor(ContextCompat.getColor(context, android.R.color.white));

        } else {

            vh.rlMainLayout.setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));
            vh.tvName.setTextColor(ContextCompat.getColor(context, R.color.gray_dark_text));
        }

        // Set to true only in the manual branch below. It later decides whether the cancel button
        // and progress bar can appear.
        boolean notInVehicle = false;

        // The border is reset to gray on every bind, so a recycled row does not keep a red or
        // green border from another trackable. Non-manual rows always stay gray.
        vh.civTrackableImage.setBorderColor(ContextCompat.getColor(context, R.color.gray_civ_border));

        if (!trackable.isManual()) {

            // Non-manual rows without a gate-complete last status show only the temperature icon.
            // With that status they show only the leaving-through-gate icon.
            if (!trackable.hasGateCompleteLastStatus()) {

                vh.ivLeavingThroughGate.setVisibility(View.GONE);
                vh.ivNotInVehicle.setVisibility(View.GONE);
                vh.ivTemperature.setVisibility(View.VISIBLE);

                // The thermometer icon appears when there is no health reading or the temperature
                // is the -1 sentinel. A real reading switches the icon to the nfc drawable.
                if (trackable.getHealth() == null || trackable.getHealth().getTemperature() == -1) {

                    vh.ivTemperature.setImageDrawable(ContextCompat.getDrawable(
                            ApplicationManager.getContext(), R.drawable.thermometer));
                } else {

                    vh.ivTemperature.setImageDrawable(ContextCompat.getDrawable(
                            ApplicationManager.getContext(), R.drawable.nfc));
                }

            } else {

                vh.ivLeavingThroughGate.setVisibility(View.VISIBLE);
                vh.ivNotInVehicle.setVisibility(View.GONE);
                vh.ivTemperature.setVisibility(View.GONE);
            }

        } else {

            System.out.println("YUY hola: " + trackable.getName());

            if (!trackable.hasGateCompleteLastStatus()) {

                System.out.println("YUY no tiene evento");

                // A twin route name takes precedence over any novelty: the border turns red and
                // the not-in-vehicle icon is hidden.
                if (trackable.getTwinRouteName() != null) {

                    System.out.println("YUY ruta hermana");

                    vh.civTrackableImage.setBorderColor(ContextCompat.getColor(context, R.color.red_button));
                    vh.ivNotInVehicle.setVisibility(View.GONE);
                } else if (trackable.getNovelty() != null) {

                    System.out.println("YUY tiene novedad");

                    // The border turns red when any of these holds: type NT-AN with a selected
                    // route different from the current route; types NT-AB, NT-BLK or NT-PG
                    // regardless of route; or types NT-RC, NT-RCA or NT-RCE whose destination
                    // route differs from the current route. Every other novelty falls to the green
                    // branch.
                    if ((trackable.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-AN") &&
                            trackable.getNovelty().getSelectedRoute().getId() != OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId()) ||
                            trackable.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-AB") ||
                            trackable.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-BLK") ||
                            trackable.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-PG") ||
                            (trackable.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-RC") && trackable.getNovelty().getSelectedDestinationRoute().getId() != OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId()) ||
                            ((trackable.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-RCA") ||
                            trackable.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-RCE")) && trackable.getNovelty().getSelectedDestinationRoute().getId() != OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId())) {

                        System.out.println("YUY sale");

                        vh.civTrackableImage.setBorderColor(ContextCompat.getColor(context, R.color.red_button));
                        vh.ivNotInVehicle.setVisibility(View.GONE);

                    } else {

                        System.out.println("YUY entra");

                        vh.civTrackableImage.setBorderColor(ContextCompat.getColor(context, R.color.green_button));
                        // With QR marking enabled the not-in-vehicle icon stays hidden, but
                        // notInVehicle is still set. That means the preparing state below can
                        // still show the cancel button and progress bar.
                        vh.ivNotInVehicle.setVisibility(OnTrackManager.getInstance().getSelectedOrganization().isQrMarking() ? View.GONE : View.VISIBLE);
                        notInVehicle = true;
                    }
                } else {

                    System.out.println("YUY es normal");

                    vh.civTrackableImage.setBorderColor(ContextCompat.getColor(context, R.color.gray_civ_border));

                    // With no novelty, the statuses that mark a trackable as not in the vehicle
                    // depend on the current route type. Type 0 uses statuses 1 and 6, and every
                    // other type uses 7, 5 and 0.
                    if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getType() == 0) {

                        if (trackable.getStatus() == 1 || trackable.getStatus() == 6) {

                            vh.ivNotInVehicle.setVisibility(OnTrackManager.getInstance().getSelectedOrganization().isQrMarking() ? View.GONE : View.VISIBLE);
                            notInVehicle = true;
                        } else {

                            vh.ivNotInVehicle.setVisibility(View.GONE);
                        }
                    } else {

                        if (trackable.getStatus() == 7 || trackable.getStatus() == 5 || trackable.getStatus() == 0) {

                            vh.ivNotInVehicle.setVisibility(OnTrackManager.getInstance().getSelectedOrganization().isQrMarking() ? View.GONE : View.VISIBLE);
                            notInVehicle = true;
                        } else {

                            vh.ivNotInVehicle.setVisibility(View.GONE);
                        }
                    }
                }

                // Every manual row without a gate-complete status hides the gate and temperature
                // icons, whichever branch above was taken.
                vh.ivLeavingThroughGate.setVisibility(View.GONE);
                vh.ivTemperature.setVisibility(View.GONE);
            } else {

                System.out.println("YUY tiene evento");
                vh.ivLeavingThroughGate.setVisibility(View.VISIBLE);
                vh.ivNotInVehicle.setVisibility(View.GONE);
                vh.ivTemperature.setVisibility(View.GONE);
            }
        }

        // Tagged with the position like the image and temperature icon, so onClick can tell which
        // row's cancel button was pressed.
        vh.bCancel.setTag(position);
        vh.bCancel.setOnClickListener(this);

        // Picks the not-in-vehicle icon, whether or not it is visible. Route type 1 without the
        // PE-MP permission always uses not_picked_up. Route type 1 with PE-MP uses not_picked_up
        // once the schedule has started and picked_up before that. Every other route type uses
        // delivered.
        if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getType() == 1 &&
                !OnTrackManager.getInstance().getSelectedOrganization().hasPermission("PE-MP")) {

            vh.ivNotInVehicle.setImageDrawable(ContextCompat.getDrawable(
                    context, R.drawable.trackable_not_picked_up));
        } else if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getType() == 1 &&
                OnTrackManager.getInstance().getSelectedOrganization().hasPermission("PE-MP")) {

            if (OnTrackManager.getInstance().getSelectedRouteSchedule().hasStarted()) {

                vh.ivNotInVehicle.setImageDrawable(ContextCompat.getDrawable(
                        context, R.drawable.trackable_not_picked_up));
            } else {

                vh.ivNotInVehicle.setImageDrawable(ContextCompat.getDrawable(
                        context, R.drawable.trackable_picked_up));
            }
        } else {

            vh.ivNotInVehicle.setImageDrawable(ContextCompat.getDrawable(
                    context, R.drawable.trackable_delivered));
        }

        // A real temperature is shown with a degree suffix. Without one, non-manual rows show the
        // no-temperature string and manual rows hide the label entirely.
        if (trackable.getHealth() != null && trackable.getHealth().getTemperature() != -1) {

            vh.tvTemperature.setText(String.valueOf(trackable.getHealth().getTemperature()) + "ºC");
            vh.tvTemperature.setVisibility(View.VISIBLE);
        } else {

            if (!trackable.isManual()) {

                vh.tvTemperature.setText(ApplicationManager.getContext().getString(R.string.main_activity_no_temperature));
                vh.tvTemperature.setVisibility(View.VISIBLE);
            } else {

                vh.tvTemperature.setText("");
                vh.tvTemperature.setVisibility(View.GONE);
            }
        }

        // Status 0 rows have a white background (see the status colouring above), so their
        // temperature text is gray instead of white.
        if (trackable.getStatus() != 0) {

            vh.tvTemperature.setTextColor(ContextCompat.getColor(ApplicationManager.getContext(), android.R.color.white));
        } else {

            vh.tvTemperature.setTextColor(ContextCompat.getColor(ApplicationManager.getContext(), R.color.gray_light_text));
        }

        // Only rows flagged above can show the cancel button or progress bar. Every other row
        // hides the button and keeps the bar invisible but still taking space.
        if (notInVehicle) {

            // Idle state (neither preparing nor loading): the plain name is shown, the cancel
            // button is hidden and the bar is invisible.
            if (!trackable.isPreparing() && !trackable.isLoading()) {

                vh.ivNotInVehicle.setVisibility(OnTrackManager.getInstance().getSelectedOrganization().isQrMarking() ? View.GONE : View.VISIBLE);

                vh.tvName.setText(trackable.getName());
                vh.bCancel.setVisibility(View.GONE);
                vh.pbBar.setVisibility(View.INVISIBLE);
            } else if (trackable.isPreparing() && !trackable.isLoading()) {

                vh.ivNotInVehicle.setVisibility(View.GONE);

                if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getType() == 1) {

                    // On route type 1, when the organization's notify setting is 1, a status 0 row
                    // reads not in vehicle once the schedule has started and in vehicle before
                    // that. Any other status reads canceling event.
                    if (OnTrackManager.getInstance().getSelectedOrganization().getNotifyTrackablesInVehicle() == 1) {

                        vh.tvName.setText(trackable.getName() + "\n" +
                                context.getString(trackable.getStatus() == 0 ?
                                        (OnTrackManager.getInstance().getSelectedRouteSchedule().hasStarted() ? R.string.trackable_not_in_vehicle : R.string.trackable_in_vehicle) :
                                        R.string.trackable_canceling_event));
                    } else {

                        vh.tvName.setText(trackable.getName() + "\n" + context.getString(trackable.getStatus() == 0 ?
                                R.string.trackable_not_in_vehicle : R.string.trackable_canceling_event));
                    }

                } else {

                    // On other route types, status 6 reads canceling event and any other status
                    // reads delivered.
                    vh.tvName.setText(trackable.getName() + "\n" + context.getString(trackable.getStatus() == 6 ?
                            R.string.trackable_canceling_event : R.string.trackable_delivered));
                }

                vh.bCancel.setVisibility(View.VISIBLE);
                vh.pbBar.setVisibility(View.VISIBLE);
            } else if (!trackable.isPreparing() && trackable.isLoading()) {

                vh.ivNotInVehicle.setVisibility(OnTrackManager.getInstance().getSelectedOrganization().isQrMarking() ? View.GONE : View.VISIBLE);

                vh.tvName.setText(trackable.getName());
                vh.bCancel.setVisibility(View.GONE);
                vh.pbBar.setVisibility(View.VISIBLE);
            }
        } else {

            vh.bCancel.setVisibility(View.GONE);
            vh.pbBar.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on every call. The widget runs performFiltering on a worker thread
        // and publishResults on the UI thread, so only publishResults touches displayedTrackables.
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                FilterResults filterResults = new FilterResults();
                ArrayList<Trackable> tempFilterResults = new ArrayList<>();

                // A null or empty query returns the full list itself, not a copy, so
                // displayedTrackables points at trackables again.
                if (charSequence == null || charSequence.length() == 0) {

                    filterResults.count = trackables.size();
                    filterResults.values = trackables;
                } else {

                    // Both the query and each name are lower-cased, which makes the match a
                    // case-insensitive substring test. For example, "ana" matches "Mariana" and
                    // "ANA".
                    charSequence = charSequence.toString().toLowerCase();

                    for (Trackable trackable : trackables) {

                        if (trackable.getName().toLowerCase().contains(charSequence.toString())) {

                            tempFilterResults.add(trackable);
                        }
                    }

                    filterResults.count = tempFilterResults.size();
                    filterResults.values = tempFilterResults;
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

                displayedTrackables = (ArrayList<Trackable>) filterResults.values;
                // Redraws the list from the new shown list. Positions stored in existing view tags
                // are replaced when the rows rebind.
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public void onClick(View view) {

        // Every clickable view was tagged with its Integer position in getView. Parsing the tag
        // through toString turns it back into an index into the shown list.
        Trackable trackable = displayedTrackables.get(Integer.parseInt(view.getTag().toString()));

        // The Button check comes first. CircleImageView is matched by type, and the temperature
        // icon, a plain ImageView, is matched by its id.
        if (view instanceof Button) {

            // Pressing cancel clears the preparing flag. The redraw then sends the row back to its
            // idle or loading state in getView.
            trackable.setPreparing(false);
            notifyDataSetChanged();
        } else if (view instanceof CircleImageView) {

            Novelty novelty = trackable.getNovelty();

            // Only a trackable that has a novelty opens the dialog. The novelty is linked to this
            // trackable and published as the selected novelty before the dialog is shown.
            if (novelty != null) {

                novelty.setSelectedTrackable(trackable);
                OnTrackManager.getInstance().setSelectedNovelty(novelty);
                Dialogs.getInstance().showNoveltyDialog(context);
            }
        } else if (view.getId() == R.id.iv_temperature) {

            // The second health check opens only when a health record exists but holds the -1
            // temperature sentinel, and the organization has temperature enabled.
            if (trackable.getHealth() != null &&
                    trackable.getHealth().getTemperature() == -1 && OnTrackManager.getInstance().getSelectedOrganization().isTemperatureEnabled()) {

                Dialogs.showHealthSecondCheck(context, trackable, null);
            }
        }
    }

    /**
     * Returns the connector line code for a row: 0 top, 1 middle, 2 bottom, 3 single, 4 none. A
     * stop number of 1000 always gives 4, and a following 1000 row closes the segment above it.
     * For stop numbers 1, 2, 1000, 3 the codes are 0, 2, 4, 2.
     */
    private int getTrackableLineType(int position) {

        Trackable trackable = displayedTrackables.get(position);

        // A lone row is a single segment unless its stop number is 1000.
        if (displayedTrackables.size() == 1) {

            if (trackable.getStopNumber() == 1000)
                return 4;

            return 3;
        }

        if (position == 0) {

            if (trackable.getStopNumber() == 1000) {

                return 4;
            }

            return 0;
        }

        if (position == displayedTrackables.size() - 1) {

            if (trackable.getStopNumber() == 1000) {

                return 4;
            }

            return 2;
        }

        if (trackable.getStopNumber() == 1000) {

            return 4;
        }

        // The middle row just before a stop-1000 row becomes a bottom piece, because the next row
        // draws no line.
        if (displayedTrackables.get(position + 1).getStopNumber() == 1000) {

            return 2;
        }

        return 1;
    }

    private int getPreviousStopNumber(int position) {

        // The first row has no predecessor and returns -1. getView treats -1 as "always show the
        // stop number".
        return position != 0 ? displayedTrackables.get(position - 1).getStopNumber() : -1;
    }

    /**
     * Returns the full list, not the filtered one, whatever the current filter is.
     */
    public ArrayList<Trackable> getTrackables() {

        return trackables;
    }

    /**
     * Per-row cache of child views. getView fills it once when a row is inflated and reads it back
     * from the row's tag when the row is reused.
     */
    private class ViewHolder {

        public RelativeLayout rlMainLayout, rlLine;
        public View vLine;
        public TextView tvStopNumber, tvName, tvTemperature;
        public CircleImageView civTrackableImage;
        public ImageView ivNotInVehicle, ivTemperature;
        public Button bCancel;
        public ProgressBar pbBar;
        private ImageView ivLeavingThroughGate;
    }
}
