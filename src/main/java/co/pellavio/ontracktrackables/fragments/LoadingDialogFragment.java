/*
 * Shows a loading dialog with an animated logo and a message. The message travels in the fragment
 * arguments, so a rebuilt dialog still shows it.
 */
package co.pellavio.ontracktrackables.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import co.pellavio.ontracktrackables.R;

import lal.adhish.gifprogressbar.GifView;

public class LoadingDialogFragment extends DialogFragment {
    /**
     * Filled from the arguments each time the dialog is built; it stays null for an instance
     * created without newInstance.
     */
    private String message;

    /**
     * The message is kept in the fragment arguments and set on the text view when the dialog is built.
     */
    public static LoadingDialogFragment newInstance(String message) {
        LoadingDialogFragment loadingDialogFragment = new LoadingDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        loadingDialogFragment.setArguments(args);

        return loadingDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.OnTrackTransparentDialogTheme);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_fragment_loading, null);

        GifView gifView = (GifView) view.findViewById(R.id.gf_gif);
        // The GIF logo animates while the dialog is visible.
        gifView.setImageResource(R.drawable.gif_logo);

        TextView tvMessage = (TextView) view.findViewById(R.id.tv_message);
        // Without arguments the message stays null, and setText shows an empty text view.
        if (getArguments() != null) {
            message = getArguments().getString("message");
        }
        tvMessage.setText(message);

        builder.setView(view);

        return builder.create();
    }

}
