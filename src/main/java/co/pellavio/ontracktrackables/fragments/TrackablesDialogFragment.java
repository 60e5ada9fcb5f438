/*
 * Lists the selected route schedule's trackables in a dimmed dialog. When a row is tapped, it
 * hands that trackable to the hosting ReportsActivity and closes. The adapter shows the route
 * schedule's own trackable list, and onStart sets the dim once the dialog window exists.
 */
package co.pellavio.ontracktrackables.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.ReportsActivity;
import co.pellavio.ontracktrackables.adapters.ReportTrackablesAdapter;
import co.pellavio.ontracktrackables.entities.Trackable;
import co.pellavio.ontracktrackables.managers.OnTrackManager;

/**
 * Dialog that lets the user pick a trackable of the selected route schedule for a report.
 */
public class TrackablesDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.OnTrackTransparentDialogTheme);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_trackables, null);
        builder.setView(view);

        ListView lvTrackables = (ListView) view.findViewById(R.id.lv_trackables);
        lvTrackables.setAdapter(new ReportTrackablesAdapter(getActivity(), OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackables()));
        lvTrackables.setOnItemClickListener(TrackablesDialogFragment.this);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0.6f;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(params);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The row's item comes from the adapter, so it is one of the route schedule's trackables.
        // The host is then cast to ReportsActivity, so showing this dialog from any other activity
        // throws ClassCastException on a tap.
        Trackable trackable = (Trackable) adapterView.getItemAtPosition(i);

        ((ReportsActivity) getActivity()).setSelectedTrackable(trackable);
        getDialog().dismiss();
    }
}
