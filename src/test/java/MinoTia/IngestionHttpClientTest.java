package MinoTia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import ingestion.IngestionServiceStub;

/**
 * The client's jobs against the ingestion service stand-in, each client made from a config.cfg
 * written into a temporary working directory (jobs 1, 2 and 5 to 14).
 */
public class IngestionHttpClientTest {
	/**
	 * The service stand-in, started once on a free port
	 */
	private static IngestionServiceStub stub;

	@TempDir
	Path dir;

	@BeforeAll
	public static void startStub(@TempDir Path data) throws Exception {
		stub = new IngestionServiceStub(0, data.toFile(), "admin", "admin", null, null);
		stub.start();
	}

	@AfterAll
	public static void stopStub() {
		stub.stop();
	}

	/**
	 * Write config.cfg for the stand-in, with extra settings, into a working directory and make a client on it.
	 */
	static IngestionHttpClient client(Path workingDir, int port, String... settings) throws Exception {
		String config = "host=localhost\nprotocol=http\nport=" + port + "\nuser=admin\npassword=admin\n" + String.join("\n", settings) + "\n";
		Files.writeString(workingDir.resolve("config.cfg"), config);
		IngestionHttpClient client = new IngestionHttpClient(false, false, workingDir.toString());
		client.quitOverride = true;
		return client;
	}

	private IngestionHttpClient client(String... settings) throws Exception {
		return client(dir, stub.getPort(), settings);
	}

	/** Create a job named for the test and return its id. */
	private String newJob(IngestionHttpClient client) throws Exception {
		return client.createJob("{\"name\": \"test job\", \"parameters\": [{\"name\": \"mode\", \"value\": \"full\"}]}").jobId;
	}

	/** Upload a file into the input directory of a job. */
	private boolean upload(IngestionHttpClient client, String id, String path) {
		return client.multipartPostOperation(null, path, "receive/metrics/jobs/" + id + "/input/files", "", 201, "upload", false);
	}

	/** Write a file of the working directory. */
	private String file(String name, String text) throws Exception {
		return Files.writeString(dir.resolve(name), text).toString();
	}

	/** Job 1: settings read and clamped, debug override applied, call log opened and closed; no config leaves it invalid. */
	@Test
	public void configuresFromWorkingDirectory() throws Exception {
		Files.writeString(dir.resolve("config.cfg"), "c_sleep=5\ntail=5000\nzip=true\nstamp=true\nprefix=p_\nsource=in\nzipname=z\n");
		IngestionHttpClient client = new IngestionHttpClient(true, false, dir.toString());
		assertTrue(client.isValid);
		assertTrue(client.debugFlag);
		assertEquals(Long.valueOf(10), client.sleep_time);
		assertEquals(Long.valueOf(1000), client.tailValue);
		assertTrue(client.sendZipOnly && client.addTimeStamp);
		assertEquals("p_", client.filePrefix);
		assertEquals("in", client.sourceDirectory);
		assertEquals("z", client.zipName);
		IngestionHttpClient.log.warning("written to the call log");
		client.terminate_client();
		File[] logs = dir.toFile().listFiles((d, name) -> name.contains("CallLog.log"));
		assertEquals(1, logs.length, "the call log is closed and its lock file gone");
		assertTrue(Files.readString(logs[0].toPath()).contains("written to the call log"));

		IngestionHttpClient none = new IngestionHttpClient(false, false, dir.resolve("missing").toString());
		assertFalse(none.isValid);
		none.terminate_client();
	}

	/** Job 2: an encrypted password in epassword is decrypted and used for the login. */
	@Test
	public void logsInWithEncryptedPassword() throws Exception {
		Utils.setEncryption();
		IngestionHttpClient client = client("password=wrong", "epassword=" + Utils.encryptString("admin", false));
		assertNotNull(client.getJobs());
		client.terminate_client();
	}

	/** A wrong password makes the calls fail. */
	@Test
	public void wrongPasswordIsRefused() throws Exception {
		IngestionHttpClient client = client("password=wrong");
		assertNull(client.getJobs());
		assertNull(client.createJob("{\"name\": \"refused\"}"));
		assertEquals(401, client.getHTTPResponse().getStatusLine().getStatusCode());
		client.terminate_client();
	}

