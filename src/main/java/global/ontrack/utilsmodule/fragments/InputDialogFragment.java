/*
 * Shows a text-entry dialog whose views are found by the ids passed to newInstance, and reports
 * the entered text to an InputButtonListener. newInstance only fills fields. When the fragment was
 * recreated empty, onCreateDialog first reloads those fields from the bundle written by
 * onSaveInstanceState; it then inflates the layout, fills it and inserts the EditText into the
 * container. onStart dims and sizes the window after the dialog exists. buttonClick, wired to both
 * buttons, decides whether to close, forwards the text and dismisses through
 * Dialogs.dismissDialog.
 */
package global.ontrack.utilsmodule.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import global.ontrack.utilsmodule.Dialogs;
import global.ontrack.utilsmodule.R;

/**
 * Input dialog with a title, an optional message, an EditText created at runtime and two buttons.
 * It is built from a caller-supplied layout and view ids, which are saved with the instance state
 * together with the texts; the typefaces and listener are not kept.
 */
public class InputDialogFragment extends DialogFragment {

    //-----------------------------------------------------
    //-----------------TEXTVIEW PARAMETERS-----------------
    //-----------------------------------------------------
    private String title;
    private String message;
    private String hint;
    private String text;
    /**
     * Boxed so that a missing limit can be told apart; newInstance autoboxes its int, so only a
     * restore without the "input.max" key leaves it null.
     */
    private Integer max;
    /**
     * Null is treated like TEXT when the input type is chosen.
     */
    private Type type;
    /**
     * Switches the field to multi-line text in a taller, top-aligned box.
     */
    private boolean longInput;
    private String errorMessage;
    private String firstOptionText;
    private String secondOptionText;
    private InputButtonListener inputButtonListener;
    //--------------------------------------------------
    //--------VARIABLES FOR CUSTOM DIALOG LAYOUT--------
    //--------------------------------------------------
    private int layout;
    private int tvTitleId;
    private int tvMessageId;
    private int bFirstOptionId;
    private int bSecondOptionId;
    private int svScrollId;
    private int llContainerId;
    private int editTextBackgroundId;
    private Typeface titleTypeface;
    private Typeface messageTypeface;
    private Typeface firstOptionTypeface;
    private Typeface secondOptionTypeface;
    /**
     * Created anew in every onCreateDialog call and read by buttonClick.
     */
    private EditText editText;

