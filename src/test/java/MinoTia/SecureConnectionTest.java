package MinoTia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import ingestion.IngestionServiceStub;

/**
 * HTTPS with and without a trust store, and a proxy that asks for its own credentials (jobs 3 and 4).
 */
public class SecureConnectionTest {
	/**
	 * The stand-in's self-signed keystore for localhost
	 */
	private static final String KEYSTORE = new File("stubs/localhost.p12").getAbsolutePath();

	@TempDir
	Path dir;

	/** Job 3: the certificate is trusted through the trust store settings, refused when no store has it or no store is set. */
	@Test
	public void trustsServiceCertificateThroughTrustStore(@TempDir Path data) throws Exception {
		IngestionServiceStub stub = new IngestionServiceStub(0, data.toFile(), "admin", "admin", KEYSTORE, "ingestion");
		stub.start();
		try {
			IngestionHttpClient trusted = IngestionHttpClientTest.client(dir, stub.getPort(), "protocol=https", "truststore=" + KEYSTORE, "trustpassword=ingestion");
			assertNotNull(trusted.getJobs());
			trusted.terminate_client();

			String cacerts = System.getProperty("java.home") + "/lib/security/cacerts";
			IngestionHttpClient untrusted = IngestionHttpClientTest.client(dir, stub.getPort(), "protocol=https", "truststore=" + cacerts, "trustpassword=changeit");
			assertNull(untrusted.getJobs());
			untrusted.terminate_client();

			IngestionHttpClient selfSigned = IngestionHttpClientTest.client(dir, stub.getPort(), "protocol=https");
			assertNull(selfSigned.getJobs());
			selfSigned.terminate_client();
		} finally {
			stub.stop();
		}
	}

	/** Job 4: the proxy's Basic challenge is answered with proxyuser and proxypassword. */
	@Test
	public void answersProxyChallengeWithProxyCredentials() throws Exception {
		String expected = "Basic " + Base64.getEncoder().encodeToString("puser:ppass".getBytes(StandardCharsets.UTF_8));
		HttpServer proxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		proxy.createContext("/", exchange -> {
			boolean allowed = expected.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"));
			if (!allowed)
				exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"ProxyRealm\"");
			byte[] body = (allowed ? "[]" : "").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(allowed ? 200 : 407, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		proxy.start();
		try {
			IngestionHttpClient client = IngestionHttpClientTest.client(dir, 9, "proxyhost=localhost", "proxyport=" + proxy.getAddress().getPort(),
					"proxyprotocol=http", "proxyuser=puser", "proxypassword=ppass");
			assertEquals(0, client.getJobs().length);
			client.terminate_client();
		} finally {
			proxy.stop(0);
		}
	}
}
