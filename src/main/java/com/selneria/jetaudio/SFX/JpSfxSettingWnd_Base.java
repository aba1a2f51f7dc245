/*
 * Base activity for sound-effect plugin settings screens that drives a purchase button and an
 * optional message view through their purchase states. setupPurchaseButton picks a branch by store
 * flag. It either settles the state at once or disables the button while billing is checked. Later
 * billing callbacks switch the UI to available or purchased. Subclasses supply the plugin names,
 * the purchase key, the info URL and the purchased check. The layout must already be set and
 * setupPurchaseButton must have run before any show method or callback runs, because they use
 * purchaseButton without a null check.
 */
package com.selneria.jetaudio.SFX;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.selneria.jetaudio.Activity_Base;
import com.selneria.jetaudioplut.R;

import java.util.Map;

import unnamed.AppSettings;
import unnamed.FeatureFlags;
import unnamed.PermissionUtils;

public abstract class JpSfxSettingWnd_Base extends Activity_Base implements View.OnClickListener {

	public Button purchaseButton;
	/**
	 * May stay null when the layout has no message view, so each use checks for null first.
	 */
	public TextView purchaseMessageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Returns early when system bar colouring is unsupported. Any exception is swallowed, so a
	 * failure leaves the default bar colours.
	 */
	public void applyBarColors() {
		try {
			if (AppSettings.supportsSystemBarColors() == false) {
				return;
			}

			getWindow().setNavigationBarColor(getResources().getColor(R.color.sfx_background));
			getWindow().setStatusBarColor(getResources().getColor(R.color.sfx_status_bar));
		}
		catch (Exception e) {
		}
	}

	/**
	 * Each store branch follows the same pattern. If billing is off, the unavailable state is
	 * shown. If already purchased, the purchased state is shown. Otherwise the button is disabled
	 * until a later callback calls showPurchaseAvailable or showPurchased. When no store flag
	 * matches, the button keeps its layout state with this activity as listener.
	 */
	public void setupPurchaseButton() {

		purchaseButton = (Button) findViewById(R.id.btnPurchase);
		purchaseButton.setOnClickListener(this);

		purchaseMessageView = (TextView) findViewById(R.id.purchaseMessage);
		if (purchaseMessageView != null) {
			purchaseMessageView.setVisibility(View.GONE);
		}

		if (FeatureFlags.isGoogleStore()) {
			// billing not available on this device
			if (!PermissionUtils.billingAvailable) {
				showPurchaseUnavailable();
			} else if (isPurchased()) {
				showPurchased();
			} else {
				setShowMessages(true);
				setRestoring(true);
				// Disabled so no purchase can start while the restore is still pending.
				purchaseButton.setEnabled(false);
				boolean didAsync = initGoogleBilling();
				// A false result is treated as billing not started, and the screen goes straight
				// to the unavailable state.
				if (!didAsync) {
					showPurchaseUnavailable();
				}
			}
		} else if (FeatureFlags.isAmazonStore()) {
			// billing not available on this device
			if (!PermissionUtils.billingAvailable) {
				showPurchaseUnavailable();
			} else if (isPurchased()) {
				showPurchased();
			} else {
				setShowMessages(true);
				setRestoring(true);
				purchaseButton.setEnabled(false);

				// The Amazon branch only checks device support here. It starts no billing call of
				// its own.
				boolean supportsIAP = canPurchaseOnDevice();
				if (!supportsIAP) {
					showPurchaseUnavailable();
				}
			}

		} else if (FeatureFlags.isHuaweiStore()) {

			// billing not available on this device
			if (!PermissionUtils.billingAvailable) {
				showPurchaseUnavailable();
			} else if (isPurchased()) {
				showPurchased();
			} else {
				setShowMessages(true);
				setRestoring(true);
				purchaseButton.setEnabled(false);
				boolean didAsync = initHuaweiBilling();
				if (!didAsync) {
					showPurchaseUnavailable();
				}
			}
		}
	}

	abstract public String getPluginName();

	abstract public String getPluginShortName();

	abstract public String getPurchaseKey();

	abstract public String getInfoUrl();

