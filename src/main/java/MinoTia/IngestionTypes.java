package MinoTia;

/**
 * Data structures wrapping the JSON response results to major calls of  the Densify Ingestion REST API
 * <p>
 * It contains all major return types of the Ingestion API, data structures for parameters
 * of the calls. The String returned by the REST call is passed e.g. on to the Gson parser to
 * create the object representing the return information.
 */
public class IngestionTypes
{
  /**  Version number of class */
  public static final String version = "IngestionTypes v1.2.9b";
 
  
  /** Represents the audit instance, i.e. the individual processed audit information (e.g. audit JSON Root or CSV File) 
   * Depending on input and status of job, certain fields are not filled in.
   */
  public class IngestionAuditInfo
  {
    /**
     * The name of the audit, e.g. root object in JSON file
     */
    public String audit_name;

    /**
     * The date of the audit in the audit file
     */
    public String audit_date;

    /**
     * The file containing the audit information, e.g. CSV or JSON file.
     */
    public String audit_path;

    /**
     * Number of targets audited in the audit
     */
    public int targets_audited;

    /**
     * Number of targets that could not be loaded
     */
    public int targets_failed;

    /**
     * Represents date the audit finished.
     * Make sure you parse this correctly in the GSON parser
     */
    public String audit_end_date;

    /**
     * The started time of the load of this audit
     * Make sure you parse this correctly in the GSON parser
     */
    public String load_date;

    /**
     * The ended time of the load of this audit
     * Make sure you parse this correctly in the GSON parser
     */
    public String load_end_date;

    /**
     * Load status of the audit
     */
    public String load_status;
  }


  /** File Specification used in input files for IngestionJobDetail and job_status in IngestionJobResult */
  public class IngestionFileSpec
  {
    /** Name of file */
    public String name;

    /** Size of file - bytes */
    public long size;
  }

  public class IngestionParameter
  {
    public String name;
    public String value;
  }

  public class ExecutionParameters
  {
    public String modifier;
    public String time;
  }
  
  /** Submitting a job */
  public class IngestionJobSubmit
  {
    public String name;
    public IngestionParameter parameters[];
  }


  /** Job submission result */
  public class IngestionJobResult
  {
    public String jobId;
    public String name;
    public JobStatus job_status;
  }


  /** Job details.
   *         'job_status' contains the status of completion and the file specs.
   *         'input_files' is an array of objects containing "name" and "size" of the input files.
   *         'logs' is an array of objects containing tailed results of running the job:
   *             name - the name of the log
   *             contents - the last lines of running the job.
   */
  public class IngestionJobDetails
  {
    public String jobId;
    public String name;
    public IngestionParameter parameters[];
    public int lines_to_tail_in_logs;
    public IngestionAuditInfo auditInfo;
    public IngestionFileSpec input_files[];
    public IngestionLogs logs[];
    public IngestionAuditInfo audit_info;
    public JobStatus job_status;
  }

  /** Job status - status of completion and the file specs of the job.
   */
  public class JobStatus
  {
    /** job_status.code - success or failure of ingestion job as an Int */
    public int code;
       
    /** job_status.message - success or failure of ingestion job as a string */
    public String message;
        
    /** job_status.files - an array of files containing <ul>
     * <li>name - the name of the file</li>
     * <li>size - the size in bytes</li></ul> */
    public IngestionFileSpec files[];
  }
  
  public class IngestionLogs
  {
     public String name;
     public String contents;
  }
  
  public class IngestionJobSummary
  {
     public String name;
    public String jobId;
  }
  
  public class HTTPStatus
  {
    /** HTTP status code of the request as an Int */
    public int status;
       
    /** HTTP status message of the request as a string  */
    public String message;
  }
 
}
