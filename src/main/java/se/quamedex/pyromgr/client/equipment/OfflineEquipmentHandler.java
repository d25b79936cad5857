/*
 * Loads firing panel, pod and rack type definitions from XML files in the offline directory that
 * the server connection reports, acting as its own SAX content, DTD, entity and error handler. The
 * constructor calls initFrom, which parses files whose names start with EQFP, then EQPT, then
 * EQRT, all through one reader that calls back into this object. startElement fills objects from
 * the inherited getFiringPanelType, getPodType and getRackType lookups with the element's
 * attributes. MORTAR elements apply to the rack type opened by the latest RACKTYPE, which
 * endElement checks and clears. Parse errors, warnings and SAXExceptions all surface as
 * RuntimeException.
 */
package se.quamedex.pyromgr.client.equipment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;

import javax.swing.SwingUtilities;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import se.quamedex.pyromgr.client.ServerConnectionInterface;

/**
 * Loads equipment definitions (firing panels, pods and rack types) from the
 * offline directory by SAX-parsing its EQFP, EQPT and EQRT files.
 */

public class OfflineEquipmentHandler extends EquipmentStorage implements ContentHandler, DTDHandler, EntityResolver, ErrorHandler
{
	/**
	 * Gates only the character-data print in characters; being a false constant, that print never
	 * runs.
	 */
	private static final boolean DEBUG = false;
	
	private Locator					mSAXLocator = null;
	
	/**
	 * Rack type whose MORTAR children are being read: set at a RACKTYPE start tag and reset to
	 * null at its end tag, so MORTAR elements outside a RACKTYPE are ignored.
	 */
	private RackType				mCurrentRackType = null;
	
	public OfflineEquipmentHandler(ServerConnectionInterface sci)
	{
		super(sci);
		// When constructed on the Swing event thread, loading continues on a background thread, so
		// the constructor can return before any equipment is stored.
		initFrom(new File(sci.getOfflinePath()));
	}
	
