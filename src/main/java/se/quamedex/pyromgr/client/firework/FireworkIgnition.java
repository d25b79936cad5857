/*
 * Models one scheduled ignition of an effect within a firework show. Setting the effect, the
 * prefire flag or the fire time all lead to setTime, which recomputes the in and out times from
 * the effect's prefire and duration. Effect counts on the firework, pod outlets and rack mortars
 * are kept in step from both sides: each setter unregisters from the old holder before registering
 * with the new one, and clear() undoes all three. Display strings are cached and rebuilt only when
 * their source value, or the firework's frame rate, changes.
 */
package se.quamedex.pyromgr.client.firework;

import java.text.NumberFormat;
import java.util.Comparator;

import se.quamedex.pyromgr.client.db.Record;
import se.quamedex.pyromgr.client.stock.StockEffect;
import se.quamedex.util.ui.FrameTextField;

public class FireworkIgnition extends Record {
	
	/**
	 * Error codes are bit flags combined with | and &, so one error value can hold several flags;
	 * setInTime sets and clears ERRNEGINTIME without touching other bits.
	 */
	public static final int ERRNOERROR = 0;
	public static final int ERRADDRINUSE = 1;
	public static final int ERRNEGINTIME = 2;

	protected static final NumberFormat sDelayFormatter = 
		NumberFormat.getIntegerInstance();

	static {
		// An integer instance allows no fraction digits, so both fraction limits are raised to
		// two; since getDelayStr divides by 1000, a delay of 1500 prints as 1.50 and 0 as 0.00,
		// with the separator taken from the default locale.
		sDelayFormatter.setMinimumIntegerDigits(1);
		sDelayFormatter.setMaximumFractionDigits(2);
		sDelayFormatter.setMinimumFractionDigits(2);
	}
	
	protected int mID;
	/**
	 * Each ...Str int records the value its cached string was last built from, so a getter formats
	 * again only after that value changes.
	 */
	protected int mIDStr = -1;
	protected int mSeqNo;
	protected int mSeqNoStr = -1;
	protected String mIDString;
	protected String mSeqNoString;
	private StockEffect mEffect;
	private String mNote = "";
	private int mDelay;
	private int mDelayStr = -1;
	private String mDelayString;
	private int mInTime;
	private int mInTimeStr = -1;
	private int mTime;
	private int mTimeStr = -1;
	private int mOutTime;
	private int mOutTimeStr = -1;
	/**
	 * Time strings also depend on the frame rate, so these record the FPS each cached time string
	 * was built with.
	 */
	private int mTimeStrFPS;
	private int mInTimeStrFPS;
	private int mOutTimeStrFPS;
	private String mInTimeString;
	private String mTimeString;
	private String mOutTimeString;
	protected boolean mIgnorePF;
	private FireworkPosition mPosition;
	private boolean mManual;
	private FireworkPod mPod;
	private int mPodIdx;
	private int mPreferredAngle;
	private FireworkRack mRack;
	private int mRackIdx;
	private FireworkInterface mFirework;
	private int mError;
	
	public FireworkIgnition(FireworkInterface fw) {
		this(0, fw);
	}
	public FireworkIgnition(FireworkInterface fw, int fireTimeInFrames) {
		this(0, fw, fireTimeInFrames);
	}
	public FireworkIgnition(int key, FireworkInterface fw) {
		this(key, fw, 0);
	}
	public FireworkIgnition(int key,FireworkInterface fw,
							int inTimeInFrames) {	
		this(key, fw, inTimeInFrames, null);
	}
	/**
	 * The effect is counted on the firework directly here, because setEffect would see no change
	 * once mEffect is assigned. setTime runs after the effect is stored so the in and out times
	 * include its prefire and duration.
	 */
	public FireworkIgnition(int key,FireworkInterface fw,
							 int fireTimeInFrames,
							 StockEffect effect) {
		super(key);
		mFirework = fw;		
		mEffect = effect;
		if (effect != null && mFirework != null)
			mFirework.countEffect(effect);
		setError(ERRNOERROR);
		setTime(fireTimeInFrames);
		setPreferredAngle(0);
	}
	
