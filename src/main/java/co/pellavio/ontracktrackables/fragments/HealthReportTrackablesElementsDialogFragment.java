/*
 * Shows the given objects in a list dialog and hands the tapped row's item to a listener.
 * newInstance stores the title, list and listener in fields. onCreate closes any instance whose
 * listener is missing. onCreateDialog builds the view and wires the close icon and row taps.
 * onStart dims the background and widens the window once it is shown.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.adapters.HealthReportTrackablesElementsAdapter;
import co.pellavio.ontracktrackables.util.Dialogs;

import java.util.ArrayList;

/**
 * Dialog that lists the given objects and reports the one the user taps. The title, objects and
 * listener are passed only through newInstance, so a dialog that the system rebuilds closes.
 */
public class HealthReportTrackablesElementsDialogFragment extends DialogFragment {
    private String title;
    private ArrayList<Object> objects;
    private boolean filterable;
    private ListView lvElements;

    /**
     * Stays null only on an instance not built by newInstance; onCreate uses that null to spot a
     * rebuilt dialog.
     */
    private OnElementSelectedListener onElementSelectedListener;

    public interface OnElementSelectedListener {
        void onElementSelected(Object element);
    }

    /**
     * The fields are assigned directly, not put in fragment arguments, so the list reference is
     * the caller's own and later changes to it reach the adapter.
     */
    public static HealthReportTrackablesElementsDialogFragment newInstance(String title, ArrayList<Object> objects,
                                                                           OnElementSelectedListener onElementSelectedListener) {
        HealthReportTrackablesElementsDialogFragment healthReportTrackablesElementsDialogFragment = new HealthReportTrackablesElementsDialogFragment();
        healthReportTrackablesElementsDialogFragment.title = title;
        healthReportTrackablesElementsDialogFragment.objects = objects;
        healthReportTrackablesElementsDialogFragment.onElementSelectedListener = onElementSelectedListener;
        return healthReportTrackablesElementsDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt by the system (a rotation, a restored process): the objects and listener were not
        // kept, so the dialog closes.
        if (onElementSelectedListener == null) {
            // With showsDialog false the fragment does not build a dialog window, so
            // onCreateDialog is not run against the empty title and list before dismiss.
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.OnTrackTransparentDialogTheme);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_fragment_new_select_element, null);

        builder.setView(view);

        ImageView ivClose = (ImageView) view.findViewById(R.id.iv_close);
        // The close icon only dismisses; the listener is not called, so closing this way selects
        // nothing.
        ivClose.setOnClickListener(v -> Dialogs.dismissDialog(getActivity(), HealthReportTrackablesElementsDialogFragment.this));

        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        tvTitle.setText(title);

        lvElements = (ListView) view.findViewById(R.id.lv_elements);
        HealthReportTrackablesElementsAdapter adapter = new HealthReportTrackablesElementsAdapter(objects);
        lvElements.setAdapter(adapter);
        // The item comes from the adapter at the tapped position. The listener runs first and the
        // dialog is dismissed after, so the caller gets the item even if dismissing fails.
        lvElements.setOnItemClickListener((adapterView, v, position, l) -> {
            onElementSelectedListener.onElementSelected(adapterView.getItemAtPosition(position));
            Dialogs.dismissDialog(getActivity(), HealthReportTrackablesElementsDialogFragment.this);
        });

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        final Window window = getDialog().getWindow();
        final WindowManager.LayoutParams layoutParams = window.getAttributes();
        // FLAG_DIM_BEHIND must be set for dimAmount to take effect; 0.6 darkens the screen behind
        // the dialog to 60 percent.
        layoutParams.dimAmount = 0.6f;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The width is 98 percent of the screen width, truncated: 1080 px gives 1058.4, stored as
        // 1058.
        layoutParams.width = (int) (displayMetrics.widthPixels * 0.98);
        window.setAttributes(layoutParams);
    }

}
