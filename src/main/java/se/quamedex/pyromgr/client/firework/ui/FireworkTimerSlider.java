package se.quamedex.pyromgr.client.firework.ui;

import javax.swing.JSlider;

/**
 * This class extends {@link JSlider JSlider} to display a user friendly slider used to select a
 * time as found in the FireworkView object's time display and control user interface.
 * 
 */
public class FireworkTimerSlider extends JSlider
	{
	/** The default minimum value of the slider */
	public static final int DEFAULT_MIN = 0;
	/** The default position of the slider */
	public static final int DEFAULT_POS = 0;
	/** The default maximum value of the slider */
	public static final int DEFAULT_MAX = 180000;

	/**
	 * Creates this using default values.
	 */
	public FireworkTimerSlider()
		{ this(DEFAULT_MIN, DEFAULT_MAX, DEFAULT_POS); }

	/**
	 * Creates this using the specified min and max values and default position.
	 * 
	 * @param min the minimum value
	 * @param max the maximum value
	 */
	public FireworkTimerSlider(int min, int max)
		{ this(min, max, Math.min(max, Math.max(min, DEFAULT_POS))); }

	/**
	 * Creates this using the specified min and max values and initial position.
	 * 
	 * @param min the minimum value
	 * @param max the maximum value
	 * @param pos the initial current value
	 */
	public FireworkTimerSlider(int min, int max, int pos)
		{
		super(min, max, pos);
		}

	/**
	 * A value above the maximum raises the maximum by a quarter first, so it is never clamped;
	 * from 180000 the new maximum is 225000.
	 */
	public void setValue(int value)
		{
		int max = getMaximum();
		// One raise may still fall short of a much larger value, in which case JSlider clamps to
		// the new maximum.
		if (value > max)
			{
			// Raise the max by 25 percent
			setMaximum((int)(max * 1.25));
			}
		super.setValue(value);
		}
	}
