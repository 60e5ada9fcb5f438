/*
 * Builds a dialog with no buttons from a fixed layout that shows an animated GIF and the message
 * passed to newInstance. The message lives only in a field and is not written to the instance
 * state.
 */
package global.ontrack.utilsmodule.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import global.ontrack.utilsmodule.R;

import lal.adhish.gifprogressbar.GifView;

public class LoadingDialogFragment extends DialogFragment {
    private String message;

    public static LoadingDialogFragment newInstance(String message) {
        LoadingDialogFragment dialogFragment = new LoadingDialogFragment();
        dialogFragment.message = message;
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.OnTrackTransparentDialogTheme);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_fragment_loading, null);
        GifView gifView = layout.findViewById(R.id.gf_gif);
        gifView.setImageResource(R.drawable.gif_logo);
        TextView tvMessage = layout.findViewById(R.id.tv_message);
        // A null message leaves the TextView empty.
        tvMessage.setText(message);
        builder.setView(layout);
        return builder.create();
    }

}
