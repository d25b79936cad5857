/*
 * Models a type of rack as a database record: a category from five constants, a name and notes,
 * outer dimensions, and a fixed number of mortars held as inner Mortar objects. The constructor
 * creates every mortar with one shell size. configureMortar then sets each mortar's size, tilt and
 * offsets and widens the recorded min and max sizes. getSizeForMortar, getAvgSize and supportsSize
 * read sizes through those bounds. Each Mortar derives its heading and tilt from its two axis
 * angles whenever they are set, and saveTo writes the rack and its mortars as XML into a file
 * named from the record key.
 */
package se.quamedex.pyromgr.client.equipment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.ResourceBundle;

import se.quamedex.pyromgr.client.prefs.Preferences;

/** Represents a type of rack */
public class RackType extends se.quamedex.pyromgr.client.db.Record {

  /**
   * Category codes. Each code is also the index of its label in RACKTYPES and RACKTYPE, so
   * getCategoryName and getCategoryNameSingle need the type to be within 0 to 4.
   */
  public static final int ZINKBATTERY = 0;
  public static final int RACK = 1;
  public static final int ARC = 2;
  public static final int CANDLERACK = 3;
  public static final int STAGERACK = 4;

  /**
   * Plural labels, loaded once from the EquipmentStrings bundle in the user's locale when the
   * class loads. A missing key throws from getString and fails class initialisation.
   */
  public static final String[] RACKTYPES = new String[5];
  static {
    ResourceBundle res = ResourceBundle.getBundle("EquipmentStrings", Preferences.getUserLocale());
    RACKTYPES[ZINKBATTERY] = res.getString("zinkBatteries");
    RACKTYPES[RACK] = res.getString("racks");
    RACKTYPES[ARC] = res.getString("arcs");
    RACKTYPES[CANDLERACK] = res.getString("candleRacks");
    RACKTYPES[STAGERACK] = res.getString("stageRacks");
  }
  
  /**
   * Singular labels, indexed and loaded the same way as RACKTYPES.
   */
  public static final String[] RACKTYPE = new String[5];
  static {
    ResourceBundle res = ResourceBundle.getBundle("EquipmentStrings", Preferences.getUserLocale());
    RACKTYPE[ZINKBATTERY] = res.getString("zinkBattery");
    RACKTYPE[RACK] = res.getString("rack");
    RACKTYPE[ARC] = res.getString("arc");
    RACKTYPE[CANDLERACK] = res.getString("candleRack");
    RACKTYPE[STAGERACK] = res.getString("stageRack");
  }
  
  protected String mName = "";
  protected String mNotes = "";
  protected int mType = -1;

	/**
	 * Passes -1 as the shell size. Every mortar then starts at size -1, and min and max start at
	 * the -1 sentinel until configureMortar sets real sizes.
	 */
	public RackType(int aKey, int aType, int aNumShells) {
		this(aKey, aType, aNumShells, -1);
	}
	
	/**
	 * Builds aNumShells mortars with size aShellSize, zero angles and zero offsets. The mortar
	 * count is fixed from here on.
	 */
	public RackType(int aKey, int aType, int aNumShells, int aShellSize) {
		super(aKey);
		mNumMortars = aNumShells;
		mMaxSize = aShellSize;
		mMinSize = aShellSize;
		mType = aType;
		mMortars = new ArrayList(aNumShells);
		for (int i = 0; i < aNumShells; i++) {
			mMortars.add(new Mortar(aShellSize,0,0));
		}
	}
	
	/**
	 * aIdx must be below the mortar count, or the list throws IndexOutOfBoundsException. The
	 * bounds only widen: starting from -1, configuring sizes 50 then 75 gives min 50 and max 75,
	 * and reconfiguring a mortar to another size never narrows them.
	 */
	public void configureMortar(int aIdx, int aMm, int aXAngle, int aYAngle, int aXOff, int aYOff, int aZOff) {
		((Mortar)mMortars.get(aIdx)).configure(aMm,aXAngle,aYAngle,aXOff,aYOff,aZOff);
		// A min of -1 stands for no size yet, so the first configured size replaces it.
		if (aMm < mMinSize || mMinSize == -1) mMinSize = aMm;
		if (aMm > mMaxSize) mMaxSize = aMm;
	}
	
