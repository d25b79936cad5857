/*
 * Saves one contact as a small XML file and reads such a file back into a contact object. saveTo
 * writes a CONTACT element whose attributes hold the name fields, followed by child elements for
 * contact info, addresses, customer, employee and supplier data and notes. loadContact runs a
 * handler over the file, and startElement maps each element back onto the contact. A CONTACT
 * element with a KEY sets mLastContact, and every later element writes into that contact, so
 * CONTACT must open the document. Text fields pass through escape on writing and unescape on
 * reading.
 */
package se.quamedex.pyromgr.client.contacts;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

import org.xml.sax.Attributes;
import org.xml.sax.XMLReader;

import se.quamedex.pyromgr.client.ServerConnectionInterface;
import se.quamedex.util.xml.XMLHandler;

/**
 * The SAX callback here fills a single contact and keeps it between callbacks, so each file needs
 * a fresh instance, as loadContact creates.
 */
public class XMLContactsHandler extends XMLHandler {

	/**
	 * Used only to look up the contact for the KEY found on the CONTACT element.
	 */
	private ServerConnectionInterface		mConnection = null;
	/**
	 * Stays null until a CONTACT element with a KEY has been read, and is what loadContact
	 * returns.
	 */
	private ContactInterface				mLastContact = null;
	
	/**
	 * Protected, so outside code reads contacts through the static loadContact methods.
	 */
	protected XMLContactsHandler(ServerConnectionInterface connection)
	{
		super();
		mConnection = connection;
	}
	
	/**
	 * Returns null if the parsed file had no CONTACT element carrying a KEY.
	 */
	protected ContactInterface getContact()
	{
		return mLastContact; 
	}
	
	/**
	 * Passes a null reader on to the three-argument form, so XMLHandler.read decides how the file
	 * is parsed.
	 */
	public static ContactInterface loadContact(File f, ServerConnectionInterface ci)
	{
		return loadContact(f,ci,null);
	}
	
	/**
	 * Each call builds its own handler, so two loads never share the contact state.
	 */
	public static ContactInterface loadContact(File f, ServerConnectionInterface ci, XMLReader reader)
	{
		XMLContactsHandler handler = new XMLContactsHandler(ci);
		handler.read(f, reader);
		return handler.getContact();
	}
	
