/*
 * Shows a themed message dialog with up to four text buttons, or no positive button at all, chosen
 * by an integer type, and reports taps to a Dialogs.DialogActionButtonListener. A newInstance
 * overload packs the type, title, message and button labels into the arguments Bundle and keeps
 * the listener in a field. onAttach unpacks the Bundle and onCreateDialog shows the matching
 * buttons. onClick highlights the tapped button, dismisses the dialog and forwards the choice
 * after a 250 ms delay. Types ACCEPT and NO_OPTION never reach the listener.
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
import co.pellavio.ontracktrackables.util.Dialogs;

public class GeneralInformationDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Dialog types: ACCEPT and ACCEPT_WITH_EVENT show only the positive button, ACCEPT_AND_CANCEL
     * adds the negative one, THREE_OPTIONS also adds the cancel button, FOUR_OPTIONS also adds the
     * extra option, and NO_OPTION hides the positive button.
     */
    public static final int ACCEPT = 0;
    public static final int ACCEPT_WITH_EVENT = 1;
    public static final int ACCEPT_AND_CANCEL = 2;
    public static final int THREE_OPTIONS = 3;
    public static final int FOUR_OPTIONS = 4;
    public static final int NO_OPTION = 5;
    /**
     * Bundle keys for the newInstance arguments. POSITIVE, NEGATIVE, CANCEL and EXTRA_OPTION also
     * serve as view tags that onClick matches against.
     */
    public static final String TYPE = "TYPE";
    public static final String TITLE = "TITLE";
    public static final String MESSAGE = "MESSAGE";
    public static final String POSITIVE = "POSITIVE";
    public static final String NEGATIVE = "NEGATIVE";
    public static final String CANCEL = "CANCEL";
    public static final String EXTRA_OPTION = "EXTRA_OPTION";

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
     * Held in a field rather than the arguments Bundle, so only the instance built by newInstance
     * has it. The delayed callbacks check it for null.
     */
    private Dialogs.DialogActionButtonListener listener;

    /**
     * Stores only the title and message, so positive reads back as null and the positive button
     * gets no label from the Bundle.
     */
    public static GeneralInformationDialogFragment newInstance(int type, String title, String message, final Dialogs.DialogActionButtonListener listener) {
        GeneralInformationDialogFragment fragment = new GeneralInformationDialogFragment();
        Bundle args = new Bundle();
        args.putInt(TYPE, type);
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    public static GeneralInformationDialogFragment newInstance(int type, String title, String message, String positive, final Dialogs.DialogActionButtonListener listener) {
        GeneralInformationDialogFragment fragment = new GeneralInformationDialogFragment();
        Bundle args = new Bundle();
        args.putInt(TYPE, type);
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putString(POSITIVE, positive);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    /**
     * Meant for ACCEPT_AND_CANCEL or THREE_OPTIONS. onAttach reads NEGATIVE back only for those
     * types and FOUR_OPTIONS.
     */
    public static GeneralInformationDialogFragment newInstance(int type, String title, String message, String positive, String negative, final Dialogs.DialogActionButtonListener listener) {
        GeneralInformationDialogFragment fragment = new GeneralInformationDialogFragment();
        Bundle args = new Bundle();
        args.putInt(TYPE, type);
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putString(POSITIVE, positive);
        args.putString(NEGATIVE, negative);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    /**
     * The only overload that stores EXTRA_OPTION, which onAttach reads back only for FOUR_OPTIONS.
     */
    public static GeneralInformationDialogFragment newInstance(int type, String title, String message, String positive, String negative, String extraOption, final Dialogs.DialogActionButtonListener listener) {
        GeneralInformationDialogFragment fragment = new GeneralInformationDialogFragment();
        Bundle args = new Bundle();
        args.putInt(TYPE, type);
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putString(POSITIVE, positive);
        args.putString(NEGATIVE, negative);
        args.putString(EXTRA_OPTION, extraOption);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Runs before onCreateDialog, so these fields are ready when the views are filled. Labels
        // a type does not use stay null even if they were passed; for example, a NEGATIVE label
        // passed with type ACCEPT is ignored.
        type = getArguments().getInt(TYPE);
        title = getArguments().getString(TITLE);
        message = getArguments().getString(MESSAGE);
        positive = getArguments().getString(POSITIVE);

        if (type == ACCEPT_AND_CANCEL || type == THREE_OPTIONS || type == FOUR_OPTIONS) {
            negative = getArguments().getString(NEGATIVE);

            if (type == FOUR_OPTIONS)
                extraOption = getArguments().getString(EXTRA_OPTION);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.OnTrackTransparentDialogTheme);
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View v = inflater.inflate(R.layout.dialog_fragment_general_information, null);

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

        tvPositive.setTag(POSITIVE);
        tvPositive.setOnClickListener(this);

        // NO_OPTION hides the positive button. Every other type falls into the else-if or the
        // final else, and the final else hides the negative button for ACCEPT and
        // ACCEPT_WITH_EVENT.
        if (type == NO_OPTION)
            tvPositive.setVisibility(View.GONE);
        else if (type == ACCEPT_AND_CANCEL || type == THREE_OPTIONS || type == FOUR_OPTIONS) {
            tvNegative.setVisibility(View.VISIBLE);
            tvNegative.setText(negative);

            tvNegative.setTag(NEGATIVE);
            tvNegative.setOnClickListener(this);

            if (type == THREE_OPTIONS || type == FOUR_OPTIONS) {
                // The cancel button keeps the layout's own text. Only its visibility, tag and
                // click handler are set here.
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
        } else
            tvNegative.setVisibility(View.GONE);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Dims the screen behind the dialog to 60 percent once the dialog window exists.
        Window dialogWindow = getDialog().getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.dimAmount = 0.6f;
        lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        dialogWindow.setAttributes(lp);
    }

    @Override
    public void onClick(View v) {
        String tag = v.getTag().toString();

        if (tag.equals(POSITIVE)) {
            // The tapped button turns blue, and the listener call is posted 250 ms later on a
            // Handler bound to the UI thread that runs onClick.
            tvPositive.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blue_ontrack));

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Only types that offer a choice forward it. With ACCEPT, tapping the button
                    // just closes the dialog.
                    if ((type == ACCEPT_WITH_EVENT || type == ACCEPT_AND_CANCEL || type == THREE_OPTIONS || type == FOUR_OPTIONS) && listener != null)
                        listener.onDialogButtonClick(Dialogs.DialogActionButtonListener.POSITIVE);
                }
            }, 250);
        } else if (tag.equals(NEGATIVE)) {
            tvNegative.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blue_ontrack));

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if ((type == ACCEPT_WITH_EVENT || type == ACCEPT_AND_CANCEL || type == THREE_OPTIONS || type == FOUR_OPTIONS) && listener != null)
                        listener.onDialogButtonClick(Dialogs.DialogActionButtonListener.NEGATIVE);
                }
            }, 250);
        } else if (tag.equals(EXTRA_OPTION)) {
            tvExtraOption.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blue_ontrack));

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if ((type == ACCEPT_WITH_EVENT || type == ACCEPT_AND_CANCEL || type == THREE_OPTIONS || type == FOUR_OPTIONS) && listener != null)
                        listener.onDialogButtonClick(Dialogs.DialogActionButtonListener.EXTRA_OPTION);
                }
            }, 250);
        } else if(tag.equals(CANCEL)){
            // Cancel is highlighted like the other buttons, but nothing is forwarded to the
            // listener.
            tvCancel.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blue_ontrack));

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                }
            }, 250);
        }

        // Runs for every tag right after posting, so the dialog is already gone when the delayed
        // listener call fires.
        getDialog().dismiss();
    }
}
