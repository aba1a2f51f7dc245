package com.selneria.jetaudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.StoreBillingService;
import com.selneria.jetaudioplut.R;

import java.util.List;

import unnamed.PermissionUtils;

/**
 * Purchase screen of a paid plugin (extras "sku" and "name"). It asks the store's billing service
 * what the user owns; an owned product finishes with RESULT_OK, otherwise it starts the store's
 * buy flow and checks again when that returns. Every failure finishes with RESULT_CANCELED.
 * The result intent carries "sku".
 */
public class JInAppBillingActivity extends Activity {

    public interface PurchaseResultListener {
    }

    public interface SetupListener {
        void onSetupFailed();

        void onMessage(String message, String detail);
    }

    public interface PurchaseListener {
    }

    public interface RestoreListener {
        /** The owned products are known (PermissionUtils holds them), or could not be asked (false). */
        void onRestoreFinished(boolean success);
    }

    static final int REQUEST_BUY = 1001;

    String sku;

    /**
     * Asks the store which products are owned and records them; the listener hears on the main
     * thread. False: the store cannot be asked, and no answer follows.
     */
    public static boolean restorePurchases(Context context, final RestoreListener listener) {
        if (!StoreBillingService.isBillingSupported(context)) {
            return false;
        }
        PermissionUtils.setOwnedProducts(StoreBillingService.getPurchases(context));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onRestoreFinished(true);
            }
        });
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sku = getIntent().getStringExtra("sku");
        setResult(RESULT_CANCELED, new Intent().putExtra("sku", sku));
        if (!StoreBillingService.isBillingSupported(this)) {
            new SetupErrorListener(new InAppBillingStub(), new SetupListener() {
                @Override
                public void onSetupFailed() {
                    PermissionUtils.billingAvailable = false;
                }

                @Override
                public void onMessage(String message, String detail) {
                    showMessageAndFinish(message);
                }
            }, this).onError();
            return;
        }
        if (checkOwned()) {
            return;
        }
        if (!StoreBillingService.launchPurchase(this, sku, REQUEST_BUY)) {
            showMessageAndFinish(getString(R.string.cant_purchase_plugin));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_BUY && !checkOwned()) {
            finish();
        }
    }

    /** Records what the store reports as owned; finishes with RESULT_OK when sku is among it. */
    boolean checkOwned() {
        List<String> owned = StoreBillingService.getPurchases(this);
        PermissionUtils.setOwnedProducts(owned);
        if (sku == null || !owned.contains(sku)) {
            return false;
        }
        setResult(RESULT_OK, new Intent().putExtra("sku", sku));
        finish();
        return true;
    }

    void showMessageAndFinish(String message) {
        String name = getIntent().getStringExtra("name");
        new AlertDialog.Builder(this).setTitle(name != null ? name : getString(R.string.purchase))
                .setMessage(message)
                .setPositiveButton(R.string.close, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                }).show();
    }
}
