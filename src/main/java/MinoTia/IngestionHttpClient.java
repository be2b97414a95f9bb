package MinoTia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST API interface for Densify Ingestion Manager Service.
 * 
 * NOTE: this code uses Apache HTTP Component Client.
 * 
 */
public class IngestionHttpClient {
	/**
	 * Release level
	 */
	public static final String version = "IngestionHttpClient v1.2.9b";
	/**
	 * Temporary response data store for {@link #getHTTPResponse()}
	 */
	private HttpResponse httpResponse = null;
	/**
	 * Temporary response data store for {@link #getHTTPData()}
	 */
	private String httpData = null;
	/**
	 * Size of buffer to use when downloading files
	 */
	private static final int BUFFER_SIZE = 4096;
	/**
	 * Max log file size
	 */
	public static final int maxLogFileSize = 2048000;
	/**
	 * Max number of log files
	 */
	public static final int maxLogFileCount = 5;

	/**
	 * Set once the client has been configured successfully; cleared on major failures.
	 */
	public boolean isValid = false;
	/**
	 * Quit override flag: if set, a fatal error does not exit the program
	 */
	public boolean quitOverride = false;
	/**
	 * JSON parser instance: converts JSON responses into Java objects.
	 */
	private IngestionJSONParser ingestionJSONParser = new IngestionJSONParser();
	/**
	 * Log file handler
	 */
	private Handler fileHandler = null;
	/**
	 * Simple format - no XML on log files
	 */
	private Formatter simpleFormatter = null;
	/**
	 * Collects log file entries
	 */
	private String logString = "";
	/**
	 * SSL context used by the HTTP client
	 */
	private SSLContext sslcontext = null;
	/**
	 * The main conduit to HTTPs communication
	 */
	private CloseableHttpClient httpclient = null;
	/**
	 * Logging device for all classes
	 */
	public static final Logger log = Logger.getLogger(IngestionHttpClient.class.getName());
	/**
	 * Target of communication
	 */
	private HttpHost target = null;
	/**
	 * Host component of server
	 */
	private String host = "";
	/**
	 * Protocol component of destination host
	 */
	private String protocol = "";
	/**
	 * Command set prefix
	 */
	private String endpoint = "";
	/**
	 * Authorized user (default admin)
	 */
	private String user = "";
	/**
	 * Authentication password (default admin)
	 */
	private String password = "";
	/**
	 * Port component of destination server
	 */
	private int port = 0;
	/**
	 * Proxy host (optional)
	 */
	private String proxyHost = null;
	/**
	 * Proxy port (if needed)
	 */
	private int proxyPort = 0;
	/**
	 * Proxy user (if needed)
	 */
	private String proxyUser = null;
	/**
	 * Proxy password (if needed)
	 */
	private String proxyPswd = null;
	/**
	 * Proxy protocol: http or https
	 */
	private String proxyProtocol = "http";
	/**
	 * String holding proxy port (used internally only)
	 */
	private String proxyport_S = null;
	/**
	 * Proxy authentication scheme (used internally only)
	 */
	private String proxyAuth = null;
	/**
	 * Proxy server name: used for NTLM proxies only
	 */
	private String proxyServer = null;
	/**
	 * Proxy domain name: where the proxy working
	 */
	private String proxyDomain = null;
	/**
	 * Absolute or relative path to source files. Default: "source".
	 */
	public String sourceDirectory = null;
	/**
	 * Name of the zip file to transfer
	 */
	public String zipName = null;
	/**
	 * If supplied, prefix for each uploaded file name
	 */
	public String filePrefix = null;
	/**
	 * Run before job control
	 */
	public String runCommand = null;
	/**
	 * Any arguments for the run before command
	 */
	public String commandArgs = null;
	/**
	 * If supplied, name of trusted store certificate
	 */
	public String trustedStoreName = null;
	/**
	 * If supplied, trusted store password
	 */
	public String trustedStorePassword = null;
	/**
	 * Only zip files are sent
	 */
	public boolean sendZipOnly = true;
	/**
	 * If true, uploaded files are renamed to include timestamps
	 */
	public boolean addTimeStamp = false;
	/**
	 * If true, quit at first sensed failure
	 */
	public boolean quitOnFail = false;
	/**
	 * Encrypted password, for host
	 */
	private String epassword = null;
	/**
	 * Encrypted password, for proxy
	 */
	private String eproxypassword = null;
	/**
	 * Local copy of port string
	 */
	public String port_S = "";
	/**
	 * Debug dial
	 */
	public boolean debugFlag = false;
	/**
	 * Internal debug dial
	 */
	public boolean internalDebug = false;
	/**
	 * Apply V2 naming standards
	 */
	public boolean useV2 = false;
	/**
	 * Properties holder
	 */
	public Properties prop = null;
	/**
	 * Sleep time (seconds, between results information retrieval)
	 */
	public Long sleep_time = new Long(60);
	/**
	 * API version indicator
	 */
	protected String APIVersion = "";
	/**
	 * Tail count for log messages
	 */
	public Long tailValue = new Long(10);

