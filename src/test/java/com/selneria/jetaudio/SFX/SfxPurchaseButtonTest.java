package com.selneria.jetaudio.SFX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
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

import unnamed.PermissionUtils;

/** The plugin purchase button of the effect windows (job X6), on an effect window of its own. */
@RunWith(RobolectricTestRunner.class)
public class SfxPurchaseButtonTest {

    public static class PluginWindow extends JpSfxSettingWnd_Base {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.xtal_setting);
            setupPurchaseButton();
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btnPurchase)
                onPurchaseClicked(true);
        }

        public String getPluginName() { return "Crystalizer"; }
        public String getPluginShortName() { return "XTAL"; }
        public String getPurchaseKey() { return PermissionUtils.purchaseKey; }
        public String getInfoUrl() { return ""; }
        public boolean isPurchased() { return PermissionUtils.hasPurchase(); }
    }

    @After
    public void forgetPurchases() {
        StoreBillingService.setPurchased(PermissionUtils.purchaseKey, false);
        PermissionUtils.setOwnedProducts(Collections.<String>emptyList());
        PermissionUtils.billingAvailable = true;
    }

    private PluginWindow open() {
        PluginWindow window = Robolectric.buildActivity(PluginWindow.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return window;
    }

    @Test
    public void unpaidPluginOffersThePurchaseScreenAndStaysUnpaidWhenItIsLeft() {
        PluginWindow window = open();
        Button button = (Button) window.findViewById(R.id.btnPurchase);
        assertTrue(button.isEnabled());
        assertEquals(window.getString(R.string.purchase), button.getText().toString());

        button.performClick();
        Intent started = shadowOf(window).getNextStartedActivity();
        assertEquals(JInAppBillingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(PermissionUtils.purchaseKey, started.getStringExtra("sku"));

        shadowOf(window).receiveResult(started, Activity.RESULT_CANCELED,
                new Intent().putExtra("sku", PermissionUtils.purchaseKey));
        assertEquals(window.getString(R.string.purchase), button.getText().toString());
        assertFalse(window.isPurchased());
    }

    @Test
    public void pluginTheStoreReportsOwnedShowsPurchased() {
        StoreBillingService.setPurchased(PermissionUtils.purchaseKey, true);
        PluginWindow window = open();
        Button button = (Button) window.findViewById(R.id.btnPurchase);
        assertTrue(window.isPurchased());
        assertEquals("XTAL " + window.getString(R.string.info_header_title), button.getText().toString());
    }

    @Test
    public void purchaseScreenAnsweringOkShowsPurchased() {
        PluginWindow window = open();
        Button button = (Button) window.findViewById(R.id.btnPurchase);
        button.performClick();
        Intent started = shadowOf(window).getNextStartedActivity();
        StoreBillingService.setPurchased(PermissionUtils.purchaseKey, true);
        shadowOf(window).receiveResult(started, Activity.RESULT_OK,
                new Intent().putExtra("sku", PermissionUtils.purchaseKey));
        assertEquals("XTAL " + window.getString(R.string.info_header_title), button.getText().toString());
    }
}
