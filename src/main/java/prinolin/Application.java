package prinolin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.prtech.svarog.CodeList;
import com.prtech.svarog.I18n;
import com.prtech.svarog.SvCore;
import com.prtech.svarog.SvException;
import com.prtech.svarog.SvReader;
import com.prtech.svarog_common.DbDataArray;
import com.prtech.svarog_common.DbDataObject;
import com.prtech.svarog_common.DbSearchCriterion;
import com.prtech.svarog_common.DbSearchCriterion.DbCompareOperand;
import com.prtech.svarog_common.DbSearchExpression;
import java.text.ParseException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

@Path("/application")
public class Application {
	static final Logger log4j = LogManager.getLogger(Application.class.getName());

	@Path("/getAppTypes/{session_id}/{year}")
	@GET
	@Produces("text/html;charset=utf-8")
	public Response getAppTypes(@PathParam("year") String year, @PathParam("session_id") String sessionId) {
		String retString = "";
		SvReader db = null;
		try {
			db = new SvReader(sessionId);
			DbDataArray dbList = getAppTypesByYear(year, db);
			ArrayList<DbDataObject> listObject = dbList.getItems();
			for (DbDataObject dbo : listObject) {
				retString += "<option value="+dbo.getObject_id()+">"+dbo.getVal("DESCRIPTION")+"</option>\n";
			}
		} catch (SvException e) {
			log4j.error(e);
			return Response.status(401).entity(e.getFormattedMessage()).build();
		} finally {
			if (db != null){
				db.release();
			}
		}
		return Response.status(200).entity(retString).build();
	}

	@Path("/getMeasuresByMeasureType/{session_id}/{appTypeId}/{categoryCode}/{application_id}/{applicant_id}")
	@GET
	@Produces("text/html;charset=utf-8")
	public Response getMeasuresByMeasureType(@PathParam("appTypeId") Integer appTypeId, @PathParam("categoryCode") String categoryCode,
			@PathParam("session_id") String sessionId, @PathParam("application_id") Integer application_id, @PathParam("applicant_id") Integer applicant_id) {
		SvReader db = null;
		String retString = "";
		try {
			db = new SvReader(sessionId);
			DbDataArray retArray = new DbDataArray();
			try {
				retArray = getMeasuresByMeasTypeDb(appTypeId, categoryCode, db, sessionId);
			} catch (Exception e) {
				log4j.error("Error:", e);
			}
			for (DbDataObject dbo : retArray.getItems()) {
				String type = (String) dbo.getVal("SUPPORT_BASED_ON");
				String currString = "<li class=\"li_measure crop\" onclick=\"loadMeasureGrid(" + dbo.getObject_id().toString() + "," + type + "," + categoryCode +",'"+dbo.getVal("SUPPORT_CODE")+"')\" id=" + dbo.getObject_id() + ">"
						+ dbo.getVal("SUPPORT_CODE") + " " + dbo.getVal("SUPPORT_DESCR") + "</li>\n";
				retString += currString;
			}
		} catch (SvException e) {
			log4j.error(e);
			return Response.status(401).entity(e.getFormattedMessage()).build();
		} finally {
			if (db != null){
				db.release();
			}
		}
		return Response.status(200).entity(retString).build();
	}

	public static DbDataArray getMeasuresByMeasTypeDb(Integer appTypeId, String categoryCode, SvReader dbu, String token) throws SvException {
		DbDataArray retArray = new DbDataArray();
		long apptypeidlong = Long.valueOf(appTypeId.toString()).longValue();
		Long suppType = SvReader.getTypeIdByName("SUPPORT_TYPE");
		Long appType = SvReader.getTypeIdByName("APPLICATION_TYPE");
		DbDataObject dbl = SvCore.getLinkType("LINK_SUPPORT_TYPE_WITH_APP_TYPE", suppType, appType);

		DbDataArray dbList = dbu.getObjectsByLinkedId(Long.valueOf(apptypeidlong), appType, dbl, suppType, true, null, Integer.valueOf(0), Integer.valueOf(0));
		ArrayList<DbDataObject> listObject = dbList.getSortedItems("SUPP_TYPE_ORDER");
		for (DbDataObject curr : listObject) {
			String category = (String) curr.getVal("CATEGORY");
			if (category.equals(categoryCode)) {
				retArray.addDataItem(curr);
			}
		}
		return retArray;
	}


