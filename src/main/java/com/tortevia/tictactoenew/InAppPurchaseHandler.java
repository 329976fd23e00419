/*
 * Runs a single-product in-app purchase through the Play Billing library while a blocking wait
 * dialog is shown. handle opens the dialog and connects; on a good connection, the product details
 * are queried and the purchase flow is launched on the handler's thread. Results arrive in
 * handlePurchaseUpdate, which is registered as the purchases listener at construction. A purchased
 * item is acknowledged, recorded in the Datastore and saved to a local file before the success
 * task runs. Success, pending and failure each post a message to the dialog, log an analytics
 * event and close the dialog two seconds later, while a cancelled purchase closes it at once.
 */
package com.tortevia.tictactoenew;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class InAppPurchaseHandler {
    private final Activity activity;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that builds
     * this object; dialog updates and the success task run through it.
     */
    private final Handler handler;
    private final BillingClient billingClient;
    /**
     * Set only by a successful product query, and read by launchBillingFlow.
     */
    private SkuDetails proVersionSkuDetails;
    private final Runnable postSuccessfulPurchaseTask;
    /**
     * Created anew by each handle call; the ending paths below update and dismiss it.
     */
    private Dialog waitDialog;

    public InAppPurchaseHandler(Activity activity, Runnable postSuccessfulPurchaseTask) {
        this.activity = activity;
        this.postSuccessfulPurchaseTask = postSuccessfulPurchaseTask;
        this.handler = new Handler();

        // Pending purchases are enabled, so the listener can report a PENDING state as well as
        // PURCHASED.
        this.billingClient = BillingClient.newBuilder(this.activity)
            .setListener(this::handlePurchaseUpdate)
            .enablePendingPurchases()
            .build();
    }

    /**
     * Must run before any other step, because it creates the dialog that the later callbacks
     * update and dismiss.
     */
    public void handle() {
        this.waitDialog = this.createWaitDialog();
        this.waitDialog.show();

        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    //the billing client is ready
                    InAppPurchaseHandler.this.queryForSkuDetailsAndLaunchBillingFlow();
                } else {
                    Log.w("TicTacToe", String.format("Start connection failed. Response code: %d, Debug message: %s", billingResult.getResponseCode(), billingResult.getDebugMessage()));
                    // No connection was made, so this failure does not end one.
                    InAppPurchaseHandler.this.handleFailure(false);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w("TicTacToe", "Billing service disconnected");
                InAppPurchaseHandler.this.handleFailure(false);
            }
        });
    }

    /**
     * The dialog is not cancelable and both buttons are hidden, so the user cannot close it; only
     * the dismiss calls below close it.
     */
    private Dialog createWaitDialog() {
        Dialog dialog = new Dialog(this.activity);
        dialog.setContentView(R.layout.dialog_view);
        dialog.setCancelable(false);

        TextView textView = dialog.findViewById(R.id.dialogTitle);
        textView.setText(R.string.proVersionPurchase);

        textView = dialog.findViewById(R.id.dialogBody);
        textView.setText(R.string.proVersionPurchaseDialogBody);

        View button = dialog.findViewById(R.id.firstButton);
        button.setVisibility(View.INVISIBLE);

        button = dialog.findViewById(R.id.secondButton);
        button.setVisibility(View.INVISIBLE);

        return dialog;
    }

    //step 1. query the product details of the pro version
    private void queryForSkuDetailsAndLaunchBillingFlow() {
        List<String> skusList = new ArrayList<String>();
        skusList.add("com.ascentyapps.tictactoenew.pro");

        SkuDetailsParams params = SkuDetailsParams.newBuilder()
            .setSkusList(skusList)
            .setType(BillingClient.SkuType.INAPP)
            .build();

        // Cleared first, so an earlier result is never reused when this query fails.
        this.proVersionSkuDetails = null;
        this.billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList1) -> {
            // An OK code with a null or empty list still counts as a failure.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList1 != null && !skuDetailsList1.isEmpty()) {
                this.proVersionSkuDetails = skuDetailsList1.get(0);
                //proceed with the payment flow
                this.handler.post(() -> launchBillingFlow());
            } else {
                Log.w("TicTacToe", String.format("Query sku failed. Response code: %d, Debug message: %s", billingResult.getResponseCode(), billingResult.getDebugMessage()));
                this.handleFailure(true);
            }
        });
    }

    //step 2. launch the billing flow for the queried product
    private void launchBillingFlow() {
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(this.proVersionSkuDetails)
            .build();
        // A non-OK result means the purchase screen was not shown; results after a successful
        // launch arrive in handlePurchaseUpdate.
        BillingResult billingResult = this.billingClient.launchBillingFlow(this.activity, billingFlowParams);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w("TicTacToe", "Launch billing flow failed. Response code: " + billingResult.getResponseCode());
            this.handleFailure(true);
        }
    }

    //step 3. handle the payment result
    private void handlePurchaseUpdate(BillingResult billingResult, List<Purchase> purchases) {
        // Only the first purchase in the list is examined.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
            Purchase purchase = purchases.get(0);

            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                this.acknowledgeProVersionPurchase(purchase);
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                this.handlePending();
            } else {
                this.handleFailure(true);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i("TicTacToe", "Purchase cancelled");
            // A cancel dismisses the dialog at once, with no message, no analytics event and no
            // endConnection.
            this.handler.post(() -> this.waitDialog.dismiss());
        } else {
            //any other response code
            Log.w("TicTacToe", String.format("Purchase failed. Response code: %d, Debug message: %s", billingResult.getResponseCode(), billingResult.getDebugMessage()));
            this.handleFailure(true);
        }
    }

    //step 4. acknowledge the purchase and store the pro version state
    private void acknowledgeProVersionPurchase(Purchase purchase) {
        // Acknowledgement and recording of the pro state happen only for purchases that are not
        // yet acknowledged.
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

            this.billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The pro flag, token and purchase time are set before the preferences are
                    // written, so the saved file includes them.
                    Datastore.getInstance().setProVersion(true);
                    Datastore.getInstance().setPurchaseToken(purchase.getPurchaseToken());
                    Datastore.getInstance().setPurchaseTimestamp(Instant.ofEpochMilli(purchase.getPurchaseTime()));

                    Datastore.getInstance().writeAppPreferencesToLocalFile(this.activity);
                    this.handleSuccess();
                } else {
                    Log.w("TicTacToe", String.format("Purchase acknowledge failed. Response code: %d, Debug message: %s", billingResult.getResponseCode(), billingResult.getDebugMessage()));
                    this.handleFailure(true);
                }
            });
        }
    }

    private void handleSuccess() {
        this.billingClient.endConnection(); //close the billing connection to free its resources
        // The success task runs on the handler's thread after the dialog text changes; the price
        // sent with the purchase event is read from the remote config key pro_sku_price.
        this.handler.post(() -> {
            TextView textView = this.waitDialog.findViewById(R.id.dialogBody);
            textView.setText(R.string.proVersionPurchaseSuccess);
            this.postSuccessfulPurchaseTask.run();

            this.logInAppPurchaseEvent("Completed");
            Utils.sendKochavaPurchaseEvent("com.ascentyapps.tictactoenew.pro", FirebaseRemoteConfig.getInstance().getDouble("pro_sku_price"));
        });
        // Queued after the post above, so the message shows for about two seconds before the
        // dialog closes.
        this.handler.postDelayed(() -> this.waitDialog.dismiss(), 2000);
    }

    private void handlePending() {
        this.billingClient.endConnection(); //close the billing connection to free its resources
        this.handler.post(() -> {
            TextView textView = this.waitDialog.findViewById(R.id.dialogBody);
            textView.setText(R.string.proVersionPurchasePending);

            this.logInAppPurchaseEvent("Pending");
        });
        this.handler.postDelayed(() -> this.waitDialog.dismiss(), 2000);
    }

    /**
     * Setup failures pass false; failures after a successful connection pass true.
     */
    private void handleFailure(boolean closeConnection) {
        if (closeConnection) {
            this.billingClient.endConnection(); //close the billing connection to free its resources
        }
        this.handler.post(() -> {
            TextView textView = this.waitDialog.findViewById(R.id.dialogBody);
            textView.setText(R.string.proVersionPurchaseFailed);

            this.logInAppPurchaseEvent("Abandoned");
        });
        this.handler.postDelayed(() -> this.waitDialog.dismiss(), 2000);
    }

    /**
     * Logs an InAppPurchaseEvent with the app UUID (or the text NULL when none is stored) and the
     * given state: Completed, Pending or Abandoned.
     */
    private void logInAppPurchaseEvent(String purchaseState) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.activity);
        Bundle params = new Bundle();
        UUID userUUid = Datastore.getInstance().getAppUuid();
        params.putString("AppUuid", (userUUid != null) ? userUUid.toString() : "NULL");
        params.putString("inAppPurchaseItemType", "proVersion");
        params.putString("inAppPurchaseState", purchaseState);
        mFirebaseAnalytics.logEvent("InAppPurchaseEvent", params);
    }
}