	/** Job 5: the job list holds a created job. */
	@Test
	public void listsJobs() throws Exception {
		IngestionHttpClient client = client();
		String id = newJob(client);
		IngestionTypes.IngestionJobSummary[] jobs = client.getJobs();
		assertTrue(Arrays.stream(jobs).anyMatch(job -> job.jobId.equals(id) && job.name.equals("test job")));
		client.terminate_client();
	}

	/** Job 6: a job is created from a JSON parameter string; one without a name is refused. */
	@Test
	public void createsJob() throws Exception {
		IngestionHttpClient client = client();
		IngestionTypes.IngestionJobResult result = client.createJob("{\"name\": \"created\", \"parameters\": []}");
		assertNotNull(result.jobId);
		assertEquals("created", result.name);
		assertEquals(0, result.job_status.files.length);
		assertNull(client.createJob("{\"parameters\": []}"));
		client.terminate_client();
	}

	/** Job 7: details carry the log tail, input files, status and audit information; an unknown job gives null. */
	@Test
	public void readsJobDetails() throws Exception {
		IngestionHttpClient client = client("tail=2");
		String id = newJob(client);
		assertTrue(upload(client, id, file("metrics.csv", "a,b\n1,2\n3,4\n")));
		assertTrue(client.executeJob(id, null));
		assertTrue(client.executeJob(id, null));

		IngestionTypes.IngestionJobDetails details = client.getJobDetails(id);
		assertEquals(id, details.jobId);
		assertEquals("mode", details.parameters[0].name);
		assertEquals(2, details.lines_to_tail_in_logs);
		assertEquals("metrics.csv", details.input_files[0].name);
		assertEquals(12, details.input_files[0].size);
		assertEquals(2, details.logs[0].contents.split("\n").length);
		assertEquals(0, details.job_status.code);
		assertEquals(3, details.audit_info.targets_audited);
		assertEquals("test job", details.audit_info.audit_name);

		assertNull(client.getJobDetails("no-such-job"));
		client.terminate_client();
	}

	/** Job 8: updated parameters replace those of the same name. */
	@Test
	public void updatesParameters() throws Exception {
		IngestionHttpClient client = client();
		String id = newJob(client);
		assertTrue(client.updateParms(id, "[{\"name\": \"mode\", \"value\": \"delta\"}, {\"name\": \"zone\", \"value\": \"eu\"}]"));
		IngestionTypes.IngestionParameter[] parameters = client.getJobDetails(id).parameters;
		assertEquals(2, parameters.length);
		assertEquals("delta", parameters[0].value);
		assertEquals("eu", parameters[1].value);
		assertFalse(client.updateParms("no-such-job", "[]"));
		client.terminate_client();
	}

	/** Job 9: the stored name takes the prefix and stamp; an upload may execute; a missing file is reported. */
	@Test
	public void uploadsFile() throws Exception {
		IngestionHttpClient client = client("prefix=p_", "stamp=true");
		String id = newJob(client);
		IngestionTypes.ExecutionParameters ep = new IngestionTypes().new ExecutionParameters();
		ep.modifier = "daily";
		assertTrue(client.multipartPostOperation(ep, file("data.csv", "x\ny\n"), "receive/metrics/jobs/" + id + "/input/files", "", 201, "upload", false));
		assertTrue(client.lookFor("file").matches("p___\\d{8}_\\d{6}__data\\.csv"));

		IngestionTypes.IngestionJobDetails details = client.getJobDetails(id);
		assertEquals(1, details.input_files.length);
		assertEquals(0, details.job_status.code);
		assertTrue(details.job_status.message.contains("type=daily"));

		assertFalse(upload(client, id, dir.resolve("absent.csv").toString()));
		client.terminate_client();
	}

