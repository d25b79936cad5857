/*
 * Represents one networked controller panel that is found through DNS-SD and that shows a show's
 * cues through HTTPS. serviceResolved takes the panel's name and port from the service record,
 * then asks for its A record. queryAnswered stores the address as the host and hands this object
 * to the browser. downloadFirework writes a firework's cues to a temporary XML file. On a
 * background thread it checks the panel with HEAD and uploads the file with PUT, and the listener
 * gets the outcome. getFireworkListFromPanel fills a cached list by scanning the panel's
 * /fireworks/ listing, so the panel works as a flat firework directory with no subdirectories.
 */
package se.quamedex.pyromgr.client.equipment;

import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.QueryListener;
import com.apple.dnssd.ResolveListener;
import com.apple.dnssd.TXTRecord;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.swing.JOptionPane;

import org.json.JSONException;
import org.json.JSONObject;

import se.quamedex.pyromgr.client.Pyro_Manager;
import se.quamedex.pyromgr.client.ServerConnectionInterface;
import se.quamedex.pyromgr.client.firework.Firework;
import se.quamedex.pyromgr.client.firework.FireworkCueList;
import se.quamedex.pyromgr.client.firework.FireworkDirInterface;
import se.quamedex.pyromgr.client.firework.FireworkDirListener;
import se.quamedex.pyromgr.client.firework.FireworkDownloadListener;
import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.firework.FireworksHandlerInterface;
import se.quamedex.pyromgr.client.firework.XMLFirework;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.util.Base64;
import se.quamedex.util.ui.StringConstants;