	/**
	 * Access method for {@link #httpResponse}
	 * @return httpResponse - the response from the server, or null
	 */
	public HttpResponse getHTTPResponse() {
		return httpResponse;
	}
	/**
	 * Access method for {@link #httpData}
	 * @return httpData - the data read from the server, or null
	 */
	public String getHTTPData() {
		return httpData;
	}

	/**
	 * Read the configuration and credentials file (config.cfg) from the working directory.
	 * @return true if successful, false if errors occurred (logged)
	 */
	public boolean	Load_Properties(String workingDir) {

		if (workingDir != null) {
			if (!workingDir.endsWith("/"))
				workingDir += "/";
		} else
			workingDir = "./";

		try {
            // This block configure the logger with handler and formatter.
			// In this case, use the default processing directory for log file location.
            fileHandler = new FileHandler(workingDir + "DensifyCallLog.log", maxLogFileSize, maxLogFileCount, true);
            log.addHandler(fileHandler);
            fileHandler.setLevel(Level.ALL);
            log.setLevel(Level.ALL);

            simpleFormatter = new SimpleFormatter();

        } catch (IOException e) {
            log.log(Level.SEVERE, "Error occurred in FileHandler: " + e.getMessage() + "; check your path!");
            return false;
        }

        fileHandler.setFormatter(simpleFormatter);

		// Load configuration parameter set
	    try {
			 System.setProperty("file.encoding", "UTF-8");

			 // We must have a configuration file.
			 FileInputStream fis = new FileInputStream(workingDir+Utils.ConfigFileName);
			 prop.load(fis);

			 // Debug flag
			 debugFlag = prop.getProperty("debug", "false").trim().toLowerCase().equals("true");
			 internalDebug = prop.getProperty("internal", "false").trim().toLowerCase().equals("true");

			 // Zip flag - only Zip files or all files of whatever type sent? Default is false
			 sendZipOnly = prop.getProperty("zip", "false").trim().toLowerCase().equals("true");

			 // Add time to name?
			 addTimeStamp = prop.getProperty("stamp", "false").trim().toLowerCase().equals("true");

			 // Check for quit on fail
			 quitOnFail = prop.getProperty("quitonfail", "false").trim().toLowerCase().equals("true");

			 // If the use of api v2 is specified, apply it on all methods
			 useV2 = prop.getProperty("v2", "false").trim().toLowerCase().equals("true");

			 // Read the command to run at start and its arguments - when supplied.
			 // BE AWARE: this capability should be used with great care.
			 runCommand = prop.getProperty("command", "");
			 Utils.check_argument(runCommand, "Command to run at start (command)");
			 commandArgs = prop.getProperty("args", "");
			 Utils.check_argument(commandArgs, "arguments for command (args)");

			 // Proxy details
			 proxyHost = prop.getProperty("proxyhost", "");
			 Utils.check_argument(proxyHost, "Proxy host name (proxyhost)");
			 proxyProtocol = prop.getProperty("proxyprotocol", "https");
			 Utils.check_argument(proxyProtocol, "Proxy protocol (proxyprotocol)");
			 proxyport_S = prop.getProperty("proxyport", "443");
			 Utils.check_argument(proxyport_S, "Proxy port (proxyport)");
			 proxyPort = Integer.parseInt(proxyport_S);
			 proxyUser = prop.getProperty("proxyuser", "");
			 Utils.check_argument(proxyUser, "Proxy username (proxyuser)");
			 proxyPswd = prop.getProperty("proxypassword", "").trim();
			 Utils.check_argument(proxyPswd, "Proxy password (proxypassword)");

			// The following configuration elements are for NTLM proxies ONLY
			proxyAuth = prop.getProperty("proxyauth", "Basic");
			Utils.check_argument(proxyAuth, "Proxy authentication (proxyauth)");
			proxyServer = prop.getProperty("proxyserver", "");
			Utils.check_argument(proxyServer, "Proxy server (proxyserver)");
			proxyDomain = prop.getProperty("proxydomain", "");
			Utils.check_argument(proxyDomain, "Proxy domain (proxydomain)");

			// Get endpoint
			endpoint = prop.getProperty("endpoint", "/CIRBA/api/v2/");	// Default endpoint
			Utils.check_argument(endpoint, "API endpoint (endpoint)");

			// Get user
			user = prop.getProperty("user", "admin");
			Utils.check_argument(user, "API admin (user)");

			// Get password
			password = prop.getProperty("password", "admin").trim();
			Utils.check_argument(password, "API password (password)");

			// Get host name
			host = prop.getProperty("host", "localhost");
			Utils.check_argument(host, "Densify Host Name (host)");

			// Get protocol (http or https).
			protocol = prop.getProperty("protocol", "https");
			Utils.check_argument(protocol, "Protocol (protocol)");

			// Get port (integer value NNN)
			port_S = prop.getProperty("port", "443");
			Utils.check_argument(port_S, "Densify Port (port)");
			port = Integer.parseInt(port_S);

			// Get external file sleep_time (seconds) -- between 10 seconds and one hour
			String temp = prop.getProperty("c_sleep", "60");	// Default sleep time
			sleep_time = Utils.check_range_L(Utils.check_argument(temp, "Sleep Time (c_sleep)"), 10L, 3600L);

			// Get tail count
			temp = prop.getProperty("tail", "10");	// Default tail count
			tailValue = Utils.check_range_L(Utils.check_argument(temp, "Tail value (tail)"), 1L, 1000L);

			// Get encrypted password
			epassword = prop.getProperty("epassword", "").trim();
			Utils.check_argument(epassword, "Encrypted ServiceNow password (epassword)");

			// Get encrypted proxy password
			eproxypassword = prop.getProperty("eproxypassword", "").trim();
			Utils.check_argument(eproxypassword, "Encrypted Proxy password (eproxypassword)");

			// Get directory path
			sourceDirectory = prop.getProperty("source", "source");
			Utils.check_argument(sourceDirectory, "Source Directory (source)");

			// Get zipFile to assign
			zipName = prop.getProperty("zipname", "__TRANSFER__");
			Utils.check_argument(zipName, "zipFile name (zipname)");

			// The file prefix may also be considered, to distinguish files or to
			// have the logic in ingestion code switch behaviour deped on a name part
			filePrefix = prop.getProperty("prefix", "");
			Utils.check_argument(filePrefix, "file prefix (prefix)");

			// Get the filename of the truststore -- optional
			trustedStoreName = prop.getProperty("truststore", "").trim();
			Utils.check_argument(trustedStoreName, "trust store name (trustfile)");

			// Get the password for the trustore
			trustedStorePassword = prop.getProperty("trustpassword", "changeit").trim();
			Utils.check_argument(trustedStorePassword, "trust store password (trustpassword)");

			// All done!
			fis.close();

			// Now that the propert settings exist, apply debug settings
			if (!debugFlag) {
				log.setUseParentHandlers(false);
				log.setLevel(Level.WARNING);
	    	} else {
				log.setUseParentHandlers(true);
				log.setLevel(Level.ALL);
	    	}

	     } catch (IOException ex) {
	    	 log.log(Level.SEVERE, "Densify configuration: Unable to open configuration file " + workingDir+Utils.ConfigFileName, ex.getMessage());
	    	 return false;
	     }
	     return true;
	}

