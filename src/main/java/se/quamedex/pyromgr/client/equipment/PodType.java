/*
 * Describes one type of pod as a database record, including its address and channel numbering
 * schemes and its counts of addresses, channels, inlets and outlets. It also holds the pod's
 * physical size, weight and flags. The static format turns a number into display text for one
 * scheme constant, and validateChannel does the reverse for channel text using getChanType, so the
 * two must agree on every scheme. saveTo writes all the settings as one XML element into a file
 * named from the record key. Apart from the formatter shared by format, all state is per instance
 * and set through the constructor or setters.
 */
package se.quamedex.pyromgr.client.equipment;

import java.io.File;
import java.io.FileOutputStream;

public class PodType extends se.quamedex.pyromgr.client.db.Record {
  
	/**
	 * Scheme codes for addresses and channels. Each looks like one bit in its own hex digit, but
	 * format and validateChannel match them by equality, so a combined value such as
	 * DEC1POS|HEX1POS is not recognised: format gives "ERR!" and validateChannel gives -1.
	 */
	public static final int NOTYPE = 0x00000000;
	public static final int DEC1POS = 0x00000001;
	public static final int DEC2POS = 0x00000010;
	public static final int DEC3POS = 0x00000100;
	public static final int CHR1POS = 0x00001000;
	public static final int CHR1POSHILO = 0x00010000;
	public static final int HEX1POS = 0x00100000;
	public static final int HEX2POS = 0x01000000;
	public static final int HEX3POS = 0x10000000;
	
	public static final int TYPE_DPS1 = 1;
	public static final int TYPE_DPS1RA = 2;
	public static final int TYPE_DPS2 = 3;
	
	/**
	 * Shared by every call to format, which changes its minimum digit count before each use; that
	 * is why format is synchronized. It uses the user's locale from Preferences, read once when
	 * the class loads.
	 */
	private static final java.text.NumberFormat sFormatter = java.text.NumberFormat.getIntegerInstance(se.quamedex.pyromgr.client.prefs.Preferences.getUserLocale());
	private static final String sCharOutlets = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	
	/**
	 * Returns aFire as text in scheme aVal. The decimal schemes zero-pad to 1 to 3 digits, so
	 * DEC2POS with 7 gives "07". The letter and hex schemes wrap with a modulus so the result
	 * keeps its width, so CHR1POS with 27 gives 27%26=1, which is "B". NOTYPE gives an empty
	 * string and any other value gives "ERR!".
	 */
	public static synchronized String format(int aFire, int aVal) {
		String tmp = "";
		switch (aVal) {
      case DEC1POS:
      		sFormatter.setMinimumIntegerDigits(1);
      		tmp = sFormatter.format(aFire);
      		break;
      case DEC2POS:
      		sFormatter.setMinimumIntegerDigits(2);
      		tmp = sFormatter.format(aFire);
      		break;
      case DEC3POS:
      		sFormatter.setMinimumIntegerDigits(3);
      		tmp = sFormatter.format(aFire);
      		break;
      case CHR1POS:
      		tmp = sCharOutlets.substring(aFire%sCharOutlets.length(),aFire%sCharOutlets.length()+1);
      		break;
      case CHR1POSHILO:
      		// Two consecutive numbers share a letter: 5 gives 5%52=5, then 5/2=2, which is "C",
      		// and 4 gives "C" as well. validateChannel maps "C" back to the even value 4.
      		tmp = sCharOutlets.substring(aFire%(2*sCharOutlets.length())/2,aFire%(2*sCharOutlets.length())/2+1);
      		break;
      case HEX1POS:
      		tmp = Integer.toString(aFire%16,16).toUpperCase();
      		break;
      case HEX2POS:
      		// Wraps at 256 and pads to two digits: 10 gives "0A", and 300 gives 300%256=44, which
      		// is "2C".
      		tmp = Integer.toString(aFire%256,16).toUpperCase();
      		if (tmp.length() < 2) tmp = "0"+tmp;
      		break;
      case HEX3POS:
      		// Padding is applied twice so short values reach three digits: 5 becomes "5", then
      		// "05", then "005".
      		tmp = Integer.toString(aFire%4096,16).toUpperCase();
      		if (tmp.length() < 2) tmp = "0"+tmp;
      		if (tmp.length() < 3) tmp = "0"+tmp;
      		break;
      case NOTYPE:
      		break;
      default:
      		tmp = "ERR!";
    }
    return tmp;
	}

	private int mPanelUID;
	private int mUID;
	
	public int getPanelUID() {
		return mPanelUID;	
	}
	
	public int getUID() {
		return mUID; 	
	}
	
	/**
	 * The panel UID and the UID are always set together; there is no separate setter for either.
	 */
	public void setUID(int aPanelUID, int aUID) {
		mPanelUID = aPanelUID;
		mUID = aUID;
	}
	
	private String mName = "";

	public String getName() {
		return mName;
	}
	
