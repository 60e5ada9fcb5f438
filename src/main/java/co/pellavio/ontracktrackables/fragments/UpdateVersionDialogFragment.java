package co.pellavio.ontracktrackables.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import co.pellavio.ontracktrackables.R;

/**
 * Says that the store holds a newer version and offers its store page. It stays open (the caller
 * makes it non-cancelable), so the app does not go on with an old version.
 */
public class UpdateVersionDialogFragment extends DialogFragment implements View.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.OnTrackTransparentDialogTheme);

        LayoutInflater vi = getActivity().getLayoutInflater();
        View v = vi.inflate(R.layout.dialog_fragment_update_version, null);
        builder.setView(v);

        TextView tvUpdate = (TextView) v.findViewById(R.id.tv_update);
        tvUpdate.setOnClickListener(this);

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
        // The store is another app; without one installed the tap does nothing.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
