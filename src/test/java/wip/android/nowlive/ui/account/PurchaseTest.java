/*
 * Robolectric tests walk the card and purchase screens: adding and deleting cards, the
 * discount-code dialog and its survival across a screen rotation, and a purchase started while
 * logged out that ends in a declined and then a paid attempt. They reuse AccountTest's helpers for
 * typing, clicking, dialog text and sign-up, and add find and shows to locate shown views and test
 * visibility. Results between activities are passed by hand with receiveResult, in the order the
 * screens would return them. TestServer.paid is switched on only inside try/finally, so it is
 * false again once that block ends.
 */
package wip.android.nowlive.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wip.android.nowlive.ui.account.AccountTest.clickFor;
import static wip.android.nowlive.ui.account.AccountTest.clickSpan;
import static wip.android.nowlive.ui.account.AccountTest.dialogText;
import static wip.android.nowlive.ui.account.AccountTest.start;
import static wip.android.nowlive.ui.account.AccountTest.type;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import wip.android.nowlive.R;
import wip.android.nowlive.AppTestCase;
import wip.android.nowlive.TestServer;
import wip.android.nowlive.adapters.CardListAdapter;
import wip.android.nowlive.rest.model.Card;
import wip.android.nowlive.ui.events.EventDetailsActivity;
import wip.android.nowlive.ui.videoplayer.PlayerManager;
import wip.android.nowlive.util.NowLiveConstants.ActivityIntentConstants;

public class PurchaseTest extends AppTestCase {