	public void setName(String aName) {
		mName = aName;
	}
	
	private int mPanelKey;
	
	public int getPanelKey() {
  	return mPanelKey;
  }
	
	public void setPanelKey(int aValue) {
		mPanelKey = aValue;
	}
	
	private int mAddrType = NOTYPE;
	
	public int getAddrType() {
		return mAddrType;
	}
	
	public void setAddrType(int aValue) {
		mAddrType = aValue;
	}
	
	private int mBaseAddr;

	public int getBaseAddr() {
		return mBaseAddr;
	}
	
	public void setBaseAddr(int aValue) {
		mBaseAddr = aValue;
	}
	
	private int mAddrsPerBox;
	
	public int getNumAddrs() {
		return mNumAddrs;
	}
	
	public void setNumAddrs(int aValue) {
  	mNumAddrs = aValue;
  }
	
	public int getNumAddrsPerBox() {
  	return mAddrsPerBox;
  }
	
	public void setNumAddrsPerBox(int aValue) {
		mAddrsPerBox = aValue;
	}
	
	private int mNumAddrs;
	private int mChanType = NOTYPE;
	
	public int getChanType() {
		return mChanType;
	}
	
	public void setChanType(int aValue) {
  	mChanType = aValue;
  }
	
	private int mBaseChan;
	
	public int getBaseChan() {
		return mBaseChan;
	}
	
	public void setBaseChan(int aValue) {
  	mBaseChan = aValue;
  }
	
	private int mNumChans;
	
	public int getNumChans() {
  	return mNumChans;
  }
	
	public void setNumChans(int aValue) {
		mNumChans = aValue;
	}
	
	private boolean mUniqueChans;
	
	public boolean isUniqueChannelRequired() {
		return mUniqueChans;
	}
	
	public void setUniqueChannelRequired(boolean aValue) {
		mUniqueChans = aValue;
	}
	
	private boolean mHasRadio;
	
	public boolean hasRadio() {
		return mHasRadio;
	}
	
	public void setHasRadio(boolean aValue) {
		mHasRadio = aValue;
	}

	private int mInlets;
	private int mOutlets;
	
	public int getNumInlets() {
		return mInlets;
	}
	
	public void setNumInlets(int aInlets) {
  	mInlets = aInlets;
  }
	
	public int getNumOutlets() {
  	return mOutlets;
  }
	
	public void setNumOutlets(int aOutlets) {
		mOutlets = aOutlets;
	}

	private int mWeight;
	
	public int getWeight() {
		return mWeight;
	}
	
	public void setWeight(int aWeight) {
  	mWeight = aWeight;
  }
	
	protected int mXSize;
	protected int mYSize;
	protected int mZSize;
	
	public int getSizeX() {
		return mXSize;
	}
	
	public void setSizeX(int aX) {
		mXSize = aX;
	}
	
	public int getSizeY() {
  	return mYSize;
  }
	
	public void setSizeY(int aY) {
		mYSize = aY;
	}
	
	public int getSizeZ() {
		return mZSize;
	}
	
	public void setSizeZ(int aZ) {
		mZSize = aZ;
	}
	
	private boolean mIsUsed = false;
	
	public boolean isUsed() {
		return mIsUsed;
	}
	
	public void setUsed(boolean aUsed) {
		mIsUsed = aUsed;
	}
	
	private boolean mIsDefault = false;
	
	public boolean isDefault() {
		return mIsDefault;
	}
	
	public void setDefault(boolean aDefault) {
		mIsDefault = aDefault;
	}
	
	/**
	 * Key and panel key both start at 0.
	 */
	public PodType() {
		this(0,0);
	}
	
	public PodType(int aKey, int aPanelKey) {
		super(aKey);
		mPanelKey = aPanelKey;
	}
	
