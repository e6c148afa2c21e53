/*
 * Shows the subscription screen, where the user can start a free trial kept in default shared
 * preferences or buy one of three Play Billing subscriptions. On create it wires the buttons,
 * shows any stored trial count, and starts a billing connection on a background thread. After
 * setup it loads owned subscriptions into onPurchasesUpdated and then fetches prices, which enable
 * the buy buttons. The buy buttons read the shared currentSkuDetailsList. Both the trial button
 * and any owned purchase report back to the calling activity through setResult.
 */
package com.fenrivan.autowatchadmoneyads;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as its own PurchasesUpdatedListener, so Play Billing sends completed purchases back
 * through onPurchasesUpdated.
 */
public class SubscriptionActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * These three product ids are used for the price query, for matching price rows, for choosing
     * a purchase flow and for marking owned plans, so they must match the subscription ids
     * configured for the app.
     */
    private static final String MONTHLY_SUBSCRIPTION_ID = "android.purchased.subs.monthly";
    private static final String THREE_MONTHS_SUBSCRIPTION_ID = "android.purchased.subs.3months";
    private static final String SIX_MONTHS_SUBSCRIPTION_ID = "android.purchased.subs.6months";
    /**
     * Passed to setResult both when a trial starts and when a subscription is owned.
     */
    private static final int RESULT_CODE = 34;

    TextView txtTrialRemain;
    TextView txtMonthlyPrice;
    TextView txt3MonthsPrice;
    TextView txt6MonthsPrice;
    TextView txtMonthlySubscribed;
    TextView txt3MonthsSubscribed;
    TextView txt6MonthsSubscribed;
    Button btnTrial;
    Button btnBuyMonthly;
    Button btnBuy3Months;
    Button btnBuy6Months;
    Button btnRetry;
    LinearLayout layoutLoadSuccess;
    RelativeLayout layoutLoadFail;

    private BillingClient billingClient;
    /**
     * Set only when the price query succeeds, and read by buySubscription to find the product to
     * launch.
     */
    List<SkuDetails> currentSkuDetailsList = null;
    Boolean isPurchaseSuccess = false;
    /**
     * Set to true at the end of every onPurchasesUpdated call, whatever the response code.
     */
    Boolean isPurchasing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscription_view);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        txtTrialRemain = findViewById(R.id.txtTrialRemain);
        txtMonthlyPrice = findViewById(R.id.txtMonthlyPrice);
        txt3MonthsPrice = findViewById(R.id.txt3MonthsPrice);
        txt6MonthsPrice = findViewById(R.id.txt6MonthsPrice);
        txtMonthlySubscribed = findViewById(R.id.txtMonthlySubscribled);
        txt3MonthsSubscribed = findViewById(R.id.txt3MonthsSubscribled);
        txt6MonthsSubscribed = findViewById(R.id.txt6MonthsSubscribled);
        // The "subscribed" labels stay hidden until onPurchasesUpdated finds an owned purchase for
        // that plan.
        txtMonthlySubscribed.setVisibility(View.GONE);
        txt3MonthsSubscribed.setVisibility(View.GONE);
        txt6MonthsSubscribed.setVisibility(View.GONE);
        btnTrial = findViewById(R.id.btnTrial);
        btnBuyMonthly = findViewById(R.id.btnBuyMonthly);
        btnBuy3Months = findViewById(R.id.btnBuy3Months);
        btnBuy6Months = findViewById(R.id.btnBuy6Months);
        // Disabled until a price for that plan arrives, so buySubscription can't run before
        // currentSkuDetailsList is set.
        btnBuyMonthly.setEnabled(false);
        btnBuy3Months.setEnabled(false);
        btnBuy6Months.setEnabled(false);
        btnTrial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trial button hides itself, so a trial can be started only once from this
                // screen.
                btnTrial.setVisibility(View.GONE);
                txtTrialRemain.setText("Remain 5 times");
                txtTrialRemain.setVisibility(View.VISIBLE);
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Writes 5 under "RemainTimes"; onCreate later treats any stored value of zero or
                // more as an active trial.
                editor.putInt("RemainTimes", 5);
                editor.commit();
                Toast.makeText(getApplicationContext(), "Success", Toast.LENGTH_SHORT).show();

                // An empty intent is enough here, since the result code alone marks the trial
                // start.
                setResult(RESULT_CODE, new Intent());
            }
        });

        btnBuyMonthly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buySubscription(MONTHLY_SUBSCRIPTION_ID);
            }
        });
        btnBuy3Months.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buySubscription(THREE_MONTHS_SUBSCRIPTION_ID);
            }
        });

        btnBuy6Months.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buySubscription(SIX_MONTHS_SUBSCRIPTION_ID);
            }
        });

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // -1 is the default when no trial has been started, so the trial button stays visible. A
        // stored 3 hides the button and shows "Remain 3 times".
        int remainTimes = sharedPreferences.getInt("RemainTimes", -1);
        if (remainTimes >= 0){
            btnTrial.setVisibility(View.GONE);
            txtTrialRemain.setVisibility(View.VISIBLE);
            txtTrialRemain.setText("Remain " + remainTimes + " times");
        }

        layoutLoadFail = findViewById(R.id.layoutLoadFail);
        // The failure panel shows only after a failed price query; Retry runs the whole
        // connect-and-query sequence again.
        layoutLoadFail.setVisibility(View.GONE);
        layoutLoadSuccess = findViewById(R.id.layoutLoadSuccess);
        btnRetry = findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkSubscriptionStatus();
            }
        });

        // Passing this as the listener sends purchases made through launchBillingFlow to
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this).setListener(this).build();
        // startConnection returns at once and reports through callbacks, so the thread only starts
        // that call. Later UI work is posted with runOnUiThread in the price callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkSubscriptionStatus();
            }
        }).start();
    }

    public void buySubscription(String skuId) {
        // Walks the fetched products and launches the flow for the first one whose id matches. If
        // no id matches, nothing happens.
        for( SkuDetails skuDetail : currentSkuDetailsList)
        {
            if (skuId.equals(skuDetail.getSku())){
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetail)
                        .build();
                // The result comes back later through onPurchasesUpdated, not as a return value
                // here.
                billingClient.launchBillingFlow(this, flowParams);
                break;
            }
        }
    }
    /**
     * Connects to Play Billing, applies purchases the user already owns, then fetches prices for
     * the three plans. If setup returns any code other than OK, nothing on screen changes.
     */
    public void checkSubscriptionStatus() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int resultCode) {
                if (resultCode == BillingClient.BillingResponse.OK) {
                    // Owned subscriptions are passed to onPurchasesUpdated, the same path a fresh
                    // purchase takes, so both mark plans the same way.
                    Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    onPurchasesUpdated(purchasesResult.getResponseCode(), purchasesResult.getPurchasesList());

                    List<String> skuList = new ArrayList<>();
                    skuList.add(MONTHLY_SUBSCRIPTION_ID);
                    skuList.add(THREE_MONTHS_SUBSCRIPTION_ID);
                    skuList.add(SIX_MONTHS_SUBSCRIPTION_ID);
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                    // All three ids are asked for in one request of type SUBS. The listener fills
                    // in prices and switches between the loaded and failed panels.
                    billingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                                    // A null list is treated as a failure, like a non-OK code, so
                                    // the failure panel shows.
                                    if(responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null)
                                    {
                                        // Stored before any buy button is enabled. A product not
                                        // returned leaves its button disabled and its price text
                                        // unchanged.
                                        currentSkuDetailsList = skuDetailsList;
                                        for( final SkuDetails skuDetail : currentSkuDetailsList)
                                        {
                                            // A returned price of "$1.99" gives "Price $1.99". The
                                            // price string comes from the billing library as it
                                            // stands.
                                            final String priceText = "Price ";
                                            final String sku = skuDetail.getSku();
                                            final String price = skuDetail.getPrice();

                                            if(MONTHLY_SUBSCRIPTION_ID.equals(sku)) {
                                                // View changes from the billing callback are posted
                                                // to the UI thread. The values they use are copied
                                                // into final locals first.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        txtMonthlyPrice.setText(priceText + price);
                                                        btnBuyMonthly.setEnabled(true);
                                                    }
                                                });
                                            }
                                            else if(THREE_MONTHS_SUBSCRIPTION_ID.equals(sku)) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        txt3MonthsPrice.setText(priceText + price);
                                                        btnBuy3Months.setEnabled(true);
                                                    }
                                                });
                                            }
                                            else if(SIX_MONTHS_SUBSCRIPTION_ID.equals(sku)) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        txt6MonthsPrice.setText(priceText + price);
                                                        btnBuy6Months.setEnabled(true);
                                                    }
                                                });
                                            }
                                        }

                                        // Shown after the loop, so the panel appears with every
                                        // returned price already queued.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                layoutLoadFail.setVisibility(View.GONE);
                                                layoutLoadSuccess.setVisibility(View.VISIBLE);
                                            }
                                        });
                                    }
                                    else
                                    {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                layoutLoadFail.setVisibility(View.VISIBLE);
                                                layoutLoadSuccess.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                }
                            });
                }
            }
            // Does nothing on disconnect; reconnecting happens only through Retry.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        // Both a non-OK code and a null list leave the screen unchanged.
        if (responseCode == BillingClient.BillingResponse.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                String sku = purchase.getSku();
                // Each owned product id swaps its buy button for its "subscribed" label. Ids not
                // among the three are ignored.
                switch (sku) {
                    case MONTHLY_SUBSCRIPTION_ID:
                        txtMonthlySubscribed.setVisibility(View.VISIBLE);
                        btnBuyMonthly.setVisibility(View.GONE);
                        break;
                    case THREE_MONTHS_SUBSCRIPTION_ID:
                        txt3MonthsSubscribed.setVisibility(View.VISIBLE);
                        btnBuy3Months.setVisibility(View.GONE);
                        break;
                    case SIX_MONTHS_SUBSCRIPTION_ID:
                        txt6MonthsSubscribed.setVisibility(View.VISIBLE);
                        btnBuy6Months.setVisibility(View.GONE);
                        break;
                }
            }

            // Any owned purchase at all, even one not matched above, sets the result with the
            // "IsSubscrible" extra set to true. It replaces a result set earlier by the trial
            // button.
            if(purchases.size() > 0) {
                Intent intent = new Intent();
                intent.putExtra("IsSubscrible", true);
                setResult(RESULT_CODE, intent);
            }
        }
        isPurchasing = true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The Up arrow closes this screen, and the caller receives whatever result was last set.
        finish();
        return true;
    }
}