    /** The shown view whose text is text, or null. */
    static View find(View v, String text) {
        // Only shown views match: isShown needs the view and all its ancestors visible. The search
        // is depth first and returns the first match, or null when none is found.
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        // The ViewGroup test sits in the loop condition, so a non-group view that failed the text
        // check falls straight through to null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static boolean shows(Activity a, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both give false.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** From the list's + menu: adds card 4111 1111 1111 1111 and hands the result back to the list. */
    static void addCard(CardListActivity list, boolean checkPrompts) {
        assertTrue(shadowOf(list).clickMenuItem(R.id.action_add));
        // The intent is kept so the same one can be passed back to the list through receiveResult.
        Intent intent = shadowOf(list).getNextStartedActivity();
        AddCreditCardActivity add = start(AddCreditCardActivity.class, intent);
        if (checkPrompts) {
            // Each click after partial input shows the next missing-field prompt: number, month,
            // then year.
            clickFor(add, R.id.btn_add_card, add.getString(R.string.txt_card_number_empty));
            type(add, R.id.input_card_number, "4111111111111111");
            clickFor(add, R.id.btn_add_card, add.getString(R.string.txt_card_exp_month_empty));
            type(add, R.id.input_exp_month, "12");
            clickFor(add, R.id.btn_add_card, add.getString(R.string.txt_card_exp_year_empty));
        }
        // Typed again either way, so both branches finish with the same complete card.
        type(add, R.id.input_card_number, "4111111111111111");
        type(add, R.id.input_exp_month, "12");
        type(add, R.id.input_exp_year, "2030");
        clickFor(add, R.id.btn_add_card, add.getString(R.string.txt_card_added));
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        shadowOf(list).receiveResult(intent, Activity.RESULT_OK, null);
        RecyclerView cards = list.findViewById(R.id.cards_list);
        // The list must end with exactly one row labelled Visa-1111, so callers must start from an
        // empty list.
        TestServer.waitFor(() -> cards.getChildCount() == 1
                && "Visa-1111".equals(((TextView) cards.getChildAt(0)).getText().toString()));
    }

    @Test
    public void cardsListAddDelete() {
        AccountTest.signUp();
        EditAccountActivity account = start(EditAccountActivity.class, new Intent());
        account.findViewById(R.id.edit_credit_card).performClick();
        CardListActivity list = start(CardListActivity.class, shadowOf(account).getNextStartedActivity());
        TestServer.waitFor(() -> shows(list, R.id.empty));
        assertEquals(list.getString(R.string.txt_card_list_empty), ((TextView) list.findViewById(R.id.empty)).getText());
        addCard(list, true);
        assertEquals(View.GONE, list.findViewById(R.id.empty).getVisibility());

        RecyclerView cards = list.findViewById(R.id.cards_list);
        // A long press opens the row's menu; the wait looks for a shown view with the delete text
        // anywhere in the activity's window.
        cards.getChildAt(0).performLongClick();
        TestServer.waitFor(() -> find(list.getWindow().getDecorView(), list.getString(R.string.txt_delete)) != null);
        View delete = find(list.getWindow().getDecorView(), list.getString(R.string.txt_delete));
        delete.performClick();
        // The confirmation dialog names the card by the label shown in the list.
        assertEquals("Delete card Visa-1111?", ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        TestServer.waitFor(() -> shows(list, R.id.empty));
        // The adapter is checked as well as the empty view, so a hidden but stale row would still
        // fail.
        assertEquals(0, cards.getAdapter().getItemCount());

        // The selected card is followed into a new list, and dropped when it is no longer there.
        Card a = new Gson().fromJson("{\"id\":\"a\"}", Card.class);
        Card b = new Gson().fromJson("{\"id\":\"b\"}", Card.class);
        CardListAdapter adapter = new CardListAdapter();
        adapter.setChoiceMode(CardListAdapter.CHOICE_MODE_MODAL);
        adapter.addCardList(Arrays.asList(a, b));
        // Position 1 is card b. Replacing the list with [b] keeps b selected even though it now
        // sits at position 0, and replacing it with [a] clears the selection.
        adapter.selectItem(1);
        adapter.addCardList(Arrays.asList(b));
        assertSame(b, adapter.getSelectedCard());
        adapter.addCardList(Arrays.asList(a));
        assertNull(adapter.getSelectedCard());
    }

    @Test
    public void codeCheckAnsweredAfterTheScreenTurned() {
        AccountTest.signUp();
        // The payment action plus an event id puts the list into payment mode, where the discount
        // hint appears once a card exists.
        Intent intent = new Intent(ActivityIntentConstants.ACTION_SELECT_PAYMENT)
                .setClass(RuntimeEnvironment.getApplication(), CardListActivity.class)
                .putExtra(ActivityIntentConstants.INTENT_EXTRA_EVENT_ID, "ev_up_paid");
        // The controller is kept rather than only its activity so that recreate() can be called
        // below.
        ActivityController<CardListActivity> list = Robolectric.buildActivity(CardListActivity.class, intent).setup();
        TestServer.waitFor(() -> shows(list.get(), R.id.empty));
        addCard(list.get(), false);
        TestServer.waitFor(() -> shows(list.get(), R.id.code_hint));
        clickSpan(list.get().findViewById(R.id.code_hint));
        TestServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.input_code) != null);
        MaterialDialog redeem = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((TextView) redeem.findViewById(R.id.input_code)).setText("HALF");
        // The count is taken before submitting so the later check can require exactly one new
        // /verifyCode request.
        long checks = TestServer.requests("/verifyCode");
        redeem.getActionButton(DialogAction.POSITIVE).performClick();
        // The screen is recreated right after the code is submitted.
        list.recreate();
        // The answer reaches the fragment of the old screen; the turned screen asks for the code again.
        long answered = System.currentTimeMillis() + 1000;
        // The fixed extra second gives the reply time to arrive before the request count is
        // trusted.
        TestServer.waitFor(() -> System.currentTimeMillis() > answered && TestServer.requests("/verifyCode") == checks + 1);
        // A dialog other than the one submitted must now show the code field.
        assertTrue(ShadowDialog.getLatestDialog() != redeem && ShadowDialog.getLatestDialog().findViewById(R.id.input_code).isShown());
    }

