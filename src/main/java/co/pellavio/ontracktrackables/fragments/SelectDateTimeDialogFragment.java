/*
 * Lets the user pick a date, and for some callers a time, then passes the result to the hosting
 * activity as a Joda DateTime in the device's default zone. A source code given to newInstance is
 * stored in the arguments and read back in onAttach; onCreateDialog then uses it to decide whether
 * future dates are blocked and the time picker is hidden. Accept tints the button, waits 250 ms,
 * reads the pickers and calls IncidentsActivity.setDate or MapActivity.getStops, chosen by the
 * actual host rather than by the source.
 */
package co.pellavio.ontracktrackables.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.IncidentsActivity;
import co.pellavio.ontracktrackables.activities.MapActivity;

import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class SelectDateTimeDialogFragment extends DialogFragment implements TextView.OnClickListener {

    /**
     * Source codes for newInstance: only INCIDENTS and MAP_ACTIVITY change the layout, while FROM
     * and TO keep both pickers.
     */
    public static final int FROM = 0;
    public static final int TO = 1;
    public static final int INCIDENTS = 2;
    public static final int MAP_ACTIVITY = 3;

    /**
     * Bundle key that holds the source code.
     */
    private static final String IS_FROM = "IS_FROM";

    private DatePicker dpDate;
    private TimePicker tpTime;
    private TextView tvAccept;

    /**
     * Read from the arguments in onAttach, which runs before onCreateDialog, so it is set by the
     * time the pickers are configured; the arguments exist only when the fragment came from
     * newInstance.
     */
    private int source;

    public static SelectDateTimeDialogFragment newInstance(int source) {
        SelectDateTimeDialogFragment fragment = new SelectDateTimeDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(IS_FROM, source);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        source = getArguments().getInt(IS_FROM);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.OnTrackTransparentDialogTheme);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_fragment_select_date_time, null);
        builder.setView(view);

        dpDate = view.findViewById(R.id.dp_date);
        tpTime = view.findViewById(R.id.tp_time);

        // Incident and map dates cannot be in the future and have no user-chosen time, but the
        // hidden picker still supplies its hour and minute when Accept is pressed.
        if (source == INCIDENTS || source == MAP_ACTIVITY) {
            dpDate.setMaxDate(System.currentTimeMillis());
            tpTime.setVisibility(View.GONE);
        }

        tvAccept = view.findViewById(R.id.tv_accept);
        tvAccept.setOnClickListener(this);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.dimAmount = 0.60f;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(windowParams);
    }

    @Override
    public void onClick(View v) {
        // The highlight gives visible feedback during the 250 ms before the values are read and
        // the dialog closes.
        tvAccept.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blue_ontrack));

        // A no-argument Handler binds to the looper of the calling thread, which is the main
        // thread for a click, so the delayed read runs on the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A second tap, or a dismissal within the 250 ms, leaves no dialog to read.
                if (getDialog() == null || !getDialog().isShowing()) {
                    return;
                }
                int year = dpDate.getYear();
                // DatePicker months run from 0 to 11 while Joda expects 1 to 12, so March comes
                // back as 2 and is stored as 3.
                int month = dpDate.getMonth() + 1;
                int day = dpDate.getDayOfMonth();
                int hour = tpTime.getCurrentHour();
                int minute = tpTime.getCurrentMinute();
                int second = 0;

                // Builds the instant in the device's default time zone, with the seconds fixed at
                // zero.
                DateTime date = new DateTime(year, month, day, hour, minute, second, DateTimeZone.forID(TimeZone.getDefault().getID()));
                date.withZone(DateTimeZone.UTC);

                // The host's type, not the stored source, decides the callback; any other host
                // receives nothing, but the dialog still closes.
                if (getActivity() instanceof IncidentsActivity) {
                    ((IncidentsActivity) getActivity()).setDate(date);
                }
                else if (getActivity() instanceof MapActivity) {
                    ((MapActivity) getActivity()).getStops(date);
                }
                getDialog().cancel();
            }
        }, 250);
    }
}
