/*
 * Shows an email/password login form, sends the credentials to the REST login call and, on
 * success, stores the returned user and token and finishes with RESULT_OK. The login button and
 * the keyboard's Done action on the password field both go through performLogin. performLogin
 * checks for empty fields before showing the loading views and calling the API, and mLoginCallback
 * hides those views again on either outcome. Two hint texts get a clickable tail that opens
 * sign-up or password reset. A sign-up that comes back with RESULT_OK under request code 999 also
 * ends this screen with RESULT_OK.
 */
package wip.android.nowlive.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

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

public class LoginActivity extends BaseToolbarActivity implements View.OnClickListener,
        TextView.OnEditorActionListener {

    /**
     * Every message dialog on this screen is shown under this one tag, built from the class name
     * so it differs from the other screens' tags.
     */
    private static final String INFO_DIALOG_TAG = LoginActivity.class.getName() + "#INFO_DIALOG_TAG";

    private View mLoadingOverlay;
    private ProgressBar mProgress;
    private EditText mEmailInput;
    private EditText mPasswordInput;

    /**
     * Receives the outcome of the request started in performLogin; both branches hide the loading
     * views first so the form becomes usable again.
     */
    private RestCallback<LoginResponse> mLoginCallback = new RestCallback<LoginResponse>() {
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
            // Reports a successful login to the activity that started this one for a result.
            setResult(Activity.RESULT_OK);
            finish();
        }
    };

    @Override
    public int getLayoutResId() {
        return R.layout.activity_login;
    }

    @Override
    public void onPostSetContentView() {
        ((LoginHeaderView) findViewById(R.id.header_view)).setTitle(R.string.txt_login_title);

        // The fields looked up here are used by performLogin, setLoadingViewsVisibility and the
        // callback, so they must be assigned before any click or response arrives.
        mLoadingOverlay = findViewById(R.id.loading_overlay);
        mEmailInput = (EditText) findViewById(R.id.input_email);
        mPasswordInput = (EditText) findViewById(R.id.input_password);
        // Only the password field gets the editor listener, so the keyboard action on the email
        // field does not start a login.
        mPasswordInput.setOnEditorActionListener(this);
        mProgress = (ProgressBar) findViewById(R.id.progress_bar);

        setupSignUpText();
        setupForgotPsswdText();

        findViewById(R.id.btn_login).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                performLogin();
                break;
            default:
                break;
        }
    }

    /**
     * The tracking event is sent before validation, so it is recorded even when a field is empty.
     * Input is not trimmed: a single space counts as filled in.
     */
    private void performLogin() {
        WoopraTrackerUtils.trackEvent("mobile_login");
        String email = mEmailInput.getText().toString();
        String password = mPasswordInput.getText().toString();

        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
            setLoadingViewsVisibility(View.VISIBLE);
            // The loading overlay stays visible until mLoginCallback reports success or failure.
            RestClient.getApiService().login(email, password, mLoginCallback);
        } else {
            showMessage(getString(R.string.txt_fill_in_fields));
        }
    }

    private void setupSignUpText() {
        TextView signupHint = (TextView) findViewById(R.id.sign_up_hint);
        String signUpText = getString(R.string.txt_sign_up_hint);

        // Html.fromHtml turns markup in the string resource into styled text; the index search
        // below runs on the plain text, so tags do not shift the offsets.
        SpannableString ss = new SpannableString(Html.fromHtml(signUpText));
        ClickableSpan clickableSpan = new SignUpClickableSpan(this);
        // The link starts two characters after the first '?': for "No account? Sign up" the '?' is
        // at index 10, so the span covers index 12 to the end, "Sign up". Without a '?', indexOf
        // gives -1 and the span starts at index 1.
        int spanStartIndex = ss.toString().indexOf('?');
        spanStartIndex += 2; // Plus the space
        // SPAN_EXCLUSIVE_INCLUSIVE lets text appended at the end join the clickable span.
        ss.setSpan(clickableSpan, spanStartIndex, ss.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        signupHint.setText(ss);
        // LinkMovementMethod is what routes taps on the text to the ClickableSpan; without it
        // onClick never fires.
        signupHint.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void setupForgotPsswdText() {
        TextView forgotPsswdHint = (TextView) findViewById(R.id.forgot_psswd_hint);
        String forgotPsswdText = getString(R.string.txt_forgot_psswd_hint);

        SpannableString ss = new SpannableString(Html.fromHtml(forgotPsswdText));
        // The same span class is reused; its onClick picks the password-reset action from this
        // TextView's id.
        ClickableSpan clickableSpan = new SignUpClickableSpan(this);
        int spanStartIndex = ss.toString().indexOf('?');
        spanStartIndex += 2; // Plus the space
        ss.setSpan(clickableSpan, spanStartIndex, ss.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        forgotPsswdHint.setText(ss);
        forgotPsswdHint.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            performLogin();
        }
        // Returns true for every action, so the event is consumed even when it is not Done.
        return true;
    }

    private void showMessage(String message) {
        InfoDialog dialog = InfoDialog.newInstance(message);
        dialog.show(getFragmentManager(), INFO_DIALOG_TAG);
    }

    private void setLoadingViewsVisibility(int newVisibility) {
        mProgress.setVisibility(newVisibility);
        mLoadingOverlay.setVisibility(newVisibility);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 999 is the request code SignUpClickableSpan uses for sign-up; any other result,
        // including a cancelled sign-up, leaves this screen open.
        if (requestCode == 999 &&
                resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }


    /**
     * Static and holding the activity only weakly, so a span kept by the TextView does not keep
     * the activity alive; once the activity is collected, clicks and styling do nothing.
     */
    static class SignUpClickableSpan extends ClickableSpan {

        private WeakReference<Activity> mActivityRef;

        public SignUpClickableSpan(Activity context) {
            mActivityRef = new WeakReference<Activity>(context);
        }

        @Override
        public void onClick(View view) {
            Activity activity = mActivityRef.get();
            if (activity != null) {
                // The action depends on the id of the TextView carrying the span; spans on views
                // with any other id do nothing.
                switch(view.getId()) {
                    case R.id.sign_up_hint:
                        WoopraTrackerUtils.trackEvent("mobile_login_no_acc");
                        Intent intent = new Intent(activity, SignUpActivity.class);
                        // A login started for a purchase passes that action on, so SignUpActivity
                        // continues into its purchase path.
                        String intentAction = activity.getIntent() == null ? null :
                                activity.getIntent().getAction();
                        if (NowLiveConstants.ActivityIntentConstants.ACTION_MAKE_PURCHASE.equals(intentAction)) {
                            intent.setAction(intentAction);
                        }
                        // Started for a result on the activity itself, so the outcome arrives in
                        // LoginActivity.onActivityResult.
                        activity.startActivityForResult(intent, 999);
                        break;
                    case R.id.forgot_psswd_hint:
                        intent = new Intent(activity, PsswdForgotActivity.class);
                        activity.startActivity(intent);
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            // No call to super, so the colour, underline and bold set here replace the default
            // link look; when the activity is gone the paint is left unchanged.
            Activity activity = mActivityRef.get();
            if (activity != null) {
                ds.setColor(activity.getResources().getColor(R.color.text_color_dark));
                ds.setUnderlineText(true);
                ds.setFakeBoldText(true);
            }
        }
    }

}
