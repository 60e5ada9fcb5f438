/*
 * Shows a dialog with a title, an optional message and one confirm button, built from a layout and
 * view ids that the caller supplies. One of four newInstance overloads fills the fields.
 * onCreateDialog then inflates the layout, binds the texts, typefaces and click handlers, and can
 * insert a custom view into a scrolling container. onSaveInstanceState and the restore branch in
 * onCreateDialog share the "oneOption." keys. onStart sizes and dims the window once the dialog
 * exists, and a button press goes through buttonClick, which notifies the listener and then
 * dismisses through Dialogs.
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
 * Values live in fields set by newInstance, not in the arguments Bundle. The texts and ids are
 * saved with the instance state, so a copy that the system recreates shows the same dialog; its
 * typefaces, custom view and listener are not kept.
 */
public class OneOptionDialogFragment extends DialogFragment {

    // region Variables
    private OneOptionButtonListener oneOptionButtonListener;
    private String title;
    private String message;
    private String buttonText;
    /**
     * Every factory sets this layout resource, so a value of 0 in onCreateDialog means the
     * instance was not filled by newInstance. That is the signal to read the fields back from the
     * saved state.
     */
    private int layout;
    /**
     * Overloads that take no close id leave this at 0; the icon is then skipped in onCreateDialog
     * when the lookup finds no matching view.
     */
    private int ivCloseId;
    private int tvTitleId;
    private int tvMessageId;
    private int bConfirmId;
    /**
     * These two ids are used only when a custom view is set, and they are not saved. After
     * recreation the custom view is null, so the block that reads them is skipped.
     */
    private int svScrollId;
    private int llContainerId;
    private Typeface titleTypeface;
    private Typeface messageTypeface;
    private Typeface confirmTypeface;
    private View view;
    // endregion

    // region Interface
    public interface OneOptionButtonListener {
        /**
         * Called once per press of the confirm button, before the dialog is dismissed.
         */
        void onDialogButtonClick();
    }
    // endregion

    // region NewInstanceWithCustomView
    public static OneOptionDialogFragment newInstance(String title, String message, String buttonText,
                                                      int layout, int tvTitleId, int tvMessageId, int bConfirmId,
                                                      int svScrollId, int llContainerId, Typeface titleTypeface,
                                                      Typeface messageTypeface, Typeface confirmTypeface,
                                                      View view, OneOptionButtonListener oneOptionButtonListener) {
        // Custom-view factory without a close icon, so ivCloseId stays 0.
        OneOptionDialogFragment oneOptionDialogFragment = new OneOptionDialogFragment();
        oneOptionDialogFragment.title = title;
        oneOptionDialogFragment.message = message;
        oneOptionDialogFragment.buttonText = buttonText;
        oneOptionDialogFragment.layout = layout;
        oneOptionDialogFragment.tvTitleId = tvTitleId;
        oneOptionDialogFragment.tvMessageId = tvMessageId;
        oneOptionDialogFragment.bConfirmId = bConfirmId;
        oneOptionDialogFragment.svScrollId = svScrollId;
        oneOptionDialogFragment.llContainerId = llContainerId;
        oneOptionDialogFragment.titleTypeface = titleTypeface;
        oneOptionDialogFragment.messageTypeface = messageTypeface;
        oneOptionDialogFragment.confirmTypeface = confirmTypeface;
        oneOptionDialogFragment.view = view;
        oneOptionDialogFragment.oneOptionButtonListener = oneOptionButtonListener;
        return oneOptionDialogFragment;
    }