	/** Job 10: execution counts the lines of each entry of an uploaded zip; with no input it fails. */
	@Test
	public void executesJob() throws Exception {
		IngestionHttpClient client = client();
		String id = newJob(client);
		assertTrue(client.executeJob(id, null));
		assertEquals(1, client.getJobDetails(id).job_status.code);

		File zip = dir.resolve("upload.zip").toFile();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : new String[] { "one.csv", "two.csv" }) {
				zos.putNextEntry(new ZipEntry(name));
				zos.write("h\n1\n2".getBytes(StandardCharsets.UTF_8));
				zos.closeEntry();
			}
		}
		assertTrue(upload(client, id, zip.getPath()));
		assertTrue(client.executeJob(id, null));
		assertEquals(id, client.lookFor("jobId"));
		IngestionTypes.IngestionJobDetails details = client.getJobDetails(id);
		assertEquals(0, details.job_status.code);
		assertEquals(2, details.job_status.files.length);
		assertEquals(6, details.audit_info.targets_audited);
		client.terminate_client();
	}

	/** Job 11: a download is saved under the caller's name, or under the service's Content-Disposition name, quoted or not. */
	@Test
	public void downloadsFile() throws Exception {
		IngestionHttpClient client = client();
		String id = newJob(client);
		String name = "download-" + id + ".csv";
		assertTrue(upload(client, id, file(name, "q,r\n")));

		File named = new File("target", "named-" + id + ".csv");
		File served = new File(name);
		try {
			assertTrue(client.downloadJob(id, "input", name, named.getPath()));
			assertEquals("q,r\n", Files.readString(named.toPath()));
			assertTrue(client.downloadJob(id, "input", name, null));
			assertEquals("q,r\n", Files.readString(served.toPath()));
		} finally {
			named.delete();
			served.delete();
		}
		assertFalse(client.downloadJob(id, "input", "absent.csv", named.getPath()));
		client.terminate_client();

		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=unquoted-" + id + ".csv");
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("u\n".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		server.start();
		File unquoted = new File("unquoted-" + id + ".csv");
		try {
			IngestionHttpClient plain = client(dir, server.getAddress().getPort());
			assertTrue(plain.downloadJob(id, "input", null, null));
			assertEquals("u\n", Files.readString(unquoted.toPath()));
			plain.terminate_client();
		} finally {
			server.stop(0);
			unquoted.delete();
		}
	}

	/** Job 12: the files of a directory are deleted (v1 and v2), then the job itself. */
	@Test
	public void deletesDirectoryContentsAndJob() throws Exception {
		IngestionHttpClient client = client();
		String id = newJob(client);
		String gone = file("gone.csv", "1\n");
		assertTrue(upload(client, id, gone));
		assertEquals(200, client.deleteJob(id, "input").status);
		assertEquals(0, client.getJobDetails(id).input_files.length);

		assertTrue(upload(client, id, gone));
		assertEquals(200, client.deleteJobv2(id, "input").status);
		assertEquals(0, client.getJobDetails(id).input_files.length);

		assertEquals(200, client.deleteJob(id, null).status);
		assertNull(client.getJobDetails(id));
		assertNull(client.deleteJob(id, null));
		client.terminate_client();
	}

	/** Job 13: a field of the last response's result object; null where there is none. */
	@Test
	public void readsFieldOfLastResult() throws Exception {
		IngestionHttpClient client = client();
		String id = newJob(client);
		assertTrue(upload(client, id, file("field.csv", "1\n")));
		assertEquals(id, client.lookFor("jobId"));
		assertEquals("field.csv", client.lookFor("file"));
		assertNull(client.lookFor("absent"));
		client.getJobs();
		assertNull(client.lookFor("jobId"));
		client.terminate_client();
	}

	/** Job 14: any REST call with its expected status; the body and response of the last call are kept. */
	@Test
	public void runsRestCallsWithExpectedStatus() throws Exception {
		IngestionHttpClient client = client();
		String id = newJob(client);
		assertTrue(client.patchOperation("receive/metrics/jobs/" + id + "/parameters", "[{\"name\": \"mode\", \"value\": \"p\"}]", 200, "patch", null, false));
		assertTrue(client.getOperation("receive/metrics/jobs/" + id + "?details=true", 200, "get", null, false));
		assertTrue(client.getHTTPData().contains("\"value\":\"p\""));
		assertEquals(200, client.getHTTPResponse().getStatusLine().getStatusCode());
		assertFalse(client.postOperation("receive/metrics/jobs", "{}", 201, "post", null, false));
		assertEquals(400, client.getHTTPResponse().getStatusLine().getStatusCode());
		assertFalse(client.deleteOperation("receive/metrics/jobs/no-such-job", "", 200, "delete", null, false));
		assertTrue(client.getHTTPData().contains("Unknown job"));
		client.terminate_client();
	}
}
