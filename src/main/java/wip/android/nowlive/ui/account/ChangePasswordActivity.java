/*
 * Lets the signed-in user change their password. Both the update button and the keyboard's Done
 * action on the confirm field run updatePassword. It calls validateInput, which checks the three
 * fields in order and shows a message for the first empty one. Only when all three have text does
 * sendRequest post old, new and confirm values with the stored user id and auth token. The
 * server's answer, success text or error message, appears in an info dialog. The progress bar
 * covers the request.
 */
package wip.android.nowlive.ui.account;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Map;

import retrofit.client.Response;

import wip.android.nowlive.R;
import wip.android.nowlive.base.BaseToolbarActivity;
import wip.android.nowlive.rest.RestCallback;
import wip.android.nowlive.rest.RestClient;
import wip.android.nowlive.rest.RestError;
import wip.android.nowlive.rest.model.User;
import wip.android.nowlive.rest.model.UserResponse;
import wip.android.nowlive.util.InfoDialog;
import wip.android.nowlive.util.NowlivePrefsManager;
import wip.android.nowlive.util.QueryParamsBuilder;

public class ChangePasswordActivity extends BaseToolbarActivity implements
        View.OnClickListener,
        TextView.OnEditorActionListener {

    /**
     * Fragment tag for every info dialog on this screen.
     */
    private static final String INFO_DIALOG_TAG = ChangePasswordActivity.class.getName() + "#INFO_DIALOG_TAG";

    private ProgressBar mProgress;

    private EditText mInputOldPass;
    private EditText mInputNewPass;
    private EditText mInputConfirmPass;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_change_password;
    }

    @Override
    public void onPostSetContentView() {
        findViewById(R.id.btn_update_password).setOnClickListener(this);
        mProgress = (ProgressBar) findViewById(R.id.progress_bar);

        mInputOldPass = (EditText) findViewById(R.id.input_old_password);
        mInputNewPass = (EditText) findViewById(R.id.input_new_password);
        mInputConfirmPass = (EditText) findViewById(R.id.input_confirm_password);
        mInputConfirmPass.setOnEditorActionListener(this);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.btn_update_password:
                updatePassword();
                break;
        }
    }

    private void updatePassword() {
        final boolean areFieldsValid = validateInput();
        if (areFieldsValid) {
            sendRequest();
        }
    }

    private boolean validateInput() {
        // Starts false so any empty field ends validation with that field's message; the checks
        // stop at the first empty one.
        boolean isValid = false;
        if (TextUtils.isEmpty(mInputOldPass.getText())) {
            showMessage(getString(R.string.txt_old_password_empty));
        } else if (TextUtils.isEmpty(mInputNewPass.getText())) {
            showMessage(getString(R.string.txt_new_password_empty));
        } else if (TextUtils.isEmpty(mInputConfirmPass.getText())) {
            showMessage(getString(R.string.txt_confirm_password_empty));
        } else {
            isValid = true;
        }

        return isValid;
    }

    private void sendRequest() {
        setProgressVisibility(true);
        // Stays null when no user is cached, and is then sent as null.
        String userId = null;
        final User user = NowlivePrefsManager.getUserInfo(getApplicationContext());
        if (user != null) {
            userId = user.getId();
        }

        // All three values go to the server together; this method does no comparison between them.
        final Map<String, String> params =
                QueryParamsBuilder.buildPasswordUpdateParams(mInputOldPass.getText().toString(),
                        mInputNewPass.getText().toString(),
                        mInputConfirmPass.getText().toString());
        final String authToken = NowlivePrefsManager.getAuthToken(getApplicationContext());
        RestClient.getApiService().updatePassword(userId, authToken, params, mResponseCallback);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action submits. Returning false lets the system still apply its default
        // Done behaviour.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            updatePassword();
        }

        return false;
    }

    private void setProgressVisibility(boolean isVisible) {
        final int visibility = isVisible ? View.VISIBLE : View.GONE;
        mProgress.setVisibility(visibility);
    }

    /**
     * On success the returned user is not used; only a confirmation message is shown.
     */
    private RestCallback<UserResponse> mResponseCallback = new RestCallback<UserResponse>() {

        @Override
        public void failure(RestError restError) {
            setProgressVisibility(false);
            showMessage(restError.getMessage());
        }

        @Override
        public void success(UserResponse userResponse, Response response) {
            setProgressVisibility(false);
            showMessage(getString(R.string.txt_password_changed));
        }
    };

    private void showMessage(String message) {
        final InfoDialog dialog = InfoDialog.newInstance(message);
        dialog.show(getFragmentManager(), INFO_DIALOG_TAG);
    }
}
