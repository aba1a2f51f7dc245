/*
 * Exercises the AM3D window's purchase button under Robolectric, with store ownership faked
 * through the static state of StoreBillingService and PermissionUtils. Each test opens the window,
 * reads the button, and in two tests taps it, takes the billing intent and feeds a result back
 * with receiveResult. The label and isPurchased() then show whether the window re-read ownership.
 */
package com.selneria.jetaudio.SFX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.android.vending.billing.StoreBillingService;
import com.selneria.jetaudio.JInAppBillingActivity;
import com.selneria.jetaudioplut.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import unnamed.Am3dPurchase;
import unnamed.PermissionUtils;

/** The plugin purchase button of the effect windows, on the AM3D window. */
@RunWith(RobolectricTestRunner.class)
public class SfxPurchaseButtonTest {

    /**
     * Ownership and billing availability live in static fields, so without this reset a purchase
     * set by one test would make the next window open as already bought.
     */
    @After
    public void forgetPurchases() {
        StoreBillingService.setPurchased(Am3dPurchase.purchaseKey, false);
        PermissionUtils.setOwnedProducts(Collections.<String>emptyList());
        PermissionUtils.billingAvailable = true;
    }

    private JpAM3DSettingWnd open() {
        JpAM3DSettingWnd window = Robolectric.buildActivity(JpAM3DSettingWnd.class).setup().get();
        // Setup posts work to the main looper; idling runs it so the button's label is final
        // before a test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return window;
    }

    @Test
    public void unpaidPluginOffersThePurchaseScreenAndStaysUnpaidWhenItIsLeft() {
        JpAM3DSettingWnd window = open();
        Button button = (Button) window.findViewById(R.id.btnPurchase);
        assertTrue(button.isEnabled());
        assertEquals(window.getString(R.string.purchase), button.getText().toString());

        // The click must start the billing screen carrying the AM3D sku, not unlock anything
        // itself.
        button.performClick();
        Intent started = shadowOf(window).getNextStartedActivity();
        assertEquals(JInAppBillingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Am3dPurchase.purchaseKey, started.getStringExtra("sku"));

        // A cancelled result, even with the right sku, must leave the purchase label and the
        // window unpaid.
        shadowOf(window).receiveResult(started, Activity.RESULT_CANCELED,
                new Intent().putExtra("sku", Am3dPurchase.purchaseKey));
        assertEquals(window.getString(R.string.purchase), button.getText().toString());
        assertFalse(window.isPurchased());
    }

    @Test
    public void pluginTheStoreReportsOwnedShowsPurchased() {
        // Set before open() so the window finds ownership while starting; the label becomes the
        // short effect name and the info title joined by a space.
        StoreBillingService.setPurchased(Am3dPurchase.purchaseKey, true);
        JpAM3DSettingWnd window = open();
        Button button = (Button) window.findViewById(R.id.btnPurchase);
        assertTrue(window.isPurchased());
        assertEquals(window.getString(R.string.sfx_am3d_name_short) + " " + window.getString(R.string.info_header_title), button.getText().toString());
    }

    @Test
    public void purchaseScreenAnsweringOkShowsPurchased() {
        JpAM3DSettingWnd window = open();
        Button button = (Button) window.findViewById(R.id.btnPurchase);
        button.performClick();
        Intent started = shadowOf(window).getNextStartedActivity();
        // The store is marked owned between launch and result, so the window must re-read
        // ownership when the OK result arrives.
        StoreBillingService.setPurchased(Am3dPurchase.purchaseKey, true);
        shadowOf(window).receiveResult(started, Activity.RESULT_OK,
                new Intent().putExtra("sku", Am3dPurchase.purchaseKey));
        assertEquals(window.getString(R.string.sfx_am3d_name_short) + " " + window.getString(R.string.info_header_title), button.getText().toString());
    }
}
