/*
 * Shows a dialog with a title, an optional message and two buttons, and reports which button was
 * pressed as a boolean. Four newInstance overloads, with or without a close icon and with or
 * without a custom view, fill the fields. onCreateDialog then inflates the caller's layout and
 * wires each view by its id. Texts and ids round-trip through onSaveInstanceState under
 * "twoOptions." keys and are read back only when layout is 0. onStart adjusts the window after
 * creation, and both buttons end in buttonClick, which calls the listener and then dismisses
 * through Dialogs.
 */
package global.ontrack.utilsmodule.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import global.ontrack.utilsmodule.Dialogs;
import global.ontrack.utilsmodule.R;

/**
 * Built to ease the construction of dialogs with a title, a message and two
 * buttons.
 */
@SuppressWarnings("unused")
public class TwoOptionsDialogFragment extends DialogFragment {

	// region Variables
	private TwoOptionsButtonListener twoOptionsButtonListener;
	/**
	 * Values are held in these fields, not in the arguments Bundle. Texts and ids are kept in the
	 * saved state, so a copy recreated by the system has a null listener, typefaces and custom view.
	 */
	private String title;
	private String message;
	private String firstOptionText;
	private String secondOptionText;
	/**
	 * This layout resource is non-zero after any factory, so a 0 in onCreateDialog marks an
	 * instance that must be restored from the saved Bundle.
	 */
	private int layout;
    /**
     * This id is 0 in the factories without a close icon; the icon step is then skipped when no
     * view matches the id.
     */
    private int ivCloseId;
	private int tvTitleId;
	private int tvMessageId;
	private int bFirstOptionId;
	private int bSecondOptionId;
    /**
     * These ids are used only when view is non-null. They are left out of the saved state, and
     * that stays consistent because view is never restored.
     */
    private int svScrollId;
    private int llContainerId;
    private Typeface titleTypeface;
    private Typeface messageTypeface;
    private Typeface firstOptionTypeface;
    private Typeface secondOptionTypeface;
	/**
	 * This is the caller's custom view, added to the container in onCreateDialog; it is not saved,
	 * so a recreated dialog has no custom content.
	 */
	private View view;
	// endregion

	// region Interface
	public interface TwoOptionsButtonListener {
		/**
		 * isFirstOption is true for the button found by bFirstOptionId and false for the one found
		 * by bSecondOptionId. The close icon makes no callback.
		 */
		void onDialogButtonClick(boolean isFirstOption);
	}
	// endregion

    // region NewInstancesWithCustomView
    public static TwoOptionsDialogFragment newInstance(String title, String message, String firstOptionText,
													   String secondOptionText, int layout,
                                                       int tvTitleId, int tvMessageId, int bFirstOptionId,
                                                       int bSecondOptionId, int svScrollId, int llContainerId,
                                                       Typeface titleTypeface, Typeface messageTypeface,
                                                       Typeface fistOptionTypeface, Typeface secondOptionTypeface,
													   View view, TwoOptionsButtonListener twoOptionsButtonListener) {
		// The fistOptionTypeface argument is stored in firstOptionTypeface. ivCloseId keeps its
		// default of 0 in this overload.
		TwoOptionsDialogFragment dialogFragment = new TwoOptionsDialogFragment();
		dialogFragment.title = title;
		dialogFragment.message = message;
		dialogFragment.firstOptionText = firstOptionText;
		dialogFragment.secondOptionText = secondOptionText;
		dialogFragment.layout = layout;
		dialogFragment.tvTitleId = tvTitleId;
		dialogFragment.tvMessageId = tvMessageId;
		dialogFragment.bFirstOptionId = bFirstOptionId;
		dialogFragment.bSecondOptionId = bSecondOptionId;
        dialogFragment.svScrollId = svScrollId;
        dialogFragment.llContainerId = llContainerId;
        dialogFragment.titleTypeface = titleTypeface;
        dialogFragment.messageTypeface = messageTypeface;
        dialogFragment.firstOptionTypeface = fistOptionTypeface;
        dialogFragment.secondOptionTypeface = secondOptionTypeface;
		dialogFragment.view = view;
		dialogFragment.twoOptionsButtonListener = twoOptionsButtonListener;
		return dialogFragment;
	}

