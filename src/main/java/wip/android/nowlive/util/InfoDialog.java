/*
 * newInstance stores the text and the terminate flag in the fragment's arguments, and
 * onCreateDialog reads them back when it builds the MaterialDialog, so both survive re-creation.
 * The OK handler first forwards the press to the stored callback, then finishes the activity if
 * asked to.
 */
package wip.android.nowlive.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;

import wip.android.nowlive.R;

/**
 * Message dialog with an OK button. With terminate set, OK also finishes the activity. A button
 * callback set before showing is told about the press; it is not kept across re-creation.
 */
public class InfoDialog extends DialogFragment {
    /**
     * Prefixed with the class name so these keys cannot clash with other argument keys.
     */
    private static final String ARGS_KEY_TEXT = InfoDialog.class.getName() + "#ARGS_KEY_TEXT";
    private static final String ARGS_KEY_TERMINATE = InfoDialog.class.getName() + "#ARGS_KEY_TERMINATE";

    private MaterialDialog.ButtonCallback mButtonCallback;

    public static InfoDialog newInstance(String text) {
        // Without the flag, OK only closes the dialog.
        return newInstance(text, false);
    }

    public static InfoDialog newInstance(String text, boolean terminate) {
        InfoDialog dialog = new InfoDialog();
        Bundle args = new Bundle();
        args.putString(ARGS_KEY_TEXT, text);
        args.putBoolean(ARGS_KEY_TERMINATE, terminate);
        // Arguments are restored by the fragment manager after re-creation, unlike
        // mButtonCallback.
        dialog.setArguments(args);
        return dialog;
    }

    public void setButtonCallback(MaterialDialog.ButtonCallback buttonCallback) {
        mButtonCallback = buttonCallback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(getActivity())
                .backgroundColorRes(R.color.windowBackgroundColor)
                .contentColorRes(R.color.text_color_dark)
                .content(getArguments().getString(ARGS_KEY_TEXT))
                .positiveText(R.string.txt_ok)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // The callback runs before the activity may be finished.
                        if (mButtonCallback != null) {
                            mButtonCallback.onPositive(dialog);
                        }
                        // The fragment may already be detached, in which case getActivity returns
                        // null and nothing is finished.
                        Activity activity = getActivity();
                        if (activity != null && getArguments().getBoolean(ARGS_KEY_TERMINATE)) {
                            activity.finish();
                        }
                    }
                })
                .build();
    }
}
