/*
 * Shows a health priority statement with an accept button and notifies the registered observers
 * once it is accepted. Observers are added through onOkResult and kept by a MetaObservable bound
 * to this fragment. Tapping accept calls done, which notifies them and then closes the dialog
 * through Dialogs.dismissDialog.
 */
package co.pellavio.ontracktrackables.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.util.Dialogs;
import co.pellavio.ontracktrackables.util.MetaObservable;
import co.pellavio.ontracktrackables.util.ObservableStatus;

import java.util.Observer;

public class HealthPriorityDialogFragment extends DialogFragment implements ObservableStatus {
    private MetaObservable metaObservable = new MetaObservable(this);
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.OnTrackTransparentDialogTheme);
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View v = inflater.inflate(R.layout.dialog_fragment_health_priority, null);

        builder.setView(v);


        Button bAccept = (Button) v.findViewById(R.id.b_accept);
        bAccept.setOnClickListener(view -> {
            done();
        });

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        Window dialogWindow = getDialog().getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.dimAmount = 0.6f;
        lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The dialog spans 98 percent of the screen width, truncated to whole pixels: a screen
        // 1080 px wide gives 1058.
        int width = (int) (displayMetrics.widthPixels * 0.98);
        lp.width = width;

        dialogWindow.setAttributes(lp);
    }

    /**
     * When the health priority statement is viewed
     */
    private void done(){
        // Observers hear about the acceptance before the dismiss call is made.
        metaObservable.notifyObservers();
        Dialogs.dismissDialog(getActivity(), HealthPriorityDialogFragment.this);
    }

    /**
     * To add an observer when the health priority statement is viewed
     * @param o Observer
     */
    @Override
    public void onOkResult(Observer o) {
        metaObservable.addObserver(o);
    }

    /**
     * Cancel observers are not registered, because this dialog reports only acceptance.
     */
    @Override
    public void onCancelResult(Observer o) { }
}