    /**
     * Only stores its arguments. Every view id must exist in the layout, because onCreateDialog
     * uses each lookup without a null check, and editTextBackgroundId must be a drawable resource.
     */
    public static InputDialogFragment newInstance(String title, String message, String hint, String text, int max, Type type, boolean longInput, String errorMessage,
                                                  String firstOptionMessage, String secondOptionMessage, int layout, int tvTitleId, int tvMessageId,
                                                  int bFirstOptionId, int bSecondOptionId, int svScrollId, int llContainerId, int editTextBackgroundId,
                                                  Typeface titleTypeface, Typeface messageTypeface, Typeface firstOptionTypeface, Typeface secondOptionTypeface, InputButtonListener inputButtonListener) {
        InputDialogFragment dialogFragment = new InputDialogFragment();
        //TEXTVIEW PARAMETERS
        dialogFragment.title = title;
        dialogFragment.message = message;
        dialogFragment.hint = hint;
        dialogFragment.text = text;
        dialogFragment.max = max;
        dialogFragment.type = type;
        dialogFragment.longInput = longInput;
        dialogFragment.errorMessage = errorMessage;
        dialogFragment.firstOptionText = firstOptionMessage;
        dialogFragment.secondOptionText = secondOptionMessage;
        //DIALOG LAYOUT VARIABLES
        dialogFragment.layout = layout;
        dialogFragment.tvTitleId = tvTitleId;
        dialogFragment.tvMessageId = tvMessageId;
        dialogFragment.bFirstOptionId = bFirstOptionId;
        dialogFragment.bSecondOptionId = bSecondOptionId;
        dialogFragment.svScrollId = svScrollId;
        dialogFragment.llContainerId = llContainerId;
        dialogFragment.editTextBackgroundId = editTextBackgroundId;
        //TYPEFACES
        dialogFragment.titleTypeface = titleTypeface;
        dialogFragment.messageTypeface = messageTypeface;
        dialogFragment.firstOptionTypeface = firstOptionTypeface;
        dialogFragment.secondOptionTypeface = secondOptionTypeface;
        //INPUT BUTTON LISTENER
        dialogFragment.inputButtonListener = inputButtonListener;
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restores only while layout is still 0, meaning newInstance never set the fields, as when
        // the framework recreates the fragment; an instance that kept its fields ignores the
        // bundle.
        if (savedInstanceState != null && layout == 0) {
            title = savedInstanceState.getString("input.title");
            message = savedInstanceState.getString("input.message");
            hint = savedInstanceState.getString("input.hint");
            text = savedInstanceState.getString("input.text");
            // getInt would return 0 for a missing key, so the key's presence decides between a
            // limit and null.
            max = savedInstanceState.containsKey("input.max") ? savedInstanceState.getInt("input.max") : null;
            type = (Type) savedInstanceState.getSerializable("input.type");
            longInput = savedInstanceState.getBoolean("input.longInput");
            errorMessage = savedInstanceState.getString("input.errorMessage");
            firstOptionText = savedInstanceState.getString("input.firstOptionText");
            secondOptionText = savedInstanceState.getString("input.secondOptionText");
            layout = savedInstanceState.getInt("input.layout");
            tvTitleId = savedInstanceState.getInt("input.tvTitleId");
            tvMessageId = savedInstanceState.getInt("input.tvMessageId");
            bFirstOptionId = savedInstanceState.getInt("input.bFirstOptionId");
            bSecondOptionId = savedInstanceState.getInt("input.bSecondOptionId");
            svScrollId = savedInstanceState.getInt("input.svScrollId");
            llContainerId = savedInstanceState.getInt("input.llContainerId");
            editTextBackgroundId = savedInstanceState.getInt("input.editTextBackgroundId");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.OnTrackTransparentDialogTheme);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // This local View named layout hides the int field, which is why this.layout is used for
        // the resource id.
        View layout = inflater.inflate(this.layout, null);
        builder.setView(layout);

        TextView tvTitle = layout.findViewById(tvTitleId);
        tvTitle.setText(title);
        if (titleTypeface != null) {
            tvTitle.setTypeface(titleTypeface);
        }

        TextView tvMessage = layout.findViewById(tvMessageId);
        if (message != null) {
            tvMessage.setText(message);
        } else {
            // Without a message, its TextView is removed from the layout; the typeface is still
            // applied but has no visible effect.
            tvMessage.setVisibility(View.GONE);
        }
        if (messageTypeface != null) {
            tvMessage.setTypeface(messageTypeface);
        }

        Button bFirstOption = layout.findViewById(bFirstOptionId);
        bFirstOption.setText(firstOptionText);
        // Both buttons go through buttonClick and differ only in the flag they pass.
        bFirstOption.setOnClickListener(v -> buttonClick(true));
        if (firstOptionTypeface != null) {
            bFirstOption.setTypeface(firstOptionTypeface);
        }

        Button bSecondOption = layout.findViewById(bSecondOptionId);
        bSecondOption.setText(secondOptionText);
        bSecondOption.setOnClickListener(v -> buttonClick(false));
        if (secondOptionTypeface != null) {
            bSecondOption.setTypeface(secondOptionTypeface);
        }

        // Built in code rather than in the layout, and added to llContainer further down.
        editText = new EditText(getContext());
        editText.setHint(hint);
        editText.setBackground(ContextCompat.getDrawable(getActivity(), editTextBackgroundId));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        if (message != null) {
            // The 10-pixel top gap is added only when the message above it is shown.
            params.setMargins(0, 10, 0, 0);
        }
        editText.setLayoutParams(params);


        // Maps Type to input flags: TEXT capitalises sentences, NUMERIC offers digits only with no
        // sign or decimal flags, and EMAIL and PASSWORD use their text variations.
        if (type == null || type == Type.TEXT) {
            if (longInput) {
                editText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES);
            } else {
                editText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES);
            }
        } else if (type == Type.NUMERIC) {
            editText.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
        } else if (type == Type.EMAIL) {
            editText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else if (type == Type.PASSWORD){
            editText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
        }

        if (max != null) {
            // LengthFilter caps the number of characters, so with max 4 typing stops at the fifth
            // character; the prefilled text is also cut to this length because setText runs the
            // filters.
            InputFilter[] inputFilters = {new InputFilter.LengthFilter(max)};
            editText.setFilters(inputFilters);
        }

        if (longInput) {
            editText.setGravity(Gravity.TOP);
            // setHeight takes pixels, so the box is 200 px tall regardless of screen density.
            editText.setHeight(200);
        }

        if (text != null) {
            editText.setText(text);
        }

        final ScrollView svContent = layout.findViewById(svScrollId);

        LinearLayout llContainer = layout.findViewById(llContainerId);
        llContainer.addView(editText);

        // The Handler binds to the calling thread's looper; 100 ms later it scrolls the content
        // back to the top once, after the views have been laid out.
        final Handler handler = new Handler();
        handler.postDelayed(() -> svContent.scrollTo(0, 0), 100);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys carry the "input." prefix and match those read in onCreateDialog; the
        // typefaces, the listener and the EditText's current content are not written.
        super.onSaveInstanceState(outState);
        outState.putString("input.title", title);
        outState.putString("input.message", message);
        outState.putString("input.hint", hint);
        outState.putString("input.text", text);
        // Omitted when null, which onCreateDialog detects with containsKey.
        if (max != null) {
            outState.putInt("input.max", max);
        }
        outState.putSerializable("input.type", type);
        outState.putBoolean("input.longInput", longInput);
        outState.putString("input.errorMessage", errorMessage);
        outState.putString("input.firstOptionText", firstOptionText);
        outState.putString("input.secondOptionText", secondOptionText);
        outState.putInt("input.layout", layout);
        outState.putInt("input.tvTitleId", tvTitleId);
        outState.putInt("input.tvMessageId", tvMessageId);
        outState.putInt("input.bFirstOptionId", bFirstOptionId);
        outState.putInt("input.bSecondOptionId", bSecondOptionId);
        outState.putInt("input.svScrollId", svScrollId);
        outState.putInt("input.llContainerId", llContainerId);
        outState.putInt("input.editTextBackgroundId", editTextBackgroundId);
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // Dims what lies behind to 60% and widens the dialog to 95% of the screen width, for
        // example 1026 px on a 1080 px display.
        windowParams.dimAmount = 0.6f;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        windowParams.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.95);
        window.setAttributes(windowParams);
        // Resize mode lets the window shrink when the keyboard opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public void buttonClick(boolean isFirstOption) {
        // The first option always closes and reports the text. The second closes only when the
        // text is non-empty. Otherwise errorMessage is shown on the field, and when it is null the
        // field error is just cleared.
        if (isFirstOption || !editText.getText().toString().isEmpty()) {
            // The keyboard is hidden before the listener runs and before dismissal, so it does not
            // stay open.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            if (inputButtonListener != null) {
                inputButtonListener.onDialogButtonClick(isFirstOption, editText.getText().toString());
            }
            Dialogs.dismissDialog(getActivity(), this);
        } else {
            editText.setError(errorMessage);
        }
    }

    /**
     * firstOption tells which button was pressed; inputValue is the field's text, which may be
     * empty when the first button closed the dialog.
     */
    public interface InputButtonListener {
        void onDialogButtonClick(boolean firstOption, String inputValue);
    }

    /**
     * Chooses the EditText input type in onCreateDialog.
     */
    public enum Type {
        TEXT,
        NUMERIC,
        EMAIL,
        PASSWORD
    }
}
