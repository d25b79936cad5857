/*
 * Serializes a contact into a packet of tag-length-value fields. Each field is a two-byte tag, a
 * two-byte byte count and the value, starting at buffer offset 20. The contact key is always the
 * first field. A deleted contact then gets a single extra field. Otherwise the packet holds the
 * company flag and name, then either company fields or person fields, then address and
 * contact-detail text, then optional customer, employee and supplier groups. Four zero bytes end
 * the packet, and the buffer position is restored afterwards.
 */
package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import se.quamedex.pyromgr.client.contacts.ContactInterface;

public class PMPacketUpdateContact extends PMPacketTask {
	public PMPacketUpdateContact(ContactInterface contact) {
		// The buffer has a fixed 1024 bytes, whatever the lengths of the contact's strings.
		super(ByteBuffer.allocateDirect(1024), 65550);

		ByteBuffer bb = getBuffer();
		
		Charset charset = null;
		try {
			charset = Charset.forName("UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		// The entry position is saved so it can be put back after the fields are written with
		// relative puts.
		int p = bb.position();
		bb.position(20);
		
		/* Contact primary key */
		bb.putShort((short) 32767);
		bb.putShort((short) 4);
		bb.putInt(contact.getKey());
		
		if (!contact.isDeleted()) {
			/* Company */
			bb.putShort((short) 1026);
			bb.putShort((short) 2);
			// The company flag is always present as a two-byte 1 or 0, even for a person.
			bb.putShort((short) (contact.isCompany() ? 1 : 0));
	
			/* Prename */
			ByteBuffer eaName = charset.encode(contact.getName());
			bb.putShort((short) 1024);
			bb.putShort((short) eaName.remaining());
			// The name is written even when empty (count 0). Most other text fields below are left
			// out entirely when they encode to zero bytes.
			bb.put(eaName);
			
			// Companies carry org and VAT numbers. People carry surname, nickname, parent and
			// company title instead, so a packet has one set or the other, never both.
			if (contact.isCompany()) {
				/* Org nr */
				ByteBuffer eaOrgNr = charset.encode(contact.getOrgNr());
				if (eaOrgNr.remaining() > 0) {
					bb.putShort((short) 1027);
					bb.putShort((short) eaOrgNr.remaining());
					bb.put(eaOrgNr);
				}
				/* VAT nr */
				ByteBuffer eaVATNr = charset.encode(contact.getVATNr());
				if (eaVATNr.remaining() > 0) {
					bb.putShort((short) 1028);
					bb.putShort((short) eaVATNr.remaining());
					bb.put(eaVATNr);
				}
			} else {
				/* Surname */
				ByteBuffer eaSurName = charset.encode(contact.getSurName());
				if (eaSurName.remaining() > 0) {
					bb.putShort((short) 1025);
					bb.putShort((short) eaSurName.remaining());
					bb.put(eaSurName);
				}
				/* NickName */
				ByteBuffer eaNickName = charset.encode(contact.getNickName());
				if (eaNickName.remaining() > 0) {
					bb.putShort((short) 1051);
					bb.putShort((short) eaNickName.remaining());
					bb.put(eaNickName);
				}
				/* Parent */
				if (contact.getParent() != null) {
					bb.putShort((short) 1029);
					bb.putShort((short) 4);
					bb.putInt(contact.getParent().getKey());
				}
				/* Company title */
				ByteBuffer eaCompanyTitle = charset.encode(contact.getCompanyTitle());
				if (eaCompanyTitle.remaining() > 0) {
					bb.putShort((short) 1052);
					bb.putShort((short) eaCompanyTitle.remaining());
					bb.put(eaCompanyTitle);
				}

			}
			/* Address */
			ByteBuffer eaAd = charset.encode(contact.getAddress());
			if (eaAd.remaining() > 0) {
				bb.putShort((short) 1031);
				bb.putShort((short) eaAd.remaining());
				bb.put(eaAd);
			}
			/* Region */
			ByteBuffer eaRegion = charset.encode(contact.getRegion());
			if (eaRegion.remaining() > 0) {
				bb.putShort((short) 1032);
				bb.putShort((short) eaRegion.remaining());
				bb.put(eaRegion);
			}
			/* ZIP Code */
			ByteBuffer eaZipCode = charset.encode(contact.getZipCode());
			if (eaZipCode.remaining() > 0) {
				bb.putShort((short) 1033);
				bb.putShort((short) eaZipCode.remaining());
				bb.put(eaZipCode);
			}
			/* City */
			ByteBuffer eaCity = charset.encode(contact.getCity());
			if (eaCity.remaining() > 0) {
				bb.putShort((short) 1034);
				bb.putShort((short) eaCity.remaining());
				bb.put(eaCity);
			}
			/* Address 2 */
			ByteBuffer eaAd2 = charset.encode(contact.getAddress2());
			if (eaAd2.remaining() > 0) {
				bb.putShort((short) 1047);
				bb.putShort((short) eaAd2.remaining());
				bb.put(eaAd2);
			}
			/* Region 2 */
			ByteBuffer eaRegion2 = charset.encode(contact.getRegion2());
			if (eaRegion2.remaining() > 0) {
				bb.putShort((short) 1048);
				bb.putShort((short) eaRegion2.remaining());
				bb.put(eaRegion2);
			}
			/* ZIP Code 2 */
			ByteBuffer eaZipCode2 = charset.encode(contact.getZipCode2());
			if (eaZipCode2.remaining() > 0) {
				bb.putShort((short) 1049);
				bb.putShort((short) eaZipCode2.remaining());
				bb.put(eaZipCode2);
			}
			/* City 2 */
			ByteBuffer eaCity2 = charset.encode(contact.getCity2());
			if (eaCity2.remaining() > 0) {
				bb.putShort((short) 1050);
				bb.putShort((short) eaCity2.remaining());
				bb.put(eaCity2);
			}
			/* Phone */
			ByteBuffer eaTel = charset.encode(contact.getTel());
			if (eaTel.remaining() > 0) {
				bb.putShort((short) 1035);
				bb.putShort((short) eaTel.remaining());
				bb.put(eaTel);
			}
			/* Phone 2 */
			ByteBuffer eaTel2 = charset.encode(contact.getTel2());
			if (eaTel2.remaining() > 0) {
				bb.putShort((short) 1036);
				bb.putShort((short) eaTel2.remaining());
				bb.put(eaTel2);
			}
			/* Mobile */
			ByteBuffer eaMob = charset.encode(contact.getMob());
			if (eaMob.remaining() > 0) {
				bb.putShort((short) 1044);
				bb.putShort((short) eaMob.remaining());
				bb.put(eaMob);
			}
			/* Fax */
			ByteBuffer eaFax = charset.encode(contact.getFax());
			if (eaFax.remaining() > 0) {
				bb.putShort((short) 1037);
				bb.putShort((short) eaFax.remaining());
				bb.put(eaFax);
			}
			/* E-mail */
			ByteBuffer eaEmail = charset.encode(contact.getEmail());
			if (eaEmail.remaining() > 0) {
				bb.putShort((short) 1038);
				bb.putShort((short) eaEmail.remaining());
				bb.put(eaEmail);
			}
			/* WWW */
			ByteBuffer eaWWW = charset.encode(contact.getWWW());
			if (eaWWW.remaining() > 0) {
				bb.putShort((short) 1039);
				bb.putShort((short) eaWWW.remaining());
				bb.put(eaWWW);
			}
			/* Customer */
			if (contact.isCustomer()) {
				bb.putShort((short) 1040);
				bb.putShort((short) 4);
				bb.putInt(contact.getCustomerInfo().getKey());
				bb.putShort((short) 1216);
				bb.putShort((short) 4);
				bb.putInt(contact.getCustomerInfo().getCustomerNumber());
				bb.putShort((short) 1217);
				bb.putShort((short) 4);
				// The discount is scaled by 100 and truncated to an int. A discount of 12.5 is
				// sent as 1250, and 12.999 as 1299.
				bb.putInt((int) (100.0 * contact.getCustomerInfo().getDiscount()));
				bb.putShort((short) 1218);
				bb.putShort((short) 4);
				bb.putInt(contact.getCustomerInfo().getPaydays());
			}
			/* Employee */
			if (contact.isEmployee()) {
				bb.putShort((short) 1042);
				bb.putShort((short) 4);
				bb.putInt(contact.getEmployeeInfo().getKey());
				bb.putShort((short) 1232);
				bb.putShort((short) 4);
				bb.putInt(contact.getEmployeeInfo().getEmployeeNumber());
				bb.putShort((short) 1233);
				bb.putShort((short) 4);
				bb.putInt(contact.getEmployeeInfo().getEmployed());
				// Next-of-kin values of 0 are left out rather than sent as zero.
				if (contact.getEmployeeInfo().getNextOfKin() != 0) {
					bb.putShort((short) 1234);
					bb.putShort((short) 4);
					bb.putInt(contact.getEmployeeInfo().getNextOfKin());
				}
				if (contact.getEmployeeInfo().getNextOfKin2() != 0) {
					bb.putShort((short) 1235);
					bb.putShort((short) 4);
					bb.putInt(contact.getEmployeeInfo().getNextOfKin2());
				}
			}
			/* Supplier */
			if (contact.isSupplier()) {
				bb.putShort((short) 1041);
				bb.putShort((short) 4);
				bb.putInt(contact.getSupplierInfo().getKey());
				bb.putShort((short) 1200);
				bb.putShort((short) 4);
				bb.putInt(contact.getSupplierInfo().getSupplierNumber());
				bb.putShort((short) 1202);
				bb.putShort((short) 4);
				bb.putInt(contact.getSupplierInfo().getShipDays());
				// For a supplier, the BIC field is written before the IBAN field even though its
				// tag value is higher. Each is skipped when empty.
				ByteBuffer eaBIC = charset.encode(contact.getSupplierInfo().getBIC());
				if (eaBIC.remaining() > 0) {
					bb.putShort((short) 1204);
					bb.putShort((short) eaBIC.remaining());
					bb.put(eaBIC);
				}
				ByteBuffer eaIBAN = charset.encode(contact.getSupplierInfo().getIBAN());
				if (eaIBAN.remaining() > 0) {
					bb.putShort((short) 1203);
					bb.putShort((short) eaIBAN.remaining());
					bb.put(eaIBAN);
				}
			}
		} else {
			// A deleted contact gets only this one two-byte field with value 1 after the key; no
			// other contact data is sent.
			bb.putShort((short) -8531);
			bb.putShort((short) 2);
			bb.putShort((short) 1);
		}

		/* End of packet */
		bb.putInt(0);

		// The length counts bytes after offset 20, including the end marker.
		setLength(bb.position() - 20);
		bb.position(p);
	}
}
