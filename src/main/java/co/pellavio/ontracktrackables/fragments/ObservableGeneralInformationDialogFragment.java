/*
 * A general message dialog whose visible buttons depend on a type code and whose presses are
 * reported to observers. A newInstance overload puts the type, title, message and up to three
 * button labels into the arguments bundle. onAttach copies them into fields, and onCreateDialog
 * shows and wires the buttons that type needs. A press highlights the button, dismisses the dialog
 * at once and, 250 ms later, may notify the ok or cancel MetaObservable. Callers register
 * observers through onOkResult and onCancelResult, which must happen before that delayed
 * notification runs.
 */
package co.pellavio.ontracktrackables.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.util.MetaObservable;
import co.pellavio.ontracktrackables.util.ObservableStatus;

import java.util.Observer;

public class ObservableGeneralInformationDialogFragment extends DialogFragment implements View.OnClickListener, ObservableStatus {

    /**
     * POSITIVE, NEGATIVE and EXTRA_OPTION serve both as bundle keys and as click tags; CANCEL is
     * only a tag, and TYPE, TITLE and MESSAGE are only keys.
     */
    public static final String TITLE = "TITLE";
    public static final String MESSAGE = "MESSAGE";
    public static final String POSITIVE = "POSITIVE";
    public static final String NEGATIVE = "NEGATIVE";
    public static final String EXTRA_OPTION = "EXTRA_OPTION";
    public static final String TYPE = "TYPE";
    public static final String CANCEL = "CANCEL";
    /**
     * Type codes: ACCEPT and ACCEPT_WITH_EVENT show only the positive button, ACCEPT_AND_CANCEL
     * adds the negative one, THREE_OPTIONS adds cancel, and FOUR_OPTIONS adds the extra option.
     * NO_OPTION hides the positive button. Of these, ACCEPT alone never notifies on a positive
     * press.
     */
    public static final int ACCEPT = 0;
    public static final int ACCEPT_WITH_EVENT = 1;
    public static final int ACCEPT_AND_CANCEL = 2;
    public static final int THREE_OPTIONS = 3;
    public static final int FOUR_OPTIONS = 4;
    public static final int NO_OPTION = 5;

    /**
     * Filled from the arguments in onAttach; labels the type does not use stay null.
     */
    private int type;
    private String title;
    private String message;
    private String positive;
    private String negative;
    private String extraOption;
    private TextView tvPositive;
    private TextView tvNegative;
    private TextView tvExtraOption;
    private TextView tvCancel;

    /**
     * Positive presses notify the ok observable; negative and cancel presses both notify the
     * cancel observable.
     */
    private MetaObservable metaOkObservable;
    private MetaObservable metaCancelObservable;

    /**
     * The observables are created here so that observers can be registered as soon as the fragment
     * exists, before it is shown. A fragment the framework recreates through this constructor
     * starts with new, empty observables.
     */
    public ObservableGeneralInformationDialogFragment() {
        metaOkObservable = new MetaObservable(this);
        metaCancelObservable = new MetaObservable(this);
    }

    /**
     * Sets no positive label, so it suits NO_OPTION, where that button is hidden.
     */
    public static ObservableGeneralInformationDialogFragment newInstance(int type, String title, String message) {
        ObservableGeneralInformationDialogFragment observableGeneralInformationDialogFragment = new ObservableGeneralInformationDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(TYPE, type);
        bundle.putString(TITLE, title);
        bundle.putString(MESSAGE, message);
        observableGeneralInformationDialogFragment.setArguments(bundle);
        return observableGeneralInformationDialogFragment;
    }

    /**
     * Adds the positive label, which fits ACCEPT and ACCEPT_WITH_EVENT.
     */
    public static ObservableGeneralInformationDialogFragment newInstance(int type, String title, String message, String positive) {
        ObservableGeneralInformationDialogFragment observableGeneralInformationDialogFragment = new ObservableGeneralInformationDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(TYPE, type);
        bundle.putString(TITLE, title);
        bundle.putString(MESSAGE, message);
        bundle.putString(POSITIVE, positive);
        observableGeneralInformationDialogFragment.setArguments(bundle);
        return observableGeneralInformationDialogFragment;
    }

    /**
     * Adds the negative label for ACCEPT_AND_CANCEL or THREE_OPTIONS.
     */
    public static ObservableGeneralInformationDialogFragment newInstance(int type, String title, String message, String positive, String negative) {
        ObservableGeneralInformationDialogFragment observableGeneralInformationDialogFragment = new ObservableGeneralInformationDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(TYPE, type);
        bundle.putString(TITLE, title);
        bundle.putString(MESSAGE, message);
        bundle.putString(POSITIVE, positive);
        bundle.putString(NEGATIVE, negative);
        observableGeneralInformationDialogFragment.setArguments(bundle);
        return observableGeneralInformationDialogFragment;
    }