	/**
	 * Truncated integer mean of the per-mortar sizes: 50 and 75 give 125/2 = 62. It needs at least
	 * one mortar, since the count is the divisor.
	 */
	public int getAvgSize() {
		int tmp = 0;
		int len = getNumMortars();
		for (int i = 0; i < len; i++) {
			tmp += getSizeForMortar(i);
		}
		tmp = tmp/len;
		return tmp;
	}
	
	public int getMaxSize() {
		return mMaxSize;
	}
	
	public int getMinSize() {
		return mMinSize;
	}
	
	public int getCategory() {
		return getType();
	}
	
	public String getCategoryName() {
		return RACKTYPES[getCategory()];
	}
	
	public String getCategoryNameSingle() {
		return RACKTYPE[getCategory()];
	}
	
	public int getMortarAngle(int aIdx) {
		return ((Mortar)mMortars.get(aIdx)).getAngle();
	}
	
	public int getMortarHeading(int aIdx) {
		return ((Mortar)mMortars.get(aIdx)).getHeading();
	}
	
	public int getMortarOffsetX(int aIdx) {
		return ((Mortar)mMortars.get(aIdx)).getXOffset();
	}
	
	public int getMortarOffsetY(int aIdx) {
		return ((Mortar)mMortars.get(aIdx)).getYOffset();
	}
	
	public int getMortarOffsetZ(int aIdx) {
		return ((Mortar)mMortars.get(aIdx)).getZOffset();
	}
	
	public String getName() {
		return mName;
	}
	
	/**
	 * null is stored as an empty string so that saveTo can escape the name without a null check.
	 */
	public void setName(String aName) {
		mName = (aName != null ? aName : "");
	}
	
	public String getNotes() {
		return mNotes;
	}
	
	/**
	 * Uses the same null handling as setName, which saveTo relies on.
	 */
	public void setNotes(String aNotes) {
		mNotes = (aNotes != null ? aNotes : "");
	}
	
	public int getNumMortars() {
		return mNumMortars;
	}
	
	/**
	 * While min and max are equal, every mortar is taken to have that shared size and the Mortar
	 * itself is not read. Otherwise the mortar's own size is returned.
	 */
	public int getSizeForMortar(int aIdx) {
		if (aIdx >= getNumMortars()) throw new IndexOutOfBoundsException("FireworkRackType.getSizeForMortar("+aIdx+" >= "+getNumMortars()+")");
		return (mMinSize == mMaxSize ? mMinSize : ((Mortar)mMortars.get(aIdx)).getSize());
	}
	
	public int getSizeX() {
		return mXSize;
	}
	
	public void setSizeX(int aXSize) {
		mXSize = aXSize;
	}
	
	public int getSizeY() {
		return mYSize;
	}
	
	public void setSizeY(int aYSize) {
		mYSize = aYSize;
	}
	
	public int getSizeZ() {
		return mZSize;
	}
	
	public void setSizeZ(int aZSize) {
		mZSize = aZSize;
	}
	
	public int getType() {
		return mType;
	}
	
	public void setType(int aType) {
		mType = aType;
	}
	
