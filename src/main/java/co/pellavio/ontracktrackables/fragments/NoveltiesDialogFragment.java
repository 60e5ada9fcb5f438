/*
 * Lists the selected route schedule's trackables that have a novelty, and lets the user open one
 * or start the route. Tapping a row links the trackable's novelty back to that trackable, stores
 * it as the manager's selected novelty and opens the novelty dialog. The start button either
 * starts the route on the hosting MainActivity or, for other route types, opens the trackables
 * assistance dialog, and then closes this dialog.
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
import co.pellavio.ontracktrackables.activities.MainActivity;
import co.pellavio.ontracktrackables.adapters.NoveltiesAdapter;
import co.pellavio.ontracktrackables.entities.Novelty;
import co.pellavio.ontracktrackables.entities.Trackable;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.util.Dialogs;

public class NoveltiesDialogFragment extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Tag set on the start button and checked in onClick.
     */
    private static final String START_ROUTE = "START_ROUTE";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.OnTrackTransparentDialogTheme);

        LayoutInflater vi = getActivity().getLayoutInflater();
        View v = vi.inflate(R.layout.dialog_fragment_novelties, null);
        builder.setView(v);

        ListView lvNovelties = (ListView) v.findViewById(R.id.lv_novelties);
        // Rows come from getTrackablesWithNovelty on the selected schedule; onItemClick casts each
        // item back to Trackable.
        lvNovelties.setAdapter(new NoveltiesAdapter(getActivity(), OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackablesWithNovelty()));
        lvNovelties.setOnItemClickListener(this);

        Button bStartRoute = (Button) v.findViewById(R.id.b_start_route);
        bStartRoute.setTag(START_ROUTE);
        bStartRoute.setOnClickListener(this);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        Window window = getDialog().getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.dimAmount = .6f;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(layoutParams);
    }

    @Override
    public void onClick(View v) {
        if (v.getTag().toString().equals(START_ROUTE)) {
            // Route type 0 starts the route straight away; any other type value goes to the
            // assistance dialog.
            if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getType() == 0) {
                ((MainActivity) getActivity()).startRoute();
            } else {
                Dialogs.getInstance().showTrackablesAssistanceDialog(getActivity());
            }
            // Dismissed in both branches.
            getDialog().dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Trackable trackable = (Trackable) parent.getItemAtPosition(position);
        Novelty novelty = trackable.getNovelty();

        // A trackable with no novelty ignores the tap, and the dialog stays open.
        if (novelty != null) {
            // The novelty records its trackable and becomes the selected novelty before
            // showNoveltyDialog is called; this dialog is not dismissed.
            novelty.setSelectedTrackable(trackable);
            OnTrackManager.getInstance().setSelectedNovelty(novelty);
            Dialogs.getInstance().showNoveltyDialog(getActivity());
        }
    }
}
