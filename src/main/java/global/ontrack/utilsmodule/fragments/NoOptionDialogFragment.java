/*
 * Shows a dialog with a title, an optional message, an optional close image and, optionally, a
 * caller-supplied View, all placed by view id in a caller-supplied layout. Both newInstance
 * methods only fill fields; the shorter one leaves the scroll and container ids at 0 and the extra
 * view null, so no content is inserted. onCreateDialog restores texts and ids from the bundle when
 * it has them, inflates the layout and wires the views, and onStart then dims and sizes the
 * window. Typefaces and the extra view are not written to the bundle.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import global.ontrack.utilsmodule.Dialogs;
import global.ontrack.utilsmodule.R;

public class NoOptionDialogFragment extends DialogFragment {
    private String title;
    private String message;
    private int layout;
    private int ivCloseId;
    private int tvTitleId;
    private int tvMessageId;
    private int svScrollId;
    private int llContainerId;
    private Typeface titleTypeface;
    private Typeface messageTypeface;
    /**
     * Extra content placed into the llContainerId container; it is attached as given, so it must
     * not already have a parent.
     */
    private View view;

    public static NoOptionDialogFragment newInstance(String title, String message, int layout, int ivCloseId, int tvTitleId, int tvMessageId,
                                                     Typeface titleTypeface, Typeface messageTypeface) {
        NoOptionDialogFragment dialogFragment = new NoOptionDialogFragment();
        dialogFragment.title = title;
        dialogFragment.message = message;
        dialogFragment.layout = layout;
        dialogFragment.ivCloseId = ivCloseId;
        dialogFragment.tvTitleId = tvTitleId;
        dialogFragment.tvMessageId = tvMessageId;
        dialogFragment.titleTypeface = titleTypeface;
        dialogFragment.messageTypeface = messageTypeface;
        return dialogFragment;
    }

    /**
     * Variant that also takes the scroll and container ids and the extra View to show below the
     * message.
     */
    public static NoOptionDialogFragment newInstance(String title, String message, int layout, int ivCloseId, int tvTitleId, int tvMessageId,
                                                     int svScrollId, int llContainerId, Typeface titleTypeface, Typeface messageTypeface, View view) {
        NoOptionDialogFragment dialogFragment = new NoOptionDialogFragment();
        dialogFragment.title = title;
        dialogFragment.message = message;
        dialogFragment.layout = layout;
        dialogFragment.ivCloseId = ivCloseId;
        dialogFragment.tvTitleId = tvTitleId;
        dialogFragment.tvMessageId = tvMessageId;
        dialogFragment.svScrollId = svScrollId;
        dialogFragment.llContainerId = llContainerId;
        dialogFragment.titleTypeface = titleTypeface;
        dialogFragment.messageTypeface = messageTypeface;
        dialogFragment.view = view;
        return dialogFragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys have no prefix; "layout" is always written and serves as the marker checked when
        // restoring.
        outState.putString("title", title);
        outState.putString("message", message);
        outState.putInt("layout", layout);
        outState.putInt("ivCloseId", ivCloseId);
        outState.putInt("tvTitleId", tvTitleId);
        outState.putInt("tvMessageId", tvMessageId);
        outState.putInt("svScrollId", svScrollId);
        outState.putInt("llContainerId", llContainerId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A bundle holding "layout" overrides the fields even when they are already set; the
        // typefaces are not restored, and the view field stays null on a recreated fragment.
        if (savedInstanceState != null && savedInstanceState.containsKey("layout")) {
            title = savedInstanceState.getString("title");
            message = savedInstanceState.getString("message");
            layout = savedInstanceState.getInt("layout");
            ivCloseId = savedInstanceState.getInt("ivCloseId");
            tvTitleId = savedInstanceState.getInt("tvTitleId");
            tvMessageId = savedInstanceState.getInt("tvMessageId");
            svScrollId = savedInstanceState.getInt("svScrollId");
            llContainerId = savedInstanceState.getInt("llContainerId");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.OnTrackTransparentDialogTheme);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(this.layout, null);
        builder.setView(layout);

        ImageView ivClose = layout.findViewById(ivCloseId);
        // The close image is optional: when the layout has no view with ivCloseId, no close
        // handler is wired.
        if (ivClose != null) {
            ivClose.setOnClickListener(v -> Dialogs.dismissDialog(getActivity(), this));
        }

        TextView tvTitle = layout.findViewById(tvTitleId);
        // tvTitleId must exist in the layout, because the lookup is used without a null check.
        tvTitle.setText(title);
        if (titleTypeface != null) {
            tvTitle.setTypeface(titleTypeface);
        }

        TextView tvMessage = layout.findViewById(tvMessageId);
        if (message != null) {
            tvMessage.setText(message);
        } else {
            // A null message hides the TextView instead of showing empty text.
            tvMessage.setVisibility(View.GONE);
        }
        if (messageTypeface != null) {
            tvMessage.setTypeface(messageTypeface);
        }

        // Content is inserted only when a View was given, which requires the variant that also
        // takes the scroll and container ids.
        if (view != null) {
            final ScrollView svContent = layout.findViewById(svScrollId);
            LinearLayout llContainer = layout.findViewById(llContainerId);
            llContainer.addView(view);
            final Handler handler = new Handler();
            // Scrolls back to the top once after 100 ms, after the added content has been laid
            // out.
            handler.postDelayed(() -> svContent.scrollTo(0, 0), 100);
        }
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // Uses the same window setup as the input dialog: a 60% dim behind, 95% of the screen
        // width and resizing for the keyboard.
        windowParams.dimAmount = 0.6f;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        windowParams.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.95);
        window.setAttributes(windowParams);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

}
