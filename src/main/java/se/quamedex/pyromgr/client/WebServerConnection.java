/*
 * Manages a client session with a fireworks management server over HTTP or HTTPS. It logs in,
 * reads server and licence details, loads stock reference data, and keeps a local on-disk cache of
 * JSON resources that is revalidated with ETags. run() is the thread body: it sends the login
 * POST, then reads /license/json, then builds the equipment handler and stock, notifies the
 * ServerConnectionListener, refreshes the cache and schedules a fixed-delay poll of /head/json.
 * The poll applies server-side deletions and changes to fireworks and stock effects. Requests go
 * through createConnection, which also keeps the shared offline flag and reports lost or restored
 * connectivity. The constructor installs a JVM-wide per-host cookie handler, so cookies set by the
 * login response go out with later requests to that host.
 */
package se.quamedex.pyromgr.client;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import se.quamedex.pyromgr.client.equipment.EquipmentHandlerInterface;
import se.quamedex.pyromgr.client.equipment.EquipmentStorage;
import se.quamedex.pyromgr.client.firework.Firework;
import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.firework.FireworksHandler;
import se.quamedex.pyromgr.client.firework.FireworksHandlerInterface;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.stock.Stock;
import se.quamedex.pyromgr.client.stock.StockCategory;
import se.quamedex.pyromgr.client.stock.StockChain;
import se.quamedex.pyromgr.client.stock.StockClass;
import se.quamedex.pyromgr.client.stock.StockEffect;
import se.quamedex.pyromgr.client.stock.StockInterface;
import se.quamedex.pyromgr.client.task.TaskHandlerInterface;
import se.quamedex.pyromgr.client.task.TaskInterface;
import se.quamedex.pyromgr.client.task.TaskStrings;
import se.quamedex.util.ui.StringConstants;

/**
 * WebServerConnection.java
 * 
 * This represents a connection to a web server.
 */