	private boolean initFrom(final File dir)
	{
		// On the event dispatch thread the method reruns itself on a new thread and returns true
		// at once, so the returned value says nothing about whether parsing worked.
		if (SwingUtilities.isEventDispatchThread())
		{
			new Thread(new Runnable(){
				public void run()
				{
					initFrom(dir);
				}
			}).start();
			return true;
		}
		
		// listFiles gives null when the path is missing or not a directory; numFiles is then 0 and
		// all three loops are skipped.
		File[] files = dir.listFiles();
		XMLReader parser = null;
		FileInputStream fis = null;
		InputSource is = null;
		int numFiles = 0;
		
		numFiles = files != null ? files.length : 0;
		
		try
		{
			parser = XMLReaderFactory.createXMLReader();
			
			
			// One reader serves every file, so handler state such as mCurrentRackType carries from
			// one parse into the next.
			parser.setContentHandler(this);
			parser.setDTDHandler(this);
			parser.setEntityResolver(this);
			parser.setErrorHandler(this);
			// Panels first, then pods (which refer to panels), then rack types
			for(int i=0;i<numFiles;i++)
				if (files[i].getName().startsWith("EQFP"))
					try
					{
						// A file that cannot be opened or read is skipped silently, and close is
						// only reached after a successful parse; parse errors instead escape
						// through the handler methods and end the whole load.
						fis = new FileInputStream(files[i]);
						is = new InputSource(fis);
						parser.parse(is);
						fis.close();
					}
					catch(FileNotFoundException fnfe)
					{
					}
					catch(IOException ioex)
					{
					}
			for(int i=0;i<numFiles;i++)
				if (files[i].getName().startsWith("EQPT"))
					try
					{
						fis = new FileInputStream(files[i]);
						is = new InputSource(fis);
						parser.parse(is);
						fis.close();
					}
					catch(FileNotFoundException fnfe)
					{
					}
					catch(IOException ioex)
					{
					}
			for(int i=0;i<numFiles;i++)
				if (files[i].getName().startsWith("EQRT"))
					try
					{
						fis = new FileInputStream(files[i]);
						is = new InputSource(fis);
						parser.parse(is);
						fis.close();
					}
					catch(FileNotFoundException fnfe)
					{
					}
					catch(IOException ioex)
					{
					}
		}
		catch(SAXException se)
		{
			// Covers a failure to create the reader as well as any SAXException raised by parse.
			throw new RuntimeException(se);
		}
		return true;
	}
	
	
	public void setDocumentLocator(Locator l)
	{
		mSAXLocator = l;
	}
	public void startDocument()
	{
	}
	public void startPrefixMapping(String prefix, String uri)
	{
	}
	public void startElement(String namespaceURI,
				   String sName,
				   String qName,
				   Attributes attrs)
	{
		if (sName.compareTo("MORTAR") == 0)
		{
			String idxStr = attrs.getValue("IDX");
			String sizeStr = attrs.getValue("SIZE");
			String xangStr = attrs.getValue("XANG");
			String yangStr = attrs.getValue("YANG");
			String xoffStr = attrs.getValue("XOFF");
			String yoffStr = attrs.getValue("YOFF");
			String zoffStr = attrs.getValue("ZOFF");
			// IDX, SIZE, XOFF, YOFF and ZOFF are required, since parseInt throws on null; XANG and
			// YANG default to 0, so a mortar without XANG is configured with angle 0.
			if (mCurrentRackType != null)
				mCurrentRackType.configureMortar(Integer.parseInt(idxStr), Integer.parseInt(sizeStr),
													xangStr != null ? Integer.parseInt(xangStr) : 0,
													yangStr != null ? Integer.parseInt(yangStr) : 0, 
													Integer.parseInt(xoffStr), Integer.parseInt(yoffStr), Integer.parseInt(zoffStr));
		}
		else if (sName.compareTo("RACKTYPE") == 0)
		{
			String keyStr = attrs.getValue("KEY");
			String nameStr = attrs.getValue("NAME");
			String noteStr = attrs.getValue("NOTE");
			String typeStr = attrs.getValue("TYPE");
			String mortarsStr = attrs.getValue("MORTARS");
			String maxStr = attrs.getValue("MAX");
			String minStr = attrs.getValue("MIN");
			String sizeXStr = attrs.getValue("X");
			String sizeYStr = attrs.getValue("Y");
			String sizeZStr = attrs.getValue("Z");

			// KEY, TYPE and MORTARS must be present; the MORTARS count sets how many mortar
			// indexes endElement later requires to be configured.
			mCurrentRackType = getRackType(Integer.parseInt(keyStr), Integer.parseInt(typeStr), Integer.parseInt(mortarsStr));
			mCurrentRackType.setName(nameStr);
			mCurrentRackType.setNotes(noteStr);
			mCurrentRackType.setSizeX(Integer.parseInt(sizeXStr));
			mCurrentRackType.setSizeY(Integer.parseInt(sizeYStr));
			mCurrentRackType.setSizeZ(Integer.parseInt(sizeZStr));
		}
		else if (sName.compareTo("PODTYPE") == 0)
		{
			String keyStr = attrs.getValue("KEY");
			String uidStr = attrs.getValue("UID");
			String pkeyStr = attrs.getValue("PKEY");
			String usedStr = attrs.getValue("USED");
			String defaultStr = attrs.getValue("DEFAULT");
			String nameStr = attrs.getValue("NAME");
			String numAddrsStr = attrs.getValue("NUMADDRS");
			String apbStr = attrs.getValue("APB");
			String addrTypeStr = attrs.getValue("ADDRTYPE");
			String addrBaseStr = attrs.getValue("ADDRBASE");
			String numChansStr = attrs.getValue("NUMCHANS");
			String chanBaseStr = attrs.getValue("CHANBASE");
			String chanTypeStr = attrs.getValue("CHANTYPE");
			String radioStr = attrs.getValue("RADIO");
			String insStr = attrs.getValue("INS");
			String outsStr = attrs.getValue("OUTS");
			String sizeXStr = attrs.getValue("X");
			String sizeYStr = attrs.getValue("Y");
			String sizeZStr = attrs.getValue("Z");
			String weightStr = attrs.getValue("WEIGHT");
			// The pod is looked up by its own KEY and its panel's PKEY, and that panel's UID is
			// combined with the UID attribute; this is why EQFP files are parsed before EQPT
			// files. When the panel is unknown or UID is absent, setUID is skipped.
			PodType pt = getPodType(Integer.parseInt(keyStr), Integer.parseInt(pkeyStr), true);
			FiringPanelType fpt = getFiringPanelType(Integer.parseInt(pkeyStr));
			if (fpt != null && uidStr != null)
				pt.setUID(fpt.getUID(), Integer.parseInt(uidStr));
			pt.setAddrType(Integer.parseInt(addrTypeStr));
			pt.setBaseAddr(Integer.parseInt(addrBaseStr));
			pt.setBaseChan(Integer.parseInt(chanBaseStr));
			pt.setChanType(Integer.parseInt(chanTypeStr));
			// Flags are true only for the exact text "true"; an absent attribute or "TRUE" both
			// give false.
			pt.setDefault(defaultStr != null && defaultStr.compareTo("true") == 0);
			pt.setHasRadio(radioStr != null && radioStr.compareTo("true") == 0);
			pt.setName(nameStr);
			pt.setNumAddrs(Integer.parseInt(numAddrsStr));
			pt.setNumAddrsPerBox(Integer.parseInt(apbStr));
			pt.setNumChans(Integer.parseInt(numChansStr));
			pt.setNumInlets(Integer.parseInt(insStr));
			pt.setNumOutlets(Integer.parseInt(outsStr));
			pt.setSizeX(Integer.parseInt(sizeXStr));
			pt.setSizeY(Integer.parseInt(sizeYStr));
			pt.setSizeZ(Integer.parseInt(sizeZStr));
			pt.setUsed(usedStr != null && usedStr.compareTo("true") == 0);
			pt.setWeight(Integer.parseInt(weightStr));
		}
		else if (sName.compareTo("PANELTYPE") == 0)
		{
			String keyStr = attrs.getValue("KEY");
			String uidStr = attrs.getValue("UID");
			String nameStr = attrs.getValue("NAME");
			String defaultStr = attrs.getValue("DEFAULT");
			String usedStr = attrs.getValue("USED");
			String numAddrsStr = attrs.getValue("NUMADDRS");
			String addrTypeStr = attrs.getValue("ADDRTYPE");
			String addrBaseStr = attrs.getValue("ADDRBASE");
			String numChansStr = attrs.getValue("NUMCHANS");
			String chanBaseStr = attrs.getValue("CHANBASE");
			String chanTypeStr = attrs.getValue("CHANTYPE");
			String radioStr = attrs.getValue("RADIO");
			String insStr = attrs.getValue("INLETS");
			String outsStr = attrs.getValue("OUTLETS");
			String weightStr = attrs.getValue("WEIGHT");
			String dmxStr = attrs.getValue("DMX");
			String fskStr = attrs.getValue("FSK");
			String smpteStr = attrs.getValue("SMPTE");
			String framesetsStr = attrs.getValue("FRAMESETS");
			// The argument order is CHANTYPE first, then ADDRTYPE.
			FiringPanelType fpt = getFiringPanelType(Integer.parseInt(keyStr), true);
			fpt.setAddrTypes(Integer.parseInt(chanTypeStr), Integer.parseInt(addrTypeStr));
			fpt.setBaseAddr(Integer.parseInt(addrBaseStr));
			fpt.setBaseChan(Integer.parseInt(chanBaseStr));
			fpt.setDefault(defaultStr != null && defaultStr.compareTo("true") == 0);
			fpt.setHasRadio(radioStr != null && radioStr.compareTo("true") == 0);
			fpt.setName(nameStr);
			fpt.setNumAddrs(Integer.parseInt(numAddrsStr));
			fpt.setNumChans(Integer.parseInt(numChansStr));
			fpt.setNumInlets(Integer.parseInt(insStr));
			fpt.setNumOutlets(Integer.parseInt(outsStr));
			// UID and FRAMESETS are optional here, while every other numeric attribute is parsed
			// unconditionally and fails when missing.
			if (uidStr != null)
				fpt.setUID(Integer.parseInt(uidStr));
			if (framesetsStr != null)
				fpt.setSupportedFrameSets(Integer.parseInt(framesetsStr));
			fpt.setSupportsDMX(dmxStr != null && dmxStr.compareTo("true") == 0);
			fpt.setSupportsFSK(fskStr != null && fskStr.compareTo("true") == 0);
			fpt.setSupportsSMPTE(smpteStr != null && smpteStr.compareTo("true") == 0);
			fpt.setUsed(usedStr != null && usedStr.compareTo("true") == 0);
			fpt.setWeight(Integer.parseInt(weightStr));
		}
		else 
		{
			// Any other element prints its attributes to standard output regardless of DEBUG,
			// which is how unrecognised tags show up.
			for(int i=0; i<attrs.getLength(); i++)
			{
				System.out.println("\t"+attrs.getLocalName(i)+" "+attrs.getQName(i)+" "+attrs.getType(i)+" "+attrs.getValue(i));
			}
		}
	}
	
