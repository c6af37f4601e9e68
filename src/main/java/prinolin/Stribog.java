/*
 * Exposes a JAX-RS resource under /batch for editing batch job and task records, running job
 * generation, and driving a background task executor. Each request opens an SvReader for the given
 * session, uses it for reads and any writes, and releases it in a finally block; an SvException
 * becomes a 401 carrying its formatted message. The executor is held in static fields shared by
 * every request. startupBatchExecutor creates the manager, pool and workers, pollTasks starts a
 * thread that polls that pool, and stopPoll and shutdownBatchExecutor end them. Polling needs
 * startup first, because a null pool makes the poll thread log an error and exit.
 */
package prinolin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.prtech.stribog.Managers.SvarogInterruptWorkerManager;
import com.prtech.stribog.Managers.SvarogPoolManager;
import com.prtech.stribog.SvarogJobProcessor;
import com.prtech.stribog.Workers.ISvarogInterruptWorker;
import com.prtech.stribog.Workers.SvarogInterruptWorker;
import com.prtech.svarog.CodeList;
import com.prtech.svarog.I18n;
import com.prtech.svarog.RuleEngine;
import com.prtech.svarog.SvConf;
import com.prtech.svarog.SvException;
import com.prtech.svarog.SvReader;
import com.prtech.svarog.SvWriter;
import com.prtech.svarog_common.DbDataArray;
import com.prtech.svarog_common.DbDataObject;
import com.prtech.svarog_common.DbSearchCriterion;
import com.prtech.svarog_common.DbSearchExpression;
import com.prtech.svarog_common.JsonIO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.json.JSONException;

@Path("/batch")
public class Stribog 
{
	final static Logger log4j = LogManager.getLogger(Stribog.class.getName());
	/**
	 * Shared by all requests and sessions; created lazily by startupBatchExecutor and set back to
	 * null by shutdownBatchExecutor so the next startup builds a fresh one.
	 */
	static SvarogInterruptWorkerManager svManager;
	/**
	 * The pool is bound to the session id of whichever request creates it; later startup calls
	 * with other sessions reuse it.
	 */
	static SvarogPoolManager svpool;
	
	/**
	 * Concurrent queue because several request threads may add workers or iterate over them at
	 * once; its size decides how many workers startup still adds.
	 */
	static ConcurrentLinkedQueue<SvarogInterruptWorker> listWorkers = new ConcurrentLinkedQueue<SvarogInterruptWorker>();
	/**
	 * At most one poll thread is tracked; startPolling either wakes it or replaces it once it has
	 * died.
	 */
	static Thread pollThread;
	/**
	 * Keeps the poll loop running; stopPoll clears it, and the thread ends after its current
	 * sleep.
	 */
	static AtomicBoolean flag = new AtomicBoolean(false);
	
	/**
	 * Returns one HTML option element per object of type 71, with the object id as value and the
	 * LABEL_CODE translated into the default locale as text; no objects gives an empty body.
	 */
	@Path("/getJobType/{session_id}")
	@GET
	@Produces(MediaType.TEXT_HTML + ";charset=utf-8")
	public Response getJobType(@PathParam("session_id") String sessionId) 
	{
		SvReader svr = null;
		try 
		{
			svr = new SvReader(sessionId);
			svr.setAutoCommit(false);
			Long typeid = 71L;
			String retString = "";
			
			DbDataArray jobTypes = svr.getObjects(null, typeid, null, 0, 0);
			for (DbDataObject obj : jobTypes.getItems()) 
			{
				String job=(String) obj.getVal("LABEL_CODE");
				job = I18n.getText(SvConf.getDefaultLocale(), job);
			
				retString = retString + "<option value=" + obj.getObject_id() + ">"+"<b>"+ job+"</b>"+"</option>\n";
			}
			return Response.status(200).entity(retString).build();
		} 
		catch (SvException e) 
		{
			return Response.status(401).entity(e.getFormattedMessage()).build();
		} 
		finally 
		{
			if (svr != null) 
					svr.release();
		}
	}
	
