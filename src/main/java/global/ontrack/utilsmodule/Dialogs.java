/*
 * Shows and removes the library's modal dialog fragments (loading, no-option, one-option,
 * two-option and text input) on behalf of an Activity. Each show method builds the fragment from
 * the caller's texts, colours, sizes, typefaces and listener, makes it non-cancelable, and hands
 * it to showDialog on the UI thread, which adds it through the activity's support FragmentManager.
 * showWebServiceError first pulls an error message out of a JSON response, then reuses the
 * one-option path. Every method casts the given Context to Activity, and showDialog and
 * dismissDialog cast it to FragmentActivity, so callers must pass a FragmentActivity.
 */
package global.ontrack.utilsmodule;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import global.ontrack.utilsmodule.fragments.InputDialogFragment;
import global.ontrack.utilsmodule.fragments.LoadingDialogFragment;
import global.ontrack.utilsmodule.fragments.NoOptionDialogFragment;
import global.ontrack.utilsmodule.fragments.OneOptionDialogFragment;
import global.ontrack.utilsmodule.fragments.TwoOptionsDialogFragment;
import global.ontrack.utilsmodule.managers.WebServiceResponse;
import global.ontrack.utilsmodule.parameters.KeyParameters;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public abstract class Dialogs {
    /**
     * Returns the fragment so the caller can later pass it to dismissDialog; the fragment is
     * created and made non-cancelable on the calling thread, and only the add is posted to the UI
     * thread.
     */
    public static LoadingDialogFragment showLoadingDialog(Context context, @Nullable String loadingText) {
        final LoadingDialogFragment loadingDialogFragment = LoadingDialogFragment.newInstance(loadingText);
        // Set before the fragment is shown, so neither back press nor a tap outside can close it;
        // only dismissDialog removes it.
        loadingDialogFragment.setCancelable(false);

        ((Activity) context).runOnUiThread(() -> showDialog(context, loadingDialogFragment, "loadingDialogFragment"));

        // The add is committed with commitAllowingStateLoss, which schedules the transaction
        // rather than running it, so the fragment is not yet attached when this returns, even when
        // called on the UI thread.
        return loadingDialogFragment;
    }

    /**
     * Like the loading dialog it returns the fragment for later dismissal, but setCancelable is
     * applied inside the UI-thread runnable rather than before posting.
     */
    protected static NoOptionDialogFragment showNoOptionDialog(Context context, @Nullable String title, @Nullable String message, int titleColor, int titleSize, int messageColor, int messageSize, @Nullable Typeface titleTypeface, @Nullable Typeface messageTypeface) {
        final NoOptionDialogFragment noOptionDialogFragment = NoOptionDialogFragment.newInstance(title, message, titleColor, titleSize, messageColor, messageSize, titleTypeface, messageTypeface);
        ((Activity) context).runOnUiThread(() -> {
            noOptionDialogFragment.setCancelable(false);
            showDialog(context, noOptionDialogFragment, "noOptionDialogFragment");
        });

        return noOptionDialogFragment;
    }

    /**
     * Same as the shorter overload, adding message gravity, gravityColor and an optional custom
     * contentView, all passed straight through to the fragment factory.
     */
    protected static NoOptionDialogFragment showNoOptionDialog(Context context, @Nullable String title, @Nullable String message, int titleColor, int titleSize, int messageColor, int messageSize, int messageGravity, int gravityColor, @Nullable Typeface titleTypeface, @Nullable Typeface messageTypeface, @Nullable View contentView) {
        final NoOptionDialogFragment noOptionDialogFragment = NoOptionDialogFragment.newInstance(title, message, titleColor, titleSize, messageColor, messageSize, messageGravity, gravityColor, titleTypeface, messageTypeface, contentView);

        ((Activity) context).runOnUiThread(() -> {
            noOptionDialogFragment.setCancelable(false);
            showDialog(context, noOptionDialogFragment, "noOptionDialogFragment");
        });

        return noOptionDialogFragment;
    }

    /**
     * Returns nothing, because the fragment is created inside the posted runnable; the button
     * listener is the caller's only hook for reacting to the dialog.
     */
    protected static void showOneOptionDialog(final Context context, @Nullable String title, @Nullable String message, @Nullable String buttonText, int titleColor, int titleSize, int messageColor, int messageSize, @Nullable Typeface titleTypeface, @Nullable Typeface messageTypeface, @Nullable Typeface buttonTypeface, OneOptionDialogFragment.OneOptionButtonListener buttonListener) {
        ((Activity) context).runOnUiThread(() -> {
            // Built on the UI thread, so any view work done by the factory happens there.
            final OneOptionDialogFragment oneOptionDialogFragment = OneOptionDialogFragment.newInstance(title, message, buttonText, titleColor, titleSize, messageColor, messageSize, titleTypeface, messageTypeface, buttonTypeface, buttonListener);
            oneOptionDialogFragment.setCancelable(false);
            showDialog(context, oneOptionDialogFragment, "oneOptionDialogFragment");
        });
    }

    /**
     * Adds messageGravity, gravityColor and a contentView to the basic one-option form; the int
     * parameters are positional, so their order must match the factory's exactly.
     */
    protected static void showOneOptionDialog(final Context context, @Nullable String title, @Nullable String message, @Nullable String buttonText, int titleColor, int titleSize, int messageColor, int messageSize, int messageGravity, int gravityColor, @Nullable Typeface titleTypeface, @Nullable Typeface messageTypeface, @Nullable Typeface buttonTypeface, @Nullable View contentView, OneOptionDialogFragment.OneOptionButtonListener buttonListener) {
        ((Activity) context).runOnUiThread(() -> {
            final OneOptionDialogFragment oneOptionDialogFragment = OneOptionDialogFragment.newInstance(title, message, buttonText, titleColor, titleSize, messageColor, messageSize, messageGravity, gravityColor, titleTypeface, messageTypeface, buttonTypeface, contentView, buttonListener);
            oneOptionDialogFragment.setCancelable(false);
            showDialog(context, oneOptionDialogFragment, "oneOptionDialogFragment");
        });
    }

    /**
     * Differs from the first overload only by the extra buttonSize int after messageSize; passing
     * one int too many or too few silently selects a different overload.
     */
    protected static void showOneOptionDialog(final Context context, @Nullable String title, @Nullable String message, @Nullable String buttonText, int titleColor, int titleSize, int messageColor, int messageSize, int buttonSize, @Nullable Typeface titleTypeface, @Nullable Typeface messageTypeface, @Nullable Typeface buttonTypeface, OneOptionDialogFragment.OneOptionButtonListener buttonListener) {
        ((Activity) context).runOnUiThread(() -> {
            final OneOptionDialogFragment oneOptionDialogFragment = OneOptionDialogFragment.newInstance(title, message, buttonText, titleColor, titleSize, messageColor, messageSize, buttonSize, titleTypeface, messageTypeface, buttonTypeface, buttonListener);
            oneOptionDialogFragment.setCancelable(false);
            showDialog(context, oneOptionDialogFragment, "oneOptionDialogFragment");
        });
    }

    /**
     * The fullest one-option form, combining gravity, gravityColor, buttonSize and contentView.
     */
    protected static void showOneOptionDialog(final Context context, @Nullable String title, @Nullable String message, @Nullable String buttonText, int titleColor, int titleSize, int messageColor, int messageSize, int messageGravity, int gravityColor, int buttonSize, @Nullable Typeface titleTypeface, @Nullable Typeface messageTypeface, @Nullable Typeface buttonTypeface, @Nullable View contentView, OneOptionDialogFragment.OneOptionButtonListener buttonListener) {
        ((Activity) context).runOnUiThread(() -> {
            final OneOptionDialogFragment oneOptionDialogFragment = OneOptionDialogFragment.newInstance(title, message, buttonText, titleColor, titleSize, messageColor, messageSize, messageGravity, gravityColor, buttonSize, titleTypeface, messageTypeface, buttonTypeface, contentView, buttonListener);
            oneOptionDialogFragment.setCancelable(false);
            showDialog(context, oneOptionDialogFragment, "oneOptionDialogFragment");
        });
    }

    /**
     * A single buttonsSize is applied to both buttons; the listener receives the positive and
     * negative choices.
     */
    protected static void showTwoOptionsDialog(Context context, @Nullable String title, @Nullable String message, @Nullable String positiveButtonText, @Nullable String negativeButtonText, int titleColor, int titleSize, int messageColor, int messageSize, int buttonsSize, @Nullable Typeface titleTypeface, @Nullable Typeface messageTypeface, @Nullable Typeface positiveButtonTypeface, @Nullable Typeface negativeButtonTypeface, TwoOptionsDialogFragment.TwoOptionsButtonListener buttonListener) {
        ((Activity) context).runOnUiThread(() -> {
            final TwoOptionsDialogFragment twoOptionsDialogFragment = TwoOptionsDialogFragment.newInstance(title, message, positiveButtonText, negativeButtonText, titleColor, titleSize, messageColor, messageSize, buttonsSize, titleTypeface, messageTypeface, positiveButtonTypeface, negativeButtonTypeface, buttonListener);
            twoOptionsDialogFragment.setCancelable(false);
            showDialog(context, twoOptionsDialogFragment, "twoOptionsDialogFragment");
        });
    }

    /**
     * Takes only positiveButtonSize, with no separate size for the negative button, alongside
     * gravity settings and a contentView.
     */
    protected static void showTwoOptionsDialog(Context context, @Nullable String title, @Nullable String message, @Nullable String positiveButtonText, @Nullable String negativeButtonText, int titleColor, int titleSize, int messageColor, int messageSize, int messageGravity, int gravityColor, int positiveButtonSize, @Nullable Typeface titleTypeface, @Nullable Typeface messageTypeface, @Nullable Typeface positiveButtonTypeface, @Nullable Typeface negativeButtonTypeface, @Nullable View contentView, TwoOptionsDialogFragment.TwoOptionsButtonListener buttonListener) {
        ((Activity) context).runOnUiThread(() -> {
            final TwoOptionsDialogFragment twoOptionsDialogFragment = TwoOptionsDialogFragment.newInstance(title, message, positiveButtonText, negativeButtonText, titleColor, titleSize, messageColor, messageSize, messageGravity, gravityColor, positiveButtonSize, titleTypeface, messageTypeface, positiveButtonTypeface, negativeButtonTypeface, contentView, buttonListener);
            twoOptionsDialogFragment.setCancelable(false);
            showDialog(context, twoOptionsDialogFragment, "twoOptionsDialogFragment");
        });
    }

    /**
     * Here each button gets its own size, positiveButtonSize then negativeButtonSize.
     */
    protected static void showTwoOptionsDialog(Context context, @Nullable String title, @Nullable String message, @Nullable String positiveButtonText, @Nullable String negativeButtonText, int titleColor, int titleSize, int messageColor, int messageSize, int positiveButtonSize, int negativeButtonSize, @Nullable Typeface titleTypeface, @Nullable Typeface messageTypeface, @Nullable Typeface positiveButtonTypeface, @Nullable Typeface negativeButtonTypeface, TwoOptionsDialogFragment.TwoOptionsButtonListener buttonListener) {
        ((Activity) context).runOnUiThread(() -> {
            final TwoOptionsDialogFragment twoOptionsDialogFragment = TwoOptionsDialogFragment.newInstance(title, message, positiveButtonText, negativeButtonText, titleColor, titleSize, messageColor, messageSize, positiveButtonSize, negativeButtonSize, titleTypeface, messageTypeface, positiveButtonTypeface, negativeButtonTypeface, buttonListener);
            twoOptionsDialogFragment.setCancelable(false);
            showDialog(context, twoOptionsDialogFragment, "twoOptionsDialogFragment");
        });
    }

    /**
     * The fullest two-option form: gravity, gravityColor, separate button sizes and a contentView.
     */
    protected static void showTwoOptionsDialog(Context context, @Nullable String title, @Nullable String message, @Nullable String positiveButtonText, @Nullable String negativeButtonText, int titleColor, int titleSize, int messageColor, int messageSize, int messageGravity, int gravityColor, int positiveButtonSize, int negativeButtonSize, @Nullable Typeface titleTypeface, @Nullable Typeface messageTypeface, @Nullable Typeface positiveButtonTypeface, @Nullable Typeface negativeButtonTypeface, @Nullable View contentView, TwoOptionsDialogFragment.TwoOptionsButtonListener buttonListener) {
        ((Activity) context).runOnUiThread(() -> {
            final TwoOptionsDialogFragment twoOptionsDialogFragment = TwoOptionsDialogFragment.newInstance(title, message, positiveButtonText, negativeButtonText, titleColor, titleSize, messageColor, messageSize, messageGravity, gravityColor, positiveButtonSize, negativeButtonSize, titleTypeface, messageTypeface, positiveButtonTypeface, negativeButtonTypeface, contentView, buttonListener);
            twoOptionsDialogFragment.setCancelable(false);
            showDialog(context, twoOptionsDialogFragment, "twoOptionsDialogFragment");
        });
    }

    /**
     * inputMaxLength may be null, which is why it is a boxed Integer; errorInputText and
     * errorColor are forwarded for the fragment's own validation display.
     */
    protected static void showInputDialog(Context context, @Nullable String title, @Nullable String message, @Nullable String inputHint, @Nullable String inputValue, @Nullable Integer inputMaxLength, InputDialogFragment.Type inputType, boolean inputMultiline, @Nullable String btnPositiveText, @Nullable String btnNegativeText, @Nullable String errorInputText, int titleColor, int titleSize, int messageColor, int messageSize, int inputTextColor, int inputTextSize, int buttonsSize, int errorColor, @Nullable Typeface titleTypeface, @Nullable Typeface messageTypeface, @Nullable Typeface inputTypeface, @Nullable Typeface buttonsTypeFace, InputDialogFragment.InputButtonListener listener) {
        ((Activity) context).runOnUiThread(() -> {
            final InputDialogFragment inputDialogFragment = InputDialogFragment.newInstance(title, message, inputHint, inputValue, inputMaxLength, inputType, inputMultiline, btnPositiveText, btnNegativeText, errorInputText, titleColor, titleSize, messageColor, messageSize, inputTextColor, inputTextSize, buttonsSize, errorColor, titleTypeface, messageTypeface, inputTypeface, buttonsTypeFace, listener);
            inputDialogFragment.setCancelable(false);
            showDialog(context, inputDialogFragment, "inputDialogFragment");
        });
    }

    /**
     * Falls back to defaultMessage whenever the response body cannot be read as the expected JSON
     * error shape, then shows a one-option dialog with that text.
     */
    protected static void showWebServiceError(final Context context, WebServiceResponse response, String title, String defaultMessage, @Nullable String buttonText, int titleColor, int titleSize, int messageColor, int messageSize, @Nullable Typeface titleTypeface, @Nullable Typeface messageTypeface, @Nullable Typeface buttonTypeface, OneOptionDialogFragment.OneOptionButtonListener buttonListener) {
        String actualMessage;

        try {
            // Throws JSONException if the body is not a JSON object, which lands in the fallback
            // branch.
            final JSONObject jsonObject = new JSONObject(response.getData());
            // getJSONObject throws if ERROR_KEY is absent or its value is not an object, so a
            // success-shaped body also uses defaultMessage.
            final JSONObject errorObject = jsonObject.getJSONObject(KeyParameters.General.ERROR_KEY.getValue());
            // Whatever Operations.getString returns for MESSAGE_KEY becomes the dialog text; the
            // fallback applies only if this step throws JSONException.
            actualMessage = Operations.getString(errorObject, KeyParameters.General.MESSAGE_KEY.getValue());
        } catch (JSONException jsonException) {
            // Only JSONException is caught; any other exception from reading the response
            // propagates to the caller.
            actualMessage = defaultMessage;
        }

        // Uses the basic one-option overload, so the text reaches the dialog through the same
        // UI-thread posting as a direct call.
        showOneOptionDialog(context, title, actualMessage, buttonText, titleColor, titleSize, messageColor, messageSize, titleTypeface, messageTypeface, buttonTypeface, buttonListener);
    }

    /**
     * Called from inside the UI-thread runnables; the tag is one fixed string per dialog kind, so
     * two dialogs of the same kind share a tag and cannot be told apart by it.
     */
    protected static void showDialog(Context context, DialogFragment dialog, String tag) {
        final FragmentTransaction ft = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
        // Added without a container view, so the DialogFragment shows itself as a window rather
        // than being placed in the layout.
        ft.add(dialog, tag);
        // When the activity is finishing, the transaction is built but never committed and the
        // dialog is silently not shown.
        if (!((Activity) context).isFinishing()) {
            try {
                // commitAllowingStateLoss lets the add go through after the activity has saved its
                // state, at the cost that the dialog may be missing after state is restored; any
                // exception thrown by the commit is swallowed.
                ft.commitAllowingStateLoss();
            } catch (Exception ignored) { }
        }
    }

    /**
     * Unlike the show methods, this is not posted through runOnUiThread, so it runs on the
     * caller's thread. Because both commits are queued on the same FragmentManager, a remove
     * issued right after a show is applied after the add.
     */
    public static void dismissDialog(Context context, DialogFragment dialogFragment) {
        final FragmentTransaction ft = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
        // Removes by fragment instance rather than by tag, so the right dialog goes even when
        // several share a tag.
        ft.remove(dialogFragment);
        // Same guard and swallowed failures as showDialog; on a finishing activity the remove is
        // skipped.
        if (!((Activity) context).isFinishing()) {
            try {
                ft.commitAllowingStateLoss();
            } catch (Exception ignored) {
            }
        }
    }
}
