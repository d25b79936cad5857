package se.quamedex.pyromgr.client.firework;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import se.quamedex.pyromgr.client.ServerConnectionInterface;
import se.quamedex.pyromgr.client.equipment.FiringPanelType;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.stock.StockEffect;

/**
 * Firework file importer for .DPS files
 */
class FireworkImporterDPS implements FireworkImporter
	{
		/** Position of time length information */
		private static final int FFHDR_TIMELENGTH = 0x100;
		/** Data type: Estimated length */
		private static final short FFDTA_ESTIMATEDLENGTH = 0x1110;
		/** Data type: FPS */
		private static final short FFDTA_FPS = 0x1111;
		/** Data type: Time by INTIME? */
		private static final short FFDTA_TIMING = 0x1112;

		/** Price information */
		@SuppressWarnings("unused")
		private static final int FFHDR_PRICE = 0x300;

		/** Position of music information */
		@SuppressWarnings("unused")
		private static final int FFHDR_MUSIC = 0x400;

		/** Position of IGNITION section */
		private static final int FFHDR_IGNITIONLIST = 0x500;
		/** Data type: Ignition point */
		private static final short FFDTA_IGNITIONPOINT = 0x1510;
		/** Data type: Effect art nr */
		private static final short FFDTA_IGNARTNO = 0x1511;
		/** Data type: Effect size */
		private static final short FFDTA_IGNSIZE = 0x1512;
		/** Data type: IGNITION INTIME */
		private static final short FFDTA_IGNINTIME = 0x1513;
		/** Data type: IGNITION TIME */
		private static final short FFDTA_IGNTIME = 0x1514;
		/** Data type: IGNITION ADDRESS */
		private static final short FFDTA_IGNADDRESS = 0x1515;
		/** Data type: IGNITION POSITION */
		private static final short FFDTA_IGNPOSITION = 0x1516;
		/** Data type: IGNITION RACK */
		private static final short FFDTA_IGNRACK = 0x1517;
		/** Data type: IGNITION CHECKEDOUT */
		private static final short FFDTA_IGNCHECKEDOUT = 0x1518;
		/** Data type: IGNITION RACKINDEX */
		private static final short FFDTA_IGNRACKINDEX = 0x1519;

		/** Data type: IGNITION description */
		private static final short FFDTA_IGNNOTE = 0x1520;
		/** Data type: IGNITION type */
		private static final short FFDTA_IGNTYPE = 0x1521;
		/** Data type: IGNITION index */
		private static final short FFDTA_IGNINDEX = 0x1522;

		/** Data type: IGNITION ignores Prefire? */
		private static final short FFDTA_IGNIGNOREPREFIRE = 0x1523;

		/** Data type: IGNITION is toggled */
		private static final short FFDTA_IGNISTOGGLED = 0x1524;

		/** Position of EFFECTS information */
		private static final int FFHDR_EFFECTLIST = 0x600;
		/** Data type: Effect art nr */
		private static final short FFDTA_EFFECTARTNO = 0x1610;
		/** Data type: Effect name */
		private static final short FFDTA_EFFECTNAME = 0x1611;
		/** Data type: Effect size */
		private static final short FFDTA_EFFECTSIZE = 0x1612;
		/** Data type: Effect weight */
		private static final short FFDTA_EFFECTWEIGHT = 0x1613;
		/** Data type: Effect prefire time */
		private static final short FFDTA_EFFECTPREFIRE = 0x1614;
		/** Data type: Effect duration */
		private static final short FFDTA_EFFECTDURATION = 0x1615;
		/** Data type: Effect description */
		private static final short FFDTA_EFFECTDESCRIPTION = 0x1616;
		/** Data type: Effect category */
		private static final short FFDTA_EFFECTCATEGORY = 0x1617;
		/** Data type: Effect manufacturer */
		private static final short FFDTA_EFFECTMFR = 0x1618;
		/** Data type: Effect color */
		private static final short FFDTA_EFFECTCOLOR = 0x1619;
		/** Data type: Effect price */
		private static final short FFDTA_EFFECTPRICE = 0x1620;
		/** Data type: Effect outlet price */
		private static final short FFDTA_EFFECTOUTPRICE = 0x1621;
		/** Data type: Effect in stock? */
		private static final short FFDTA_EFFECTSTOCK = 0x1622;

		/** Position of IGNITION SETUP section */
		@SuppressWarnings("unused")
		private static final int FFHDR_RACKLIST = 0x700;

		/** The file to import from */
		private File mSourceFile;

		/** Time by INTIME? */
		private boolean mTimeByInTime = false;

		/** Map of the effects in the show file that are not in our stock */
		private HashMap mEffectsMap;
		/** Map of all positions used by the show file */
		private HashMap mPositionsMap;
		/** Map of all pod channels used by this show file */
		private HashMap mPodMap;
		/** Map of all ignitions used by this show file */
		private HashMap mIgnitionsMap;

		/** The Firework used in this import */
		private Firework mFirework;

		/** The connection to use */
		private ServerConnectionInterface mConnection;

		/** The ArtNr -> Stockitem translator used by this importer */
		private HashMap mFXTransMap;
		
		/**
		 * Constructor
		 * @param in File to read the dps import from
		 */
		public FireworkImporterDPS(File in)
			{
				if (in == null)
					throw new NullPointerException("Cant import firework from a NULL file!");
				mSourceFile = in;
			}

		/**
		 * Start the importer's work
		 * @param theConnection ServerConnection
		 * @return the resulting firework object, or NULL if the header or version of the file is not accepted
		 */
		public FireworkInterface importFirework(ServerConnectionInterface theConnection)
			{
				if (theConnection == null)
					throw new NullPointerException("Cant import firework using a NULL connection!");
				mConnection = theConnection;

				ByteBuffer theBuf = null;
				Charset theCS = null;

				try
					{
						/*
						 * Map the inputfile to the filechannel
						 */
						FileInputStream theFStream = new FileInputStream(mSourceFile);
						FileChannel theChannel = theFStream.getChannel();
						// The whole file is mapped read-only, and all fields are read
						// little-endian. The stream and channel are not closed here.
						theBuf = theChannel.map(FileChannel.MapMode.READ_ONLY, 0, theChannel.size());
						theCS = Charset.forName("ISO-8859-1");
						theBuf.order(ByteOrder.LITTLE_ENDIAN);

						/*
						 * Check that the header looks like a .dps header
						 */
						if (theBuf.limit() > 0x1C && theBuf.getInt(0x00) == 0 && theBuf.getInt(0x14) == 0 && theBuf.getInt(0x18) == 0)
							;
						else
							{
								System.err.println("ERROR! Malformed .dps header!");
								return null;
							}

						mFirework = new Firework();
						mFirework.open();

						/*
						 * Read some bits of the header 
						 */
						byte theLevel;
						byte theVerMajor;
						byte theVerMinor;
						theBuf.position(0x11);
						theLevel = theBuf.get(0x11);
						theVerMajor = theBuf.get(0x12);
						theVerMinor = theBuf.get(0x13);
						// Files with a major version below 2 are rejected with a dialog, and the
						// method returns null.
						if (theVerMajor < 0x02)
							{
								ResourceBundle theRes = ResourceBundle.getBundle("ErrorStrings", Preferences.getUserLocale());
								JOptionPane.showMessageDialog(null, theRes.getString("impDPSBadVersion"), theRes
										.getString("impDPSBadVersionTitle"), JOptionPane.ERROR_MESSAGE);
								return null;
							}
						String theName = mSourceFile.getName();
						// This assumes a four-character extension. A name shorter than 4
						// characters throws here, and the exception is rethrown as a
						// RuntimeException.
						theName = theName.substring(0, theName.length() - 4); // remove .dps ending
						mFirework.setName(theName);

						// The sections start after the header
						theBuf.position(0x1C);

						/* 
						 * Get the right firing systems type.
						 * Defaults to the manager's default firing panel.
						 */
						FiringPanelType theFPT = theConnection.getEquipmentHandler().getDefaultFiringPanel();
						// If no default panel is set, the first panel type is used instead.
						if (theFPT == null)
							{
								theFPT = theConnection.getEquipmentHandler().getFiringPanelTypeAt(0);
							}
						mFirework.setFiringPanelType(theFPT);

						/*
						 * Read all sections...
						 */
						int theID;
						// Each section starts with a 4-byte little-endian ID, followed by records
						// of 2-byte field ID, 2-byte length and payload. A field ID of 0 ends the
						// section. The loop stops when fewer than 4 bytes remain for the next
						// section ID.
						while (theBuf.position() <= (theBuf.limit() - 4))
							{
								theID = theBuf.getInt();

								switch (theID)
									{
										case FFHDR_TIMELENGTH:
											readTimeLengthInfo(theBuf);
											break;
										case FFHDR_EFFECTLIST:
											readEffectList(theBuf, theCS);
											break;
										case FFHDR_IGNITIONLIST:
											readIgnitionList(theBuf, theCS);
											break;
										default:
											stripData(theBuf);
											break;
									}
							}

						// The stock translation map is only needed while ignitions are read, so it
						// is dropped after parsing.
						if (mFXTransMap != null)
							{
								mFXTransMap.clear();
								mFXTransMap = null;
							}
					}
				catch (Exception theEx)
					{
						// Print out the exception that occurred
						theEx.printStackTrace();
						throw new RuntimeException(theEx);
					}

				return mFirework;
			}

		/*
		 * Reads in a single effect
		 * 
		 * returns: The imported StockEffect, or null if none was read */
		private StockEffect readOneEffect(ByteBuffer theBuf, Charset theCS)
			{
				int theID;
				short theLen;
				int theLimit;
				String theRead;

				StockEffect theEffect = null;
				String theStockNo = null;

				while (theBuf.position() < (theBuf.limit() - 4))
					{
						theID = theBuf.getShort();
						theLen = theBuf.getShort();

						// A field ID of 0 ends the effect. The next call starts on the following
						// effect, and a lone 0 ends the list.
						if (theID == 0)
							break;

						switch (theID)
							{
								case FFDTA_EFFECTARTNO:
									theLimit = theBuf.limit();
									theBuf.limit(theBuf.position() + theLen);
									theRead = theCS.decode(theBuf).toString();
									theStockNo = theRead;
									theBuf.limit(theLimit);
									continue;
								case FFDTA_EFFECTNAME: // create new StockItem now!!
									theLimit = theBuf.limit();
									theBuf.limit(theBuf.position() + theLen);
									theRead = theCS.decode(theBuf).toString();
									theEffect = new StockEffect(0, theStockNo, theRead);
									theBuf.limit(theLimit);
									continue;
								// Every field after the name goes into the effect created from the
								// name. The art number must come before the name, because it is
								// passed to the constructor.
								case FFDTA_EFFECTSIZE:
									theEffect.setSize(theBuf.getShort());
									continue;
								case FFDTA_EFFECTWEIGHT:
									theEffect.setWeight(theBuf.getInt());
									continue;
								case FFDTA_EFFECTPREFIRE:
									// The file stores the time in seconds as a double, and here it
									// is kept in milliseconds. For example, 1.5 becomes 1500.
									theEffect.setPrefire((int) (theBuf.getDouble() * 1000f));
									continue;
								case FFDTA_EFFECTDURATION:
									theEffect.setDuration((int) (theBuf.getDouble() * 1000f));
									continue;
								case FFDTA_EFFECTDESCRIPTION:
									if (theLen > 0)
										{
											theLimit = theBuf.limit();
											theBuf.limit(theBuf.position() + theLen);
											theRead = theCS.decode(theBuf).toString();
											theEffect.setNotes(theRead);
											theBuf.limit(theLimit);
										}
									continue;
								case FFDTA_EFFECTCATEGORY:
									theEffect.setCategory(theBuf.getInt());
									continue;
								case FFDTA_EFFECTCOLOR:
									theEffect.setColor(theBuf.getInt());
									continue;
								default:
									theBuf.position(theBuf.position() + theLen);
									continue;
							}
					}

				return theEffect;
			}

		/*
		 * Reads in the entire effect list
		 */
		private void readEffectList(ByteBuffer theBuf, Charset theCS)
			{
				StockEffect theEffect = readOneEffect(theBuf, theCS);
				if (theEffect != null)
					{
						// The maps are only built when the section holds at least one effect. In
						// an empty list mEffectsMap stays null, and the ignition lookup uses
						// mEffectsMap whenever mFXTransMap is set.
						mEffectsMap = new HashMap(256);

						// Build the map that translates the art#'s used in this DPS file into the effects
						// of our stock, so that an effect in our stock with the same art number is used.
						int theCount = mConnection.getStock().getStockCount();

						mFXTransMap = new HashMap(theCount);
						for (int i = 0; i < theCount; i++)
							{
								StockEffect theFX = mConnection.getStock().getEffectAt(i);
								mFXTransMap.put(theFX.getArtNo(), theFX);
							}
					}

				while (theEffect != null)
					{
						/*
						 * 	Check the stock to see if the effect is registered.  If so, use it as is...
						 *	Otherwise, store it here for later use when creating ignitions
						 */
						if (mFXTransMap.get(theEffect.getArtNo()) == null)
							{
								mEffectsMap.put(theEffect.getArtNo(), theEffect);
							}
						theEffect = readOneEffect(theBuf, theCS);
					}
			}

		/*
		 * Reads in a single ignition.  
		 * Reads data until field ID 0 is read => end of ignition.
		 * This means that a non-ignition field that accidentally is zero, will make this ignition
		 * return somewhat different.
		 * 
		 * returns: The imported ignition, or null if none was read
		 */
		private FireworkIgnition readOneIgnition(ByteBuffer theBuf, Charset theCS)
			{
				int theID;
				short theLen;
				int theLimit;
				FireworkIgnition theOut = null;

				/*
				 * The address is translated into position, pod and pyrochannel:
				 * 	Position:	position * 100
				 * 	Pod: 		position * 100 + (rack - 'A') * 2, plus 1 for channels 17-32
				 * 	Channel:	channel - 1, minus 16 for channels 17-32
				 * Manual ignitions get no pod.
				 */
				int theRack = -1;
				int thePosition = -1;
				int thePod = -1;
				int theChannel = -1;

				boolean theManual = false;

				// A record header takes 4 bytes, so at least that many must remain. A record cut
				// off at the end of the buffer ends the ignition without any end marker.
				while (theBuf.position() < (theBuf.limit() - 4))
					{
						theID = theBuf.getShort();
						theLen = theBuf.getShort();

						// Quit if we have read the last data...
						if (theID == 0)
							return theOut;

						switch (theID)
							{
								case FFDTA_IGNITIONPOINT:
									theOut = new FireworkIgnition(mFirework, 0);
									theOut.setSeqNo(theBuf.getInt());
									// theManual only takes effect if the type field was read
									// before the ignition point. The ignition object is created
									// here, so every field after it needs this record to have come
									// first.
									if (theManual)
										{
											theOut.setManual(true);
										}

									continue;
								case FFDTA_IGNARTNO:
									theLimit = theBuf.limit();
									theBuf.limit(theBuf.position() + theLen);
									String theArtNo = theCS.decode(theBuf).toString();
									StockEffect theFX = null;
									if (mFXTransMap != null)
										{
											theFX = (StockEffect) mFXTransMap.get(theArtNo);
											if (theFX == null)
												{
													theFX = (StockEffect) mEffectsMap.get(theArtNo);
												}
										}
									// When no effect list section has been read, mFXTransMap is
									// null and the ignition gets a null effect. When the art
									// number is unknown to both maps, it also gets null.
									theOut.setEffect(theFX);
									theBuf.limit(theLimit);
									continue;
								case FFDTA_IGNTIME:
									// The time is only taken when the payload is exactly 4 bytes.
									// Any other length does not advance the position, so the
									// payload bytes are read as the next record header.
									if (theLen == 4)
										{
											theOut.setTime(theBuf.getInt());
										}
									continue;
								case FFDTA_IGNADDRESS:
									// The first address byte is a rack letter counted from 'A'.
									// The second is a channel from 1 to 32. For example, "B" with
									// channel 20 gives rack 1, pod offset 3 and channel 3.
									theRack = theBuf.get() - 65; // 'A' == 0
									byte theChan = theBuf.get();

									// The type field must come before the address in the record
									// stream. If the address comes first, a manual ignition still
									// gets a pod offset.
									if (!theManual)
										{
											thePosition = theRack * 2;
											theChannel = theChan - 1;
											if (theChannel >= 16)
												{
													thePosition++;
													theChannel -= 16;
												}
										}
									else
										{
											theChannel = -1;
											thePosition = -1;
										}

									continue;
								case FFDTA_IGNPOSITION:
									int thePos = (int) (theBuf.getShort());

									FireworkPosition thePFWPos = (FireworkPosition) mPositionsMap.get(new Integer(thePos));
									if (thePFWPos == null)
										{
											thePFWPos = mFirework.addPos();
											mPositionsMap.put(new Integer(thePos), thePFWPos);
											thePFWPos.setBaseChan(thePos * 100);
											thePFWPos.setName(Integer.toString(thePos));
										}
									theOut.setPos(thePFWPos);

									// thePosition starts at -1 and stays negative for manual
									// ignitions and for ignitions whose address has not been read
									// yet. Those ignitions get a position but no pod.
									if (thePosition >= 0)
										{
											// This adds the base channel of the position. For
											// example, position 3, rack B and channel 20 give pod
											// channel 303. The pod map is keyed by this value, so
											// ignitions with the same result share one
											// FireworkPod.
											thePosition += thePos * 100;
											thePod = thePosition;

											FireworkPod thePFWPod = (FireworkPod) mPodMap.get(new Integer(thePod));
											if (thePFWPod == null)
												{
													thePFWPod = thePFWPos.addPod();
													thePFWPod.setChan(thePosition);
													mPodMap.put(new Integer(thePod), thePFWPod);
												}

											theOut.setPod(thePFWPod, theChannel);
										}

									continue;
								case FFDTA_IGNNOTE:
									theLimit = theBuf.limit();
									theBuf.limit(theBuf.position() + theLen);
									String theNote = theCS.decode(theBuf).toString();
									// Notes longer than 40 characters are cut to their first 40
									// characters.
									if (theNote.length() > 40)
										{
											System.err.println("Truncating note \"" + theNote + "\" to \"" + theNote.substring(0, 40)
													+ "\"");
											theNote = theNote.substring(0, 40);
										}

									theOut.setNote(theNote);
									theBuf.limit(theLimit);
									continue;
								case FFDTA_IGNTYPE:
									int theType = theBuf.getShort();
									if (theType == 0)
										theManual = true;
									continue;
								case FFDTA_IGNIGNOREPREFIRE:
									theOut.setIgnoresPrefire((theBuf.getShort() == 1) ? true : false);
									continue;
								case FFDTA_IGNISTOGGLED:
									// The toggle value is read and then discarded.
									theBuf.getShort();
									continue;

								default:
									// Skip this crap...
									theBuf.position(theBuf.position() + theLen);
									continue;
							}
					}
				return theOut;
			}

		/*
		 * Reads in the entire ignition list
		 */
		private void readIgnitionList(ByteBuffer theBuf, Charset theCS)
			{
				FireworkIgnition theOut = null;

				mPodMap = new HashMap(100);
				mPositionsMap = new HashMap(16);

				theOut = readOneIgnition(theBuf, theCS);
				int theSeqNo = 0;
				// Non-manual ignitions are keyed 0, 1, 2 and so on in file order. Manual ignitions
				// are wrapped as chained ignitions and keyed -2, -3 and so on, so both kinds can
				// share one map.
				int theManIndex = -2;
				if (theOut != null)
					{
						mIgnitionsMap = new HashMap(2048);
					}
				else
					{
						mIgnitionsMap = new HashMap();
					}

				while (theOut != null)
					{
						if (!theOut.isManual())
							mIgnitionsMap.put(new Integer(theSeqNo++), theOut);
						else
							mIgnitionsMap.put(new Integer(theManIndex--), new FireworkChainedIgnition(theOut));

						theOut = readOneIgnition(theBuf, theCS);
					}

				/*
				 * Attach each manual ignition to the chain of the ignition with its sequence number,
				 * ordered by in-time.
				 */
				int theIndex = -2;
				// This walks the negative keys in order until the first gap. A manual ignition
				// removed after a delay error creates such a gap, so the manual ignitions after it
				// are not chained.
				while (!(((FireworkChainedIgnition) mIgnitionsMap.get(new Integer(theIndex))) == null))
					{
						FireworkChainedIgnition theIgn = ((FireworkChainedIgnition) mIgnitionsMap.get(new Integer(theIndex)));
						// A manual ignition's sequence number names the map key of its parent. The
						// parent's entry is replaced by a chained wrapper, and later manual
						// ignitions with the same sequence number reuse that wrapper.
						FireworkIgnition theParent = (FireworkIgnition) mIgnitionsMap.get(new Integer(theIgn.getSeqNo()));
						if (theParent != null)
							{
								FireworkChainedIgnition theParParent;
								if (!(theParent instanceof FireworkChainedIgnition))
									{
										theParParent = new FireworkChainedIgnition(theParent);
										mIgnitionsMap.put(new Integer(theIgn.getSeqNo()), theParParent);
									}
								else
									{
										theParParent = (FireworkChainedIgnition) theParent;
									}

								// This walks down the single-child chain until the next child's
								// in-time is not earlier than this ignition's. The new ignition is
								// inserted there and takes the displaced child as its own child,
								// which keeps the chain sorted by in-time.
								while ((theParParent.getChild(0) != null)
										&& (theParParent.getChild(0).getInTime() < theIgn.getInTime()))
									theParParent = theParParent.getChild(0);

								FireworkChainedIgnition theTmp = theParParent.removeChild(0);
								theParParent.add(theIgn);
								if (theTmp != null)
									{
										theIgn.add(theTmp);
										theTmp.setDelay(theTmp.getInTime() - theIgn.getInTime());
									}

								try
									{
										// The delay is relative to the node directly before it in
										// the chain, not to the root. If setDelay rejects the
										// value, only this map entry is removed. The node stays
										// linked in the chain.
										theIgn.setDelay(theIgn.getInTime() - theParParent.getInTime());
									}
								catch (IllegalArgumentException theEx)
									{
										System.err.println("Delay error at " + theIgn.getTimeStr() + "!");
										mIgnitionsMap.remove(new Integer(theIndex));
									}
							}
						theIndex--;
					}

				// Add all ignitions in the map to the firework...
				Collection theColl = mIgnitionsMap.values();
				Iterator theIter = theColl.iterator();
				while (theIter.hasNext())
					{
						FireworkIgnition theIgn = (FireworkIgnition) (theIter.next());
						mFirework.addIgnition(theIgn);
					}

				/*
				 * Enumerate ignitions by ID
				 */
				int theID = 1;
				int theNoIgn = mFirework.getNumIgnitions();
				for (int i = 0; i < theNoIgn; i++)
					{
						FireworkIgnition theIgn = mFirework.getIgnitionAtIndex(i);
						// Only unchained ignitions get IDs. They are numbered 1, 2, 3 and so on in
						// the firework's index order.
						if (!theIgn.isChained())
							{
								theIgn.setID(theID++);
							}
					}

				if (mIgnitionsMap != null)
					{
						mIgnitionsMap.clear();
						mIgnitionsMap = null;
					}
				if (mPodMap != null)
					{
						mPodMap.clear();
						mPodMap = null;
					}
				if (mPositionsMap != null)
					{
						mPositionsMap.clear();
						mPositionsMap = null;
					}

			}

		/*
		 * Tries to read the time length information from the header of the file 
		 */
		private void readTimeLengthInfo(ByteBuffer theBuf)
			{
				int theID;
				short theLen;
				while (theBuf.position() < (theBuf.limit() - 4))
					{
						theID = theBuf.getShort();
						theLen = theBuf.getShort();

						// Quit if we have read the last data...
						if (theID == 0)
							return;

						switch (theID)
							{
								// The estimated length is ignored, and its payload is skipped.
								case FFDTA_ESTIMATEDLENGTH:
									theBuf.position(theBuf.position() + theLen);
									continue;
								case FFDTA_FPS:
									mFirework.setFPS(theBuf.getShort());
									continue;
								case FFDTA_TIMING:
									// Only the value 1 turns on timing by in-time. Any other value
									// turns it off.
									mTimeByInTime = (theBuf.getShort() == 0x01) ? true : false;
									mFirework.setTimeByInTime(mTimeByInTime);
									continue;
								default:
									// Skip this crap...
									theBuf.position(theBuf.position() + theLen);
									continue;
							}
					}
				return;
			}

		/**
		 * Just strips away data of uninteresting header areas...
		 */
		private void stripData(ByteBuffer theBuf)
			{
				int theID;
				short theLen;
				while (theBuf.position() < (theBuf.limit() - 4))
					{
						theID = theBuf.getShort();
						theLen = theBuf.getShort();

						// Quit if we have read the last data...
						if (theID == 0)
							return;

						switch (theID)
							{
								default:
									// Skip this crap...
									theBuf.position(theBuf.position() + theLen);
									continue;
							}
					}
				return;
			}

	}
