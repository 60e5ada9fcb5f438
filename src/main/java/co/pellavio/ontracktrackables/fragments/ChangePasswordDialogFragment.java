/*
 * Shows a dialog with current, new and confirm-password fields and an accept button. A click on
 * the accept button turns it blue, then after a 250 ms delay checks the fields in a fixed order.
 * The first failure reports its error and stops. When every check passes, the change is sent
 * through ChangePasswordTask, or only a success message is shown in training mode, and the dialog
 * closes.
 */
package co.pellavio.ontracktrackables.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.tasks.ChangePasswordTask;
import co.pellavio.ontracktrackables.util.Dialogs;

import global.ontrack.utilsmodule.Operations;

public class ChangePasswordDialogFragment extends DialogFragment implements View.OnClickListener {
    private static final String CHANGE_PASSWORD = "CHANGE_PASSWORD";
    /**
     * Requires at least one uppercase letter, one of !@#$&*, one digit and one lowercase letter,
     * with 8 or more characters in total. For example, "Abc12345" fails (no special character)
     * while "Abc1234$" passes.
     */
    private static final String REGEX = "^(?=.*[A-Z])(?=.*[!@#$&*])(?=.*[0-9])(?=.*[a-z]).{8,}$";
    private EditText etCurrentPassword, etNewPassword, etConfirmNewPassword;
    private TextView tvAccept;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.OnTrackTransparentDialogTheme);
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_change_password, null);

        etCurrentPassword = (EditText) dialogView.findViewById(R.id.et_current_password);
        etNewPassword = (EditText) dialogView.findViewById(R.id.et_new_password);
        etConfirmNewPassword = (EditText) dialogView.findViewById(R.id.et_confirm_new_password);
        tvAccept = (TextView) dialogView.findViewById(R.id.tv_accept);
        // The tag is what onClick checks to recognize the accept button.
        tvAccept.setTag(CHANGE_PASSWORD);
        tvAccept.setOnClickListener(this);

        dialogBuilder.setView(dialogView);
        return dialogBuilder.create();
    }

    /**
     * Dims the screen behind the dialog to 60 percent once its window exists.
     */
    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.dimAmount = 0.6f;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(layoutParams);
    }

    @Override
    public void onClick(View view) {
        if (view.getTag().toString().equals(CHANGE_PASSWORD)) {

            // The blue color is set at once, and validation only runs after the 250 ms delay
            // below, so the color change is visible first.
            tvAccept.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blue_ontrack));
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String currentPassword = etCurrentPassword.getText().toString();
                    String newPassword = etNewPassword.getText().toString();
                    String confirmPassword = etConfirmNewPassword.getText().toString();
                    // The nested checks go in order: current not empty, new not empty, confirm not
                    // empty, new equals confirm, then the format rule. Only the first failing
                    // check shows its error.
                    if (!currentPassword.isEmpty()) {
                        if (!newPassword.isEmpty()) {
                            if (!confirmPassword.isEmpty()) {
                                if (newPassword.equals(confirmPassword)) {
                                    if (Operations.isRegexValid(REGEX, newPassword)) {
                                        if (!OnTrackManager.getInstance().isTrainingModeEnabled()) {
                                            // The array holds an endpoint path first, then field
                                            // names, each followed by its value. The request runs
                                            // on the shared thread pool, not on the UI thread.
                                            new ChangePasswordTask(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                    new String[]{"ws/api/web/v1/w-s-profile/change-user-password", "old_password", currentPassword, "password", newPassword});
                                        } else {
                                            // In training mode nothing is sent, and the same
                                            // success message is shown directly.
                                            Dialogs.getInstance().showAcceptDialog(getActivity(), getString(R.string.ontrack_says),
                                                    getString(R.string.profile_activity_change_password_success_message), getString(R.string.accept), false);
                                        }
                                        // Reached after either the task starts or the
                                        // training-mode message, so the dialog closes without
                                        // waiting for the task's outcome.
                                        getDialog().dismiss();
                                    } else {
                                        // On a format failure the dialog stays open and the button
                                        // keeps the blue color set before the delay.
                                        Dialogs.getInstance().showAcceptDialog(getActivity(), getString(R.string.ontrack_says),
                                                getString(R.string.profile_activity_change_password_wrong_format), getString(R.string.accept), false);
                                    }
                                } else {
                                    // On a mismatch the error is attached to the confirm field,
                                    // and the button turns the green color instead of gray.
                                    tvAccept.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.green_button));
                                    etConfirmNewPassword.setError(getString(R.string.profile_activity_different_passwords));
                                }
                            } else {
                                tvAccept.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray_button));
                                etConfirmNewPassword.setError(getString(R.string.blank_field));
                            }
                        } else {
                            tvAccept.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray_button));
                            etNewPassword.setError(getString(R.string.blank_field));
                        }
                    } else {
                        // An empty current password is reported first, even if the other fields
                        // are also empty.
                        tvAccept.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray_button));
                        etCurrentPassword.setError(getString(R.string.blank_field));
                    }
                }
            }, 250);
        }
    }
}
