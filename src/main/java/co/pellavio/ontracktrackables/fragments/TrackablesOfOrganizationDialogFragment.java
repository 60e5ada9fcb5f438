/*
 * Lets the user pick one trackable of the selected organization for a create extra passenger
 * dialog. newInstance stores that dialog in a plain field. onCreateDialog inflates the view, wires
 * the filter field and list, and starts GetTrackablesOfOrganizationTask, which calls refresh with
 * the results. Typing passes the text to the adapter's Filter. A tap sends the trackable's name
 * and id and the organization id to the waiting dialog before this one closes. onStart dims the
 * screen behind the dialog.
 */
package co.pellavio.ontracktrackables.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.adapters.ReportTrackablesAdapter;
import co.pellavio.ontracktrackables.entities.Trackable;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.tasks.GetTrackablesOfOrganizationTask;

import java.util.ArrayList;

/**
 * Dialog that lists the trackables of the selected organization, narrowed by the text typed in the
 * filter field. A pick fills the create extra passenger dialog that opened it.
 */
public class TrackablesOfOrganizationDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener, TextWatcher {

    /**
     * Held only in memory, not in the arguments bundle, so it is null after the system recreates
     * this fragment; onCreate checks for that.
     */
    private CreateExtraPassengerDialogFragment createExtraPassengerDialogFragment;
    private ListView lvTrackables;

    public static TrackablesOfOrganizationDialogFragment newInstance(CreateExtraPassengerDialogFragment createExtraPassengerDialogFragment) {
        TrackablesOfOrganizationDialogFragment fragment = new TrackablesOfOrganizationDialogFragment();
        fragment.createExtraPassengerDialogFragment = createExtraPassengerDialogFragment;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt by the system (a rotation, a restored process): the dialog to fill was not
        // kept, so the dialog closes.
        if (createExtraPassengerDialogFragment == null) {
            // Turning off dialog mode before dismissing means no dialog window is built for a
            // fragment that is closing.
            setShowsDialog(false);
            dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The view is inflated with a null parent because the AlertDialog supplies the container.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.OnTrackTransparentDialogTheme);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_trackables_of_organization, null);
        builder.setView(view);

        EditText etFilter = (EditText) view.findViewById(R.id.et_filter);
        etFilter.addTextChangedListener(this);
        lvTrackables = (ListView) view.findViewById(R.id.lv_trackables);
        lvTrackables.setOnItemClickListener(this);

        // The request starts on every dialog creation; the list stays without an adapter until the
        // task calls refresh.
        new GetTrackablesOfOrganizationTask(getActivity(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                "ws/api/web/v1/trackable/get-trackables-of-organization",
                "id_organization", OnTrackManager.getInstance().getSelectedOrganization().getId());

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // This is set in onStart because the dialog window exists only once the dialog has been
        // created; a dimAmount of 0.6 darkens the background by 60 percent.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0.6f;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(params);
    }

    /**
     * Called by GetTrackablesOfOrganizationTask with the organization's trackables.
     */
    public void refresh(ArrayList<Trackable> trackables) {
        // Each call replaces the adapter, so the list shows exactly the trackables passed in.
        lvTrackables.setAdapter(new ReportTrackablesAdapter(getActivity(), trackables));
    }

    /**
     * The returned trackables do not keep their organization, so the selected organization's id is
     * handed on with the trackable's code.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Trackable trackable = (Trackable) adapterView.getItemAtPosition(i);

        createExtraPassengerDialogFragment.updateInformation(trackable.getName(), OnTrackManager.getInstance().getSelectedOrganization().getId(), trackable.getId(), trackable);
        // The dialog closes only after the other dialog has been updated.
        dismiss();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Before refresh runs there is no adapter, and the typed text is ignored.
        if (lvTrackables.getAdapter() != null)
            ((ReportTrackablesAdapter) lvTrackables.getAdapter()).getFilter().filter(s);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