    @Test
    public void purchaseLoggedOutUnpaidThenPaid() {
        EventDetailsActivity details = start(EventDetailsActivity.class,
                EventDetailsActivity.newIntent("ev_up_paid", RuntimeEnvironment.getApplication()));
        TestServer.waitFor(() -> shows(details, R.id.btn_buy) && shows(details, R.id.buy_hint));
        // With no logged-in user, buying starts login rather than the payment list.
        details.findViewById(R.id.btn_buy).performClick();
        Intent loginIntent = shadowOf(details).getNextStartedActivity();
        LoginActivity login = start(LoginActivity.class, loginIntent);
        clickSpan(login.findViewById(R.id.sign_up_hint));
        Intent signUpIntent = shadowOf(login).getNextStartedActivity();
        SignUpActivity signUp = start(SignUpActivity.class, signUpIntent);
        AccountTest.signUp(signUp);
        // signUp only peeked this start, so the address intent is still queued.
        AddressActivity address = start(AddressActivity.class, shadowOf(signUp).getNextStartedActivity());
        type(address, R.id.input_address1, "2 Oak Road");
        address.findViewById(R.id.btn_save).performClick();
        TestServer.waitFor(address::isFinishing);
        // Results are fed back up the chain by hand: sign-up to login, then login to the details
        // screen.
        shadowOf(login).receiveResult(signUpIntent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        shadowOf(details).receiveResult(loginIntent, Activity.RESULT_OK, null);

        // Once login has returned, the details screen starts the payment list by itself.
        TestServer.waitFor(() -> shadowOf(details).peekNextStartedActivity() != null);
        Intent listIntent = shadowOf(details).getNextStartedActivity();
        assertEquals(ActivityIntentConstants.ACTION_SELECT_PAYMENT, listIntent.getAction());
        CardListActivity list = start(CardListActivity.class, listIntent);
        TestServer.waitFor(() -> shows(list, R.id.empty));
        addCard(list, false);
        TestServer.waitFor(() -> shows(list, R.id.btn_purchase) && shows(list, R.id.code_hint));
        RecyclerView cards = list.findViewById(R.id.cards_list);
        // The newly added card becomes the selected one: the id at position 0 equals the selected
        // item id.
        assertEquals(((CardListAdapter) cards.getAdapter()).getCardAtPosition(0).getId(),
                ((CardListAdapter) cards.getAdapter()).getSelectedItemId());

        clickSpan(list.findViewById(R.id.code_hint));
        TestServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.input_code) != null);
        MaterialDialog redeem = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((TextView) redeem.findViewById(R.id.input_code)).setText("NOPE");
        redeem.getActionButton(DialogAction.POSITIVE).performClick();
        // A rejected code leaves the same dialog open with a retry button; pressing it brings the
        // input back for a second code.
        TestServer.waitFor(() -> dialogText().contains("Invalid code"));
        assertEquals(list.getString(R.string.txt_retry), redeem.getActionButton(DialogAction.POSITIVE).getText().toString());
        redeem.getActionButton(DialogAction.POSITIVE).performClick();
        ((TextView) redeem.findViewById(R.id.input_code)).setText("HALF");
        redeem.getActionButton(DialogAction.POSITIVE).performClick();
        // HALF is accepted, and the dialog reports the percentage and the reduced price.
        TestServer.waitFor(() -> dialogText().contains("Discount: 50%. New price: 2.50"));
        redeem.getActionButton(DialogAction.POSITIVE).performClick();
        // After a code is applied, the hint to enter one is hidden.
        assertEquals(View.GONE, list.findViewById(R.id.code_hint).getVisibility());

        list.findViewById(R.id.btn_purchase).performClick();
        assertTrue(list.isFinishing());
        // Purchase finishes the list and carries the applied code in its result intent.
        Intent chosen = shadowOf(list).getResultIntent();
        assertEquals("HALF", chosen.getStringExtra(ActivityIntentConstants.INTENT_EXTRA_DISCOUNT_CODE));
        shadowOf(details).receiveResult(listIntent, Activity.RESULT_OK, chosen);
        // With TestServer.paid false the payment is declined and the buy button stays.
        TestServer.waitFor(() -> dialogText().contains("Payment was declined"));
        assertTrue(shows(details, R.id.btn_buy));

        // The flag is reset in finally so a failed wait cannot leave later tests with a paid
        // event.
        TestServer.paid = true;
        try {
            shadowOf(details).receiveResult(listIntent, Activity.RESULT_OK, chosen);
            TestServer.waitFor(() -> !shows(details, R.id.btn_buy) && !shows(details, R.id.buy_hint));
        } finally {
            TestServer.paid = false;
        }
        // Bought: the full feed, no longer the preview, is the one to play.
        assertEquals(TestServer.get().getBaseUrl() + "/media/final_main.mp4", PlayerManager.getInstance().getPrimaryUrl().getUrl());
        RecyclerView drawer = AccountTest.drawer();
        // Drawer row 2 opens the user's events grid on the drawer's own screen.
        drawer.getChildAt(2).performClick();
        Activity screen = (Activity) drawer.getContext();
        TestServer.waitFor(() -> screen.findViewById(R.id.my_events_grid) != null
                && ((GridView) screen.findViewById(R.id.my_events_grid)).getChildCount() == 1);
        View cell = ((GridView) screen.findViewById(R.id.my_events_grid)).getChildAt(0);
        // The grid holds exactly one cell, the bought event.
        assertEquals("Championship Final", AccountTest.texts(cell).trim());
    }
}
