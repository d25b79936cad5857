package se.quamedex.pyromgr.client.ui;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * This class extends BaseAction with a pair of strings describing the 
 * state the action is intended to move to as enabled and disabled actions.
 *
 *
 */
public class StateBaseAction extends BaseAction {
 
	// instance variables
	private String			mDisabled		= "";
	private String			mEnabled		= "";
	private boolean			mIsEnabled		= true;
	
	/** 
	 * Constructor
	 * @param aEnabled Name for the enabled state.
	 * @param aDisabled Name for the disabled state.
	 */
	public StateBaseAction (String aEnabled, String aDisabled) {
		this (aEnabled, aDisabled, null);
	}
	
	/** 
	 * Constructor
	 * @param aEnabled Name for the enabled state.
	 * @param aDisabled Name for the disabled state.
	 * @param aAccelerator Keyboard accelerator.
	 */
	public StateBaseAction (String aEnabled, String aDisabled, KeyStroke aAccelerator) {
		super (aEnabled);
		if (aAccelerator != null) {
			putValue(Action.ACCELERATOR_KEY,aAccelerator);
		}
		mEnabled	= aEnabled;
		mDisabled	= aDisabled;
	}

	/** 
	 * Update the state name based on the current action state.
	 */
	public void updateEnabledState () {
		boolean isNowEnabled = isEnabled();
		// The name is swapped only when the enabled flag actually changed since the last call, so
		// repeated calls leave the name alone; mIsEnabled starts true to match a freshly built
		// action.
		if (isNowEnabled != mIsEnabled) {
			mIsEnabled = isNowEnabled;
			// The NAME change has to come before setEnabled, so listeners told about the enabled
			// change already see the matching label.
			putValue(Action.NAME, (mIsEnabled ? mEnabled : mDisabled));
			setEnabled(mIsEnabled);
		}
	}
	
}
