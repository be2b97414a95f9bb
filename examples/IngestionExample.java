import java.io.File;

import MinoTia.IngestionHttpClient;
import MinoTia.IngestionTypes;
import MinoTia.ZipUtil;

/**
 * Runs one ingestion job end to end: create it, upload the source files, execute it, read its
 * details, download an uploaded file back, and delete the job.
 * <p>
 * Usage: java -cp "target/classes:$(cat target/classpath.txt)" examples/IngestionExample.java examples
 */
public class IngestionExample {

	/**
	 * @param args - the working directory that holds config.cfg
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		String workingDir = args.length > 0 ? args[0] : ".";
		IngestionHttpClient client = new IngestionHttpClient(false, false, workingDir);
		if (!client.isValid) {
			System.out.println("No usable config.cfg in " + workingDir + "; stopping.");
			return;
		}

		// 1. Create the job.
		IngestionTypes.IngestionJobResult job = client.createJob("{\"name\": \"example\", \"parameters\": [{\"name\": \"source\", \"value\": \"" + client.sourceDirectory + "\"}]}");
		if (job == null) {
			System.out.println("Job creation failed: " + client.getHTTPData());
			client.terminate_client();
			return;
		}
		System.out.println("Created job " + job.jobId + " (" + job.name + "): " + job.job_status.message);

		// 2. Upload the source folder, zipped, or each of its files.
		File source = new File(client.sourceDirectory);
		if (!source.isAbsolute())
			source = new File(workingDir, client.sourceDirectory);
		File[] uploads = client.sendZipOnly ? new File[] { ZipUtil.zipDirectoryToFile(source, new File(workingDir, client.zipName).getPath(), ".*") }
				: source.listFiles(File::isFile);
		String uploaded = null;
		for (File file : uploads) {
			boolean sent = client.multipartPostOperation(null, file.getPath(), "receive/metrics/jobs/" + job.jobId + "/input/files", "", 201, "uploading", false);
			if (sent)
				uploaded = client.lookFor("file");
			System.out.println("Upload of " + file.getName() + (sent ? " stored as " + uploaded : " failed"));
		}

		// 3. Execute it, then show the job list, the job's status, audit information and log tail.
		boolean executed = client.executeJob(job.jobId, null);
		System.out.println("Execution " + (executed ? "done: " + client.lookFor("message") : "failed"));
		for (IngestionTypes.IngestionJobSummary summary : client.getJobs())
			System.out.println("Job " + summary.jobId + " (" + summary.name + ")");
		IngestionTypes.IngestionJobDetails details = client.getJobDetails(job.jobId);
		System.out.println("Status: " + details.job_status.code + " - " + details.job_status.message);
		if (details.audit_info != null)
			System.out.println("Audit: " + details.audit_info.audit_name + ", " + details.audit_info.targets_audited + " target(s) audited, "
					+ details.audit_info.targets_failed + " failed, " + details.audit_info.load_status);
		for (IngestionTypes.IngestionLogs log : details.logs)
			System.out.println("Log " + log.name + ":\n" + log.contents);

		// 4. Download the uploaded file back (into the current directory), then delete the input files and the job.
		if (uploaded != null)
			System.out.println("Download of " + uploaded + (client.downloadJob(job.jobId, "input", uploaded, null) ? " done" : " failed"));
		IngestionTypes.HTTPStatus deleted = client.deleteJobv2(job.jobId, "input");
		System.out.println("Input files: " + (deleted != null ? deleted.message : "not deleted"));
		deleted = client.deleteJob(job.jobId, null);
		System.out.println("Job: " + (deleted != null ? deleted.message : "not deleted"));
		client.terminate_client();
	}
}