    /**
     * Full set of labels, read only when the type is FOUR_OPTIONS.
     */
    public static ObservableGeneralInformationDialogFragment newInstance(int type, String title, String message, String positive, String negative, String extraOption) {
        ObservableGeneralInformationDialogFragment observableGeneralInformationDialogFragment = new ObservableGeneralInformationDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(TYPE, type);
        bundle.putString(TITLE, title);
        bundle.putString(MESSAGE, message);
        bundle.putString(POSITIVE, positive);
        bundle.putString(NEGATIVE, negative);
        bundle.putString(EXTRA_OPTION, extraOption);
        observableGeneralInformationDialogFragment.setArguments(bundle);
        return observableGeneralInformationDialogFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        type = getArguments().getInt(TYPE);
        title = getArguments().getString(TITLE);
        message = getArguments().getString(MESSAGE);
        positive = getArguments().getString(POSITIVE);
        // Labels are read only when the type uses them. For example, newInstance(ACCEPT, t, m,
        // "OK", "No") leaves negative null, and no negative button is shown.
        if (type == ACCEPT_AND_CANCEL || type == THREE_OPTIONS || type == FOUR_OPTIONS) {
            negative = getArguments().getString(NEGATIVE);
            if (type == FOUR_OPTIONS) {
                extraOption = getArguments().getString(EXTRA_OPTION);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.OnTrackTransparentDialogTheme);

        LayoutInflater vi = getActivity().getLayoutInflater();
        View v = vi.inflate(R.layout.dialog_fragment_general_information, null);
        builder.setView(v);

        TextView tvTitle = (TextView) v.findViewById(R.id.tv_title);
        TextView tvMessage = (TextView) v.findViewById(R.id.tv_message);
        tvPositive = (TextView) v.findViewById(R.id.tv_positive);
        tvNegative = (TextView) v.findViewById(R.id.tv_negative);
        tvExtraOption = (TextView) v.findViewById(R.id.tv_extra_option);
        tvCancel = (TextView) v.findViewById(R.id.tv_cancel);

        tvTitle.setText(title);
        tvMessage.setText(message);
        tvPositive.setText(positive);
        // The tag, not the view id, is what onClick dispatches on.
        tvPositive.setTag(POSITIVE);
        tvPositive.setOnClickListener(this);

        // Only the negative view is hidden explicitly, in the last branch; the starting visibility
        // of cancel and the extra option comes from the layout.
        if (type == NO_OPTION) {
            tvPositive.setVisibility(View.GONE);
        } else if (type == ACCEPT_AND_CANCEL || type == THREE_OPTIONS || type == FOUR_OPTIONS) {
            tvNegative.setVisibility(View.VISIBLE);
            tvNegative.setText(negative);
            tvNegative.setTag(NEGATIVE);
            tvNegative.setOnClickListener(this);
            if (type == THREE_OPTIONS || type == FOUR_OPTIONS) {
                tvCancel.setVisibility(View.VISIBLE);
                tvCancel.setTag(CANCEL);
                tvCancel.setOnClickListener(this);
                if (type == FOUR_OPTIONS) {
                    tvExtraOption.setVisibility(View.VISIBLE);
                    tvExtraOption.setText(extraOption);
                    tvExtraOption.setTag(EXTRA_OPTION);
                    tvExtraOption.setOnClickListener(this);
                }
            }
        } else {
            tvNegative.setVisibility(View.GONE);
        }

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        Window window = getDialog().getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.dimAmount = .6f;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(layoutParams);
    }

    @Override
    public void onClick(View v) {
        String tag = v.getTag().toString();
        if (tag.equals(POSITIVE)) {
            // The button is highlighted first, and the notification is posted 250 ms later on the
            // main thread's handler, so the dismiss at the end of onClick happens before observers
            // hear of the press.
            tvPositive.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blue_ontrack));
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // For ACCEPT, a positive press only dismisses the dialog.
                    if (type == ACCEPT_WITH_EVENT || type == ACCEPT_AND_CANCEL || type == THREE_OPTIONS || type == FOUR_OPTIONS) {
                        metaOkObservable.notifyObservers();
                    }
                }
            }, 250);
        } else if (tag.equals(NEGATIVE)) {
            tvNegative.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blue_ontrack));
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // No negative button is wired for ACCEPT_WITH_EVENT, so in practice this fires
                    // for the three types that show one.
                    if (type == ACCEPT_WITH_EVENT || type == ACCEPT_AND_CANCEL || type == THREE_OPTIONS || type == FOUR_OPTIONS) {
                        metaCancelObservable.notifyObservers();
                    }
                }
            }, 250);
        } else if (tag.equals(EXTRA_OPTION)) {
            tvExtraOption.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blue_ontrack));
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (type == ACCEPT_WITH_EVENT || type == ACCEPT_AND_CANCEL || type == THREE_OPTIONS) {
                    } else if (type == FOUR_OPTIONS) {
                    }
                }
            }, 250);
        } else if (tag.equals(CANCEL)) {
            tvCancel.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blue_ontrack));
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Cancel notifies the same observable as the negative button, with no type
                    // check, so cancel observers cannot tell the two presses apart.
                    metaCancelObservable.notifyObservers();
                }
            }, 250);
        }

        // Runs for every tag right away, ahead of the 250 ms callbacks posted above.
        getDialog().dismiss();
    }

    @Override
    public void onOkResult(Observer observer) {
        // Adds an observer that is told about positive presses for every type except ACCEPT.
        metaOkObservable.addObserver(observer);
    }

    @Override
    public void onCancelResult(Observer observer) {
        // Adds an observer that is told about negative and cancel presses.
        metaCancelObservable.addObserver(observer);
    }
}
