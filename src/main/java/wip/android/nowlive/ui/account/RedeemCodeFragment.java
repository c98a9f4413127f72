/*
 * A dialog that takes a discount code, checks it against the event passed to newInstance, and
 * hands the accepted code to the host activity. It is driven by mCurrentState: the positive button
 * means submit in STATE_INPUT, accept in STATE_INFO and retry in STATE_ERROR, while the negative
 * button clears the code and dismisses. Each show* method sets the state together with the
 * matching views, button label and cancelability, so state and screen change only through them.
 * The host activity must implement DiscountCodeValidatedListener, which onAttach enforces.
 */
package wip.android.nowlive.ui.account;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import retrofit.client.Response;

import wip.android.nowlive.R;
import wip.android.nowlive.rest.RestCallback;
import wip.android.nowlive.rest.RestClient;
import wip.android.nowlive.rest.RestError;
import wip.android.nowlive.rest.model.VoucherResponse;
import wip.android.nowlive.util.Log;
import wip.android.nowlive.util.NowlivePrefsManager;

public class RedeemCodeFragment extends DialogFragment {

    public interface DiscountCodeValidatedListener {
        public void onDiscountCodeValidated(String discountCode);
    }

    private static final String ARGS_KEY_EVENT_ID = RedeemCodeFragment.class.getName() + "#ARGS_KEY_EVENT_ID";

    /**
     * STATE_PROGRESS has no case in onPositive, so presses while a request runs are ignored.
     */
    private static final int STATE_INPUT            = 0;
    private static final int STATE_PROGRESS         = 1;
    private static final int STATE_ERROR            = 2;
    private static final int STATE_INFO             = 3;

    private int mCurrentState                       = STATE_INPUT;

    private DiscountCodeValidatedListener mListener;
    private MaterialDialog mDialog;

    private EditText mCodeInput;
    private ProgressBar mProgressBar;
    private TextView mContent;

    /**
     * Holds the submitted code from the positive press in STATE_INPUT until it is accepted or
     * reset.
     */
    private String mDiscountCode;

    private RestCallback<VoucherResponse> mValidationCallback = new RestCallback<VoucherResponse>() {
        @Override
        public void failure(RestError restError) {
            // Unlike success, this branch has no isAdded check before updating the views.
            resetDiscountCode();
            showErrorMessage(restError.getMessage());
        }

        @Override
        public void success(VoucherResponse voucherResponse, Response response) {
            // A fragment detached meanwhile (e.g. by a rotation) has no resources for the texts.
            if (isAdded()) {
                // Moves to STATE_INFO; the negative button is still available to reject the
                // discount.
                showDiscountInfo(voucherResponse);
            }
        }
    };

