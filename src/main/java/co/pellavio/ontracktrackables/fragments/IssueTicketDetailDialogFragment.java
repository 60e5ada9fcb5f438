/*
 * Shows the issue ticket currently selected in OnTrackManager as a read-only dialog. The dialog
 * lists the ticket's title, detail, answer, status and dates. The answer and answer-date rows are
 * hidden when there is nothing to show. onStart dims the screen behind the dialog.
 */
package co.pellavio.ontracktrackables.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.util.Convertions;

public class IssueTicketDetailDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.OnTrackTransparentDialogTheme);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_fragment_issue_ticket_detail, null);

        builder.setView(view);

        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        tvTitle.setText(OnTrackManager.getInstance().getSelectedIssueTicket().getTitle());

        EditText etDetail = (EditText) view.findViewById(R.id.et_detail);
        etDetail.setText(OnTrackManager.getInstance().getSelectedIssueTicket().getDetail());
        // Removing the key listener blocks typing while keeping the text shown in the field.
        etDetail.setKeyListener(null);

        // An empty answer string hides the whole answer row instead of showing an empty field.
        if (!OnTrackManager.getInstance().getSelectedIssueTicket().getAnswer().equals("")) {
            EditText etAnswer = (EditText) view.findViewById(R.id.et_answer);
            etAnswer.setText(OnTrackManager.getInstance().getSelectedIssueTicket().getAnswer());
            etAnswer.setKeyListener(null);
        } else {
            LinearLayout linearLayoutAnswer = (LinearLayout) view.findViewById(R.id.ll_answer);
            linearLayoutAnswer.setVisibility(View.GONE);
        }

        TextView tvStatus = (TextView) view.findViewById(R.id.tv_status);
        // Status 0 shows pending; any other status value shows solved.
        tvStatus.setText(getString(OnTrackManager.getInstance().getSelectedIssueTicket().getStatus() == 0 ? R.string.issue_ticket_pending : R.string.issue_ticket_solved));

        TextView tvCreationDate = (TextView) view.findViewById(R.id.tv_creation_date);
        tvCreationDate.setText(Convertions.parseDateDateFormatUserFriendly(OnTrackManager.getInstance().getSelectedIssueTicket().getCreationDate()));

        // A null answer date hides its row; otherwise the date is formatted for display.
        if (OnTrackManager.getInstance().getSelectedIssueTicket().getAnswerDate() != null) {
            TextView tvAnswerDate = (TextView) view.findViewById(R.id.tv_answer_date);
            tvAnswerDate.setText(OnTrackManager.getInstance().getSelectedIssueTicket().getAnswerDate() != null ? Convertions.parseDateDateFormatUserFriendly(OnTrackManager.getInstance().getSelectedIssueTicket().getAnswerDate()) : "--");
        } else {
            LinearLayout linearLayoutAnswerDate = (LinearLayout) view.findViewById(R.id.ll_answer_date);
            linearLayoutAnswerDate.setVisibility(View.GONE);
        }

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        final Window window = getDialog().getWindow();
        final WindowManager.LayoutParams layoutParams = window.getAttributes();
        // The dialog keeps its theme's width; only the dimming behind it is set, darkening the
        // screen to 60 percent.
        layoutParams.dimAmount = 0.6f;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(layoutParams);
    }

}
