/*
 * Exercises each way of unlocking issue 101, which carries a product: in-app purchase,
 * subscription, voucher and free-read form, plus cases that must leave it locked. Each test opens
 * PrepareMagazineActivity, waits for its PurchaseFragment and clicks a button. It then either
 * waits for the reader intent with an unlocked copy or checks that nothing started. Purchases are
 * queued with BillingClient.addTestPurchase before the click that starts billing, and dialogs are
 * found by their fragment tags.
 */
package store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.solreto.models.Magazine;
import com.solreto.ui.PrepareMagazineActivity;
import com.solreto.ui.PurchaseFragment;
import com.vocediferrara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import testsupport.Wait;

/** The ways to an issue with a product: buy, subscribe, voucher, free read. */
@RunWith(RobolectricTestRunner.class)
public class BuyTest extends StoreTestBase {

    /**
     * Shared with the helpers so that dialogs and started intents are looked up on the activity
     * the current test opened; the restore test reassigns it after recreate.
     */
    private PrepareMagazineActivity activity;

    /**
     * The extra idle lets main-thread work posted after the fragment appears run before any button
     * is clicked.
     */
    private PurchaseFragment openLocked() {
        activity = open(101);
        Wait.until(() -> content(activity) instanceof PurchaseFragment);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (PurchaseFragment) content(activity);
    }

    /**
     * performClick works on hidden views too, so asserting VISIBLE first makes a test fail on a
     * button the user could not press.
     */
    private void click(Fragment fragment, int id) {
        View view = fragment.requireView().findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        view.performClick();
    }

    /**
     * Polls until the DialogFragment with that tag is added; requireDialog throws if its dialog
     * has not been created.
     */
    private Dialog awaitDialog(String tag) {
        Wait.until(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).requireDialog();
    }

    /**
     * The reader must receive issue 101 without its product, the sign that it was unlocked.
     */
    private void assertOpensUnlocked() {
        Magazine magazine = (Magazine) awaitReader(activity).getSerializableExtra("MAGAZINE");
        assertEquals(101, magazine.getId());
        assertFalse(magazine.hasProduct());
    }

    @Test
    public void unpaidPurchaseStaysLocked() {
        // No test purchase is queued, so the purchase yields nothing to post and the same fragment
        // instance stays as content.
        PurchaseFragment fragment = openLocked();
        click(fragment, R.id.button_purchase);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertTrue(content(activity) == fragment);
    }

    @Test
    public void purchaseIsPostedAndOpensIssue() throws Exception {
        PurchaseFragment fragment = openLocked();
        // Queued as an INAPP purchase before the click that starts the billing flow.
        BillingClient.addTestPurchase(BillingClient.ProductType.INAPP, new Purchase(
                "{\"productId\":\"issue_single\",\"purchaseToken\":\"buy-1\",\"packageName\":\"com.vocediferrara\"}", "sig-1"));
        click(fragment, R.id.button_purchase);
        assertOpensUnlocked();
    }

    @Test
    public void subscriptionIsPostedAndOpensIssue() throws Exception {
        click(openLocked(), R.id.button_subscriptions);
        Dialog dialog = awaitDialog("subscriptions");
        RecyclerView list = dialog.findViewById(R.id.recycler_view);
        // The subscription list fills asynchronously; one offer is expected.
        Wait.until(() -> list.getAdapter().getItemCount() == 1);
        BillingClient.addTestPurchase(BillingClient.ProductType.SUBS, new Purchase(
                "{\"productId\":\"sub_monthly\",\"purchaseToken\":\"sub-1\",\"packageName\":\"com.vocediferrara\"}", "sig-2"));
        // The dialog's list is measured and laid out by hand at 600 x 800 so that row 0 has a view
        // holder to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertOpensUnlocked();
    }

    @Test
    public void voucherOpensIssue() {
        click(openLocked(), R.id.button_voucher);
        Dialog dialog = awaitDialog("voucher");
        ((EditText) dialog.findViewById(R.id.edit_text_code)).setText("NATALE2026");
        // The positive button submits the code; an accepted one must open the unlocked issue.
        dialog.findViewById(R.id.button_positive).performClick();
        assertOpensUnlocked();
    }