    private MaterialDialog.ButtonCallback mButtonsCallback = new MaterialDialog.ButtonCallback() {

        @Override
        public void onPositive(MaterialDialog materialDialog) {
            switch (mCurrentState) {
                case STATE_INPUT:
                    // An empty input leaves the dialog in STATE_INPUT with no message.
                    if (!TextUtils.isEmpty(mCodeInput.getText())) {
                        // Validate the discount code
                        mDiscountCode = mCodeInput.getText().toString();
                        showProgressView();
                        verifyCode();
                    }
                    break;
                case STATE_INFO:
                    // Hands the code to the host activity assigned in onAttach, then closes the
                    // dialog.
                    mListener.onDiscountCodeValidated(mDiscountCode);
                    mDialog.dismiss();
                    break;
                case STATE_ERROR:
                    // Retry clears the code and returns to the input view, which keeps the last
                    // text typed in the field.
                    resetDiscountCode();
                    showInputCodeView();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onNegative(MaterialDialog materialDialog) {
            resetDiscountCode();
            mDialog.dismiss();
        }
    };

    /**
     * The event id goes into the fragment arguments, which are kept when the fragment is
     * recreated; getEventId reads it back.
     */
    public static RedeemCodeFragment newInstance(String eventId) {
        RedeemCodeFragment frag = new RedeemCodeFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_KEY_EVENT_ID, eventId);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // autoDismiss(false) keeps the dialog open after a button press so the callback can move
        // between states; only onNegative and the STATE_INFO branch dismiss it.
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(getActivity())
            .backgroundColorRes(R.color.windowBackgroundColor)
            .title(R.string.txt_promo_code_hint)
            .titleColorRes(R.color.text_color_dark)
            .contentColorRes(R.color.text_color_dark)
            .customView(R.layout.dialog_redeem_code, false)
            .autoDismiss(false)
            .positiveText(R.string.txt_redeem)
            .negativeText(R.string.txt_cancel)
            .callback(mButtonsCallback);

        mDialog = dialogBuilder.build();

        // The three views come from the dialog_redeem_code layout and must be set before any show*
        // method runs.
        View customView = mDialog.getCustomView();
        mCodeInput = (EditText) customView.findViewById(R.id.input_code);
        mProgressBar = (ProgressBar) customView.findViewById(R.id.progress);
        mContent = (TextView) customView.findViewById(R.id.content);
        return mDialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // A host that does not implement the listener fails here with a RuntimeException
            // naming both classes.
            mListener = (DiscountCodeValidatedListener) activity;
        } catch (ClassCastException e) {
            throw new RuntimeException("Activity " + activity.getClass().getName() + " must implement " +
                    DiscountCodeValidatedListener.class.getName());
        }
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    /**
     * Returns null and logs an error when the fragment was created without the argument.
     */
    private String getEventId() {
        Bundle args = getArguments();
        String eventId = null;
        if (args != null && args.containsKey(ARGS_KEY_EVENT_ID)) {
            eventId = args.getString(ARGS_KEY_EVENT_ID);
        } else {
            Log.e(RedeemCodeFragment.class.getSimpleName(), "Please use newInstance() call " +
                    "for creating the fragment with a valid event id");
        }
        return eventId;
    }

    private void verifyCode() {
        String eventId = getEventId();
        // A null or empty event id goes straight to the error state with the generic API error
        // text, and no request is sent.
        if (TextUtils.isEmpty(eventId)) {
            showErrorMessage(getString(R.string.txt_rest_api_error));
        } else {
            // The stored auth token is sent with the event id and code; the result arrives in
            // mValidationCallback.
            String authToken = NowlivePrefsManager.getAuthToken(getActivity());
            RestClient.getApiService().verifyCode(eventId, mDiscountCode, authToken,
                    mValidationCallback);
        }
    }

    /**
     * Afterwards the code is null unless it was an empty string.
     */
    private void resetDiscountCode() {
        if (!TextUtils.isEmpty(mDiscountCode)) {
            mDiscountCode = null;
        }
    }

    /**
     * Not cancelable and with both buttons invisible, so the dialog can be neither left nor
     * resubmitted while verification runs.
     */
    private void showProgressView() {
        mCurrentState = STATE_PROGRESS;
        setDialogCancelable(false);
        mCodeInput.setVisibility(View.GONE);
        mContent.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        mDialog.getActionButton(DialogAction.POSITIVE).setVisibility(View.INVISIBLE);
        mDialog.getActionButton(DialogAction.NEGATIVE).setVisibility(View.INVISIBLE);
    }

    private void showInputCodeView() {
        mCurrentState = STATE_INPUT;
        setDialogCancelable(true);
        mCodeInput.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mContent.setVisibility(View.GONE);
        // Restores the Redeem label that showErrorMessage replaced with Retry.
        mDialog.setActionButton(DialogAction.POSITIVE, R.string.txt_redeem);
    }

    private void showErrorMessage(String msg) {
        mCurrentState = STATE_ERROR;
        setDialogCancelable(true);
        mProgressBar.setVisibility(View.GONE);
        mCodeInput.setVisibility(View.GONE);
        mContent.setVisibility(View.VISIBLE);
        mContent.setText(msg);
        mDialog.setActionButton(DialogAction.POSITIVE, R.string.txt_retry);
        // Makes the negative button visible again after showProgressView hid it.
        mDialog.getActionButton(DialogAction.NEGATIVE).setVisibility(View.VISIBLE);
    }

    private void showDiscountInfo(VoucherResponse discountInfo) {
        mCurrentState = STATE_INFO;
        // Not cancelable, so the user has to choose OK or the negative button.
        setDialogCancelable(false);
        mProgressBar.setVisibility(View.GONE);
        mCodeInput.setVisibility(View.GONE);
        mContent.setVisibility(View.VISIBLE);
        // The string resource is formatted with the discount and price, then passed through
        // Html.fromHtml so its markup is rendered.
        String info = getString(R.string.txt_discount_info, discountInfo.getDiscount(),
                discountInfo.getPrice());
        mContent.setText(Html.fromHtml(info));
        mDialog.setActionButton(DialogAction.POSITIVE, R.string.txt_ok);
        mDialog.getActionButton(DialogAction.NEGATIVE).setVisibility(View.VISIBLE);
    }

    private void setDialogCancelable(boolean isCancelable) {
        // Does nothing when called before onCreateDialog has built the dialog.
        if (mDialog != null) {
            mDialog.setCancelable(isCancelable);
            mDialog.setCanceledOnTouchOutside(isCancelable);
        }
    }

}