	public FireworkIgnition(FireworkIgnition ignition) {
		this(ignition.getKey(), ignition.getFirework(), ignition);
	}
	/**
	 * The copy takes an ID one higher than the source and a zero delay. setPod registers it on the
	 * source's pod outlet and resets the manual flag, but it gets no rack. setEffect runs before
	 * setTime so prefire applies, and setPos throws if the source has no position.
	 */
	public FireworkIgnition(int key, FireworkInterface fw, 
							FireworkIgnition ignition) {
		super(key);
		mFirework = fw;
		setError(ERRNOERROR);
		setDelay(0);
		setEffect(ignition.getEffect());
		setTime(ignition.getTime());
		setID(ignition.getID() + 1);
		setNote(ignition.getNote());
		setPod(ignition.getPod(), ignition.getPodIdx());
		setPos(ignition.getPos());
		setSeqNo(ignition.getSeqNo());
		setPreferredAngle(ignition.getPreferredAngle());
	}

	/**
	 * Only the effect count is subtracted; mEffect itself stays set. setPod(null) and setPod(null)
	 * first remove this ignition from the old pod outlet and rack mortar, using the indexes still
	 * stored.
	 */
	public void clear() {
		if (getEffect() != null && getFirework() != null)
			getFirework().subtractEffectFromCount(getEffect());
		if (getPod() != null)
			 setPod(null);
		if (getRack() != null)
			 setRack(null);
	}
	public void clearError() {
		setError(ERRNOERROR);
	}
	public int getError() {
		return mError;
	}
	public void setError(int error) {
		mError = error;
	}
	public FireworkInterface getFirework() {
		return mFirework;
	}
	/**
	 * Ties fall through time, in time and out time, then effect: two effects compare positions
	 * ignoring case, and an ignition with an effect sorts before one without. The last tie-break
	 * is the absolute key. Example: times 100 and 100, in times 80 and 90, gives -10, so this one
	 * sorts first.
	 */
	public int compareTo(FireworkIgnition ignition) {
		int v = getTime() - ignition.getTime();
		if (v == 0) {
			v = getInTime() - ignition.getInTime();
			if (v == 0) {
				v = getOutTime() - ignition.getOutTime();
				if (v == 0) {
					if (getEffect() != null 
							&& ignition.getEffect()!= null) {
						v = getPosStr().compareToIgnoreCase(
							ignition.getPosStr());
					} else if (getEffect() != null) {
						v = -1;
					} else if (ignition.getEffect() != null) {
						v = 1;
					}
					if (v == 0) {
						v = Math.abs(getKey()) - Math.abs(ignition.getKey());
					}
				}
			}
		}
		return v;
	}	
	public boolean isChained() {
		return false;
	}
	public int getID() {
		return mID;
	}
	public String getIDStr() {
		int id = getID();
		if (mIDStr != id) {
			mIDStr = id;
			mIDString = Integer.toString(mIDStr);
		}
		return mIDString;
	}
	public void setID(int id) {
		mID = id;
	}
	public int getSeqNo() {
		return mSeqNo;
	}
	public String getSeqNoStr() {
		int seqNo = getSeqNo();
		if (mSeqNoStr != seqNo) {
			mSeqNoStr = seqNo;
			mSeqNoString = Integer.toString(mSeqNoStr);
		}
		return mSeqNoString;
	}
	public void setSeqNo(int seqNo) {
		mSeqNo = seqNo;
	}
	public boolean isManual() {
		return mManual;
	}
	public void setManual(boolean manual) {
		mManual = manual;
	}	
	public StockEffect getEffect() {
		return mEffect;
	}
	/**
	 * The firework's count changes only when a different effect object is set and a firework
	 * exists. setTime always reruns, because prefire and duration come from the effect.
	 */
	public void setEffect(StockEffect effect) {
		if (mEffect != effect) {
			if (getFirework() != null) {
				if (mEffect != null) {
					getFirework().subtractEffectFromCount(mEffect);
				}
				if (effect != null) {
					getFirework().countEffect(effect);
				}
			}
			mEffect = effect;
		}
		setTime(getTime());
	}
	public String getNote() {
		return mNote;
	}
	public void setNote(String note) {
		// Notes longer than 40 characters are rejected, and null is stored as an empty string.
		if (note != null && note.length() > 40) {
			throw new IllegalArgumentException("Length of effect note > 40!");
		}
		mNote = (note != null) ? note : "";
	}
	public int getPreferredAngle() {
		return mPreferredAngle;
	}
	public void setPreferredAngle(int preferredAngle) {
		mPreferredAngle = preferredAngle;
	}
	public int getDelay() {
		return mDelay;
	}
	public String getDelayStr() {
		int delay = getDelay();
		if (mDelayStr != delay) {
			mDelayStr = delay;
			mDelayString = sDelayFormatter.format(mDelayStr/1000.0);
		}
		return mDelayString;
	}
	public void setDelay(int d) {
		if (d < 0) {
			throw new IllegalArgumentException(
				"setDelay(" +
				d +
				" < 0!)");
		}
		mDelay = d;
	}
	public int getInTime() {
		return mInTime;
	}
	public String getInTimeStr() {
		// With no firework the frame rate falls back to 100; the cache is rebuilt when either the
		// in time or the rate differs.
		int fps = getFirework() != null ? getFirework().getFPS() : 100;		
		int inTime = getInTime();
		if (mInTimeStr != inTime || mInTimeStrFPS != fps) {
			mInTimeStrFPS = fps;
			mInTimeStr = inTime;
			mInTimeString = FrameTextField.toString(inTime, fps);
		}
		return mInTimeString;
	}
	/**
	 * The flag is cleared only when the previous in time was negative and the new one is not.
	 * Example: error 3, in time going from -5 to 10, gives 3 & ~2 = 1.
	 */
	protected void setInTime(int inTime) {
		if (inTime < 0) {
			setError(getError() | ERRNEGINTIME);
		} else if (mInTime < 0){
			setError(getError() & (~ERRNEGINTIME));
		}
		mInTime = inTime;
	}
	public int getOutTime() {
		return mOutTime;
	}
	public String getOutTimeStr() {
		int fps = getFirework() != null ? getFirework().getFPS() : 100;		
		int outTime = getOutTime();
		if (mOutTimeStr != outTime || mOutTimeStrFPS != fps) {
			mOutTimeStrFPS = fps;
			mOutTimeStr = outTime;
			mOutTimeString = FrameTextField.toString(outTime, fps);
		}
		return mOutTimeString;
	}
	private void setOutTime(int outTime) {
		mOutTime = outTime;
	}
	public int getTime() {
		return mTime;
	}
	public String getTimeStr() {
		int fps = getFirework() != null ? getFirework().getFPS() : 100;		
		int time = getTime();
		if (mTimeStr != time || mTimeStrFPS != fps) {
			mTimeStrFPS = fps;
			mTimeStr = time;
			mTimeString = FrameTextField.toString(time, fps);
		}
		return mTimeString;
	}
	/**
	 * When the firework times by in time, the in time equals the time; otherwise it is the time
	 * minus prefire. Example: time 500, prefire 100, duration 300 gives in time 400 and out time
	 * 400 + 100 + 300 = 800. When the in time is not positive, the out time is prefire plus
	 * duration.
	 */
	public void setTime(int time) {
		mTime = time;
		if (getFirework() != null && getFirework().getTimeByInTime()) {
			setInTime(time);
		} else {
			setInTime(time - getPrefire());
		}
		int outTime = getPrefire() + getDuration();
		int inTime = getInTime();
		setOutTime(inTime > 0 ? inTime + outTime : outTime);
	}
	public boolean getIgnoresPrefire() {
		return mIgnorePF;
	}
	public void setIgnoresPrefire(boolean ignore) {
		mIgnorePF = ignore;
		setTime(getTime());
	}
	public int getDuration() {
		StockEffect se = getEffect();
		return se != null ? se.getDuration() : 0;
	}
	/**
	 * Prefire is 0 when there is no effect or prefire is ignored, which makes the in time equal to
	 * the time.
	 */
	public int getPrefire() { 
		StockEffect se = getEffect();
		return se != null && !getIgnoresPrefire() ? se.getPrefire() : 0;
	}
	/**
	 * A shift that would make the time negative throws and leaves the time unchanged; otherwise it
	 * returns the new time.
	 */
	public int offset(int diffInMillis) {
		int newTime = getTime() + diffInMillis;
		if (newTime >= 0) {
			setTime(newTime);
			return getTime();
		} else {
			throw new IllegalArgumentException(
				"Attempt to set negative time in ignition!");
		}
	}
	public FireworkPod getPod() {
		return mPod;
	}
	/**
	 * The pod picks the outlet for the current in time; a null pod uses outlet 0.
	 */
	public void setPod(FireworkPod pod) {
		setPod(pod, pod != null 
				? pod.getOutletForTime(getInTime())
				: 0);
	}
	/**
	 * The old pod removes this ignition at the old index before that index is overwritten. This
	 * also runs when the pod is unchanged, which removes and then re-adds the ignition.
	 */
	public void setPod(FireworkPod pod, int outlet) {
		if (outlet < 0) {
			throw new IllegalArgumentException();
		}
		mManual = false;
		if (mPod != null)
			mPod.removeIgnition(this, getPodIdx());
		mPod = pod;
		if (mPod != null)
			mPod.addIgnition(this, outlet);
		setPodIdx(outlet);
	}
	public int getPodIdx() {
		return mPodIdx;
	}
	public void setPodIdx(int idx) {
		mPodIdx = idx;
	}
	public FireworkPosition getPos() {
		return mPosition;
	}
	public String getPosStr() {
		return getPos() != null ? getPos().getAbbrevation() : "";
	}
	public void setPos(FireworkPosition pos) {
		if (pos == null) {
			throw new NullPointerException(
				"Tried to set null position in an ignition.");
		} else
			mPosition = pos;
	}
	public FireworkRack getRack() {
		return mRack;
	}
	public void setRack(FireworkRack rack) {
		setRack(rack, rack != null 
				? rack.getMortarForIgnition(this)
				: 0);
	}
	/**
	 * Racks change only when the rack or index differs. The old mortar is freed, and a different
	 * ignition in the target mortar is evicted through its own setRack(null), which clears that
	 * slot before this ignition claims it. The index is stored in every case.
	 */
	public void setRack(FireworkRack rack, int idx) {
		if (idx < 0) {
			throw new IllegalArgumentException();
		}
		if (mRack != rack || idx != getRackIdx()) {
			if (mRack != null)
				mRack.setIgnition(null, getRackIdx());
			mRack = rack;
			if (mRack != null) {
				if (mRack.getIgnitionAt(idx) != null
						&& mRack.getIgnitionAt(idx) != this) {
					mRack.getIgnitionAt(idx).setRack(null);
				}
				mRack.setIgnition(this, idx);
			}
		}
		setRackIdx(idx);
	}
	public int getRackIdx() {
		return mRackIdx;
	}
	public void setRackIdx(int rackIdx) {
		mRackIdx = rackIdx;
	}
	/**
	 * Each call returns a new comparator that casts both arguments and delegates to compareTo, so
	 * any argument that is not an ignition throws ClassCastException.
	 */
	public ScheduleComparator getScheduleComparator() {
		return new ScheduleComparator();
	}
	public class ScheduleComparator implements Comparator {
		public int compare(Object fs, Object ss) {
			return (((FireworkIgnition)fs).compareTo((FireworkIgnition)ss));
		}
	}
}
