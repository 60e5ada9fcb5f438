/*
 * Shows and removes the app's dialog fragments from one shared helper. Each show method casts the
 * given context to an Activity and builds the fragment inside runOnUiThread. It then sets whether
 * back press or an outside touch may close the dialog and hands it to showDialog, which adds it to
 * the activity's support fragment manager under a tag. The general-information variants that take
 * no listener read the shared listener field, so callers set it with setListener first. Methods
 * that return the fragment let the caller register result observers through ObservableStatus or
 * remove the dialog later with dismissDialog.
 */
package co.pellavio.ontracktrackables.util;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.activities.BaseActivity;
import co.pellavio.ontracktrackables.adapters.TrackablesAdapter;
import co.pellavio.ontracktrackables.entities.Trackable;
import co.pellavio.ontracktrackables.fragments.CaretakersDialogFragment;
import co.pellavio.ontracktrackables.fragments.ChangePasswordDialogFragment;
import co.pellavio.ontracktrackables.fragments.CreateExtraPassengerDialogFragment;
import co.pellavio.ontracktrackables.fragments.GeneralInformationDialogFragment;
import co.pellavio.ontracktrackables.fragments.HealthPriorityDialogFragment;
import co.pellavio.ontracktrackables.fragments.HealthReportTrackablesElementsDialogFragment;
import co.pellavio.ontracktrackables.fragments.HealthSecondCheckFragment;
import co.pellavio.ontracktrackables.fragments.HealthTermsFragment;
import co.pellavio.ontracktrackables.fragments.IssueTicketDetailDialogFragment;
import co.pellavio.ontracktrackables.fragments.LoadingDialogFragment;
import co.pellavio.ontracktrackables.fragments.LogisticalProblemDialogFragment;
import co.pellavio.ontracktrackables.fragments.MenuOptionsDialogFragment;
import co.pellavio.ontracktrackables.fragments.NewVehicleDialogFragment;
import co.pellavio.ontracktrackables.fragments.NoveltiesDialogFragment;
import co.pellavio.ontracktrackables.fragments.NoveltyDialogFragment;
import co.pellavio.ontracktrackables.fragments.ObservableGeneralInformationDialogFragment;
import co.pellavio.ontracktrackables.fragments.PendingEventsDialogFragment;
import co.pellavio.ontracktrackables.fragments.PredefinedMessagesDialogFragment;
import co.pellavio.ontracktrackables.fragments.ReportsDialogFragment;
import co.pellavio.ontracktrackables.fragments.SelectDateTimeDialogFragment;
import co.pellavio.ontracktrackables.fragments.SelectStopForMissingStopDialogFragment;
import co.pellavio.ontracktrackables.fragments.SelectTrackablesForMissingStopDialogFragment;
import co.pellavio.ontracktrackables.fragments.StreetReportsDialogFragment;
import co.pellavio.ontracktrackables.fragments.TechnicalProblemDialogFragment;
import co.pellavio.ontracktrackables.fragments.TrackablesAssistanceDialogFragment;
import co.pellavio.ontracktrackables.fragments.TrackablesDialogFragment;
import co.pellavio.ontracktrackables.fragments.TrackablesOfOrganizationDialogFragment;
import co.pellavio.ontracktrackables.fragments.UpdateVersionDialogFragment;
import co.pellavio.ontracktrackables.managers.JSONManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Dialogs {
	/**
	 * Passed to the ACCEPT_WITH_EVENT, ACCEPT_AND_CANCEL, THREE_OPTIONS and FOUR_OPTIONS dialogs
	 * built by the overloads without a listener parameter. It is read inside the posted runnable,
	 * not when the show method is called. A setListener call made before the UI thread runs that
	 * runnable therefore still takes effect. One value is shared by every caller of the singleton.
	 */
	private DialogActionButtonListener listener;

	/**
	 * Callback for a button press in the general-information dialogs; the optionNumber values 0, 1
	 * and 2 are declared alongside it.
	 */
	public interface DialogActionButtonListener {
		public static final int POSITIVE = 0;
		public static final int NEGATIVE = 1;
		public static final int EXTRA_OPTION = 2;

		public void onDialogButtonClick(int optionNumber);
	}

	private static Dialogs	instance;
	
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards, so the
	 * listener field persists across screens until it is replaced.
	 */
	public static Dialogs getInstance(){
		if(instance == null){
			instance = new Dialogs();	
		}
		return instance;
	}
	
	/**
	 * The fragment is built before posting so it can be returned at once; when this runs off the
	 * UI thread, the dialog may not be added yet on return. Back press and outside touch do not
	 * close it, so the caller keeps the reference and passes it to dismissDialog. A context that
	 * is not an Activity makes the cast throw ClassCastException.
	 */
	public LoadingDialogFragment showProgressDialog(final Context context){
		final LoadingDialogFragment progressDialog = LoadingDialogFragment.newInstance(context.getString(R.string.loading));
		progressDialog.setCancelable(false);
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				showDialog(context, progressDialog, "loadingDialogFragment");
				
			}
		});
		return progressDialog;
	}
	
	public void showReportsDialog(final Context context){
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The fragment is created inside the runnable, so the caller gets no reference to
				// it; the same holds for every void show method here.
				final ReportsDialogFragment reportsDialog = new ReportsDialogFragment();
				showDialog(context, reportsDialog, "reportsDialogFragment");				
			}
		});
		
	}
	
	public void showStreetReportsDialog(final Context context){
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				final StreetReportsDialogFragment streetReportsDialog = new StreetReportsDialogFragment();
				showDialog(context, streetReportsDialog, "streetReportsDialogFragment");				
			}
		});
		
	}
	
	public void showMenuOptionsDialog(final Context context){
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				final MenuOptionsDialogFragment menuOptionsDialog = new MenuOptionsDialogFragment();
				showDialog(context, menuOptionsDialog, "menuOptionsDialogFragment");				
			}
		});
		
	}
	
	public void showCreateExtraPassengerDialog(final Context context){
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				final CreateExtraPassengerDialogFragment createExtraPassengerDialog = new CreateExtraPassengerDialogFragment();
				showDialog(context, createExtraPassengerDialog, "createExtraPassengerDialogFragment");				
			}
		});
		
	}
	
	public void showCaretakersDialog(final Context context, final String trackableName, final boolean trackableNeedsPermission){
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The name and permission flag go to the fragment factory; cancelability is left
				// at DialogFragment's default.
				final CaretakersDialogFragment caretakersDialog = CaretakersDialogFragment.newInstance(trackableName, trackableNeedsPermission);
				showDialog(context, caretakersDialog, "caretakersDialogFragment");				
			}
		});
		
	}
	
	public void showTrackablesDialog(final Context context){
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				final TrackablesDialogFragment trakablesDialog = new TrackablesDialogFragment();
				showDialog(context, trakablesDialog, "trackablesDialogFragment");				
			}
		});
		
	}
	
	public void showSelectDateTimeDialog(final Context context, final int comingFrom){
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// comingFrom is passed through unchanged; the picker is non-cancelable, so back
				// press and outside touch leave it open.
				final SelectDateTimeDialogFragment selectDateTimeDialog = SelectDateTimeDialogFragment.newInstance(comingFrom);
				selectDateTimeDialog.setCancelable(false);
				showDialog(context, selectDateTimeDialog, "selectDateTimeDialogFragment");				
			}
		});
		
	}
	
	public void showChangePasswordDialog(final Context context){
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				final ChangePasswordDialogFragment changePassowrdDialog = new ChangePasswordDialogFragment();
				// true matches DialogFragment's default, as in the other problem and detail
				// dialogs below.
				changePassowrdDialog.setCancelable(true);
				showDialog(context, changePassowrdDialog, "changePasswordDialogFragment");				
			}
		});
		
	}
	
	public void showLogisticalProblemDialog(final Context context){
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				final LogisticalProblemDialogFragment logisticalProblemDialog = new LogisticalProblemDialogFragment();
				logisticalProblemDialog.setCancelable(true);
				showDialog(context, logisticalProblemDialog, "logisticalProblemDialogFragment");				
			}
		});
		
	}
	
	public void showTechnicalProblemDialog(final Context context){
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				final TechnicalProblemDialogFragment technicalProblemDialog = new TechnicalProblemDialogFragment();
				technicalProblemDialog.setCancelable(true);
				showDialog(context, technicalProblemDialog, "technicalProblemDialogFragment");				
			}
		});
		
	}
	
	public void showIssueTicketDetailDialog(final Context context){
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				final IssueTicketDetailDialogFragment issueTicketDetailDialog = new IssueTicketDetailDialogFragment();
				issueTicketDetailDialog.setCancelable(true);
				showDialog(context, issueTicketDetailDialog, "issueTicketDetailDialogFragment");				
			}
		});
		
	}
	
	public void showNoOptionDialog(final Context context, final String title, final String message){
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Built with NO_OPTION and a null listener and shown non-cancelable, so back press
				// and outside touch do not close it.
				final GeneralInformationDialogFragment generalInformationDialog = GeneralInformationDialogFragment.newInstance(GeneralInformationDialogFragment.NO_OPTION, title, message, null);
				generalInformationDialog.setCancelable(false);
				showDialog(context, generalInformationDialog, "generalInformationDialogFragment");				
			}
		});
		
	}
	
	public void showAcceptDialog(final Context context, final String title, final String message, final String okButtonMessage, final boolean cancelable){
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Passes null as the listener, unlike showAcceptDialogWithEvent, which passes one.
				final GeneralInformationDialogFragment generalInformationDialog = GeneralInformationDialogFragment.newInstance(GeneralInformationDialogFragment.ACCEPT, title, message, okButtonMessage, null);
				generalInformationDialog.setCancelable(cancelable);
				showDialog(context, generalInformationDialog, "generalInformationDialogFragment");				
			}
		});
		
	}
	
	public void showAcceptDialogWithTimer(final Context context, final String title, final String message, final String okButtonMessage, final boolean cancelable){
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				final GeneralInformationDialogFragment generalInformationDialog = GeneralInformationDialogFragment.newInstance(GeneralInformationDialogFragment.ACCEPT, title, message, okButtonMessage, null);
				generalInformationDialog.setCancelable(cancelable);
				showDialog(context, generalInformationDialog, "generalInformationDialogFragment");
				
				// A new Timer is created on each call. After 5 * 1000 = 5000 ms its task removes
				// this dialog, whether or not it is still showing. The task runs on the Timer's
				// own background thread, not the UI thread, and cancel() then ends that thread.
				Timer timer = new Timer();
			    timer.schedule(new TimerTask() {
			      @Override
			      public void run() {
			    	  dismissDialog(context, generalInformationDialog);
			    	  timer.cancel();
			      }
			    }, 5 * 1000);
			}
		});
		
	}
	
	public void showAcceptDialogWithEvent(final Context context, final String title, final String message, final String okButtonMessage, final boolean cancelable){
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Reads the shared listener field at the moment this runnable runs.
				final GeneralInformationDialogFragment generalInformationDialog = GeneralInformationDialogFragment.newInstance(GeneralInformationDialogFragment.ACCEPT_WITH_EVENT, title, message, okButtonMessage, listener);
				generalInformationDialog.setCancelable(cancelable);
				showDialog(context, generalInformationDialog, "generalInformationDialogFragment");				
			}
		});
		
	}
	
	public void showAcceptDialogWithEvent(final Context context, final String title, final String message, final String okButtonMessage, final boolean cancelable, final DialogActionButtonListener listener){
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The parameter shadows the field, so this call uses the caller's listener and
				// leaves the shared one untouched.
				final GeneralInformationDialogFragment generalInformationDialog = GeneralInformationDialogFragment.newInstance(GeneralInformationDialogFragment.ACCEPT_WITH_EVENT, title, message, okButtonMessage, listener);
				generalInformationDialog.setCancelable(cancelable);
				showDialog(context, generalInformationDialog, "generalInformationDialogFragment");				
			}
		});
		
	}
	
	public void showAcceptCancelDialog(final Context context, final String title, final String message, final String okButtonMessage, final String cancelButtonMessage, final boolean cancelable){
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Six-text version of the accept/cancel dialog, relying on the shared listener
				// field.
				final GeneralInformationDialogFragment generalInformationDialog = GeneralInformationDialogFragment.newInstance(GeneralInformationDialogFragment.ACCEPT_AND_CANCEL, title, message, okButtonMessage, cancelButtonMessage, listener);
				generalInformationDialog.setCancelable(cancelable);
				showDialog(context, generalInformationDialog, "generalInformationDialogFragment");				
			}
		});
		
	}
	
	public void showAcceptCancelDialog(final Context context, final String title, final String message, final String okButtonMessage, final String cancelButtonMessage, final boolean cancelable, final DialogActionButtonListener listener){
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Same as above, but with the caller's listener instead of the field.
				final GeneralInformationDialogFragment generalInformationDialog = GeneralInformationDialogFragment.newInstance(GeneralInformationDialogFragment.ACCEPT_AND_CANCEL, title, message, okButtonMessage, cancelButtonMessage, listener);
				generalInformationDialog.setCancelable(cancelable);
				showDialog(context, generalInformationDialog, "generalInformationDialogFragment");				
			}
		});
		
	}
	
	public ObservableStatus showObservableAcceptCancelDialog(final Context context, final String title, final String message, final String okButtonMessage, final String cancelButtonMessage, final boolean cancelable){
		// Built before posting so the caller can register onOkResult and onCancelResult observers
		// on the returned ObservableStatus right away. No DialogActionButtonListener is involved
		// here.
		final ObservableGeneralInformationDialogFragment generalInformationDialog = ObservableGeneralInformationDialogFragment.newInstance(ObservableGeneralInformationDialogFragment.ACCEPT_AND_CANCEL, title, message, okButtonMessage, cancelButtonMessage);
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				generalInformationDialog.setCancelable(cancelable);
				showDialog(context, generalInformationDialog, "generalInformationDialogFragment");				
			}
		});
		return generalInformationDialog;
		
	}
	
	public void showThreeOptionsDialog(final Context context, final String title, final String message, final String okButtonMessage, final String cancelButtonMessage, final boolean cancelable){
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// THREE_OPTIONS is given only the OK and cancel texts plus the shared listener
				// field.
				final GeneralInformationDialogFragment generalInformationDialog = GeneralInformationDialogFragment.newInstance(GeneralInformationDialogFragment.THREE_OPTIONS, title, message, okButtonMessage, cancelButtonMessage, listener);
				generalInformationDialog.setCancelable(cancelable);
				showDialog(context, generalInformationDialog, "generalInformationDialogFragment");				
			}
		});
		
	}
	
	public void showFourOptionsDialog(final Context context, final String title, final String message, final String positiveButtonMessage, final String negativeButtonMessage, final String extraButtonMessage, final boolean cancelable){
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// FOUR_OPTIONS receives separate positive, negative and extra texts together with
				// the shared listener field.
				final GeneralInformationDialogFragment generalInformationDialog = GeneralInformationDialogFragment.newInstance(GeneralInformationDialogFragment.FOUR_OPTIONS, title, message, positiveButtonMessage, negativeButtonMessage, extraButtonMessage, listener);
				generalInformationDialog.setCancelable(cancelable);
				showDialog(context, generalInformationDialog, "generalInformationDialogFragment");				
			}
		});
		
	}
	
	public void showNewVehicleDialog(final Context context){
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				final NewVehicleDialogFragment newVehicleDialog = new NewVehicleDialogFragment();
				newVehicleDialog.setCancelable(true);
				showDialog(context, newVehicleDialog, "newVehicleDialogFragment");				
			}
		});
		
	}
	
	public void showUpdateVersionDialog(final Context context){
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				final UpdateVersionDialogFragment updateVersionDialog = new UpdateVersionDialogFragment();
				// Non-cancelable, so back press and outside touch do not close the update prompt.
				updateVersionDialog.setCancelable(false);
				showDialog(context, updateVersionDialog, "updateVersionDialogFragment");				
			}
		});
		
	}
	
	public void showNoveltiesDialog(final Context context){
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				final NoveltiesDialogFragment noveltiesDialog = new NoveltiesDialogFragment();
				noveltiesDialog.setCancelable(true);				
				showDialog(context, noveltiesDialog, "noveltiesDialogFragment");				
			}
		});
		
	}
	
	public void showTrackablesAssistanceDialog(final Context context){
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				final TrackablesAssistanceDialogFragment trackablesAssistanceDialog = new TrackablesAssistanceDialogFragment();
				// Cancelable only when the selected route's type is 1; for any other type, back
				// press and outside touch leave it open. If getSelectedRouteSchedule or getRoute
				// returns null, the chained calls throw NullPointerException inside the posted
				// runnable.
				trackablesAssistanceDialog.setCancelable(OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getType() == 1);				
				showDialog(context, trackablesAssistanceDialog, "trackablesAssistanceDialogFragment");				
			}
		});
		
	}
	
	public void showNoveltyDialog(final Context context){
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				final NoveltyDialogFragment noveltyDialog = new NoveltyDialogFragment();
				noveltyDialog.setCancelable(true);				
				showDialog(context, noveltyDialog, "noveltyDialogFragment");				
			}
		});
		
	}
	
	public void showSelectTrackablesForMissingStopDialog(final Context context){
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				final SelectTrackablesForMissingStopDialogFragment selectTrackablesForMissingStopDialogFragment = new SelectTrackablesForMissingStopDialogFragment();
				selectTrackablesForMissingStopDialogFragment.setCancelable(false);				
				showDialog(context, selectTrackablesForMissingStopDialogFragment, "selectTrackablesForMissingStopDialogFragment");				
			}
		});
		
	}
	
	public void showSelectStopForMissingStopDialog(final Context context, final ArrayList<Trackable> trackablesList){
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The given list goes to the fragment factory; the dialog is non-cancelable, like
				// the trackable picker that precedes it in the missing-stop methods.
				final SelectStopForMissingStopDialogFragment selectStopForMissingStopDialogFragment = SelectStopForMissingStopDialogFragment.newInstance(trackablesList);
				selectStopForMissingStopDialogFragment.setCancelable(false);				
				showDialog(context, selectStopForMissingStopDialogFragment, "selectStopForMissingStopDialogFragment");				
			}
		});
		
	}
	
	public void showTrackablesOfOrganizationDialog(final Context context, final CreateExtraPassengerDialogFragment createExtraPassengerDialogFragment){
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Hands the extra-passenger dialog to the new fragment so both are linked through
				// the factory.
				final TrackablesOfOrganizationDialogFragment trackablesOfOrganizationDialog = TrackablesOfOrganizationDialogFragment.newInstance(createExtraPassengerDialogFragment);
				trackablesOfOrganizationDialog.setCancelable(true);				
				showDialog(context, trackablesOfOrganizationDialog, "trackablesOfOrganizationDialogFragment");				
			}
		});
		
	}
	
	public void showPredefinedMessagesDialog(final Context context, final String event){
		((Activity)context).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The event string is passed unchanged to the fragment factory.
				final PredefinedMessagesDialogFragment predefinedMessagesDialog = PredefinedMessagesDialogFragment.newInstance(event);
				predefinedMessagesDialog.setCancelable(true);				
				showDialog(context, predefinedMessagesDialog, "predefinedMessagesDialogFragment");				
			}
		});
		
	}
	
	/**
	 * Static because it uses no instance state. The fragment is created before posting and
	 * returned as ObservableStatus, so it implements that interface. As with
	 * showObservableAcceptCancelDialog, it may not yet be added when this returns.
	 */
	public static ObservableStatus showHealthPriorityDialog(final Context context) {
		final HealthPriorityDialogFragment frag = new HealthPriorityDialogFragment();
		((Activity) context).runOnUiThread(() -> {
			frag.setCancelable(false);
			showDialog(context, frag, "healthPriorityDialogFragment");
		});
		return frag;
	}
	
	/**
	 * Overload without arguments builds the fragment with its no-argument constructor; the one
	 * below passes a trackable and a confirmation listener through the factory.
	 */
	public static void showHealthSecondCheck(final Context context) {
		((Activity) context).runOnUiThread(() -> {
			final HealthSecondCheckFragment healthSecondCheckFragment = new HealthSecondCheckFragment();
			healthSecondCheckFragment.setCancelable(true);
			showDialog(context, healthSecondCheckFragment, "healthSecondCheckFragment");
		});
	}
	
	public static void showHealthSecondCheck(final Context context, final Trackable trackable, final TrackablesAdapter.OnHealthConfirmationListener listener) {
		((Activity) context).runOnUiThread(() -> {
			final HealthSecondCheckFragment healthSecondCheckFragment =
				HealthSecondCheckFragment.newInstance(trackable, listener);
			healthSecondCheckFragment.setCancelable(true);
			showDialog(context, healthSecondCheckFragment, "healthSecondCheckFragment");
		});
	}
	
	/**
	 * Non-cancelable, so the pending-events dialog stays until it is dismissed in code.
	 */
	public static void showPendingEventsDialog(final Context context, final PendingEventsDialogFragment.PendingEventsSentListener listener) {
		((Activity) context).runOnUiThread(() -> {
			final PendingEventsDialogFragment pendingEventsDialog = PendingEventsDialogFragment.newInstance(listener);
			pendingEventsDialog.setCancelable(false);
			showDialog(context, pendingEventsDialog, "pendingEventsDialogFragment");
		});
	}
	
	/**
	 * Same build-then-post pattern as showHealthPriorityDialog, but cancelable.
	 */
	public static ObservableStatus showHealthTerms(final Context context) {
		final HealthTermsFragment frag = new HealthTermsFragment();
		((Activity) context).runOnUiThread(() -> {
			frag.setCancelable(true);
			showDialog(context, frag, "healthTermsFragment");
		});
		return frag;
	}
	
	/**
	 * Reads the error code from the JSON and splits it on ":::" into code, string-resource name
	 * and a user-friendly flag. A code with fewer than three parts throws
	 * ArrayIndexOutOfBoundsException. A JSONException from JSONManager.getErrorCode propagates to
	 * the caller.
	 */
	public void showHTTPError(final Context context, final JSONObject json) throws JSONException {
		// Error code format: code:::resourceName:::userFriendly
		final String[] error = JSONManager.getErrorCode(json).split(":::");
		// Boolean.parseBoolean is true only for "true" in any letter case; any other third part,
		// such as "yes", takes the technical branch.
		if(Boolean.parseBoolean(error[2])) {
			// getIdentifier returns 0 when no string resource has that name. getString(0) then
			// throws Resources.NotFoundException, so the resource name must exist in this package.
			int resId = context.getResources().getIdentifier(error[1], "string", context.getPackageName());
			final String errorMsg = context.getString(resId);
			showAcceptDialog(context, context.getString(R.string.ontrack_says), context.getString(R.string.ws_error_user_friendly_message, errorMsg), context.getString(R.string.accept), false);
		}
		else {
			int resId = context.getResources().getIdentifier(error[1], "string", context.getPackageName());
			// For example, "500:::err_x:::false" gives error[0] = "500" and a message of "err_x: "
			// followed by the text of the err_x string. Both go into ws_error_message under the
			// ws_error_title heading.
			final String errorMsg = error[1] + ": " + context.getString(resId);
			showAcceptDialog(context, context.getString(R.string.ws_error_title), context.getString(R.string.ws_error_message, error[0], errorMsg), context.getString(R.string.accept), false);
		}
	}

	/**
	 * @return the listener
	 */
	public DialogActionButtonListener getListener() {
		return listener;
	}

	/**
	 * @param listener the listener to set
	 */
	public void setListener(DialogActionButtonListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Static so that both the instance and the static show methods can use it. The context must be
	 * a FragmentActivity, or the cast throws ClassCastException.
	 */
	private static void showDialog(final Context context, final DialogFragment dialog, final String dialogVarName) {
		FragmentTransaction ft = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
		// Added with a tag and no container view, so the fragment is shown as a dialog. All
		// general-information variants share one tag, so a tag lookup cannot tell them apart.
		ft.add(dialog, dialogVarName);
		// Any FragmentActivity that is not a BaseActivity always commits. A BaseActivity commits
		// only while isActivityDestroyed is false; otherwise the transaction is dropped and the
		// dialog never appears. commitAllowingStateLoss avoids IllegalStateException when
		// committing after the activity's state was saved.
		if (!(context instanceof BaseActivity)) {
			ft.commitAllowingStateLoss();
		}
		else {
			if (context instanceof BaseActivity && !((BaseActivity)context).isActivityDestroyed()) {
				ft.commitAllowingStateLoss();
			}
		}
	}
	
	/**
	 * Public and static, so callers holding a returned fragment, and the timer task above, can
	 * remove it. It uses the same commit rule as showDialog, so nothing is removed for a destroyed
	 * BaseActivity.
	 */
	public static void dismissDialog(final Context context, final DialogFragment dialog) {
		FragmentTransaction ft = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
		ft.remove(dialog);
		if (!(context instanceof BaseActivity)) {
			ft.commitAllowingStateLoss();
		}
		else {
			if (context instanceof BaseActivity && !((BaseActivity)context).isActivityDestroyed()) {
				ft.commitAllowingStateLoss();
			}
		}
	}
	
	/**
	 * Scans the activity's fragments and returns true at the first instance of clazz, including
	 * subclasses. It returns false for a null or empty list. The context must be an
	 * AppCompatActivity.
	 */
	private boolean isDialogOpen(final Context context, final Class clazz){
		boolean open = false;
		List<Fragment> fragmentManagerList = ((AppCompatActivity)context).getSupportFragmentManager().getFragments();
		if(fragmentManagerList != null){
			for (Fragment frag : fragmentManagerList) {
				if (clazz.isInstance(frag)) {
					open = true;
					break;
				}
			}
		}
		return open;
	}
	
	/**
	 * Shows a non-cancelable dialog with the given elements; selections are reported to the listener.
	 * */
	public static void showHealthReportTrackablesElementsDialog(Context context, String title, ArrayList<Object> elements, HealthReportTrackablesElementsDialogFragment.OnElementSelectedListener listener) {
		((Activity) context).runOnUiThread(() -> {
			// The lambda captures the title, elements and listener and passes them unchanged to
			// the fragment factory.
			final HealthReportTrackablesElementsDialogFragment dialog = HealthReportTrackablesElementsDialogFragment.newInstance(title, elements, listener);
			dialog.setCancelable(false);
			showDialog(context, dialog, "healthReportTrackablesElementsDialogFragment");
		});
	}
}
