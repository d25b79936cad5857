/*
 * Reads and writes the XML files that hold stock data: one EFFECT element per STFX- file and one
 * STOCKCLASS element per STUN- file. The static load methods check the file name prefix, create a
 * handler bound to a server connection and parse the file through the inherited read, which calls
 * startElement for each element. EFFECT elements build a StockEffect kept in mEffect for
 * loadEffect to return. STOCKCLASS elements are added to the shared StockClass.Storage instance,
 * so loadClassification returns nothing. The saveTo overloads write the same attributes back as
 * one self-closing element in UTF-8, escaping the free-text fields.
 */
package se.quamedex.pyromgr.client.stock;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ResourceBundle;

import org.xml.sax.Attributes;
import org.xml.sax.XMLReader;

import se.quamedex.pyromgr.client.ServerConnectionInterface;
import se.quamedex.pyromgr.client.contacts.ContactInterface;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.util.xml.XMLHandler;

/**
 * Class providing methods to import stock from xml files.<p>
 *
 * It also writes stock data to file.
 *
 */
public class XMLStock extends XMLHandler {

    /**
     * Holds the last EFFECT element with a KEY seen during the parse. It stays null if the file
     * had none, so getEffect and loadEffect may return null.
     */
    private StockEffect mEffect=null;

    /**
     * The ServerConnection this instance uses to look up
     * suppliers it may encounter during parse
     */
    private ServerConnectionInterface mConnection=null;
    
    /**
     * Protected: the static load methods create one instance per parsed file, since mEffect holds
     * that file's result.
     */
    protected XMLStock(ServerConnectionInterface connection) {
        mConnection=connection;
    }
    
    public StockEffect getEffect() {
        return mEffect;
    }
    
    /**
     * Load an effect from an XML file.
     * <p>
     * The XML file must be prepared in this format:<br>
     * (white space added for clarity)
     * <pre>
     *     &lt;?xml version="1.0" encoding="utf-8" ?>
     *     &lt;EFFECT KEY="[DB_KEY]" ARTNO="[ART_NR]" NAME="[EFFECT_NAME]" />
     * </pre>
     * @see se.quamedex.pyromgr.client.stock.XMLStock
     */
    public static StockEffect loadEffect(File file, ServerConnectionInterface connection) {
        return loadEffect(file, connection, null);
    }
    
    /**
     * Load an effect from an XML file.
     * <p>
     * @param file          The file to read
     * @param connection    The ServerConnection to use
     * @param parser        An optional, pre-initialized XMLReader
     * @see se.quamedex.pyromgr.client.stock.XMLStock
     */
    public static StockEffect loadEffect(File file, ServerConnectionInterface connection, XMLReader parser) {
        // The name prefix is checked before any parsing, so a wrongly named file fails with
        // IllegalArgumentException without being read.
        if (!file.getName().startsWith("STFX-")) {
            throw new IllegalArgumentException("Stock effect files must be named \"STFX-...\"!");
        }
        
        XMLStock xml = new XMLStock(connection);
        xml.read(file, parser);
        
        return xml.getEffect();
    }
    
    public static void loadClassification(File file, ServerConnectionInterface connection) {
        loadClassification(file, connection, null);
    }
    
    /**
     * Classification data is not returned; each STOCKCLASS element is registered in
     * StockClass.Storage as a side effect of the parse.
     */
    public static void loadClassification(File file, ServerConnectionInterface connection, XMLReader parser) {
        if (!file.getName().startsWith("STUN-")) {
            throw new IllegalArgumentException("Classification files must be named \"STUN-...\"!");
        }
        
        XMLStock xml = new XMLStock(connection);
        xml.read(file, parser);
    }
    
    /**
     * Write UN classification file to file
     * @param file
     */
    public static void saveTo(File file, StockClass code) {
        // The file argument is treated as a directory. A separator is appended, the directory is
        // created if absent, and the output goes to STUN-<key>.xml inside it, e.g. key 7 under
        // /data gives /data/STUN-7.xml. An existing file of that name is overwritten.
        String base_path = file.getAbsolutePath()+File.separator;
        File pathFile = new File(base_path);
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }
        String filename = base_path.concat("STUN-"+code.getKey()+".xml");
        FileOutputStream fos = null;
        FileChannel fch = null;
        ByteBuffer bb = null;
        Charset charset = null;
        File f = null;
        
        try {
            charset = Charset.forName("UTF-8");
        } catch (Exception e1) {}
        
