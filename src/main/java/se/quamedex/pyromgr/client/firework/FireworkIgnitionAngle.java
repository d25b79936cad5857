/*
 * Renders an angle as a slant for its sign plus its magnitude: -15 gives "\ 15", 0 gives "| 0", 20
 * gives "/ 20".
 */
package se.quamedex.pyromgr.client.firework;

public class FireworkIgnitionAngle {
	private int mAngle;

	public FireworkIgnitionAngle(int angle) {
		mAngle = angle;
	}
	public int getAngle() {
		return mAngle;
	}
	public String toString() {
		String s = "";
		if (getAngle() < 0) {
			s += "\\ ";
		} else if (getAngle() == 0) {
			s += "| ";
		} else {
			s += "/ ";
		}
		s += Integer.toString(Math.abs(getAngle()));
		return s;
	}
}