	/**
	 * Uses the same directory handling as PodType.saveTo but writes EQRT-<key>.xml, with a
	 * RACKTYPE element holding one MORTAR child per mortar index. Heading and tilt are not stored;
	 * only the angles they are derived from are written.
	 */
	public void saveTo(File file) {
		java.nio.charset.Charset charset = null;
		java.nio.channels.FileChannel fileChannel = null;
		java.io.File fileOut = null;
		java.io.FileOutputStream fileOutputStream = null;
		try {
			charset = java.nio.charset.Charset.forName("UTF-8");
		} catch (Exception e) {
		}
		String sDir = new StringBuffer().append(file.getAbsolutePath()).append(File.separator).toString();
		File dir = new File(sDir);
		if (!dir.exists()) dir.mkdirs();
		String fileName = new StringBuffer().append(sDir).append("EQRT-").append(getKey()).append(".xml").toString();
		try {
			fileOut = new File(fileName);
			fileOutputStream = new FileOutputStream(fileOut);
			fileChannel = fileOutputStream.getChannel();
			fileChannel.write(charset.encode("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n"));
			fileChannel.write(charset.encode(new StringBuffer().append("<RACKTYPE KEY=\"").append(getKey()).append("\" ").toString()));
			String tmp = getName();
			tmp = tmp.replaceAll("&","&amp;");
			tmp = tmp.replaceAll("<","&lt;");
			tmp = tmp.replaceAll(">","&gt;");
			tmp = tmp.replaceAll("\"","&quot;");
			fileChannel.write(charset.encode(new StringBuffer().append("NAME=\"").append(tmp).append("\" ").toString()));
			tmp = getNotes();
			tmp = tmp.replaceAll("&","&amp;");
			tmp = tmp.replaceAll("<","&lt;");
			tmp = tmp.replaceAll(">","&gt;");
			tmp = tmp.replaceAll("\"","&quot;");
			fileChannel.write(charset.encode(new StringBuffer().append("NOTE=\"").append(tmp).append("\" ").toString()));
			fileChannel.write(charset.encode(new StringBuffer().append("TYPE=\"").append(getType()).append("\" ").toString()));
			fileChannel.write(charset.encode(new StringBuffer().append("MORTARS=\"").append(getNumMortars()).append("\" ").toString()));
			fileChannel.write(charset.encode(new StringBuffer().append("MIN=\"").append(getMinSize()).append("\" ").toString()));
			fileChannel.write(charset.encode(new StringBuffer().append("MAX=\"").append(getMaxSize()).append("\" ").toString()));
			fileChannel.write(charset.encode(new StringBuffer().append("X=\"").append(getSizeX()).append("\" Y=\"").append(getSizeY()).toString()));
			// Ends the opening tag with > rather than />, because MORTAR children follow and the
			// element is closed by </RACKTYPE>.
			fileChannel.write(charset.encode(new StringBuffer().append("\" Z=\"").append(getSizeZ()).append("\">\n").toString()));
			Mortar tmpMortar = null;
			for (int i = 0; i < getNumMortars(); i++) {
				tmpMortar = (Mortar)mMortars.get(i);
				fileChannel.write(charset.encode(new StringBuffer().append("\t<MORTAR IDX=\"").append(i).append("\" SIZE=\"").append(tmpMortar.getSize()).append("\" ").toString()));
				// Zero angles are omitted, so a reader must default XANG and YANG to 0.
				if (tmpMortar.getXAngle() != 0) fileChannel.write(charset.encode(new StringBuffer().append("XANG=\"").append(tmpMortar.getXAngle()).append("\" ").toString()));
				if (tmpMortar.getYAngle() != 0) fileChannel.write(charset.encode(new StringBuffer().append("YANG=\"").append(tmpMortar.getYAngle()).append("\" ").toString()));
				fileChannel.write(charset.encode(new StringBuffer().append("XOFF=\"").append(tmpMortar.getXOffset()).append("\" ").toString()));
				fileChannel.write(charset.encode(new StringBuffer().append("YOFF=\"").append(tmpMortar.getYOffset()).append("\" ").toString()));
				fileChannel.write(charset.encode(new StringBuffer().append("ZOFF=\"").append(tmpMortar.getZOffset()).append("\" ").toString()));
				fileChannel.write(charset.encode("/>\n"));					
			}
			fileChannel.write(charset.encode("</RACKTYPE>\n"));
			fileChannel.close();
		}
		catch (Exception e) {
			throw new RuntimeException(e);	
		}
	}
	
	/**
	 * True when at least one mortar accepts aSize, and false for a rack with no mortars.
	 */
	public boolean supportsSize(int aSize) {
		for (int i = 0, len = getNumMortars(); i < len; i++) {
			if (supportsSize(aSize,i)) return true;
		}
		return false;
	}
	
	public boolean supportsSize(int aSize, int aIdx) {
		int rackSize = getSizeForMortar(aIdx);
		// && binds tighter than ||, so a shell fits in three cases: it is within 10 percent of the
		// mortar size, the mortar size is 0, or the rack is a candle rack and the shell is
		// smaller. With a mortar size of 100, shells of 95 and 105 fit, 120 does not, and 40 fits
		// only in a CANDLERACK.
		boolean tmp = (rackSize*0.9 <= aSize && rackSize*1.1 >= aSize || rackSize == 0 ||
										 getType() == CANDLERACK && aSize < rackSize
									  );
		return tmp;
	}
	
	/**
	 * One mortar of the rack, tied to its enclosing RackType instance. Its heading and tilt are
	 * cached and recomputed by updateHeading each time the angles are set.
	 */
	protected class Mortar {
		
		protected int mSize;
		protected int mXAngle;
		protected int mYAngle;
		protected int mXOff;
		protected int mYOff;
		protected int mZOff;
		protected int mHeading;
		protected int mAngle;
		