    @Test
    public void wrongVoucherShowsError() {
        click(openLocked(), R.id.button_voucher);
        Dialog dialog = awaitDialog("voucher");
        ((EditText) dialog.findViewById(R.id.edit_text_code)).setText("WRONG");
        dialog.findViewById(R.id.button_positive).performClick();
        // A rejected code shows a toast and keeps the dialog open without starting the reader.
        Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void freeReadAsksForMissingUserDataThenOpensIssue() {
        click(openLocked(), R.id.button_free_read);
        Dialog dialog = awaitDialog("freeRead");
        ((EditText) dialog.findViewById(R.id.edit_text_abo)).setText("4711");
        ((EditText) dialog.findViewById(R.id.edit_text_surname)).setText("Bianchi");
        // The first submit has only the first two fields; the email field that appears, together
        // with a toast, asks for the rest before the second submit opens the issue.
        dialog.findViewById(R.id.button_positive).performClick();
        Wait.until(() -> dialog.findViewById(R.id.text_input_layout_email).getVisibility() == View.VISIBLE);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.edit_text_email)).setText("bianchi@example.org");
        ((EditText) dialog.findViewById(R.id.edit_text_personal_number)).setText("BNCMRA70");
        ((EditText) dialog.findViewById(R.id.edit_text_phone)).setText("0532 123456");
        dialog.findViewById(R.id.button_positive).performClick();
        assertOpensUnlocked();
    }

    /**
     * Fills every field of the form, so a single submit is complete.
     */
    private static void fillFreeRead(Dialog dialog) {
        ((EditText) dialog.findViewById(R.id.edit_text_abo)).setText("4711");
        ((EditText) dialog.findViewById(R.id.edit_text_surname)).setText("Bianchi");
        ((EditText) dialog.findViewById(R.id.edit_text_email)).setText("bianchi@example.org");
        ((EditText) dialog.findViewById(R.id.edit_text_personal_number)).setText("BNCMRA70");
        ((EditText) dialog.findViewById(R.id.edit_text_phone)).setText("0532 123456");
    }

    /** Sent twice, then closed: neither answer opens the issue. */
    @Test
    public void freeReadSentTwiceThenClosedOpensNothing() {
        click(openLocked(), R.id.button_free_read);
        Dialog dialog = awaitDialog("freeRead");
        fillFreeRead(dialog);
        // Two submits followed by cancel; the answers to both requests must arrive after the form
        // closed and start nothing.
        dialog.findViewById(R.id.button_positive).performClick();
        dialog.findViewById(R.id.button_positive).performClick();
        dialog.findViewById(R.id.button_negative).performClick();
        long end = System.currentTimeMillis() + 1500;
        // Wait.until serves as a 1500 ms sleep here, giving the late answers time to arrive before
        // the check.
        Wait.until(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    /** The form restored after the screen turned has no listener: a granted request still closes it. */
    @Test
    public void restoredFreeReadFormClosesWhenGranted() {
        // Kept as an ActivityController so the same activity can be recreated as on a screen turn.
        ActivityController<PrepareMagazineActivity> controller = Robolectric.buildActivity(PrepareMagazineActivity.class,
                PrepareMagazineActivity.newIntent(context, 101)).setup();
        activity = controller.get();
        Wait.until(() -> content(activity) instanceof PurchaseFragment);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        click(content(activity), R.id.button_free_read);
        awaitDialog("freeRead");
        // recreate builds a new activity from saved state, and the dialog fragment is restored
        // with it, so both are fetched again from the new activity.
        controller.recreate();
        activity = controller.get();
        Dialog dialog = awaitDialog("freeRead");
        fillFreeRead(dialog);
        dialog.findViewById(R.id.button_positive).performClick();
        // Passes once the restored form is dismissed and its fragment removed.
        Wait.until(() -> activity.getSupportFragmentManager().findFragmentByTag("freeRead") == null);
    }
}
