/*
 * Shows the currently selected common problem and lets the driver watch a video, mark it solved,
 * or report it as unsolved. onCreateDialog fills the title and message and tags three views so
 * that a single onClick can tell them apart. Choosing "solved" closes the dialog. Choosing "not
 * solved" either sends an issue ticket through CreateIssueTicketTask, which is handed this
 * fragment, or, in training mode, adds a local ticket, closes the dialog, reloads the hosting
 * CommonProblemsActivity and confirms. The problem must already be selected in OnTrackManager
 * before this dialog is created.
 */
package co.pellavio.ontracktrackables.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.CommonProblemsActivity;
import co.pellavio.ontracktrackables.activities.VideoActivity;
import co.pellavio.ontracktrackables.entities.IssueTicket;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.tasks.CreateIssueTicketTask;
import co.pellavio.ontracktrackables.util.Dialogs;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class TechnicalProblemDialogFragment extends DialogFragment implements View.OnClickListener{

    /**
     * These values serve as view tags, and onClick compares them with equals to route each click.
     */
    private static final String PLAY_PAUSE = "PLAY_PAUSE";
    private static final String YES = "YES";
    private static final String NO = "NO";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.OnTrackTransparentDialogTheme);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_fragment_technical_problem, null);
        builder.setView(view);

        TextView tv_title = view.findViewById(R.id.tv_title);
        tv_title.setText(OnTrackManager.getInstance().getSelectedCommonProblem().getTitle());

        TextView tv_message = view.findViewById(R.id.tv_message);
        tv_message.setText(OnTrackManager.getInstance().getSelectedCommonProblem().getMessage());

        RelativeLayout rl_play_pause = view.findViewById(R.id.rl_play_pause);
        // The tag is what onClick reads, so a clickable view without one of these tags would not
        // be handled.
        rl_play_pause.setTag(PLAY_PAUSE);
        rl_play_pause.setOnClickListener(this);

        TextView tv_problem_solved = view.findViewById(R.id.tv_problem_solved);
        tv_problem_solved.setTag(YES);
        tv_problem_solved.setOnClickListener(this);

        TextView tv_problem_not_solved = view.findViewById(R.id.tv_problem_not_solved);
        tv_problem_not_solved.setTag(NO);
        tv_problem_not_solved.setOnClickListener(this);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Dims the screen behind the dialog to 60%, the same way as the other dialogs.
        android.view.Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.dimAmount = 0.60f;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(windowParams);
    }

    @Override
    public void onClick(View v){
        // The tag decides the action, and an unmatched tag falls through with no effect.
        String tag = v.getTag().toString();
        if(tag.equals(PLAY_PAUSE)){
            // The video opens on top while this dialog stays open.
            startActivity(new Intent(getActivity(), VideoActivity.class));
        } else if(tag.equals(YES)){
            this.getDialog().dismiss();
        } else if(tag.equals(NO)){
            if(!OnTrackManager.getInstance().isTrainingModeEnabled()) {
                // The fragment is passed to the task along with the key/value pairs after the
                // path, which identify the problem, a fixed detail text and the user.
                new CreateIssueTicketTask(getActivity(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        "ws/api/web/v1/issue-ticket/create-issue-ticket",
                        "id_issue", String.valueOf(OnTrackManager.getInstance().getSelectedCommonProblem().getId()),
                        "detail", getString(R.string.common_problems_activity_technical_problem),
                        "id_person", OnTrackManager.getInstance().getSelectedOrganization().getUser().getId());
            } else {
                // The local ticket sets only the creation time and the selected problem's id,
                // leaving its other fields zero, null or empty.
                IssueTicket issueTicket = new IssueTicket(0, null, "", 0, DateTime.now(), null, OnTrackManager.getInstance().getSelectedCommonProblem().getId());
                ArrayList<IssueTicket> issueTickets = new ArrayList<>();
                // A null list is treated as empty, so the first training ticket still becomes a
                // one-element list.
                if(OnTrackManager.getInstance().getIssueTickets() != null){
                    issueTickets.addAll(OnTrackManager.getInstance().getIssueTickets());
                }
                issueTickets.add(issueTicket);
                // A new list is stored rather than appending to the existing one, so the manager's
                // previous list object is left untouched.
                OnTrackManager.getInstance().setIssueTickets(issueTickets);
                // The dialog closes before the activity reloads its list, and that reload requires
                // the host to be a CommonProblemsActivity, otherwise the cast fails.
                dismiss();
                ((CommonProblemsActivity) getActivity()).loadCommonProblems();
                Dialogs.getInstance().showAcceptDialog(getActivity(), getString(R.string.ontrack_says), getString(R.string.common_problems_activity_ticket_created), getString(R.string.accept), false);
            }
        }
    }
}
