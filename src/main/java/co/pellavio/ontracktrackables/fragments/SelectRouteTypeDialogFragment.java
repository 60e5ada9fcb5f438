/*
 * Asks whether the route is a pick-up or a delivery, tells the hosting MainActivity through
 * routeTypeSelected (true for pick-up, false for delivery), then closes. In onStart the window is
 * dimmed and widened to nearly the full width of the screen.
 */
package co.pellavio.ontracktrackables.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.MainActivity;
import co.pellavio.ontracktrackables.util.Dialogs;

public class SelectRouteTypeDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.OnTrackTransparentDialogTheme);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_fragment_select_route_type, null);
        builder.setView(view);

        TextView tvPickUp = view.findViewById(R.id.tv_pick_up);
        // Both handlers notify the activity first and then dismiss; the host must be a
        // MainActivity.
        tvPickUp.setOnClickListener(v -> {
            ((MainActivity) getActivity()).routeTypeSelected(true);
            Dialogs.dismissDialog(getActivity(), SelectRouteTypeDialogFragment.this);
        });

        TextView tvDelivery = view.findViewById(R.id.tv_delivery);
        tvDelivery.setOnClickListener(v -> {
            ((MainActivity) getActivity()).routeTypeSelected(false);
            Dialogs.dismissDialog(getActivity(), SelectRouteTypeDialogFragment.this);
        });

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.dimAmount = 0.60f;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // The width is 98 percent of the display width in pixels, truncated: a 1080-pixel screen
        // gives 1058.4, which is stored as 1058.
        windowParams.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.98);
        window.setAttributes(windowParams);
    }
}
