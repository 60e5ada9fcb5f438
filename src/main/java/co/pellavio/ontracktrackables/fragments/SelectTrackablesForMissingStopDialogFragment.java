/*
 * First step of a missing-stop request: lets the user mark any number of trackables from the
 * selected route schedule and, on Next, opens the stop-selection dialog with them. Each tap
 * toggles a trackable's selection flag and adds it to or removes it from a list that is kept in
 * step with those flags. Either button closes the dialog; Next leaves the flags set, while Cancel
 * clears them here.
 */
package co.pellavio.ontracktrackables.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.adapters.MissingStopTrackablesAdapter;
import co.pellavio.ontracktrackables.entities.Trackable;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.util.Dialogs;

import java.util.ArrayList;

public class SelectTrackablesForMissingStopDialogFragment extends DialogFragment implements ListView.OnItemClickListener, Button.OnClickListener {

    private static final String NEXT = "NEXT";
    private static final String CANCEL = "CANCEL";

    /**
     * The currently marked trackables, in the order they were tapped.
     */
    private ArrayList<Trackable> trackables;

    private ListView lvTrackables;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.OnTrackTransparentDialogTheme);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_fragment_select_trackables_for_missing_stop, null);
        builder.setView(view);

        // Starts empty each time the dialog is built and grows only through taps.
        trackables = new ArrayList<>();

        lvTrackables = view.findViewById(R.id.lv_trackables);
        lvTrackables.setOnItemClickListener(this);
        lvTrackables.setAdapter(new MissingStopTrackablesAdapter(getActivity(), OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackables()));

        Button bNext = view.findViewById(R.id.b_next);
        bNext.setTag(NEXT);
        bNext.setOnClickListener(this);

        Button bCancel = view.findViewById(R.id.b_cancel);
        bCancel.setTag(CANCEL);
        bCancel.setOnClickListener(this);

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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Trackable trackable = (Trackable) parent.getItemAtPosition(position);
        // The toggle keeps the list and the flags matching: tapping T once flags it and adds it,
        // and tapping it again unflags it and removes it. ArrayList.remove matches by equals, so
        // removal depends on how Trackable defines equality.
        if (trackable.isSelectedForMissingStop()) {
            trackable.setSelectedForMissingStop(false);
            trackables.remove(trackable);
        }
        else {
            trackable.setSelectedForMissingStop(true);
            trackables.add(trackable);
        }
        ((MissingStopTrackablesAdapter) lvTrackables.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {

        String tag = v.getTag().toString();

        if (tag.equals(NEXT)) {
            // Passes the marked trackables, possibly an empty list, to the stop-selection dialog,
            // and their flags stay set.
            Dialogs.getInstance().showSelectStopForMissingStopDialog(getActivity(), trackables);
        }
        else if (tag.equals(CANCEL)) {
            for (Trackable trackable: trackables) trackable.setSelectedForMissingStop(false);
        }
        // Reached after either button, so both Next and Cancel close this dialog.
        getDialog().dismiss();
    }

}
