/*
 * Shows a dialog for the common problem currently selected in OnTrackManager, with its title and
 * read-only message, and lets the user type extra detail. Pressing send with non-empty detail
 * either starts CreateIssueTicketTask with the problem id, the detail and the selected
 * organization user's id, or, in training mode, appends a local IssueTicket to the manager's list,
 * dismisses, reloads the hosting CommonProblemsActivity and shows a confirmation. A common problem
 * must be selected in OnTrackManager before the dialog is created.
 */
package co.pellavio.ontracktrackables.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.CommonProblemsActivity;
import co.pellavio.ontracktrackables.entities.IssueTicket;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.tasks.CreateIssueTicketTask;
import co.pellavio.ontracktrackables.util.Dialogs;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class LogisticalProblemDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Tag set on the send view; onClick compares the clicked view's tag against it.
     */
    private static final String SEND = "SEND";
    /**
     * Kept as a field because onClick reads it after onCreateDialog has returned; it is null until
     * onCreateDialog runs.
     */
    private EditText etDetail;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.OnTrackTransparentDialogTheme);

        LayoutInflater vi = getActivity().getLayoutInflater();
        View v = vi.inflate(R.layout.dialog_fragment_logistical_problem, null);
        builder.setView(v);

        TextView tvTitle = (TextView) v.findViewById(R.id.tv_title);
        tvTitle.setText(OnTrackManager.getInstance().getSelectedCommonProblem().getTitle());

        EditText etMessage = (EditText) v.findViewById(R.id.et_message);
        etMessage.setText(OnTrackManager.getInstance().getSelectedCommonProblem().getMessage());
        // With no key listener the field accepts no typing, so the problem message is display-only
        // while the detail field stays editable.
        etMessage.setKeyListener(null);

        etDetail = (EditText) v.findViewById(R.id.et_detail);

        TextView tvSend = (TextView) v.findViewById(R.id.tv_send);
        tvSend.setTag(SEND);
        tvSend.setOnClickListener(this);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        Window window = getDialog().getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // A dim amount of 0.6 on the 0 to 1 scale darkens what lies behind the dialog;
        // FLAG_DIM_BEHIND must be set for the amount to take effect.
        layoutParams.dimAmount = .6f;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(layoutParams);
    }

    @Override
    public void onClick(View v) {
        if (v.getTag().toString().equals(SEND)) {
            // Empty detail sends nothing, shows an error on the detail field and leaves the dialog
            // open.
            if (!etDetail.getText().toString().isEmpty()) {
                if (!OnTrackManager.getInstance().isTrainingModeEnabled()) {
                    CreateIssueTicketTask createIssueTicketTask = new CreateIssueTicketTask(getActivity(), this);
                    // After the endpoint path the arguments are key/value pairs: id_issue gets the
                    // selected problem id as a string, detail gets the typed text, and id_person
                    // gets the organization user's id. This branch does not dismiss the dialog.
                    createIssueTicketTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ws/api/web/v1/issue-ticket/create-issue-ticket", "id_issue", String.valueOf(OnTrackManager.getInstance().getSelectedCommonProblem().getId()), "detail", etDetail.getText().toString(), "id_person", OnTrackManager.getInstance().getSelectedOrganization().getUser().getId());
                } else {
                    // Training-mode ticket is built locally with id 0, the typed detail, the
                    // current time and the selected problem id as its last argument.
                    IssueTicket issueTicket = new IssueTicket(0, etDetail.getText().toString(), "", 0, DateTime.now(), null, OnTrackManager.getInstance().getSelectedCommonProblem().getId());
                    ArrayList<IssueTicket> issueTickets = new ArrayList<>();
                    // A null list in the manager is treated as empty, and the manager receives a
                    // new list rather than having its existing one modified.
                    if (OnTrackManager.getInstance().getIssueTickets() != null) {
                        issueTickets.addAll(OnTrackManager.getInstance().getIssueTickets());
                    }
                    issueTickets.add(issueTicket);
                    OnTrackManager.getInstance().setIssueTickets(issueTickets);
                    // The cast on the next line requires the host to be a CommonProblemsActivity,
                    // or it throws ClassCastException.
                    dismiss();
                    (((CommonProblemsActivity) getActivity())).loadCommonProblems();
                    Dialogs.getInstance().showAcceptDialog(getActivity(), getString(R.string.ontrack_says), getString(R.string.common_problems_activity_ticket_created), getString(R.string.accept), false);
                }
            } else {
                etDetail.setError(getString(R.string.common_problems_activity_empty_detail));
            }
        }
    }
}
