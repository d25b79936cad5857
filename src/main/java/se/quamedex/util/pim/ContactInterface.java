/*
 * Contract for one contact record: a fixed ID, a last-modified stamp, and paired getters and
 * setters for company, names, email, two postal addresses, phones, web and note. Folders hand
 * these out and the contacts handler's update writes them back.
 */
package se.quamedex.util.pim;

public interface ContactInterface {
  public String getID();
  public long getLastModified();
  /**
   * The getter returns a long but this takes a double, so callers convert between them.
   */
  public void setLastModified(double modified);
  public String getCompany();
  public void setCompany(String company);
  public String getCompanyTitle();
  public void setCompanyTitle(String title);
  public String getEmail();
  public void setEmail(String email);
  public String getFax();
  public void setFax(String fax);
  public String getFirstName();
  public String getLastName();
  public String getName();
  /**
   * First and last name are set together; getName has no single-string setter.
   */
  public void setName(String first, String last);
  public String getNickName();
  public void setNickName(String nick);
  public String getAddress();
  public void setAddress(String address);
  public String getRegion();
  public void setRegion(String region);
  public String getZipCode();
  public void setZipCode(String zip);
  public String getCity();
  public void setCity(String city);
  /**
   * Second address set, mirroring the address, region, zip code and city fields above.
   */
  public String getAddress2();
  public void setAddress2(String address);
  public String getRegion2();
  public void setRegion2(String region);
  public String getZipCode2();
  public void setZipCode2(String zip);
  public String getCity2();
  public void setCity2(String city);
  public String getMob();
  public void setMob(String mob);
  public String getTel();
  public void setTel(String tel);
  public String getTel2();
  public void setTel2(String tel);
  public String getWWW();
  public void setWWW(String www);
  public String getNote();
  public void setNote(String note);
}