	public static void saveTo(File dir, ContactInterface ci)
	{
		// Appending the separator lets the file name be joined by plain concatenation below, for
		// example directory /data and key 42 give /data/CTIT-42.xml.
		String pathname = dir.getAbsolutePath()+File.separator;
		
		dir = new File(pathname);
		if (!dir.exists())
		{
			dir.mkdirs();
			
		}

		// The key alone forms the file name, so saving the same key again replaces the earlier
		// file.
		String filename = pathname+"CTIT-"+ci.getKey()+".xml";
		Charset charset = null;
		try
		{
			charset = Charset.forName("UTF-8");
		} catch (Exception e) { }
			
		File f = new File(filename);
		FileChannel channel = null;
		try
		{
		  // The FileOutputStream is truncating, and the mkdirs result above is not checked, so a
		  // missing directory shows up here as an exception handled by the catch.
		  channel = new FileOutputStream(f).getChannel();

		  channel.write(charset.encode("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n"));

		  channel.write(charset.encode("<CONTACT KEY=\""+ci.getKey()+"\""));
		  // TYPE is written only for companies, and the reader treats a missing TYPE as a private
		  // person.
		  if (ci.isCompany())
			  channel.write(charset.encode(" TYPE=\"company\""));
		  channel.write(charset.encode(" NAME=\""+XMLContactsHandler.escape(ci.getName())+"\""));
		  // Person fields and company fields are mutually exclusive in the file, matching the two
		  // branches in startElement.
		  if (ci.isCompany()==false)
		  {
			  channel.write(charset.encode(" SURNAME=\""+XMLContactsHandler.escape(ci.getSurName())+"\""));
			  channel.write(charset.encode(" NICK=\""+XMLContactsHandler.escape(ci.getNickName())+"\""));
			  channel.write(charset.encode(" TITLE=\""+XMLContactsHandler.escape(ci.getCompanyTitle())+"\""));
		  }
		  else
		  {
			  channel.write(charset.encode(" ORGNR=\""+XMLContactsHandler.escape(ci.getOrgNr())+"\""));
			  channel.write(charset.encode(" VAT=\""+XMLContactsHandler.escape(ci.getVATNr())+"\""));
			  
		  }
		  // The change count and key are written without escape, as they are not free text.
		  channel.write(charset.encode(" CHANGES=\""+ci.getChangeCount()+"\">\n"));

		  channel.write(charset.encode("\t<CINFO "));
		  channel.write(charset.encode("EMAIL=\""+XMLContactsHandler.escape(ci.getEmail())+"\" "));
		  channel.write(charset.encode("WWW=\""+XMLContactsHandler.escape(ci.getWWW())+"\" "));
		  channel.write(charset.encode("FAX=\""+XMLContactsHandler.escape(ci.getFax())+"\" "));
		  channel.write(charset.encode("MOB=\""+XMLContactsHandler.escape(ci.getMob())+"\" "));
		  channel.write(charset.encode("TEL=\""+XMLContactsHandler.escape(ci.getTel())+"\" "));
		  channel.write(charset.encode("TEL2=\""+XMLContactsHandler.escape(ci.getTel2())+"\" />\n"));
		  
			  channel.write(charset.encode("\t<ADDR STREET=\""+XMLContactsHandler.escape(ci.getAddress())+"\""));
			  // REGION is left out when empty, and SAX then returns null for it in startElement
			  // before unescape runs.
			  if (ci.getRegion().length()>0)
				  channel.write(charset.encode(" REGION=\""+XMLContactsHandler.escape(ci.getRegion())+"\""));
			  channel.write(charset.encode(" ZIP=\""+XMLContactsHandler.escape(ci.getZipCode())+"\""));
			  channel.write(charset.encode(" CITY=\""+XMLContactsHandler.escape(ci.getCity())+"\" />\n"));
			  
		  // ADDR2 is written only for a non-empty second address, so loading sets the second
		  // address fields only when this element is present.
		  if (ci.getAddress2()!=null && ci.getAddress2().length()>0)
		  {
			  channel.write(charset.encode("\t<ADDR2 STREET=\""+XMLContactsHandler.escape(ci.getAddress2())+"\""));
			  if (ci.getRegion2().length()>0)
				  channel.write(charset.encode(" REGION=\""+XMLContactsHandler.escape(ci.getRegion2())+"\""));
			  channel.write(charset.encode(" ZIP=\""+XMLContactsHandler.escape(ci.getZipCode2())+"\""));
			  channel.write(charset.encode(" CITY=\""+XMLContactsHandler.escape(ci.getCity2())+"\" />\n"));
		  }
		  
		  // These numeric attributes are written without escape, and the reader parses each of
		  // them with Integer.parseInt or Double.parseDouble.
		  if (ci.isCustomer())
		  {
			  CustomerInfoInterface ci2 = ci.getCustomerInfo();
			  channel.write(charset.encode("\t<CUSTOMER KEY=\""+ci2.getKey()+"\" CNR=\""));
			  channel.write(charset.encode(ci2.getCustomerNumber()+"\" PDAYS=\""+ci2.getPaydays()));
			  channel.write(charset.encode("\" DISCOUNT=\""+ci2.getDiscount()+"\" />\n"));
		  }
		  if (ci.isEmployee())
		  {
			  EmployeeInfoInterface einfo = ci.getEmployeeInfo();
			  channel.write(charset.encode("\t<EMPLOYEE KEY=\""+einfo.getKey()+"\" EMPLOYED=\""));
			  channel.write(charset.encode(einfo.getEmployed()+"\" ENR=\""+einfo.getEmployeeNumber()+"\" "));
			  
			  // A next of kin is stored only when positive, and the reader turns a missing NOK or
			  // NOK2 back into 0, so the value 0 survives the round trip.
			  if (einfo.getNextOfKin()>0)
				  channel.write(charset.encode("NOK=\""+einfo.getNextOfKin()+"\" "));
			  if (einfo.getNextOfKin2()>0)
				  channel.write(charset.encode("NOK2=\""+einfo.getNextOfKin2()+"\" "));
			  channel.write(charset.encode("/>\n"));
		  }
		  if (ci.isSupplier())
		  {
			  SupplierInfoInterface sinfo = ci.getSupplierInfo();
			  channel.write(charset.encode("\t<SUPPLIER KEY=\""+sinfo.getKey()+"\" SDAYS=\""));
			  channel.write(charset.encode(sinfo.getShipDays()+"\" SNUM=\""+sinfo.getSupplierNumber()+"\""));
			  // BIC and IBAN go through escape, matching the unescape in the reader; a null one is left
			  // out and reads back as null.
			  if (sinfo.getBIC()!=null)
				  channel.write(charset.encode(" BIC=\""+XMLContactsHandler.escape(sinfo.getBIC())+"\""));
			  if (sinfo.getIBAN()!=null)
				  channel.write(charset.encode(" IBAN=\""+XMLContactsHandler.escape(sinfo.getIBAN())+"\""));
			  channel.write(charset.encode(" />\n"));
		  }
		  
		  ContactNoteInterface cn = null;
		  // Each note, deleted ones included, becomes one CNOTE line, and DELETED is present only
		  // when set.
		  for (int i=0;i<ci.getNoteCount();i++)
		  {
			  cn = ci.getNoteAt(i);
			  channel.write(charset.encode("\t<CNOTE KEY=\""+cn.getKey()+"\" SUBJECT=\""));
			  String s = XMLContactsHandler.escape(cn.getSubject());
			  
			  channel.write(charset.encode(s+"\""));
			  if (cn.isDeleted()==true)
				  channel.write(charset.encode(" DELETED=\"true\""));
			  channel.write(charset.encode(" TEXT=\""+XMLContactsHandler.escape(cn.getNote())+"\""));
			  channel.write(charset.encode(" />\n"));
		  }
			  
		  channel.write(charset.encode("</CONTACT>\n"));
		  // On any exception the channel is closed, the partial file removed and the error
		  // passed on to the caller.
		  channel.close();
		  
		}
		catch (Exception e)
		{
			// Closing has to happen before the delete so the open channel does not hold the file,
			// and a failed close is ignored so the delete and rethrow still take place.
			try { if (channel!=null) channel.close(); } catch (Exception e2) {}
			f.delete();
			throw new RuntimeException("Could not save contact to "+filename, e);
		}
	}
	
