/*
 * Shows a dialog naming a trackable, an optional permission-status line and a list of its
 * caretakers, and lets the user call a caretaker by tapping them. newInstance stores the name and
 * flag in the arguments bundle, onAttach reads them back, and onCreateDialog builds the view from
 * them. The caretaker list itself comes from the globally selected profile trackable. Visibility
 * of the status line and the ability to call both depend on permissions of the selected
 * organization.
 */
package co.pellavio.ontracktrackables.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.adapters.CaretakersAdapter;
import co.pellavio.ontracktrackables.entities.Caretaker;
import co.pellavio.ontracktrackables.managers.OnTrackManager;

public class CaretakersDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {
    private static final String TRACKABLE_NAME = "TRACKABLE_NAME";
    private static final String TRACKABLE_NEEDS_PERMISSION = "TRACKABLE_NEEDS_PERMISSION";
    private String trackableName;
    private boolean trackableNeedsPermission;

    /**
     * Use this factory to create the dialog. onAttach reads the two values from the arguments
     * bundle it builds here.
     */
    public static CaretakersDialogFragment newInstance(String trackableName, boolean trackableNeedsPermission) {
        CaretakersDialogFragment dialogFragment = new CaretakersDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString(TRACKABLE_NAME, trackableName);
        arguments.putBoolean(TRACKABLE_NEEDS_PERMISSION, trackableNeedsPermission);
        dialogFragment.setArguments(arguments);
        return dialogFragment;
    }

    /**
     * Arguments are read here, before onCreateDialog runs, so the view can use both fields.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        trackableName = getArguments().getString(TRACKABLE_NAME);
        trackableNeedsPermission = getArguments().getBoolean(TRACKABLE_NEEDS_PERMISSION);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.OnTrackTransparentDialogTheme);
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_caretakers, null);
        dialogBuilder.setView(dialogView);

        TextView tvTrackableName = (TextView) dialogView.findViewById(R.id.tv_trackable_name);
        tvTrackableName.setText(trackableName);

        TextView tvTrackableNeedsPermission = (TextView) dialogView.findViewById(R.id.tv_trackable_needs_permission);
        // Picks one of two string resources from the flag; the text is set even when the next
        // check hides the view.
        tvTrackableNeedsPermission.setText(getString(trackableNeedsPermission ?
                R.string.main_activity_trackable_needs_permission : R.string.main_activity_trackable_dont_need_permission));
        // The permission line is shown only when the selected organization has "PE-OFS".
        if (!OnTrackManager.getInstance().getSelectedOrganization().hasPermission("PE-OFS")) {
            tvTrackableNeedsPermission.setVisibility(View.GONE);
        }

        ListView lvCaretakers = (ListView) dialogView.findViewById(R.id.lv_caretakers);
        // This fragment handles the taps itself, in onItemClick.
        lvCaretakers.setOnItemClickListener(this);
        // Rows come from whatever trackable OnTrackManager currently has selected, not from the
        // arguments.
        lvCaretakers.setAdapter(new CaretakersAdapter(getActivity(), OnTrackManager.getInstance().getSelectedProfileTrackable().getAllCaretakers()));

        return dialogBuilder.create();
    }

    /**
     * Dims the screen behind the dialog to 60 percent. The window exists only once the dialog has
     * started, which is why this runs here and not in onCreateDialog.
     */
    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.dimAmount = 0.6f;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(layoutParams);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Only Caretaker rows react; any other kind of item the adapter returns is ignored.
        if (adapterView.getItemAtPosition(i) instanceof Caretaker) {
            Caretaker caretaker = (Caretaker) adapterView.getItemAtPosition(i);
            // A call is attempted only if the caretaker has a non-empty phone number and the
            // organization has "PE-MPC"; otherwise the tap does nothing.
            if (caretaker.getMobilePhone() != null && !caretaker.getMobilePhone().isEmpty() &&
                    OnTrackManager.getInstance().getSelectedOrganization().hasPermission("PE-MPC")) {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    // Without CALL_PHONE, the tap only asks for the permission (request code 0)
                    // and places no call, so the user has to tap again after granting it.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 0);
                } else {
                    // ACTION_CALL places the call directly instead of opening the dialer with the
                    // number filled in.
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + caretaker.getMobilePhone()));
                    getActivity().startActivity(callIntent);
                }
            }
        }
    }
}
