/*
 * Robolectric tests drive the account screens (login, sign-up, password reset, profile editing,
 * password change and billing address) through their real views against TestServer. They check the
 * dialogs shown, the activities started, result codes, and what lands in NowlivePrefsManager and
 * DatabaseManager. The static helpers at the top are also used by PurchaseTest: they type into
 * fields, click buttons or clickable spans, gather dialog text, build activities from intents
 * caught by shadows, and sign up fresh users. Every step that waits on the server goes through
 * TestServer.waitFor before the state it produced is asserted.
 */
package wip.android.nowlive.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import wip.android.nowlive.R;
import wip.android.nowlive.AppTestCase;
import wip.android.nowlive.TestServer;
import wip.android.nowlive.db.DatabaseManager;
import wip.android.nowlive.rest.model.User;
import wip.android.nowlive.ui.events.EventsScreen;
import wip.android.nowlive.util.NowLiveConstants;
import wip.android.nowlive.util.NowlivePrefsManager;

public class AccountTest extends AppTestCase {

    /** Texts of the latest dialog's views, joined. */
    static String dialogText() {
        // Only the most recently shown dialog is read. With no dialog yet, the empty string makes
        // every contains() check fail instead of throwing.
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null ? "" : texts(d.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first and returns each TextView's text followed by a newline, so a
     * label "A" then a button "B" give "A\nB\n". Buttons and EditTexts count because they are
     * TextViews, and hidden views are included. A TextView's own children are not visited, and
     * other non-group views add nothing.
     */
    static String texts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "\n";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** Clicks the button and waits until a dialog showing text is there. */
    static void clickFor(Activity a, int buttonId, String text) {
        // The dialog may appear at once from a local check or later from a server reply, so the
        // wait covers both cases.
        a.findViewById(buttonId).performClick();
        try {
            TestServer.waitFor(() -> dialogText().contains(text));
        } catch (AssertionError e) {
            // Rethrown with the text the dialog does show, so a failure names the wrong message
            // instead of just timing out; the original error stays as the cause.
            throw new AssertionError("wanted \"" + text + "\", dialog shows: " + dialogText(), e);
        }
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Fires the first ClickableSpan over the whole text. It throws if the text is not Spanned or
     * carries no such span.
     */
    static void clickSpan(TextView tv) {
        ((Spanned) tv.getText()).getSpans(0, tv.length(), ClickableSpan.class)[0].onClick(tv);
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible, so
        // views and listeners exist before the test touches them.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static String started(Activity a) {
        // getNextStartedActivity removes the intent from the shadow's queue, so two calls in a row
        // look at two different starts.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** Signs a fresh user up (first name Ann, password pw1) on the sign-up screen, until it finishes or goes on; returns the email. */
    static String signUp(SignUpActivity a) {
        String email = "u" + System.nanoTime() + "@example.com";
        type(a, R.id.input_first_name, "Ann");
        type(a, R.id.input_email, email);
        type(a, R.id.input_password, "pw1");
        type(a, R.id.input_password_verify, "pw1");
        a.findViewById(R.id.btn_signup).performClick();
        // Either outcome ends the wait: a plain sign-up finishes, while in the purchase flow it
        // starts the address step and stays open. peekNextStartedActivity leaves that intent
        // queued for the caller to take.
        TestServer.waitFor(() -> a.isFinishing() || shadowOf(a).peekNextStartedActivity() != null);
        return email;
    }

    static String signUp() {
        return signUp(start(SignUpActivity.class, new Intent()));
    }

    /** EventsScreen with its drawer loaded; returns the drawer list. */
    static RecyclerView drawer() {
        // A new EventsScreen is built on every call, and its drawer fills asynchronously, hence
        // the wait for at least one row.
        EventsScreen screen = Robolectric.buildActivity(EventsScreen.class).setup().get();
        RecyclerView drawer = screen.findViewById(R.id.fragment_drawer);
        TestServer.waitFor(() -> drawer.getChildCount() > 0);
        return drawer;
    }

    static String userRow(RecyclerView drawer) {
        RecyclerView.ViewHolder row = drawer.findViewHolderForAdapterPosition(0);
        // Row 0 is the user row, and its first text line is what the tests compare: the
        // create-account label when logged out, or the email after login. Returns "" while the row
        // is not laid out.
        return row == null ? "" : texts(row.itemView).split("\n")[0];
    }

    /** Clicks the drawer's user row and starts the activity it opens. */
    static <T extends Activity> T openUserRow(RecyclerView drawer, Class<T> cls) {
        // The click only records an intent on the screen's shadow. The activity is then built from
        // that same intent so its action and extras carry over, and the assertEquals fails fast if
        // the row opens a different screen.
        drawer.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf((Activity) drawer.getContext()).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(cls, intent);
    }

    @Test
    public void loginAndLogoutFromDrawer() {
        RecyclerView drawer = drawer();
        Activity screen = (Activity) drawer.getContext();
        assertEquals(screen.getString(R.string.txt_create_account), userRow(drawer));
        LoginActivity login = openUserRow(drawer, LoginActivity.class);

        // The count is taken first so the next assertion proves the empty-fields check sent no
        // /users/login request.
        long logins = TestServer.requests("/users/login");
        clickFor(login, R.id.btn_login, login.getString(R.string.txt_fill_in_fields));
        assertEquals(logins, TestServer.requests("/users/login"));
        clickSpan(login.findViewById(R.id.sign_up_hint));
        assertEquals(SignUpActivity.class.getName(), started(login));
        // The previous started() call already consumed the sign-up intent, so this check sees only
        // the password-reset start.
        clickSpan(login.findViewById(R.id.forgot_psswd_hint));
        assertEquals(PsswdForgotActivity.class.getName(), started(login));

        type(login, R.id.input_email, "demo@example.com");
        type(login, R.id.input_password, "wrong");
        // A wrong password shows the server's error text; the same activity then logs in with the
        // correct one.
        clickFor(login, R.id.btn_login, "Wrong email or password");
        type(login, R.id.input_password, "demo1234");
        login.findViewById(R.id.btn_login).performClick();
        TestServer.waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertNotNull(NowlivePrefsManager.getAuthToken(login));
        assertEquals("user_demo", NowlivePrefsManager.getUserId(login));
        // No activity result is delivered to screen, so the drawer has to pick up the logged-in
        // user on its own.
        TestServer.waitFor(() -> userRow(drawer).equals("demo@example.com"));
        // The new user makes the home screen reload its events; logout comes after that.
        TestServer.waitFor(() -> screen.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        // The first stored event is read only after the reload, which is why the progress wait
        // precedes it.
        assertEquals("ev_past_paid", DatabaseManager.getInstance().getMyEvents().get(0).getId());

        EditAccountActivity account = openUserRow(drawer, EditAccountActivity.class);
        // The profile refresh is done before the user logs out.
        TestServer.waitFor(() -> account.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        account.findViewById(R.id.btn_logout).performClick();
        // Logout is checked with no wait: result code, finishing state, cleared token, cleared
        // user info and emptied events all hold right after the click. Only the drawer update is
        // awaited.
        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
        assertTrue(account.isFinishing());
        assertNull(NowlivePrefsManager.getAuthToken(account));
        assertNull(NowlivePrefsManager.getUserInfo(account));
        assertTrue(DatabaseManager.getInstance().getMyEvents().isEmpty());
        TestServer.waitFor(() -> userRow(drawer).equals(screen.getString(R.string.txt_create_account)));
    }

    @Test
    public void signUpChecksThenLoginResultAndPurchaseStep() {
        // Sign-up is opened from the login hint so its intent can be handed back to login as a
        // result later.
        LoginActivity login = start(LoginActivity.class, new Intent());
        clickSpan(login.findViewById(R.id.sign_up_hint));
        Intent signUpIntent = shadowOf(login).getNextStartedActivity();
        SignUpActivity a = start(SignUpActivity.class, signUpIntent);
        // Fields are filled one at a time, so each click shows the next check in order: email,
        // password, verify password, then mismatch.
        clickFor(a, R.id.btn_signup, a.getString(R.string.txt_email_empty));
        type(a, R.id.input_email, "u" + System.nanoTime() + "@example.com");
        clickFor(a, R.id.btn_signup, a.getString(R.string.txt_password_empty));
        type(a, R.id.input_password, "pw1");
        clickFor(a, R.id.btn_signup, a.getString(R.string.txt_verify_password_empty));
        type(a, R.id.input_password_verify, "pw2");
        clickFor(a, R.id.btn_signup, a.getString(R.string.txt_wrong_password));
        type(a, R.id.input_password_verify, "pw1");
        a.findViewById(R.id.btn_signup).performClick();
        TestServer.waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertNotNull(NowlivePrefsManager.getAuthToken(a));
        // The finished sign-up's result is not routed back automatically; receiveResult gives it
        // to login, which then finishes with RESULT_OK too.
        shadowOf(login).receiveResult(signUpIntent, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // In the purchase flow sign-up goes on to the address step.
        Intent buy = new Intent().setAction(NowLiveConstants.ActivityIntentConstants.ACTION_MAKE_PURCHASE);
        login = start(LoginActivity.class, buy);
        clickSpan(login.findViewById(R.id.sign_up_hint));
        a = start(SignUpActivity.class, shadowOf(login).getNextStartedActivity());
        signUp(a);
        // signUp only peeked this start, so it is still in the queue.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AddressActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(buy.getAction(), next.getAction());
        // Sign-up waits for the address step and only then ends with RESULT_OK.
        assertFalse(a.isFinishing());
        shadowOf(a).receiveResult(next, Activity.RESULT_OK, null);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void forgotPassword() {
        // The same button is pressed twice, first with no email and then with an address the
        // server knows.
        PsswdForgotActivity a = start(PsswdForgotActivity.class, new Intent());
        clickFor(a, R.id.btn_reset_psswd, a.getString(R.string.txt_email_empty));
        type(a, R.id.input_email, "demo@example.com");
        clickFor(a, R.id.btn_reset_psswd, a.getString(R.string.txt_psswd_reset_done));
    }

    @Test
    public void accountShowsRefreshesSavesAndLinks() {
        String email = signUp();
        // The stored first name is overwritten with "Old" so that seeing "Ann" again proves the
        // account screen refreshes from the server.
        User stale = NowlivePrefsManager.getUserInfo(RuntimeEnvironment.getApplication());
        stale.setFirstName("Old");
        NowlivePrefsManager.saveUserInfo(RuntimeEnvironment.getApplication(), stale);
        EditAccountActivity a = openUserRow(drawer(), EditAccountActivity.class);
        EditText first = a.findViewById(R.id.input_first_name);
        TestServer.waitFor(() -> first.getText().toString().equals("Ann"));
        assertEquals(email, ((TextView) a.findViewById(R.id.email)).getText().toString());

        type(a, R.id.input_first_name, "Bea");
        type(a, R.id.input_last_name, "Cole");
        type(a, R.id.input_phone, "5551234");
        type(a, R.id.input_zipcode, "10001");
        // Save is a menu item. clickMenuItem returns false when the item is absent, and assertTrue
        // turns that into a failure.
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_save));
        TestServer.waitFor(() -> dialogText().contains(a.getString(R.string.txt_profile_updated)));
        User saved = NowlivePrefsManager.getUserInfo(a);
        // Joined into one string so a mismatch shows all four saved fields at once.
        assertEquals("Bea Cole 5551234 10001", saved.getFirstName() + " " + saved.getLastName() + " "
                + saved.getPhone() + " " + saved.getZip());

        a.findViewById(R.id.change_password).performClick();
        assertEquals(ChangePasswordActivity.class.getName(), started(a));
        a.findViewById(R.id.edit_credit_card).performClick();
        assertEquals(CardListActivity.class.getName(), started(a));
        a.findViewById(R.id.edit_billing_address).performClick();
        assertEquals(AddressActivity.class.getName(), started(a));
    }

    @Test
    public void changePassword() {
        // The sign-up leaves the account with password pw1, which the later steps rely on.
        String email = signUp();
        ChangePasswordActivity a = start(ChangePasswordActivity.class, new Intent());
        clickFor(a, R.id.btn_update_password, a.getString(R.string.txt_old_password_empty));
        // With only the old field filled, each click brings up the next empty-field message: old,
        // new, then confirm.
        type(a, R.id.input_old_password, "bad");
        clickFor(a, R.id.btn_update_password, a.getString(R.string.txt_new_password_empty));
        type(a, R.id.input_new_password, "pw2");
        clickFor(a, R.id.btn_update_password, a.getString(R.string.txt_confirm_password_empty));
        type(a, R.id.input_confirm_password, "pw2");
        // All fields are now filled, so this message comes from the server rejecting "bad" as the
        // old password.
        clickFor(a, R.id.btn_update_password, "Old password is incorrect");
        type(a, R.id.input_old_password, "pw1");
        clickFor(a, R.id.btn_update_password, a.getString(R.string.txt_password_changed));

        // A fresh login proves the change: pw1 is refused and pw2 is accepted.
        LoginActivity login = start(LoginActivity.class, new Intent());
        type(login, R.id.input_email, email);
        type(login, R.id.input_password, "pw1");
        clickFor(login, R.id.btn_login, "Wrong email or password");
        type(login, R.id.input_password, "pw2");
        login.findViewById(R.id.btn_login).performClick();
        TestServer.waitFor(login::isFinishing);
    }

    @Test
    public void billingAddress() {
        // Saving writes into the stored user info, which needs a signed-up user.
        signUp();
        AddressActivity a = start(AddressActivity.class, new Intent());
        Spinner country = a.findViewById(R.id.input_country);
        Spinner state = a.findViewById(R.id.input_state);
        String[] countries = a.getResources().getStringArray(R.array.world_countries);
        // Each spinner holds one more entry than its array, so N countries give N+1 items.
        assertEquals(countries.length + 1, country.getAdapter().getCount());
        assertEquals(a.getResources().getStringArray(R.array.us_states).length + 1, state.getAdapter().getCount());
        assertEquals(View.VISIBLE, state.getVisibility());
        // The spinner position is taken from indexOf in the country array, so the test relies on
        // those positions matching.
        country.setSelection(Arrays.asList(countries).indexOf("Canada"));
        // The state spinner hides for a country other than the United States and shows again for
        // it; the change comes through the selection listener, hence the waits.
        TestServer.waitFor(() -> state.getVisibility() == View.GONE);
        country.setSelection(Arrays.asList(countries).indexOf("United States"));
        TestServer.waitFor(() -> state.getVisibility() == View.VISIBLE);
        // Position 1 is the state the saved-user check below expects to read back as Alaska.
        state.setSelection(1);
        type(a, R.id.input_address1, "2 Oak Road");
        type(a, R.id.input_city, "Juneau");
        type(a, R.id.input_zipcode, "99801");
        clickFor(a, R.id.btn_save, a.getString(R.string.txt_address_updated));
        User u = NowlivePrefsManager.getUserInfo(a);
        assertEquals("United States Alaska 2 Oak Road Juneau 99801", u.getCountry() + " " + u.getState() + " "
                + u.getAddress1() + " " + u.getCity() + " " + u.getZip());

        // A fresh AddressActivity has to fill its spinners and fields from the saved user.
        AddressActivity again = start(AddressActivity.class, new Intent());
        assertEquals("United States", ((Spinner) again.findViewById(R.id.input_country)).getSelectedItem());
        assertEquals("Alaska", ((Spinner) again.findViewById(R.id.input_state)).getSelectedItem());
        assertEquals("2 Oak Road", ((TextView) again.findViewById(R.id.input_address1)).getText().toString());
        assertEquals("Juneau", ((TextView) again.findViewById(R.id.input_city)).getText().toString());
    }
}