	// method is overwritten from base class
	public void startElement(String uri, String localName,
            			  String qName, Attributes attributes)
	{
		// The prefix test matches both ADDR and ADDR2, and the exact comparison below routes every
		// other ADDR-prefixed name to the second address.
		if (localName.startsWith("ADDR"))
		{
			String street 	= XMLContactsHandler.unescape(attributes.getValue("STREET"));
			String region 	= XMLContactsHandler.unescape(attributes.getValue("REGION"));
			String zip 		= XMLContactsHandler.unescape(attributes.getValue("ZIP"));
			String city		= XMLContactsHandler.unescape(attributes.getValue("CITY"));
			// All four fields are set even when absent, so the second address ends up holding
			// whatever unescape returns for a missing attribute.
			if (localName.compareTo("ADDR")==0)
			{
				mLastContact.setAddress(street);
				mLastContact.setRegion(region);
				mLastContact.setZipCode(zip);
				mLastContact.setCity(city);
			}
			else
			{
				mLastContact.setAddress2(street);
				mLastContact.setRegion2(region);
				mLastContact.setZipCode2(zip);
				mLastContact.setCity2(city);
			}
		}
		else if (localName.compareTo("CONTACT")==0)
		{
			String key 			= attributes.getValue("KEY");
			
			// A CONTACT without a KEY is skipped, which leaves mLastContact as it was for the
			// elements that follow.
			if (key!=null)
			{
				String type			= attributes.getValue("TYPE");
				String name			= attributes.getValue("NAME");
				String surname		= attributes.getValue("SURNAME");
				String orgnr		= attributes.getValue("ORGNR");
				String vatnr		= attributes.getValue("VAT");
				String nick			= attributes.getValue("NICK");
				String title		= attributes.getValue("TITLE");
				
				name = XMLContactsHandler.unescape(name);
				
				// The contact comes from the connection's contacts handler by numeric key, so a
				// non-numeric KEY stops parsing with a NumberFormatException.
				ContactInterface ci = mConnection.getContactsHandler().getContact(Integer.parseInt(key),true);
				mLastContact = ci;
		
				ci.setName(name);
				// Any TYPE other than exactly company, or none at all, takes the private person
				// branch.
				if ((type!=null)&&(type.compareTo("company")==0))
				{
					ci.setOrgNr(XMLContactsHandler.unescape(orgnr));
					ci.setVATNr(XMLContactsHandler.unescape(vatnr));
				}
				else
				{
					// Private person
					ci.setSurName(XMLContactsHandler.unescape(surname));
					ci.setNickName(XMLContactsHandler.unescape(nick));
					ci.setCompanyTitle(XMLContactsHandler.unescape(title));
				}
			}
		}
		else if (localName.compareTo("CINFO")==0)
		{
			String email 		= XMLContactsHandler.unescape(attributes.getValue("EMAIL"));
			String www 		= XMLContactsHandler.unescape(attributes.getValue("WWW"));
			String fax 		= XMLContactsHandler.unescape(attributes.getValue("FAX"));
			String mob 		= XMLContactsHandler.unescape(attributes.getValue("MOB"));
			String tel 		= XMLContactsHandler.unescape(attributes.getValue("TEL"));
			String tel2 	= XMLContactsHandler.unescape(attributes.getValue("TEL2"));
			
			mLastContact.setEmail(email);
			mLastContact.setWWW(www);
			mLastContact.setFax(fax);
			mLastContact.setMob(mob);
			mLastContact.setTel(tel);
			mLastContact.setTel2(tel2);
		}
		else if (localName.compareTo("CNOTE")==0)
		{
			// Notes are not read back from the file
		}
		else if (localName.compareTo("CUSTOMER")==0)
		{
			String key 			= attributes.getValue("KEY");
			String cnr 			= attributes.getValue("CNR");

			String pdays 		= attributes.getValue("PDAYS");
			String discount 	= attributes.getValue("DISCOUNT");
			// KEY, CNR, PDAYS and DISCOUNT are all required here, because a missing one reaches
			// parseInt or parseDouble as null and throws.
			CustomerInfoInterface cci = mLastContact.getCustomerInfo(Integer.parseInt(key));
			cci.setCustomerNumber(Integer.parseInt(cnr));
			
			cci.setPaydays(Integer.parseInt(pdays));
			cci.setDiscount(Double.parseDouble(discount));
		}
		else if (localName.compareTo("EMPLOYEE")==0)
		{
			String key 			= attributes.getValue("KEY");
			String employed 	= attributes.getValue("EMPLOYED");
			String enr 			= attributes.getValue("ENR");
			String nok			= attributes.getValue("NOK");
			String nok2			= attributes.getValue("NOK2");
			
			EmployeeInfoInterface ci = mLastContact.getEmployeeInfo(Integer.parseInt(key));
			ci.setEmployed(Integer.parseInt(employed));
			ci.setEmployeeNumber(Integer.parseInt(enr));
			// The null checks mirror the writer, which leaves NOK and NOK2 out when they are not
			// positive.
			ci.setNextOfKin(nok!=null?Integer.parseInt(nok):0);
			ci.setNextOfKin2(nok2!=null?Integer.parseInt(nok2):0);
		}
		else if (localName.compareTo("SUPPLIER")==0)
		{
			
			String key 			= attributes.getValue("KEY");
			String sdays 		= attributes.getValue("SDAYS");
			String snum 		= attributes.getValue("SNUM");
			String bic			= attributes.getValue("BIC");
			String iban			= attributes.getValue("IBAN");
			
			bic = XMLContactsHandler.unescape(bic);
			iban = XMLContactsHandler.unescape(iban);
			
			SupplierInfoInterface ci = mLastContact.getSupplierInfo(Integer.parseInt(key));
			ci.setBIC(bic);
			ci.setIBAN(iban);
			// SDAYS falls back to 0 when absent, while SNUM and KEY have no fallback and must be
			// present.
			ci.setShipDays(sdays!=null?Integer.parseInt(sdays):0);
			ci.setSupplierNumber(Integer.parseInt(snum));
		}
		else
		{
			// Elements not handled above, such as unknown tags, go to the base class handler.
			super.startElement(uri, localName, qName, attributes);
		}
	}
}