        try {
            f = new File(filename);
            fos = new FileOutputStream(f);
            fch = fos.getChannel();
            
            // Each fragment is encoded and written on its own, in the attribute order startElement
            // reads. Only NAME is escaped, because the other values are keys or numbers.
            bb = charset.encode("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
            fch.write(bb);
            bb = charset.encode("<STOCKCLASS KEY=\""+code.getKey()+"\" ");
            fch.write(bb);
            bb = charset.encode("NAME=\""+escape(code.getName())+"\" ");
            fch.write(bb);
            bb = charset.encode("UN=\""+code.getUNStr()+"\" ");
            fch.write(bb);
            bb = charset.encode("NHM=\""+code.getNHMStr()+"\" ");
            fch.write(bb);
            bb = charset.encode("IMDG=\""+code.getIMDGStr()+"\" />\n");
            fch.write(bb);
            
            fch.close();
        } catch (Exception ex) {
            // Any I/O or encoding failure is rethrown unchecked, so callers see a RuntimeException
            // wrapping the cause.
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Write stock effect file to file 
     * @param file
     */
    public static void saveTo(File file, StockEffect effect) {
        String base_path = file.getAbsolutePath()+File.separator;
        File pathFile = new File(base_path);
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }
        // Unlike the classification writer, this does not overwrite an existing STFX-<key>.xml. It
        // writes STFX-<key>.mod.xml instead, and that second file is overwritten on every later
        // save.
        String filename = "STFX-"+effect.getKey()+".xml";
        FileOutputStream fos = null;
        FileChannel fch = null;
        ByteBuffer bb = null;
        Charset charset = null;
        File f = null;
        String modFilename = null;
        
        try {
            charset = Charset.forName("UTF-8");
        } catch (Exception e1) {}
        
        try {
            f = new File(base_path+filename);
            if (f.exists()) {
                modFilename = "STFX-"+effect.getKey()+".mod.xml";
                f = new File(base_path+modFilename);
            }
            fos = new FileOutputStream(f);
            fch = fos.getChannel();
            
            bb = charset.encode("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
            fch.write(bb);
            bb = charset.encode("<EFFECT KEY=\""+effect.getKey()+"\" ");
            fch.write(bb);
            bb = charset.encode("CATEGORY=\""+effect.getCategory().getValue()+"\" ");
            fch.write(bb);
            bb = charset.encode("ARTNO=\""+escape(effect.getArtNo())+"\" ");
            fch.write(bb);
            bb = charset.encode("NAME=\""+escape(effect.getName())+"\" ");
            fch.write(bb);
            bb = charset.encode("SIZE=\""+effect.getSize()+"\" ");
            fch.write(bb);
            // CLASS is written only when a stock class is set, and SLIMIT only when the limit is
            // above 0. startElement leaves the class unset and reads a missing SLIMIT as 0, so
            // both round-trip.
            if (effect.getStockClass()!=null) {
                bb = charset.encode("CLASS=\""+effect.getStockClass().getKey()+"\" ");
                fch.write(bb);
            }
            bb = charset.encode("STOCK=\""+effect.getStockCount()+"\" ");
            fch.write(bb);
            if (effect.getStockLimit()>0) {
                bb = charset.encode("SLIMIT=\""+effect.getStockLimit()+"\" ");
                fch.write(bb);
            }
            bb = charset.encode("PREFIRE=\""+effect.getPrefire()+"\" ");
            fch.write(bb);
            bb = charset.encode("DURATION=\""+effect.getDuration()+"\" ");
            fch.write(bb);
            bb = charset.encode("SHOTS=\""+effect.getNumShots()+"\" ");
            fch.write(bb);
            bb = charset.encode("COLOR=\""+effect.getColor()+"\" ");
            fch.write(bb);
            bb = charset.encode("WEIGHT=\""+effect.getWeight()+"\" ");
            fch.write(bb);
            bb = charset.encode("RETAIL=\""+effect.getOutPrice()+"\" ");
            fch.write(bb);
            bb = charset.encode("SAFETYD=\""+effect.getSafeDistance()+"\" ");
            fch.write(bb);
            bb = charset.encode("SAFETYH=\""+effect.getSafeHeight()+"\" ");
            fch.write(bb);
            // CHANGES has no trailing space, so each optional attribute after it starts with its
            // own leading space, and the closing tag adds one too.
            bb = charset.encode("CHANGES=\""+effect.getChangeCount()+"\"");
            fch.write(bb);
            ContactInterface supplier = effect.getManufacturer();
            if (supplier!=null) {
                bb = charset.encode(" SUPPLIER=\""+supplier.getKey()+"\"");
                fch.write(bb);
            }
            String note = escape(effect.getNotes());
            // NOTE is left out when the escaped notes are empty. On read, a missing NOTE is passed
            // to unescape as null.
            if (note.length()>0) {
                bb = charset.encode(" NOTE=\""+note+"\"");
                fch.write(bb);
            }
            
            bb = charset.encode(" />\n");
            fch.write(bb);
            
            fch.close();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Elements without a KEY attribute are ignored. Optional numeric attributes default to 0
        // when missing. A present value that is not a number makes parseInt throw
        // NumberFormatException out of the parse.
        if (localName.compareTo("EFFECT")==0) {
            String key=attributes.getValue("KEY");
            if (key != null) {
                String artNo = unescape(attributes.getValue("ARTNO"));
                String name = unescape(attributes.getValue("NAME"));
                String strSize = attributes.getValue("SIZE");
                String strWeight = attributes.getValue("WEIGHT");
                String strPrefire = attributes.getValue("PREFIRE");
                String strDuration = attributes.getValue("DURATION");
                String supplier = attributes.getValue("SUPPLIER");
                String note = unescape(attributes.getValue("NOTE"));
                
                StockEffect effect = new StockEffect(Integer.parseInt(key), artNo, name,
                        strSize!=null?Integer.parseInt(strSize):0,
                        strWeight!=null?Integer.parseInt(strWeight):0, 
                        strPrefire!=null?Integer.parseInt(strPrefire):0,
                        strDuration!=null?Integer.parseInt(strDuration):0);
                effect.setNotes(note);
                
                String category = attributes.getValue("CATEGORY");
                effect.setCategory(category!=null?Integer.parseInt(category):0);
                String stock = attributes.getValue("STOCK");
                effect.setStockCount(stock!=null?Integer.parseInt(stock):0);
                String slimit = attributes.getValue("SLIMIT");
                effect.setStockLimit(slimit!=null?Integer.parseInt(slimit):0);
                String shots = attributes.getValue("SHOTS");
                effect.setNumShots(shots!=null?Integer.parseInt(shots):0);
                String color = attributes.getValue("COLOR");
                effect.setColor(color!=null?Integer.parseInt(color):0);
                String retail = attributes.getValue("RETAIL");
                effect.setOutPrice(retail!=null?Double.parseDouble(retail):0d);
                String changes = attributes.getValue("CHANGES");
                effect.setChangeCount(changes!=null?Integer.parseInt(changes):0);
                
                String cls = attributes.getValue("CLASS");
                if (cls!=null) {
                    int key_n = Integer.parseInt(cls);
                    effect.setStockClass(key_n);
                }
                
                // The loop polls every 250 ms until the contacts handler is initialized, blocking
                // the parsing thread the whole time. An interrupt is swallowed and the wait
                // continues. The supplier key is then looked up, and whatever getContact returns
                // is stored as the manufacturer.
                if (supplier!=null) {
                    // Wait until the contacts are available before resolving the supplier
                    while(!mConnection.getContactsHandler().isInitialized()) {
                        try{Thread.sleep(250);}catch(InterruptedException ex){};
                    }
                    int keyi = Integer.parseInt(supplier);
                    ContactInterface manufacturer = mConnection.getContactsHandler().getContact(keyi);
                    effect.setManufacturer(manufacturer);
                }
                mEffect=effect;
            }
        } else if (localName.compareTo("STOCKCLASS")==0) {
            String key = attributes.getValue("KEY");
            if (key != null) {
                String UN = attributes.getValue("UN");
                String NHM = attributes.getValue("NHM");
                String IMDG = attributes.getValue("IMDG");
                String name = attributes.getValue("NAME");
                // Unlike EFFECT, malformed or missing UN, NHM and IMDG values fall back to 0 here
                // instead of failing the parse.
                int un=0, nhm=0, imdg=0;
                String text="";
                try {un = Integer.parseInt(UN);} catch(Exception ex){}
                try {nhm = Integer.parseInt(NHM);} catch(Exception ex){}
                try {imdg = Integer.parseInt(IMDG);} catch(Exception ex){}
                ResourceBundle unCodes = ResourceBundle.getBundle("UNCodes",Preferences.getUserLocale());
                // The bundle key is built from the raw UN text, not the parsed number: UN="0123"
                // stores un as 123 but looks up "un0123". getString throws
                // MissingResourceException when the key is not in the bundle.
                text = unCodes.getString("un"+UN);
                StockClass.Storage.getInstance().add(Integer.parseInt(key), name, un, nhm, imdg, text);
            }
        } else {
            // Other elements are handed to XMLHandler unchanged.
            super.startElement(uri, localName, qName, attributes);
        }
    }
    
}
