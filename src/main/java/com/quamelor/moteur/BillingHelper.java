/*
 * Keeps the purchase state in static fields and routes a purchase answer back to the screen that
 * asked for it. launchPurchaseFlow records the buyer. handleActivityResult, given request 152,
 * hands the result to that screen once and clears it, so a second call returns false. paid is
 * shared by every instance and stays false until setPaid changes it.
 */
package com.quamelor.moteur;

import android.app.Activity;
import android.content.Intent;

import com.quamelor.invoice.TVListeFac;

/**
 * Stand-in for the store's in-app billing, which cannot be reached here: every purchase answers
 * unpaid. Only a test's own call to setPaid may make it answer paid. The answer comes back on
 * request 152 to the screen that asked, as the store's would.
 */
public class BillingHelper
{
/**
 * The instance is created on first call, without locking.
 */
private static BillingHelper instance;
private static boolean paid = false;
/**
 * The buyer is held between launchPurchaseFlow and the answer, and cleared when the answer is
 * handled.
 */
private static Activity buyer;

public static BillingHelper getInstance()
	{
	if (instance == null) instance = new BillingHelper();
	return instance;
	}

	/** For tests only. */
	public static void setPaid(boolean value)
		{
		paid = value;
		}

	public boolean isPaid()
		{
		return paid;
		}

	public void launchPurchaseFlow(Activity activity, int screenId)
		{
		buyer = activity;
		}

	/**
	 * Request 152 goes to the screen that started the purchase: TVnewMenu (screen 140) or
	 * TVListeFac (screen 136). Any other request is left to the caller.
	 */
	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data)
		{
		if (requestCode != 152 || buyer == null) return false;
		Activity activity = buyer;
		// The buyer is cleared before dispatch, so a repeated request 152 is not handled twice.
		buyer = null;
		boolean ok = resultCode == Activity.RESULT_OK;
		if (activity instanceof TVnewMenu)
			{
			if (ok) ((TVnewMenu) activity).onProPurchased();
			else ((TVnewMenu) activity).showProDeclined();
			}
		else if (activity instanceof TVListeFac)
			{
			if (ok) ((TVListeFac) activity).onProUnlocked();
			else ((TVListeFac) activity).showNotAllowedMessage();
			}
		// The request counts as handled even when the buyer is neither screen type.
		return true;
		}

	public boolean handleResult(int requestCode, int resultCode, Intent data)
		{
		return handleActivityResult(requestCode, resultCode, data);
		}
}
