/*
 * Converts a firework show to and from XML: saveTo writes the FIREWORK root, then each POS with
 * its POD and RACK children, then the unchained ignitions as IGN elements, then each chain as a
 * CHAIN element. Loading goes through load, which builds this handler and calls read; the
 * startElement and endElement callbacks then fill the firework. mCurrentPosition and mCurrentChain
 * carry state from a start tag to the matching end tag. The loader needs the order saveTo writes
 * in: FIREWORK first, PODs and RACKs inside their POS, and a chain's master IGN before its CHAIN.
 */
package se.quamedex.pyromgr.client.firework;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

import se.quamedex.pyromgr.client.ServerConnectionInterface;
import se.quamedex.pyromgr.client.equipment.FiringPanelType;
import se.quamedex.pyromgr.client.stock.StockEffect;
import se.quamedex.util.file.FileComparator;
import se.quamedex.util.xml.XMLHandler;

public class XMLFirework extends XMLHandler
{
	/**
	 * Firework being filled; may start as null, in which case the FIREWORK element fetches it by
	 * key through the connection.
	 */
	private FireworkInterface mFirework = null;
	/**
	 * Set between a CHAIN start and its end; while non-null, IGN elements are read as chain
	 * members instead of global ignitions.
	 */
	private FireworkChainedIgnition mCurrentChain = null;
	/**
	 * Set by a POS start and cleared by its end, so POD and RACK elements must sit inside a POS.
	 */
	private FireworkPosition mCurrentPosition = null;
	/**
	 * Source of stock effects, equipment types and, when none was given, the firework itself.
	 */
	private ServerConnectionInterface mConnection = null;
	
	protected XMLFirework(ServerConnectionInterface conn, FireworkInterface firework)
	{
		mConnection = conn;
		mFirework = firework;
	}
	
	protected FireworkInterface getFirework()
	{
		return mFirework;
	}
	
	/**
	 * Returns getFirework() rather than the argument because reading may replace a null firework
	 * with one looked up by key.
	 */
	public static FireworkInterface load(File file, ServerConnectionInterface conn, FireworkInterface firework)
	{
		XMLFirework loader = new XMLFirework(conn, firework);
		loader.read(file, null);
		return loader.getFirework();
	}
	
