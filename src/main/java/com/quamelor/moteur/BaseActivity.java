/*
 * Gives every screen one set of shared singleton references and the small helpers they all call.
 * Each field takes a getInstance result when the activity object is created. Several take more
 * than one name, so every screen reaches the same storage, database, settings, formatter, feature
 * and billing objects. The fade helpers pair finish or startActivity with
 * overridePendingTransition, which Android applies only when it is called right after that call.
 */
package com.quamelor.moteur;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;


/**
 * Base of every screen: the shared singletons, under each name the screens use, and the helpers
 * they share (fades, dialogs, margins, keyboard, permission, purchase).
 */
public abstract class BaseActivity extends Activity
{
	/**
	 * Each alias holds the same object as its first name. Assigning one field later does not
	 * change the others.
	 */
	public FileStorage storage = FileStorage.getInstance(), appHelper = storage;
	public DatabaseManager dbManager = DatabaseManager.getInstance(), prefsStore = dbManager, db = dbManager,
			databaseManager = dbManager;
	public AppSettings settings = AppSettings.getInstance(), settingsHelper = settings;
	public ReportFormatter formatter = ReportFormatter.getInstance();
	public FeatureGate features = FeatureGate.getInstance();
	public BillingHelper billing = BillingHelper.getInstance();
	// A share goes straight to the mail app unless a chooser is asked for.
	public boolean useChooser = false;

	/**
	 * Every screen opens on the background chosen in the misc settings.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setBackground();
		}

	public void finishWithFade()
		{
		// The fade replaces the default closing animation only because it is set right after
		// finish.
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}

	/**
	 * ActivityNotFoundException goes through to the caller.
	 */
	public void startActivityWithFade(Intent intent)
		{
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}

	public void startActivityForResultWithFade(Intent intent, int requestCode)
		{
		startActivityForResult(intent, requestCode);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}

	/**
	 * Called after show(): the buttons of an AlertDialog take the skin's colour.
	 */
	public void styleDialog(Dialog dialog, boolean large)
		{
		if (!(dialog instanceof AlertDialog)) return;
		// getButton returns null for a button the dialog does not have, so only the buttons that
		// exist are coloured.
		for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL})
			{
			Button b = ((AlertDialog) dialog).getButton(which);
			if (b != null) b.setTextColor(formatter.themeColor(1));
			}
		}

	public boolean isPhoneLayout()
		{
		// 600dp of smallest width separates phone from tablet. A 360dp-wide phone gives true, so
		// list margins stay 0 and RowAdapter gets the phone flag.
		return getResources().getConfiguration().smallestScreenWidthDp < 600;
		}

	/**
	 * On a tablet, lists keep a tenth of the screen width free on each side.
	 */
	public void positionneMargesLV(View v)
		{
		// On a 1200-pixel-wide tablet, for example, this gives 120 pixels of left and right
		// padding. The top and bottom padding are kept.
		int margin = isPhoneLayout() ? 0 : getResources().getDisplayMetrics().widthPixels / 10;
		v.setPadding(margin, v.getPaddingTop(), margin, v.getPaddingBottom());
		}

	public void setButtonIcon(ImageButton button, int resId)
		{
		button.setImageResource(resId);
		}

	/**
	 * The background chosen in the misc settings (PA 1211, held in backgroundSkin).
	 */
	public void setBackground()
		{
		getWindow().setBackgroundDrawableResource(formatter.skinThumbnailRes(settings.getBackgroundSkin()));
		}

	public void hideKeyboard()
		{
		View v = getCurrentFocus();
		// With nothing focused, the decor view's window token still identifies the window, so the
		// keyboard can be hidden.
		if (v == null) v = getWindow().getDecorView();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}

	/**
	 * From Android Q the app writes only to its own external folder, which needs no permission.
	 * Before that the permission is asked for when it is missing.
	 */
	public boolean checkStoragePermission()
		{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return true;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) return true;
		// The answer arrives later in the screen's permission callback under request code 6502. A
		// caller that gets false must wait for that callback.
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 6502);
		return false;
		}

	public String getDeviceInfo()
		{
		return String.format("dux-facti v%s - %s - Android %s", "1.95", formatter.deviceName(), Build.VERSION.RELEASE);
		}

	/**
	 * The purchase of the pro version; its answer comes back on request 152.
	 */
	public void startPurchase(Activity activity, int screenId)
		{
		billing.launchPurchaseFlow(activity, screenId);
		// The answer is delivered right away through this screen's own onActivityResult, before
		// startPurchase returns. It is RESULT_OK only if billing reports paid.
		onActivityResult(152, billing.isPaid() ? RESULT_OK : RESULT_CANCELED, null);
		}

	public void initMenu()
		{
		}

	public void playAlert(int level)
		{
		storage.playAlert(level);
		}

	public int getIntOption(String sql)
		{
		// getStringOption and queryText both make the same queryString call with both flags false.
		return dbManager.queryInt(sql, false, false);
		}

	public String getStringOption(String sql)
		{
		return dbManager.queryString(sql, false, false);
		}

	public String queryText(String sql)
		{
		return dbManager.queryString(sql, false, false);
		}
}