	/**
	 * A pkid of 0 creates a new type-72 record; any other pkid, together with object_id, makes
	 * saveObject update that existing record. The body holds the object id read back after the
	 * save.
	 */
	@Path("/savejob/{session_id}/{pkid}/{object_id}/{parent_id}/{job}/{params}/{query_type}/{note}")
	@GET
	public Response saveObjectJob(@Context HttpServletRequest httpRequest,@PathParam("session_id") String sessionId,
			@PathParam("pkid") Long pkid,@PathParam("object_id") Long object_id,@PathParam("parent_id") Long parent_id, 
			@PathParam("job") String job,@PathParam("query_type") Long query_type,@PathParam("params") String params,@PathParam("note") String note) throws JSONException 
	{
		SvReader svr = null;
		SvWriter svw = null;
		Long return_object = null;
		DbDataObject dbojob=null;
		
		try 
		{
			svr = new SvReader(sessionId);
			svw = new SvWriter(svr);
			// Autocommit is off, so nothing is stored until dbCommit; on failure the catch block
			// rolls back through the writer.
			svr.setAutoCommit(false);
		
			dbojob=new DbDataObject();
			
			if(pkid!=0)
			{
				dbojob.setPkid(pkid);
				dbojob.setObject_id(object_id);
			}
			
			dbojob.setParent_id(parent_id);
			dbojob.setObject_type(72L);
			dbojob.setVal("TITLE", job);
			dbojob.setVal("PARAMS", params);
			dbojob.setVal("JOB_OBJECT_TYPE", query_type);
			dbojob.setVal("NOTE", note);
			
			svw.saveObject(dbojob);
			return_object=dbojob.getObject_id();
			
			svw.dbCommit();
			
		} 
		catch (SvException e) 
		{
			log4j.error(e);
			try 
			{
				if (svw != null)
					svw.dbRollback();
			} 
			catch (SvException e1) 
			{
				// If the rollback itself fails, its message is returned instead of the original
				// error's, which is only logged.
				return Response.status(401).entity(e1.getFormattedMessage()).build();
			}
			return Response.status(401).entity(e.getFormattedMessage()).build();
		}
		finally 
		{
			if (svr != null) 
					svr.release();
			
			if (svw != null) 
					svw.release();
		}
		return Response.status(200).entity(return_object != null ? return_object.toString() : "").type(MediaType.TEXT_PLAIN).build();
	}
	