public class WebServerConnection extends Thread implements
		ServerConnectionInterface, HostnameVerifier {
	/**
	 * Resources.
	 */
	private static final String FAILEDTOCONNECTTOSTR;
	/**
	 * The localized messages are resolved once, when the class loads; a missing key there fails
	 * class initialization.
	 */
	private static final String UNRESOLVEDADDRESSSTR;
	private static final String FAILEDTOLOGIN;

	static {
		// The bundle uses the user's preferred locale from Preferences, not the JVM default
		// locale.
		ResourceBundle bundle = ResourceBundle.getBundle("Pyro_Managerstrings",
				Preferences.getUserLocale());
		FAILEDTOCONNECTTOSTR = bundle.getString("failedToConnectToHost");
		UNRESOLVEDADDRESSSTR = bundle.getString("unresolvedHostAddress");
		FAILEDTOLOGIN = bundle.getString("connFailure_LoginFailed");
	}

	/**
	 * Variables.
	 */
	private static final int PINGINTERVAL = 15000;
	/**
	 * Handle for the repeating head poll. run() sets it only for online sessions, and close()
	 * cancels it with cancel(false), so a poll already running is allowed to finish.
	 */
	private ScheduledFuture mPollTaskController;

	private String mAddress;
	private String mUser;
	private String mPass;
	/**
	 * Written into the saved server info by getServerInfo; it is otherwise only read and set
	 * through its accessors.
	 */
	private boolean mAutoLoggedIn = false;

	private ServerConnectionListener mConnectionListener;

	// server info
	private String mServerName;
	private String mServerUID;
	private String mServerNotes;
	private String mBUILD;
	/**
	 * These stay -1 until assigned, in which case getServerVersion yields "-1.-1.-1".
	 */
	private int mMajor = -1, mMinor = -1, mRevision = -1;
	private boolean mIsLicensed = false;
	/**
	 * Stays -1 until getServerInfo parses "expdays"; mIsLicensed is derived from it as a positive
	 * count.
	 */
	private int mLicenseExpirationInDays = -1;
	/**
	 * Stay -1 when the server omits "cid" or "uid". The head poll compares a firework's "editor"
	 * against mMyAccountID to decide read-only state.
	 */
	private int mMyContactID = -1, mMyAccountID = -1;

	private FireworksHandler mFireworksHandler;
	private Stock mStock;

	private TaskHandlerInterface mTaskHandler;
	private EquipmentHandlerInterface mEquipmentHandler;

	/**
	 * Becomes true after a 302 login reply, or immediately in offline mode. createConnection uses
	 * it to choose between connectionRestored and connectionFailed.
	 */
	private boolean mIsActive;
	private boolean mIsOffline;
	private boolean mSaveLoginInfo;
	private boolean mHTTPS = false;

	private final String mUserAgent;

	/**
	 * Created on first use by getCache, under a lock on this connection.
	 */
	private Cache mCache = null; // <-- Not initialized until needed...

	/**
	 * Scratch buffer that cleanupConnection reads response bodies into; its contents are thrown
	 * away.
	 */
	private byte[] mGarbageBuf = new byte[1024];

	/**
	 * WebServerConnection()
	 * 
	 * Constructor
	 */
	public WebServerConnection(TaskHandlerInterface th, String addr,
			String login, String pass, boolean mHTTPS) {
		// setOffline runs before any listener is attached, so this initial state change notifies
		// nobody.
		mIsActive = false;
		setOffline(false);
		mAddress = addr;
		mUser = login;
		mPass = pass;
		this.mHTTPS = mHTTPS;
		// The agent string is "PyroManager/", then the part of a fixed build stamp before its
		// first space, then the Java runtime version in parentheses.
		mUserAgent = "PyroManager/"
				+ "2013-11-10 21:30:38".substring(0, "2013-11-10 21:30:38"
						.indexOf(' ')) + " (Java/"
				+ System.getProperty("java.runtime.version") + ")";

		// CookieHandler.setDefault is global to the JVM, so the most recently constructed
		// connection's cookie store serves every HttpURLConnection in the process.
		CookieHandler.setDefault(new MyCookieHandler());

		// The task handler is required: every request method registers progress tasks with it.
		if (th == null)
			throw new NullPointerException();
		mTaskHandler = th;
	}

	/**
	 * WebServerConnection()
	 * 
	 * Constructor
	 */
	public WebServerConnection(TaskHandlerInterface th, String serverUID,
			String serverName) {
		// Offline sessions have no address or credentials. Setting the UID and name afterwards
		// lets getOfflinePath and Cache.getRoot resolve to that server's local directory.
		this(th, null, null, null, true);
		setOffline(true);
		mServerUID = serverUID;
		mServerName = serverName;
	}

	/**
	 * addConnectionListener()
	 */
	public void addConnectionListener(ServerConnectionListener l) {
		// The assertion allows attaching a listener only when none is set, or clearing it with
		// null. run() requires a listener to be present.
		assert mConnectionListener == null || l == null;
		mConnectionListener = l;
	}

	/**
	 * close()
	 */
	public void close(boolean closeAll) {
		// With closeAll, the stock browser is closed and every open firework that has a parent
		// view is hidden and closed. The poll is cancelled and the listener is told in either
		// case.
		if (closeAll) {
			if (mStock != null) {
				if (mStock.isBrowserVisible())
					mStock.closeBrowser();
			}

			if (mFireworksHandler != null) {
				int n = mFireworksHandler.getNumFireworks();
				for (int i = 0; i < n; i++) {
					FireworkInterface f = mFireworksHandler.getFireworkAt(i);
					if (f != null && f.isOpen() && f.getParentView() != null) {
						f.getParentView().setVisible(false);
						f.close();
					}

				}
			}
		}

		if (mPollTaskController != null) {
			mPollTaskController.cancel(false);
		}

		// The listener is notified last, after the UI and the poll have been shut down.
		mConnectionListener.connectionClosed(this);
	}

	/**
	 * Reads the response body to its end and closes it, so HttpURLConnection can reuse the
	 * underlying keep-alive socket. When getInputStream throws, as it does for HTTP error
	 * statuses, the error stream is drained instead.
	 */
	public void cleanupConnection(HttpURLConnection connection) {
		if (connection != null) {
			InputStream is;
			try {
				is = connection.getInputStream();
				if (is != null) {
					// The loop stops when read returns zero or -1; the bytes are discarded.
					while (is.read(mGarbageBuf) > 0)
						;
					is.close();
				}
			} catch (IOException e) {
				try {
					is = connection.getErrorStream();
					if (is != null) {
						while (is.read(mGarbageBuf) > 0)
							;
						is.close();
					}
				} catch (IOException e2) {
					// ignore...
				}
			}
		}
	}

	/**
	 * Shortcut for a GET that connects immediately. It shares the null-on-failure contract of the
	 * three-argument form.
	 */
	public HttpURLConnection createConnection(String path) throws IOException {
		return createConnection("GET", path, true);
	}

	/**
	 * createConnection()
	 * 
	 * @throws IOException
	 */
	public HttpURLConnection createConnection(String method, String path,
			boolean connect) throws IOException {
		String errMsg;
		// The scheme is read from mHTTPS at call time, so sendLogin can force HTTPS by toggling
		// the field around its call.
		String protocol = "http";

		HttpURLConnection connection = null;

		try {
			if (mHTTPS)
				protocol = "https";

			// The address string is used as the URL host and may include a port; the path must
			// start with "/".
			URL url = new URL(protocol, getServerAddress(), path);

			connection = (HttpURLConnection) (url.openConnection());
			// This connection acts as its own verifier; verify() delegates to the JVM default.
			if (mHTTPS)
				((HttpsURLConnection) connection).setHostnameVerifier(this);
			connection.setRequestMethod(method);
			// POST requests get a form-encoded content type and are opened for output. The caller
			// still has to write the body.
			if (method.compareTo("POST") == 0) {
				connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				connection.setDoOutput(true);
			}

			connection.setRequestProperty("User-Agent", mUserAgent);

			// With connect false, the caller can add headers such as If-None-Match and must call
			// connect() itself. In that case, connectivity errors are not turned into offline
			// state here.
			if (connect) {
				boolean failed = false;
				String msg = null;

				try {
					connection.connect();
					// A successful connect while marked offline switches back to online.
					// connectionRestored is sent only when the session had already been
					// established.
					if (isOffline()) {
						setOffline(false);
						if (mConnectionListener != null && isActive()) {
							mConnectionListener.connectionRestored(this);
						}
					}
				} catch (ConnectException e) {
					// Refused connections, unresolvable hosts, missing routes and other socket
					// errors all count as connectivity loss. Other IOExceptions propagate to the
					// caller.
					failed = true;
					msg = e.getMessage();
				} catch (UnknownHostException e) {
					failed = true;
					msg = e.getMessage();
				} catch (NoRouteToHostException e) {
					failed = true;
					msg = e.getMessage();
				} catch (SocketException e) {
					failed = true;
					msg = e.getMessage();
				}

				if (failed) {
					setOffline(true);

					// Before the session is active, the listener receives connectionFailed. After
					// that, it only sees the online-state change made by setOffline.
					if (isActive() == false) {
						mConnectionListener.connectionFailed(this, msg);
					}

					// Callers treat null as "give up this request".
					return null;
				}
			}
		} catch (MalformedURLException e) {
			// Only the URL constructor throws this exception, so connection is still null and null
			// is returned.
			errMsg = "Malformed URL Exception: " + e.getMessage();
			System.err.println(errMsg);
			e.printStackTrace();
		}

		return connection;
	}

	/**
	 * getServerInfo()
	 */
	public boolean getServerInfo() {
		// The task starts with progress -1.0 (indeterminate). It is deleted on every exit path by
		// the outer finally.
		TaskInterface taskObj = mTaskHandler.add(null, 0);
		taskObj.setDescription(TaskStrings.getRequestServerInfoString());
		taskObj.setProgress(-1.0);

		HttpURLConnection connection = null;

		try {
			connection = createConnection("/license/json");
			if (connection == null)
				return false;

			taskObj.setProgress(0.5);

			InputStream inputStream = null;
			InputStreamReader reader = null;

			JSONObject object = null;

			try {
				int response = connection.getResponseCode();
				// A 404 means the address does not point at a compatible server. The message is
				// built from the address and the status line, for example "404 Not Found".
				if (response == 404) {
					String[] vars = { getServerAddress(),
							Integer.toString(response) + " "
									+ connection.getResponseMessage() };
					String errMsg = se.quamedex.util.ui.StringBuilder.build(
							FAILEDTOCONNECTTOSTR, vars);
					mTaskHandler.delete(null, taskObj);
					mConnectionListener.connectionFailed(this, errMsg);
					return false;
				}

				inputStream = connection.getInputStream();
				reader = new InputStreamReader(inputStream, "UTF-8");

				// The whole response body is parsed as one JSON object, decoded as UTF-8.
				object = new JSONObject(new JSONTokener(reader));

			} catch (Exception e) {
				// Any failure while reading or parsing ends the request with false. In this path
				// the listener is not notified.
				System.err.println("Post connect exception for " + mUser + "@"
						+ mAddress + "!");
				System.err.println("Message: " + e.getMessage());
				e.printStackTrace(System.err);

				mTaskHandler.delete(null, taskObj);
				return false;
			} finally {
				// The body is drained on both success and failure before the parsed object is
				// used.
				cleanupConnection(connection);
			}

			// The body is expected to look like {"serverinfo":{"name":…,"suid":…,"expdays":"…"}}
			// with optional integer "cid" and "uid" fields.
			JSONObject serverInfo = object.getJSONObject("serverinfo");

			mServerName = serverInfo.getString("name");
			mServerUID = serverInfo.getString("suid");
			// "expdays" arrives as a string. For example, "30" gives 30 and licensed true, while
			// "0" gives not licensed.
			mLicenseExpirationInDays = Integer.parseInt(serverInfo
					.getString("expdays"));
			mIsLicensed = mLicenseExpirationInDays > 0;
			if (serverInfo.has("cid"))
				mMyContactID = serverInfo.getInt("cid");
			if (serverInfo.has("uid"))
				mMyAccountID = serverInfo.getInt("uid");

			// The server is remembered as the last one used, and its identity is saved so it can
			// be offered again, including for offline use.
			Preferences.getInstance().setLastServer(getServerUID());
			ServerSelectionDialog.saveServerInfoToFile(getServerUID(),
					getServerName(), getServerAddress(), getServerNotes(),
					this.isAutoLoggedIn());

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			mTaskHandler.delete(null, taskObj);
		}
	}

	/**
	 * getServerAddress()
	 */
	public String getServerAddress() {
		return mAddress;
	}

	/**
	 * getServerBUILD()
	 */
	public String getServerBUILD() {
		return mBUILD;
	}

	/**
	 * getServerExpirationTimeInDays()
	 */
	public int getServerExpirationTimeInDays() {
		return mLicenseExpirationInDays;
	}

	/**
	 * getServerIsLicensed()
	 */
	public boolean getServerIsLicensed() {
		return mIsLicensed;
	}

	/**
	 * getServerName()
	 */
	public String getServerName() {
		return mServerName;
	}

	/**
	 * getServerUID()
	 */
	public String getServerUID() {
		return mServerUID;
	}

	/**
	 * getServerNotes()
	 */
	public String getServerNotes() {
		return mServerNotes;
	}

	/**
	 * getServerVersion()
	 */
	public String getServerVersion() {
		return Integer.toString(mMajor) + "." + Integer.toString(mMinor) + "."
				+ Integer.toString(mRevision);
	}

	/**
	 * getLogin()
	 */
	public String getLogin() {
		return mUser;
	}

	/**
	 * getPassword()
	 */
	public String getPassword() {
		return mPass;
	}

	/**
	 * isAutoLoggedIn()
	 */
	public boolean isAutoLoggedIn() {
		return mAutoLoggedIn;
	}

	/**
	 * setAutoLoggedIn()
	 */
	public void setAutoLoggedIn(boolean set) {
		mAutoLoggedIn = set;
	}

	/**
	 * getOfflinePath()
	 */
	public String getOfflinePath() {
		// Resolves to <home directory>/<server UID>/Offline Data. It is keyed by UID, so it
		// depends on getServerInfo or the offline constructor having set that UID.
		String path = Preferences.getHomeDirectory() + File.separator
				+ getServerUID();
		path += File.separator + "Offline Data";
		return path;
	}

	/**
	 * getSaveLoginInfo()
	 */
	public boolean getSaveLoginInfo() {
		return mSaveLoginInfo;
	}

	/**
	 * setSaveLoginInfo()
	 */
	public void setSaveLoginInfo(boolean set) {
		mSaveLoginInfo = set;
	}

	/**
	 * run()
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// A listener must be attached before the thread starts, because every outcome is reported
		// through it.
		if (mConnectionListener == null)
			throw new NullPointerException();

		// The offline state is captured once, so a state change during login does not alter which
		// branch is taken.
		boolean isOffline = isOffline();
		boolean ok = false;
		boolean hasServerInfo = false;

		if (isOffline == false) {
			// Send Login info...
			ok = sendLogin();
			if (ok) {
				hasServerInfo = getServerInfo();
			}
		} else {
			// Offline sessions are treated as active and licensed without contacting the server.
			mIsActive = true;
			mIsLicensed = true;
		}

		// When login or server info fails, the thread just ends; nothing further is created or
		// scheduled.
		if (isOffline || (ok && hasServerInfo)) {
			// The handlers are created eagerly. getStock also loads the stock data, from the cache
			// when offline.
			getEquipmentHandler();
			getStock();

			mConnectionListener.connectionEstablished(this);

			if (isOffline) {
				mConnectionListener.connectionIsOnline(this, false);
			} else {
				// Cache revalidation is queued on the executor before polling starts, and its
				// results are not awaited.
				getCache().refresh();

				// Because the delay is fixed, the first poll runs 15 s after this point, and each
				// later poll starts 15 s after the previous one finishes.
				mPollTaskController = Pyro_Manager.executor
						.scheduleWithFixedDelay(new HEADPollRunnable(this),
								PINGINTERVAL, PINGINTERVAL,
								TimeUnit.MILLISECONDS);
			}

		}
	}

	/**
	 * isActive()
	 */
	public boolean isActive() {
		return mIsActive;
	}

	/**
	 * isOffline()
	 */
	public boolean isOffline() {
		return mIsOffline;
	}

	/**
	 * setOffline()
	 */
	private void setOffline(boolean set) {
		// The listener is told on every call, even when the value is unchanged.
		mIsOffline = set;

		if (mConnectionListener != null)
			mConnectionListener.connectionIsOnline(this, set == false);
	}

	/**
	 * getAccountID()
	 */
	public int getAccountID() {
		return mMyAccountID;
	}

	/**
	 * getCache()
	 */
	public Cache getCache() {
		// The second null check inside the lock stops two racing threads from each creating a
		// Cache.
		if (mCache == null) {
			synchronized (this) {
				if (mCache == null)
					mCache = new Cache(this);
			}
		}

		return mCache;
	}

	/**
	 * getConnectionErrorAsJSONObject()
	 */
	public JSONObject getConnectionErrorAsJSONObject(int errorType,
			HttpURLConnection connection) {
		JSONObject jsonErrorObj = null;

		InputStream inputStream = null;

		try {
			// getInputStream throws for error statuses, so the error stream is used as the
			// fallback source of the body.
			try {
				inputStream = connection.getInputStream();
			} catch (Exception e) {
				inputStream = connection.getErrorStream();
			}

			InputStreamReader reader = new InputStreamReader(inputStream,
					"UTF-8");
			// Returns the body's "error" object when there is one. It returns null when the body
			// is valid JSON without that key.
			JSONObject result = new JSONObject(new JSONTokener(reader));
			if (result.has("error"))
				jsonErrorObj = result.getJSONObject("error");
		} catch (JSONException ex) {
			// This exception is caused by the JSONObject ctor.
			// We fail-over here and use this error instead of
			// the error contained in the response.
			jsonErrorObj = new JSONObject();

			// For a body that is not JSON, a synthetic error is built. Its message includes the
			// error type and up to 500 bytes still available on the stream, or "none" when there
			// are none.
			String msg = String
					.format("The server responded with an unknown error of type %d.\n"
							+ "\nResponse Body: ", errorType);
			try {
				int bytesAvail = Math.min(inputStream.available(), 500);
				if (bytesAvail > 0) {
					byte[] b = new byte[bytesAvail];
					inputStream.read(b);
					msg += new String(b, Charset.forName("UTF-8"));
				} else {
					msg = msg + "none";
				}
				jsonErrorObj.put("message", msg);
			} catch (Exception ex2) {
				ex2.printStackTrace(System.err);
			}
		} catch (Exception e) {
			// Any other failure is logged, and the result stays null.
			e.printStackTrace(System.err);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}

		return jsonErrorObj;
	}

	/**
	 * handleErrorResponse()
	 */
	public void handleErrorResponse(int errorType, HttpURLConnection connection) {
		JSONObject jsonErrorObj = getConnectionErrorAsJSONObject(errorType,
				connection);
		String errMsg = null;

		try {
			if (jsonErrorObj != null) {
				// Localizes the message in one of three ways. When "fmt" is a key in ErrorStrings,
				// that pattern is formatted with up to four "args". When the key is unknown,
				// errorUnknownErrorFormat is used with the key and the server's message. When
				// there is no "fmt", the raw "message" is used.
				if (jsonErrorObj.has("fmt")) {
					String key = jsonErrorObj.getString("fmt");
					ResourceBundle bundle = ResourceBundle.getBundle(
							"ErrorStrings", Preferences.getUserLocale());

					if (bundle.containsKey(key)) {
						String pattern = bundle.getString(key);
						if (jsonErrorObj.has("args")
								&& jsonErrorObj.isNull("args") == false) {
							JSONArray array = jsonErrorObj.getJSONArray("args");
							// optString returns "" for missing positions, so a pattern "%s not
							// found" with args ["42"] gives "42 not found"; unused extra arguments
							// are ignored by String.format.
							String arg0 = array.optString(0);
							String arg1 = array.optString(1);
							String arg2 = array.optString(2);
							String arg3 = array.optString(3);
							errMsg = String.format(pattern, arg0, arg1, arg2,
									arg3);
						} else {
							errMsg = pattern;
						}
					} else {
						String pattern = bundle
								.getString("errorUnknownErrorFormat");
						errMsg = String.format(pattern, key,
								jsonErrorObj.getString("message"));
					}
				} else {
					errMsg = jsonErrorObj.getString("message");
				}

				// The listener receives both the raw error object and the final text.
				mConnectionListener.showServerResponse(this, jsonErrorObj,
						errMsg);
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * getEquipmentHandler()
	 */
	public EquipmentHandlerInterface getEquipmentHandler() {
		// Created lazily with the same double-checked lock on this connection as the cache.
		if (mEquipmentHandler == null) {
			synchronized (this) {
				if (mEquipmentHandler == null)
					mEquipmentHandler = new EquipmentStorage(this);
			}
		}

		return mEquipmentHandler;
	}

	/**
	 * getFireworksHandler()
	 */
	public FireworksHandlerInterface getFireworksHandler() {
		// Created lazily under the connection lock; the head poll is one of its users.
		if (mFireworksHandler == null) {
			synchronized (this) {
				if (mFireworksHandler == null)
					mFireworksHandler = new FireworksHandler(this);
			}
		}

		return mFireworksHandler;
	}

	/**
	 * getTaskHandler()
	 */
	public TaskHandlerInterface getTaskHandler() {
		return mTaskHandler;
	}

	/**
	 * getOutstandingTasks()
	 */
	public int getOutstandingTasks() {
		// Counts the tasks the handler holds for this connection.
		return mTaskHandler.size(this);
	}

	/**
	 * getStock()
	 */
	public StockInterface getStock() {
		if (mStock == null) {
			synchronized (this) {
				// The new Stock is filled while the lock is still held, so no caller gets an
				// unloaded stock from here.
				if (mStock == null) {
					mStock = new Stock(this);
					getStock(mStock);
				}
			}
		}

		return mStock;
	}

	/**
	 * getStock()
	 */
	public void getStock(StockInterface stock) {
		// Loads stock categories, classes and effects into the given stock. Categories and classes
		// go into their global registries, while effects are added to the stock passed in.
		TaskInterface taskObj = mTaskHandler.add(null, 0);
		taskObj.setDescription(TaskStrings.getRequestStockString());
		taskObj.setProgress(-1.0);

		String path = "/stock/json";

		try {
			HttpURLConnection connection = null;

			File result = null;

			// Offline, only the cached copy is read, and no request is made.
			if (isOffline()) {
				result = getCache().getDataForResource(path);
			} else {
				// Connecting is deferred so the cached ETag can be sent as If-None-Match.
				connection = createConnection("GET", path, false);
				if (connection == null) {
					mTaskHandler.delete(null, taskObj);
					return;
				}

				String etag = getCache().getETagForResource(path);
				if (etag != null) {
					connection.setRequestProperty("If-None-Match", etag);
				}

				connection.connect();
			}

			// The reply is handled by status. 304 and 500 reuse the cached file, and 200 downloads
			// a new HEAD.json into the cache. Any other status leaves result null, and the method
			// returns after draining.
			if (connection != null && result == null) {
				try {
					int removeConnectionResponseErrorNum = connection
							.getResponseCode();

					System.out.println("HTTP Response: "
							+ removeConnectionResponseErrorNum + " "
							+ connection.getResponseMessage());

					if (removeConnectionResponseErrorNum == HttpURLConnection.HTTP_NOT_MODIFIED) {
						result = getCache().getDataForResource(path);
					} else if (removeConnectionResponseErrorNum == HttpURLConnection.HTTP_OK) {
						System.out.println("Content-Length: "
								+ connection.getContentLength());
						System.out.println("Content-Type: "
								+ connection.getContentType());

						result = getCache().storeDataForResource(path,
								connection, taskObj);
					} else if (removeConnectionResponseErrorNum == HttpURLConnection.HTTP_INTERNAL_ERROR) {
						result = getCache().getDataForResource(path);
					}
				} catch (Exception e) {
					System.err.println("Post connect exception for " + mUser
							+ "@" + mAddress + "!");
					System.err.println("Message: " + e.getMessage());
					e.printStackTrace(System.err);

					cleanupConnection(connection);
					mTaskHandler.delete(null, taskObj);
					return;
				}
			}

			// A null result here means there is no data at all; the finally block still removes
			// the task.
			if (result == null) {
				cleanupConnection(connection);
				return;
			}

			InputStreamReader reader = new InputStreamReader(
					new FileInputStream(result), "UTF-8");
			JSONObject object = new JSONObject(new JSONTokener(reader));
			cleanupConnection(connection);

			JSONObject stockObject = object.getJSONObject("stock");

			// Each category's "bits" string becomes an int and is registered only once. Its name
			// comes from the key "stockCategory" plus bits (for example "stockCategory4"), falling
			// back to the unnamed label.
			JSONArray categories = stockObject.getJSONArray("categories");
			ResourceBundle bundle = ResourceBundle.getBundle("StockStrings",
					Preferences.getUserLocale());
			int len = categories.length();
			for (int i = 0; i < len; i++) {
				JSONObject object2 = categories.getJSONObject(i);
				int bits = Integer.parseInt(object2.getString("bits"));
				if (StockCategory.Storage.getInstance().get(bits) == null) {
					String name;
					try {
						name = bundle.getString("stockCategory" + bits);
					} catch (MissingResourceException e) {
						name = StringConstants.UNNAMEDLC;
					}
					StockCategory.Storage.getInstance().add(name, bits);
				}
			}

			JSONArray classes = stockObject.getJSONArray("classes");

			len = classes.length();

			int classNumber;
			int unNumber;
			int nhmClass;
			int imdgClass;
			String unCodeName = "un"; // <-- This is correct for the parse
										// routine below
			String unDescription = "";
			ResourceBundle unBundle = ResourceBundle.getBundle("UNCodes",
					Preferences.getUserLocale());

			// A class is registered only when its id is not already known. Its UN number is
			// zero-padded to four digits to form the UNCodes key.
			for (int i = 0; i < len; i++) {
				JSONObject object2 = classes.getJSONObject(i);
				classNumber = Integer.parseInt(object2.getString("id"));
				unNumber = Integer.parseInt(object2.getString("un"));
				nhmClass = Integer.parseInt(object2.getString("nhm"));
				imdgClass = Integer.parseInt(object2.getString("imdg"));
				if (StockClass.Storage.getInstance().get(classNumber) == null) {
					try {
						// Padding examples: 336 becomes "un0336", 7 becomes "un0007", and 12345
						// stays "un12345".
						if (unNumber < 1000)
							unCodeName += '0';
						if (unNumber < 100)
							unCodeName += '0';
						if (unNumber < 10)
							unCodeName += '0';

						unCodeName += unNumber;

						unDescription = unBundle.getString(unCodeName);

						// Make sure that the unCodeName is "un" for next pass
						unCodeName = "un";
					} catch (MissingResourceException mre) {
						// No description for this UN number.
						unCodeName = "un";
						// A UN number without a bundle entry is registered with an empty
						// description.
						unDescription = "";
					}

					StockClass.Storage.getInstance().add(classNumber,
							object2.getString("class"), unNumber, nhmClass,
							imdgClass, unDescription);
				}
			}

			JSONArray effects = stockObject.getJSONArray("effects");

			len = effects.length();
			// Every effect in the response is added to the stock passed in.
			for (int i = 0; i < len; ++i) {
				JSONObject object2 = effects.getJSONObject(i);
				StockEffect effect = new StockEffect(object2);
				stock.addEffect(effect);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			mTaskHandler.delete(null, taskObj);
		}
	}

	/**
	 * saveChain()
	 */
	public void saveChain(StockChain chain) {
	}

	/**
	 * sendLogin()
	 */
	private boolean sendLogin() {
		// This task is owned by the connection itself. The other tasks in this class are added
		// with a null owner.
		TaskInterface taskObj = mTaskHandler.add(this, 0);
		taskObj.setDescription(TaskStrings.getLoginString(mAddress));
		taskObj.setProgress(-1.0);
		BufferedWriter writer = null;

		HttpURLConnection connection = null;

		// The login is forced onto HTTPS, so the caller's setting is saved. It is restored right
		// after creating the connection, and again in the catch and the finally.
		boolean oldHTTPS = mHTTPS;

		try {
			// The login is always sent over HTTPS.
			mHTTPS = true;
			// Connecting is deferred so fixed-length streaming mode can be set before the request
			// is sent.
			connection = createConnection("POST", "/login.php", false);
			mHTTPS = oldHTTPS;
			if (connection == null)
				return false;

			connection.setDoOutput(true);

			// The body is a URL-encoded form with user, pass, and pmgr, a fixed client build
			// label.
			String msg = "user=" + URLEncoder.encode(mUser, "UTF-8");
			msg += "&pass=" + URLEncoder.encode(mPass, "UTF-8");
			msg += "&pmgr=" + URLEncoder.encode("10 Nov 2013", "UTF-8");

			// URL-encoded text is pure ASCII, so the default-charset byte count equals the length
			// the UTF-8 writer sends.
			int contentLength = msg.getBytes().length;

			connection.setFixedLengthStreamingMode(contentLength);

			int response = 0;

			try {

				writer = new BufferedWriter(new OutputStreamWriter(connection
						.getOutputStream(), "UTF-8"));
				writer.write(msg);
				writer.flush();

				// Asking for the response code is what completes the request.
				response = connection.getResponseCode();

				// The status decides the outcome. 404 means the address is wrong, and only 302
				// counts as a successful login. Every other status is reported with the
				// login-failed message.
				if (response == 404) {
					String[] vars = { getServerAddress(),
							Integer.toString(response) + " "
									+ connection.getResponseMessage() };
					String errMsg = se.quamedex.util.ui.StringBuilder.build(
							FAILEDTOCONNECTTOSTR, vars);
					mTaskHandler.delete(null, taskObj);
					cleanupConnection(connection);
					mConnectionListener.connectionFailed(this, errMsg);
					return false;
				} else if (response == 302) {
					// OK!
				} else {
					mTaskHandler.delete(null, taskObj);
					cleanupConnection(connection);
					mConnectionListener.connectionFailed(this, FAILEDTOLOGIN);
					return false;
				}
			} catch (IOException ioEx) {
				if (writer != null)
					writer.close();
				cleanupConnection(connection);
				mHTTPS = oldHTTPS;

				String errMsg = "";
				if (ioEx instanceof UnknownHostException)
					errMsg = se.quamedex.util.ui.StringBuilder.build(
							UNRESOLVEDADDRESSSTR, getServerAddress());
				else {
					String[] vars = { getServerAddress(),
							ioEx.getLocalizedMessage() };
					errMsg = se.quamedex.util.ui.StringBuilder.build(
							FAILEDTOCONNECTTOSTR, vars);
				}

				mTaskHandler.delete(null, taskObj);

				mConnectionListener.connectionFailed(this, errMsg);
				return false;
			}

			// The session becomes active only on the 302 path.
			mIsActive = true;
			taskObj.setProgress(1.0);

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			// The finally block closes the writer, drains the connection, removes the task and
			// restores mHTTPS on every exit path, including the early returns.
			if (writer != null)
				try {
					writer.close();
				} catch (Exception e) {
					// ignore
				}
			cleanupConnection(connection);
			mTaskHandler.delete(null, taskObj);
			mHTTPS = oldHTTPS;
		}
	}

	/**
	 * Implementation of HostnameVerifier interface
	 */
	@Override
	public boolean verify(String hostname, SSLSession session) {
		// Delegating to the JVM default verifier keeps standard hostname checking for the server's
		// certificate.
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(
				hostname, session);
	}

	/**
	 * class HEADPollRunnable
	 */
	class HEADPollRunnable implements Runnable {
		/**
		 * This is the same instance as the enclosing connection; the code reaches it both through
		 * mWSC and through WebServerConnection.this.
		 */
		private WebServerConnection mWSC;

		/**
		 * Ctor.
		 */
		protected HEADPollRunnable(WebServerConnection wsc) {
			mWSC = wsc;
		}

		/**
		 * run()
		 */
		@Override
		public void run() {

			HttpURLConnection connection = null;

			try {
				// A null connection means connectivity was lost, and that poll is skipped. Each
				// poll's connect attempt is also what brings an offline session back online.
				connection = mWSC.createConnection("/head/json");

				if (connection == null) {
					return;
				}

				JSONObject object = null;

				try {
					// The timeout is set after createConnection has connected, so it limits only
					// the reading of the response.
					connection.setReadTimeout(2000); // Give up reading
														// after 2 seconds.

					int response = connection.getResponseCode();

					// Only a 200 reply is parsed. Any other status or error leaves object null, so
					// the poll changes nothing.
					if (response == 200) {
						InputStream inputStream = connection.getInputStream();

						InputStreamReader reader = new InputStreamReader(
								inputStream, "UTF-8");
						object = new JSONObject(new JSONTokener(reader));
					}
				} catch (Exception e) {
					// ignore
				} finally {
					mWSC.cleanupConnection(connection);
				}

				// The reply is expected as
				// {"head":{"scripts":{"del":[{"id":…}],"mod":[…]},"stock":{…}}}, and each section
				// is optional.
				if (object != null && object.has("head")) {
					JSONObject headObject = object.getJSONObject("head");

					if (headObject.has("scripts")) {
						JSONObject scripts = headObject
								.getJSONObject("scripts");

						FireworksHandlerInterface fwHandler = mWSC
								.getFireworksHandler();

						// Each "del" entry removes the firework with that id.
						if (scripts.has("del")) {
							JSONArray removes = scripts.getJSONArray("del");

							for (int i = 0; i < removes.length(); ++i) {
								JSONObject fwId = removes.getJSONObject(i);
								fwHandler.remove(fwId.getInt("id"));
							}
						}

						if (scripts.has("mod")) {
							JSONArray modifies = scripts.getJSONArray("mod");

							// An unknown id creates and adds a new Firework. A known one is
							// updated in place, and is moved when its directory changed; the old
							// directory is captured before the update.
							for (int i = 0; i < modifies.length(); ++i) {
								JSONObject firework = modifies
										.getJSONObject(i);
								FireworkInterface fw = fwHandler
										.getFirework(firework.getInt("id"));
								if (fw == null) {
									FireworkInterface add = new Firework(
											firework.getInt("id"), false);
									add.fromJSONObject(firework);
									fwHandler.addFirework(add);
								} else {
									int oldCategory = fw.getDirectory();
									fw.fromJSONObject(firework);
									if (fw.getDirectory() != oldCategory) {
										WebServerConnection.this
												.getFireworksHandler()
												.moveFirework(fw, oldCategory,
														fw.getDirectory());
									}
									// The firework becomes read-only when another account is
									// editing it. For example, editor 7 with own account 3 is
									// read-only, while a missing editor or 0 is editable. With
									// account id -1, any positive editor locks it.
									int editor = firework.has("editor") == false ? 0
											: firework.getInt("editor");
									fw
											.setReadOnly(editor > 0
													&& editor != mWSC
															.getAccountID());
								}
							}
						}

						// The open browser is redrawn once, after all script changes have been
						// applied.
						if (fwHandler.isBrowserVisible()) {
							fwHandler.getBrowser().refresh();
						}
					}

					// Stock changes follow the same delete-then-modify order, keyed by effect id.
					if (headObject.has("stock")) {
						JSONObject stock = headObject.getJSONObject("stock");
						StockInterface stockIF = mWSC.getStock();

						if (stock.has("del")) {
							JSONArray removes = stock.getJSONArray("del");

							for (int i = 0; i < removes.length(); ++i) {
								JSONObject fwId = removes.getJSONObject(i);
								stockIF.removeEffect(fwId.getInt("id"));
							}
						}

						if (stock.has("mod")) {
							JSONArray modifies = stock.getJSONArray("mod");

							for (int i = 0; i < modifies.length(); ++i) {
								JSONObject modified = modifies.getJSONObject(i);
								StockEffect effect = stockIF.getEffect(modified
										.getInt("id"));
								if (effect == null) {
									effect = new StockEffect(modified);
									stockIF.addEffect(effect);
								} else {
									// The existing effect object is kept and updated from a
									// freshly parsed copy.
									StockEffect temp = new StockEffect(modified);
									effect.updateFrom(temp);
								}
							}
						}

						if (stockIF.isBrowserVisible()) {
							stockIF.getView().refresh();
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * class Cache
	 */
	public class Cache {
		/**
		 * Each resource gets its own directory holding HEAD.json (the last server copy), WORK.json
		 * (local edits) and BASE.json (HEAD as it was when local work began). ETags are stored as
		 * empty files named "<etag>.etag" and "<etag>.base.etag".
		 */
		private WebServerConnection mConnection = null;
		/**
		 * Set only by refresh, and only to true.
		 */
		private AtomicBoolean mIsInitialized = new AtomicBoolean(false);
		private ETagFilter mETagFilter = new ETagFilter();
		public static final String ETAG_NONE = "None";

		/**
		 * Ctor.
		 */
		protected Cache(WebServerConnection wsc) {
			mConnection = wsc;
		}

		/**
		 * getConnection()
		 */
		public ServerConnectionInterface getConnection() {
			return mConnection;
		}

		/**
		 * clearCachedDataForResource()
		 */
		public int clearCachedDataForResource(String path) {
			// Returns 0 when there is no directory or it cannot be listed. Otherwise it returns
			// the number of files deleted, for example 3 with the directory removed too, or -1 if
			// any delete failed, in which case the directory is kept.
			String localPath = getPathForResource(path);
			File dir = new File(localPath);

			if (dir.exists() == false)
				return 0;

			File[] children = dir.listFiles();

			int allDeleted = 0;

			if (children != null) {
				allDeleted = children.length;
				for (int i = 0; i < children.length; i++) {
					if (children[i].delete() == false)
						allDeleted = -1;
				}

				if (allDeleted >= 0)
					dir.delete();
			}

			return allDeleted;
		}

		/**
		 * getDataForResource()
		 */
		public File getDataForResource(String path) {
			// Local edits take priority: WORK.json is returned before HEAD.json. The result is
			// null when neither exists or the directory is missing.
			String localPath = getPathForResource(path);
			File dataDirectory = new File(localPath);

			if (dataDirectory.exists() == false)
				return null;

			File dataFile = new File(dataDirectory, "WORK.json");

			if (dataFile.exists())
				return dataFile;

			dataFile = new File(dataDirectory, "HEAD.json");
			if (dataFile.exists())
				return dataFile;

			return null;
		}

		/**
		 * getETagForResource()
		 */
		public String getETagForResource(String path) {
			return getETagForResource(path, false);
		}

		/**
		 * getETagForResource()
		 */
		private String getETagForResource(String path, boolean findBaseTag) {
			String localPath = getPathForResource(path);
			File dataDirectory = new File(localPath);

			String etag = null;
			// The suffix lengths are 10 for ".base.etag" and 5 for ".etag".
			int base = ".base.etag".length();
			int normal = ".etag".length();

			if (dataDirectory.exists()) {
				File[] eTagFiles = dataDirectory.listFiles(mETagFilter);

				if (eTagFiles != null && eTagFiles.length > 0) {
					for (int i = 0; i < eTagFiles.length; ++i) {
						int lenName = eTagFiles[i].getName().length();
						// The ".base.etag" check comes first because such names also end in
						// ".etag". "abc.base.etag" yields "abc" only when findBaseTag is true, and
						// "xyz.etag" yields "xyz".
						if (eTagFiles[i].getName().endsWith(".base.etag")) {
							if (findBaseTag)
								return eTagFiles[i].getName().substring(0,
										lenName - base);
						} else if (eTagFiles[i].getName().endsWith(".etag")) {
							// With several plain tag files, the last one listed wins, and
							// File.listFiles gives no ordering guarantee.
							etag = eTagFiles[i].getName().substring(0,
									lenName - normal);
						}
					}
				}
			}

			return etag;
		}

		/**
		 * getETagForResourceBASE()
		 */
		public String getETagForResourceBASE(String path) {
			return getETagForResource(path, true);
		}

		public String getPathForResource(String path) {
			// For example, "/stock/json" on a slash-separated system maps to <root>/stock/json/.
			// The trailing separator lets callers append file names directly.
			String localPath = getRoot() + convertWebPathToLocalSubPath(path);

			if (localPath.endsWith(File.separator) == false)
				localPath = localPath + File.separator;

			return localPath;
		}

		/**
		 * hasConflictingModificationsForResource()
		 */
		public boolean hasConflictingModificationsForResource(String path) {
			// Reports a conflict only when both BASE.json and HEAD.json exist and either their
			// sizes or their base and current ETags differ. A missing file or tag gives false.
			String localPath = getPathForResource(path);
			File dataDirectory = new File(localPath);

			File baseFile = new File(dataDirectory, "BASE.json");
			File headFile = new File(dataDirectory, "HEAD.json");

			if (baseFile.exists() == false || headFile.exists() == false)
				return false;

			if (baseFile.length() != headFile.length())
				return true;

			String baseTag = getETagForResourceBASE(path);
			String curTag = getETagForResource(path);

			if (baseTag != null && curTag != null)
				return baseTag.compareTo(curTag) != 0;

			return false;
		}

		/**
		 * isLocallyModified()
		 */
		public boolean isLocallyModified(String path) {
			String localPath = getPathForResource(path);
			File dataDirectory = new File(localPath);

			File wrkFile = new File(dataDirectory, "WORK.json");

			return wrkFile.exists();
		}

		/**
		 * convertWebPathToLocalSubPath()
		 */
		private String convertWebPathToLocalSubPath(String path) {
			// On backslash systems, "/stock/json" becomes "\stock\json". The replacement "\\\\" is
			// a regex replacement that inserts one backslash.
			if (File.separator.compareTo("/") != 0)
				path = path.replaceAll("/", "\\\\");

			return path;
		}

		/**
		 * storeDataForResource()
		 */
		public boolean storeDataForResource(String path, String data,
				String headEtag) throws IOException {
			// A non-null headEtag stores a new server copy: it writes HEAD.json, replaces the tag
			// file, and discards BASE, WORK and the base tag. A null headEtag stores local work in
			// WORK.json instead.
			String localPath = getPathForResource(path);
			File dataDirectory = new File(localPath);

			if (dataDirectory.exists() == false) {
				dataDirectory.mkdirs();
			}

			if (headEtag != null) {
				// Delete the stored etag when we store a new HEAD.
				String etag = getETagForResource(path);
				if (etag != null) {
					(new File(dataDirectory, (etag + ".etag"))).delete();
				}
			}

			String dataFileName = headEtag != null ? "HEAD.json" : "WORK.json";
			File dataFile = new File(dataDirectory, dataFileName);

			// The stream is opened before the try block, so a failure to open propagates as
			// IOException; the finally closes the writer once writing was attempted.
			FileOutputStream fos = new FileOutputStream(dataFile);
			OutputStreamWriter writer = new OutputStreamWriter(fos, "UTF-8");
			try {
				writer.write(data);
			} catch (Exception e) {
				throw new RuntimeException(e);
			} finally {
				writer.flush();
				writer.close();
			}

			if (headEtag != null) {
				(new File(dataDirectory, (headEtag + ".etag"))).createNewFile();
				File baseFile = new File(dataDirectory, "BASE.json");
				File workFile = new File(dataDirectory, "WORK.json");
				if (baseFile.exists())
					baseFile.delete();
				if (workFile.exists())
					workFile.delete();

				String etag = getETagForResourceBASE(path);
				if (etag != null) {
					(new File(dataDirectory, (etag + ".base.etag"))).delete();
				}
			} else {
				File headFile = new File(dataDirectory, "HEAD.json");
				File baseFile = new File(dataDirectory, "BASE.json");
				FileInputStream fis = null;
				fos = null;
				// The copy is made only when BASE.json is absent. Repeated WORK saves therefore
				// keep BASE equal to HEAD as it was when local work started.
				if (baseFile.exists() == false && headFile.exists()) {
					// Keep a copy of HEAD as the BASE of the local work.
					try {
						fis = new FileInputStream(headFile);
						fos = new FileOutputStream(baseFile);
						long size = fis.available();
						fis.getChannel().transferTo(0, size, fos.getChannel());
						fos.flush();
					} catch (Exception e) {
					} finally {
						if (fos != null)
							try {
								fos.close();
							} catch (Exception e1) {
							}
						if (fis != null)
							try {
								fis.close();
							} catch (Exception e1) {
							}
					}
				}

				// The current HEAD's ETag is recorded as the base tag. createNewFile leaves an
				// existing marker untouched.
				String etag = getETagForResource(path);
				if (etag != null) {
					(new File(dataDirectory, (etag + ".base.etag")))
							.createNewFile();
				}
			}

			// Every completed path returns true; failures surface as exceptions.
			return true;
		}

		/**
		 * storeDataForResource()
		 */
		public File storeDataForResource(String resourcePath,
				HttpURLConnection connection, TaskInterface taskObj)
				throws IOException {
			// Downloads the response body into HEAD.json and records its ETag; WORK.json and
			// BASE.json are left as they are. Without an ETag header it throws before anything is
			// written.
			String eTag = connection.getHeaderField("ETag");

			if (eTag == null) {
				throw new UnsupportedOperationException(
						"Cache.storeDataForResource requires the server to provide an "
								+ "ETag for the resource!");
			}

			final int BUF_SIZE = 4096;
			byte buf[] = new byte[BUF_SIZE];

			String localPath = getPathForResource(resourcePath);

			File dataDirectory = new File(localPath);

			if (dataDirectory.exists() == false) {
				dataDirectory.mkdirs();
			}

			// The temp file is created in the target directory, so the rename to HEAD.json stays
			// on the same file system.
			File tempFile = File.createTempFile("pmdl", ".tmp", dataDirectory);
			FileOutputStream fos = new FileOutputStream(tempFile);

			taskObj.setProgress(0.0);

			long transfer = 0;

			taskObj.transferStarted();

			InputStream is = connection.getInputStream();
			int maxread, transfered = 0;

			// The first read happens before the Content-Length check. A missing length, reported
			// as -1, then aborts the download.
			maxread = is.read(buf);

			int contentLength = connection.getContentLength();
			transfer = contentLength;

			if (transfer <= 0) {
				throw new UnsupportedOperationException(
						"Cache.storeDataForResource requires the server to "
								+ "provide a Content-Length for the resource!");
			}

			while (maxread > 0) {
				transfered += maxread;

				taskObj.transferedAmount(transfered);
				fos.write(buf, 0, maxread);
				// Progress is the fraction of bytes received, so 2048 of 8192 gives 0.25. The loop
				// stops at the exact length or at end of stream.
				taskObj.setProgress((transfered * 1.0) / transfer);

				if (transfer == transfered)
					break;

				maxread = is.read(buf);
				if (maxread < 0)
					break;
			}
			taskObj.setProgress(1.0);
			taskObj.transferComplete();
			fos.flush();
			fos.close();

			File target = new File(dataDirectory, "HEAD.json");

			// The old HEAD.json is removed first, because File.renameTo may fail when the target
			// exists on some platforms.
			if (target.exists())
				target.delete();

			if (tempFile.renameTo(target) == false) {
				// The rename failed, so copy the data instead.

				fos = new FileOutputStream(target);
				FileInputStream fis = new FileInputStream(tempFile);

				long fileTransfered = 0;

				do {
					// The fallback copy repeats transferTo until the Content-Length bytes have
					// been copied.
					fileTransfered += fis.getChannel().transferTo(
							fileTransfered, tempFile.length() - fileTransfered,
							fos.getChannel());
				} while (fileTransfered < transfer);

				fos.flush();
				fos.close();
				fis.close();
				tempFile.delete();
			}

			String oldETag = getETagForResource(resourcePath);

			File oldTagFile = null;
			if (oldETag != null) {
				oldTagFile = new File(dataDirectory, oldETag + ".etag");
			}

			File newTagFile = new File(dataDirectory, (eTag + ".etag"));

			// The old tag file is replaced by one named after the new ETag, keeping a single plain
			// tag per resource.
			if (oldTagFile != null)
				oldTagFile.delete();
			newTagFile.createNewFile();

			return target;
		}

		/**
		 * refresh()
		 */
		private void refresh() {
			String rootPath = getRoot();
			File rootDir = new File(rootPath);
			File scriptsRootDir = new File(rootPath, "scripts");
			File stockRootDir = new File(rootPath, "stock");

			// A missing cache root is created along with its scripts and stock folders, and the
			// method returns before the initialized flag is set.
			if (rootDir.exists() == false) {
				rootDir.mkdirs();
				scriptsRootDir.mkdirs();
				stockRootDir.mkdirs();
				return;
			} else {
				String[] scriptSubDirs = scriptsRootDir.list();
				String[] stockSubDirs = stockRootDir.list();

				int scriptSubLen = (scriptSubDirs != null) ? scriptSubDirs.length
						: 0;
				int stockSubLen = (stockSubDirs != null) ? stockSubDirs.length
						: 0;

				if (scriptSubLen > 0 || stockSubLen > 0) {
					ArrayList<Callable<Integer>> runnables = new ArrayList<Callable<Integer>>(
							scriptSubLen + stockSubLen);

					// Each subdirectory other than "json" gets a validator for
					// "<kind>/<name>/json". For example, stock/12 is validated as the web path
					// /stock/12/json.
					if (scriptSubDirs != null && scriptSubDirs.length > 0) {
						for (int i = 0; i < scriptSubLen; ++i) {
							if (scriptSubDirs[i].compareTo("json") != 0) {
								ResourceValidator validator = new ResourceValidator(
										this, "scripts" + File.separator
												+ scriptSubDirs[i]
												+ File.separator + "json");
								runnables.add(validator);
							}
						}
					}

					if (stockSubDirs != null && stockSubDirs.length > 0) {
						for (int i = 0; i < stockSubLen; ++i) {
							if (stockSubDirs[i].compareTo("json") != 0) {
								ResourceValidator validator = new ResourceValidator(
										this, "stock" + File.separator
												+ stockSubDirs[i]
												+ File.separator + "json");
								runnables.add(validator);
							}
						}
					}

					// The validators run on the shared executor, and refresh does not wait for
					// their results.
					for (int i = 0; i < runnables.size(); ++i) {
						Pyro_Manager.executor.submit(runnables.get(i));
					}
				}
			}

			setInitialized(true);
		}

		/**
		 * isInitialized()
		 */
		public boolean isInitialized() {
			return mIsInitialized.get();
		}

		/**
		 * setInitialized()
		 */
		private void setInitialized(boolean set) {
			// Passing false is ignored, so once set the flag cannot be cleared.
			if (set) {
				mIsInitialized.set(set);
			}
		}

		/**
		 * getRoot()
		 */
		public String getRoot() {
			// Resolves to <home directory>/<server UID>/Cache, next to the offline-data folder.
			String localPath = Preferences.getHomeDirectory()
					+ File.separator + mConnection.getServerUID();
			localPath = localPath + File.separator + "Cache";

			return localPath;
		}

		/**
		 * class ResourceValidator
		 */
		class ResourceValidator implements Callable<Integer> {
			private Cache cache;
			private String path;

			/**
			 * Ctor.
			 */
			protected ResourceValidator(Cache cache, String resourcePath) {
				this.cache = cache;
				path = resourcePath;
			}

			public Integer call() throws Exception { // Called from
														// threadpool

				String rootPath = cache.getRoot();
				// The cache path is turned back into a web path with forward slashes and a leading
				// "/".
				String dataDirectoryPath = rootPath + File.separator + path;
				String webPath = path;

				if (File.separator.compareTo("/") != 0)
					webPath = webPath.replaceAll("\\\\", "/");

				webPath = "/" + webPath;

				TaskHandlerInterface handler = cache.getConnection()
						.getTaskHandler();
				TaskInterface taskObj = handler.add(this, 0);
				taskObj
						.setDescription("Validating resource: "
								+ webPath);
				taskObj.setProgress(-1.0);

				File dataDirectory = new File(dataDirectoryPath);
				File[] eTagFiles = dataDirectory.listFiles();

				File headFile = null;
				File workFile = null;
				File baseFile = null;
				File tagFile = null;
				String eTag = null;

				// Files are classified by name prefix: HEAD, WORK and BASE. The remaining ".etag"
				// file provides the ETag for the conditional request.
				if (eTagFiles != null) {
					for (int i = 0; i < eTagFiles.length; ++i) {
						String fileName = eTagFiles[i].getName();

						if (fileName.startsWith("HEAD"))
							headFile = eTagFiles[i];
						else if (fileName.startsWith("WORK"))
							workFile = eTagFiles[i];
						else if (fileName.startsWith("BASE"))
							baseFile = eTagFiles[i];
						else if (fileName.endsWith(".etag")) {
							tagFile = eTagFiles[i];
							eTag = fileName.substring(0, fileName.length()
									- ".etag".length());
						}
					}
				}

				InputStream inputStream = null;

				// Validators use the outer connection's createConnection, so they return null and
				// do nothing while the server is unreachable.
				HttpURLConnection connection = createConnection("GET", webPath,
						false);

				if (connection == null)
					return null;

				if (eTag != null) {
					connection.setRequestProperty("If-None-Match", eTag);
				}

				connection.connect();

				int response = 0;

				try {
					response = connection.getResponseCode();
				} catch (Exception e) {
					System.err.println("Post connect exception for " + mUser
							+ "@" + mAddress + "!");
					System.err.println("Message: " + e.getMessage());
					e.printStackTrace(System.err);

					cleanupConnection(connection);
					handler.delete(null, taskObj);

					return null;
				}

				System.out.println("HTTP Response: " + response + " "
						+ connection.getResponseMessage());

				try {

					// A 304 keeps the cached copy, and a 200 replaces HEAD.json through
					// storeDataForResource. Other statuses change nothing.
					if (response == HttpURLConnection.HTTP_NOT_MODIFIED) {
						// OK!
					} else if (response == HttpURLConnection.HTTP_OK) {

						System.out.println("Content-Length: "
								+ connection.getContentLength());
						System.out.println("Content-Type: "
								+ connection.getContentType());

						cache.storeDataForResource(webPath, connection,
								taskObj);
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				} finally {
					cleanupConnection(connection);
					handler.delete(null, taskObj);
				}

				// The Integer result carries no information; it is null on every path.
				return null;
			}
		}

		/**
		 * class ETagFilter
		 */
		class ETagFilter implements FilenameFilter {
			@Override
			public boolean accept(File dir, String name) {
				// Base tag files also end in ".etag", so this filter lists them too.
				return name != null && name.endsWith(".etag");
			}
		}
	}

	/**
	 * class MyCookieHandler
	 */
	class MyCookieHandler extends CookieHandler {

		/**
		 * Maps each host name to the raw cookie strings from its latest response that set cookies.
		 * The whole list is replaced on each such response.
		 */
		private HashMap<String, List<String>> mCookies;

		/**
		 * Ctor.
		 */
		protected MyCookieHandler() {
			super();

			mCookies = new HashMap<String, List<String>>();
		}

		/**
		 * get()
		 */
		@Override
		public Map<String, List<String>> get(URI uri,
				Map<String, List<String>> requestHeaders) throws IOException {
			System.out.println("MyCookieHandler.get. URI = " + uri.toString()
					+ ":");
			System.out.println("\tMap: " + requestHeaders.toString());

			// A "Cookie" entry is added only when cookies are stored for the host; otherwise an
			// empty map is returned.
			Map<String, List<String>> result = new HashMap<String, List<String>>();
			List<String> cookies = retrieveCookies(uri, requestHeaders);
			if (cookies != null) {
				System.out.println("Adding cookie data: " + cookies.size()
						+ " cookie(s)");
				result.put("Cookie", cookies);
			}

			return Collections.unmodifiableMap(result);
		}

		/**
		 * put()
		 */
		@Override
		public void put(URI uri, Map<String, List<String>> responseHeaders)
				throws IOException {
			System.out.println("MyCookieHandler.put. URI = " + uri.toString()
					+ ":");
			System.out.println("\tMap: " + responseHeaders.keySet().toString());

			// Set-Cookie2 takes precedence over Set-Cookie. Responses without either leave the
			// stored cookies unchanged.
			List<String> allValues = responseHeaders.get("Set-Cookie2");
			if (allValues == null) {
				allValues = responseHeaders.get("Set-Cookie");
			}
			if (allValues != null) {
				storeCookies(uri, allValues);
			}
		}

		/**
		 * getKeyFromURI()
		 */
		private String getKeyFromURI(URI uri) {
			// Cookies are stored per host.
			String key = uri.getHost();
			// Scheme, port and path are not part of the key, so two servers on the same host but
			// different ports share one cookie list.
			System.out.println("URI Key: " + key);
			return key;
		}

		/**
		 * retrieveCookies()
		 */
		private List<String> retrieveCookies(URI uri,
				Map<String, List<String>> requestHeaders) {
			String key = getKeyFromURI(uri);

			List<String> cookies = mCookies.get(key);

			if (cookies == null)
				return null;

			return Collections.unmodifiableList(cookies);
		}

		/**
		 * storeCookies()
		 */
		private void storeCookies(URI uri, List<String> cookies) {
			String key = getKeyFromURI(uri);
			// The list is copied, so later changes to the header list do not reach the store.
			mCookies.put(key, new ArrayList<String>(cookies));
		}
	}
}// end of class WebServerConnection
