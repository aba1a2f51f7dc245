/*
 * Checks that opening JInAppBillingActivity for the Am3dPurchase key refuses the sale. The
 * activity shows a dialog whose message is the cant_purchase_plugin string. Dismissing that dialog
 * finishes the activity with RESULT_CANCELED, and Am3dPurchase still reports itself as not
 * purchased. The open helper builds the launch intent with sku and name extras and runs the
 * activity through setup before the test reads the latest dialog.
 */
package com.selneria.jetaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.selneria.jetaudioplut.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.Am3dPurchase;

@RunWith(RobolectricTestRunner.class)
public class JInAppBillingActivityTest {

    private Activity open(String sku) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JInAppBillingActivity.class)
                .putExtra("sku", sku).putExtra("name", "AM3D");
        return Robolectric.buildActivity(JInAppBillingActivity.class, intent).setup().get();
    }

    @Test
    public void unpaidPluginCannotBeBoughtHereAndStaysUnpaid() {
        Activity activity = open(Am3dPurchase.purchaseKey);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.cant_purchase_plugin),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();
        // The dialog's dismiss listener runs from a message posted to the paused main looper, so
        // the looper must be idled before isFinishing and the result code can change.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(Am3dPurchase.isPurchased());
    }
}