    /**
     * Same as the factory above, with a close icon whose press dismisses the dialog without
     * notifying the listener.
     */
    public static TwoOptionsDialogFragment newInstance(String title, String message, String firstOptionText,
                                                       String secondOptionText, int layout,
                                                       int ivCloseId, int tvTitleId, int tvMessageId, int bFirstOptionId,
                                                       int bSecondOptionId, int svScrollId, int llContainerId,
                                                       Typeface titleTypeface, Typeface messageTypeface,
                                                       Typeface fistOptionTypeface, Typeface secondOptionTypeface,
                                                       View view, TwoOptionsButtonListener twoOptionsButtonListener) {
        TwoOptionsDialogFragment dialogFragment = new TwoOptionsDialogFragment();
        dialogFragment.title = title;
        dialogFragment.message = message;
        dialogFragment.firstOptionText = firstOptionText;
        dialogFragment.secondOptionText = secondOptionText;
        dialogFragment.layout = layout;
        dialogFragment.ivCloseId = ivCloseId;
        dialogFragment.tvTitleId = tvTitleId;
        dialogFragment.tvMessageId = tvMessageId;
        dialogFragment.bFirstOptionId = bFirstOptionId;
        dialogFragment.bSecondOptionId = bSecondOptionId;
        dialogFragment.svScrollId = svScrollId;
        dialogFragment.llContainerId = llContainerId;
        dialogFragment.titleTypeface = titleTypeface;
        dialogFragment.messageTypeface = messageTypeface;
        dialogFragment.firstOptionTypeface = fistOptionTypeface;
        dialogFragment.secondOptionTypeface = secondOptionTypeface;
        dialogFragment.view = view;
        dialogFragment.twoOptionsButtonListener = twoOptionsButtonListener;
        return dialogFragment;
    }
    // endregion

    // region NewInstancesWithoutCustomView
    public static TwoOptionsDialogFragment newInstance(String title, String message, String firstOptionText,
                                                       String secondOptionText, int layout,
                                                       int tvTitleId, int tvMessageId, int bFirstOptionId,
                                                       int bSecondOptionId, Typeface titleTypeface, Typeface messageTypeface,
                                                       Typeface fistOptionTypeface, Typeface secondOptionTypeface,
													   TwoOptionsButtonListener twoOptionsButtonListener) {
		// No custom view is given, so view stays null and svScrollId and llContainerId stay 0.
		// onCreateDialog skips the scroll block entirely.
		TwoOptionsDialogFragment dialogFragment = new TwoOptionsDialogFragment();
		dialogFragment.title = title;
		dialogFragment.message = message;
		dialogFragment.firstOptionText = firstOptionText;
		dialogFragment.secondOptionText = secondOptionText;
		dialogFragment.layout = layout;
		dialogFragment.tvTitleId = tvTitleId;
		dialogFragment.tvMessageId = tvMessageId;
		dialogFragment.bFirstOptionId = bFirstOptionId;
		dialogFragment.bSecondOptionId = bSecondOptionId;
        dialogFragment.titleTypeface = titleTypeface;
        dialogFragment.messageTypeface = messageTypeface;
        dialogFragment.firstOptionTypeface = fistOptionTypeface;
        dialogFragment.secondOptionTypeface = secondOptionTypeface;
		dialogFragment.twoOptionsButtonListener = twoOptionsButtonListener;
		return dialogFragment;
	}

    public static TwoOptionsDialogFragment newInstance(String title, String message, String firstOptionText,
                                                       String secondOptionText, int layout,
                                                       int ivCloseId, int tvTitleId, int tvMessageId, int bFirstOptionId,
                                                       int bSecondOptionId, Typeface titleTypeface, Typeface messageTypeface,
                                                       Typeface fistOptionTypeface, Typeface secondOptionTypeface,
                                                       TwoOptionsButtonListener twoOptionsButtonListener) {
        // Close-icon variant of the factory without a custom view.
        TwoOptionsDialogFragment dialogFragment = new TwoOptionsDialogFragment();
        dialogFragment.title = title;
        dialogFragment.message = message;
        dialogFragment.firstOptionText = firstOptionText;
        dialogFragment.secondOptionText = secondOptionText;
        dialogFragment.layout = layout;
        dialogFragment.ivCloseId = ivCloseId;
        dialogFragment.tvTitleId = tvTitleId;
        dialogFragment.tvMessageId = tvMessageId;
        dialogFragment.bFirstOptionId = bFirstOptionId;
        dialogFragment.bSecondOptionId = bSecondOptionId;
        dialogFragment.titleTypeface = titleTypeface;
        dialogFragment.messageTypeface = messageTypeface;
        dialogFragment.firstOptionTypeface = fistOptionTypeface;
        dialogFragment.secondOptionTypeface = secondOptionTypeface;
        dialogFragment.twoOptionsButtonListener = twoOptionsButtonListener;
        return dialogFragment;
    }
    // endregion

