package se.quamedex.pyromgr.client.sync;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JDialog;

import se.quamedex.pyromgr.client.ServerConnectionInterface;
import se.quamedex.pyromgr.client.contacts.ContactGroupInterface;
import se.quamedex.pyromgr.client.contacts.ContactInterface;
import se.quamedex.pyromgr.client.contacts.ContactNote;
import se.quamedex.pyromgr.client.contacts.ContactsHandlerInterface;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.util.pim.ContactsFolderInterface;
import se.quamedex.util.pim.PIM;
import se.quamedex.util.pim.PIMInterface;

/**
 * The class is responsible for synchronizing new database entries with the PIM system
 * 
 */
public class SyncManager extends JDialog {
	
	// server connection
	private ServerConnectionInterface mConnection;
	
	// PIM object
	private PIMInterface mPIM;
	
	// The sync file on disk
	private File mSyncFile;
	
	// maps management ID's to PIM ID's for contact folders (CFLD)
	private HashMap mCFLDMapMGR2PIM;
	/**
	 * The reverse map shares the same SyncRef objects as mCFLDMapMGR2PIM, so both maps must be
	 * updated together.
	 */
	private HashMap mCFLDMapPIM2MGR;
	
	// maps management ID's to PIM ID's for contacts (CONT)
	private HashMap mCONTMapMGR2PIM;
	/**
	 * Keyed by PIM ID; values are the same SyncRef objects stored in mCONTMapMGR2PIM.
	 */
	private HashMap mCONTMapPIM2MGR;
	
	/**
	 * SyncReference structure
	 */
	class SyncRef {
		/**
		 * A SyncRef pairs one management key with one PIM ID; it is the value in both maps of a
		 * kind.
		 */
		private SyncRef(Integer mgrkey, String pimid) {
			this.mgrkey = mgrkey;
			this.pimid = pimid;
		}
		public Integer mgrkey;
		public String pimid;
	}
	