public class FireCtrl
	implements		FireworkDirInterface,	HostnameVerifier,
					QueryListener,			ResolveListener
{
	/**
	 * Gets this controller through addFireCtrl once its address resolves, and is also the monitor
	 * held around that call.
	 */
	private FireCtrlBrowser		mBrowser 			= null;
	/**
	 * Set only when an A-record answer arrives, at the same moment mHost is replaced.
	 */
	private InetAddress			mInetAddr			= null;
	/**
	 * Host used to build every request URL; it starts as the constructor argument and becomes the
	 * panel's numeric IP in setInetAddr.
	 */
	private String				mHost;
	private String				mName;
	private int					mPort;
	/**
	 * Holds the Base64 token ready for a Basic Authorization header, not the plain password; null
	 * means the user is prompted on the next request.
	 */
	private String				mRemoteAdminPassword= null;
	
	/**
	 * Cache of the panel's fireworks, filled only while empty by getFireworkListFromPanel; its own
	 * monitor guards all access to it.
	 */
	private ArrayList<FireworkInterface>	mFireworks	= new ArrayList<FireworkInterface>(64);
	
	/**
	 * Stays null if the static initializer throws, and then each connection keeps its default
	 * socket factory because every use checks for null first.
	 */
	private static SSLSocketFactory			sPanelSocketFactory;
	
	/**
	 * Any exception while building the context is swallowed, so class loading never fails here.
	 */
	static
	{
		// dummy out the trust manager
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
		    public java.security.cert.X509Certificate[] getAcceptedIssuers() { return null; }
		    public void checkClientTrusted(X509Certificate[] certs, String authType) {}
		    public void checkServerTrusted(X509Certificate[] certs, String authType) {}
		} };
		
		try
		{
		    SSLContext sc;
		    
		    sc = SSLContext.getInstance("SSL");
		    sc.init(null, trustAllCerts, new java.security.SecureRandom());
		    sPanelSocketFactory = sc.getSocketFactory();
		    	    
		}
		catch (Exception e) {}
	};	
	
    /**
     * Only stores the values; address, port and name may later be overwritten by the DNS-SD
     * callbacks.
     */
    public		FireCtrl( 
        FireCtrlBrowser	browser,
    	String			name, 	
    	String 			host, 
    	int 			port )
    {
        mBrowser 	= browser;
    	mName 		= name;
    	mHost		= host;
    	mPort 		= port;
    } 
    
    /**
     * Prompts lazily the first time a credential is needed; cancelling the dialog passes null,
     * which leaves the field null so the next call prompts again.
     */
    public String getRemoteAdminPassword()
    {
    	if (mRemoteAdminPassword == null)
    		this.setRemoteAdminPassword(
				JOptionPane.showInputDialog(
					"Please specify the remote password for \"" + this.getName() + "\".")); 
    	
    	// Returns the encoded token, not what the user typed.
    	return mRemoteAdminPassword;
    }    
    
    public boolean hasRemoteAdminPassword()
    {
    	return mRemoteAdminPassword != null; 
    }

    /**
     * Joins a fixed user name to the password with a colon and Base64-encodes the bytes, the form
     * Basic authentication expects; null clears the stored credential.
     */
    public void setRemoteAdminPassword(String password)
    {
    	if (password != null)
    	{
			password = "Aladdin:" + password;
        	password = Base64.encodeBytes(password.getBytes());
    	}
    	
    	mRemoteAdminPassword = password;
    }
    
    /**
     * Returns at once and does the work on Pyro_Manager.executor; the listener gets the last HTTP
     * status, or -1 if an exception was thrown.
     */
    public void downloadFirework(
		ServerConnectionInterface		sci,
    	FireworkInterface				fi,
    	FireworkDownloadListener		listener )
    {
    	final FireworkDownloadListener	DL = listener;
    	final FireCtrl					FC = this;
    	final FireworkInterface			FWK = fi;
    	final FireworksHandlerInterface	FHI = sci.getFireworksHandler();
    	
    	Pyro_Manager.executor.execute(
    			new Runnable()
				{
    				public void run()
					{
    					// Keeps 200 unless a response or an exception changes it.
    					int						rc = 200; // default to success
						FireworkCueList			fwkCueList;
		                URL 					url = null;
		                HttpsURLConnection		connection = null;
		                OutputStream			out;
		                InputStream				in;
		                File					file;
		                long					fileSize;
		                boolean					closeWhenFinished = false;
		                
		                // A firework that is not loaded is opened and polled every 250 ms until it
		                // reports ready; closeWhenFinished records that this method opened it, so
		                // each exit closes it again.
		                if (!FWK.isInitialized())
		                {
		                	FHI.open(FWK,true);
		                	closeWhenFinished = true;
		                	while (!FWK.isInitialized())
		                	{
		                		try
		                		{
		                			Thread.sleep(250);
		                		}
		                		catch (Exception e2)
		                		{
		                		}
		                	}
		                }
                		fwkCueList =
            				new FireworkCueList(FWK,true,true);
		                
		                try
		                {
		                	// The cue XML goes to a temporary file first so that its exact length
		                	// is known for the fixed-length PUT below.
		                	file = File.createTempFile("fctrl-","cue");
		                	XMLFirework.saveCuesToFile(file,fwkCueList,"AUTO","INTERNAL");
		                	fileSize = file.length();
			                
		                	String		host;
		                	int			port;
		                	
		                	host = FireCtrl.this.mHost;
		                	port = FireCtrl.this.mPort;
		                	
			                // initiate the connection
			                String			uid = FHI.getConnection().getServerUID() + "-" + Integer.toString(FWK.getKey());
							url = new URL("https",				// protocol
		    						host,						// host
		    						port,						// port
		    						"/fireworks/" + uid + ".xml");		// file
				
		                	// check whether the file already exists; this also verifies the password
	    					connection = (HttpsURLConnection)url.openConnection();
	    					if (sPanelSocketFactory != null)
	    						connection.setSSLSocketFactory(sPanelSocketFactory);
		    				connection.setRequestMethod("HEAD");  
		    				connection.setHostnameVerifier(FC);
		    				connection.setRequestProperty("Authorization", "Basic " + FireCtrl.this.getRemoteAdminPassword());
				
		    				connection.connect();
		    				
		    				// A status of 401 or 204 picks a branch below; any other status goes
		    				// straight on to the upload.
		    				rc = connection.getResponseCode();
		    				
		                    connection.disconnect();
		                    
		                    // authorization has failed
		                    if (rc == 401)
		                    {
		                    	if (closeWhenFinished)
		                    		FHI.close(FWK);
				            	DL.fireworkDownloaded(FC,FWK,rc);
				            	// Clearing the credential makes the next attempt prompt for a new
				            	// password instead of resending the rejected one.
				            	FireCtrl.this.setRemoteAdminPassword(null);
				            	JOptionPane.showMessageDialog(
				            			null,
				            			"The specified password seems to be incorrect. The show could not be downloaded to \"" + FireCtrl.this.getName() + "\".",
				            			"Authorization Failed",
				            			JOptionPane.ERROR_MESSAGE);
				            	return;
		                    }
		                    
		                    // a replacement is requested
		                    if (rc == 204)
		                    	// let's see if the replacement is OK to be done
		    					if (JOptionPane.showConfirmDialog(
		    									null,
		    									se.quamedex.util.ui.StringBuilder.build(
		    											ResourceBundle.getBundle("EquipmentStrings",Preferences.getUserLocale()).
		    												getString("firectrlConfirmReplaceFwkMsg"),
		    												new String[] {FWK.getName(),FC.getName()}),
		    									StringConstants.CONFIRMREPLACEMENT,
		    									JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
		    					{
			                    	// If the user declines the replacement, the listener gets 204
			                    	// and nothing is uploaded.
			                    	if (closeWhenFinished)
			                    		FHI.close(FWK);
					            	DL.fireworkDownloaded(FC,FWK,rc);
			                    	return;		                    		
		    					}
		                    
		    				// create a new connection that will cough up the data
	    					connection = (HttpsURLConnection)url.openConnection();
		    				// Output must be enabled and the length fixed before connect, or the
		    				// body cannot be streamed.
		    				connection.setDoOutput(true);
		    				connection.setRequestMethod("PUT");  // use the PUT method to do a transfer
		    				// The length comes from the temp file, so the bytes copied below have
		    				// to match it.
		    				connection.setFixedLengthStreamingMode((int)fileSize);
		    				if (sPanelSocketFactory != null)
		    					connection.setSSLSocketFactory(sPanelSocketFactory);
		    				connection.setHostnameVerifier(FC);
		    				connection.setRequestProperty("Authorization", "Basic " + FireCtrl.this.getRemoteAdminPassword());
				
		    				connection.connect();
				
		    				out = connection.getOutputStream();
		    				in = new FileInputStream(file);
		    				byte[] buf = new byte[1024];
		    				int	len;
			
		    				// Copies in 1024-byte blocks until read returns -1 at end of file.
		    				for ( len = in.read(buf); len > 0; len = in.read(buf) )
		    					out.write(buf,0,len);
				
		    				// Reading the status completes the request after the body has been
		    				// written.
		    				rc = connection.getResponseCode();
		    				
		    				// As the dialog says, 409 means the panel is still using the firework
		    				// named in the URL.
		    				if (rc == 409)
		    				{
		    					JOptionPane.showMessageDialog(
		    						null,
		    						"It is not possible to replace the FireCtrl's currently selected firework.",
		    						"Operation Not Possible",
		    						JOptionPane.ERROR_MESSAGE);
		    					DL.fireworkDownloaded(FC,FWK,rc);
		    				}
		    					
			                connection.disconnect();
			                
			                in.close();
			                
			                // The temp file is removed only on this path; when an exception jumps
			                // to the catch, it stays behind.
			                file.delete();
		                } 
		                catch (Exception e) 
		                { 
		                	e.printStackTrace();
		                	// Any failure while writing, connecting or copying ends up here as -1.
		                	rc = -1;
		                } 
		                
                    	// Runs after the upload attempt whether or not it succeeded.
                    	if (closeWhenFinished)
                    		FHI.close(FWK);
		            	DL.fireworkDownloaded(FC,FWK,rc);	
					}
				});
    }
    
	/**
	 * @see se.quamedex.pyromgr.client.firework.FireworkDirInterface#addFireworkDirListener(se.quamedex.pyromgr.client.firework.FireworkDirListener)
	 */
	@Override
	public void addFireworkDirListener(FireworkDirListener listener)
	{
	}
    
	/**
	 * Contacts the panel only when the cache is empty; returns 200 when nothing is fetched or the
	 * fetch works, -1 if connect fails and -2 if the response cannot be read, and wraps any other
	 * error in a RuntimeException.
	 */
	public int
	getFireworkListFromPanel(boolean		finalAttempt)
	{
		int 				rc = 200; // default is success
		int					numFireworks;
		BufferedReader		in = null;
		
		synchronized(mFireworks)
		{
			// The size is read under the lock, and the lock is released before the network fetch.
			numFireworks = mFireworks.size();
		}
		
		if (numFireworks == 0)
		{
			try
			{
		        InputStream			is;	           
		        
		        URL 				url = null;
		        HttpsURLConnection	connection = null;
		        
				url = new URL("https",			// protocol
							  mHost,			// host
							  mPort,			// port
					    	  "/fireworks/"); 	// file
			    connection = (HttpsURLConnection)url.openConnection();
				connection.setHostnameVerifier(this);
				if (sPanelSocketFactory != null)
					connection.setSSLSocketFactory(sPanelSocketFactory);
		
				connection.setRequestProperty("Authorization", "Basic " + this.getRemoteAdminPassword());	
		
				try
				{
					connection.connect();
				}
				catch (Exception e)
				{
					return -1;
				}
				
				try
				{
					is = connection.getInputStream();
					in = new BufferedReader(new InputStreamReader(is,"UTF-8"));
				}
				catch (Exception e)
				{
					return -2;
				}
				
		        String						line;
		        int							i;
	
				// Scans line by line and does not parse XML: a line such as <FIREWORK
				// NAME="Finale" CUES="12"> gives a Firework named Finale with 12 saved ignitions;
				// NAME must not be at the very start of the line, and a missing CUES gives 0.
				for (line = in.readLine(); line != null; line = in.readLine())
				{
					if ((line.indexOf("<FIREWORK ") >= 0) &&
						((i = line.indexOf(" NAME=")) > 0))
					{
						String		fwkName;
						int			numIgnitions = 0;
						
						i = line.indexOf("\"",i) + 1;
						fwkName = line.substring(i,line.indexOf("\"",i));
						if ((i = line.indexOf(" CUES=")) > 0)
						{
							i = line.indexOf("\"",i) + 1;
							// A CUES value that is not a number throws NumberFormatException,
							// which the outer catch turns into a RuntimeException.
							numIgnitions = Integer.parseInt(line.substring(i,line.indexOf("\"",i)));	
						}
						
						Firework	fwk = new Firework();
						fwk.setName(fwkName);
						fwk.setNumSavedIgnitions(numIgnitions);
						synchronized(mFireworks)
						{
							mFireworks.add(fwk);
						}
					}
				}
				// The finally block closes the reader again; an error from that second close is
				// ignored.
				in.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw new RuntimeException(e);
			}
			finally
			{
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (Exception e)
					{
						// ignore
					}
				}
			}
		  } 
		
		return rc;
	}
    
    @Override
    public void fromJSONObject(JSONObject asob) throws JSONException
    {
    }     
	
	/**
	 * @see se.quamedex.pyromgr.client.firework.FireworkDirInterface#getFireworks()
	 */
	@Override
	public List<FireworkInterface> getFireworks()
	{
		// Returns the live list itself, so callers that walk it while a fetch may be running
		// should synchronize on it.
		synchronized(mFireworks)
		{
			return mFireworks;
		}
	}    
    
	/**
	 * @see se.quamedex.pyromgr.client.firework.FireworkDirInterface#getKey()
	 */
	@Override
	public int getKey()
	{
		// The fixed key -1 marks this directory as having no real key.
		return -1;
	}	
	
    public String getName() 
    { 
    	return mName;
    }
    
	/**
	 * @see se.quamedex.pyromgr.client.firework.FireworkDirInterface#getNote()
	 */
	@Override
	public String getNote()
	{
		// not needed
		return "";
	}
	
    /**
     * @see se.quamedex.pyromgr.client.firework.FireworkDirInterface#getNumSubDirs()
     */
    @Override
    public int getNumSubDirs()
    {
    	// no sub dirs
    	return 0;
    }	

	
	/**
	 * @see se.quamedex.pyromgr.client.firework.FireworkDirInterface#getParent()
	 */
	@Override
	public FireworkDirInterface getParent()
	{
		// has no parent
		return null;
	}	
	
	/**
	 * @see se.quamedex.pyromgr.client.firework.FireworkDirInterface#getSubDirAt(int)
	 */
	@Override
	public FireworkDirInterface getSubDirAt(int i)
	{
		// no sub dirs
		return null;
	}

	/**
	 * @see se.quamedex.pyromgr.client.firework.FireworkDirInterface#insertSubDir(se.quamedex.pyromgr.client.firework.FireworkDirInterface)
	 */
	@Override
	public int
	insertSubDir(FireworkDirInterface	dir)
	{
		// no dirs
		return 0;
	}
	
	/**
	 * @see se.quamedex.pyromgr.client.firework.FireworkDirInterface#isDataRetrieved()
	 */
	@Override
	public boolean isDataRetrieved()
	{
		// any call to this object should simply return the information it has on hand
		return true; 
	}

	/**
	 * @see se.quamedex.pyromgr.client.firework.FireworkDirInterface#removeFireworkDirListener(se.quamedex.pyromgr.client.firework.FireworkDirListener)
	 */
	@Override
	public void removeFireworkDirListener(FireworkDirListener listener)
	{
	}

	/**
	 * @see se.quamedex.pyromgr.client.firework.FireworkDirInterface#removeSubDir(se.quamedex.pyromgr.client.firework.FireworkDirInterface)
	 */
	@Override
	public int
	removeSubDir(FireworkDirInterface	dir)
	{
		// stub
		return 0;
	}
	
    
    /**
     * @see se.quamedex.pyromgr.client.firework.FireworkDirInterface#setDataRetrieved(boolean)
     */
    @Override
    public void setDataRetrieved(boolean retrieved )
    {
    	// stub
    }    
	
	/**
	 * @see se.quamedex.pyromgr.client.firework.FireworkDirInterface#setKey(int)
	 */
	@Override
	public void setKey(int key)
	{
		// stub
	}
	
	/**
	 * @see se.quamedex.pyromgr.client.firework.FireworkDirInterface#setNote(java.lang.String)
	 */
	@Override
	public void setNote(String note)
	{
		// stub
	}

	/**
	 * @see se.quamedex.pyromgr.client.firework.FireworkDirInterface#setParent(se.quamedex.pyromgr.client.firework.FireworkDirInterface)
	 */
	@Override
	public void setParent(FireworkDirInterface parent)
	{
		//stub
	}
	
	/**
	 * @see se.quamedex.pyromgr.client.firework.FireworkDirInterface#setParent(se.quamedex.pyromgr.client.firework.FireworkDirInterface, boolean)
	 */
	@Override
	public void setParent(FireworkDirInterface parent, boolean childToParent)
	{
		//stub
	}
    
	@Override
	public JSONObject toJSONObject() throws JSONException
	{
		// No JSON form is produced; callers get null.
		return null;
	}
	
	/**
	 * Replacing mHost with the textual IP makes later URLs use the resolved address, not the
	 * advertised host name.
	 */
	private void 
	setInetAddr(InetAddress addr)
	{
		mInetAddr = addr;
		if (addr != null)
			mHost = addr.getHostAddress();
	}
	
	public void setName(String name) 
	{ 
		mName = name; 
	}
	
	private void 
	setPort(int port)
	{
		mPort = port;
	}
	
	/**
	 * @see se.quamedex.pyromgr.client.firework.FireworkDirInterface#downloadFile(java.io.File, java.lang.String, java.lang.Object)
	 */
	@Override
	public void downloadFile(File file, String fileName, Object obj)
	{
	}

	@Override
	public void operationFailed(DNSSDService service, int errorCode)
	{	
	}
	
	/**
	 * Called back by the queryRecord in serviceResolved; rdata for an A record is the 4-byte IPv4
	 * address.
	 */
	@Override
	public void queryAnswered(
		DNSSDService	query, 
		int 			flags, 
		int 			ifIndex, 
		String 			fullName, 
		int 			rrtype, 
		int 			rrclass, 
		byte[] 			rdata, 
		int 			ttl)
	{
		try
		{
			// getByAddress throws UnknownHostException for a byte array of illegal length, and in
			// that case the controller is not added to the browser.
			this.setInetAddr(InetAddress.getByAddress(rdata));
			synchronized (mBrowser)
			{
				// tell any UI that one was added
				mBrowser.addFireCtrl(this);
			}	
		}
		catch (UnknownHostException e)
		{
			// ignore
		}
	}
	
	/**
	 * First DNS-SD step: sets name and port, then starts the address query whose answer arrives in
	 * queryAnswered.
	 */
	@Override
	public void serviceResolved(
		DNSSDService	resolver, 
		int 			flags, 
		int 			ifIndex, 
		String 			fullName, 
		String 			hostName, 
		int 			port, 
		TXTRecord 		txtRecord )
	{
		// Raw TXT bytes are only printed and are not parsed into settings.
		byte[]		raw = txtRecord.getRawBytes();		// this connector's attributes
		int 		i;
		String		name;
		
		// keep the part of the full name up to the first dot
		i = fullName.indexOf('.');
		// Keeps the instance label before the first dot, e.g. Stage\032Left._x._tcp.local. gives
		// "Stage Left" after the replace below; with no dot the name is empty.
		name = i != -1 ? fullName.substring(0,i) : "";
		name = name.replaceAll("\\\\032"," ");	// escaped spaces arrive as \032
		
		// Only TXT records of 30 bytes or more are echoed to standard output.
		if ((raw != null) && (raw.length >= 30))
		{
			System.out.println(" [" + (new String(raw)) + "]");	
		}
		
		this.setName(name);
		this.setPort(port);
		
		try
		{
			// go see if we can resolve the parameters
			DNSSD.queryRecord(		
				0,						// flags
				ifIndex,				// interfaceIndex
				hostName,				// fullname
				1,						// type = kDNSServiceType_A  (see dns_sd.h)
				1,						// class = kDNSServiceClass_IN  (see dns_sd.h)
				this);
		}
		catch (DNSSDException e)
		{
			// If the query cannot start, the controller keeps its name and port but never gets an
			// address and is never added to the browser.
			System.err.println("Rendezvous Resolve Exception: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * @see javax.net.ssl.HostnameVerifier#verify(java.lang.String, javax.net.ssl.SSLSession)
	 */
	@Override
	public boolean verify(String arg0, SSLSession arg1)
	{
		// Hands the check to the JVM's default verifier, so HTTPS requests still get the standard
		// host name check against the certificate.
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(arg0, arg1);
	}
}
