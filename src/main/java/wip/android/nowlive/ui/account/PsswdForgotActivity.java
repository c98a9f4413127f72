/*
 * Asks for an email address and sends it to the REST password-reset call, reporting the outcome in
 * an InfoDialog. The reset button leads to sendResetLink, which rejects an empty address before
 * starting the request. mResetPsswdCallback turns progress off and shows either the server's error
 * message or the fixed success text, telling the dialog which one through its boolean flag.
 */
package wip.android.nowlive.ui.account;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import retrofit.client.Response;

import wip.android.nowlive.R;
import wip.android.nowlive.base.BaseToolbarActivity;
import wip.android.nowlive.rest.RestCallback;
import wip.android.nowlive.rest.RestClient;
import wip.android.nowlive.rest.RestError;
import wip.android.nowlive.util.InfoDialog;

public class PsswdForgotActivity extends BaseToolbarActivity implements View.OnClickListener {

    private static final String INFO_DIALOG_TAG = PsswdForgotActivity.class.getName() + "#INFO_DIALOG_TAG";

    private EditText mEmailInput;

    /**
     * Raw callback type: the response body is never read, only whether the call succeeded.
     */
    private RestCallback mResetPsswdCallback = new RestCallback() {
        @Override
        public void failure(RestError restError) {
            toggleProgressVisibility(false);
            showMessage(restError.getMessage(), false);
        }

        @Override
        public void success(Object o, Response response) {
            toggleProgressVisibility(false);
            showMessage(getString(R.string.txt_psswd_reset_done), true);
        }
    };

    @Override
    public int getLayoutResId() {
        return R.layout.activity_forgot_psswd;
    }

    @Override
    public void onPostSetContentView() {
        mEmailInput = (EditText) findViewById(R.id.input_email);
        findViewById(R.id.btn_reset_psswd).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_reset_psswd:
                sendResetLink();
                break;
            default:
                break;
        }
    }

    private void sendResetLink() {
        String emailAddress = mEmailInput.getText().toString();
        // Only an empty string is rejected; the address is neither trimmed nor checked for format.
        if (TextUtils.isEmpty(emailAddress)) {
            showMessage(getString(R.string.txt_email_empty), false);
        } else {
            // Progress is switched on here and switched off in both branches of
            // mResetPsswdCallback.
            toggleProgressVisibility(true);
            RestClient.getApiService().resetPassword(emailAddress, mResetPsswdCallback);
        }
    }

    private void showMessage(String message, boolean isSuccess) {
        InfoDialog dialog = InfoDialog.newInstance(message, isSuccess);
        dialog.show(getFragmentManager(), INFO_DIALOG_TAG);
    }

}