		/**
		 * Offsets start at 0. Heading and angle are reset and then derived, so zero angles give
		 * heading -1 and angle 0.
		 */
		protected Mortar(int aSize, int aXAngle, int aYAngle) {
			mSize = aSize;
			mXAngle = aXAngle;
			mYAngle = aYAngle;
			mAngle = -1;
			mHeading = -1;
			updateHeading();
		}
		
		protected void configure(int aSize, int aXAngle, int aYAngle, int aXOff, int aYOff, int aZOff) {
			mSize = aSize;
			mXAngle = aXAngle;
			mYAngle = aYAngle;
			mXOff = aXOff;
			mYOff = aYOff;
			mZOff = aZOff;
			updateHeading();
		}
		
		protected int getAngle() {
			return mAngle;
		}
		
		protected int getHeading() {
			return mHeading;
		}
		
		/**
		 * Converts the tilts about the two axes into a heading and an overall tilt, both in whole
		 * degrees. With one axis tilted, the heading is fixed: negative x gives 90, positive x
		 * 270, negative y 0 and positive y 180. With both tilted, the quadrant sets a base of 0,
		 * 90, 180 or 270, and the atan of the ratio of the two cosines adds to it. For example, xa
		 * 30 and ya -30 give cos 30 / cos 30 = 1, atan 45, so the heading is 270+45 = 315. Heading
		 * -1 marks no tilt on either axis.
		 */
		private void updateHeading() {
			int ya = getYAngle();
			int xa = getXAngle();
			if (ya == 0) {
				if (xa == 0) {
					mHeading = -1;
					mAngle = 0;
				} else {
					mAngle = Math.abs(xa);
					if (xa < 0) {
						mHeading = 90;
					} else {
						mHeading = 270;
					}
				}
			} else
			if (xa == 0) {
				mAngle = Math.abs(ya);
				if (ya < 0) {
					mHeading = 0;
				} else {
					mHeading = 180;
				}
			} else {
				double lAngleY;
				double lAngleX;
				if (ya < 0) {
					if (xa > 0) {
						lAngleX = Math.cos(xa/180.0 * Math.PI);
						lAngleY = Math.cos(ya/-180.0 * Math.PI);
						mHeading = 270+(int)(Math.atan(lAngleY/lAngleX)/Math.PI*180.0);
					} else {
						lAngleX = Math.cos(xa/-180.0 * Math.PI);
						lAngleY = Math.cos(ya/-180.0 * Math.PI);
						mHeading = (int)(Math.atan(lAngleX/lAngleY)/Math.PI*180.0);
					}
				} else {
					if (xa < 0) {
						lAngleX = Math.cos(xa/-180.0 * Math.PI);
						lAngleY = Math.cos(ya/180.0 * Math.PI);
						mHeading = 90+(int)(Math.atan(lAngleY/lAngleX)/Math.PI*180.0);
					} else {
						lAngleX = Math.cos(xa/180.0 * Math.PI);
						lAngleY = Math.cos(ya/180.0 * Math.PI);
						mHeading = 180+(int)(Math.atan(lAngleX/lAngleY)/Math.PI*180.0);
					}
				}
				// Tilt is acos of the product of the two cosines: xa 30, ya 30 gives
				// acos(0.75), about 41 degrees.
				mAngle = (int)(Math.acos(lAngleX * lAngleY)/Math.PI*180.0);
			}
		}
		
		protected int getSize() {
			return mSize;
		}
		
		protected int getXAngle() {
			return mXAngle;
		}
		
		protected int getYAngle() {
			return mYAngle;
		}
		
		protected int getXOffset() {
			return mXOff;
		}
		
		protected int getYOffset() {
			return mYOff;
		}
		
		protected int getZOffset() {
			return mZOff;
		}
		
	}
	
	/**
	 * Set by the constructor and never changed. Loops in this class run up to this count, not the
	 * list size.
	 */
	protected int mNumMortars = 0;
	/**
	 * -1 means no size is known yet; configureMortar replaces it with the first real size.
	 */
	protected int mMinSize = -1;
	protected int mMaxSize = -1;
	protected int mXSize;
	protected int mYSize;
	protected int mZSize;
	/**
	 * Raw list of Mortar objects, one per mortar index, so every read casts the element.
	 */
	protected ArrayList mMortars = null;
	
	public String toString() {
		return getName();
	}
	
}
