/*
 * Robolectric tests of the account screens, each opened from the dialer's overflow menu or
 * launched directly, then filled in and clicked as a user would. Input checks answer at once, so
 * their alert or toast is asserted right after the click. Answers from the server come later and
 * are waited for with await. Effects on the server side are checked in operator.data and in the
 * stored preferences.
 */
package com.selsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selsafen.ui2.AppConfig;
import com.selsafen.ui2.ChangePassword;
import com.selsafen.ui2.CheckRatesActivity;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.RechargeHistoryctivity;
import com.selsafen.ui2.Transaction;
import com.selsafen.ui2.TransactionHistory;
import com.selsafen.ui2.aboutus;
import com.selsafen.ui2.myaccount;
import com.selsafen.ui2.rechargepin;
import com.voicebold.dialer.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends Host {
    /**
     * The latest alert's message, or null if none has been shown, so await conditions can compare
     * it directly.
     */
    static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Builds the adapter's view for one row without it being laid out, and reads the text of one
     * of its TextViews.
     */
    static String row(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens a screen from the dialer's overflow menu, as the user does. */
    <T extends Activity> T open(MainActivity main, int item, Class<T> type) throws Exception {
        // The menu click starts the screen, and follow returns it as the requested type.
        shadowOf(main).clickMenuItem(item);
        return follow(type);
    }

    @Test
    public void checkRates() throws Exception {
        // An empty code is refused with a toast before any request; 44 lists two rows, the first
        // for the United Kingdom at 0.0150.
        CheckRatesActivity rates = open(dialer(), R.id.action_checkRates, CheckRatesActivity.class);
        click(rates, R.id.checkratesbtn);
        assertEquals("Enter valid Countrycode !", ShadowToast.getTextOfLatestToast());
        type(rates, R.id.checkratesTxt, "44");
        click(rates, R.id.checkratesbtn);
        ListView list = rates.findViewById(R.id.list_view);
        // The rates arrive off the main thread, so the test waits until the adapter exists and
        // holds both rows.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("Country: United Kingdom", row(list, 0, R.id.country));
        assertEquals("Rate: 0.0150", row(list, 0, R.id.rate));
        // Kept to show that the failing 999 search neither empties nor replaces the list.
        ListAdapter shown = list.getAdapter();
        type(rates, R.id.checkratesTxt, "999");
        click(rates, R.id.checkratesbtn);
        await(() -> "No Details Found !".equals(alert()));
        assertEquals(2, shown.getCount()); // the next search leaves the rows on show as they were
    }

    @Test
    public void rechargeAndTransferHistoriesListTheirRows() throws Exception {
        MainActivity main = dialer();
        ListView payments = open(main, R.id.action_rechargeHistory, RechargeHistoryctivity.class).findViewById(R.id.list_view);
        await(() -> payments.getAdapter() != null);
        // Each history shows a single row after its first load.
        assertEquals("Before Bal:$ 7.50", row(payments, 0, R.id.before));
        assertEquals("10 Dec 2026", row(payments, 0, R.id.call_sec));
        ListView transfers = open(main, R.id.action_transactionHistory, TransactionHistory.class).findViewById(R.id.list_view);
        await(() -> transfers.getAdapter() != null);
        assertEquals("To: bob", row(transfers, 0, R.id.number));
        assertEquals("From: alice", row(transfers, 0, R.id.name));
        // A wrong stored password makes both history loads fail with the same alert.
        prefs("userName_password", "wrong");
        open(main, R.id.action_rechargeHistory, RechargeHistoryctivity.class);
        await(() -> "No Record Found !".equals(alert()));
        // Clears the first screen's alert, so the next await can't pass on the identical message
        // that screen left.
        ShadowAlertDialog.reset();
        open(main, R.id.action_transactionHistory, TransactionHistory.class);
        await(() -> "No Record Found !".equals(alert()));
        // A later load leaves the rows an earlier screen shows as they were.
        assertEquals(1, payments.getAdapter().getCount());
        assertEquals(1, transfers.getAdapter().getCount());
    }

    @Test
    public void transferChecksThenTransfers() throws Exception {
        MainActivity main = dialer();
        Transaction transfer = open(main, R.id.action_transaction, Transaction.class);
        // The checks come in order: account, then amount, where "." counts as no amount, then the
        // 1 USD minimum; only 100 reaches the server, which refuses it.
        click(transfer, R.id.transactButton);
        assertEquals("Please enter Account Number !", alert());
        type(transfer, R.id.to_acc_no, "bob");
        click(transfer, R.id.transactButton);
        assertEquals("Please enter Amount !", alert());
        type(transfer, R.id.amt_transact, ".");
        click(transfer, R.id.transactButton);
        assertEquals("Please enter Amount !", alert());
        type(transfer, R.id.amt_transact, "0.5");
        click(transfer, R.id.transactButton);
        assertEquals("Please enter amount above 1 USD  !", alert());
        type(transfer, R.id.amt_transact, "100");
        click(transfer, R.id.transactButton);
        await(() -> "Insufficient Balance In Master Pin".equals(ShadowToast.getTextOfLatestToast()));
        transfer = open(main, R.id.action_transaction, Transaction.class);
        type(transfer, R.id.to_acc_no, "bob");
        type(transfer, R.id.amt_transact, "2");
        click(transfer, R.id.transactButton);
        await(() -> "Amount Transferred Successfully".equals(ShadowToast.getTextOfLatestToast()));
        // Alice's 12.50 less the 2 sent leaves 10.50 in the server's data.
        assertEquals("10.50", operator.data.getJSONObject("subscribers").getJSONObject("alice").getString("balance"));
        java.net.ServerSocket closed = new java.net.ServerSocket(0); // a server that can't be reached
        closed.close();
        // apiBaseUrl is static, so every later request in this test goes to the closed port and
        // fails.
        AppConfig.apiBaseUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/api/rest/v1/";
        transfer = open(main, R.id.action_transaction, Transaction.class);
        type(transfer, R.id.to_acc_no, "bob");
        type(transfer, R.id.amt_transact, "2");
        click(transfer, R.id.transactButton);
        await(() -> "Transaction Failed!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void rechargePin() throws Exception {
        rechargepin pin = open(dialer(), R.id.action_rechargePin, rechargepin.class);
        // The button's handler is called directly with no view; an empty pin gets the alert at
        // once.
        pin.rechargepin(null);
        assertEquals("Please enter pin Number !", alert());
        // The server refuses 111 and accepts 123456789.
        type(pin, R.id.rechargepin, "111");
        pin.rechargepin(null);
        await(() -> "Recharge Failed!".equals(ShadowToast.getTextOfLatestToast()));
        type(pin, R.id.rechargepin, "123456789");
        pin.rechargepin(null);
        await(() -> "Recharge Successful".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void changePasswordChecksThenStoresTheNewOne() throws Exception {
        ChangePassword change = open(dialer(), R.id.action_changePassword, ChangePassword.class);
        // The checks run in order: an old password is present, the new one is longer than 7
        // letters (short has 5), then the new and confirm fields are equal.
        click(change, R.id.transactButton);
        assertEquals("Please enter old Password !", alert());
        type(change, R.id.oldpassword, "secret123");
        type(change, R.id.newpassword, "short");
        type(change, R.id.confpassword, "short");
        click(change, R.id.transactButton);
        assertEquals("New password Must Be Above 7 Letters !", alert());
        type(change, R.id.newpassword, "newsecret1");
        type(change, R.id.confpassword, "newsecret2");
        click(change, R.id.transactButton);
        assertEquals("New password & confirm Password Did't Match !", alert());
        type(change, R.id.confpassword, "newsecret1");
        click(change, R.id.transactButton);
        // A valid form raises a confirmation dialog, and pressing its positive button sends the
        // change.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "Password Changed Successfully".equals(ShadowToast.getTextOfLatestToast()));
        // The new password replaces the stored one under userName_password.
        assertEquals("newsecret1", PreferenceManager.getDefaultSharedPreferences(app).getString("userName_password", null));
    }

    @Test
    public void balanceIsShownOnTheDialerAndInMyAccount() throws Exception {
        MainActivity main = dialer();
        // The dialer shows the fetched balance with a dollar sign; My Account shows the same
        // amount after padded labels.
        await(() -> "$ 12.50".equals(((TextView) main.findViewById(R.id.balance)).getText().toString()));
        myaccount account = open(main, R.id.action_myAccount, myaccount.class);
        assertEquals("Username : alice", ((TextView) account.findViewById(R.id.pin)).getText().toString());
        assertEquals("Balance     : 12.50", ((TextView) account.findViewById(R.id.balance)).getText().toString());
    }

    @Test
    public void updateCheckWithoutTheStoreSaysUnavailable() throws Exception {
        // Parts compare as numbers: 2 < 10 makes 1.2.9 lower, 2 > 1 decides 2.0 at once, and the
        // extra 5 in 1.0.5 makes it higher than 1.0.
        assertEquals("<", aboutus.compareVersions("1.2.9", "1.10"));
        assertEquals(">", aboutus.compareVersions("2.0", "1.9.9"));
        assertEquals("<", aboutus.compareVersions("1.0", "1.0.5"));
        // The store can't be reached here: its connection goes to a closed port on loopback.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        try {
            aboutus about = launch(aboutus.class);
            // fetchVersion is called directly, with a null view.
            about.fetchVersion(null);
            await(() -> "Application is unavailable".equals(alert()));
        } finally {
            // The proxy properties are JVM-wide, so they are cleared even when the check fails,
            // which keeps HTTPS direct for later tests.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }
}