	/**
	 * file names the target directory, not the output file. The directory is created when absent,
	 * and the record goes to EQPT-<key>.xml inside it, replacing any earlier file. Any failure
	 * while writing surfaces as a RuntimeException wrapping the cause.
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
		String fileName = new StringBuffer().append(sDir).append("EQPT-").append(getKey()).append(".xml").toString();
		try {
			fileOut = new File(fileName);
			fileOutputStream = new FileOutputStream(fileOut);
			fileChannel = fileOutputStream.getChannel();
			fileChannel.write(charset.encode("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n"));
			fileChannel.write(charset.encode(new StringBuffer().append("<PODTYPE KEY=\"").append(getKey()).append("\" UID=\"").append(getUID()).append("\" PKEY=\"").append(getPanelKey()).append("\" ").toString()));
			// USED, DEFAULT and RADIO are written only when true, so a reader must treat a missing
			// attribute as false.
			if (isUsed()) fileChannel.write(charset.encode("USED=\"true\" "));
			if (isDefault()) fileChannel.write(charset.encode("DEFAULT=\"true\" "));
			String tmp = getName();
			// Ampersands are escaped first so that the & inside the entities added by the next
			// steps is not escaped again.
			tmp = tmp.replaceAll("&","&amp;");
			tmp = tmp.replaceAll("<","&lt;");
			tmp = tmp.replaceAll(">","&gt;");
			tmp = tmp.replaceAll("\"","&quot;");
			fileChannel.write(charset.encode(new StringBuffer().append("NAME=\"").append(tmp).append("\" ").toString()));
			fileChannel.write(charset.encode(new StringBuffer().append("NUMADDRS=\"").append(getNumAddrs()).append("\" ").toString()));
			fileChannel.write(charset.encode(new StringBuffer().append("APB=\"").append(getNumAddrsPerBox()).append("\" ").toString()));
			fileChannel.write(charset.encode(new StringBuffer().append("ADDRTYPE=\"").append(getAddrType()).append("\" ").toString()));
			fileChannel.write(charset.encode(new StringBuffer().append("ADDRBASE=\"").append(getBaseAddr()).append("\" ").toString()));
			fileChannel.write(charset.encode(new StringBuffer().append("NUMCHANS=\"").append(getNumChans()).append("\" ").toString()));
			fileChannel.write(charset.encode(new StringBuffer().append("CHANBASE=\"").append(getBaseChan()).append("\" ").toString()));
			fileChannel.write(charset.encode(new StringBuffer().append("CHANTYPE=\"").append(getChanType()).append("\" ").toString()));
			if (hasRadio()) fileChannel.write(charset.encode("RADIO=\"true\" "));
			fileChannel.write(charset.encode(new StringBuffer().append("INS=\"").append(getNumInlets()).append("\" ").toString()));
			fileChannel.write(charset.encode(new StringBuffer().append("OUTS=\"").append(getNumOutlets()).append("\" ").toString()));
			// The closing quote of Y is written at the start of the next write, so these two
			// writes must stay together and in this order.
			fileChannel.write(charset.encode(new StringBuffer().append("X=\"").append(getSizeX()).append("\" Y=\"").append(getSizeY()).toString()));
			fileChannel.write(charset.encode(new StringBuffer().append("\" Z=\"").append(getSizeZ()).append("\" ").toString()));
			fileChannel.write(charset.encode(new StringBuffer().append("WEIGHT=\"").append(getWeight()).append("\" ").toString()));
			fileChannel.write(charset.encode("/>\n"));
			fileChannel.close();
		}
		catch (Exception e) {
			throw new RuntimeException(e);	
		}
	}
	
	public String toString() {
		return getName();	
	}

	/**
	 * Parses channel text according to getChanType and returns the channel number. It returns -1
	 * when the text is null, blank after trimming, longer than the scheme allows or not a valid
	 * number or letter, and also when the channel scheme is NOTYPE or unknown. For example,
	 * DEC3POS "042" gives 42, HEX2POS "ff" gives 255 and CHR1POS "b" gives 1.
	 */
	public int validateChannel(String aValue) {
		int tmp = -1;
		if (aValue != null) aValue = aValue.trim();
		int len = (aValue != null ? aValue.length() : 0);
		if (len > 0) {
			switch (getChanType()) {
				case PodType.DEC3POS:
					if (len <= 3) {
						try {
							tmp = Integer.parseInt(aValue);
						} catch (NumberFormatException e) {
						}
					}
					break;
				case PodType.DEC2POS:
					if (len <= 2) {
						try {
							tmp = Integer.parseInt(aValue);
						} catch (NumberFormatException e) {
						}
					}
					break;
				case PodType.DEC1POS:
					// Only a single ASCII digit is accepted, and it is read directly from the
					// character.
					if (len == 1) {
						char ch = aValue.charAt(0);
						if (ch >= '0' && ch <= '9') {
							tmp = ch - '0';
						}
					}
					break;
				case PodType.CHR1POS:
					if (len == 1) {
						// Letters are case-insensitive; "A" and "a" both give 0.
						char ch = aValue.toUpperCase().charAt(0);
						if (ch >= 'A' && ch <= 'Z') {
							tmp = ch - 'A';
						}
					}
					break;
				case PodType.CHR1POSHILO:
					if (len == 1) {
						char ch = aValue.toUpperCase().charAt(0);
						if (ch >= 'A' && ch <= 'Z') {
							// Doubled to undo the halving in format, so "C" gives 4.
							tmp = (ch - 'A')*2;
						}
					}
					break;
				case PodType.HEX1POS:
					if (len == 1) {
						try {
							tmp = Integer.parseInt(aValue,16);
						} catch (NumberFormatException e) {
						}
					}
					break;
				case PodType.HEX2POS:
					if (len <= 2) {
						try {
							tmp = Integer.parseInt(aValue,16);
						} catch (NumberFormatException e) {
						}
					}
					break;
				case PodType.HEX3POS:
					if (len <= 3) {
						try {
							tmp = Integer.parseInt(aValue,16);
						} catch (NumberFormatException e) {
						}
					}
					break;
			}
		}
		return tmp;
	}
}
