/*
 * Shows the health terms text held by OnTrackManager with accept and deny buttons. Deny just
 * closes the dialog. Accept starts AcceptTermsTask and closes the dialog at once without waiting.
 * When the task reports success, the terms are marked accepted in OnTrackManager and the task's
 * result is passed to the observers registered through onOkResult.
 */
package co.pellavio.ontracktrackables.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.entities.HealthTerms;
import co.pellavio.ontracktrackables.managers.OnTrackManager;
import co.pellavio.ontracktrackables.tasks.AcceptTermsTask;
import co.pellavio.ontracktrackables.util.MetaObservable;
import co.pellavio.ontracktrackables.util.ObservableStatus;

import java.util.Observer;

public class HealthTermsFragment extends DialogFragment implements ObservableStatus {
    private HealthTerms healthTerms;

    /**
     * Fans the task's success result out to every observer added through onOkResult.
     */
    private MetaObservable observableResult = new MetaObservable(this);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme);

        LayoutInflater inflater = getActivity().getLayoutInflater();

        final View view = inflater.inflate(R.layout.fragment_health_terms, null);
        builder.setView(view);

        // The terms are read when the dialog is built and kept in a field, so acceptTerms later
        // sends the id of the same terms that were shown.
        healthTerms = OnTrackManager.getInstance().getHealthTerms();

        TextView terms = (TextView) view.findViewById(R.id.health_terms_text);
        terms.setText(healthTerms.getText());

        Button acceptButton = view.findViewById(R.id.health_terms_accept_btn);
        acceptButton.setOnClickListener(view1 -> acceptTerms());

        Button denyButton = view.findViewById(R.id.health_terms_deny_btn);
        denyButton.setOnClickListener(view1 -> HealthTermsFragment.this.dismiss());

        return builder.create();
    }

    private void acceptTerms() {
        AcceptTermsTask acceptTermsTask = new AcceptTermsTask(getActivity());
        acceptTermsTask.onOkResult((observable, arg) -> {
            OnTrackManager.getInstance().acceptHealthTerms();
            observableResult.notifyObservers(arg);
        });
        acceptTermsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ws/api/web/v1/terms-and-conditions-user/accept-terms-and-conditions",
                "id_terms_and_conditions", healthTerms.getId());
        // Dismissing right after starting the task is possible because the success callback
        // touches only OnTrackManager and the observable, not this dialog's views.
        dismiss();
    }

    @Override
    public void onOkResult(Observer observer) {
        observableResult.addObserver(observer);
    }

    @Override
    public void onCancelResult(Observer observer) {

    }
}