	/*
	 * Terminate client - tidy up log handler
	 */
	public void terminate_client() {
		if (fileHandler != null) {
			// Close the call log
			fileHandler.flush();
	        for (Handler h : log.getHandlers()) {
	        	h.flush();
	        	h.close();
	        }
	        log.removeHandler(fileHandler);
		}
	}

	/**
	 * Report really bad errors and the stack trace. Bail.
	 * @param e - initial exception
	 */
	public void logAndBail(Exception e) {
		System.out.println("WARN: major failure encountered - "+e.getMessage());
		e.printStackTrace();
		log.log(Level.SEVERE, "Major failure encountered - ", e);
		isValid = false;
	}

	/**
	 * Set up SSL context in order to connect properly.
	 * @param trustfilename - name of trust file
	 * @param trustfilepassword - password for access to trust record
	 * @return ssl context
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public SSLContext setupTrustStore(String trustfilename, String trustfilepassword) throws GeneralSecurityException, IOException {
		SSLContext sslContext = null;
		if ((trustfilename == null) || (trustfilename.length() == 0))
			return null;	// No SSL login required for server

		// Acquire the default trust manager.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore)null);
        X509TrustManager defaultTm = null;
        for (TrustManager tm : tmf.getTrustManagers()) {
			// Acquire X509 trust manager from the default factory
        	if (tm instanceof X509TrustManager) {
        		defaultTm = (X509TrustManager)tm;
        		break;
        	}
        }

		// Load the local trust store.
        FileInputStream myKeys = new FileInputStream(trustfilename);
        KeyStore myTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        myTrustStore.load(myKeys, trustfilepassword.toCharArray());
        myKeys.close();

		// Perform the same operation on the local trusted store.
        tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(myTrustStore);
        X509TrustManager myTm = null;
        for (TrustManager tm :  tmf.getTrustManagers()) {
			// Acquire X509 trust manager from the local factory
        	if (tm instanceof X509TrustManager) {
        		myTm = (X509TrustManager)tm;
        		break;
        	}
        }

        // Use both the default and the local store for security.
        // If the certificate is in local store, use it.
        // If not, use the defaultTm default trusted store file.
        final X509TrustManager finalDefaultTm = defaultTm;
        final X509TrustManager finalMyTm = myTm;
        X509TrustManager customTm = new X509TrustManager() {
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				// Report the default trust store issuers.
                return finalDefaultTm.getAcceptedIssuers();
            }

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    finalMyTm.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    finalDefaultTm.checkServerTrusted(chain, authType);
                }
            }

			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Use default trust store for client certificates.
		        finalDefaultTm.checkClientTrusted(chain, authType);
			}
        };

        // Set the HTTP client context with the composite trust check both default and loaded certificates.
        sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, new TrustManager[] { customTm }, null);

		// Set as default in order to apply.
        SSLContext.setDefault(sslContext);
        return sslContext;
	}

	/**
	 * Construct client instance with parameters from configuration file
	 * @param debugOverride
	 * @param internalOverride
	 * @param workingDir
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws JSONException
	 */
	public IngestionHttpClient(boolean debugOverride, boolean internalOverride, String workingDir) throws KeyManagementException,
			NoSuchAlgorithmException, KeyStoreException, JSONException {

		System.out.println("**** Densify Ingestion Client Framework ("+version+") ****");

		// Start log capture
		logString += "+++++++++++++++++++++++ Execution Start ++++++++++++++++++++++++++++++++++++++++++\n";

		prop = new Properties();

		// Load the properties. Note that this also sets up the log file environment.
		if (!Load_Properties(workingDir))
			return;

		// Was dubug forced?
		if (!debugFlag)
			debugFlag = debugOverride;
		if (!internalDebug)
			internalDebug = internalOverride;

		// All is well and the client has been configured successfully
		isValid = true;

		// Set up encryption and decrypt the Ingestion password if one was supplied in config file.
		try {
			Utils.setEncryption();
		} catch (UnsupportedEncodingException exception) {
			// Report really bad errors and the stack trace. Bail.
			logAndBail(exception);
		} catch (NoSuchPaddingException e1) {
			logAndBail(e1);
		}

		if ((epassword != null) && (epassword.length() != 0))
			try {
				this.password = Utils.decryptString(epassword, internalDebug);
			} catch (InvalidKeyException e) { logAndBail(e);
			} catch (IllegalBlockSizeException e) { logAndBail(e);
			} catch (BadPaddingException e) { logAndBail(e);
			} catch (IOException e) { logAndBail(e);
			}
			// The user name is not encrypted.

		if ((eproxypassword != null) && (eproxypassword.length() != 0))
			try {
				this.proxyPswd = Utils.decryptString(eproxypassword, internalDebug);
			} catch (InvalidKeyException e) { logAndBail(e);
			} catch (IllegalBlockSizeException e) { logAndBail(e);
			} catch (BadPaddingException e) { logAndBail(e);
			} catch (IOException e) { logAndBail(e);
			}
			// The proxy user name is not encrypted.

		if (debugFlag)
			System.out.println("Target parameters are: host="+host+"; port="+port+"; protocol="+protocol);

		target = new HttpHost(host, port, protocol);
		ingestionJSONParser = new IngestionJSONParser();

        // Now that the settings are in place, format up credentials for build of SSL context.
        // If they did not say anything, only go for the standard context.
		if ((debugFlag) || (internalDebug)) {
			System.out.println("Establishing SSL context.");
			System.out.println("\tScanning for trusted store requirement: (" + trustedStoreName + "; " + (trustedStorePassword != null ? "****" : "null") + ")");
		}

		try {
			sslcontext = setupTrustStore(trustedStoreName, trustedStorePassword);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			// Scanner will fail; look for message down the line.
			e.printStackTrace();
		}

		// Checking to see if we have a valid sslcontext.  If we had failed opening the truststore, sslcontext would still be null.
		// We revert to the default context if it is.
		if (sslcontext == null)
		{
			if ((debugFlag) || (internalDebug))
				System.out.println("\tNo specialized security or failed to connect.\r\n\tReverting to default context.");
			sslcontext = SSLContexts.createDefault();
		}

		// Login support is very simple
		CredentialsProvider credsProvider = new BasicCredentialsProvider();
	    credsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, password));
	    if ((proxyAuth != null) && (proxyAuth.equalsIgnoreCase("NTLM")))
	    	credsProvider.setCredentials(new AuthScope(proxyHost, proxyPort, proxyProtocol), new NTCredentials(proxyUser, proxyPswd, proxyServer, proxyDomain));
	    else if ((proxyAuth != null) && (proxyAuth.equalsIgnoreCase("Basic")))
	    	credsProvider.setCredentials(new AuthScope(proxyHost, proxyPort), new UsernamePasswordCredentials(proxyUser, proxyPswd));

	    // Build the SSL factory
	    SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslcontext);

	    // Build the HTTPS client.
	    httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).setSSLSocketFactory(sslsf).build();
	}

	/// Request data store
	/**
	 * Allocated to be reused at each call
	 */
	private HttpRequestBase getRequest = null;
	/**
	 * Allocated to be reused at each call
	 */
	private HttpEntity entity = null;
	/**
	 * Allocated to be reused at each call
	 */
	private Header[] headers;

	/**
	 * Body of the last JSON response
	 */
	private String keepResponse = null;

	/**
	 * Look for input field from previous JSON response
	 */
	public String lookFor(String fieldname) {
		if (keepResponse == null)
			return null;
		JSONObject object = null;
		JSONObject innerObject = null;
		try {
			object = new JSONObject(keepResponse);
			innerObject = (JSONObject)object.get("result");
		} catch (JSONException e) {
			// No JSON
			if (internalDebug)
				System.out.println("lookFor failed (JSONObject creation): "+e.getMessage());
			return null;
		}

		try {
			return innerObject.getString(fieldname);
		} catch (JSONException e) {
			// No field
			if (internalDebug)
				System.out.println("lookFor failed (getting field): "+e.getMessage());
			return null;
		}
	}

	/**
	 * Placeholder; does nothing.
	 * @param resource_tag
	 */
	public void putOperation(String resource_tag) {
	}

	/**
	 * Perform the core client operation
	 * @param setInput - if true, issue setEntity on the aux param for the getRequest (PUT or POST)
	 * @param getRequest
	 * @param parameters
	 * @param expectedReturnCode
	 * @param module_name
	 * @param extraInfo - if not null, the name of the file to save a download to
	 * @param quitIfFatal
	 * @return true if successful, false otherwise
	 */
	public boolean httpCore(boolean setInput, HttpRequestBase getRequest, String parameters, int expectedReturnCode,
							String module_name, String extraInfo, boolean quitIfFatal) {

		int code = -1;
		String responseBody = "";
		httpData = "";

		if ((proxyHost != null) && (proxyHost.length() > 0)) {
			RequestConfig config = RequestConfig.custom()
					.setProxy(new HttpHost(proxyHost, proxyPort, proxyProtocol)).build();

			getRequest.setConfig(config);
			if (internalDebug)
				System.out.println("Submit: Executing request " + getRequest.getRequestLine() + " to " + getRequest.getURI() + " via " + getRequest.getConfig().getProxy());
		}

		// Issue the request -- using the default HTTPs client. Protocol exceptions.
		try {
			if (debugFlag) System.out.println("HttpCore: "+parameters);
			StringEntity input = new StringEntity(parameters, "UTF-8");
			input.setContentType("application/json");
			if (setInput)
				((HttpEntityEnclosingRequestBase)getRequest).setEntity(input);

			if (debugFlag) System.out.println(getRequest.toString());
			if (debugFlag) System.out.println("Sending RQ:  "+target+getRequest.getURI());
			logString += "Sending RQ:  "+target+getRequest.getURI()+" \n";

			// Execute the request and get the response.
			httpResponse = httpclient.execute(target, getRequest);
			entity = httpResponse.getEntity();

			// Report the response
			if (debugFlag) System.out.println("----------------------------------------");
			if (debugFlag) System.out.println(httpResponse.getStatusLine());
			logString += "---------------------------------------- \n";

			// Scan the response headers looking for a file field - if it exists, read the attachment.
			// Use the file name supplied.
			String disposition = null;
			headers = httpResponse.getAllHeaders();
			for (int i = 0; i < headers.length; i++)
			{
				if (headers[i].getName().equalsIgnoreCase("Content-Disposition")) {
					disposition = headers[i].getValue();
					System.out.println("File download: "+disposition);
				}
				if (debugFlag) System.out.println(headers[i]);
				logString += headers[i].toString()+"\n";
			}

			if (debugFlag) System.out.println("----------------------------------------");
			logString += "---------------------------------------- \n";
			// If disposition is set, this is a file attachment.
			if (disposition != null) {
				String fileName = "";
				if (extraInfo != null)
					fileName = extraInfo;
				else {
					int index = disposition.indexOf("filename=");
					if (index > 0) {
					    fileName = disposition.substring(index + 9).replace("\"", "");
					    // Keep only the final name component supplied by the server.
					    fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
					}
				}
				System.out.println("fileName = " + fileName);

				if (entity != null) {
				    System.out.println("Content-length="+entity.getContentLength());
				    System.out.println("Content-type="+entity.getContentType());
				    System.out.println("Is chunked = "+entity.isChunked());
				    String saveFilePath = "." + File.separator + fileName;

				    try (InputStream inputStream = entity.getContent();
				         FileOutputStream outputStream = new FileOutputStream(saveFilePath)) {
				        int bytesRead = -1;
				        byte[] buffer = new byte[BUFFER_SIZE];
				        while ((bytesRead = inputStream.read(buffer)) != -1) {
				            outputStream.write(buffer, 0, bytesRead);
				        }
				    }

				    System.out.println("File downloaded");
				} else
					System.out.println("Null entity when downloading; aborting.");
			} else {
				// Print response body (JSON result) if returned.
				// Each call obtains the entire body; no validation of the body is done here,
				// leaving this task to the calling modules.
				if (entity != null) {
					responseBody = EntityUtils.toString(entity);
					// <<<<<<<<<< THIS is the HTTP RESPONSE (JSON) <<<<<<<<<<<
					if (debugFlag) System.out.println(responseBody);
					logString += responseBody+"\n";
					httpData = responseBody;
					keepResponse = httpData;
					// Dont need to close the stream since EORing it done this in the Util method
				}
				log.log(Level.INFO, logString);
				logString = "\n";
			}

			// Check for success against the return code given
			code = httpResponse.getStatusLine().getStatusCode();
			if (code != expectedReturnCode)
			{
				if ((internalDebug) || (debugFlag))
					System.out.println("Problem '"+httpResponse.getStatusLine().getReasonPhrase()+"' "+module_name+".");
				return false;
			}
		} catch (Exception ex) {
			System.out.println("Fatal error "+module_name+" (Densify server): "+ex.getMessage());
			if (quitIfFatal && !quitOverride) {
				System.exit(5);
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Core operation using PUT method.
	 * @param resource tag the REST call
	 * @param parameters
	 * @param expectedReturnCode
	 * @param module_name
	 * @param extraInfo
	 * @param quitIfFatal
	 * @return - true on success, false otherwise
	 */
	public boolean putOperation(String resource_tag, String parameters, int expectedReturnCode, String module_name,
								String extraInfo, boolean quitIfFatal) {
		try {
			getRequest = new HttpPut(endpoint + resource_tag);
		} catch(Exception ex) {
			System.out.println("Illegal URL: " + resource_tag+" when "+module_name+". Operation failed.");
			return false;
		}
		return httpCore(true, getRequest, parameters, expectedReturnCode, module_name, extraInfo, quitIfFatal);
	}

	/**
	 * Core operation using PATCH method
	 * @param resource tag the REST call
	 * @param parameters
	 * @param expectedReturnCode
	 * @param module_name
	 * @param extraInfo
	 * @param quitIfFatal
	 * @return - true on success, false otherwise
	 */
	public boolean patchOperation(String resource_tag, String parameters, int expectedReturnCode, String module_name,
								  String extraInfo, boolean quitIfFatal) {
		try {
			getRequest = new HttpPatch(endpoint + resource_tag);
		} catch(Exception ex) {
			System.out.println("Illegal URL: " + resource_tag+" when "+module_name+". Operation failed.");
			return false;
		}
		return httpCore(true, getRequest, parameters, expectedReturnCode, module_name, extraInfo, quitIfFatal);
	}

	/**
	 * Core operation using POST method
	 * @param resource tag the REST call
	 * @param parameters
	 * @param expectedReturnCode
	 * @param module_name
	 * @param extraInfo
	 * @param quitIfFatal
	 * @return - true on success, false otherwise
	 */
	public boolean postOperation(String resource_tag, String parameters, int expectedReturnCode, String module_name,
								 String extraInfo, boolean quitIfFatal) {
		try {
			getRequest = new HttpPost(endpoint + resource_tag);
		} catch(Exception ex) {
			System.out.println("Illegal URL: " + resource_tag+" when "+module_name+". Operation failed.");
			return false;
		}
		return httpCore(true, getRequest, parameters, expectedReturnCode, module_name, extraInfo, quitIfFatal);
	}

	/**
	 * Special core operation for multipart
	 * @param ep - broken out execution parameters, which can be null. If non-null,
	 * 				add the execution parameters to the request
	 * @param filename - the file specification for upload
	 * @param resource_tag - the REST call resource identifier
	 * @param parameters
	 * @param expectedReturnCode
	 * @param module_name
	 * @param quitIfFatal
	 * @return - true on success, false otherwise
	 */
	public boolean multipartPostOperation(IngestionTypes.ExecutionParameters ep, String filename, String resource_tag, String parameters, int expectedReturnCode, String module_name, boolean quitIfFatal) {

		if (ep == null)
			getRequest = new HttpPost(endpoint + resource_tag);
		else getRequest = new HttpPost(endpoint + resource_tag+"?execute=true"+(ep.modifier != null ? "&type="+ep.modifier : "")+(ep.time != null ? "&time="+ep.time : ""));
		
		getRequest.setHeader("Expect", "100-continue");

		// Assemble the request, with the zip file as the only content.
		// NOTE: upload a binary body, not a file handle, using just "file" as the property name (argument 1).
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		File f = new File(filename);
		if (!f.exists()) {
			System.out.println("Error: file "+f.getAbsolutePath()+" does not exist.");
			return false;
		}
		String finalname = filePrefix+(addTimeStamp ? Utils.getStamp() : "")+f.getName();
		builder.addBinaryBody("file", f, ContentType.APPLICATION_OCTET_STREAM, finalname);
		HttpEntity multipart = builder.build();
		((HttpPost)getRequest).setEntity(multipart);
		String message = "\nUploading "+f.length()+" byte(s): ["+f.getAbsolutePath()+"]"+" \n\tto ("+finalname+")";
		System.out.println(message);
		log.log(Level.WARNING, message);
		boolean result = httpCore(false, getRequest, parameters, expectedReturnCode, module_name, null, quitIfFatal);
		if (!result && httpResponse != null)
			if (httpResponse.getStatusLine().getStatusCode() == 400) {
				System.out.println("Is file in use?");
				log.log(Level.WARNING, "Is file in use?");
			}
		return result;
	}

	/**
	 * Core operation using DELETE method
	 * @param resource tag the REST call
	 * @param parameters
	 * @param expectedReturnCode
	 * @param module_name
	 * @param extraInfo
	 * @param quitIfFatal
	 * @return - true on success, false otherwise
	 */
	public boolean deleteOperation(String resource_tag, String parameters, int expectedReturnCode, String module_name,
								 String extraInfo, boolean quitIfFatal) {
		try {
			getRequest = new HttpDelete(endpoint + resource_tag);
		} catch(Exception ex) {
			System.out.println("Illegal URL: " + resource_tag+" when "+module_name+". Operation failed.");
			return false;
		}
		return httpCore(false, getRequest, parameters, expectedReturnCode, module_name, extraInfo, quitIfFatal);
	}

	/**
	 * Core operation using GET method
	 * @param resource tag the REST call
	 * @param expectedReturnCode
	 * @param module_name
	 * @param extraInfo
	 * @param quitIfFatal
	 * @return - true on success, false otherwise
	 */
	public boolean getOperation(String resource_tag, int expectedReturnCode, String module_name,
								String extraInfo, boolean quitIfFatal) {
			try {
				getRequest = new HttpGet(endpoint + resource_tag);
			} catch(Exception ex) {
				System.out.println("Illegal URL: " + resource_tag+" when "+module_name+". Operation failed.");
				return false;
			}
			return httpCore(false, getRequest, "{}", expectedReturnCode, module_name, extraInfo, quitIfFatal);
	}

	/**
	 * Execute an ingestion job
	 * @param job_id - the unique id for the job
	 * @return
	 * @throws JSONException 
	 */
	public boolean executeJob(String job_id, /*ignoredForNow*/String execTime) throws JSONException {
		// Issue the initial request.
		if (!postOperation("receive/metrics/jobs/"+job_id+"?execute=true", "", 201, "getting job details", null, true))
			return false;
		return true;
	}

	/**
	 * Gets job details from Densify Ingestion service; returns null if unsuccessful.
	 * @parameter  job_id  Job id
	 * @return Parsed Job details
	 * @throws JSONException
	 */
	public IngestionTypes.IngestionJobDetails getJobDetails(String job_id) throws JSONException {

		if (!getOperation("receive/metrics/jobs/"+(job_id == null ? "" : job_id) +
							"?details=true"+(tailValue != 0 ? "&lines_to_tail_in_logs="+tailValue : ""), 200, "getting job details", null, true))
			return null;
		return ingestionJSONParser.getJobDetails(httpData);
	}

	/**
	 * Gets job summary array from Densify Ingestion service; returns null if unsuccessful.
	 * @return Parsed job summary array
	 * @throws JSONException
	 */
	public IngestionTypes.IngestionJobSummary[] getJobs() throws JSONException {
		if (!getOperation("receive/metrics/jobs/", 200, "getting jobs list", null, true))
			return null;
		return ingestionJSONParser.getJobs(httpData);
	}

	/**
	 * Update parameters in an existing Densify Ingestion Service job from user-provided parameters
	 * @param job - unique job identifier, when required
	 * @param parameters
	 * @return true if successful, false otherwise
	 * @throws JSONException
	 */
	public boolean updateParms(String job, String parameters) throws JSONException {

		if ((debugFlag) || (internalDebug))
			System.out.println("Update parameters for job "+job+" with string: "+parameters);

		// Issue the request.
		if (!putOperation("receive/metrics/jobs/"+job+"/parameters", parameters, 200, "updateParms", null, false))
			return false;
		return true;
	}

	/**
	 * Create a new Densify Ingestion Service job from user-provided parameters
	 * @param parameters
	 * @return create job result
	 * @throws JSONException
	 */
	public IngestionTypes.IngestionJobResult createJob(String parameters) throws JSONException {

		if ((debugFlag) || (internalDebug))
			System.out.println("Job creation with parameter string: "+parameters);

		// Issue the initial request.
		if (!postOperation("receive/metrics/jobs", parameters, 201, "createJob", null, false))
			return null;
		return ingestionJSONParser.getJobResult(httpData);
	}

	/**
	 * Delete the job with the specified id from Densify Ingestion Service;
	 * @param  job   Job id
	 * @param directory indicates one of the valid input target directories - if supplied, delete input file [specify for V1 API]
	 * @return Parsed Delete result
	 * @throws JSONException
	 */
	public IngestionTypes.HTTPStatus deleteJob(String job, String directory) throws JSONException {

		if ((debugFlag) || (internalDebug))
			System.out.println((directory != null ? "Directory d" : "D")+"eletion request for job: "+job+" (directory="+directory+")");

		String temp = null;
		try {
			temp = (directory != null ? "?directory="+ URLEncoder.encode(directory,"UTF-8") : "");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// Issue the initial request.
		if (!deleteOperation("receive/metrics/jobs/"+job+temp, "", 200, "deletejob", null, false))
			return null;
		return ingestionJSONParser.getDeleteResult(httpData);
	}

	/**
	 * Delete the job with the specified id from Densify Ingestion Service;
	 * @param  job   Job id
	 * @param directory indicates one of the valid input target directories - if supplied, delete input file [specify for V2 API]
	 * @return Parsed Delete result
	 * @throws JSONException
	 */
	public IngestionTypes.HTTPStatus deleteJobv2(String job, String directory) throws JSONException {
		if ((debugFlag) || (internalDebug))
			System.out.println((directory != null ? "v2 ::: Directory d" : "D")+"eletion request for job: "+job+" (directory="+directory+")");
		String temp = (directory != null ? "/contents/"+directory : "");
		// Issue the initial request.
		if (!deleteOperation("receive/metrics/jobs/"+job+temp, "", 200, "deletejob", null, false))
			return null;
		return ingestionJSONParser.getDeleteResult(httpData);
	}

	/**
	 * Downloads a job file from the Densify Ingestion Service;
	 * @param  job   Job id
	 * @param  directory Directory category name of the job
	 * @param  filespec Name of file to download - optional
	 * @param  toFile Name of file to create and use for download
	 * @throws JSONException
	 */
	public boolean downloadJob(String job, String directory, String filespec, String toFile) throws JSONException {
		// Issue the initial request.
		String downloadItem = "receive/metrics/jobs/" + job + "/" + directory + "/files";
		if (filespec != null) {
			try {
				downloadItem += "?file=" + URLEncoder.encode(filespec, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				System.out.println("Invalid file specification "+filespec+"["+e.getMessage()+"]; operation ignored.");
				return false;
			}
		}
		if (!getOperation(downloadItem, 200, "downloading file", toFile, true))
			return false;
		return true;
	}
}
