/*
 * Lets the user pick one predefined message from a list filtered by an abbreviation, and hands the
 * chosen message to the hosting ReportsActivity. The abbreviation travels in the fragment
 * arguments, is read back when the dialog is built, and is passed to the selected organization's
 * getPredefinedMessages to fill the list. Tapping a row passes that message to the activity and
 * closes the dialog, while Cancel closes it without a choice.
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
import co.pellavio.ontracktrackables.activities.ReportsActivity;
import co.pellavio.ontracktrackables.adapters.MessagesAdapter;
import co.pellavio.ontracktrackables.entities.PredefinedMessage;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.util.Dialogs;

public class PredefinedMessagesDialogFragment extends DialogFragment implements ListView.OnItemClickListener {

    /**
     * Filled from the arguments in onCreateDialog; it stays null when no arguments were set, and
     * null is then passed to getPredefinedMessages.
     */
    private String abbreviation;

    public static PredefinedMessagesDialogFragment newInstance(String abbreviation) {
        PredefinedMessagesDialogFragment predefinedMessagesDialogFragment = new PredefinedMessagesDialogFragment();
        // The abbreviation is kept in the arguments bundle so it survives recreation.
        Bundle args = new Bundle();
        args.putString("abbreviation", abbreviation);
        predefinedMessagesDialogFragment.setArguments(args);

        return predefinedMessagesDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.OnTrackTransparentDialogTheme);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_fragment_predefined_messages, null);
        builder.setView(view);

        ListView lvMessages = view.findViewById(R.id.lv_predefined_messages);
        if (getArguments() != null) {
            abbreviation = getArguments().getString("abbreviation");
        }
        // The list is filled once per dialog from the organization held by OnTrackManager, so an
        // organization must be selected before the dialog is shown.
        lvMessages.setAdapter(new MessagesAdapter(getActivity(), OnTrackManager.getInstance().getSelectedOrganization().getPredefinedMessages(abbreviation)));
        lvMessages.setOnItemClickListener(this);

        Button bCancel = view.findViewById(R.id.b_cancel);
        bCancel.setOnClickListener(v -> {
            Dialogs.dismissDialog(getActivity(), PredefinedMessagesDialogFragment.this);
        });

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window exists only from onStart on; everything behind it is dimmed to 60 percent,
        // the same dim the other dialogs here use.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.dimAmount = 0.60f;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(windowParams);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows come from MessagesAdapter and are cast to PredefinedMessage; the host must be a
        // ReportsActivity, or the cast on the next line throws ClassCastException.
        PredefinedMessage message = (PredefinedMessage) parent.getItemAtPosition(position);
        ((ReportsActivity) getActivity()).setSelectedMessage(message);
        getDialog().dismiss();
    }
}
