/*
 * Binds trackables to list rows and turns taps on a row into delayed event submissions. Each row
 * shows status colours, health and seat details, a line that groups rows by stop, and action
 * icons. An action sets flags on the Trackable itself (preparing, positive, loading), refreshes
 * the list, and posts a Runnable on a Handler. After 5000 ms the Runnable builds a SendEventTask,
 * unless the preparing flag was cleared first, for example by the row's Cancel button. getView
 * reads the same flags to draw an idle, pending or loading row, so the flags are the state shared
 * by the click handlers, the delayed runnables and rendering. A name filter keeps a snapshot of
 * the full list and swaps displayedTrackables for the matching subset.
 */
package co.pellavio.ontracktrackables.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.entities.Novelty;
import co.pellavio.ontracktrackables.entities.RouteSchedule;
import co.pellavio.ontracktrackables.entities.Trackable;
import co.pellavio.ontracktrackables.managers.ApplicationManager;
import co.pellavio.ontracktrackables.managers.DeviceManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.tasks.SendEventTask;
import co.pellavio.ontracktrackables.util.Convertions;
import co.pellavio.ontracktrackables.util.Dialogs;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * One adapter instance is the click and long-click listener for every row. Handlers tell views
 * apart by view id or class, and find the trackable through the position stored in the view's tag
 * during getView.
 */