	@Path("getHistoryOfMeasure/{sessionId}/{application_id}/{measure_id}/")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getHistoryOfMeasure(@PathParam("sessionId") String sessionId, @PathParam("application_id") Long appObjId,
			@PathParam("measure_id") Long supportTypeId) throws ParseException {
		SvReader svr = null;
		String retvalString = null;
		String historyMeasure="";
		String noteMeasure;
		String userName;
		String formattedDate;
		try {
			svr = new SvReader(sessionId);
			Long type_id = SvReader.getTypeIdByName("SUPPORT_TYPE_STATUS");
			
			DbSearchCriterion cr1 = new DbSearchCriterion("PARENT_ID", DbCompareOperand.EQUAL, appObjId);
			DbSearchCriterion cr2 = new DbSearchCriterion("SUPPORT_TYPE_ID", DbCompareOperand.EQUAL, supportTypeId);
			DbSearchExpression expr= new DbSearchExpression().addDbSearchItem(cr1).addDbSearchItem(cr2);
			
			DbDataArray dbArray = svr.getObjectsHistory(expr, type_id, 0, 0);
			for (DbDataObject tempMovement : dbArray.getItems()) {
				// a missing note is shown as an empty cell
				noteMeasure=String.valueOf(tempMovement.getVal("NOTE"));
				if(noteMeasure.equals("null")) {
					noteMeasure="";
				}
				// 57 is the type id of the user objects
				DbDataObject userObj=svr.getObjectById(tempMovement.getUser_id(), 57L, null);
				if(userObj.getVal("FIRST_NAME")==null || userObj.getVal("FIRST_NAME").toString().length()<=1 ||  userObj.getVal("LAST_NAME")==null) {
					userName=userObj.getVal("USER_NAME").toString();
				}
				else {
					userName=userObj.getVal("FIRST_NAME").toString().substring(0,1)+"."+userObj.getVal("LAST_NAME");
				}
				
				formattedDate=tempMovement.getDt_insert().toString(DateTimeFormat.forPattern("d.M.Y h:m:s"));
			    
				historyMeasure+="<tr><td>"+I18n.getText("status.st_" + tempMovement.getStatus().toLowerCase())+"</td><td>"+formattedDate+"</td><td>"+userName+"</td><td>"+noteMeasure+"</td></tr>";
			}
			retvalString=historyMeasure;
		} catch (SvException e) {
			log4j.error(e);
			retvalString = e.getFormattedMessage();
		} finally {
			if (svr != null) {
				svr.release();
			}
		}
		return Response.status(200).entity(retvalString).build();
	}

