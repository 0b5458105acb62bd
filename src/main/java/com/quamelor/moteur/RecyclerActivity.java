/*
 * Routes the bar's two buttons and the hardware back key to handlers that each list screen
 * supplies. A subclass must call super.onCreate before using backButton, actionButton or its
 * RecyclerView, because that call sets the layout and finds the buttons.
 */
package com.quamelor.moteur;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.quamelor.R;

/**
 * A list screen: a top bar with back and action buttons over one RecyclerView. The hardware back
 * key does what the back button does.
 */
public abstract class RecyclerActivity extends BaseActivity implements View.OnClickListener
{
	public ImageButton backButton, actionButton;

	public abstract void onBackClick();

	public abstract void onActionClick();

	public void onMenuClick()
		{
		}

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recycler);
		backButton = (ImageButton) findViewById(R.id.backbutton);
		actionButton = (ImageButton) findViewById(R.id.actionbutton);
		backButton.setOnClickListener(this);
		actionButton.setOnClickListener(this);
		}

	@Override
	public void onClick(View v)
		{
		// Any other view registered with this listener falls through to onMenuClick, which is
		// empty by default.
		if (v == backButton) onBackClick();
		else if (v == actionButton) onActionClick();
		else onMenuClick();
		}

	@Override
	public void onBackPressed()
		{
		// super.onBackPressed is never called, so the screen closes only if onBackClick finishes
		// it.
		onBackClick();
		}
}