    /**
     * Like the factory above, but it also binds a close icon. Pressing that icon dismisses the
     * dialog without calling the listener.
     */
    public static OneOptionDialogFragment newInstance(String title, String message, String buttonText,
                                                      int layout, int ivCloseId, int tvTitleId, int tvMessageId,
                                                      int bConfirmId, int svScrollId, int llContainerId, Typeface titleTypeface,
                                                      Typeface messageTypeface, Typeface confirmTypeface,
                                                      View view, OneOptionButtonListener oneOptionButtonListener) {
        OneOptionDialogFragment oneOptionDialogFragment = new OneOptionDialogFragment();
        oneOptionDialogFragment.title = title;
        oneOptionDialogFragment.message = message;
        oneOptionDialogFragment.buttonText = buttonText;
        oneOptionDialogFragment.layout = layout;
        oneOptionDialogFragment.ivCloseId = ivCloseId;
        oneOptionDialogFragment.tvTitleId = tvTitleId;
        oneOptionDialogFragment.tvMessageId = tvMessageId;
        oneOptionDialogFragment.bConfirmId = bConfirmId;
        oneOptionDialogFragment.svScrollId = svScrollId;
        oneOptionDialogFragment.llContainerId = llContainerId;
        oneOptionDialogFragment.titleTypeface = titleTypeface;
        oneOptionDialogFragment.messageTypeface = messageTypeface;
        oneOptionDialogFragment.confirmTypeface = confirmTypeface;
        oneOptionDialogFragment.view = view;
        oneOptionDialogFragment.oneOptionButtonListener = oneOptionButtonListener;
        return oneOptionDialogFragment;
    }
    // endregion

    // region NewInstanceWithoutCustomView
    public static OneOptionDialogFragment newInstance(String title, String message, String buttonText,
                                                      int layout, int tvTitleId, int tvMessageId, int bConfirmId,
                                                      Typeface titleTypeface, Typeface messageTypeface,
                                                      Typeface confirmTypeface, OneOptionButtonListener oneOptionButtonListener) {
        // With no custom view, view stays null and the scroll and container ids stay 0, so
        // onCreateDialog never looks them up.
        OneOptionDialogFragment oneOptionDialogFragment = new OneOptionDialogFragment();
        oneOptionDialogFragment.title = title;
        oneOptionDialogFragment.message = message;
        oneOptionDialogFragment.buttonText = buttonText;
        oneOptionDialogFragment.layout = layout;
        oneOptionDialogFragment.tvTitleId = tvTitleId;
        oneOptionDialogFragment.tvMessageId = tvMessageId;
        oneOptionDialogFragment.bConfirmId = bConfirmId;
        oneOptionDialogFragment.titleTypeface = titleTypeface;
        oneOptionDialogFragment.messageTypeface = messageTypeface;
        oneOptionDialogFragment.confirmTypeface = confirmTypeface;
        oneOptionDialogFragment.oneOptionButtonListener = oneOptionButtonListener;
        return oneOptionDialogFragment;
    }

    public static OneOptionDialogFragment newInstance(String title, String message, String buttonText,
                                                      int layout, int ivCloseId, int tvTitleId, int tvMessageId,
                                                      int bConfirmId, Typeface titleTypeface, Typeface messageTypeface,
                                                      Typeface confirmTypeface, OneOptionButtonListener oneOptionButtonListener) {
        OneOptionDialogFragment oneOptionDialogFragment = new OneOptionDialogFragment();
        oneOptionDialogFragment.title = title;
        oneOptionDialogFragment.message = message;
        oneOptionDialogFragment.buttonText = buttonText;
        oneOptionDialogFragment.layout = layout;
        oneOptionDialogFragment.ivCloseId = ivCloseId;
        oneOptionDialogFragment.tvTitleId = tvTitleId;
        oneOptionDialogFragment.tvMessageId = tvMessageId;
        oneOptionDialogFragment.bConfirmId = bConfirmId;
        oneOptionDialogFragment.titleTypeface = titleTypeface;
        oneOptionDialogFragment.messageTypeface = messageTypeface;
        oneOptionDialogFragment.confirmTypeface = confirmTypeface;
        oneOptionDialogFragment.oneOptionButtonListener = oneOptionButtonListener;
        return oneOptionDialogFragment;
    }
    // endregion

