/*
 * Collects names, email and a repeated password, checks them locally, then calls the REST signup
 * and stores the returned user and token through NowlivePrefsManager. Whether the purchase path
 * applies depends only on the starting intent's action, as read by isPurchaseFlow; LoginActivity
 * passes that action on when it opens this screen. The sign-up button and the keyboard's Go action
 * on the confirmation field both run performSignup. mSignupCallback hides the loading views on
 * either outcome.
 */
package wip.android.nowlive.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import retrofit.client.Response;

import wip.android.nowlive.R;
import wip.android.nowlive.base.BaseToolbarActivity;
import wip.android.nowlive.rest.RestCallback;
import wip.android.nowlive.rest.RestClient;
import wip.android.nowlive.rest.RestError;
import wip.android.nowlive.rest.model.LoginResponse;
import wip.android.nowlive.trackers.WoopraTrackerUtils;
import wip.android.nowlive.ui.widget.LoginHeaderView;
import wip.android.nowlive.util.InfoDialog;
import wip.android.nowlive.util.NowLiveConstants;
import wip.android.nowlive.util.NowlivePrefsManager;

/**
 * Registration screen. On success it stores the login data and finishes with RESULT_OK; in the
 * purchase flow it first opens AddressActivity and finishes once the address is saved.
 */
public class SignUpActivity extends BaseToolbarActivity implements View.OnClickListener,
        TextView.OnEditorActionListener {

    private static final String INFO_DIALOG_TAG = SignUpActivity.class.getName() + "#INFO_DIALOG_TAG";

    private View mLoadingOverlay;
    private ProgressBar mProgress;
    private EditText mFirstNameInput;
    private EditText mLastNameInput;
    private EditText mEmailInput;
    private EditText mPasswordInput;
    private EditText mPasswordVerifyInput;

    /**
     * Receives the outcome of the request started in performSignup.
     */
    private RestCallback<LoginResponse> mSignupCallback = new RestCallback<LoginResponse>() {
        @Override
        public void failure(RestError restError) {
            setLoadingViewsVisibility(View.GONE);
            showMessage(restError.getMessage());
        }

        @Override
        public void success(LoginResponse loginResponse, Response response) {
            LoginResponse.Result result = loginResponse.getResult();
            // The token object's id is the string stored as the auth token alongside the user
            // object.
            String authToken = result.getToken().getId();
            NowlivePrefsManager.saveLoginData(
                    getApplicationContext(),
                    result.getUser(),
                    authToken);
            setLoadingViewsVisibility(View.GONE);

            // Purchase flow: AddressActivity is started with the purchase action, and
            // onActivityResult finishes this activity with RESULT_OK once the address is saved.
            if (isPurchaseFlow()) {
                onNextStep();
            } else {
                // Outside the purchase flow the new, logged-in user is reported straight back to
                // the caller.
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    };

    @Override
    public int getLayoutResId() {
        return R.layout.activity_signup;
    }

    @Override
    public void onPostSetContentView() {
        ((LoginHeaderView) findViewById(R.id.header_view)).setTitle(R.string.txt_signup_top);

        mLoadingOverlay = findViewById(R.id.loading_overlay);
        mProgress = (ProgressBar) findViewById(R.id.progress_bar);
        mFirstNameInput = (EditText) findViewById(R.id.input_first_name);
        mLastNameInput = (EditText) findViewById(R.id.input_last_name);
        mEmailInput = (EditText) findViewById(R.id.input_email);
        mPasswordInput = (EditText) findViewById(R.id.input_password);
        mPasswordVerifyInput = (EditText) findViewById(R.id.input_password_verify);
        // Only the confirmation field, the last one in the form, triggers sign-up from the
        // keyboard.
        mPasswordVerifyInput.setOnEditorActionListener(this);

        findViewById(R.id.btn_signup).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_signup:
                performSignup();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean handled = false;
        // Only the Go action is handled; any other action returns false, leaving it to the default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            performSignup();
            handled = true;
        }
        return handled;
    }

    private void performSignup() {
        // The tracking event is sent before validation, so it is recorded even when the checks
        // below fail.
        WoopraTrackerUtils.trackEvent("mobile_signup_step_one");
        String firstName = mFirstNameInput.getText().toString();
        String lastName = mLastNameInput.getText().toString();
        String email = mEmailInput.getText().toString();
        String password = mPasswordInput.getText().toString();
        String passwordVerify = mPasswordVerifyInput.getText().toString();

        // Checks run in order and only the first failure is shown. First and last name are not
        // checked and may be sent empty.
        if (TextUtils.isEmpty(email)) {
            showMessage(getString(R.string.txt_email_empty));
        } else if (TextUtils.isEmpty(password)) {
            showMessage(getString(R.string.txt_password_empty));
        } else if (TextUtils.isEmpty(passwordVerify)) {
            showMessage(getString(R.string.txt_verify_password_empty));
        } else if (password.compareTo(passwordVerify) != 0) {
            showMessage(getString(R.string.txt_wrong_password));
        } else {
            // The loading views stay visible until mSignupCallback answers.
            setLoadingViewsVisibility(View.VISIBLE);
            RestClient.getApiService().signup(email, password, firstName, lastName, mSignupCallback);
        }
    }

    private void showMessage(String message) {
        InfoDialog dialog = InfoDialog.newInstance(message);
        dialog.show(getFragmentManager(), INFO_DIALOG_TAG);
    }

    private void setLoadingViewsVisibility(int newVisibility) {
        mProgress.setVisibility(newVisibility);
        mLoadingOverlay.setVisibility(newVisibility);
    }

    /**
     * Request code 999 is matched in onActivityResult; the purchase action tells AddressActivity
     * that it is part of a purchase.
     */
    private void onNextStep() {
        Intent intent = new Intent(this, AddressActivity.class);
        intent.setAction(NowLiveConstants.ActivityIntentConstants.ACTION_MAKE_PURCHASE);
        startActivityForResult(intent, 999);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If AddressActivity returns anything other than RESULT_OK, this screen stays open even
        // though the login data has already been saved.
        if (requestCode == 999 &&
                resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    private boolean isPurchaseFlow() {
        // A null intent counts as not being in the purchase flow.
        return getIntent() != null ?
                NowLiveConstants.ActivityIntentConstants.ACTION_MAKE_PURCHASE.equals(getIntent().getAction()) : false;
    }

}