	/**
	 * Creates rootpath if missing and writes FWRK-<key>.xml, or FWRK-<key>.mod.xml when that name
	 * is taken or the key is negative. The .mod file is deleted afterwards if FileComparator
	 * reports it equal (result 0) to the existing file.
	 */
	public static void saveTo(File rootpath, FireworkInterface firework)
	{
		String separator = File.separator;
		String path = rootpath.getAbsolutePath()+separator;
		StringBuffer temp = null;
		File dir = new File(path);
		if (dir.exists() == false)
			dir.mkdirs();
		temp = new StringBuffer("FWRK-");
		temp.append(firework.getKey()).append(".xml");
		String fileName = temp.toString();
		temp = null;
		Charset utf8;
		File rFile = null, file = null; FileChannel fc = null; String str = null;
		try{ utf8 = Charset.forName("UTF-8"); } catch (Exception e) { utf8 = null; }
		File finalFile = null;
		try {
			file = new File(path+fileName);
			// Example: key 12 with FWRK-12.xml present writes FWRK-12.mod.xml. Key -3 gives
			// FWRK--3.xml, which is always redirected, but is compared later only if it exists.
			if (file.exists() || file.getName().startsWith("FWRK--")){
				rFile = file;
				temp = new StringBuffer("FWRK-"); temp.append(firework.getKey()).append(".mod.xml");
				fileName = temp.toString();
				temp = null;
				file = new File(path+fileName);
			}
			finalFile = file;

			// Each fragment is encoded to UTF-8 and written in order; opening the stream truncates
			// any older .mod file.
			fc = new FileOutputStream(file).getChannel();
			
			fc.write(utf8.encode("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n"));
			fc.write(utf8.encode("<FIREWORK KEY=\""+firework.getKey()+"\" TYPE=\""+firework.getType()+"\" "));
			// Standard attributes
			str = escape(firework.getName());
			fc.write(utf8.encode("NAME=\""+str+"\""));
			// An empty note is left out, and the loader treats a missing NOTE as no note.
			str = escape(firework.getNotes());
			if (str.length()>0)
				fc.write(utf8.encode(" NOTE=\""+str+"\""));
			fc.write(utf8.encode(" OWNER=\""+firework.getOwner()+"\" "));
			fc.write( utf8.encode("CREATED=\""+firework.getCreated()+"\" ") );
			fc.write( utf8.encode("MODIFIED=\""+firework.getWhenModified()+"\" ") );
			// Video settings
			fc.write(utf8.encode("FPS=\""+firework.getFPS()+"\" "));
			// valuesettings
			fc.write(utf8.encode("MAXPODS=\""+firework.getMaxNumPods()+"\" "));
			// AUTOADDR and IGNPF are written only when true; the loader reads a missing flag as
			// false. PANEL is optional, and when it is absent the loader keeps the firework's
			// current panel type.
			fc.write(utf8.encode("AAPODS=\""+firework.getAutoAllocatePods()+"\""));
			if (firework.isAutoAddressing())
				fc.write(utf8.encode(" AUTOADDR=\"true\""));
			if (firework.getTimeByInTime())
				fc.write(utf8.encode(" IGNPF=\"true\""));
			if (firework.getFiringPanelType()!=null)
				fc.write(utf8.encode(" PANEL=\""+firework.getFiringPanelType().getKey()+"\""));
			fc.write(utf8.encode(">\n"));
			// First write positions
			FireworkPosition[] positions = firework.getPositions(true);
			FireworkPod[] pods = null;
			FireworkRack[] racks = null;
			int j, m;
			int n = positions == null?0:positions.length;
			for (int i=0;i<n;i++){
				// NAME, ABBR, NOTE, CBASE and RBASE are always written because the POS loader
				// unescapes and parses them without null checks.
				str = escape(positions[i].getName());
				fc.write(utf8.encode("\t<POS KEY=\""+positions[i].getKey()+"\" NAME=\""+str+"\" ABBR=\""));
				str = escape(positions[i].getAbbrevation());
				fc.write(utf8.encode(str+"\" NOTE=\""));
				str = escape(positions[i].getNote());
				fc.write(utf8.encode(str+"\" "));
				fc.write(utf8.encode("CBASE=\""+positions[i].getBaseChan()+"\" "));
				fc.write(utf8.encode("RBASE=\""+positions[i].getBaseRack()+"\">\n"));
				pods = positions[i].getPods(true);
				j = pods==null?0:pods.length;
				for (int k=0;k<j;k++) {
					fc.write(utf8.encode("\t\t<POD KEY=\""+pods[k].getKey()+"\" CHAN=\""+pods[k].getChan()+"\" "));
					fc.write(utf8.encode("TYPE=\""+pods[k].getType().getKey()+"\""));
					if (pods[k].isLocked())
						fc.write(utf8.encode(" LOCKED=\"true\""));
					str = escape(pods[k].getNotes());
					if (str.length()>0)
						fc.write(utf8.encode(" NOTE=\""+str+"\""));
					// BASEOUT and ROT are written only when non-zero, and TILT only when its
					// magnitude exceeds 0.01. A tilt of 0.005 is therefore dropped, and the loader
					// leaves the tilt unset.
					if (pods[k].getBaseOutlet()!=0)
						fc.write(utf8.encode(" BASEOUT=\""+pods[k].getBaseOutlet()+"\""));
					fc.write(utf8.encode(" FLX=\""+pods[k].getXPos()+"\" "));
					fc.write(utf8.encode("FLY=\""+pods[k].getYPos()+"\" FLZ=\""+pods[k].getZPos()+"\""));
					if (pods[k].getRotation()!=0)
						fc.write(utf8.encode(" ROT=\""+pods[k].getRotation()+"\""));
					if (Math.abs(pods[k].getTiltAngle()) > 0.01)
						fc.write(utf8.encode(" TILT=\""+pods[k].getTiltAngle()+"\""));
					fc.write(utf8.encode(" />\n"));
				}
				racks = positions[i].getRacks(true);
				m = racks==null?0:racks.length;
				for (int k=0; k<m; k++) {
					fc.write( utf8.encode("\t\t<RACK KEY=\""+racks[k].getKey()+"\" ID=\""+racks[k].getIDStr()+"\" ") );
					fc.write( utf8.encode("TYPE=\""+racks[k].getType().getKey()+"\"") );
					if (racks[k].isLocked())
						fc.write( utf8.encode(" LOCKED=\"true\"") );
					str = escape(racks[k].getNotes());
					if ( str.length()>0 )
						fc.write( utf8.encode(" NOTE=\""+str+"\"") );
					fc.write( utf8.encode(" FLX=\""+racks[k].getXPos()+"\" ") );
					fc.write( utf8.encode("FLY=\""+racks[k].getYPos()+"\" FLZ=\""+racks[k].getZPos()+"\"") );
					if ( racks[k].getRotation() != 0 )
						fc.write( utf8.encode(" ROT=\""+racks[k].getRotation()+"\"") );
					if (Math.abs(racks[k].getTiltAngle()) > 0.01)
						fc.write(utf8.encode(" TILT=\""+racks[k].getTiltAngle()+"\""));
					fc.write( utf8.encode(" />\n") );
				}
				fc.write(utf8.encode("\t</POS>\n"));
			}
			// Write ignitions
			FireworkIgnition temp1 = null;
			// Only unchained ignitions are collected. Those that are FireworkChainedIgnition
			// instances (chain masters) go into both lists, so each master is written as a
			// top-level IGN and again as a CHAIN.
			n = firework.getNumIgnitions();
			ArrayList<FireworkIgnition> igns = new ArrayList<FireworkIgnition>(n), chains = new ArrayList<FireworkIgnition>(n);
			for (int i=0; i<n; i++) {
				temp1 = firework.getIgnitionAtIndex(i);
				if (!temp1.isChained()) {
					if (temp1 instanceof FireworkChainedIgnition)
						chains.add(temp1);
					igns.add(temp1);
				}
			}
			sortIgnitions(igns);
			n = igns.size();
			for (int i=0; i<n; i++) {
				temp1 = igns.get(i);
				fc.write( utf8.encode("\t\t<IGN KEY=\""+temp1.getKey()+"\" TIME=\""+temp1.getTime()+"\" ") );
				if (temp1.getEffect() != null) {
					fc.write( utf8.encode("EFFECT=\""+temp1.getEffect().getKey()+"\" ") );
					if (temp1.getIgnoresPrefire())
						fc.write( utf8.encode("IGNPF=\"true\" ") );
				}
				fc.write( utf8.encode("POS=\""+temp1.getPos().getKey()+"\"") );
				str = escape(temp1.getNote());
				if (str!=null && str.length()>0)
					fc.write( utf8.encode(" NOTE=\""+str+"\"") );
				// On a top-level IGN, PKEY is a pod key paired with PIDX, unlike inside a CHAIN,
				// where PKEY names the parent ignition.
				if (temp1.getPod() != null) {
					fc.write( utf8.encode(" PKEY=\""+temp1.getPod().getKey()+"\"") );
					fc.write( utf8.encode(" PIDX=\""+temp1.getPodIdx()+"\"") );
				}
				if (temp1.getRack() != null) {
					fc.write( utf8.encode(" RKEY=\""+temp1.getRack().getKey()+"\"") );
					fc.write( utf8.encode(" RIDX=\""+temp1.getRackIdx()+"\"") );
				}
				fc.write( utf8.encode(" />\n") );
			}
			// Write chains sorted by master ignition time, then by master key
			sortIgnitions(chains);
			n = chains.size();
			for (int i=0; i<n; i++) {
				FireworkChainedIgnition chain = (FireworkChainedIgnition)chains.get(i);
				// The first IGN inside a CHAIN is the master itself. The walk follows only child
				// 0, so each member is written after its parent, which the loader needs to find
				// that parent by key.
				fc.write( utf8.encode("\t\t<CHAIN MASTER=\""+chain.getKey()+"\" DELAY=\""+chain.getChainDelay()+"\">\n") );
				while (true) {
					fc.write( utf8.encode("\t\t\t<IGN KEY=\""+chain.getKey()+"\" ") );
					if (chain.getParent()!=null)
						fc.write( utf8.encode("PKEY=\""+chain.getParent().getKey()+"\" ") );
					if (chain.getEffect() != null)
						fc.write( utf8.encode("EFFECT=\""+chain.getEffect().getKey()+"\" ") );
					fc.write( utf8.encode("DELAY=\""+chain.getDelay()+"\"") );
					str = escape(chain.getNote());
					if (str!=null && str.length()>0)
						fc.write( utf8.encode(" NOTE=\""+str+"\"") );
					if (chain.getRack()!=null) {
						fc.write( utf8.encode(" RKEY=\""+chain.getRack().getKey()+"\" RIDX=\""+chain.getRackIdx()+"\"") );
					}
					fc.write( utf8.encode("/>\n") );
					// getChild(0) returning null ends the chain.
					chain = chain.getChild(0);
					if (chain==null)
						break;
				}
				fc.write( utf8.encode("\t\t</CHAIN>\n") );
			}
			fc.write( utf8.encode("</FIREWORK>\n") );
			fc.close();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		// The comparison runs only after the channel is closed, so the new file is complete.
		if (rFile!=null && rFile.exists()) {
			try {
				if (FileComparator.compare(rFile, finalFile)==0){
					// File didn't change after last save. Just delete it and move on.
					finalFile.delete();
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Sorts in place by ascending time, then ascending key, using selection sort. Example:
	 * (time,key) (5,1),(3,9),(3,4) becomes (3,4),(3,9),(5,1). The elements of the raw List are
	 * cast to FireworkIgnition.
	 */
	private static void sortIgnitions(List ignitions) {
		int n = ignitions.size();
		int k;
		int nn = n-1;
		FireworkIgnition ign = null, ign2 = null;
		for (int i=0; i<nn; i++) {
			k = i;
			ign = (FireworkIgnition)ignitions.get(k);
			for (int j=i+1; j<n; j++) {
				ign2 = (FireworkIgnition)ignitions.get(j);
				if ( (ign2.getTime() < ign.getTime()) ||
					 ((ign2.getTime()==ign.getTime()) && (ign2.getKey() < ign.getKey())) ) {
					k = j;
					ign = ign2;
				}
			}
			if (k != i)
				ignitions.set(i, ignitions.set(k, ignitions.get(i)));
		}
	}
	
	public void endElement(String uri, String localName, String qName)
	{
		// On a CHAIN end, the master's index is found through its key and the parsed chain is
		// passed to insertChain. Rack and note are then copied onto the returned chain. The two
		// chains are walked in parallel along first children, also copying each member's key, but
		// the master's key is not copied. The parsed chain is then cleared, and the null reset
		// makes later IGN elements global again.
		if (localName.compareTo("CHAIN") == 0) {
			// Replace existing slavereq keys with rebuilt chain...
			int masterkey = mCurrentChain.getKey();
			int index = mFirework.getIndexForIgnition(mFirework.getIgnition(masterkey));
			FireworkChainedIgnition new_chain = mFirework.insertChain(index, mCurrentChain);
			FireworkChainedIgnition current = mCurrentChain;
			new_chain.setNote(current.getNote());
			if (current.getRack() != null)
				new_chain.setRack(current.getRack(), current.getRackIdx());
			while (true) {
				if (new_chain.getNumChildren() > 0) {
					current = current.getChild(0);
					new_chain = new_chain.getChild(0);
					if (current.getRack() != null) {
						new_chain.setRack(current.getRack(), current.getRackIdx());
					}
					new_chain.setNote(current.getNote());
					new_chain.setKey(current.getKey());
				}
				else break;
			}
			mCurrentChain.clear(true);
			mCurrentChain = null;
		}
		else if (localName.compareTo("POS")==0)
			mCurrentPosition = null;
		else if (localName.compareTo("FIREWORK")==0)
			mFirework.openFinished();
	}
	
	/**
	 * Dispatches on localName and passes unknown elements to the superclass. Numeric attributes
	 * use Integer.parseInt, so a required attribute that is missing throws NumberFormatException.
	 */
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		String key = null, time = null, posKey = null;
		String podIdx = null, rackKey = null, rackIdx = null;
		String effectKey = null, parentKey = null, masterKey = null, chainDelay = null, noteStr = null;
		String rot = null, flx = null, fly = null, flz = null;
		String id = null, typeKey = null, chan = null, type = null, locked = null, name = null, abbr = null, note = null;
		String cbase = null, rbase = null, baseOut = null;
		String owner = null, created = null, fps = null, maxpods = null, aapods = null;
		String ignrPrefire = null;
		String tilt = null, panel = null, autoAddress = null;
		FiringPanelType pType = null;
		if (localName.compareTo("IGN") == 0) {
			key = attributes.getValue("KEY");
			effectKey = attributes.getValue("EFFECT");
			noteStr = attributes.getValue("NOTE");
			parentKey = attributes.getValue("PKEY");
			rackKey = attributes.getValue("RKEY");
			rackIdx = attributes.getValue("RIDX");
			
			// A global IGN needs KEY, TIME and POS. A missing or non-positive EFFECT means no
			// effect. PKEY and RKEY are resolved against the position named by POS.
			if (mCurrentChain == null) {
				// Insert as global ignition
				time = attributes.getValue("TIME");
				ignrPrefire = attributes.getValue("IGNPF");
				posKey = attributes.getValue("POS");
				podIdx = attributes.getValue("PIDX");
				int ikey = Integer.parseInt(key);
				int posk = Integer.parseInt(posKey);
				int effectkey = effectKey == null ? 0 : Integer.parseInt(effectKey);
				StockEffect effect = null;
				if (effectkey > 0)
					effect = mConnection.getStock().getEffect(effectkey);
				FireworkIgnition igni = new FireworkIgnition(ikey, mFirework, Integer.parseInt(time), effect);
				FireworkPosition p = mFirework.getPos(posk);
				igni.setPos(p);
				if (ignrPrefire!=null && ignrPrefire.compareTo("true")==0)
					igni.setIgnoresPrefire(true);
				if (noteStr != null)
					igni.setNote(unescape(noteStr));
				if (parentKey != null) {
					igni.setPod(p.getPod(Integer.parseInt(parentKey)), Integer.parseInt(podIdx));
				}
				if (rackKey != null)
					igni.setRack(p.getRack(Integer.parseInt(rackKey)), Integer.parseInt(rackIdx));
				mFirework.addIgnition(igni);
			}
			else {
				// Insert as slave
				chainDelay = attributes.getValue("DELAY");
				int ikey = Integer.parseInt(key);
				int parkey = parentKey == null ? 0 : Integer.parseInt(parentKey);
				int effectkey = effectKey == null ? 0 : Integer.parseInt(effectKey);
				StockEffect effect = null;
				if (effectkey > 0)
					effect = mConnection.getStock().getEffect(effectkey);
				noteStr = unescape(noteStr);
				if (parentKey != null) {
					FireworkChainedIgnition parent = mCurrentChain.getChildFromKey(parkey);
					FireworkChainedIgnition igni = new FireworkChainedIgnition(ikey, mFirework, 0, effect);
					igni.setDelay(Integer.parseInt(chainDelay));
					igni.setEffect(effect);
					igni.setNote(noteStr);
					if (rackKey != null)
						igni.setRack(mCurrentChain.getPos().getRack(Integer.parseInt(rackKey)), Integer.parseInt(rackIdx));
					parent.add(igni);
				}
				else {
					// Master ignition of the chain
					if (ikey == mCurrentChain.getKey()) {
						mCurrentChain.setEffect(effect);
						mCurrentChain.setNote(noteStr);
					}
					else
						throw new UnsupportedOperationException("Wrong chain key!!");
				}
			}
		}
		else if (localName.compareTo("CHAIN") == 0) {
			// The master ignition must already be loaded. The chain takes the master's time and
			// position, and that position later resolves members' RKEY values.
			masterKey = attributes.getValue("MASTER");
			chainDelay = attributes.getValue("DELAY");
			int mkey = Integer.parseInt(masterKey);
			FireworkIgnition master = mFirework.getIgnition(mkey);
			mCurrentChain = new FireworkChainedIgnition(mkey, mFirework, master.getTime());
			if (chainDelay != null)
				mCurrentChain.setChainDelay(Integer.parseInt(chainDelay));
			mCurrentChain.setPos(master.getPos());
		}

		else if (localName.compareTo("RACK") == 0) {
			// ID, TYPE and the FLX, FLY and FLZ attributes are required. LOCKED is true only for
			// the exact string "true".
			key = attributes.getValue("KEY");
			id = attributes.getValue("ID");
			typeKey = attributes.getValue("TYPE");
			locked = attributes.getValue("LOCKED");
			note = attributes.getValue("NOTE");
			flx = attributes.getValue("FLX");
			fly = attributes.getValue("FLY");
			flz = attributes.getValue("FLZ");
			rot = attributes.getValue("ROT");
			tilt = attributes.getValue("TILT");
			int rkey = Integer.parseInt(key);
			FireworkRack rack = mCurrentPosition.addRack(rkey, mConnection.getEquipmentHandler().getRackType(Integer.parseInt(typeKey)));
			rack.setID(Integer.parseInt(id));
			rack.setLocation(Integer.parseInt(flx), Integer.parseInt(fly), Integer.parseInt(flz));
			rack.setLocked(locked!=null && locked.compareTo("true")==0);
			if (note != null )
				rack.setNotes(unescape(note));
			if ( rot!=null )
				rack.setRotation(Integer.parseInt(rot));
			if ( tilt!= null )
				rack.setTiltAngle(Double.parseDouble(tilt));
		}
		else if (localName.compareTo("POD")==0){
			key = attributes.getValue("KEY");
			chan = attributes.getValue("CHAN");
			typeKey = attributes.getValue("TYPE");
			locked = attributes.getValue("LOCKED");
			note = attributes.getValue("NOTE");
			baseOut = attributes.getValue("BASEOUT");
			flx = attributes.getValue("FLX");
			fly = attributes.getValue("FLY");
			flz = attributes.getValue("FLZ");
			rot = attributes.getValue("ROT");
			tilt = attributes.getValue("TILT");
			int pkey = Integer.parseInt(key);
			// The pod type lookup uses the firework's firing panel type, so one must already be
			// set, from PANEL or beforehand.
			FireworkPod cPod = mCurrentPosition.addPod(pkey, mConnection.getEquipmentHandler().getPodType(Integer.parseInt(typeKey), mFirework.getFiringPanelType().getKey()));
			if (baseOut!=null)
				cPod.setBaseOutlet(Integer.parseInt(baseOut));
			cPod.setChan(Integer.parseInt(chan));
			cPod.setLocation(Integer.parseInt(flx), Integer.parseInt(fly), Integer.parseInt(flz));
			cPod.setLocked(locked!=null&& locked.compareTo("true")==0);
			if (note != null)
				cPod.setNotes(unescape(note));
			if (rot != null)
				cPod.setRotation(Integer.parseInt(rot));
			if (tilt != null)
				cPod.setTiltAngle(Double.parseDouble(tilt));
		}
		else if (localName.compareTo("POS")==0){
			key = attributes.getValue("KEY");
			name = attributes.getValue("NAME");
			abbr = attributes.getValue("ABBR");
			note = attributes.getValue("NOTE");
			cbase = attributes.getValue("CBASE");
			rbase = attributes.getValue("RBASE");
			int pkey = Integer.parseInt(key);
			mCurrentPosition = mFirework.addPos(pkey);
			// NAME, ABBR and NOTE are unescaped unconditionally, matching what saveTo always
			// writes.
			name = unescape(name);
			abbr = unescape(abbr);
			note = unescape(note);
			mCurrentPosition.setName(name);
			mCurrentPosition.setAbbrevation(abbr);
			mCurrentPosition.setNote(note);
			mCurrentPosition.setBaseChan(Integer.parseInt(cbase));
			mCurrentPosition.setBaseRack(Integer.parseInt(rbase));
		}
		else if (localName.compareTo("FIREWORK")==0){
			key = attributes.getValue("KEY");
			type = attributes.getValue("TYPE");
			owner = attributes.getValue("OWNER");
			created = attributes.getValue("CREATED");
			fps = attributes.getValue("FPS");
			panel = attributes.getValue("PANEL");
			maxpods = attributes.getValue("MAXPODS");
			aapods = attributes.getValue("AAPODS");
			autoAddress = attributes.getValue("AUTOADDR");
			ignrPrefire = attributes.getValue("IGNPF");
			// Do actions
			int _key = Integer.parseInt(key);
			// With no firework given, this requests the fireworks list if needed, polls every 125
			// ms until the handler is initialized (blocking the parser), and then takes the
			// firework by KEY.
			if (mFirework==null) {
				if (!mConnection.getFireworksHandler().isInitialized()){
					mConnection.getFireworksHandler().requestFireworks();
					while (!mConnection.getFireworksHandler().isInitialized())
						try {
							Thread.sleep(125);
						}
						catch (Exception e) { }
				}
				mFirework = mConnection.getFireworksHandler().getFirework(_key);
			}
			mFirework.setAutoAddressing(autoAddress!=null && autoAddress.compareTo("true")==0);
			mFirework.setAutoAllocatePods(aapods!=null && aapods.compareTo("true")==0);
			mFirework.setTimeByInTime(ignrPrefire!=null && ignrPrefire.compareTo("true")==0);
			// Passes the larger of the saved ignition count and 1000. Example: 250 gives 1000, and
			// 1500 gives 1500.
			mFirework.open(Math.max(mFirework.getNumSavedIgnitions(), 1000));
			if (panel != null) {
				pType = mConnection.getEquipmentHandler().getFiringPanelType(Integer.parseInt(panel));
				if (pType!=null)
					mFirework.setFiringPanelType(pType);
			}
			// FPS, MAXPODS and TYPE are required; OWNER and CREATED are applied only when present.
			mFirework.setFPS(Integer.parseInt(fps));
			mFirework.setMaxNumPods(Integer.parseInt(maxpods));
			mFirework.setType(Integer.parseInt(type));
			if (owner!=null)
				mFirework.setOwner(Integer.parseInt(owner));
			if (created!=null) 
				mFirework.setCreated(Integer.parseInt(created));
		}
		else
			super.startElement(uri, localName,qName,attributes);
	}

}
