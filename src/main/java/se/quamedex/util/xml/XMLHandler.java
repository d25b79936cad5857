/*
 * A base SAX handler that implements the content, DTD, entity and error callbacks in one class.
 * read registers this instance for all four roles on a reader and parses a file, wrapping checked
 * failures in RuntimeException. Most callbacks only print a trace when the static sDebug flag is
 * set. startElement always prints the attributes, and every error callback prints a stack trace
 * and throws, which stops the parse. The static escape and unescape helpers convert the characters
 * &, ", < and > to and from their entities.
 */
package se.quamedex.util.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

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

public class XMLHandler implements ContentHandler, DTDHandler, EntityResolver,
                                   ErrorHandler
{
    /**
     * Shared by all instances, so switching it on enables trace output for every handler at once.
     */
    protected static boolean sDebug = false;

    /**
     * Set by setDocumentLocator when the parser supplies a locator. It stays null otherwise.
     */
    private Locator     mSAXLocator = null;

    /**
     * Protected, so instances come only from subclasses or from this package.
     */
    protected XMLHandler()
    {

    }

    /**
     * Byt ut & till &amp; etc.
     */
    public static String escape(String s)
    {
        // A null input returns null. Apostrophes are not escaped. Example: a<"b" becomes
        // a&lt;&quot;b&quot;.
        if (s != null)
        {
            // & must be replaced first. Otherwise the & inside entities added by later steps would
            // be escaped again. For example, "<" would become "&amp;lt;" instead of "&lt;".
            s = s.replaceAll("&", "&amp;");
            s = s.replaceAll("\"", "&quot;");
            s = s.replaceAll("<", "&lt;");
            return s.replaceAll(">", "&gt;");
        }
        else
        {
            return null;
        }
    }

    /**
     * Byt ut &amp; till & etc.
     */
    public static String unescape(String s)
    {
        // A null input returns null. Only these four entities are decoded; numeric character
        // references and other entities stay as literal text.
        if (s != null)
        {
            // &amp; is decoded last so text that was escaped twice only loses one level. For
            // example, "&amp;lt;" becomes "&lt;", not "<".
            s = s.replaceAll("&quot;", "\"");
            s = s.replaceAll("&lt;", "<");
            s = s.replaceAll("&gt;", ">");
            return s.replaceAll("&amp;", "&");
        }
        else
        {
            return null;
        }
    }

    /**
     * Läser in den givna filen.
     */
    protected void read(File fContentFile, XMLReader fReader)
    {
        try
        {
            // Declared outside the inner try so that the finally block can close it.
            FileInputStream lInputStream = null;

            // Create reader
            XMLReader lReader;
            // A reader passed in by the caller is reused, and its existing handlers are replaced
            // by this instance below.
            if (fReader != null)
            {
                // Reader already created
                lReader = fReader;
            }
            else
            {
                // Creates a new reader
                lReader = XMLReaderFactory.createXMLReader();
            }

            // Do not resolve external entities, where the reader supports it
            try
            {
                // A reader that does not recognize or support a feature throws a SAXException
                // subclass. It is swallowed here so the parse still runs with the reader's
                // defaults.
                lReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                lReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (SAXException e)
            {
            }

            // All four handlers must be registered before parse, because the parser only calls
            // back into whatever is set when parsing starts.
            lReader.setContentHandler(this);
            lReader.setDTDHandler(this);
            lReader.setEntityResolver(this);
            lReader.setErrorHandler(this);

            // Run it
            try
            {
                lInputStream = new FileInputStream(fContentFile);
                // The InputSource is built from a bare stream with no system ID, so relative
                // references in the document have no file location to resolve against.
                lReader.parse(new InputSource(lInputStream));
            }
            catch (FileNotFoundException fnf)
            {
                // A missing file is rethrown unchecked. A RuntimeException thrown by the error
                // callbacks below is not an IOException or a SAXException, so it leaves read
                // unwrapped.
                throw new RuntimeException(fnf);
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
            finally
            {
                // The stream is still null if the FileInputStream constructor failed. Any failure
                // while closing is ignored so that it cannot hide the original outcome.
                if (lInputStream != null)
                {
                    try
                    {
                        lInputStream.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
        }
        catch (SAXException e)
        {
            // Covers a SAXException from creating the reader or from parse itself.
            throw new RuntimeException(e);
        }
    }

    /**
     * Locator är mina ögon i xml-filen, mest intressant vid inparsningen.
     */
    public void setDocumentLocator(Locator locator)
    {
        if (sDebug)
        {
            System.out.println("Received a document locator!");
        }
        mSAXLocator = locator;
    }

    /** Skickas före parsning startar. */
    public void startDocument() 
    {
        if (sDebug)
        {
            System.out.println("startDocument()");
        }
    }

    public void startPrefixMapping(String prefix, String uri) 
    {
        if (sDebug)
        {
            System.out.println("startPrefixMapping(" + prefix + ", " + uri + ")");
        }
    }

    public void startElement(String uri, String localName, 
                             String qName, Attributes atts) 
    {
        if (sDebug)
        {
            System.out.println("startElement(" + uri + ", " + localName + ", " + qName + ", ...)");
        }

        int        i, max;
        // Runs even when sDebug is off. Each attribute prints one tab-indented line with its local
        // name, qualified name, declared type and value, separated by spaces.
        for (i = 0, max = atts.getLength(); i < max; i++)
        {
            System.out.println("\t" + atts.getLocalName(i)
                                + " " + atts.getQName(i)
                                + " " + atts.getType(i)
                                + " " + atts.getValue(i));
        }
    }

    public void characters(char[] ch, int start, int length) 
    {
        if (sDebug)
        {
            // Only the start..start+length range of the array belongs to this event, so that slice
            // is copied before it is turned into a String. The copy is made only in debug mode.
            char[] temp = new char[length];
            System.arraycopy(ch, start, temp, 0, length);
            String temp2 = new String(temp);
            System.out.println("characters(" + temp2 + ", " + start + ", " + length + ")");
        }
    }

    public void ignorableWhitespace(char ch[], int start, int length) 
    {
        if (sDebug)
        {
            System.out.println("ignorableWhiteSpace " + start + ":" + length);
        }
    }

    public void processingInstruction(String target, String data) 
    {
        if (sDebug)
        {
            System.out.println("processingInstruction(" + target + ", " + data + ")");
        }
    }

    public void skippedEntity(String str) 
    {
        if (sDebug)
        {
            System.out.println("skippedEntity(" + str + ")");
        }
    }

   /**
    * Receive notification of the end of an element.<p>
    */
    public void endElement(String uri, String localName, String qName) 
    {
        if (sDebug)
        {
            System.out.println("endElement(" + uri + ", " + localName + ", " + qName + ")");
        }
    }

    public void endPrefixMapping(String prefix)
    {
        if (sDebug)
        {
            System.out.println("endPrefixMapping(" + prefix + ")");
        }
    }

    /**
     * Receive notification of the end of a document.<p>
     */
    public void endDocument()
    {
        if (sDebug)
        {
            System.out.println("endDocument()");
        }
    }

    /**
     * Receive notification of a notation declaration event.<p>
     */
    public void notationDecl  (String name, 
                               String publicId, 
                               String systemId) 
    {
        if (sDebug)
        {
            System.out.println("notationDecl("
                               + name + ", "
                               + publicId + ", "
                               + systemId + ")");
        }
    }


   /**
    * Receive notification of an unparsed entity declaration event.<p>
    */ 
    public void unparsedEntityDecl(String name, 
                                    String publicId, 
                                    String systemId,
                                    String notationName) 
    {
        if (sDebug)
        {
            System.out.println("unparsedEntityDecl("
                               + name + ", "
                               + publicId + ", "
                               + systemId + ", "
                               + notationName + ")");
        }
    }

    // Implementation of org.xml.sax.EntityResolver
    public InputSource resolveEntity(String publicId, 
                                              String systemId) 
    {
        if (sDebug)
        {
            System.out.println("resolveEntity(" + publicId + ", " + systemId + ")");
        }
        // Returning null tells the parser to open the entity through its own default resolution of
        // the system ID.
        return null;
    }

    // Implementation of org.xml.sax.ErrorHandler
    public void error(SAXParseException exception)
    {
        // Recoverable errors get the same treatment as fatal ones: the stack trace goes to
        // standard output and a RuntimeException stops the parse.
        exception.printStackTrace(System.out);
        throw new RuntimeException(exception);
    }

    public void fatalError(SAXParseException exception)
    {
        exception.printStackTrace(System.out);
        throw new RuntimeException(exception);
    }

    public void warning(SAXParseException exception)
    {
        exception.printStackTrace(System.out);
        // Even a warning aborts the parse, because it throws just like error and fatalError.
        throw new RuntimeException(exception);
    }
}
