package MinoTia;

import com.google.gson.Gson;

import org.json.JSONException;

/**
 * Parses JSON results as data structures from replies contained in JSON formatted strings
 * 
 * TODO: Better error handling when conversion of the JSON to object fails.
 * 
 */
public class IngestionJSONParser
{
	/**  Version number of class */
	public static final String version = "IngestionJSONParser v1.2.9b";

	
	/** Parses audit related information from the JSON string. Requires GSON library in the JVM class path. */  
	public IngestionTypes.IngestionAuditInfo getAuditInfo(String rawString) throws JSONException
	{
	  IngestionTypes.IngestionAuditInfo auditInfo = null;
	  
	  try {     
	    Gson gson = new Gson();    
	    auditInfo = gson.fromJson(rawString, IngestionTypes.IngestionAuditInfo.class);	       
	  } catch (Exception ex) {
	    System.out.println("Ingestion Audit Info parsing error: " + ex.getMessage());
	  }
	  
    return auditInfo;
	}
	
  /** Parses job details from the JSON string */  
  public IngestionTypes.IngestionJobDetails getJobDetails(String rawString) throws JSONException
  {
    IngestionTypes.IngestionJobDetails jobDetails = null;
    
    try {           
      Gson gson = new Gson();    		    
      jobDetails = gson.fromJson(rawString, IngestionTypes.IngestionJobDetails.class);   
          
    } catch (Exception ex) {
      System.out.println("Job Details parsing error: " + ex.getMessage() );
    }
    
    return jobDetails;
  }	

  /** Parses job summaries from the JSON strings */  
  public IngestionTypes.IngestionJobSummary []  getJobs(String rawString) throws JSONException
  {
    IngestionTypes.IngestionJobSummary [] jobs = null;
    
    try {           
      Gson gson = new Gson();         
      jobs = gson.fromJson(rawString, IngestionTypes.IngestionJobSummary[].class);    
           
    } catch (Exception ex) {
      System.out.println("Job Details parsing error: " + ex.getMessage() );
    }
    
    return jobs;
  }   
  
  
  /** Parses a job result from the JSON string */   
  public IngestionTypes.IngestionJobResult getJobResult(String rawString) throws JSONException
  {
    IngestionTypes.IngestionJobResult jobResult = null;

    try {           
      Gson gson = new Gson();            
      jobResult = gson.fromJson(rawString, IngestionTypes.IngestionJobResult.class);                
     
    } catch (Exception ex) {
      System.out.println("Job Result parsing error: " + ex.getMessage() );
    }
    
    return jobResult;
  }   
	
  /** Parses result of the job deletion request */  
  public IngestionTypes.HTTPStatus getDeleteResult(String rawString) throws JSONException
  {
    IngestionTypes.HTTPStatus js = null;
    
    try {           
      Gson gson = new Gson();            
      js = gson.fromJson(rawString, IngestionTypes.HTTPStatus.class);      
           
    } catch (Exception ex) {
      System.out.println("Job deletion parsing error: " + ex.getMessage() );
    }
    
    return js;
  }	
}