    // region Dialogs
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Reads the saved values only if no factory filled this instance. The listener, typefaces
		// and custom view stay null afterwards, so presses dismiss without a callback and default
		// fonts are shown.
		if (savedInstanceState != null && layout == 0) {
			title = savedInstanceState.getString("twoOptions.title");
			message = savedInstanceState.getString("twoOptions.message");
			firstOptionText = savedInstanceState.getString("twoOptions.firstOptionText");
			secondOptionText = savedInstanceState.getString("twoOptions.secondOptionText");
			layout = savedInstanceState.getInt("twoOptions.layout");
			ivCloseId = savedInstanceState.getInt("twoOptions.ivCloseId");
			tvTitleId = savedInstanceState.getInt("twoOptions.tvTitleId");
			tvMessageId = savedInstanceState.getInt("twoOptions.tvMessageId");
			bFirstOptionId = savedInstanceState.getInt("twoOptions.bFirstOptionId");
			bSecondOptionId = savedInstanceState.getInt("twoOptions.bSecondOptionId");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.OnTrackTransparentDialogTheme);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// The layout must be a valid resource that holds the title, message and both button ids.
		// Those views are used below without null checks.
		View view = inflater.inflate(layout, null);
		builder.setView(view);

        // ImageView
        ImageView imageView = (ImageView) view.findViewById(ivCloseId);
        // When the layout has no view with ivCloseId, this is null and no close handler is set.
        if (imageView != null) {
            imageView.setOnClickListener(v -> Dialogs.dismissDialog(getActivity(), this));
        }

        // TextViews
        TextView tvTitle = view.findViewById(tvTitleId);
        tvTitle.setText(title);
        if (titleTypeface != null)
            tvTitle.setTypeface(titleTypeface);

        TextView tvMessage = view.findViewById(tvMessageId);
        // With a null message the view is hidden with GONE, so the title and buttons close up
        // around it.
        if (message != null)
            tvMessage.setText(message);
        else
            tvMessage.setVisibility(View.GONE);
        if (messageTypeface != null)
            tvMessage.setTypeface(messageTypeface);

        // Buttons
        Button button1 = (Button) view.findViewById(bFirstOptionId);
		button1.setText(firstOptionText);
		// The first button reports true. Its text comes from firstOptionText.
		button1.setOnClickListener(v -> buttonClick(true));
        if (firstOptionTypeface != null)
		    button1.setTypeface(firstOptionTypeface);


		Button button2 = (Button) view.findViewById(bSecondOptionId);
		button2.setText(secondOptionText);
		// The second button reports false, which lets one listener tell the two choices apart.
		button2.setOnClickListener(v -> buttonClick(false));
        if (secondOptionTypeface != null)
            button2.setTypeface(secondOptionTypeface);

        // Scrollview
        if (this.view != null) {
            // The local view is the inflated layout, while this.view is the caller's content. That
            // content is appended to the container found by llContainerId and must have no parent
            // yet, since addView refuses a child attached elsewhere.
            ScrollView sc = (ScrollView) view.findViewById(svScrollId);
            LinearLayout ll = (LinearLayout) view.findViewById(llContainerId);
            ll.addView(this.view);

            // The scroll to 0,0 is posted 100 ms later on this thread's Handler. It therefore runs
            // after onCreateDialog returns and the dialog is up, leaving the container at its top.
            final Handler h = new Handler();
            h.postDelayed(() -> sc.scrollTo(0, 0), 100);
        }

		return builder.create();
	}
    // endregion

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The "twoOptions." prefix keeps these keys apart from the "oneOption." keys used by the
		// one-button dialog. Each key must match its read in onCreateDialog.
		outState.putString("twoOptions.title", title);
		outState.putString("twoOptions.message", message);
		outState.putString("twoOptions.firstOptionText", firstOptionText);
		outState.putString("twoOptions.secondOptionText", secondOptionText);
		outState.putInt("twoOptions.layout", layout);
		outState.putInt("twoOptions.ivCloseId", ivCloseId);
		outState.putInt("twoOptions.tvTitleId", tvTitleId);
		outState.putInt("twoOptions.tvMessageId", tvMessageId);
		outState.putInt("twoOptions.bFirstOptionId", bFirstOptionId);
		outState.putInt("twoOptions.bSecondOptionId", bSecondOptionId);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// getDialog() is non-null in onStart because the dialog was created in onCreateDialog. The
		// attribute changes take effect only when passed back through setAttributes.
		Window window = getDialog().getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.dimAmount = 0.6f;
		wlp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		// The width is 95% of the display width in pixels, truncated toward zero. For example, a
		// 720 px display gives 684 px and a 1440 px display gives 1368 px.
		wlp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.95);
		window.setAttributes(wlp);
		// ADJUST_RESIZE makes the window resize when the soft keyboard appears.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	// region Listeners
	public void buttonClick(boolean isFirstOption)
	{
		// The listener is notified first and then the dialog is dismissed. If the listener is
		// null, for instance after recreation, only the dismissal happens.
		if (twoOptionsButtonListener != null)
			twoOptionsButtonListener.onDialogButtonClick(isFirstOption);
		Dialogs.dismissDialog(getActivity(), this);
	}
	// endregion
}