	@Path("getHistoryOfApplication/{sessionId}/{application_id}/")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getHistoryOfApplication(@PathParam("sessionId") String sessionId, @PathParam("application_id") Long appObjId) {
		SvReader svr = null;
		String retvalString = null;
		String historyMeasure="";
		String userName;
		String formattedDate;
		try {
			svr = new SvReader(sessionId);
			Long type_id = SvReader.getTypeIdByName("APPLICATION");
			
			DbSearchCriterion cr1 = new DbSearchCriterion("OBJECT_ID", DbCompareOperand.EQUAL, appObjId);
			DbSearchExpression expr= new DbSearchExpression().addDbSearchItem(cr1);
			
			DbDataArray dbArray = svr.getObjectsHistory(expr, type_id, 0, 0);
			for (DbDataObject tempMovement : dbArray.getItems()) {
				// 57 is the type id of the user objects
				DbDataObject userObj=svr.getObjectById(tempMovement.getUser_id(), 57L, null);
				if(userObj.getVal("FIRST_NAME")==null || userObj.getVal("FIRST_NAME").toString().length()<=1 ||  userObj.getVal("LAST_NAME")==null) {
					userName=userObj.getVal("USER_NAME").toString();
				}
				else {
						if(userObj.getVal("LAST_NAME").toString().trim().length()<=1) {
							userName=userObj.getVal("FIRST_NAME").toString();
						}else {
							userName=userObj.getVal("FIRST_NAME").toString().substring(0,1)+"."+userObj.getVal("LAST_NAME").toString();
						}
				}
				
				formattedDate=tempMovement.getDt_insert().toString(DateTimeFormat.forPattern("d.M.Y h:m:s"));
			    
				historyMeasure+="<tr><td>"+I18n.getText("status." + tempMovement.getStatus().toLowerCase())+"</td><td>"+formattedDate+"</td><td>"+userName+"</td></tr>";
			}
			retvalString=historyMeasure;
		} catch (SvException e) {
			log4j.error(e);
			retvalString = e.getFormattedMessage();
		} finally {
			if (svr != null) {
				svr.release();
			}
		}
		return Response.status(200).entity(retvalString).build();
	}

	public static DbDataArray getAppTypesByYear(String year, SvReader db) throws SvException {
		DbDataArray retObj = new DbDataArray();
		DateTime currTime = new DateTime();
		DbSearchExpression dbSearchExpression = new DbSearchExpression();
		DbSearchCriterion searchFrom = new DbSearchCriterion("CREATE_FROM", DbCompareOperand.LESS, currTime);
		DbSearchCriterion searchTo = new DbSearchCriterion("CREATE_TO", DbCompareOperand.GREATER, currTime);
		DbSearchCriterion searchYear = new DbSearchCriterion("YEAR", DbCompareOperand.EQUAL, year);
		dbSearchExpression.addDbSearchItem(searchYear);
		dbSearchExpression.addDbSearchItem(searchFrom);
		dbSearchExpression.addDbSearchItem(searchTo);

		DbDataArray objects = db.getObjects(dbSearchExpression, Long.valueOf(158), currTime, Integer.valueOf(1000), Integer.valueOf(0));

		if (objects != null)
			retObj = objects;

		return retObj;
	}

	@Path("/getMeasureDataByAppId/{sessionId}/{applicant_id}/{measure_id}/{application_id}/{user_type}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getMeasureDataByAppId(@PathParam("applicant_id") Long applicant_id, @PathParam("measure_id") Long measure_id,
			@PathParam("application_id") Long application_id, @PathParam("sessionId") String sessionId, @PathParam("user_type") String user_type,@Context HttpServletRequest httpRequest) {
		JsonObject jsObj = null;
		long retval[] = { 0 };
		String retvalString = "";
		String retvalStringF = "";
		JsonObject exParams = null;
		CodeList cl=null;
		SvReader svr = null;
		try {
			svr= new SvReader(sessionId);
			final DbDataArray finalList = new DbDataArray();
			DbDataArray ret = getMeasureDataDb(application_id, applicant_id, measure_id, finalList, sessionId,svr,true);
			if (retval[0] == 0 && ret != null) {
				ret=removeUnneededVals(ret,"tbl", 5);
				cl = new CodeList(svr);	
				jsObj = finalList.getMembersJson().getTabularJson("", ret, null, finalList, exParams,cl);
				
				final Gson gson = new GsonBuilder().setPrettyPrinting().create();
				retvalStringF = gson.toJson(jsObj);
				
			}
			retvalString = retvalStringF;
		} catch (SvException e) {
			log4j.error(e);
			return Response.status(401).entity("Системска грешка: " + e.getFormattedMessage()).type(MediaType.TEXT_PLAIN).build();
		} finally {
			if (cl!=null)
				cl.release();
			
			if (svr!=null)
				svr.release();
		}
		return Response.status(200).entity(retvalString).build();
	}

}