	/**
	 * When already purchased, a click opens the info URL, or does nothing if the URL is empty.
	 * Plus-only builds get a dialog. Other builds prompt the purchase directly. The dialog asks
	 * for confirmation only when forPremiun is true and a purchase key exists. Otherwise it just
	 * shows the plugin name in a close-only message.
	 */
	public void onPurchaseClicked(boolean forPremiun) {
		// show information for plugin
		if (isPurchased()) {
			if (!TextUtils.isEmpty(getInfoUrl())) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getInfoUrl()));
				startActivity(intent);
			}

			return;
		} else if (FeatureFlags.isPlusOnlyBuild(this)) {
			if (forPremiun && !TextUtils.isEmpty(getPurchaseKey())) {
				AlertDialog.Builder dailog = new AlertDialog.Builder(this);
				dailog.setTitle(getPluginName());
				dailog.setMessage(getString(R.string.inapp_msg_purchase_warning_basic));
				dailog.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Runs only when the user taps Yes. Tapping No dismisses the
								// dialog with no purchase.
								promptPremiumPurchase(getPurchaseKey(), getPluginName());
							}
						});
				dailog.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				dailog.show();
			} else {
				AlertDialog.Builder dailog = new AlertDialog.Builder(this);
				dailog.setTitle(getString(R.string.confirm));
				dailog.setMessage(
						String.format(getString(R.string.only_for_plus_version_message_inapp),
								getPluginName()));
				dailog.setPositiveButton(getString(R.string.close),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				dailog.show();
			}
		} else {
			promptPremiumPurchase(getPurchaseKey(), getPluginName());
		}
	}

	abstract public boolean isPurchased();


	/**
	 * Re-enables the button that setupPurchaseButton or onAmazonUserChanged disabled.
	 */
	public void showPurchaseAvailable() {
		purchaseButton.setEnabled(true);
		purchaseButton.setText(getResources().getString(R.string.purchase));
		if (purchaseMessageView != null) {
			purchaseMessageView.setText("Please buy Plugin");
		}
	}

	/**
	 * Hides the button entirely instead of disabling it.
	 */
	public void showPurchaseUnavailable() {
		// purchase not supported on device
		purchaseButton.setVisibility(View.GONE);

		if (purchaseMessageView != null) {
			purchaseMessageView.setVisibility(View.VISIBLE);
			purchaseMessageView
					.setText(getResources().getString(R.string.cant_purchase_plugin));
		}

		// Clears a static flag, so later setupPurchaseButton calls in this process take the
		// unavailable branch without trying billing again.
		PermissionUtils.billingAvailable = false;
	}

	/**
	 * Keeps the button enabled so a click reaches onPurchaseClicked, which opens the info URL for
	 * purchased plugins.
	 */
	public void showPurchased() {
		purchaseButton.setEnabled(true);
		purchaseButton.setBackgroundResource(R.drawable.shape_round_rect_purchase_background);
		purchaseButton.setText(getPluginShortName() + " " + getString(R.string.info_header_title));
		if (purchaseMessageView != null) {
			purchaseMessageView.setText("Plugin purchased");
		}
	}

	/**
	 * When resultCode is 0 and sku is set, a disabled result falls back to isPurchased, an
	 * unvalidated one shows available and a validated one shows purchased. A result of 0 with a
	 * null sku changes nothing. Any other code shows available.
	 */
	@Override
	public void onAmazonPurchaseFinished(String sku, boolean validated, int resultCode,
										 boolean disabled) {
		try {
			// Exceptions from the parent handler are swallowed so the UI update below still runs.
			super.onAmazonPurchaseFinished(sku, validated, resultCode, disabled);
		} catch (Exception e) {
		}
		if (resultCode == 0) {
			if (sku != null) {
				if (disabled) {
					if (isPurchased()) {
						showPurchased();
					} else {
						showPurchaseAvailable();
					}
				} else if (!validated) {
					showPurchaseAvailable();
				} else {
					showPurchased();
				}
			}
		} else {
			showPurchaseAvailable();
		}
	}
	@Override
	public void onAmazonQueryInventoryFinished(Map items, int resultCode) {

	}
	@Override
	public void onAmazonUserChanged(String userId) {
		purchaseButton.setEnabled(false);
	}

	@Override
	public void onPurchaseGranted(boolean success, String skuId) {
		if (FeatureFlags.isDebug()) {
			Toast.makeText(this, "IAB: purchase finished: " + skuId, Toast.LENGTH_LONG).show();
		}

		if (success) {
			showPurchased();
		}
	}

	@Override
	public void onQueryFinished(boolean makePurchase) {
		if (isPurchased()) {
			showPurchased();
		} else {
			showPurchaseAvailable();
		}
	}

	@Override
	public void onSetupFinished(boolean success) {
		// if setup failed, show purchase failed
		if (!success) {
			if (purchaseMessageView != null) {
				purchaseMessageView.setVisibility(View.VISIBLE);
				purchaseMessageView
						.setText(getResources().getString(R.string.cant_purchase_plugin));
			}
		}
	}
}
