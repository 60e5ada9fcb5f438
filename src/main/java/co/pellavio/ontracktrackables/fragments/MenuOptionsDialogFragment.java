/*
 * Shows OnTrackManager's menu options as a grid inside a dimmed dialog and passes the tapped
 * option to the hosting MainActivity before closing. The host must be a MainActivity, because the
 * click handler casts to it.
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
import co.pellavio.ontracktrackables.activities.MainActivity;
import co.pellavio.ontracktrackables.adapters.MenuOptionsAdapter;
import co.pellavio.ontracktrackables.entities.MenuOption;
import co.pellavio.ontracktrackables.managers.OnTrackManager;

public class MenuOptionsDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.OnTrackTransparentDialogTheme);

        LayoutInflater vi = getActivity().getLayoutInflater();
        View v = vi.inflate(R.layout.dialog_fragment_menu_options, null);
        builder.setView(v);

        GridView gdMenuOptions = (GridView) v.findViewById(R.id.gv_menu_options);
        // The grid's items are the manager's menu options at the time the dialog is created;
        // onItemClick reads them back by position through this adapter.
        gdMenuOptions.setAdapter(new MenuOptionsAdapter(getActivity(), OnTrackManager.getInstance().getMenuOptions()));
        gdMenuOptions.setOnItemClickListener(this);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        Window window = getDialog().getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Dims what lies behind the dialog to 0.6 on the 0 to 1 scale; the flag is needed for the
        // amount to apply.
        layoutParams.dimAmount = .6f;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(layoutParams);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's item at the tapped position is cast to MenuOption, so the adapter must
        // hold MenuOption items.
        MenuOption menuOption = (MenuOption) parent.getItemAtPosition(position);
        ((MainActivity) getActivity()).menuOptionSelected(menuOption);
        // Dismissed only after MainActivity has handled the selection.
        getDialog().dismiss();
    }
}
