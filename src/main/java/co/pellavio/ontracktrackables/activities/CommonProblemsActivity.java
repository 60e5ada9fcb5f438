/*
 * Shows the driver's common problems and issue tickets in two lists, and offers a WhatsApp chat
 * (or a prompt to install WhatsApp) for any other problem. onCreate styles the action bar, binds
 * the views and starts GetCommonProblemsTask through loadCommonProblems. setCommonProblems is
 * public and fills both lists from the OnTrackManager singleton, so it only shows data once those
 * lists have been stored there. A click on a list item stores the chosen problem or ticket on the
 * same singleton before a Dialogs call opens the matching dialog.
 */
package co.pellavio.ontracktrackables.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.adapters.CommonProblemsAdapter;
import co.pellavio.ontracktrackables.adapters.IssueTicketsAdapter;
import co.pellavio.ontracktrackables.entities.CommonProblem;
import co.pellavio.ontracktrackables.entities.IssueTicket;
import co.pellavio.ontracktrackables.entities.Organization;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.tasks.GetCommonProblemsTask;
import co.pellavio.ontracktrackables.util.Dialogs;

public class CommonProblemsActivity
        extends BaseActivity
        implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Tag placed on the "other problem" text view; onClick switches on the tag string to tell
     * which view was tapped.
     */
    private static final String OTHER_PROBLEM = "OTHER_PROBLEM";

    /**
     * Both list views use this activity as their item listener, and onItemClick tells them apart
     * by the type of adapter each list holds.
     */
    private ListView lvCommonProblems;
    private ListView lvIssueTickets;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_problems);
        loadActionBar();
        loadActivity();
    }

    private void loadActionBar() {
        ColorDrawable colorDrawable = new ColorDrawable();
        // The manager supplies a color resource id, which is resolved here against this activity's
        // context.
        colorDrawable.setColor(ContextCompat.getColor(this, OnTrackManager.getInstance().getActionBarColor()));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        // Tapping the up arrow arrives in onOptionsItemSelected as android.R.id.home, which
        // finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void loadActivity() {
        lvCommonProblems = findViewById(R.id.lv_common_problems);
        lvCommonProblems.setOnItemClickListener(this);
        lvIssueTickets = findViewById(R.id.lv_issue_tickets);
        lvIssueTickets.setOnItemClickListener(this);
        TextView tvOtherProblem = findViewById(R.id.tv_other_problem);
        tvOtherProblem.setTag(OTHER_PROBLEM);
        tvOtherProblem.setOnClickListener(this);
        // Loading starts only after both list views are bound, because setCommonProblems writes
        // into them.
        loadCommonProblems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The task gets the endpoint path followed by key/value pairs: the current user's id as
     * id_person and the fixed role "driver". It runs on the thread pool executor rather than the
     * default serial one, so it does not queue behind other AsyncTasks. The call expects a
     * selected organization that has a user.
     */
    @SuppressWarnings("unchecked")
    public void loadCommonProblems() {
        GetCommonProblemsTask getCommonProblemsTask = new GetCommonProblemsTask(this);
        getCommonProblemsTask.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                "ws/api/web/v1/issue/get-issues-and-tickets-for-person-and-role",
                "id_person", OnTrackManager.getInstance().getSelectedOrganization().getUser().getId(),
                "role", "driver"
        );
    }

    /**
     * A new problem adapter is built on every call. The ticket list is set only when the manager
     * holds a non-null ticket list; otherwise it keeps whatever adapter it had before.
     */
    public void setCommonProblems() {
        CommonProblemsAdapter commonProblemsAdapter = new CommonProblemsAdapter(this, OnTrackManager.getInstance().getCommonProblems());
        lvCommonProblems.setAdapter(commonProblemsAdapter);
        if (OnTrackManager.getInstance().getIssueTickets() != null) {
            IssueTicketsAdapter issueTicketsAdapter = new IssueTicketsAdapter(this, OnTrackManager.getInstance().getIssueTickets());
            lvIssueTickets.setAdapter(issueTicketsAdapter);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the OTHER_PROBLEM tag is handled; any other tag falls through and nothing happens.
        switch (v.getTag().toString()) {
            case OTHER_PROBLEM:
                Organization organization = OnTrackManager.getInstance().getSelectedOrganization();
                // Without a selected organization, the tap does nothing.
                if (organization != null) {
                    try {
                        // Used only as an installed check: getPackageInfo throws
                        // NameNotFoundException when WhatsApp is missing, which jumps to the
                        // install prompt in the catch block. The returned info is ignored.
                        getPackageManager().getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                        String countryPhoneCode;
                        // The country is compared with "co" ignoring case, so "CO" and "co" pick
                        // the first number and every other country gets the second.
                        if (organization.getCountry().equalsIgnoreCase("co")) {
                            countryPhoneCode = "570000000001";
                        } else {
                            countryPhoneCode = "590000000001";
                        }
                        String url = "https://api.whatsapp.com/send?phone=" + countryPhoneCode;
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    } catch (PackageManager.NameNotFoundException e) {
                        // The listener is set on the shared Dialogs singleton before the dialog is
                        // shown; its button opens the WhatsApp store page.
                        Dialogs.getInstance().setListener(new Dialogs.DialogActionButtonListener() {
                            @Override
                            public void onDialogButtonClick(int dialog) {
                                String url = "https://play.google.com/store/apps/details?id=com.whatsapp";
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(url));
                                startActivity(i);
                            }
                        });
                        Dialogs.getInstance().showAcceptDialogWithEvent(
                                this,
                                getString(R.string.main_activity_whatsapp_title),
                                getString(R.string.main_activity_whatsapp_message),
                                getString(R.string.install),
                                true
                        );
                    }
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getAdapter() instanceof CommonProblemsAdapter) {
            CommonProblem commonProblem =
                    (CommonProblem) parent.getItemAtPosition(position);
            // The selection is stored before any dialog opens. A type other than 0 or 1 is still
            // stored but opens no dialog.
            OnTrackManager.getInstance().setSelectedCommonProblem(commonProblem);
            // 0: logistical problem, 1: technical problem
            if (commonProblem.getType() == 0) {
                Dialogs.getInstance().showLogisticalProblemDialog(this);
            } else if (commonProblem.getType() == 1) {
                Dialogs.getInstance().showTechnicalProblemDialog(this);
            }
        } else {
            // Any adapter other than CommonProblemsAdapter is treated as the ticket list, so its
            // items are cast to IssueTicket.
            IssueTicket issueTicket = (IssueTicket) parent.getItemAtPosition(position);
            OnTrackManager.getInstance().setSelectedIssueTicket(issueTicket);
            Dialogs.getInstance().showIssueTicketDetailDialog(this);
        }
    }
}