	public void characters(char[] ch, int start, int length)
	{
		// The text is copied into a string only for the debug print; the parser may split one text
		// node across several calls.
		char[] data = new char[length];
		String a = null;
		System.arraycopy(ch, start, data, 0, length);
		a = new String(data);
		if (DEBUG) System.out.println("\t\""+a+"\"");
	}
	public void ignorableWhitespace(char[] ch, int start, int length)
	{
	}
	public void processingInstruction(String target, String data)
	{
	}
	public void skippedEntity(String name) 
	{
	}
	
	public void endElement(String namespaceURI,
				 String sName,
				 String qName)
	{
		// Walks the mortars from the last index down, and any whose size is still -1 aborts the
		// load. For example, MORTARS="3" with only IDX 0 and 1 given fails at index 2.
		if (sName.compareTo("RACKTYPE") == 0)
		{
			for(int m=mCurrentRackType.getNumMortars()-1;m >= 0;m--)
			{
				if (mCurrentRackType.getSizeForMortar(m) == -1)
					throw new RuntimeException("Not all MORTARS were inited in RACKTYPE!");
			}
			mCurrentRackType = null;
		}
	}
	public void endPrefixMapping(String prefix)
	{
	}
	public void endDocument()
	{
	}
	public void notationDecl(String name, String publicId, String systemId)
	{
	}
	public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName)
	{
	}
	public InputSource resolveEntity(String publicId, String systemId)
	{
		// Never load external entities; substitute empty content
		return new InputSource(new StringReader(""));
	}
	/**
	 * Recoverable parser errors are treated as fatal: the trace goes to standard output and the
	 * exception stops parsing.
	 */
	public void error(SAXParseException spex)
	{
		spex.printStackTrace(System.out);
		throw new RuntimeException(spex);
	}
	public void fatalError(SAXParseException spex)
	{
		spex.printStackTrace(System.out);
		throw new RuntimeException(spex);
	}
	public void warning(SAXParseException spex)
	{
		// Even warnings abort the load, the same way errors do.
		spex.printStackTrace(System.out);
		throw new RuntimeException(spex);
	}
}
