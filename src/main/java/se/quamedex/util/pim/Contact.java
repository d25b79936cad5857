/*
 * Holds one contact record as plain fields with get and set access. clear gives every field an
 * empty value, and each setter turns null into an empty string, so no getter other than getID can
 * return null. The ID is set only through the constructor, and the modification time only through
 * setLastModified.
 */
package se.quamedex.util.pim;

/**
 * A java representation of a pim contact.
 *
 */
public class Contact implements ContactInterface
{

    public Contact(String ID)
    {
        // clear also resets mID to empty, so it must run before the ID is stored; calling clear
        // later wipes the ID as well.
        clear();
        // The ID is kept as given, with no null check, so a null ID makes getID return null.
        mID = ID;
    }

    public void clear()
    {
        mID = "";
        mLastModified = 0;
        mCompany = "";
        mCompanyTitle = "";
        mNickName = "";
        mLastName = "";
        mFirstName = "";
        mCity = "";
        mZipCode = "";
        mRegion = "";
        mAddress = "";
        mCity2 = "";
        mZipCode2 = "";
        mRegion2 = "";
        mAddress2 = "";
        mMob = "";
        mFax = "";
        mTel2 = "";
        mTel = "";
        mWWW = "";
        mEmail = "";
        mNote = "";
    }

    public String getCompany()
    {
        return mCompany;
    }

    public void setCompany(String company)
    {
        mCompany = (company != null) ? company : "";
    }

    public String getCompanyTitle()
    {
        return mCompanyTitle;
    }

    public void setCompanyTitle(String title)
    {
        mCompanyTitle = (title != null) ? title : "";
    }

    public String getID()
    {
        return mID;
    }

    public long getLastModified()
    {
        return mLastModified;
    }

    /**
     * Example: 1.5 days gives 1.5 × 86,400,000 = 129,600,000 ms. The cast drops any fractional
     * millisecond toward zero, NaN becomes 0, and values beyond the long range clamp to
     * Long.MAX_VALUE or Long.MIN_VALUE, as Java's double-to-long narrowing does.
     */
    public void setLastModified(double lastmod)
    {
        // Converts a value in days to milliseconds
        mLastModified = (long) (lastmod * 24.0 * 60.0 * 60.0 * 1000.0);
    }

    public String getEmail()
    {
        return mEmail;
    }

    public void setEmail(String email)
    {
        mEmail = (email != null) ? email : "";
    }

    public String getFax()
    {
        return mFax;
    }

    public void setFax(String fax)
    {
        mFax = (fax != null) ? fax : "";
    }

    public String getFirstName()
    {
        return mFirstName;
    }

    public String getLastName()
    {
        return mLastName;
    }

    /**
     * Joins first and last name with one space even when either is empty, so first name "Ann" with
     * an empty last name gives "Ann ", and two empty names give a single space.
     */
    public String getName()
    {
        StringBuffer namefnbuff = new StringBuffer();
        namefnbuff.append(getFirstName());
        namefnbuff.append(" ");
        namefnbuff.append(getLastName());
        return namefnbuff.toString();
    }

    /**
     * Both parts are replaced on every call, so passing null for one clears it to empty rather
     * than keeping its old value.
     */
    public void setName(String firstname, String lastname)
    {
        mFirstName = (firstname != null) ? firstname : "";
        mLastName = (lastname != null) ? lastname : "";
    }

    public String getNickName()
    {
        return mNickName;
    }

    public void setNickName(String nickname)
    {
        mNickName = (nickname != null) ? nickname : "";
    }

    public String getAddress()
    {
        return mAddress;
    }

    public void setAddress(String address)
    {
        mAddress = (address != null) ? address : "";
    }

    public String getRegion()
    {
        return mRegion;
    }

    public void setRegion(String region)
    {
        mRegion = (region != null) ? region : "";
    }

    public String getZipCode()
    {
        return mZipCode;
    }

    public void setZipCode(String zipcode)
    {
        mZipCode = (zipcode != null) ? zipcode : "";
    }

    public String getCity()
    {
        return mCity;
    }

    public void setCity(String city)
    {
        mCity = (city != null) ? city : "";
    }

    public String getAddress2()
    {
        return mAddress2;
    }

    public void setAddress2(String address2)
    {
        mAddress2 = (address2 != null) ? address2 : "";
    }

    public String getRegion2()
    {
        return mRegion2;
    }

    public void setRegion2(String region2)
    {
        mRegion2 = (region2 != null) ? region2 : "";
    }

    public String getZipCode2()
    {
        return mZipCode2;
    }

    public void setZipCode2(String zipcode2)
    {
        mZipCode2 = (zipcode2 != null) ? zipcode2 : "";
    }

    public String getCity2()
    {
        return mCity2;
    }

    public void setCity2(String city2)
    {
        mCity2 = (city2 != null) ? city2 : "";
    }

    public String getMob()
    {
        return mMob;
    }

    public void setMob(String mob)
    {
        mMob = (mob != null) ? mob : "";
    }

    public String getTel()
    {
        return mTel;
    }

    public void setTel(String tel)
    {
        mTel = (tel != null) ? tel : "";
    }

    public String getTel2()
    {
        return mTel2;
    }

    public void setTel2(String tel2)
    {
        mTel2 = (tel2 != null) ? tel2 : "";
    }

    public String getWWW()
    {
        return mWWW;
    }

    public void setWWW(String www)
    {
        mWWW = (www != null) ? www : "";
    }

    public String getNote()
    {
        return mNote;
    }

    public void setNote(String note)
    {
        mNote = (note != null) ? note : "";
    }


    // Instance

    private String mID;

    /**
     * Milliseconds, as produced by setLastModified from a day count; 0 after clear.
     */
    private long mLastModified;

    private String mCompany;
    private String mCompanyTitle;

    private String mFirstName;
    private String mLastName;
    private String mNickName;

    /**
     * The primary address group; the fields ending in 2 form a second, independent address with
     * the same parts.
     */
    private String mAddress;
    private String mRegion;
    private String mZipCode;
    private String mCity;

    private String mAddress2;
    private String mRegion2;
    private String mZipCode2;
    private String mCity2;

    /**
     * Telephone, second telephone, mobile and fax are four separate strings, each stored as given
     * with no format check.
     */
    private String mTel;
    private String mTel2;
    private String mMob;
    private String mFax;

    private String mEmail;
    private String mWWW;
    private String mNote;
}
