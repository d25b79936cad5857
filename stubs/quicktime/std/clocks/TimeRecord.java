// Stand-in for quicktime.std.clocks.TimeRecord of QuickTime for Java (no registry serves QTJava):
// a time value in units of 1/scale seconds.
package quicktime.std.clocks;

import quicktime.QTException;

public class TimeRecord {
    private int mScale;
    private long mValue;

    public TimeRecord(int scale, long value) throws QTException {
        if (scale <= 0)
            throw new QTException("Bad time scale " + scale, -2010 /* badTimeScale */);
        mScale = scale;
        mValue = value;
    }

    public int getScale() { return mScale; }
    public long getValue() { return mValue; }
    public void setValue(long value) { mValue = value; }
}
