/*
 * Shows the current user's notification reports in a grid, passes the tapped one to the hosting
 * ReportsActivity, and closes. The reports come from the user of the organization selected in
 * OnTrackManager and are read once, when the dialog is built.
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
import android.widget.GridView;

import androidx.fragment.app.DialogFragment;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.ReportsActivity;
import co.pellavio.ontracktrackables.adapters.ReportsAdapter;
import co.pellavio.ontracktrackables.entities.Notification;
import co.pellavio.ontracktrackables.managers.OnTrackManager;

public class ReportsDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.OnTrackTransparentDialogTheme);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_fragment_reports, null);
        builder.setView(view);

        GridView gvReports = view.findViewById(R.id.gv_reports);
        // Requires a selected organization that has a user; the adapter receives the report list
        // exactly as the user returns it.
        gvReports.setAdapter(new ReportsAdapter(getActivity(),OnTrackManager.getInstance().getSelectedOrganization().getUser().getNotificationReports()));
        gvReports.setOnItemClickListener(this);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Dims everything behind the dialog to 60 percent; this has to wait for onStart because
        // the dialog window does not exist before then.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.dimAmount = 0.60f;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(windowParams);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Grid items are cast to Notification as ReportsAdapter supplies them, and the activity
        // cast on the next line requires a ReportsActivity host.
        Notification notification = (Notification) parent.getItemAtPosition(position);
        ((ReportsActivity) getActivity()).setSelectedReport(notification);
        getDialog().dismiss();
    }
}