    // region Dialogs
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restores only when layout is still 0, which means this instance did not get its fields
        // from a factory. Typefaces, the listener and the custom view have no saved copy and stay
        // null, so default fonts are used and a press only dismisses.
        if (savedInstanceState != null && layout == 0) {
            title = savedInstanceState.getString("oneOption.title");
            message = savedInstanceState.getString("oneOption.message");
            buttonText = savedInstanceState.getString("oneOption.buttonText");
            layout = savedInstanceState.getInt("oneOption.layout");
            ivCloseId = savedInstanceState.getInt("oneOption.ivCloseId");
            tvTitleId = savedInstanceState.getInt("oneOption.tvTitleId");
            tvMessageId = savedInstanceState.getInt("oneOption.tvMessageId");
            bConfirmId = savedInstanceState.getInt("oneOption.bConfirmId");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.OnTrackTransparentDialogTheme);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The view is inflated with no parent because the builder attaches it. The layout must
        // contain the title, message and button ids, since those lookups below are dereferenced
        // without null checks.
        View view = inflater.inflate(layout, null);
        builder.setView(view);

        // ImageView
        ImageView imageView = (ImageView) view.findViewById(ivCloseId);
        // A null result, as when no view carries ivCloseId, just leaves the close-icon step out.
        if (imageView != null) {
            imageView.setOnClickListener(v -> Dialogs.dismissDialog(getActivity(), this));
        }

        // TextViews
        TextView tvTitle = view.findViewById(tvTitleId);
        tvTitle.setText(title);
        if (titleTypeface != null)
            tvTitle.setTypeface(titleTypeface);

        TextView tvMessage = view.findViewById(tvMessageId);
        // A null message hides the message view, so a title-only dialog keeps no empty text area.
        // The typeface below is still applied to the hidden view.
        if (message != null)
            tvMessage.setText(message);
        else
            tvMessage.setVisibility(View.GONE);
        if (messageTypeface != null)
            tvMessage.setTypeface(messageTypeface);

        // Buttons
        Button button = (Button) view.findViewById(bConfirmId);
        button.setText(buttonText);
        // The click routes through buttonClick, so the listener is notified before the dialog is
        // dismissed.
        button.setOnClickListener(v -> buttonClick());
        if (confirmTypeface != null)
            button.setTypeface(confirmTypeface);

        // Scrollview
        if (this.view != null) {
            // Here this.view is the caller's custom view and view is the inflated layout. The
            // custom view must not already have a parent, because addView rejects a child that
            // belongs to another layout.
            ScrollView sc = (ScrollView) view.findViewById(svScrollId);
            LinearLayout ll = (LinearLayout) view.findViewById(llContainerId);
            ll.addView(this.view);

            // The Handler posts to the thread running onCreateDialog. The 100 ms delay makes the
            // scroll reset to the top run after this method has returned and the dialog has been
            // shown, not while its content is still being built.
            final Handler h = new Handler();
            h.postDelayed(() -> sc.scrollTo(0, 0), 100);
        }

        return builder.create();
    }
    // endregion

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreateDialog. A fragment that was itself
        // restored saves the values it restored.
        outState.putString("oneOption.title", title);
        outState.putString("oneOption.message", message);
        outState.putString("oneOption.buttonText", buttonText);
        outState.putInt("oneOption.layout", layout);
        outState.putInt("oneOption.ivCloseId", ivCloseId);
        outState.putInt("oneOption.tvTitleId", tvTitleId);
        outState.putInt("oneOption.tvMessageId", tvMessageId);
        outState.putInt("oneOption.bConfirmId", bConfirmId);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is non-null here because onCreateDialog has already run. The attribute
        // object is changed and then passed to setAttributes, so the window applies the dim and
        // width together.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.dimAmount = 0.6f;
        wlp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // The width is 95% of the display width in pixels, truncated by the cast. For example,
        // 1080 px gives 1026 px and 1081 px gives 1026.95, which becomes 1026.
        wlp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.95);
        window.setAttributes(wlp);
        // With ADJUST_RESIZE the window is resized when the soft keyboard opens, rather than being
        // left as it was.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    // region Listeners
    public void buttonClick() {
        // The listener may be null, as after recreation, and then the press only closes the
        // dialog.
        if (oneOptionButtonListener != null)
            oneOptionButtonListener.onDialogButtonClick();
        Dialogs.dismissDialog(getActivity(), this);
    }
    // endregion
}
