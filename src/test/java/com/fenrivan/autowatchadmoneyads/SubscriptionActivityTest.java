/*
 * Drives SubscriptionActivity under Robolectric against the stub billing client. It checks the
 * trial button, price loading, retrying after a failed load, buying plans and the Up arrow. The
 * stub answers by posting to the main looper, so any test that needs prices or purchase results
 * must pump that looper through await or idle. Two pieces of process-wide state steer the stub:
 * the static BillingClient.paid flag and the billing.catalog system property. resetStore puts both
 * back after every test so that one test's settings never reach the next.
 */
package com.fenrivan.autowatchadmoneyads;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.Window;

import com.android.billingclient.api.BillingClient;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest {

    /**
     * Runs after every test, failing ones included; without it, a paid flag or catalogue path left
     * by one test would change what the store answers in the tests after it.
     */
    @After
    public void resetStore() {
        BillingClient.paid = false;
        System.clearProperty("billing.catalog");
    }

    /**
     * Gives each test a fresh directory for catalogue files, removed when the test ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The screen, as the launcher starts it. */
    private static ActivityController<SubscriptionActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Uses the package's launch intent rather than a bare one, so the activity receives the
        // same intent it would get when opened from the launcher.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(SubscriptionActivity.class, intent);
    }

    /** Runs the store's answers on the main thread until done holds, for 5 s at most. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 10 ms bound the wait to about 5 s; the loop ends as soon as done holds,
        // and on timeout it returns quietly so the assertions that follow report the failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Running the queued main-looper tasks is what delivers the stub's posted callbacks;
            // sleeping alone would never run them.
            shadowOf(getMainLooper()).idle();
        }
    }

    private static SubscriptionActivity openWithPrices() throws InterruptedException {
        SubscriptionActivity activity = launch().setup().get();
        // The monthly button serves as the sign that prices have arrived, since it stays disabled
        // until then and the monthly SKU is in every catalogue these tests use.
        await(() -> activity.btnBuyMonthly.isEnabled());
        return activity;
    }

    @Test
    public void opensWithUpArrowAndWaitsForTheStore() {
        // Only create runs and the looper is not pumped, so the buttons are checked before any
        // store answer could enable them.
        SubscriptionActivity activity = launch().create().get();

        ActionBar actionBar = activity.getSupportActionBar();
        // The Up arrow is on when the DISPLAY_HOME_AS_UP bit is set in the display options mask.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertFalse(activity.btnBuyMonthly.isEnabled());
        assertFalse(activity.btnBuy3Months.isEnabled());
        assertFalse(activity.btnBuy6Months.isEnabled());
        assertEquals(View.GONE, activity.txtMonthlySubscribed.getVisibility());
        assertEquals(View.GONE, activity.layoutLoadFail.getVisibility());
        assertEquals(View.VISIBLE, activity.btnTrial.getVisibility());
    }

    @Test
    public void startsTheFreeTrial() {
        SubscriptionActivity activity = launch().setup().get();
        activity.btnTrial.performClick();

        // -1 as the default makes a missing RemainTimes key fail this check instead of passing as
        // a stored count.
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(activity).getInt("RemainTimes", -1));
        assertEquals(View.GONE, activity.btnTrial.getVisibility());
        assertEquals(View.VISIBLE, activity.txtTrialRemain.getVisibility());
        assertEquals("Remain 5 times", activity.txtTrialRemain.getText().toString());
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        assertEquals(34, shadowOf(activity).getResultCode());
    }

    @Test
    public void showsTrialUsesLeft() {
        // commit writes synchronously, so the count is stored before setup reads it; a stored 0
        // shows that any saved count, even zero, hides the trial button.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt("RemainTimes", 0).commit();
        SubscriptionActivity activity = launch().setup().get();

        assertEquals(View.GONE, activity.btnTrial.getVisibility());
        assertEquals(View.VISIBLE, activity.txtTrialRemain.getVisibility());
        assertEquals("Remain 0 times", activity.txtTrialRemain.getText().toString());
    }

    @Test
    public void showsThePricesOfTheCataloguedPlans() throws Exception {
        File catalog = folder.newFile();
        // Only the monthly and 6-months SKUs are listed, so the 3-months plan gets no price and
        // its button stays disabled, as checked below.
        Files.write(catalog.toPath(),
                "android.purchased.subs.monthly=$2.50\nandroid.purchased.subs.6months=$9.00\n".getBytes());
        // The stub reads this path on every price query, so it must be set before the activity
        // launches.
        System.setProperty("billing.catalog", catalog.getPath());
        SubscriptionActivity activity = openWithPrices();

        assertEquals("Price $2.50", activity.txtMonthlyPrice.getText().toString());
        assertEquals("Price $9.00", activity.txt6MonthsPrice.getText().toString());
        assertTrue(activity.btnBuy6Months.isEnabled());
        assertFalse(activity.btnBuy3Months.isEnabled());
    }

    @Test
    public void retriesWhenTheStoreIsOutOfReach() throws Exception {
        // A path inside the temp folder that was never created makes the stub fail to open the
        // catalogue and answer SERVICE_UNAVAILABLE.
        System.setProperty("billing.catalog", new File(folder.getRoot(), "missing").getPath());
        SubscriptionActivity activity = launch().setup().get();
        await(() -> activity.layoutLoadFail.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.layoutLoadFail.getVisibility());
        assertEquals(View.GONE, activity.layoutLoadSuccess.getVisibility());

        // Clearing the property sends the stub back to its default catalogue, whose monthly price
        // is the $1.99 checked below.
        System.clearProperty("billing.catalog");
        activity.btnRetry.performClick();
        await(() -> activity.btnBuyMonthly.isEnabled());

        assertEquals("Price $1.99", activity.txtMonthlyPrice.getText().toString());
        assertEquals(View.GONE, activity.layoutLoadFail.getVisibility());
        assertEquals(View.VISIBLE, activity.layoutLoadSuccess.getVisibility());
    }

    @Test
    public void buysAPlanOnlyWhenPaid() throws Exception {
        SubscriptionActivity activity = openWithPrices();
        activity.btnBuy3Months.performClick();
        // With paid still false, the stub has posted USER_CANCELED; idle delivers it before the
        // checks run.
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, activity.txt3MonthsSubscribed.getVisibility());
        assertEquals(View.VISIBLE, activity.btnBuy3Months.getVisibility());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // Setting the flag after the prices have loaded still takes effect, because the stub reads
        // it on each launchBillingFlow call.
        BillingClient.paid = true;
        activity.btnBuy3Months.performClick();
        shadowOf(getMainLooper()).idle();

        assertEquals(View.VISIBLE, activity.txt3MonthsSubscribed.getVisibility());
        assertEquals(View.GONE, activity.btnBuy3Months.getVisibility());
        // Buying the 3-months plan must leave the monthly plan's subscribed label hidden.
        assertEquals(View.GONE, activity.txtMonthlySubscribed.getVisibility());
        assertEquals(34, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("IsSubscrible", false));
    }

    @Test
    public void showsASubscriptionBoughtBefore() throws Exception {
        BillingClient.paid = true;
        openWithPrices().btnBuy6Months.performClick();
        shadowOf(getMainLooper()).idle();

        // The purchase was written to the stub's preferences, which outlive the first activity, so
        // this second launch sees it through queryPurchases.
        SubscriptionActivity again = launch().setup().get();
        await(() -> again.txt6MonthsSubscribed.getVisibility() == View.VISIBLE);

        assertEquals(View.VISIBLE, again.txt6MonthsSubscribed.getVisibility());
        assertEquals(View.GONE, again.btnBuy6Months.getVisibility());
        assertEquals(34, shadowOf(again).getResultCode());
    }

    @Test
    public void upClosesTheScreen() {
        SubscriptionActivity activity = launch().setup().get();
        // Calls the menu handler directly with a home item, the way a tap on the Up arrow would
        // reach it.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));

        assertTrue(activity.isFinishing());
    }
}
