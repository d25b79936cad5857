package se.quamedex.pyromgr.client.firework;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

import se.quamedex.pyromgr.client.ServerConnectionInterface;
import se.quamedex.util.xml.XMLHandler;

/**
Represents a list of Fireworks in XML format. Can be saved or loaded from disk.
<p>When a file is loaded, the optional OWNER and CREATED attributes are
only used when present.
*/
public class XMLFireworkList extends XMLHandler
{
  private ArrayList mList = null;
  private ServerConnectionInterface mConnection = null;

  /**
  Default constructor of XMLFireworkList.
  @param aConn The server connection, may be null
  */
  public XMLFireworkList (ServerConnectionInterface aConn)
  {
    mConnection = aConn;
    mList = new ArrayList (128);
  }

  protected List getList ()
  {
    return mList;
  }

  /**
  Loads the Fireworks list from the file system.
  Attempts to load the file FIREWORKS.xml in the supplied directory.
  @param aPath The directory containing the list
  @return A List containing the loaded Firework objects
  */
  public static List load (File aPath)
  {
    // The list is built with no server connection, because reading a file does not need one.
    XMLFireworkList lXMLFwkList =
      new XMLFireworkList (null);
    File lPath =
      new File (aPath.getAbsolutePath () +
                File.separator +
                "FIREWORKS.xml");
    // The returned list is filled by startElement as read() parses the file.
    lXMLFwkList.read (lPath, null);
    return lXMLFwkList.getList ();
  }

  /**
  Saves a list of Fireworks to the file FIREWORKS.xml in the supplied directory.
  @param aPath The directory to save to
  @param aList The fireworks to save
  */
  public static void saveTo (File aPath, List aList)
  {
    FileOutputStream lFOS = null;

    String lFile = aPath.getAbsolutePath () +
                        File.separator +
                        "FIREWORKS.xml";
    FileChannel lFC = null;
    Charset   lCS = null;

    try
    {
      lCS = Charset.forName ("UTF-8");
    }
    catch (Exception e)
    {}

    try
    {
      File lXFile = new File (lFile);
      lFOS = new FileOutputStream (lXFile);
      lFC = lFOS.getChannel ();
      // The declaration names utf-8, matching the charset used to encode every write, so non-ASCII
      // names read back unchanged.
      lFC.write (lCS.encode ("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n"));
      String lTest = "";

      lFC.write (lCS.encode ("<FIREWORKS>\n"));

      for (int x=0; x < aList.size (); x++)
      {
        // Every element must implement FireworkInterface, otherwise this cast throws and the
        // exception is rethrown below as a RuntimeException.
        FireworkInterface lItem = (FireworkInterface)aList.get (x);

        // Construct the tag
        lFC.write (lCS.encode ("\t<FWK KEY=\"" + lItem.getKey () + "\" "));
        // Only ampersand, quote, less-than and greater-than are turned into entities here, so
        // startElement has to unescape NAME and NOTE when the file is read back.
        lTest = lItem.getName ().replaceAll ("&", "&amp;").replaceAll ("\"", "&quot;");
        lTest = lTest.replaceAll ("<", "&lt;");
        lTest = lTest.replaceAll (">", "&gt;");
        lFC.write (lCS.encode ("NAME=\"" + lTest + "\" "));
        lFC.write (lCS.encode ("IGNPF=\"" +
                               lItem.getTimeByInTime () + "\" "));
        lFC.write (lCS.encode ("DUR=\"" +
                               lItem.getSavedDuration () + "\" "));
        lFC.write (lCS.encode ("PRICE=\"" +
                               lItem.getEstimatedPrice () + "\" "));
        lFC.write (lCS.encode ("ROWS=\"" +
                               lItem.getNumSavedIgnitions () + "\" "));
        lFC.write (lCS.encode ("MOD=\"" +
                               lItem.getWhenModified () + "\" "));
        lTest = lItem.getNotes ().replaceAll ("&", "&amp;").replaceAll ("\"", "&quot;");
        lTest = lTest.replaceAll ("<", "&lt;");
        lTest = lTest.replaceAll (">", "&gt;");
        lFC.write (lCS.encode ("NOTE=\"" +
                   lTest + "\" />\n"));
      }

      lFC.write (lCS.encode ("</FIREWORKS>\n"));
      // The channel is closed only when every write succeeds; if a write throws, the file is left
      // open and may be partly written.
      lFC.close ();
    }
    catch (Exception e)
    {
      throw new RuntimeException (e);
    }
  }

  /**
  Method invoked when an opening element is found.
  Adds each FWK element found to the internal Firework list as a Firework.
  @param aUri URI of the XML namespace
  @param aLocalName Local name of the element tag
  @param aQName Qualified name
  @param aAttributes List of attributes of the element
  */
  public void startElement (String          aUri,
                            String          aLocalName,
                            String          aQName,
                            Attributes      aAttributes) 
  {
    // The match is on the local name, so it depends on the parser reporting local names for
    // unprefixed elements.
    if (aLocalName.compareTo ("FWK") == 0)
    {
      String lKey = aAttributes.getValue ("KEY");
      String lName = null;

      // Get the name and unescape any entities
      if (lKey != null)
      {
        lName = unescape (aAttributes.getValue ("NAME"));

        String lIgnPFString = aAttributes.getValue ("IGNPF");
        String lDurString = aAttributes.getValue ("DUR");
        String lPrice = aAttributes.getValue ("PRICE");
        String lRowsString = aAttributes.getValue ("ROWS");
        String lWhenModString = aAttributes.getValue ("MOD");
        String lNotes = aAttributes.getValue ("NOTE");
        String lOwnerString = aAttributes.getValue ("OWNER");
        String lCreatedString = aAttributes.getValue ("CREATED");

        // Unescape the notes for entities
        lNotes = unescape (lNotes);

        // Create the Firework
        Firework lFwkParent =
          new Firework (Integer.parseInt (lKey),
                        lIgnPFString.compareTo ("true") == 0);

        // Set up the properties part and add to the ArrayList
        lFwkParent.setName (lName);
        // DUR, PRICE, ROWS and MOD are required once KEY is present; if one is missing or not a
        // number, parsing throws and loading stops.
        lFwkParent.setSavedDuration (Integer.parseInt (lDurString));
        lFwkParent.setEstimatedPrice (Double.parseDouble (lPrice));
        lFwkParent.setNumSavedIgnitions (Integer.parseInt (lRowsString));
        lFwkParent.setWhenModified (Integer.parseInt (lWhenModString));
        // CREATED and OWNER are only applied when present, so files without them still load.
        if (lCreatedString != null)
        {
          lFwkParent.setCreated (Integer.parseInt (lCreatedString));
        }
        if (lOwnerString != null)
        {
          lFwkParent.setOwner (Integer.parseInt (lOwnerString));
        }
        lFwkParent.setNotes (lNotes);
        mList.add (lFwkParent);
      }
    }
    else if (aLocalName.compareTo ("FIREWORKS") != 0)
    {
      super.startElement (aUri, aLocalName, aQName, aAttributes);
    }
  }
}