public class TrackablesAdapter extends BaseAdapter implements Filterable, View.OnClickListener,
        View.OnLongClickListener {

  /**
   * Used to inflate rows, load drawables and build dialogs and tasks. Formatted strings and most
   * colours come from ApplicationManager.getContext() instead.
   */
  private Context context;
  private LayoutInflater inflater;
  /**
   * The list every index-based method reads: getCount, getItem, getView, getTrackableLineType,
   * getPreviousStopNumber and onClick. publishResults replaces it, so a position means the same
   * row only until the next filter result.
   */
  private ArrayList<Trackable> displayedTrackables;
  /**
   * Full, unfiltered list. It stays null until the first filter pass, which fills it with a copy
   * of the list displayed at that moment. Later passes search this copy.
   */
  private ArrayList<Trackable> trackables;
  /**
   * Loaded once here. Reused as the picture for rows with an empty image URL and as the
   * placeholder on recycled rows.
   */
  private Drawable defaultTrackableDrawable;

  /**
   * The caller's list object is kept as is, not copied. Changes the caller makes to it show up
   * after notifyDataSetChanged, until a filter result replaces the reference.
   */
  public TrackablesAdapter(Context context, ArrayList<Trackable> displayedTrackables) {
    this.context = context;
    this.displayedTrackables = displayedTrackables;
    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    defaultTrackableDrawable = ContextCompat.getDrawable(context, R.drawable.default_trackable);
  }

  @Override
  public int getCount() {
    // Counts only the rows that passed the current filter, not the full list.
    return displayedTrackables.size();
  }

  @Override
  public Object getItem(int position) {
    return displayedTrackables.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The id is just the position. After filtering, the same id can point at a different
    // trackable.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;

    if (convertView == null) {
      // attachToRoot is false because the list view adds the returned row itself. Passing parent
      // still lets the layout's root parameters be applied.
      convertView = inflater.inflate(R.layout.trackable_row, parent, false);
      holder = new ViewHolder();
      holder.rlMainLayout = (RelativeLayout) convertView.findViewById(R.id.rl_main_layout);
      holder.rlLine = (RelativeLayout) convertView.findViewById(R.id.rl_line);
      holder.vLine = convertView.findViewById(R.id.v_line);
      holder.tvStopNumber = (TextView) convertView.findViewById(R.id.tv_stop_number);
      holder.civTrackableImage = (CircleImageView) convertView.findViewById(R.id.civ_trackable_image);
      holder.ivRisk = (ImageView) convertView.findViewById(R.id.iv_risk);
      holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
      holder.tvCode = (TextView) convertView.findViewById(R.id.tv_code);
      holder.ivPickedUpDelivered = (ImageView) convertView.findViewById(R.id.iv_picked_up_delivered);
      holder.ivNotPickedUpNotDelivered = (ImageView) convertView.findViewById(R.id.iv_not_picked_up_not_delivered);
      holder.ivNotInVehicle = (ImageView) convertView.findViewById(R.id.iv_not_in_vehicle);
      holder.bCancel = (Button) convertView.findViewById(R.id.b_cancel);
      holder.pbBar = (ProgressBar) convertView.findViewById(R.id.pb_bar);
      holder.tvSeat = (TextView) convertView.findViewById(R.id.tv_seat);
      holder.tvCourse = (TextView) convertView.findViewById(R.id.tv_course);
      holder.tvTrack = (TextView) convertView.findViewById(R.id.tv_track);
      holder.tvTemperature = (TextView) convertView.findViewById(R.id.tv_temperature);
      holder.llHideInformation = (LinearLayout) convertView.findViewById(R.id.ll_hide_information);
      holder.ivTemperature = (ImageView) convertView.findViewById(R.id.iv_temperature);
      holder.llHideActions = (LinearLayout) convertView.findViewById(R.id.ll_hide_actions);
      holder.ivLeavingThroughGate = (ImageView) convertView.findViewById(R.id.iv_leaving_through_gate);
      // Stores the holder on the row so the findViewById lookups run once per inflated view, not
      // once per bind.
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
      // Resets a recycled row to the placeholder so the previous trackable's picture does not stay
      // visible while ImageLoader fetches the new one.
      holder.civTrackableImage.setImageDrawable(defaultTrackableDrawable);
    }

    final Trackable trackable = displayedTrackables.get(position);

    // The risk icon appears only when health data exists and is filled. Risk 0 maps to low, 1 to
    // moderate, and any other value, such as 2 or -1, to high.
    if (trackable.getHealth() != null && trackable.getHealth().isFilled()) {
      holder.ivRisk.setVisibility(View.VISIBLE);

      if (trackable.getHealth().getRisk() == 0) {
        holder.ivRisk.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.low_risk));
      } else if (trackable.getHealth().getRisk() == 1) {
        holder.ivRisk.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.moderate_risk));
      } else {
        holder.ivRisk.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.high_risk));
      }
    } else {
      holder.ivRisk.setVisibility(View.GONE);
    }

    if (trackable.getSpot() != null) {
      // Row and column go into the seat format string. Without a spot, the text is cleared as well
      // as hidden so a recycled row keeps no old seat.
      holder.tvSeat.setText(ApplicationManager.getContext().getString(
              R.string.main_activity_trackable_seat_information,
              trackable.getSpot().getRow(), trackable.getSpot().getColumn()));
      holder.tvSeat.setVisibility(View.VISIBLE);
    } else {
      holder.tvSeat.setText("");
      holder.tvSeat.setVisibility(View.GONE);
    }

    if (trackable.getCourse() != null) {
      holder.tvCourse.setText(ApplicationManager.getContext().getString(
              R.string.main_activity_trackable_course, trackable.getCourse()));
      holder.tvCourse.setVisibility(View.VISIBLE);
    } else {
      holder.tvCourse.setText("");
      holder.tvCourse.setVisibility(View.GONE);
    }

    // Track 0 hides the label. Track 1 shows "A" and every other non-zero value shows "B", so both
    // 2 and 5 render as "B".
    if (trackable.getTrack() != 0) {
      holder.tvTrack.setText(ApplicationManager.getContext().getString(
              R.string.main_activity_trackable_track, trackable.getTrack() == 1 ? "A" : "B"));
      holder.tvTrack.setVisibility(View.VISIBLE);
    } else {
      holder.tvTrack.setText("");
      holder.tvTrack.setVisibility(View.GONE);
    }

    // A temperature of -1 means no reading. With a reading, the value is shown followed by º and
    // C. A non-manual trackable without a reading shows the no-temperature text. A manual
    // trackable without a reading hides the text and shows llHideInformation instead.
    if (trackable.getHealth() != null && trackable.getHealth().getTemperature() != -1) {
      holder.tvTemperature.setText(trackable.getHealth().getTemperature() + "\u00baC");
      holder.tvTemperature.setVisibility(View.VISIBLE);
      holder.llHideInformation.setVisibility(View.GONE);
    } else if (!trackable.isManual()) {
      holder.tvTemperature.setText(ApplicationManager.getContext().getString(R.string.main_activity_no_temperature));
      holder.tvTemperature.setVisibility(View.VISIBLE);
      holder.llHideInformation.setVisibility(View.GONE);
    } else {
      holder.tvTemperature.setText("");
      holder.tvTemperature.setVisibility(View.GONE);
      holder.llHideInformation.setVisibility(View.VISIBLE);
    }

    // Action area: a trackable whose last status has a completed gate shows only the gate icon.
    // Otherwise, non-manual rows show the temperature icon, and manual rows show llHideActions
    // unless the organization uses QR marking.
    if (!trackable.isManual()) {
      if (!trackable.hasGateCompleteLastStatus()) {
        holder.ivLeavingThroughGate.setVisibility(View.GONE);
        holder.llHideActions.setVisibility(View.GONE);
        holder.ivTemperature.setVisibility(View.VISIBLE);

        // With temperature enabled, the icon is nfc once a reading exists and thermometer while it
        // is missing. With temperature disabled, the icon is always nfc.
        if (OnTrackManager.getInstance().getSelectedOrganization().isTemperatureEnabled()) {
          if (trackable.getHealth() != null && trackable.getHealth().getTemperature() != -1) {
            holder.ivTemperature.setImageDrawable(ContextCompat.getDrawable(ApplicationManager.getContext(), R.drawable.nfc));
          } else {
            holder.ivTemperature.setImageDrawable(ContextCompat.getDrawable(ApplicationManager.getContext(), R.drawable.thermometer));
          }
        } else {
          holder.ivTemperature.setImageDrawable(ContextCompat.getDrawable(ApplicationManager.getContext(), R.drawable.nfc));
        }
      } else {
        holder.ivLeavingThroughGate.setVisibility(View.VISIBLE);
        holder.llHideActions.setVisibility(View.GONE);
        holder.ivTemperature.setVisibility(View.GONE);
      }
    } else {
      if (!trackable.hasGateCompleteLastStatus()) {
        holder.ivLeavingThroughGate.setVisibility(View.GONE);
        // For manual trackables, llHideActions is visible exactly when the selected organization's
        // isQrMarking() is false.
        holder.llHideActions.setVisibility(!OnTrackManager.getInstance().getSelectedOrganization().isQrMarking()
                ? View.VISIBLE : View.GONE);
        holder.ivTemperature.setVisibility(View.GONE);
      } else {
        holder.ivLeavingThroughGate.setVisibility(View.VISIBLE);
        holder.llHideActions.setVisibility(View.GONE);
        holder.ivTemperature.setVisibility(View.GONE);
      }
    }

    // Codes from getTrackableLineType: 0 top, 1 middle, 2 bottom, 3 single, 4 no line. Each shape
    // pairs a drawable with vertical margins, so that consecutive rows of a stop run join into one
    // continuous line.
    int trackableLineType = getTrackableLineType(position);
    if (trackableLineType == 3) {
      // A single row gets margins of 10 at top and bottom, so its line stands alone inside the
      // row.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        // For Build.VERSION_CODES.JELLY_BEAN and higher
        holder.vLine.setBackground(ContextCompat.getDrawable(ApplicationManager.getContext(), R.drawable.drawable_rectangle_single));
      } else {
        // For Build.VERSION_CODES lower than JELLY_BEAN
        holder.vLine.setBackgroundDrawable(ContextCompat.getDrawable(ApplicationManager.getContext(), R.drawable.drawable_rectangle_single));
      }

      ((ViewGroup.MarginLayoutParams) holder.vLine.getLayoutParams()).setMargins(
              0,
              10,
              0,
              10);
      // setMargins changes the existing LayoutParams object in place, which does not by itself
      // trigger a new layout pass. requestLayout makes the new margins take effect on reused
      // views.
      holder.vLine.requestLayout();

      holder.rlLine.setVisibility(View.VISIBLE);
    } else if (trackableLineType == 0) {
      // A top row keeps a 10 margin only above, so its line runs into the row below.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        // For Build.VERSION_CODES.JELLY_BEAN and higher
        holder.vLine.setBackground(ContextCompat.getDrawable(ApplicationManager.getContext(), R.drawable.drawable_rectangle_top));
      } else {
        // For Build.VERSION_CODES lower than JELLY_BEAN
        holder.vLine.setBackgroundDrawable(ContextCompat.getDrawable(ApplicationManager.getContext(), R.drawable.drawable_rectangle_top));
      }

      ((ViewGroup.MarginLayoutParams) holder.vLine.getLayoutParams()).setMargins(
              0,
              10,
              0,
              0);
      holder.vLine.requestLayout();

      holder.rlLine.setVisibility(View.VISIBLE);
    } else if (trackableLineType == 2) {
      // A bottom row keeps a 10 margin only below, so its line runs in from the row above.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        // For Build.VERSION_CODES.JELLY_BEAN and higher
        holder.vLine.setBackground(ContextCompat.getDrawable(ApplicationManager.getContext(), R.drawable.drawable_rectangle_bottom));
      } else {
        // For Build.VERSION_CODES lower than JELLY_BEAN
        holder.vLine.setBackgroundDrawable(ContextCompat.getDrawable(ApplicationManager.getContext(), R.drawable.drawable_rectangle_bottom));
      }

      ((ViewGroup.MarginLayoutParams) holder.vLine.getLayoutParams()).setMargins(
              0,
              0,
              0,
              10);
      holder.vLine.requestLayout();

      holder.rlLine.setVisibility(View.VISIBLE);
    } else if (trackableLineType == 1) {
      // A middle row has no margins, so its line touches both neighbours.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        // For Build.VERSION_CODES.JELLY_BEAN and higher
        holder.vLine.setBackground(ContextCompat.getDrawable(ApplicationManager.getContext(), R.drawable.drawable_rectangle));
      } else {
        // For Build.VERSION_CODES lower than JELLY_BEAN
        holder.vLine.setBackgroundDrawable(ContextCompat.getDrawable(ApplicationManager.getContext(), R.drawable.drawable_rectangle));
      }

      ((ViewGroup.MarginLayoutParams) holder.vLine.getLayoutParams()).setMargins(
              0,
              0,
              0,
              0);
      holder.vLine.requestLayout();

      holder.rlLine.setVisibility(View.VISIBLE);
    } else {
      // Code 4 hides the whole line container. Its drawable and margins are left as last set,
      // because they are reapplied when the line is shown again.
      holder.rlLine.setVisibility(View.GONE);
    }

    holder.tvStopNumber.setText(String.valueOf(trackable.getStopNumber()));
    // The position tag is read by onClick and onLongClick. The stop number text is also parsed
    // back into an integer there, so it must stay the plain number written here.
    holder.tvStopNumber.setTag(position);
    holder.tvStopNumber.setOnClickListener(this);
    holder.tvStopNumber.setOnLongClickListener(this);
    // Hides the stop number when the row above has the same stop. For stops [4, 4, 5], row 1 hides
    // its 4 while rows 0 and 2 show theirs. INVISIBLE, not GONE, keeps the column width so rows
    // stay aligned.
    if (getPreviousStopNumber(position) != -1 && getPreviousStopNumber(position) == trackable.getStopNumber()) {
      holder.tvStopNumber.setVisibility(View.INVISIBLE);
    } else {
      holder.tvStopNumber.setVisibility(View.VISIBLE);
    }

    // An empty URL uses the placeholder. Any other URL is handed to ImageLoader, which loads it
    // into the circular image view.
    if (trackable.getImageURL().equals("")) {
      holder.civTrackableImage.setImageDrawable(defaultTrackableDrawable);
    } else {
      ImageLoader.getInstance().displayImage(
              trackable.getImageURL(),
              holder.civTrackableImage);
    }

    holder.tvName.setText(trackable.getName());
    holder.tvCode.setText(trackable.getId());

    // Row colour by status: 1 or 2 blue, 5 or 6 orange, 3 or 4 red. A trackable at its stop is
    // green, and anything else is white with gray text. Every branch sets all six text colours,
    // because recycled rows keep the previous colours otherwise.
    if (trackable.getStatus() == 1
            || trackable.getStatus() == 2) {
      holder.rlMainLayout.setBackgroundColor(ContextCompat.getColor(ApplicationManager.getContext(),
              R.color.blue_trackable_status));
      holder.tvName.setTextColor(ContextCompat.getColor(ApplicationManager.getContext(),
              android.R.color.white));
      holder.tvCode.setTextColor(ContextCompat.getColor(ApplicationManager.getContext(),
              android.R.color.white));
      holder.tvSeat.setTextColor(ContextCompat.getColor(ApplicationManager.getContext(),
              android.R.color.white));
      holder.tvCourse.setTextColor(ContextCompat.getColor(ApplicationManager.getContext(),
              android.R.color.white));
      holder.tvTrack.setTextColor(ContextCompat.getColor(ApplicationManager.getContext(),
              android.R.color.white));
      holder.tvTemperature.setTextColor(ContextCompat.getColor(ApplicationManager.getContext(),
              android.R.color.white));
    } else if (trackable.getStatus() == 5
            || trackable.getStatus() == 6) {
      holder.rlMainLayout.setBackgroundColor(ContextCompat.getColor(ApplicationManager.getContext(),
              R.color.orange_trackable_status));
      holder.tvName.setTextColor(ContextCompat.getColor(ApplicationManager.getContext(),
              android.R.color.white));
      holder.tvCode.setTextColor(ContextCompat.getColor(ApplicationManager.getContext(),
              android.R.color.white));
      holder.tvSeat.setTextColor(ContextCompat.getColor(ApplicationManager.getContext(),
              android.R.color.white));
      holder.tvCourse.setTextColor(ContextCompat.getColor(ApplicationManager.getContext(),
              android.R.color.white));
      holder.tvTrack.setTextColor(ContextCompat.getColor(ApplicationManager.getContext(),
              android.R.color.white));
      holder.tvTemperature.setTextColor(ContextCompat.getColor(ApplicationManager.getContext(),
              android.R.color.white));
    } else if (trackable.getStatus() == 3
            || trackable.getStatus() == 4) {
      holder.rlMainLayout.setBackgroundColor(ContextCompat.getColor(ApplicationManager.getContext(),
              R.color.red_trackable_status));
      holder.tvName.setTextColor(ContextCompat.getColor(ApplicationManager.getContext(),
              android.R.color.white));
      holder.tvCode.setTextColor(ContextCompat.getColor(ApplicationManager.getContext(),
              android.R.color.white));
      holder.tvSeat.setTextColor(ContextCompat.getColor(ApplicationManager.getContext(),
              android.R.color.white));
      holder.tvCourse.setTextColor(ContextCompat.getColor(ApplicationManager.getContext(),
              android.R.color.white));
      holder.tvTrack.setTextColor(ContextCompat.getColor(ApplicationManager.getContext(),
              android.R.color.white));
      holder.tvTemperature.setTextColor(ContextCompat.getColor(ApplicationManager.getContext(),
              android.R.color.white));
    } else if (trackable.isAtStop()) {
      holder.rlMainLayout.setBackgroundColor(ContextCompat.getColor(ApplicationManager.getContext(),
              R.color.green_button));
      holder.tvName.setTextColor(ContextCompat.getColor(ApplicationManager.getContext(),
              android.R.color.white));
      holder.tvCode.setTextColor(ContextCompat.getColor(ApplicationManager.getContext(),
              android.R.color.white));
      holder.tvSeat.setTextColor(ContextCompat.getColor(ApplicationManager.getContext(),
              android.R.color.white));
      holder.tvCourse.setTextColor(ContextCompat.getColor(ApplicationManager.getContext(),
              android.R.color.white));
      holder.tvTrack.setTextColor(ContextCompat.getColor(ApplicationManager.getContext(),
              android.R.color.white));
      holder.tvTemperature.setTextColor(ContextCompat.getColor(ApplicationManager.getContext(),
              android.R.color.white));
    } else {
      // Default scheme. It restores the dark and light gray text that the coloured branches
      // replaced with white.
      holder.rlMainLayout.setBackgroundColor(ContextCompat.getColor(ApplicationManager.getContext(),
              android.R.color.white));
      holder.tvName.setTextColor(ContextCompat.getColor(ApplicationManager.getContext(),
              R.color.gray_dark_text));
      holder.tvCode.setTextColor(ContextCompat.getColor(ApplicationManager.getContext(),
              R.color.gray_dark_text));
      holder.tvSeat.setTextColor(ContextCompat.getColor(ApplicationManager.getContext(),
              R.color.gray_light_text));
      holder.tvCourse.setTextColor(ContextCompat.getColor(ApplicationManager.getContext(),
              R.color.gray_light_text));
      holder.tvTrack.setTextColor(ContextCompat.getColor(ApplicationManager.getContext(),
              R.color.gray_light_text));
      holder.tvTemperature.setTextColor(ContextCompat.getColor(ApplicationManager.getContext(),
              R.color.gray_light_text));
    }

    // When false, the state block further down is skipped entirely. Rows with a twin route or a
    // blocking novelty therefore keep their action icons hidden and never show the pending or
    // loading states.
    boolean selectTrackable = true;

    // A trackable on a twin route gets a red border and no action icons. A tap on its image opens
    // a dialog that names the twin route.
    if (trackable.getTwinRouteName() != null) {
      holder.civTrackableImage.setBorderColor(ContextCompat.getColor(ApplicationManager.getContext(),
              R.color.red_button));
      holder.ivPickedUpDelivered.setVisibility(View.GONE);
      holder.ivNotPickedUpNotDelivered.setVisibility(View.GONE);
      selectTrackable = false;
    } else if (trackable.getNovelty() != null) {
      // The trackable can't be marked here when its novelty always excludes it or points to a
      // route other than the one of the selected route schedule
      if ((trackable.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-AN") &&
              trackable.getNovelty().getSelectedRoute().getId() != OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId()) ||
              trackable.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-AB") ||
              trackable.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-BLK") ||
              trackable.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-PG") ||
              (trackable.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-RC") &&
                      trackable.getNovelty().getSelectedDestinationRoute().getId() != OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId()) ||
              ((trackable.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-RCA") ||
                      trackable.getNovelty().getSelectedNoveltyCategory().getNoveltyType().equals("NT-RCE")) &&
                      trackable.getNovelty().getSelectedDestinationRoute().getId() != OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId())) {
        // NT-AB, NT-BLK and NT-PG always take this branch. NT-AN takes it when the novelty's
        // selected route id differs from the route of the selected schedule. NT-RC, NT-RCA and
        // NT-RCE take it when the novelty's destination route id differs from that route.
        holder.civTrackableImage.setBorderColor(ContextCompat.getColor(ApplicationManager.getContext(),
                R.color.red_button));
        holder.ivPickedUpDelivered.setVisibility(View.GONE);
        holder.ivNotPickedUpNotDelivered.setVisibility(View.GONE);
        selectTrackable = false;
      } else {
        // Any other novelty type, or a matching route, gets a green border and keeps both action
        // icons.
        holder.civTrackableImage.setBorderColor(ContextCompat.getColor(ApplicationManager.getContext(),
                R.color.green_button));
        holder.ivPickedUpDelivered.setVisibility(View.VISIBLE);
        holder.ivNotPickedUpNotDelivered.setVisibility(View.VISIBLE);
      }
    } else {
      // Without a twin route or a novelty, the border is gray and both action icons start visible.
      holder.civTrackableImage.setBorderColor(ContextCompat.getColor(ApplicationManager.getContext(),
              R.color.gray_civ_border));
      holder.ivPickedUpDelivered.setVisibility(View.VISIBLE);
      holder.ivNotPickedUpNotDelivered.setVisibility(View.VISIBLE);
    }

    // Listeners and position tags are set again on every bind, because a recycled view still
    // carries the position of the row it showed before.
    holder.ivPickedUpDelivered.setOnClickListener(this);
    holder.ivPickedUpDelivered.setTag(position);
    holder.ivNotPickedUpNotDelivered.setOnClickListener(this);
    holder.ivNotPickedUpNotDelivered.setTag(position);
    holder.ivNotInVehicle.setOnClickListener(this);
    holder.ivNotInVehicle.setTag(position);
    holder.ivTemperature.setOnClickListener(this);
    holder.ivTemperature.setTag(position);

    // Route type 0 uses the picked-up icons and every other type uses the delivered icons. The
    // same test picks the event codes in the action methods.
    if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getType() == 0) {
      holder.ivPickedUpDelivered.setImageDrawable(ContextCompat.getDrawable(ApplicationManager.getContext(),
              R.drawable.trackable_picked_up));
      holder.ivNotPickedUpNotDelivered.setImageDrawable(ContextCompat.getDrawable(ApplicationManager.getContext(),
              R.drawable.trackable_not_picked_up));
    } else {
      holder.ivPickedUpDelivered.setImageDrawable(ContextCompat.getDrawable(ApplicationManager.getContext(),
              R.drawable.trackable_delivered));
      holder.ivNotPickedUpNotDelivered.setImageDrawable(ContextCompat.getDrawable(ApplicationManager.getContext(),
              R.drawable.trackable_not_delivered));
    }

    // A tap on the image reaches the last branch of onClick, which handles twin-route and novelty
    // dialogs.
    holder.civTrackableImage.setTag(position);
    holder.civTrackableImage.setOnClickListener(this);

    holder.bCancel.setTag(position);
    holder.bCancel.setOnClickListener(this);
    // Baseline before the state block: no not-in-vehicle icon, no cancel button, and a progress
    // bar that is invisible but still takes its space.
    holder.ivNotInVehicle.setVisibility(View.GONE);
    holder.bCancel.setVisibility(View.GONE);
    holder.pbBar.setVisibility(View.INVISIBLE);

    if (selectTrackable) {
      if (!trackable.isPreparing() && !trackable.isLoading()) {
        // Idle icons by status: 0 or 7 shows both choices, 1 or 2 only the positive icon, 3 or 4
        // only the negative icon, and 5 only the not-in-vehicle icon.
        if (trackable.getStatus() == 0 || trackable.getStatus() == 7) {
          holder.ivPickedUpDelivered.setVisibility(View.VISIBLE);
          holder.ivNotPickedUpNotDelivered.setVisibility(View.VISIBLE);
          holder.ivNotInVehicle.setVisibility(View.GONE);
        } else if (trackable.getStatus() == 1 || trackable.getStatus() == 2) {
          holder.ivPickedUpDelivered.setVisibility(View.VISIBLE);
          holder.ivNotPickedUpNotDelivered.setVisibility(View.GONE);
          holder.ivNotInVehicle.setVisibility(View.GONE);
        } else if (trackable.getStatus() == 3 || trackable.getStatus() == 4) {
          holder.ivPickedUpDelivered.setVisibility(View.GONE);
          holder.ivNotPickedUpNotDelivered.setVisibility(View.VISIBLE);
          holder.ivNotInVehicle.setVisibility(View.GONE);
        } else if (trackable.getStatus() == 5) {
          holder.ivPickedUpDelivered.setVisibility(View.GONE);
          holder.ivNotPickedUpNotDelivered.setVisibility(View.GONE);
          holder.ivNotInVehicle.setVisibility(View.VISIBLE);
        }

        // Rewrites the plain name, because the pending branch may have appended a status line to
        // this recycled TextView.
        holder.tvName.setText(trackable.getName());
        // Restores the fields that the pending branch hid. Seat, course and track come back only
        // when they have data.
        holder.tvCode.setVisibility(View.VISIBLE);
        if (trackable.getSpot() != null)
          holder.tvSeat.setVisibility(View.VISIBLE);
        if (trackable.getCourse() != null)
          holder.tvCourse.setVisibility(View.VISIBLE);
        if (trackable.getTrack() != 0)
          holder.tvTrack.setVisibility(View.VISIBLE);
        holder.bCancel.setVisibility(View.GONE);
        holder.pbBar.setVisibility(View.INVISIBLE);
      } else if (trackable.isPreparing() && !trackable.isLoading()) {
        holder.ivPickedUpDelivered.setVisibility(View.GONE);
        holder.ivNotPickedUpNotDelivered.setVisibility(View.GONE);
        holder.ivNotInVehicle.setVisibility(View.GONE);
        if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getType() == 0) {
          // Route type 0: the second line reads picked up, or not picked up, when the status is 0,
          // and the canceling text for any other status. For example, a positive tap on a status-1
          // trackable shows the name followed by the canceling text.
          if (trackable.isPositive()) {
            holder.tvName.setText(trackable.getName() + "\n" + (trackable.getStatus()
                    == 0 ? ApplicationManager.getContext().getString(R.string.trackable_picked_up) : ApplicationManager.getContext().getString(R.string.trackable_canceling_event)));
          } else {
            holder.tvName.setText(trackable.getName() + "\n" + (trackable.getStatus()
                    == 0 ? ApplicationManager.getContext().getString(R.string.trackable_not_picked_up) : ApplicationManager.getContext().getString(R.string.trackable_canceling_event)));
          }
          holder.tvCode.setVisibility(View.GONE);
          holder.tvSeat.setVisibility(View.GONE);
          holder.tvCourse.setVisibility(View.GONE);
          holder.tvTrack.setVisibility(View.GONE);
        } else {
          // On other route types, status 5 always shows the canceling text, whichever icon was
          // tapped.
          if (trackable.getStatus() == 5) {
            holder.tvName.setText(trackable.getName() + "\n" + ApplicationManager.getContext().getString(R.string.trackable_canceling_event));
            holder.tvCode.setVisibility(View.GONE);
            holder.tvSeat.setVisibility(View.GONE);
            holder.tvCourse.setVisibility(View.GONE);
            holder.tvTrack.setVisibility(View.GONE);
          } else {
            if (trackable.isPositive()) {
              // A positive tap counts as a delivery for status 0 or 7. A negative tap shows not
              // delivered only for status 0, and the canceling text for other statuses.
              holder.tvName.setText(trackable.getName() + "\n" + (trackable.getStatus()
                      == 0 || trackable.getStatus() == 7 ? ApplicationManager.getContext().getString(R.string.trackable_delivered) : ApplicationManager.getContext().getString(R.string.trackable_canceling_event)));
            } else {
              holder.tvName.setText(trackable.getName() + "\n" + (trackable.getStatus()
                      == 0 ? ApplicationManager.getContext().getString(R.string.trackable_not_delivered) : ApplicationManager.getContext().getString(R.string.trackable_canceling_event)));
            }
            holder.tvCode.setVisibility(View.GONE);
            holder.tvSeat.setVisibility(View.GONE);
            holder.tvCourse.setVisibility(View.GONE);
            holder.tvTrack.setVisibility(View.GONE);
          }
        }
        holder.bCancel.setVisibility(View.VISIBLE);
        holder.pbBar.setVisibility(View.VISIBLE);
      } else if (!trackable.isPreparing() && trackable.isLoading()) {
        holder.ivPickedUpDelivered.setVisibility(View.GONE);
        holder.ivNotPickedUpNotDelivered.setVisibility(View.GONE);
        holder.ivNotInVehicle.setVisibility(View.GONE);
        holder.tvName.setText(trackable.getName());
        holder.tvCode.setVisibility(View.VISIBLE);
        if (trackable.getSpot() != null)
          holder.tvSeat.setVisibility(View.VISIBLE);
        if (trackable.getCourse() != null)
          holder.tvCourse.setVisibility(View.VISIBLE);
        if (trackable.getTrack() != 0)
          holder.tvTrack.setVisibility(View.VISIBLE);
        holder.bCancel.setVisibility(View.GONE);
        holder.pbBar.setVisibility(View.VISIBLE);
      }
    }

    return convertView;
  }

  @Override
  public Filter getFilter() {
    // A new Filter is created on each call, but every instance reads and writes the shared fields
    // trackables and displayedTrackables.
    Filter filter = new Filter() {
      @Override
      protected FilterResults performFiltering(CharSequence charSequence) {
        FilterResults filterResults = new FilterResults();
        ArrayList<Trackable> auxiliarList = new ArrayList<>();

        if (trackables == null)
          trackables = new ArrayList<>(displayedTrackables);

        if (charSequence != null && charSequence.length() != 0) {
          // Case-insensitive substring match on the name. The query "TA" becomes "ta", which
          // matches a trackable named "Delta" but not one named "Alpha".
          charSequence = charSequence.toString().toLowerCase();

          for (Trackable trackable : trackables) {
            if (trackable.getName().toLowerCase().contains(charSequence.toString())) {
              auxiliarList.add(trackable);
            }
          }

          filterResults.count = auxiliarList.size();
          filterResults.values = auxiliarList;
        } else {
          // An empty or null query returns the full snapshot itself, not a copy, as the new
          // displayed list.
          filterResults.count = trackables.size();
          filterResults.values = trackables;
        }

        return filterResults;
      }

      @Override
      protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
        // Runs on the UI thread. It swaps the displayed list reference and redraws, so positions
        // stored in row tags now refer to the new list.
        displayedTrackables = (ArrayList) filterResults.values;
        notifyDataSetChanged();
      }
    };

    return filter;
  }

  @Override
  public void onClick(View view) {
    // The tag is the Integer position that getView stored, converted through its string form.
    final Trackable trackable = displayedTrackables.get(Integer.parseInt(view.getTag().toString()));
    // Taken at tap time. The delayed runnables and the stop-number dialog reuse it, so the event
    // time is the tap, not the moment the event is built 5 s later or after confirmation.
    final DateTime dateTimeGeneratedUTC = DateTime.now().withZone(DateTimeZone.UTC);

    // Only the row's Cancel button is a Button, so this branch is the cancel path. Clearing the
    // preparing flag stops the pending event: Trackable.setPreparing(false) removes the posted
    // callback. The loading flag is left as it is.
    if (view instanceof Button) {
      // The Cancel button stops a pending event before it is sent
      trackable.setPreparing(false);
      // Redraws so the row leaves the pending layout.
      notifyDataSetChanged();
    } else if (view.getId() == R.id.iv_picked_up_delivered) {
      // The health second-check dialog comes first only when all of these hold: route type 0, the
      // organization shows the health features and has temperature enabled, and the trackable has
      // health data without a second check. Otherwise the positive action starts at once.
      if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getType() == 0
              && OnTrackManager.getInstance().getSelectedOrganization().isShowC19()
              && trackable.getHealth() != null && !trackable.getHealth().isSecondCheckFilled() && OnTrackManager.getInstance().getSelectedOrganization().isTemperatureEnabled()) {
        Dialogs.getInstance();
        // The dialog's answer picks the action. true starts the positive flow and false the
        // negative flow, both with the original tap time.
        Dialogs.showHealthSecondCheck(context, trackable, new OnHealthConfirmationListener() {
          @Override
          public void onHealthConfirmation(boolean positive) {
            if (positive) {
              pickedupDeliveredAction(trackable, dateTimeGeneratedUTC);
            } else {
              notPickedUpNotDeliveredAction(trackable, dateTimeGeneratedUTC);
            }
          }
        });
      } else {
        pickedupDeliveredAction(trackable, dateTimeGeneratedUTC);
      }
    } else if (view.getId() == R.id.iv_not_picked_up_not_delivered) {
      // The negative icon starts the same 5000 ms pending flow with positive set to false.
      notPickedUpNotDeliveredAction(trackable, dateTimeGeneratedUTC);
    } else if (view.getId() == R.id.iv_not_in_vehicle) {
      // A second tap while the trackable is pending or loading is ignored, so only one Runnable is
      // ever posted per trackable at a time.
      if (!trackable.isPreparing() && !trackable.isLoading()) {
        trackable.setPreparing(true);
        trackable.setPositive(false);

        // Redraw right away so the row shows the pending text, Cancel and progress bar during the
        // delay.
        notifyDataSetChanged();

        // A Handler built with no arguments uses the current thread's Looper. Created here on the
        // UI thread, it runs the Runnable where notifyDataSetChanged can be called.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
          @Override
          public void run() {
            // If preparing was cleared during the delay, for example by Cancel, nothing is built.
            if (trackable.isPreparing()) {
              trackable.setPreparing(false);
              // Chosen when the Runnable runs, not at tap time. Emergency mode uses the device's
              // own IMEI, and otherwise the IMEI of the selected vehicle's tracking device.
              String imei = OnTrackManager.getInstance().getSelectedRouteSchedule().isInEmergencyMode() ?
                      DeviceManager.getInstance().getImei() :
                      OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().getImei();
              // Switches the row from pending to loading before the task is built, so getView
              // shows only the progress bar.
              trackable.setLoading(true);
              notifyDataSetChanged();

              SendEventTask sendEventTask = new SendEventTask(context,
                      "EV-TNP",
                      trackable,
                      true);

              // The request parameters are set only when the status is 5, and then with the
              // abbreviation EV-EC.
              if (trackable.getStatus() == 5) {
                sendEventTask.setParams(
                        "ws/api/web/v1/w-s-events/new-event",
                        "abbreviation",
                        "EV-EC",
                        "fk_route_schedule",
                        OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                        "code",
                        trackable.getId(),
                        "id_organization",
                        OnTrackManager.getInstance().getSelectedOrganization().getId(),
                        "id_device",
                        imei,
                        "date_generated",
                        Convertions.parseDateFormat(dateTimeGeneratedUTC));
              }
            }
          }
        };
        // Keeps the Handler and Runnable on the trackable next to its flags, so the pending post
        // can be reached through the trackable.
        trackable.setHandler(handler);
        trackable.setRunnable(runnable);

        // 5000 ms is the window in which the row shows Cancel and the event can still be stopped.
        handler.postDelayed(runnable, 5000);
      }
    } else if (view.getId() == R.id.tv_stop_number) {
      // A tap on a stop number acts on every trackable at that stop.
      final RouteSchedule routeSchedule = OnTrackManager.getInstance().getSelectedRouteSchedule();
      final TextView textButton = (TextView) view;
      // The trackables come from the selected route schedule, not from displayedTrackables. So the
      // current name filter does not limit which trackables are included.
      final ArrayList<Trackable> trackablesAtStop =
              routeSchedule.getUndefinedTrackablesAtStop(Integer.parseInt(textButton.getText().toString()));

      // When the stop has no trackables from that lookup, the tap does nothing.
      if (!trackablesAtStop.isEmpty()) {
        // The listener is set on the Dialogs instance before the accept/cancel dialog is shown.
        Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener() {
          @Override
          public void onDialogButtonClick(int buttonCode) {
            // Button code 0 is treated as accept. Any other code leaves every trackable untouched.
            if (buttonCode == 0) {
              for (final Trackable trackableAtStop : trackablesAtStop) {
                // Trackables already pending or loading are skipped, so each gets at most one
                // posted Runnable. Every other trackable gets its own Handler and Runnable, all
                // due about 5000 ms later.
                if (!trackableAtStop.isPreparing() && !trackableAtStop.isLoading()) {
                  trackableAtStop.setPreparing(true);
                  trackableAtStop.setPositive(true);

                  // Redraws once per marked trackable, so each row shows its pending state.
                  notifyDataSetChanged();

                  Handler handler = new Handler();
                  Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                      if (trackableAtStop.isPreparing()) {
                        trackableAtStop.setPreparing(false);
                        String imei = OnTrackManager.getInstance().getSelectedRouteSchedule().isInEmergencyMode() ?
                                DeviceManager.getInstance().getImei() :
                                OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().getImei();

                        SendEventTask sendEventTask = null;
                        // The event is EV-TP for route type 0 and EV-TD otherwise. Unlike
                        // pickedupDeliveredAction, the status is not checked, so EV-EC is never
                        // used here.
                        if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getType() == 0) {
                          trackableAtStop.setLoading(true);
                          notifyDataSetChanged();

                          sendEventTask = new SendEventTask(context,
                                  "EV-TP",
                                  trackableAtStop,
                                  true);

                          sendEventTask.setParams(
                                  "ws/api/web/v1/w-s-events/new-event",
                                  "abbreviation",
                                  "EV-TP",
                                  "fk_route_schedule",
                                  OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                                  "code",
                                  trackableAtStop.getId(),
                                  "id_organization",
                                  OnTrackManager.getInstance().getSelectedOrganization().getId(),
                                  "id_device",
                                  imei,
                                  "date_generated",
                                  Convertions.parseDateFormat(dateTimeGeneratedUTC));
                        } else {
                          trackableAtStop.setLoading(true);
                          notifyDataSetChanged();

                          sendEventTask = new SendEventTask(context,
                                  "EV-TD",
                                  trackableAtStop,
                                  true);

                          sendEventTask.setParams(
                                  "ws/api/web/v1/w-s-events/new-event",
                                  "abbreviation",
                                  "EV-TD",
                                  "fk_route_schedule",
                                  OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                                  "code",
                                  trackableAtStop.getId(),
                                  "id_organization",
                                  OnTrackManager.getInstance().getSelectedOrganization().getId(),
                                  "id_device",
                                  imei,
                                  "date_generated",
                                  Convertions.parseDateFormat(dateTimeGeneratedUTC));
                        }
                      }
                    }
                  };
                  // Each trackable keeps its own Handler and Runnable, just as in the single-row
                  // actions.
                  trackableAtStop.setHandler(handler);
                  trackableAtStop.setRunnable(runnable);

                  handler.postDelayed(runnable, 5000);
                }
              }
            }
          }
        });
        // The plural count is the number of trackables. For example, 3 trackables at stop 4 picks
        // the form for 3 and formats it with 3 and 4. Route type 0 uses the pick-up text and other
        // types the delivery text.
        Dialogs.getInstance().showAcceptCancelDialog(context,
                ApplicationManager.getContext().
                        getString(R.string.ontrack_says),
                OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getType() == 0 ?
                        ApplicationManager.getContext().getResources().
                                getQuantityString(R.plurals.main_activity_multiple_trackables_pick_up,
                                        trackablesAtStop.size(),
                                        trackablesAtStop.size(),
                                        Integer.parseInt(textButton.getText().toString())) :
                        ApplicationManager.getContext().getResources().
                                getQuantityString(R.plurals.main_activity_multiple_trackables_delivery,
                                        trackablesAtStop.size(),
                                        trackablesAtStop.size(),
                                        Integer.parseInt(textButton.getText().toString())),
                ApplicationManager.getContext().
                        getString(R.string.accept),
                ApplicationManager.getContext().
                        getString(R.string.cancel),
                false);
      }
    } else if (view.getId() != R.id.iv_temperature) {
      final Novelty novelty = trackable.getNovelty();

      // Twin-route trackables only get an information dialog naming the trackable and its route.
      if (trackable.getTwinRouteName() != null) {
        Dialogs.getInstance().showAcceptDialog(context,
                ApplicationManager.getContext().
                        getString(R.string.ontrack_says),
                ApplicationManager.getContext().
                        getString(R.string.main_activity_trackable_left_in_twin_route,
                                trackable.getName(),
                                trackable.getTwinRouteName()),
                ApplicationManager.getContext().
                        getString(R.string.accept),
                true);
      } else if (novelty != null) {
        // The trackable is stored on its novelty, and the novelty on OnTrackManager, before the
        // dialog opens. showNoveltyDialog receives only the context.
        novelty.setSelectedTrackable(trackable);

        OnTrackManager.getInstance().setSelectedNovelty(novelty);

        Dialogs.getInstance().showNoveltyDialog(context);
      }
    }
  }

  @Override
  public boolean onLongClick(View view) {
    final RouteSchedule routeSchedule = OnTrackManager.getInstance().getSelectedRouteSchedule();
    final TextView textButton = (TextView) view;
    final ArrayList<Trackable> trackablesAtStop =
            routeSchedule.getUndefinedTrackablesAtStop(Integer.parseInt(textButton.getText().toString()));

    if (!trackablesAtStop.isEmpty()) {
      // Plays the horn sound and releases the player when playback ends, so each long press frees
      // its own MediaPlayer.
      MediaPlayer mp = MediaPlayer.create(ApplicationManager.getContext(), R.raw.horn);
      mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
          player.release();
        }
      });
      mp.start();

      // The listener is set before the yes/no dialog is shown. Button code 0 is the yes answer.
      Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener() {
        @Override
        public void onDialogButtonClick(int buttonCode) {
          if (buttonCode == 0) {
            // The IMEI and a single timestamp are taken when the user confirms, and all trackables
            // at the stop share them.
            String imei = OnTrackManager.getInstance().getSelectedRouteSchedule().isInEmergencyMode() ?
                    DeviceManager.getInstance().getImei() :
                    OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().getImei();
            DateTime dateTimeGeneratedUTC = DateTime.now().withZone(DateTimeZone.UTC);

            // Unlike the other actions, there is no 5000 ms delay and no flag change. One EV-RA
            // task is built right away for each trackable at the stop.
            for (final Trackable trackableAtStop : trackablesAtStop) {
              SendEventTask sendEventTask = new SendEventTask(context,
                      "EV-RA",
                      trackableAtStop,
                      true);

              sendEventTask.setParams(
                      "ws/api/web/v1/w-s-events/new-event",
                      "abbreviation",
                      "EV-RA",
                      "fk_route_schedule",
                      OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                      "code",
                      trackableAtStop.getId(),
                      "id_organization",
                      OnTrackManager.getInstance().getSelectedOrganization().getId(),
                      "id_device",
                      imei,
                      "date_generated",
                      Convertions.parseDateFormat(dateTimeGeneratedUTC));
            }
          }
        }
      });
      Dialogs.getInstance().showAcceptCancelDialog(context,
              ApplicationManager.getContext().
                      getString(R.string.ontrack_says),
              ApplicationManager.getContext().
                      getString(R.string.main_activity_route_arrived_notify_stop_caretakers,
                              textButton.getText().toString()),
              ApplicationManager.getContext().
                      getString(R.string.yes),
              ApplicationManager.getContext().
                      getString(R.string.no),
              false);
    }

    // Returning true consumes the long press, so onClick does not also fire for the same gesture.
    // It returns true even when the stop has no trackables.
    return true;
  }

  /**
   * Returns 4 for a stop number of 1000 at any position. A list of one row gets 3, the first row
   * 0, and the last row 2. For other rows it returns 2 when the next row's stop is 1000 and 1
   * otherwise. For stops [3, 5, 1000]: row 0 is 0, row 1 is 2 because the next row is 1000, and
   * row 2 is 4.
   */
  private int getTrackableLineType(int position) {
    Trackable trackable = displayedTrackables.get(position);

    // A one-row list must be checked before the first-row and last-row checks, because its only
    // row is both.
    if (displayedTrackables.size() == 1) {
      if (trackable.getStopNumber() == 1000) {
        return 4; // no line
      } else {
        return 3; // single
      }
    }

    // Case position 0
    if (position == 0) {
      if (trackable.getStopNumber() == 1000) {
        return 4; // no line
      } else {
        return 0; // top
      }
    }

    // Case last position
    if (position == displayedTrackables.size() - 1) {
      if (trackable.getStopNumber() == 1000) {
        return 4; // no line
      } else {
        return 2; // bottom
      }
    }

    if (trackable.getStopNumber() == 1000) {
      return 4;
    }

    // For the rest of the cases
    if (displayedTrackables.get(position + 1).getStopNumber() == 1000) {
      return 2; // bottom
    }

    return 1; // middle
  }


  /**
   * Caches the row's child views. getView creates one per inflated row and stores it in the row's
   * tag.
   */
  private class ViewHolder {
    private RelativeLayout rlMainLayout;
    private RelativeLayout rlLine;
    private View vLine;
    private TextView tvStopNumber;
    private CircleImageView civTrackableImage;
    private ImageView ivRisk;
    private TextView tvName;
    private TextView tvCode;
    private ProgressBar pbBar;
    private ImageView ivPickedUpDelivered;
    private ImageView ivNotPickedUpNotDelivered;
    private ImageView ivNotInVehicle;
    private Button bCancel;
    private TextView tvSeat;
    private TextView tvCourse;
    private TextView tvTrack;
    private TextView tvTemperature;
    private LinearLayout llHideInformation;
    private ImageView ivTemperature;
    private LinearLayout llHideActions;
    private ImageView ivLeavingThroughGate;
  }

  /**
   * Called by the health second-check dialog. true leads to the positive action and false to the
   * negative one.
   */
  public interface OnHealthConfirmationListener {
    void onHealthConfirmation(boolean positive);
  }

  /**
   * Returns -1 for the first row, which no stop number equals, so the first row always shows its
   * number.
   */
  private int getPreviousStopNumber(final int position) {
    if (position != 0)
      return displayedTrackables.get(position - 1).getStopNumber();

    return -1;
  }

  /**
   * Starts the 5000 ms pending flow for a positive mark. The event is chosen when the Runnable
   * runs, from the route type and the trackable's status at that moment.
   */
  private void pickedupDeliveredAction(final Trackable trackable, final DateTime dateTimeGeneratedUTC) {
    // Ignored while the trackable is pending or loading, so repeated taps never stack Runnables.
    if (!trackable.isPreparing() && !trackable.isLoading()) {
      trackable.setPreparing(true);
      trackable.setPositive(true);

      notifyDataSetChanged();

      Handler handler = new Handler();
      Runnable runnable = new Runnable() {
        @Override
        public void run() {
          if (trackable.isPreparing()) {
            trackable.setPreparing(false);
            String imei = OnTrackManager.getInstance().getSelectedRouteSchedule().isInEmergencyMode() ?
                    DeviceManager.getInstance().getImei() :
                    OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().getImei();
            SendEventTask sendEventTask = null;

            // Route type 0 builds an EV-TP task and other types an EV-TD task. In both, the
            // request abbreviation can switch to EV-EC.
            if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getType() == 0) {
              trackable.setLoading(true);
              notifyDataSetChanged();

              sendEventTask = new SendEventTask(context,
                      "EV-TP",
                      trackable,
                      true);

              // On route type 0, only status 0 sends EV-TP. Any other status, 7 included, sends
              // EV-EC.
              if (trackable.getStatus() == 0) {
                sendEventTask.setParams(
                        "ws/api/web/v1/w-s-events/new-event",
                        "abbreviation",
                        "EV-TP",
                        "fk_route_schedule",
                        OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                        "code",
                        trackable.getId(),
                        "id_organization",
                        OnTrackManager.getInstance().getSelectedOrganization().getId(),
                        "id_device",
                        imei,
                        "date_generated",
                        Convertions.parseDateFormat(dateTimeGeneratedUTC));
              } else {
                sendEventTask.setParams(
                        "ws/api/web/v1/w-s-events/new-event",
                        "abbreviation",
                        "EV-EC",
                        "fk_route_schedule",
                        OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                        "code",
                        trackable.getId(),
                        "id_organization",
                        OnTrackManager.getInstance().getSelectedOrganization().getId(),
                        "id_device",
                        imei,
                        "date_generated",
                        Convertions.parseDateFormat(dateTimeGeneratedUTC));
              }
            } else {
              trackable.setLoading(true);
              notifyDataSetChanged();

              sendEventTask = new SendEventTask(context,
                      "EV-TD",
                      trackable,
                      true);

              // On other route types, status 0 or 7 sends EV-TD, and any other status sends EV-EC.
              // For example, status 2 sends EV-EC.
              if (trackable.getStatus() != 0 &&
                      trackable.getStatus() != 7) {
                sendEventTask.setParams(
                        "ws/api/web/v1/w-s-events/new-event",
                        "abbreviation",
                        "EV-EC",
                        "fk_route_schedule",
                        OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                        "code",
                        trackable.getId(),
                        "id_organization",
                        OnTrackManager.getInstance().getSelectedOrganization().getId(),
                        "id_device",
                        imei,
                        "date_generated",
                        Convertions.parseDateFormat(dateTimeGeneratedUTC));
              } else {
                sendEventTask.setParams(
                        "ws/api/web/v1/w-s-events/new-event",
                        "abbreviation",
                        "EV-TD",
                        "fk_route_schedule",
                        OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                        "code",
                        trackable.getId(),
                        "id_organization",
                        OnTrackManager.getInstance().getSelectedOrganization().getId(),
                        "id_device",
                        imei,
                        "date_generated",
                        Convertions.parseDateFormat(dateTimeGeneratedUTC));
              }
            }
          }
        }
      };
      // Stored on the trackable next to the flags that the Runnable checks.
      trackable.setHandler(handler);
      trackable.setRunnable(runnable);

      handler.postDelayed(runnable, 5000);
    }
  }

  /**
   * Negative counterpart of pickedupDeliveredAction: same guard, delay and flag handling, with
   * positive set to false.
   */
  private void notPickedUpNotDeliveredAction(final Trackable trackable, final DateTime dateTimeGeneratedUTC) {
    if (!trackable.isPreparing() && !trackable.isLoading()) {
      trackable.setPreparing(true);
      trackable.setPositive(false);

      notifyDataSetChanged();

      Handler handler = new Handler();
      Runnable runnable = new Runnable() {
        @Override
        public void run() {
          if (trackable.isPreparing()) {
            trackable.setPreparing(false);
            String imei = OnTrackManager.getInstance().getSelectedRouteSchedule().isInEmergencyMode() ?
                    DeviceManager.getInstance().getImei() :
                    OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().getImei();

            SendEventTask sendEventTask = null;
            // Route type 0 builds an EV-TNP task and other types an EV-TND task.
            if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getType() == 0) {
              trackable.setLoading(true);
              notifyDataSetChanged();

              sendEventTask = new SendEventTask(context,
                      "EV-TNP",
                      trackable,
                      true);

              // On route type 0, only status 0 sends EV-TNP. Every other status sends EV-EC.
              if (trackable.getStatus() == 0) {
                sendEventTask.setParams(
                        "ws/api/web/v1/w-s-events/new-event",
                        "abbreviation",
                        "EV-TNP",
                        "fk_route_schedule",
                        OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                        "code",
                        trackable.getId(),
                        "id_organization",
                        OnTrackManager.getInstance().getSelectedOrganization().getId(),
                        "id_device",
                        imei,
                        "date_generated",
                        Convertions.parseDateFormat(dateTimeGeneratedUTC));
              } else {
                sendEventTask.setParams(
                        "ws/api/web/v1/w-s-events/new-event",
                        "abbreviation",
                        "EV-EC",
                        "fk_route_schedule",
                        OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                        "code",
                        trackable.getId(),
                        "id_organization",
                        OnTrackManager.getInstance().getSelectedOrganization().getId(),
                        "id_device",
                        imei,
                        "date_generated",
                        Convertions.parseDateFormat(dateTimeGeneratedUTC));
              }
            } else {
              trackable.setLoading(true);
              notifyDataSetChanged();

              sendEventTask = new SendEventTask(context,
                      "EV-TND",
                      trackable,
                      true);

              // On other route types, status 0 or 7 sends EV-TND. Any other status, such as 3,
              // sends EV-EC.
              if (trackable.getStatus() != 0 &&
                      trackable.getStatus() != 7) {
                sendEventTask.setParams(
                        "ws/api/web/v1/w-s-events/new-event",
                        "abbreviation",
                        "EV-EC",
                        "fk_route_schedule",
                        OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                        "code",
                        trackable.getId(),
                        "id_organization",
                        OnTrackManager.getInstance().getSelectedOrganization().getId(),
                        "id_device",
                        imei,
                        "date_generated",
                        Convertions.parseDateFormat(dateTimeGeneratedUTC));
              } else {
                sendEventTask.setParams(
                        "ws/api/web/v1/w-s-events/new-event",
                        "abbreviation",
                        "EV-TND",
                        "fk_route_schedule",
                        OnTrackManager.getInstance().getSelectedRouteSchedule().getId(),
                        "code",
                        trackable.getId(),
                        "id_organization",
                        OnTrackManager.getInstance().getSelectedOrganization().getId(),
                        "id_device",
                        imei,
                        "date_generated",
                        Convertions.parseDateFormat(dateTimeGeneratedUTC));
              }
            }
          }
        }
      };
      trackable.setHandler(handler);
      trackable.setRunnable(runnable);

      // Posts with the same 5000 ms window, during which Cancel can clear preparing.
      handler.postDelayed(runnable, 5000);
    }
  }
}