	/**
	 * private constructor - please use open(sci, syncfile) to open a syncfile
	 * @param sci
	 * @param syncFile
	 * @param interactive
	 */
	private SyncManager(ServerConnectionInterface sci, File syncFile, boolean interactive) {
		
		mConnection = sci;
		mSyncFile = syncFile;
		// The PIM object comes from a shared instance, not from the caller.
		mPIM = PIM.getInstance();
		
		mCFLDMapMGR2PIM = new HashMap(32);
		mCFLDMapPIM2MGR = new HashMap(32);
		
		mCONTMapMGR2PIM = new HashMap(512);
		mCONTMapPIM2MGR = new HashMap(512);
		
		if (syncFile != null) {
			// With a null file nothing is read; close() then fails when it opens mSyncFile.
			readSyncFile();
		}
		
	}

	
	/**
	 * close the manager
	 * this method writes all sync references
	 */
	public void close() {
		
		System.err.println("Entering SyncManager.close()");
		
		SyncRef ref;
		PrintWriter pw = null;
		
		System.err.println("Closing sync manager ...");
		
		// open sync file
		try {
			// The file is truncated and rewritten in full from the maps; references that are in no
			// map are lost.
			pw = new PrintWriter(new FileOutputStream(mSyncFile));
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
		
		// write folder sync references
		if (mCFLDMapMGR2PIM != null && mCFLDMapMGR2PIM.size() > 0) {
			
			System.err.println("Attempting to write " + mCFLDMapMGR2PIM.size() + " folder refs to file ...");
			Iterator iter = mCFLDMapMGR2PIM.values().iterator();
			while (iter.hasNext()) {
				ref = (SyncRef)iter.next();
				if (ref != null) {
					System.err.println("\tWriting reference ...");
					// Record format is kind, key in hex, PIM ID, separated by tabs, one per line;
					// readSyncFile parses the same form. Example: key 255 is written as
					// "CFLD\tff\t<pimid>".
					pw.println("CFLD\t" + Integer.toHexString(ref.mgrkey.intValue()) + "\t" + ref.pimid);
				}
			}
			
			System.err.println("Done.");
			
		}
		
		// write contact sync references
		if (mCONTMapMGR2PIM != null && mCONTMapMGR2PIM.size() > 0) {
			
			System.err.println("Attempting to write " + mCONTMapMGR2PIM.size() + " contact refs to file ...");
			Iterator iter = mCONTMapMGR2PIM.values().iterator();
			while (iter.hasNext()) {
				ref = (SyncRef)iter.next();
				if (ref != null) {
					System.err.println("\tWriting reference ...");
					pw.println("CONT\t" + Integer.toHexString(ref.mgrkey.intValue()) + "\t" + ref.pimid);
				}
			}
			
			System.err.println("Done.");
			
		}
		
		// close sync file
		System.err.println("Closing " + mSyncFile.getAbsolutePath());
		pw.close();
		
		System.err.println("Leaving SyncManager.close()");
		
	}
	
	
	/**
	 * Read the sync file and parse sync references
	 */
	private void readSyncFile() {
		
		System.err.println("Entering SyncManager.readSyncFile()");
		
		FileChannel fc = null;
		CharBuffer cb;
		ByteBuffer bb = null;
		String contents = null;
		String[] lines, flds;
		
		try {
			
			// open file channel
			fc = new FileInputStream(mSyncFile).getChannel();
			
			// get file size
			long fsize = fc.size();
			
			// create decoder using character set
			Charset cs = Charset.forName("ISO-8859-1");
			
			// allocate memory
			System.err.print("Attempting to allocate " + fsize + " bytes of direct memory ... ");
			// The whole file is read into one buffer; the size is cast to int, so the file must
			// fit in an int byte count.
			bb = ByteBuffer.allocateDirect((int)fsize);
			System.err.println("OK.");
			
			// load data
			long n = 0;
			while ((n += fc.read(bb)) < fsize) ;
			
			// set position to start position
			bb.flip();
			
			// close channel
			fc.close();
			// Fields are nulled after use so the buffers can be collected before parsing.
			fc = null;
			
			// decode to chars
			cb = cs.decode(bb);
			bb = null;
			
			// to string
			contents = cb.toString();
			cb = null;
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		// clean up line endings (Mac, Windows and Unix)
		contents = contents.replaceAll("\r\n", "\n");
		
		// split in lines
		lines = contents.split("[\n\r]");
		// Lone CR (Mac) and LF (Unix) both end a line; empty lines yield fewer than 3 fields and
		// are skipped.
		contents = null;
		
		System.err.println("Parsing " + lines.length + " sync file records ...");
		for (int i = 0; i < lines.length; i++) {
			
			// split in fields
			flds = lines[i].split("\t", -1);
			
			// A limit of -1 keeps trailing empty fields, so an empty PIM ID still gives three
			// fields.
			if (flds != null && flds.length >= 3) {
				
				SyncRef ref;
				Integer key;
				try {
					// The key is read as hex, matching what close() writes; a bad key skips only
					// that line.
					key = Integer.valueOf(flds[1], 16);
				} catch (NumberFormatException e) {
					System.err.println("Failed to parse sync reference \"" + flds[1] + "\".");
					continue;
				}
				
				// create sync ref
				ref = new SyncRef(key, flds[2]);
				
				// contact folder?
				if (flds[0].compareTo("CFLD") == 0) {
					
					System.err.println("\tAdding reference ...");
				
					// put in folder maps
					mCFLDMapMGR2PIM.put(key, ref);
					mCFLDMapPIM2MGR.put(flds[2], ref);
					
				// contact?
				} else if (flds[0].compareTo("CONT") == 0) {
				
					System.err.println("\tAdding reference ...");
					
					// put in contact maps
					mCONTMapMGR2PIM.put(key, ref);
					mCONTMapPIM2MGR.put(flds[2], ref);
				
				}
				
			}
			
		}
		
		System.err.println("Leaving SyncManager.readSyncFile()");
		
	}
	
	
	/**
	 * Open a sync manager instance
	 * @param sci
	 * @param syncFile
	 * @return SyncManager instance
	 */
	public static SyncManager open(ServerConnectionInterface sci, File syncFile) {
		
		// The interactive flag defaults to true; the constructor stores it nowhere.
		return open(sci, syncFile, true);
		
	}
	
	
	/**
	 * Open sync manager instance
	 * @param sci
	 * @param syncFile
	 * @param interactive
	 * @return SyncManager instance
	 */
	public static SyncManager open(ServerConnectionInterface sci, File syncFile, boolean interactive) {
		
		return new SyncManager(sci, syncFile, interactive);
		
	}
	
	
	/**
	 * Add contact differential to the database
	 */
	public void sync() {
		
		System.err.println("Entering SyncManager.sync()");
		
		SyncRef ref;
		ContactGroupInterface cntgrp;
		Integer mgrkey;
		
		// get list of contact folders
		List flds = (mPIM.getContactsHandler()).getContactsFolders(true);
		
		// get ID of default contacts folder
		System.err.println("Getting default contacts folder ID ...");
		String defaultfldid = (mPIM.getContactsHandler()).getDefaultContactsFolderID();
		System.err.println("\t" + defaultfldid);
		
		// get contacts handler
		System.err.println("Getting contacts handler ...");
		// With no server contacts handler, sync ends without changes.
		ContactsHandlerInterface pmch = mConnection.getContactsHandler();
		if (pmch == null) {
			return;
		}
		System.err.println("\tOK.");
		
		// wait for all contacts to sync
		System.err.println("Waiting for all contacts from the server ...");
		// Blocks until the server has delivered all contacts, polling every 500 ms; interrupts are
		// swallowed, so this never returns while the handler stays uninitialized.
		while (pmch.isInitialized() == false) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}
		System.err.println("\t" + pmch.getNumContacts() + " contacts.");
		
		// create company map
		int count = pmch.getNumContacts();
		// Companies are indexed by exact name so contacts sharing a company name reuse one server
		// contact; a later duplicate name replaces the earlier one.
		HashMap companies = new HashMap(2*count);
		for (int i = 0; i < count; i++) {
			ContactInterface c = pmch.getContactAt(i);
			if (c != null && c.isCompany() == true) {
				companies.put(c.getName(), c);
			}
		}
		
		// iterate over folders
		System.err.println("Iterating over " + flds.size() + " contact folders ...");
		// flds is already dereferenced in the log line above, so a null list fails there before
		// this check.
		if (flds != null && flds.size() > 0) {
			for (int i = 0; i < flds.size(); i++) {
				
				ContactsFolderInterface fld = (ContactsFolderInterface)flds.get(i);
				if (fld != null) {
					
					System.err.println("Processing folder \"" + fld.getName() + "\" ...");
					
					// see if we have a map between this folder and a group
					ref = (SyncRef)mCFLDMapPIM2MGR.get(fld.getID());
					mgrkey = (ref != null ? ref.mgrkey : null);
					
					// A folder with no reference gets a new server group, except the default
					// folder, whose contacts are added to no group.
					if (mgrkey == null) {
						
			        	// skip default folder
			        	if (fld.getID().compareTo(defaultfldid) == 0) {
			        		cntgrp = null;
			        	} else {
			        	
			        		System.err.println("\tCreating new contact group ...");
				        
				        	// get a new group from server
				        	cntgrp = mConnection.getContactsHandler().getContactGroup(0);
				        	
				        	// set name to folder name
				        	cntgrp.setName(fld.getName());
				        	
				        	// instruct server to create it
				        	System.err.println("\tInstructing server to create the group ...");
				        	pmch.commit(cntgrp);
				        	System.err.print("\tWaiting for server ACK ... ");
				        	// The server assigns the key asynchronously; a negative key means it
				        	// has not arrived yet. The wait has no timeout.
				        	while (cntgrp.getKey() < 0) {
				        		try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
								}
				        	}
				        	System.err.println("OK!");
				        	
				        	// create key
				        	mgrkey = new Integer(cntgrp.getKey());
				        	
				        	// create sync ref
				        	ref = new SyncRef(mgrkey, fld.getID());
				        	
				        	// add to maps
				        	System.err.println("\tAdding sync ref for folder ...");
				        	// The reference is recorded at once so a later run finds this folder
				        	// and does not create a second group.
				        	mCFLDMapMGR2PIM.put(mgrkey, ref);
				        	mCFLDMapPIM2MGR.put(fld.getID(), ref);
			        	
			        	}
			        	
					} else {
						
						// get contact group by key from server
						cntgrp = mConnection.getContactsHandler().getContactGroup(mgrkey.intValue(), false);
						
					}
					
					// get contacts for folder
					System.err.println("\tGetting contacts from PIM ...");
					((mPIM.getContactsHandler())).getContacts(fld);
					List l = fld.getContacts();
					
					// iterate over contacts
					if (l != null && l.size() > 0) {
						
						System.err.println("\tIterating over " + l.size() + " contacts ...");
						for (int j = 0; j < l.size(); j++) {
							
							se.quamedex.util.pim.ContactInterface pimc = (se.quamedex.util.pim.ContactInterface)(l.get(j));
							System.err.println("\t\tProcessing \"" + pimc.getName() + "\"");
							
							// see if we have a map between the contact and a server contact ref
							ref = (SyncRef)mCONTMapPIM2MGR.get(pimc.getID());
							mgrkey = (ref != null ? ref.mgrkey : null);
							
							// Only contacts with no stored reference are added; changes to
							// contacts that were already synced are not sent.
							if (mgrkey == null) {
								
								// does contact have a company name?
								String company = pimc.getCompany().trim();
								ContactInterface pmcompany = null, pmthis = null;
								if (company.length() > 0) {
									
									// see if we already have this company registered
									pmcompany = (ContactInterface)companies.get(company);
									
									// if we don't: add it
									if (pmcompany == null) {
										
										// add company
										System.err.println("\t\tAdding company \"" + company + "\" ... ");
										pmcompany = mConnection.getContactsHandler().getContact(0);
										pmcompany.setName(company);
										pmcompany.setCompany(true);
										pmch.commit(pmcompany);
										// Registered before its key arrives, so later contacts in
										// the same run reuse this company.
										companies.put(pmcompany.getName(), pmcompany);
										
										// Wait for key
										while (pmcompany.getKey() < 0) {
											try {
												Thread.sleep(50);
											} catch (InterruptedException e) {
											}
										}
										
									}
									
								}
								
								// add contact
								System.err.println("\t\tAdding contact to database ...");
								pmthis = null;
								// A contact with a name becomes a person; with no name but a
								// company, the company itself receives the details; with neither
								// it is skipped.
								if (pimc.getName().trim().length() > 0) {
									
									// contact persons
									pmthis = mConnection.getContactsHandler().getContact(0);
									pmthis.setName(pimc.getFirstName().trim());
									pmthis.setSurName(pimc.getLastName().trim());
									
								} else if (pmcompany != null) {
									
									// no: if we have a company, use that instead
									pmthis = pmcompany;
									
								} else {
									
									// no -- and no name => skip
									continue;
									
								}
								
								// set addresses etc.
								pmthis.setAddress(pimc.getAddress().trim());
								pmthis.setAddress2(pimc.getAddress2().trim());
								pmthis.setCity(pimc.getCity().trim());
								pmthis.setCity2(pimc.getCity2().trim());
								pmthis.setEmail(pimc.getEmail().trim());
								pmthis.setFax(pimc.getFax().trim());
								pmthis.setMob(pimc.getMob().trim());
								pmthis.setNickName(pimc.getNickName().trim());
								pmthis.setRegion(pimc.getRegion().trim());
								pmthis.setRegion2(pimc.getRegion2().trim());
								pmthis.setTel(pimc.getTel().trim());
								pmthis.setTel2(pimc.getTel2().trim());
								pmthis.setWWW(pimc.getWWW().trim());
								pmthis.setZipCode(pimc.getZipCode().trim());
								pmthis.setZipCode2(pimc.getZipCode2().trim());
								// A person is linked under its company; when the company itself is
								// the record it is not made its own parent.
								if (pmcompany != null && pmcompany != pmthis) {
									
									pmthis.setParent(pmcompany);
									
								}
								
								// set company title
								pmthis.setCompanyTitle(pimc.getCompanyTitle().trim());
								
								// let server handle it
								pmch.commit(pmthis);
								
								// wait for key
								while (pmthis.getKey() < 0) {
									try {
										Thread.sleep(50);
									} catch (InterruptedException e) {
									}
								}
								
								// add note if present
								if (pimc.getNote().trim().length() > 0) {
									ContactNote note = new ContactNote();
									if (note != null) {
										note.setNote(pimc.getNote());
										note.setOwner(pmthis.getKey());
										note.setSubject(StringConstants.UNNAMEDLC);
										mConnection.getContactsHandler().addContactNote(pmthis, note);
									}
								}
								
								// create reference
								mgrkey = new Integer(pmthis.getKey());
								ref = new SyncRef(mgrkey, pimc.getID());
																
								// update maps
								mCONTMapMGR2PIM.put(mgrkey, ref);
								mCONTMapPIM2MGR.put(pimc.getID(), ref);
								
								// add this contact to the group in the server
								if (cntgrp != null && cntgrp.getKey() > 0) {
									mConnection.getContactsHandler().addGroupRef(cntgrp, pmthis);
								}
								
							}
							
						}
						
					}
					
				}
				
			}
		
		}
	
		System.err.println("Leaving SyncManager.sync()");
	
	}
	

}