	/**
	 * Updates an existing type-76 record from form fields: only the first value of PARAMS, NOTE
	 * and id is used, and other keys are ignored.
	 */
	@Path("/savejobbatch/{session_id}")
	@POST
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.APPLICATION_JSON)
	public Response savejobbatch(@Context HttpServletRequest httpRequest, @PathParam("session_id") String sessionId,
			MultivaluedMap<String, String> formVals) throws JSONException {
		SvReader svr = null;
		SvWriter svw = null;
	
		DbDataObject object_toSave=null;
		Long return_object = null;
	
		try 
		{

			svr = new SvReader(sessionId);
			svw = new SvWriter(svr);
			svr.setAutoCommit(false);
		
			String params="";
			// Stays 0 when the form has no id, and that 0 is passed to getObjectById below.
			Long id=0L;
			String note="";
			
			object_toSave= new DbDataObject();

			for(Map.Entry<String, List<String>> entry:formVals.entrySet())
			{
				if(entry.getKey().equals("PARAMS"))
					if(!(entry.getValue()==null) && !(entry.getValue().isEmpty()))
					{
						List<String> tvl = entry.getValue();
					    params=String.valueOf(tvl.iterator().next());
					}
				if(entry.getKey().equals("NOTE"))
					if(!(entry.getValue()==null) && !(entry.getValue().isEmpty()))
					{
						List<String> tvl = entry.getValue();
					    note=String.valueOf(tvl.iterator().next());
					}
				
				if(entry.getKey().equals("id"))
					if(!(entry.getValue()==null) && !(entry.getValue().isEmpty()))
					 {
					 	List<String> tvl = entry.getValue();
					    id=Long.valueOf(tvl.iterator().next());
					 }
			}
			
        	
			DbDataObject fielddata=svr.getObjectById(id, 76L, null);
        	
        	// pkid, parent and TASK_TYPE always come from the stored record, so the save updates
        	// it in place and the form cannot change them.
        	Long pkid=fielddata.getPkid();
        	Long parent_id=fielddata.getParent_id();
    		Long typedata=(Long) fielddata.getVal("TASK_TYPE");
    		
        	// A missing or empty PARAMS or NOTE keeps the stored value, so a form with only id and
        	// NOTE leaves PARAMS unchanged.
        	if(params.equals(null)||params.equals(""))
        		params=(String) fielddata.getVal("PARAMS");
        	if(note.equals(null)||note.equals(""))
        		note=(String) fielddata.getVal("NOTE");
        	
        	object_toSave.setVal("PARAMS", params);
        	object_toSave.setVal("TASK_TYPE", typedata);
			object_toSave.setVal("NOTE", note);
			
			object_toSave.setParent_id(parent_id);
			object_toSave.setObject_id(id);
			object_toSave.setObject_type(76L);
			object_toSave.setPkid(pkid);
			
			svw.saveObject(object_toSave);
			return_object = object_toSave.getObject_id();
			svw.dbCommit();
		} 
		
		catch (SvException e) 
		{
			log4j.error(e);
			try 
			{
				if (svw != null)
					svw.dbRollback();
			} 
			catch (SvException e1) 
			{
				return Response.status(401).entity(e1.getFormattedMessage()).build();
			}
			return Response.status(401).entity(e.getFormattedMessage()).build();
		}
		
		finally 
		{
			if (svr != null)
				svr.release();
		
			if (svw != null)
				svw.release();
		}

		return Response.status(200).entity(return_object != null ? return_object.toString() : "").type(MediaType.TEXT_PLAIN)
				.build();
	}

	
	/**
	 * Reads the type-72 job configuration as of the current time, then has the job processor
	 * invalidate old data, generate objects and generate job tasks for it, in that order. The
	 * processor is given the session id, not this reader.
	 */
	@Path("/instantiateJob/{sessionId}/{jobConfObjId}")
	@POST
	public Response instantiateJob(@PathParam("jobConfObjId") Long jobConfObjId, @PathParam("sessionId") String sessionId) 
	{
		SvReader svr=null;
		try 
		{
			svr = new SvReader(sessionId);
			svr.setAutoCommit(false);
			
			DbDataObject jobConfObj = svr.getObjectById(jobConfObjId,72L,new DateTime());
			SvarogJobProcessor jbo = new SvarogJobProcessor(sessionId);
			jbo.invalidateOldData(jobConfObj);
			jbo.generateObjects(jobConfObj);
			jbo.generateJobTasks(jobConfObj);
		} 
		catch (SvException e) 
		{
			log4j.error("Error processing job! ",e);
			return Response.status(401).entity(e.getFormattedMessage()).build();
		}
		finally 
		{
			if (svr != null) 
				svr.release();
		}
		return Response.status(200).entity("ok").type(MediaType.TEXT_PLAIN).build();
	}
	
	/**
	 * Same lookup as instantiateJob, but only calls the processor's generateTasks; the body is
	 * "ok" on success.
	 */
	@Path("/generateTasks/{sessionId}/{jobConfObjId}")
	@POST
	public Response generateTasks(@PathParam("jobConfObjId") Long jobConfObjId, @PathParam("sessionId") String sessionId) 
	{
		SvReader svr=null;
		try 
		{

			svr = new SvReader(sessionId);
			svr.setAutoCommit(false);
			
			DbDataObject jobConfObj = svr.getObjectById(jobConfObjId,72L,new DateTime());
			SvarogJobProcessor jbo = new SvarogJobProcessor(sessionId);
			jbo.generateTasks(jobConfObj);
		} 
		catch (SvException e) 
		{
			log4j.error("Error generating tasks! ",e);
			return Response.status(401).entity(e.getFormattedMessage()).build();
		}
		finally 
		{
			if (svr != null) 
				svr.release();
		}
		
		return Response.status(200).entity("ok").type(MediaType.TEXT_PLAIN).build();
	}
	

	/**
	 * Errors of any kind are logged and still answered with 200 "ok", so the caller cannot tell
	 * from the response whether startup worked.
	 */
	@Path("/startupBatchExecutor/{session_id}")
	@GET
	public Response startupBatchExecutor(@PathParam("session_id") String sessionId)  
	{
		try
		{
		
		// Default worker count, replaced by the trimmed startupBatchExecutor.num_workers setting
		// when that is present.
		Integer num_workers = 8;
		if(SvConf.getParam("startupBatchExecutor.num_workers")!=null)
			num_workers = Integer.valueOf(SvConf.getParam("startupBatchExecutor.num_workers").trim());
		if(svManager == null)
			svManager = new SvarogInterruptWorkerManager();
		if(svpool ==null)
		{
			// The pool and the manager reference each other: the pool is registered with the
			// manager and given it as its work manager.
			svpool = new SvarogPoolManager(sessionId);
			svManager.registerManager(svpool);
			svpool.setWorkManager(svManager);
		}
		// top up the registered workers to the configured count
		if(listWorkers.size()>=0 && listWorkers.size() < num_workers)
		{
			// For example, with 8 configured and 3 already registered, 5 workers are created; a
			// repeat call with 8 registered adds none.
			int num_threads = num_workers - listWorkers.size();

			for (int i = 0; i < num_threads; i++) 
			{
				SvarogInterruptWorker svWorker = new SvarogInterruptWorker(sessionId);
				svManager.registerWorker(svWorker);
				svWorker.setManager(svManager);
				listWorkers.add(svWorker);
			}
		}
		}
		catch (Exception e)
		{
			log4j.error("Error starting up executor data",e);
		}
		return Response.status(200).entity("ok").type(MediaType.TEXT_PLAIN).build();
	}

	/**
	 * Shuts each worker down before emptying the list, then shuts the pool down. Nulling the
	 * statics lets a later startup rebuild everything and makes a running poll thread exit on its
	 * next pass.
	 */
	@Path("/shutdownBatchExecutor/{session_id}")
	@POST
	public Response shutdownBatchExecutor(@PathParam("session_id") String sessionId)  
	{
		try {
			for (ISvarogInterruptWorker iwr : listWorkers)
				iwr.shutDown();
			listWorkers.clear();
			if (svpool != null)
				svpool.shutdown();
			svpool = null;
			svManager = null;
		} catch (Exception e) {
			log4j.error("Error shutting down executor data", e);
			// A failure is still answered with status 200, with the exception message as the body.
			return Response.status(200).entity(e.getMessage()).build();
		}
		return Response.status(200).entity("ok").type(MediaType.TEXT_PLAIN).build();
	}
	
	/**
	 * Sets the flag before inspecting the thread, so a thread that is still sleeping after
	 * stopPoll keeps looping when it wakes instead of exiting.
	 */
	@Path("/pollTasks/{session_id}")
	@GET
	public Response startPolling(@PathParam("session_id") String sessionId)  
	{  
		flag.set(true);
		Runnable r = new Runnable() 
		{
			@Override
			public void run() 
			{
				// Counts consecutive idle passes and sets the sleep length: passes 0 to 4 sleep
				// poolState squared times 5000 ms (0, 5 s, 20 s, 45 s, 80 s). From 5 on it uses
				// 6000 ms (150 s at 5, 216 s at 6).
				int poolState =0;
				while(flag.get())
					try 
					{
						if (svpool != null) 
						{
							// The pool counts as busy when cleaning purged tasks reports work
							// still running or when a poll returns more than zero tasks; either
							// case resets the backoff to no sleep.
							boolean stillWorking = svpool.cleanPurgedTasks();
							log4j.info("stillWorking:"+stillWorking);
							if(stillWorking || svpool.pollTasks()>0 )
							{
								poolState = 0;
							}
							else
								poolState++;
							if(poolState < 5 )
							{
								log4j.info("THREAD SLEEP:"+poolState*poolState*5000);
								Thread.sleep(poolState*poolState*5000);
							}
							else 
							{
								log4j.info("THREAD SLEEP:"+poolState*poolState*6000);
								Thread.sleep(poolState*poolState*6000);
							}
						
						}
						else
						{
							log4j.error("Pool is null");
							break;
						}
					} 
					
					catch (InterruptedException e) 
					{
						// woken up early to poll again right away
					}
					
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				
			}

		};
		
		// A sleeping thread is interrupted so it polls again at once. A thread that is alive but
		// not sleeping is left as it is, and a new thread starts only when none is alive.
		if(pollThread!=null && pollThread.isAlive() && pollThread.getState() == Thread.State.TIMED_WAITING)
			pollThread.interrupt();
		else if(pollThread==null || !pollThread.isAlive())	
		{
			pollThread = new Thread(r);
			pollThread.start();
		}
		
		return Response.status(200).entity("ok").type(MediaType.TEXT_PLAIN).build();
	}
	
	/**
	 * Only clears the flag when a live poll thread exists; the thread stops after finishing its
	 * current pass and sleep.
	 */
	@Path("/stopPoll/{session_id}")
	@GET
	public Response stopPolling(@PathParam("session_id") String sessionId)  
	{
		if(pollThread!=null && pollThread.isAlive()) 
		{

			flag.set(false);
		}

		return Response.status(200).entity("ok").type(MediaType.TEXT_PLAIN).build();
	}
	
	/**
	 * Looks up the APPLICATION object whose APP_ID matches, then runs the rule named
	 * calcApplication_edbar2016 on it with SV_TOKEN set to the session id; a null or 0 id returns
	 * 200 "application not found.".
	 */
	@Path("/customCalc/{session_id}/{app_id}")
	@GET
	public Response customCalc(@PathParam("session_id") String sessionId,@PathParam("app_id") Long appId)  
	{
		DbDataArray results = new DbDataArray();
        Map<Object, Object> params = new TreeMap<Object, Object>();

		SvReader svr=null;
		try 
		{
			svr = new SvReader(sessionId);
			svr.setAutoCommit(false);
			
			
			Long appObjId = Application.searchForObjId(SvReader.getTypeIdByName("APPLICATION"), "APP_ID", appId.toString(),svr);
	        if (appObjId != null && appObjId != 0L) 
	        {
				DbDataObject dboApp = svr.getObjectById(appObjId,SvReader.getTypeIdByName("APPLICATION"), null );
				// Najdi rule na espiciano ime
				DbSearchExpression searchExpr = new DbSearchExpression();
		        
				DbSearchCriterion searchMe = new DbSearchCriterion("RULE_NAME", DbSearchCriterion.DbCompareOperand.EQUAL, "calcApplication_edbar2016");
				
				searchExpr.addDbSearchItem(searchMe);
				 
				DbDataObject dboRule = null;

				// Rules are looked up as objects of type 67 filtered by RULE_NAME, and the first
				// item of the result is used.
				DbDataArray dbaRule = svr.getObjects(searchExpr,67L, null, 0, 0);
				 
				dboRule = dbaRule.getItems().get(0);
				params.put("SV_TOKEN", sessionId);
		        RuleEngine engine = new RuleEngine(svr);
		        engine.execute(  dboRule.getObject_id(),  results, dboApp, params );
	        }
	        else
	        	return Response.status(200).entity("application not found.").type(MediaType.TEXT_PLAIN).build();
		} 
		catch (SvException e) 
		{
			return Response.status(401).entity(e.getFormattedMessage()).build();
		}
		finally 
		{
			if (svr != null) 
				svr.release();
		}
		return Response.status(200).entity("ok").type(MediaType.TEXT_PLAIN).build();		
	}
	
	/**
	 * The route gives type_id before parent_id, but the helper takes the job (parent) id first, so
	 * the two are swapped in the call below.
	 */
	@Path("/getJobTask/{session_id}/{type_id}/{parent_id}/{page}/{row_per_page}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getObjectsByParentId(@PathParam("session_id") String sessionId, @PathParam("type_id") Long typeId,@PathParam("parent_id") Long parent_id,@PathParam("page") Integer page,
			@PathParam("row_per_page") Integer row_per_page) 
	{
		return getObjectsJobTask(sessionId, parent_id, typeId,page,row_per_page);
	}
	
	/**
	 * Lists one page of tasks of type JobTaskTypeId under the job jobId as tabular JSON. Each
	 * task's TASK_TYPE id is replaced by the translated label of the matching task type, and the
	 * type's type-3 child objects supply the column fields.
	 */
	private Response getObjectsJobTask(String sessionId, Long jobId, Long JobTaskTypeId, Integer page,
			Integer row_per_page) 
	{
		
		SvReader svr = null;
		CodeList cl = null;
		String retvalString = "";
		try 
		{
			svr = new SvReader(sessionId);
			cl = new CodeList(svr);
			svr.setAutoCommit(false);
			// Pages below 1 are treated as page 1. With page 3 and 20 rows per page, offset is 40
			// and the value passed as limit is 60.
			page = page < 1 ? 1 : page;
			int vRowLimit = 0;
			int vOffset = 0;
			JsonObject jsObj = null;
			vOffset = (page - 1) * row_per_page;
			vRowLimit = page * row_per_page;
			svr.getObjectById(JobTaskTypeId, 50L, null);
			Long taskTypeTypeId = SvReader.getTypeIdByName(SvConf.getMasterRepo() + "_task_type");
			DbDataArray fields = svr.getObjectsByParentId(JobTaskTypeId, 3L, null,
					0, 0);
			DbDataArray dbaTasks = svr.getObjectsByParentId(jobId,JobTaskTypeId, null, vRowLimit, vOffset);
			Long typeIdLPIS = SvReader.getTypeIdByName("LPIS_PARCEL");
			String task_type="";
			String task_type_label="";
			 
			for (DbDataObject obj : dbaTasks.getItems())
			{
				task_type=obj.getVal("TASK_TYPE").toString();
				task_type_label="";
				// All objects of the master repo's task_type type are read again for every task,
				// and the one whose object id equals TASK_TYPE gives the label. If none matches,
				// TASK_TYPE is set to an empty string.
				DbDataArray dbArrayTaskType = svr.getObjects(null, taskTypeTypeId, null, 0, 0);
				for (DbDataObject objtasktype : dbArrayTaskType.getItems()) 
				{
	    			if(task_type.equals(objtasktype.getObject_id().toString()))
	    			{
	    				task_type_label=(String) objtasktype.getVal("LABEL_CODE");
	    				task_type_label = I18n.getText(SvConf.getDefaultLocale(), task_type_label);
	    			}
				}
				obj.setVal("TASK_TYPE", task_type_label);
			}
			// LPIS_PARCEL tasks are reordered by LAND_USE_ID after paging, so the sort applies
			// only within the returned page.
			if (JobTaskTypeId.equals(typeIdLPIS)) 
			{
				ArrayList<DbDataObject> sortedByCol = new ArrayList<DbDataObject>();
				sortedByCol.addAll(dbaTasks.getSortedItems("LAND_USE_ID"));
				dbaTasks.getItems().clear();
				dbaTasks.getItems().addAll(sortedByCol);
			}
			// Date and time formats from configuration are passed to the JSON builder as extra
			// parameters.
			JsonObject exParams = new JsonObject();
			exParams.addProperty("dt_dateformat", SvConf.getDefaultDateFormat());
			exParams.addProperty("dt_timeformat", SvConf.getDefaultTimeFormat());
			JsonIO membersJson = dbaTasks.getMembersJson();
			jsObj = membersJson.getTabularJson("", dbaTasks, SvReader.getRepoDbtFields(), fields, exParams, cl);
			Gson gson = new Gson();
			retvalString = gson.toJson(jsObj);
		} 
		catch (SvException e) 
		{
			return Response.status(401).entity(e.getFormattedMessage()).build();
		} 
		finally 
		{
			// The code list is released before the reader it was created from.
			if (cl != null)
				cl.release();
			if (svr != null) 
				svr.release();
		}
		return Response.status(200)
				.entity(retvalString)
				.build();
	}

}
