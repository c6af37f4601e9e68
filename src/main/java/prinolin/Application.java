/*
 * Serves the farm-support application screens over REST. It returns application types and measures
 * as HTML fragments, and it builds jqGrid setup scripts whose column and button rules depend on
 * three things: the application status, the session user's USER_TYPE and the ADM status text from
 * AdmControl. It also answers the data and save calls those scripts point at. Each request opens
 * one SvReader and releases it in finally. Most writes use SvWriter and SvLink on that reader with
 * auto-commit off, often under an SvLock keyed by the application id. The submit, amend and move
 * endpoints walk an application through SUBMITTED, CHANGED, ADM_CTRL and CORR_DCL.
 */
package prinolin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.prtech.svarog.CodeList;
import com.prtech.svarog.I18n;
import com.prtech.svarog.RuleEngine;
import com.prtech.svarog.SvConf;
import com.prtech.svarog.SvCore;
import com.prtech.svarog.SvException;
import com.prtech.svarog.SvLink;
import com.prtech.svarog.SvLock;
import com.prtech.svarog.SvReader;
import com.prtech.svarog.SvSequence;
import com.prtech.svarog.SvWorkflow;
import com.prtech.svarog.SvWriter;
import com.prtech.svarog_common.DbDataArray;
import com.prtech.svarog_common.DbDataObject;
import com.prtech.svarog_common.DbQueryExpression;
import com.prtech.svarog_common.DbQueryObject;
import com.prtech.svarog_common.DbSearch;
import com.prtech.svarog_common.DbSearchCriterion.DbCompareOperand;
import com.prtech.svarog_common.DbSearchCriterion;
import com.prtech.svarog_common.DbSearchExpression;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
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
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST endpoints under /application: application types and measures, the jqGrid
 * configuration and data of an application's measure tables, saving land and animal
 * claims and forms, submission and amendment, and the moves between administrative
 * control and correction.
 */
@Path("/application")
public class Application {
	static final Logger log4j = LogManager.getLogger(Application.class.getName());

	@Path("/getAppTypes/{session_id}/{year}")
	@GET
	@Produces("text/html;charset=utf-8")
	public Response getAppTypes(@PathParam("year") String year, @PathParam("session_id") String sessionId) {
		// Builds one <option> per application type returned by getAppTypesByYear, with the object
		// id as value and DESCRIPTION as text. An empty result gives an empty body with status
		// 200, so the caller gets an empty select rather than an error.
		String retString = "";
		SvReader db = null;
		try {
			db = new SvReader(sessionId);
			DbDataArray dbList = getAppTypesByYear(year, db);
			ArrayList<DbDataObject> listObject = dbList.getItems();
			for (DbDataObject dbo : listObject) {
				// The value attribute is written without quotes, which works because object ids
				// are plain digits. Each option ends with a newline, so the fragment can be
				// dropped straight into a select element.
				retString += "<option value="+dbo.getObject_id()+">"+dbo.getVal("DESCRIPTION")+"</option>\n";
			}
		} catch (SvException e) {
			log4j.error(e);
			// Any SvException is reported as 401 with the formatted Svarog message, whether it
			// comes from opening the session reader or from the query.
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
				// Any exception from the measure lookup ends as an empty 500 response. Only an
				// SvException outside this inner try, for example from opening the reader, maps to
				// 401.
				retArray = getMeasuresByMeasTypeDb(appTypeId, categoryCode, db, sessionId);
			} catch (Exception e) {
				log4j.error("Error:", e);
				return Response.status(500).build();
			}
			for (DbDataObject dbo : retArray.getItems()) {
				// SUPPORT_BASED_ON is placed raw as the second JavaScript argument of
				// loadMeasureGrid. It therefore has to be text that is a valid JavaScript token on
				// its own, such as a number.
				String type = (String) dbo.getVal("SUPPORT_BASED_ON");
				// jsToken writes a numeric category as a bare number and anything else as a quoted
				// JSON string. The double quotes are then turned into &quot; because the call sits
				// inside a double-quoted onclick attribute. Example: category 2 gives
				// loadMeasureGrid(id,type,2,'code'), while category A gives &quot;A&quot;, which
				// the browser decodes back to "A" before running the handler. SUPPORT_CODE goes in
				// single quotes as the fourth argument.
				String currString = "<li class=\"li_measure crop\" onclick=\"loadMeasureGrid(" + dbo.getObject_id().toString() + "," + type + "," + jsToken(categoryCode).replace("\"", "&quot;") +",'"+dbo.getVal("SUPPORT_CODE")+"')\" id=" + dbo.getObject_id() + ">"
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

	/**
	 * Returns the SUPPORT_TYPE objects linked to the given application type through
	 * LINK_SUPPORT_TYPE_WITH_APP_TYPE. Only those whose CATEGORY equals categoryCode exactly are
	 * kept, and they come back in SUPP_TYPE_ORDER order. getMeasuresByMeasureType uses the result
	 * to render the measure list.
	 */
	public static DbDataArray getMeasuresByMeasTypeDb(Integer appTypeId, String categoryCode, SvReader dbu, String token) throws SvException {
		DbDataArray retArray = new DbDataArray();
		// The Integer is converted through its string form to a primitive long, the form
		// getObjectsByLinkedId takes for the linked object id.
		long apptypeidlong = Long.valueOf(appTypeId.toString()).longValue();
		Long suppType = SvReader.getTypeIdByName("SUPPORT_TYPE");
		Long appType = SvReader.getTypeIdByName("APPLICATION_TYPE");
		DbDataObject dbl = SvCore.getLinkType("LINK_SUPPORT_TYPE_WITH_APP_TYPE", suppType, appType);

		DbDataArray dbList = dbu.getObjectsByLinkedId(apptypeidlong, appType, dbl, suppType, true, null, 0, 0);
		// The sort runs in memory on the returned items before the category filter. Because the
		// filter only drops items, the kept list stays in SUPP_TYPE_ORDER order.
		ArrayList<DbDataObject> listObject = dbList.getSortedItems("SUPP_TYPE_ORDER");
		for (DbDataObject curr : listObject) {
			String category = (String) curr.getVal("CATEGORY");
			// The comparison calls equals on the stored CATEGORY and is case sensitive, so a
			// linked support type needs a CATEGORY value to be examined.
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
			// Reads the stored versions of the SUPPORT_TYPE_STATUS objects of this application and
			// measure. Each returned item becomes one table row of status, time, user and note.
			Long type_id = SvReader.getTypeIdByName("SUPPORT_TYPE_STATUS");
			
			DbSearchCriterion cr1 = new DbSearchCriterion("PARENT_ID", DbCompareOperand.EQUAL, appObjId);
			DbSearchCriterion cr2 = new DbSearchCriterion("SUPPORT_TYPE_ID", DbCompareOperand.EQUAL, supportTypeId);
			DbSearchExpression expr= new DbSearchExpression().addDbSearchItem(cr1).addDbSearchItem(cr2);
			
			// Items are rendered in the order the reader returns them; no sorting is done here.
			DbDataArray dbArray = svr.getObjectsHistory(expr, type_id, 0, 0);
			for (DbDataObject tempMovement : dbArray.getItems()) {
				// a missing note is shown as an empty cell
				noteMeasure=String.valueOf(tempMovement.getVal("NOTE"));
				// String.valueOf turns a null NOTE into the four-letter text null, which is why
				// the check compares with that literal instead of testing for null.
				if(noteMeasure.equals("null")) {
					noteMeasure="";
				}
				// 57 is the type id of the user objects
				DbDataObject userObj=svr.getObjectById(tempMovement.getUser_id(), 57L, null);
				// Falls back to USER_NAME when FIRST_NAME is absent or only one character long, or
				// when LAST_NAME is absent. Otherwise it shows the first initial, a dot and the
				// last name. Example: FIRST_NAME Ab and LAST_NAME Cd give A.Cd.
				if(userObj.getVal("FIRST_NAME")==null || userObj.getVal("FIRST_NAME").toString().length()<=1 ||  userObj.getVal("LAST_NAME")==null) {
					userName=userObj.getVal("USER_NAME").toString();
				}
				else {
					userName=userObj.getVal("FIRST_NAME").toString().substring(0,1)+"."+userObj.getVal("LAST_NAME");
				}
				
				// The Joda pattern has no zero padding, so single-digit days, months, hours,
				// minutes and seconds appear as one digit.
				formattedDate=tempMovement.getDt_insert().toString(DateTimeFormat.forPattern("d.M.Y H:m:s"));
			    
				// The status cell is translated from status.st_ plus the lower-case status; for
				// example, status VALID looks up the key status.st_valid. Rows are plain
				// concatenated table rows meant to be inserted into an existing table body.
				historyMeasure+="<tr><td>"+I18n.getText("status.st_" + tempMovement.getStatus().toLowerCase())+"</td><td>"+formattedDate+"</td><td>"+userName+"</td><td>"+noteMeasure+"</td></tr>";
			}
			retvalString=historyMeasure;
		} catch (SvException e) {
			log4j.error(e);
			// Errors keep status 200 and put the formatted message in the body where the rows
			// would be. The status code alone does not tell the caller that something failed.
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
			// Reads all stored versions of the one APPLICATION object. Each version becomes a row
			// with status, time and user, and there is no note column.
			Long type_id = SvReader.getTypeIdByName("APPLICATION");
			
			DbSearchCriterion cr1 = new DbSearchCriterion("OBJECT_ID", DbCompareOperand.EQUAL, appObjId);
			DbSearchExpression expr= new DbSearchExpression().addDbSearchItem(cr1);
			
			DbDataArray dbArray = svr.getObjectsHistory(expr, type_id, 0, 0);
			for (DbDataObject tempMovement : dbArray.getItems()) {
				// 57 is the type id of the user objects
				DbDataObject userObj=svr.getObjectById(tempMovement.getUser_id(), 57L, null);
				// Same naming rule as the measure history, with one extra case: a LAST_NAME that
				// is blank or one character after trimming shows FIRST_NAME alone. Example: Ab
				// with last name X shows Ab.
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
				
				formattedDate=tempMovement.getDt_insert().toString(DateTimeFormat.forPattern("d.M.Y H:m:s"));
			    
				// The label key here is status. plus the lower-case status, without the st_ part
				// used by the measure history; for example, SUBMITTED looks up status.submitted.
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
		// One timestamp serves as both bounds of the window and as the read date, so a type is
		// listed only if it is open at the same instant it is read.
		DateTime currTime = new DateTime();
		DbSearchExpression dbSearchExpression = new DbSearchExpression();
		// Both bounds are strict. A type whose CREATE_FROM equals the current instant is not
		// listed yet, and one whose CREATE_TO equals it is no longer listed.
		DbSearchCriterion searchFrom = new DbSearchCriterion("CREATE_FROM", DbCompareOperand.LESS, currTime);
		DbSearchCriterion searchTo = new DbSearchCriterion("CREATE_TO", DbCompareOperand.GREATER, currTime);
		// YEAR is compared with the year path value as a string, so the stored YEAR and the path
		// text have to match character for character.
		DbSearchCriterion searchYear = new DbSearchCriterion("YEAR", DbCompareOperand.EQUAL, year);
		dbSearchExpression.addDbSearchItem(searchYear);
		dbSearchExpression.addDbSearchItem(searchFrom);
		dbSearchExpression.addDbSearchItem(searchTo);

		// A null result falls back to the empty array created above, so getAppTypes and other
		// callers can iterate over the items without a null check.
		DbDataArray objects = db.getObjects(dbSearchExpression, 158L, currTime, 1000, 0);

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
			// finalList starts empty. getMeasureDataDb fills it with the prefixed field
			// definitions that describe the columns of ret, and getTabularJson below uses it as
			// the column list.
			final DbDataArray finalList = new DbDataArray();
			// isAdmCtrl is passed as true, so claim values are read as they stand now rather than
			// at the application's reference date.
			DbDataArray ret = getMeasureDataDb(application_id, applicant_id, measure_id, finalList, sessionId,svr,true);
			if (retval[0] == 0 && ret != null) {
				// Cuts every row down to the ten grid columns and moves the land use plan's
				// identity onto the row itself. The row's object id then matches what saveObject
				// later reads back from the posted id.
				ret=removeUnneededVals(ret,"tbl", 5);
				cl = new CodeList(svr);	
				// getTabularJson combines the field list and the rows into the JSON shape jqGrid
				// loads. The CodeList is handed to it and released in finally.
				jsObj = finalList.getMembersJson().getTabularJson("", ret, null, finalList, exParams,cl);
				
				final Gson gson = new GsonBuilder().setPrettyPrinting().create();
				retvalStringF = gson.toJson(jsObj);
				
			}
			retvalString = retvalStringF;
		} catch (SvException e) {
			log4j.error(e);
			// Errors are returned as plain text with status 401, a fixed prefix and the formatted
			// message.
			return Response.status(401).entity("Системска грешка: " + e.getFormattedMessage()).type(MediaType.TEXT_PLAIN).build();
		} finally {
			if (cl!=null)
				cl.release();
			
			if (svr!=null)
				svr.release();
		}
		return Response.status(200).entity(retvalString).build();
	}

	/*
	 * Builds the measure data query: reads the application's dates, loads the
	 * related link types and object tables, joins them into one query, and
	 * collects the prefixed field lists.
	 */
	public static DbDataArray getMeasureDataDb(Long appid, Long applicantId, Long measureId, DbDataArray finalList,
			String token, SvReader svr, Boolean isAdmCtrl) throws SvException {
		DbDataArray ret = null;

		DbDataArray itCADrepoFLD = new DbDataArray();
		DbDataArray itCADobjFLD = new DbDataArray();
		DbDataArray itLUrepoFLD = new DbDataArray();
		DbDataArray itLUobjFLD = new DbDataArray();
		DbDataArray itLUCODErepoFLD = new DbDataArray();
		DbDataArray itLUCODEobjFLD = new DbDataArray();
		DbDataArray itSUPTYPErepoFLD = new DbDataArray();
		DbDataArray itSUPTYPEobjFLD = new DbDataArray();
		DbDataArray itSUPCLrepoFLD = new DbDataArray();
		DbDataArray itSUPCLobjFLD = new DbDataArray();
		DbDataArray itAPPrepoFLD = new DbDataArray();
		DbDataArray itAPPobjFLD = new DbDataArray();
		DateTime referenceDate = null;
		DateTime referenceDateSubmit = null;

		Long applicant_id = applicantId;
		Long measure_id = measureId;

		// The application has to exist. Its dates decide at which moment the parcel, land use plan
		// and land use code tables are read.
		DbDataObject dboApp = svr.getObjectById(appid, SvReader.getTypeIdByName("APPLICATION", null), null);
		if (dboApp.getVal("SUBMIT_DATE") != null) {
			referenceDateSubmit = (DateTime) dboApp.getVal("SUBMIT_DATE");
		}
		if (dboApp.getVal("REFERENCE_DATE") != null) {
			referenceDate = (DateTime) dboApp.getVal("REFERENCE_DATE");
		}
		// Fallback order for the read date: REFERENCE_DATE, else SUBMIT_DATE, else now. Example:
		// with no REFERENCE_DATE but a SUBMIT_DATE set, the submit date is used; with neither set,
		// the current time is used.
		if (referenceDateSubmit == null) {
			referenceDateSubmit = new DateTime();
		}
		if (referenceDate == null) {
			referenceDate = referenceDateSubmit;
		}

		// LINK_LANDUSE_CAD ties land use plans to parcels and LINK_SUPPORT_TYPE_WITH_LAND_USE_CODE
		// ties the measure to land use codes. The two support claim link types are only fed into
		// the claim subquery as parameters.
		DbDataObject dbllu = SvCore.getLinkType("LINK_LANDUSE_CAD", SvReader.getTypeIdByName("LAND_USE_PLAN", null),
				SvReader.getTypeIdByName("CAD_PARCEL", null));
		DbDataObject dbllucode = SvCore.getLinkType("LINK_SUPPORT_TYPE_WITH_LAND_USE_CODE",
				SvReader.getTypeIdByName("SUPPORT_TYPE", null), SvReader.getTypeIdByName("LAND_USE_CODE", null));
		DbDataObject dblTypeClaim = SvCore.getLinkType("LINK_SUPPORT_CLAIM_WITH_SUPPORT_TYPE",
				SvReader.getTypeIdByName("SUPPORT_CLAIM", null), SvReader.getTypeIdByName("SUPPORT_TYPE", null));
		DbDataObject dblParcelClaim = SvCore.getLinkType("LINK_SUPPORT_CLAIM_WITH_LANDUSE",
				SvReader.getTypeIdByName("SUPPORT_CLAIM", null), SvReader.getTypeIdByName("LAND_USE_PLAN", null));

		// Table descriptors are read as objects of type 50. repoDbt is the one with id 1, and its
		// field list is attached to every query item below together with the item's own table
		// fields.
		DbDataObject repoDbt = svr.getObjectById(1L, 50L, null);

		DbDataObject dbtCAD = svr.getObjectById(SvReader.getTypeIdByName("CAD_PARCEL", null), 50L, null);

		DbDataObject dbtLU = svr.getObjectById(SvReader.getTypeIdByName("LAND_USE_PLAN", null), 50L, null);

		DbDataObject dbtLUCode = svr.getObjectById(SvReader.getTypeIdByName("LAND_USE_CODE", null), 50L, null);

		DbDataObject dbtSUP_TYPE = svr.getObjectById(SvReader.getTypeIdByName("SUPPORT_TYPE", null), 50L, null);

		DbDataObject dbtSUP_CLAIM = svr.getObjectById(SvReader.getTypeIdByName("SUPPORT_CLAIM", null), 50L, null);

		DbDataObject dbtAPP = svr.getObjectById(SvReader.getTypeIdByName("APPLICATION", null), 50L, null);
		// The parcel side is limited to parcels whose PARENT_ID is the applicant, and the support
		// type side to the one selected measure.
		DbSearch dbSCAD = new DbSearchCriterion("PARENT_ID", DbSearchCriterion.DbCompareOperand.EQUAL, applicant_id);
		DbSearch dbSSupport_type = new DbSearchCriterion("OBJECT_ID", DbSearchCriterion.DbCompareOperand.EQUAL,
				measure_id);
		DbSearchExpression dbSEapp = new DbSearchExpression();
		DbSearchCriterion dbsapp = new DbSearchCriterion("OBJECT_ID", DbSearchCriterion.DbCompareOperand.EQUAL, appid);
		dbsapp.setNextCritOperand(DbSearch.DbLogicOperand.OR.toString());
		DbSearchCriterion dbsappisNull = new DbSearchCriterion("OBJECT_ID", DbSearchCriterion.DbCompareOperand.ISNULL);
		dbSEapp.addDbSearchItem(dbsapp);
		dbSEapp.addDbSearchItem(dbsappisNull);

		// Field lists are read separately for each item so that each can later be prefixed with
		// that item's own table index.
		itCADrepoFLD = SvReader.getFields(repoDbt.getObject_id());
		itCADobjFLD = SvReader.getFields(dbtCAD.getObject_id());
		itLUrepoFLD = SvReader.getFields(repoDbt.getObject_id());
		itLUobjFLD = SvReader.getFields(dbtLU.getObject_id());
		itLUCODErepoFLD = SvReader.getFields(repoDbt.getObject_id());
		itLUCODEobjFLD = SvReader.getFields(dbtLUCode.getObject_id());
		itSUPTYPErepoFLD = SvReader.getFields(repoDbt.getObject_id());
		itSUPTYPEobjFLD = SvReader.getFields(dbtSUP_TYPE.getObject_id());
		itSUPCLrepoFLD = SvReader.getFields(repoDbt.getObject_id());
		itSUPCLobjFLD = SvReader.getFields(dbtSUP_CLAIM.getObject_id());
		itAPPrepoFLD = SvReader.getFields(repoDbt.getObject_id());
		itAPPobjFLD = SvReader.getFields(dbtAPP.getObject_id());

		// Item 0: the applicant's parcels, inner-joined to the next item through the reverse of
		// LINK_LANDUSE_CAD and read at referenceDate.
		DbQueryObject itCAD = new DbQueryObject(repoDbt, itCADrepoFLD, dbtCAD, itCADobjFLD, dbSCAD,
				DbQueryObject.DbJoinType.INNER, dbllu, DbQueryObject.LinkType.DBLINK_REVERSE, null, referenceDate);
		// Item 1: land use plans, joined to the land use code item on CROP_CODE = LAND_USE_CODE
		// instead of through a link object.
		DbQueryObject itLU = new DbQueryObject(repoDbt, itLUrepoFLD, dbtLU, itLUobjFLD, null,
				DbQueryObject.DbJoinType.INNER, null, DbQueryObject.LinkType.CUSTOM, null, referenceDate);
		itLU.setCustomJoinCol1("CROP_CODE");
		itLU.setCustomJoinCol2("LAND_USE_CODE");
		// Item 2: land use codes, inner-joined through the reverse of the support type to land use
		// code link, toward the measure item that follows.
		DbQueryObject itLUCode = new DbQueryObject(repoDbt, itLUCODErepoFLD, dbtLUCode, itLUCODEobjFLD, null,
				DbQueryObject.DbJoinType.INNER, dbllucode, DbQueryObject.LinkType.DBLINK_REVERSE, null, referenceDate);
		String schema = SvConf.getDefaultSchema();
		// Item 3: the selected measure, left-joined with the free-text ON clause below. Unlike the
		// items above, it gets no reference date argument.
		DbQueryObject itSupType = new DbQueryObject(repoDbt, itSUPTYPErepoFLD, dbtSUP_TYPE, itSUPTYPEobjFLD,
				dbSSupport_type, DbQueryObject.DbJoinType.LEFT, null, DbQueryObject.LinkType.CUSTOM_FREETEXT, null);
		String repoName = SvConf.getMasterRepo();
		// The ON clause ties the land use plan row (tbl1) and the measure row (tbl3) to the claim
		// subquery lnk3. In this query the subquery's with_animal column carries the land use plan
		// id taken from the claim-to-land-use link.
		itSupType.setCustomFreeTextJoin(
				" on tbl1.object_id = lnk3.with_animal AND tbl3.object_id = lnk3.with_support_cl");
		// The subquery selects claims whose repository PARENT_ID is the application, that have
		// both a land use link (lnk2) and a support type link (lnk3), and that are valid at the
		// given instant. Schema and master repository names come from SvConf.
		String crLeft = "(SELECT tbl1.dcl AS dcl, lnk2.link_obj_id_2 AS with_animal, lnk3.link_obj_id_2 AS with_support_cl, tbl1.adm AS adm, tbl1.adm_1 AS adm_1, tbl1.adm_org AS adm_org   FROM "
				+ schema + "." + repoName + " rep1           INNER JOIN " + schema
				+ ".support_claim tbl1 ON rep1.meta_pkid = tbl1.pkid           INNER JOIN " + schema + "." + repoName
				+ "_link lnk2 ON lnk2.link_obj_id_1 = rep1.object_id           INNER JOIN " + schema + "." + repoName
				+ "_link lnk3 ON lnk3.link_obj_id_1 = rep1.object_id      WHERE lnk2.link_type_id = ?            AND lnk3.link_type_id = ?            AND rep1.parent_id = ?            AND ? between rep1.dt_insert and rep1.dt_delete) lnk3";

		// The values have to stay in the order of the four ? marks: claim-to-land-use link type,
		// claim-to-support-type link type, application id, then the instant used for the validity
		// window.
		ArrayList<Object> crParams = new ArrayList<Object>();
		crParams.add(dblParcelClaim.getObject_id());
		crParams.add(dblTypeClaim.getObject_id());
		crParams.add(appid);
		// Administrative control reads the claims as they stand now, so values saved during the
		// control show up. Every other caller reads them as of the reference date.
		if (isAdmCtrl) {
			crParams.add(new DateTime());
		} else {
			crParams.add(referenceDate);
		}

		// Only the declared, administrative, second administrative and organic values of the claim
		// are exposed, under the lnk3_ names that removeUnneededVals and saveObjectAllImpl look
		// for.
		String fieldList = " lnk3.dcl as lnk3_dcl, lnk3.adm as lnk3_adm, lnk3.adm_1 as lnk3_adm_1, lnk3.adm_org as lnk3_adm_org ";

		DbQueryObject itClaimSubquery = new DbQueryObject(crLeft, null, crParams, fieldList);

		DbQueryExpression q = new DbQueryExpression();
		q.addItem(itCAD);
		q.addItem(itLU);
		q.addItem(itLUCode);
		q.addItem(itSupType);
		q.addItem(itClaimSubquery);

		// Rows come back with columns named by table prefix and field, for example TBL1_OBJECT_ID,
		// TBL1_AREA or LNK3_DCL. saveObjectAllImpl and getSumMeasureDataCultureByAppId read these
		// names directly.
		ret = svr.getObjects(q, null, null);

		// The query has already run. The tbl index given to each list follows the position of its
		// item in q, for example 0 for parcels and 1 for land use plans; the support claim fields
		// come from the subquery aliased lnk3.
		itCADrepoFLD = prefixFields(itCADrepoFLD, "tbl", 0);
		itCADobjFLD = prefixFields(itCADobjFLD, "tbl", 0);
		itLUrepoFLD = prefixFields(itLUrepoFLD, "tbl", 1);
		itLUobjFLD = prefixFields(itLUobjFLD, "tbl", 1);
		itLUCODErepoFLD = prefixFields(itLUCODErepoFLD, "tbl", 2);
		itLUCODEobjFLD = prefixFields(itLUCODEobjFLD, "tbl", 2);
		itSUPTYPErepoFLD = prefixFields(itSUPTYPErepoFLD, "tbl", 3);
		itSUPTYPEobjFLD = prefixFields(itSUPTYPEobjFLD, "tbl", 3);
		// The claim field lists take the lnk prefix with index 3 so their names match the LNK3_
		// columns of the subquery; for example, DCL becomes LNK3_DCL.
		itSUPCLrepoFLD = prefixFields(itSUPCLrepoFLD, "lnk", 3);
		itSUPCLobjFLD = prefixFields(itSUPCLobjFLD, "lnk", 3);
		itAPPrepoFLD = prefixFields(itAPPrepoFLD, "tbl", 5);
		itAPPobjFLD = prefixFields(itAPPobjFLD, "tbl", 5);

		// The caller's list receives only the parcel, land use plan and support claim fields,
		// with repository fields before object fields.
		finalList.getItems().addAll(itCADrepoFLD.getItems());
		finalList.getItems().addAll(itCADobjFLD.getItems());
		finalList.getItems().addAll(itLUrepoFLD.getItems());
		finalList.getItems().addAll(itLUobjFLD.getItems());
		finalList.getItems().addAll(itSUPCLrepoFLD.getItems());
		finalList.getItems().addAll(itSUPCLobjFLD.getItems());

		return ret;
	}

	/**
	 * This service returns js configuration of jqgrid depending on what user can do
	 */

	@GET
	@Produces("application/javascript;charset=utf-8")
	@Path("/getJqGridConfig/{session_id}/{measure_id}/{applicant_id}/{application_id}/{table_id}/{pager_id}/{is_master}/{grid_height}")
	public Response getJqGridConfig(@PathParam("session_id") String sessionId,
			@PathParam("measure_id") Long measure_id, @PathParam("applicant_id") Long applicant_id,
			@PathParam("application_id") Long application_id, @PathParam("table_id") String tableId,
			@PathParam("is_master") String isMaster, @PathParam("pager_id") String pagerId,
			@PathParam("grid_height") String grid_height, @Context HttpServletRequest httpRequest) throws Exception {
		SvReader db = null;

		String retvalString = "";
		try {
			db = new SvReader(sessionId);

			// AdmControl answers with the measure's ADM status as response text. IN_PROCESS or
			// empty text keeps the ADM columns and the administrative control button available
			// further down; any other value locks them.
			AdmControl admControl = new AdmControl();
			Response statusResponse = admControl.getSupportTypeStatus(sessionId, application_id, measure_id, "Y", 0, 0, "N");
			String m_status = statusResponse.getEntity().toString();

			JsonObject retJson = new JsonObject();

			DbDataObject application = db.getObjectById(application_id, SvReader.getTypeIdByName("APPLICATION", null),
					null);

			// The application's workflow status decides between a read-only and an editable grid,
			// and which pager buttons are added at the end.
			String status = application.getStatus();

			DbDataObject supportType = db.getObjectById(measure_id, SvReader.getTypeIdByName("SUPPORT_TYPE", null), null);

			// Field definitions are objects of type 51 whose parent is each table's type id.
			// fieldsADM reads the same SUPPORT_CLAIM fields as fieldsDCL and is indexed
			// separately.
			DbDataArray fieldsCAD = db.getObjectsByParentId(SvReader.getTypeIdByName("CAD_PARCEL", null), 51L, null, 0, 0);
			DbDataArray fieldsLU = db.getObjectsByParentId(SvReader.getTypeIdByName("LAND_USE_PLAN", null), 51L, null, 0,
					0);
			DbDataArray fieldsLUCODE = db.getObjectsByParentId(SvReader.getTypeIdByName("LAND_USE_CODE", null), 51L, null,
					0, 0);
			DbDataArray fieldsDCL = db.getObjectsByParentId(SvReader.getTypeIdByName("SUPPORT_CLAIM", null), 51L, null, 0,
					0);
			DbDataArray fieldsADM = db.getObjectsByParentId(SvReader.getTypeIdByName("SUPPORT_CLAIM", null), 51L, null, 0,
					0);

			// After indexing by FIELD_NAME, fields are looked up with keys made of the type id
			// followed by the upper-case field name, as finFields does below.
			fieldsCAD.rebuildIndex("FIELD_NAME");
			fieldsLU.rebuildIndex("FIELD_NAME");
			fieldsDCL.rebuildIndex("FIELD_NAME");
			fieldsADM.rebuildIndex("FIELD_NAME");

			// get user to identify adm / agz
			DbDataObject dboUser = SvReader.getUserBySession(sessionId);

			// addapt to FINAL version of table
			DbDataArray finFields = new DbDataArray();
			// Repository fields (parent 1) form the first grid columns, ahead of the table fields
			// chosen in finFields.
			DbDataArray repoFields = db.getObjectsByParentId(1L, 51L, null, 0, 0);
			repoFields.rebuildIndex("FIELD_NAME");

			fieldsLUCODE.rebuildIndex("FIELD_NAME");

			// Grid columns are picked in display order: parcel national code, parcel id and sub;
			// plants and area from the land use plan; the land use description; then DCL, ADM,
			// ADM_1 and ADM_ORG from the claim. A lookup that finds nothing leaves a null entry,
			// which the column loop skips.
			finFields.addDataItem(
					fieldsCAD.getItemByIdx(SvReader.getTypeIdByName("CAD_PARCEL", null) + "national_code".toUpperCase()));
			finFields.addDataItem(
					fieldsCAD.getItemByIdx(SvReader.getTypeIdByName("CAD_PARCEL", null) + "parcel_id".toUpperCase()));
			finFields.addDataItem(
					fieldsCAD.getItemByIdx(SvReader.getTypeIdByName("CAD_PARCEL", null) + "sub".toUpperCase()));
			finFields.addDataItem(fieldsLU.getItemByIdx(
					SvReader.getTypeIdByName("LAND_USE_PLAN", null) + "number_plants".toUpperCase()));
			finFields.addDataItem(
					fieldsLU.getItemByIdx(SvReader.getTypeIdByName("LAND_USE_PLAN", null) + "area".toUpperCase()));
			finFields.addDataItem(fieldsLUCODE.getItemByIdx(
					SvReader.getTypeIdByName("LAND_USE_CODE", null) + "land_use_description".toUpperCase()));
			finFields.addDataItem(
					fieldsDCL.getItemByIdx(SvReader.getTypeIdByName("SUPPORT_CLAIM", null) + "dcl".toUpperCase()));
			finFields.addDataItem(
					fieldsADM.getItemByIdx(SvReader.getTypeIdByName("SUPPORT_CLAIM", null) + "adm".toUpperCase()));
			finFields.addDataItem(
					fieldsADM.getItemByIdx(SvReader.getTypeIdByName("SUPPORT_CLAIM", null) + "adm_1".toUpperCase()));
			finFields.addDataItem(
					fieldsADM.getItemByIdx(SvReader.getTypeIdByName("SUPPORT_CLAIM", null) + "adm_org".toUpperCase()));

			/**
			 * addtititional params to be sent to the controller which will process the
			 * adding of new rows
			 */
			JsonObject addParams = new JsonObject();
			// These settings are sent as the addParams member of the grid options, with _dokdata
			// set to FormData as an extra parameter posted when a row is added.
			addParams.addProperty("useDefValues", true);
			JsonObject addParamsSub = new JsonObject();
			addParamsSub.addProperty("keys", true);
			JsonObject addParamsSub2 = new JsonObject();
			addParamsSub2.addProperty("_dokdata", "FormData");
			addParamsSub.add("extraparam", addParamsSub2);
			addParams.add("addRowParams", addParamsSub);
			/**
			 * End of additional parameters
			 */

			String titleCode = (String) supportType.getVal("SUPPORT_CODE") + " - " + (String) supportType.getVal("SUPPORT_DESCR");
			// create JSON properties
			retJson.addProperty("caption", titleCode);
			// loadonce with 20 rows per page makes the grid fetch all rows once and page through
			// them on the client.
			retJson.addProperty("viewrecords", true);
			retJson.addProperty("sortorder", "asc");
			retJson.addProperty("loadonce", true);
			retJson.addProperty("datatype", "json");
			retJson.addProperty("height", grid_height); // can be numeric or "auto"
			retJson.addProperty("rowNum", 20);
			retJson.addProperty("page", 1);
			retJson.add("addParams", addParams);
			retJson.addProperty("pager", "#" + pagerId);
			// Submitted or changed applications get a read-only grid. In every other state cells
			// are edited one at a time and posted to saveObject for this application and measure.
			// afterSubmitCell then checks the plain-text answer for ok.
			if (status.equals("SUBMITTED") || status.equals("CHANGED")) {
				retJson.addProperty("cellEdit", false);
			} else {
				retJson.addProperty("cellEdit", true);
				// JSON cannot carry functions, so placeholder strings are stored here and replaced
				// with JavaScript source text after serialisation.
				retJson.addProperty("beforeEditCell", "{PH_BEFORECELLEDIT}");
				retJson.addProperty("cellsubmit", "remote");
				// The cell URL carries the application and the measure. saveObject takes the land
				// use plan from the posted id value, which for these rows is the land use plan id.
				retJson.addProperty("cellurl",
						"/triglav_rest/application/saveObject/" + sessionId + "/" + application_id + "/" + measure_id);
				retJson.addProperty("afterSubmitCell", "{REPLACE_AFTERSUBMIT}");

			}
			// retGroup stays empty unless the table is SUPPORT_TYPE. In that case the {GROUP_TEXT}
			// placeholder is never written, so replacing it below changes nothing.
			String retGroup = "";

			// Definition of grouping for catalogs
			Long typeId = SvReader.getTypeIdByName(tableId);

			if (tableId.equals("SUPPORT_TYPE")) {
				// Groups rows by LAND_USE_DESCRIPTION, collapsed, with summary rows in the group
				// header. This text replaces the quoted {GROUP_TEXT} placeholder after
				// serialisation, so it has to stay valid JavaScript object syntax.
				retGroup = "{" + "\"groupField\" : [\"LAND_USE_DESCRIPTION\"],\n" + " \"groupOrder\" : [\"asc\"] ,\n"
						+ "\"groupDataSorted\" : true,\n" + "\"groupCollapse\" : true,\n" + " \"groupSummary\" : true"
						+

						"  , \n" + " \"groupSummaryPos\" : \"header\" , \n" + " \"showSummaryOnHide\" : true"

						+ "}";

				retJson.addProperty("grouping", true);

				retJson.addProperty("groupingView", "{GROUP_TEXT}");
				retJson.addProperty("caption", "Групирани по култура");

			}
			// end of definition of grouping

			// add flag for adm / agz
			String user_type = (String) dboUser.getVal("USER_TYPE");

			// beforeEditCell handler
			String beforeCellEdit = "function (rowid, cellname, value, iRow, iCol){ debugger; globalIRow=iRow; globalICol=iCol;"
					+ " }";

			// The data URL points at getMeasureDataByAppId with the same ids. The session user's
			// USER_TYPE is its last segment and also selects the ADM branches below.
			retJson.addProperty("url", "/triglav_rest/application/getMeasureDataByAppId/" + sessionId + "/" + applicant_id
					+ "/" + measure_id + "/" + application_id + "/" + user_type);

			// editurl and saveurl carry 0 for application and measure, unlike the cell URL, which
			// carries the real ids.
			retJson.addProperty("editurl", "/triglav_rest/application/saveObject/" + sessionId + "/" + 0 + "/"
					+ 0 + "/");
			retJson.addProperty("saveurl", "/triglav_rest/application/saveObject/" + sessionId + "/" + 0 + "/"
					+ 0 + "/");
			// List of columns
			JsonArray colModel = new JsonArray();
			JsonArray colNames = new JsonArray();

			// create colModel node

			for (DbDataObject obj : repoFields.getItems()) {
				if (((String) obj.getVal("FIELD_NAME")).equals("META_PKID")) {
					continue;

				} else {
					JsonObject jsCol = null;
					if (obj.getVal("gui_metadata") != null) {
						try {
							// A cast failure, for example metadata that is not a JsonObject, is
							// printed and replaced by an empty column object so the column is
							// still listed.
							jsCol = (JsonObject) obj.getVal("gui_metadata");
						} catch (Exception e) {

							System.out.println("BAD JSON METADATA FOR:" + (String) obj.getVal("FIELD_NAME"));
							e.printStackTrace();
							jsCol = new JsonObject();
						}
					} else {
						jsCol = new JsonObject();
					}

					// i18n text
					String title = (String) obj.getVal("LABEL_CODE");
					// Labels are translated with the default locale. A missing translation adds a
					// JSON null to colNames, so names and column models stay aligned by index.
					title = I18n.getText(SvConf.getDefaultLocale(), title);
					if (title == null) {
						colNames.add(new JsonNull());
					} else {
						colNames.add(new JsonPrimitive(title));
					}
					jsCol.addProperty("name", (String) obj.getVal("FIELD_NAME"));
					jsCol.addProperty("index", (String) obj.getVal("FIELD_NAME"));

					// The column object is added to colModel before hidden is set. Because it is
					// the same object, the later property still appears in the output.
					colModel.add(jsCol);
					if (((String) obj.getVal("FIELD_NAME")).equals("STATUS")) {
						jsCol.addProperty("hidden", true);
					}

				}

			}

			// Table columns: null entries from failed lookups are skipped. Each remaining field
			// gets edit rules that depend on application status, user type and the ADM status.
			for (DbDataObject obj : finFields.getItems()) {
				if (obj != null) {
					JsonObject jsCol = null;
					if (obj.getVal("gui_metadata") != null) {
						try {
							jsCol = (JsonObject) obj.getVal("gui_metadata");
						} catch (Exception e) {

							System.out.println("BAD JSON METADATA FOR:" + (String) obj.getVal("FIELD_NAME"));
							e.printStackTrace();
							jsCol = new JsonObject();
						}
					} else {
						jsCol = new JsonObject();
					}
					if (((String) obj.getVal("FIELD_NAME")).equals("DESCRIPTION")) {
						jsCol.addProperty("formatter", "showLINK");
					}
					// During administrative control an ADM user may edit ADM and ADM_1. ADM_ORG is
					// editable too but hidden unless the measure's HAS_ORGANIC is true. Every
					// other column is read-only.
					if (status.equals("ADM_CTRL") && user_type.equals("ADM")) {
						if (obj.getVal("FIELD_NAME").equals("ADM") || obj.getVal("FIELD_NAME").equals("ADM_1")) {
							JsonObject subObj = new JsonObject();
							subObj.addProperty("readonly", false);
							jsCol.add("editoptions", subObj);
							jsCol.addProperty("editable", true);
							if (obj.getVal("FIELD_NAME").equals("ADM_1")) {
								if (!supportType.getVal("SUPPORT_CODE").equals("1.11")
										&& !supportType.getVal("SUPPORT_CODE").equals("1.9")) {
								}
							}
						} else if (obj.getVal("FIELD_NAME").equals("ADM_ORG")) {
							JsonObject subObj = new JsonObject();
							subObj.addProperty("readonly", false);
							jsCol.add("editoptions", subObj);
							jsCol.addProperty("editable", true);
							// A null HAS_ORGANIC counts the same as false and hides the organic
							// column.
							if (supportType.getVal("HAS_ORGANIC") == null) {
								jsCol.addProperty("hidden", true);
							} else {
								if (!(boolean) supportType.getVal("HAS_ORGANIC")) {
									jsCol.addProperty("hidden", true);
								}
							}

						} else {
							JsonObject subObj = new JsonObject();
							subObj.addProperty("readonly", true);
							jsCol.add("editoptions", subObj);
							jsCol.addProperty("editable", false);

						}
					} else {
						// In every other status, or for other users, the three ADM columns are
						// hidden. DCL becomes editable only when the application is VALID or
						// CORR_DCL, and all other columns are set read-only.
						if (obj.getVal("FIELD_NAME").equals("ADM") || obj.getVal("FIELD_NAME").equals("ADM_1")
								|| obj.getVal("FIELD_NAME").equals("ADM_ORG")) {
							jsCol.addProperty("hidden", true);
						}
						if (obj.getVal("FIELD_NAME").equals("DCL")) {
							if (status.equals("VALID") || status.equals("CORR_DCL")) {

								JsonObject subObj = new JsonObject();
								subObj.addProperty("readonly", false);
								jsCol.add("editoptions", subObj);
								jsCol.addProperty("editable", true);
							}

						} else {
							JsonObject subObj = new JsonObject();
							subObj.addProperty("readonly", true);
							jsCol.add("editoptions", subObj);
							jsCol.addProperty("editable", false);
						}
					}

					// Once the ADM status is anything other than IN_PROCESS or empty, the three
					// ADM columns are forced back to read-only, overriding the edit rules set
					// above.
					if (m_status.equals("IN_PROCESS") || m_status.isEmpty()) {
					} else {
						if (obj.getVal("FIELD_NAME").equals("ADM") || obj.getVal("FIELD_NAME").equals("ADM_1")
								|| obj.getVal("FIELD_NAME").equals("ADM_ORG")) {
							JsonObject subObj = new JsonObject();
							subObj.addProperty("readonly", true);
							jsCol.add("editoptions", subObj);
							jsCol.addProperty("editable", false);
						}
					}

					// i18n text
					String title = (String) obj.getVal("LABEL_CODE");
					// Fields that are not nullable get an asterisk after the translated label, so
					// the user sees which values are required. IS_NULL is unboxed here, so every
					// listed field needs the value.
					Boolean IsNull = (Boolean) obj.getVal("IS_NULL");
					if (!IsNull) {
						title = I18n.getText(SvConf.getDefaultLocale(), title) + "*";
					} else {
						title = I18n.getText(SvConf.getDefaultLocale(), title);
					}
					if (title == null) {
						colNames.add(new JsonNull());
					} else {
						colNames.add(new JsonPrimitive(title));
					}

					jsCol.addProperty("name", (String) obj.getVal("FIELD_NAME"));
					jsCol.addProperty("index", (String) obj.getVal("FIELD_NAME"));
					// add codes to edit options
					Long code_list_id = (Long) obj.getVal("code_list_id");

					// Claim value columns get their code list removed so they stay free numeric
					// input. Any other field with a code list becomes a select.
					if (((String) obj.getVal("FIELD_NAME")).equals("DCL")) {
						code_list_id = null;

					}
					if (((String) obj.getVal("FIELD_NAME")).equals("ADM")) {
						code_list_id = null;

					}
					if (((String) obj.getVal("FIELD_NAME")).equals("ADM_1")) {
						code_list_id = null;

					}
					if (((String) obj.getVal("FIELD_NAME")).equals("ADM_ORG")) {
						code_list_id = null;

					}

					if (code_list_id != null) {
						JsonObject jsCodes = new JsonObject();
						JsonObject jsCodeEnclose = new JsonObject();
						CodeList cl = new CodeList(db);
						// Each code adds one CODE_VALUE to translated LABEL_CODE pair to the
						// select options; for example, code 1 gives {"1": label}. This replaces
						// any editoptions set earlier for the column, because JsonObject.add
						// replaces an existing member.
						DbDataArray codes = cl.getCodeListBase(code_list_id);

						for (DbDataObject objCodes : codes.getItems()) {
							String key = (String) objCodes.getVal("CODE_VALUE");
							String value = (String) objCodes.getVal("LABEL_CODE");
							value = I18n.getText(SvConf.getDefaultLocale(), value);
							jsCodes.addProperty(key, value);
						}
						jsCodeEnclose.add("value", jsCodes);

						jsCol.addProperty("edittype", "select");
					
						jsCol.add("editoptions", jsCodeEnclose);
					}

					// When the grid's table is SUPPORT_TYPE, ALLOWED_AREA columns get a summed
					// group summary with an area template.
					if (SvReader.getTypeIdByName("SUPPORT_TYPE").equals(typeId) && (obj.getVal("FIELD_NAME").equals("ALLOWED_AREA"))) {
						jsCol.addProperty("summaryType", "sum");
						jsCol.addProperty("summaryTpl", "Вкупно : {0} m2");
					}

					String fieldName = (String) obj.getVal("field_name");
					JsonObject editRules = new JsonObject();
					// PKID columns get no edit rules. NUMERIC columns require a number and stay
					// editable in the edit form even when hidden.
					if (fieldName.equals("PKID")) {
						colModel.add(jsCol);
					} else {
						String fieldType = (String) obj.getVal("field_type");

						if (fieldType.equals("NUMERIC")) {
							editRules.addProperty("number", true);
							editRules.addProperty("edithidden", true);
							jsCol.add("editrules", editRules);
							colModel.add(jsCol);
						} else {

							colModel.add(jsCol);
						}
					}
				}
			}
			retJson.add("colNames", colNames);
			retJson.add("colModel", colModel);

			/*
			 * add tool bar definitions
			 */
			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			// After serialisation each placeholder is a quoted JSON string. The String.replace
			// calls below look for the exact text "{NAME}" including its quotes.
			retvalString = gson.toJson(retJson);

			String afterSubmitCell = "function(response,postdata){if(response.responseText==\"ok\")success=true; "
					+ "else success = false;return [success,response.responseText]}";

			// afterSubmitCell counts only the exact response text ok as success and passes any
			// other text back as the error the grid shows. This is how saveObject's validation
			// messages reach the user.
			retvalString = retvalString.replace("\"{REPLACE_AFTERSUBMIT}\"", afterSubmitCell);
			// The {SEL_ROW_PH} placeholder is replaced only if some gui_metadata carries it, since
			// this method does not write it.
			retvalString = retvalString.replace("\"{SEL_ROW_PH}\"", "saveEdit");
			retvalString = retvalString.replace("\"{GROUP_TEXT}\"", retGroup);
			String editCfg = "{editCaption: \"ПРОМЕНИ\"," + "recreateForm: true," + "closeAfterEdit: true,"
					+ "reloadAfterSubmit:true," + "closeAfterAdd: true," + "bSubmit: \"Потврди\","
					+ "bCancel: \"Поништи\"," + "cData: \"Поништи\"," + "}";

			String addCfg = "{addCaption: \"НОВ ЗАПИС - *задолжителни полиња\"," + "recreateForm: true,"
					+ "closeAfterAdd: true," + "bSubmit: \"Потврди\"," + "bCancel: \"Поништи\"}";
			String deleteCfg = "{caption: \"ИЗБРИШИ\"," + "msg: \"Избриши го селектираниот ред ?\","
					+ "bSubmit: \"Потврди\"," + "bCancel: \"Поништи\"," + "recreateForm: true,"
					+ "closeAfterDelete: true," + "reloadAfterSubmit: true," + "closeAfterDelete: true}";
			String strPager = "";
			// Table and pager ids pass through jsString so they become quoted JavaScript strings.
			// The built-in edit, add, delete and search buttons are off; only custom buttons are
			// added below.
			strPager = "jQuery(" + jsString("#" + tableId) + ").jqGrid('navGrid', " + jsString("#" + pagerId)
					+ ", {edit : false,add : false,del : false,search : false,pdf: false,alertcap: \"Известување !\",alerttext: \"Ве молиме селектирајте ред.\",viewtext: \"View\",closeOnEscape: true,edittext: \"Промени\",viewrecords: true,refreshtext: \"Освежи\",addtext: \"Додади\",deltext: \"Избриши\",},"
					+ editCfg + "," + addCfg + ", " + deleteCfg + ")";

			// Submitted and changed applications get the grid and the plain pager. The user type 0
			// during ADM_CTRL is handled the same way.
			if ((status.equals("SUBMITTED")) || (status.equals("CHANGED")) || (status.equals("ADM_CTRL") && user_type.equals("0") )) {
				String tableSelector = jsString("#" + tableId);
			

				retvalString = "jQuery(document).ready(" + "function() {" + "$(" + tableSelector + ").jqGrid("
						+ retvalString + ");" + strPager + "});";

			} else if (status.equals("ADM_CTRL") && user_type.equals("ADM")) {

				// ADM users in ADM_CTRL get a Save changes button that calls saveCurrentEdit.
				// While the ADM status is IN_PROCESS or empty, they also get a button that calls
				// saveADM.
				String saveCurrentEdit = "{"

						+ " caption:\"Зачувај промени\"," + " buttonicon:\"ui-icon-newwin\","
						+ " onClickButton: function (){" + "saveCurrentEdit();}," + " position: \"last\","
						+ " title:\"\", cursor: \"pointer\"}";

				if (m_status.equals("IN_PROCESS") || m_status.isEmpty()) {
					// saveADM receives the measure id as a number and the fixed string '1'.
					String saveallAdm = "{" + " caption:\"Административна контрола\"," + " buttonicon:\"ui-icon-newwin\","
							+ " onClickButton: function() { " + "saveADM(" + measure_id.toString() + ", '1');},"
							+ " position: \"last\"," + " id:\"applyadm\"," + " title:\"\", cursor: \"pointer\"}";

					strPager = strPager + ".jqGrid('navButtonAdd'," + jsString("#" + pagerId) + "," + saveallAdm + ")";

				}

				strPager = strPager + ".jqGrid('navButtonAdd'," + jsString("#" + pagerId) + "," + saveCurrentEdit + ")";

				retvalString = "jQuery(document).ready(" + "function() {" + "$(" + jsString("#" + tableId) + ").jqGrid("
						+ retvalString + ");" + strPager + "});";

				// Only this branch and the final one swap in {PH_BEFORECELLEDIT}, which was
				// written only when cell editing was enabled.
				retvalString = retvalString.replace("\"{PH_BEFORECELLEDIT}\"", beforeCellEdit);

			} else {

				// Everyone else gets a button calling saveall with the measure id and '1', plus
				// the same Save changes button.
				String saveCurrentEdit = "{"

						+ " caption:\"Зачувај промени\"," + " buttonicon:\"ui-icon-newwin\","
						+ " onClickButton: function (){" + "saveCurrentEdit();}," + " position: \"last\","
						+ " title:\"\", cursor: \"pointer\"}";

				String strExtButtonParams = "{" +

						" caption:\"Аплицирај за сите\"," +
						" buttonicon:\"ui-icon-newwin\"," + " onClickButton: function (){" + "saveall("
						+ measure_id.toString() + ", '1');}," +
						" position: \"last\"," +

						" id:\"applydcl\"," + " title:\"\", cursor: \"pointer\"}";

				strPager = strPager + ".jqGrid('navButtonAdd'," + jsString("#" + pagerId) + "," + strExtButtonParams + ")";
				strPager = strPager + ".jqGrid('navButtonAdd'," + jsString("#" + pagerId) + "," + saveCurrentEdit + ")";

				// The whole script is wrapped in jQuery(document).ready, so the grid and its pager
				// are created once the page has loaded.
				retvalString = "jQuery(document).ready(" + "function() {" + "$(" + jsString("#" + tableId) + ").jqGrid("
						+ retvalString + ");" + strPager + "});";

				retvalString = retvalString.replace("\"{PH_BEFORECELLEDIT}\"", beforeCellEdit);
			}

		} catch (SvException e) {
			log4j.error(e);
			// 401 with the formatted message for any Svarog failure. Other exceptions leave the
			// method, which declares throws Exception.
			return Response.status(401).entity(e.getFormattedMessage()).build();
		} finally {
			if (db != null) {
				db.release();
			}
		}
		return Response.status(200).entity(retvalString).build();
	}

    DbDataArray getFields(List<DbDataArray> listdba){
    	DbDataArray retArray=new DbDataArray();
    	
		return retArray;
    }

    /**
     * Reduces every query row to the ten grid columns listed in needed, in insertion order. It
     * also copies the land use plan's (tbl1) object id, parent, type, status and user onto the row
     * header, so the row is identified by the plan.
     */
    private static DbDataArray removeUnneededVals(DbDataArray dba, String prefix, Integer index){
    	LinkedHashMap <String,Object>needed=new LinkedHashMap<String,Object>();
    	
    	// Keys are stored in upper case, for example TBL0_NATIONAL_CODE, to match the column names
    	// the query returns.
    	needed.put("tbl0_national_code".toUpperCase(), null);
    	needed.put("tbl0_parcel_id".toUpperCase(), null);
    	needed.put("tbl0_sub".toUpperCase(), null);
    	
    	needed.put("tbl1_number_plants".toUpperCase(), null);
    	needed.put("tbl1_area".toUpperCase(), null);
    	needed.put("tbl2_land_use_description".toUpperCase(), null);
    	
     	needed.put("lnk3_dcl".toUpperCase(), null);
     	needed.put("lnk3_adm".toUpperCase(), null);
     	needed.put("lnk3_adm_1".toUpperCase(), null);
     	needed.put("lnk3_adm_org".toUpperCase(), null);
     	List<DbDataObject> listObj=dba.getItems();
    	for(DbDataObject curr:listObj) {
    		// The entry set is cleared below, after the needed values and the tbl1 header fields
    		// have been read from it, and then the kept values are written back.
    		Set<Map.Entry<String, Object>>currVal=curr.getValues();
    		for(Map.Entry<String, Object> currEn:currVal){
    			String key=currEn.getKey();
    			if(needed.containsKey(key)){
    				needed.replace(key, currEn.getValue());
    			}
    			if(key.equals("tbl1_object_id".toUpperCase())){
    				// The row's identity becomes the land use plan, which is the object saveObject
    				// loads from the posted id.
    				curr.setObject_id((Long)currEn.getValue());
    			}
    			if(key.equals("tbl1_parent_id".toUpperCase())){
    				curr.setParent_id((Long)currEn.getValue());
    			}
    			if(key.equals("tbl1_object_type".toUpperCase())){
    				curr.setObject_type((Long)currEn.getValue());
    			}
    			if(key.equals("tbl1_status".toUpperCase())){
    				curr.setStatus((String)currEn.getValue());
    			}
    			if(key.equals("tbl1_user_id".toUpperCase())){
    				curr.setUser_id((Long)currEn.getValue());
    			}
    		}
    		currVal.clear();
    		for (Map.Entry<String,  Object> currEn:needed.entrySet()){
    			curr.setVal(currEn.getKey(), currEn.getValue());
    		}
    	}
		return dba;
    }
    
    /**
     * Returns a copy of the field list with each FIELD_NAME renamed to the upper-case prefix, the
     * index and an underscore before the name. Example: prefix tbl, index 1 and AREA give
     * TBL1_AREA.
     */
    private static DbDataArray prefixFields(DbDataArray dba, String prefix, Integer index){
    	DbDataArray ret=new DbDataArray();
		// The JSON round trip creates new DbDataObject instances, so renaming them leaves the
		// field definitions in the input list untouched.
		JsonObject dbaJson=dba.toJson();
		ret.fromJson(dbaJson);
    	List<DbDataObject> listObj=ret.getItems();
    	for(DbDataObject curr:listObj) {
    		String currName=curr.getVal("FIELD_NAME").toString();
    		curr.setVal("FIELD_NAME",prefix.toUpperCase()+(index.toString())+"_"+currName);
    	}
		return ret;
    }
    
	
	@Path("/getAnimalMeasureDataByAppId/{sessionId}/{applicant_id}/{measure_id}/{application_id}")
	@GET
	@Produces("application/json")
	public Response getAnimalMeasureDataByAppId(@PathParam("applicant_id") Long applicant_id,
			@PathParam("measure_id") Long measure_id, @PathParam("application_id") Long application_id,
			@PathParam("sessionId") String sessionId, @Context HttpServletRequest httpRequest) {
		String retvalString = "";
		SvReader db = null;
		try {
			db = new SvReader(sessionId);
			
			JsonObject jsObj = null;
			long[] retval = new long[1];
			// The date and time formats come from SvConf and are handed to getTabularJson with the
			// rows.
			JsonObject exParams = new JsonObject();
			exParams.addProperty("dt_dateformat", SvConf.getDefaultDateFormat());
			exParams.addProperty("dt_timeformat", SvConf.getDefaultTimeFormat());
			DbDataArray finalList=new DbDataArray();
			// finalList receives the field definitions of the farmer, animal and claim items.
			DbDataArray ret=Application.getAnimalMeasureDataDb( application_id,  applicant_id,  measure_id, finalList,  sessionId, db);
			if (retval[0] == 0L && ret != null) {
				// Keeps the eleven animal columns and strips the TBL1_ prefix, so the grid sees
				// names like EAR_TAG_NUMBER. The claim value stays LNK3_DCL.
				ret=removeUnneededValsAnimal(ret,"tbl", 5);
				CodeList cl = new CodeList(db);
				DbDataObject dbt=SvReader.getDbt(SvReader.getTypeIdByName("ANIMAL"));
				// The ANIMAL fields are passed twice, once read by the descriptor's object id and
				// once by the type id.
				jsObj = finalList.getMembersJson().getTabularJson("", ret, SvReader.getFields(dbt.getObject_id()), SvReader.getFields(SvReader.getTypeIdByName("ANIMAL")), exParams, cl);
				Gson gson = new GsonBuilder().setPrettyPrinting().create();

				retvalString = gson.toJson(jsObj);
			}
		} catch (SvException e) {
			// Unlike most endpoints here, the plain exception message is returned rather than the
			// formatted one, and it is not logged.
			return Response.status(401).entity(e.getMessage()).build();
		} finally {
			if (db != null) {
				db.release();
			}
		}
		return Response.status(200).entity(retvalString).build();
	}
	
	
	
	/**
	 * Builds the animal grid query for one applicant and measure. It joins the farmer, the animals
	 * linked to the farmer, their animal type linked to the measure, the measure itself and the
	 * application's animal claims, all read at the application's reference date. Rows for measures
	 * 2.2 and 2.12 then pass through AnimalCompatibilityChecks.
	 */
	public static DbDataArray getAnimalMeasureDataDb(Long appid, Long applicantId, Long measureId, DbDataArray finalList, String token, SvReader dbu) throws SvException {
		DbDataArray ret=null;
	
		DbDataArray itFARMERrepoFLD = new DbDataArray();
		DbDataArray itFARMERobjFLD = new DbDataArray();
		DbDataArray itANIMALrepoFLD = new DbDataArray();
		DbDataArray itANIMALobjFLD = new DbDataArray();
		DbDataArray itANIMAL_RACErepoFLD = new DbDataArray();
		DbDataArray itANIMAL_RACEobjFLD = new DbDataArray();
		DbDataArray itSUPTYPErepoFLD = new DbDataArray();
		DbDataArray itSUPTYPEobjFLD = new DbDataArray();
		DbDataArray itSUPCLrepoFLD = new DbDataArray();
		DbDataArray itSUPCLobjFLD = new DbDataArray();
		DbDataArray itAPPrepoFLD = new DbDataArray();
		DbDataArray itAPPobjFLD = new DbDataArray();

		
		DateTime referenceDate=null;
		DateTime referenceDateSubmit=null;
		
			Long applicant_id = applicantId;
			Long measure_id = measureId;
			// Uses the same date fallback as getMeasureDataDb: REFERENCE_DATE, else SUBMIT_DATE,
			// else the current time.
			DbDataObject dboApp = dbu.getObjectById(appid, SvReader.getTypeIdByName("APPLICATION", null), null);
			if(dboApp.getVal("SUBMIT_DATE")!=null){
				referenceDateSubmit=(DateTime)dboApp.getVal("SUBMIT_DATE");
			}
			if(dboApp.getVal("REFERENCE_DATE")!=null){
				referenceDate=(DateTime)dboApp.getVal("REFERENCE_DATE");
			}
			if(referenceDateSubmit==null){
				referenceDateSubmit=new DateTime();
			}
			if(referenceDate==null){
				referenceDate=referenceDateSubmit;
			}
			
			
			DbDataObject landUseLinkType = SvCore.getLinkType("LINK_LANDUSE_CAD",
					SvReader.getTypeIdByName("LAND_USE_PLAN", null), SvReader.getTypeIdByName("CAD_PARCEL", null));
			DbDataObject linkTypeCODE = SvCore.getLinkType("LINK_SUPPORT_TYPE_WITH_LAND_USE_CODE",
					SvReader.getTypeIdByName("SUPPORT_TYPE", null), SvReader.getTypeIdByName("LAND_USE_CODE", null));
			DbDataObject lnkTypeSupClaimSuppType = SvCore.getLinkType("LINK_SUPPORT_CLAIM_WITH_SUPPORT_TYPE",
					SvReader.getTypeIdByName("SUPPORT_CLAIM", null), SvReader.getTypeIdByName("SUPPORT_TYPE", null));
			DbDataObject lnkTypeSupClaimAnimal = SvCore.getLinkType("LINK_SUPPORT_CLAIM_WITH_ANIMAL",
					SvReader.getTypeIdByName("SUPPORT_CLAIM", null), SvReader.getTypeIdByName("ANIMAL", null));
			DbDataObject lnkTypeSupClaimLandUse = SvCore.getLinkType("LINK_SUPPORT_CLAIM_WITH_LANDUSE",
					SvReader.getTypeIdByName("SUPPORT_CLAIM", null), SvReader.getTypeIdByName("LAND_USE_PLAN", null));

			DbDataObject repoDbt = dbu.getObjectById(1l, 50l, null);
			DbDataObject dbtFarmer = dbu.getObjectById(SvReader.getTypeIdByName("FARMER", null), 50l, null);
			DbDataObject dbtAnimal = dbu.getObjectById(SvReader.getTypeIdByName("ANIMAL", null), 50l, null);
			DbDataObject dbtAnimalType = dbu.getObjectById(SvReader.getTypeIdByName("ANIMAL_TYPE", null), 50l, null);
			DbDataObject dbtCadParcel = dbu.getObjectById(SvReader.getTypeIdByName("CAD_PARCEL", null), 50l, null);
			DbDataObject dbtLandUsePlan = dbu.getObjectById(SvReader.getTypeIdByName("LAND_USE_PLAN", null), 50l, null);
			DbDataObject dbtLandUseCode = dbu.getObjectById(SvReader.getTypeIdByName("LAND_USE_CODE", null), 50l, null);
			DbDataObject dbtSUP_TYPE = dbu.getObjectById(SvReader.getTypeIdByName("SUPPORT_TYPE", null), 50l, null);
			DbDataObject dbtSUP_CLAIM = dbu.getObjectById(SvReader.getTypeIdByName("SUPPORT_CLAIM", null), 50l, null);
			DbDataObject dbtAPP = dbu.getObjectById(SvReader.getTypeIdByName("APPLICATION", null), 50l, null);

			DbSearch dbSSupport_type = new DbSearchCriterion("OBJECT_ID", DbSearchCriterion.DbCompareOperand.EQUAL, measure_id);
			String freeQuery = " tbl1.crop_code IN (SELECT land_use_code  FROM svarog.land_use_code tbl2     INNER JOIN svarog.new_repo rep2 ON rep2.meta_pkid = tbl2.pkid     INNER JOIN svarog.new_repo_link lnk1       ON rep2.object_id = lnk1.link_obj_id_2 AND lnk1.link_type_id = ?      INNER JOIN svarog.new_repo rep3 ON lnk1.link_obj_id_1 = rep3.object_id     INNER JOIN svarog.support_type tbl3 ON rep3.meta_pkid = tbl3.pkid WHERE rep3.object_id = ?) ";
					
			DbSearch dbSCodeFree = new DbSearchCriterion(freeQuery,  linkTypeCODE.getObject_id().toString(), measure_id.toString());

			DbDataObject dblAnimalFarmer = SvCore.getLinkType("LINK_ANIMAL_FARMER",
					SvReader.getTypeIdByName("ANIMAL", null), SvReader.getTypeIdByName("FARMER", null));
			DbDataObject dblMeasureRace = SvCore.getLinkType("LINK_SUPPORT_TYPE_WITH_ANIMAL_TYPE",
					SvReader.getTypeIdByName("SUPPORT_TYPE", null), SvReader.getTypeIdByName("ANIMAL_TYPE", null));

			itFARMERrepoFLD = SvReader.getFields(repoDbt.getObject_id());
			itFARMERobjFLD = SvReader.getFields(dbtFarmer.getObject_id());
			itANIMALrepoFLD = SvReader.getFields(repoDbt.getObject_id());
			itANIMALobjFLD = SvReader.getFields(dbtAnimal.getObject_id());
			itANIMAL_RACErepoFLD = SvReader.getFields(repoDbt.getObject_id());
			itANIMAL_RACEobjFLD = SvReader.getFields(dbtAnimalType.getObject_id());
			itSUPTYPErepoFLD = SvReader.getFields(repoDbt.getObject_id());
			itSUPTYPEobjFLD = SvReader.getFields(dbtSUP_TYPE.getObject_id());
			itSUPCLrepoFLD = SvReader.getFields(repoDbt.getObject_id());
			itSUPCLobjFLD = SvReader.getFields(dbtSUP_CLAIM.getObject_id());
			itAPPrepoFLD = SvReader.getFields(repoDbt.getObject_id());
			itAPPobjFLD = SvReader.getFields(dbtAPP.getObject_id());

			// The farmer item is limited to the applicant's OBJECT_ID and joined to animals
			// through the reverse of LINK_ANIMAL_FARMER.
			DbSearch dbSFarmer = new DbSearchCriterion("OBJECT_ID", DbSearchCriterion.DbCompareOperand.EQUAL, applicant_id);

			DbQueryObject itFarmer = new DbQueryObject(repoDbt, itFARMERrepoFLD, dbtFarmer, itFARMERobjFLD, dbSFarmer,
					DbQueryObject.DbJoinType.INNER, dblAnimalFarmer, DbQueryObject.LinkType.DBLINK_REVERSE, null, referenceDate);

			// animals are joined to their type by race subcode and type code
			DbQueryObject itAnimal = new DbQueryObject(repoDbt, itANIMALrepoFLD, dbtAnimal, itANIMALobjFLD, null,
					DbQueryObject.DbJoinType.INNER, null, DbQueryObject.LinkType.CUSTOM, null, referenceDate);
			// Each addCustomJoinLeft pairs with the addCustomJoinRight that follows it, so the
			// four calls build animal_race_code = subcode and animal_type = code. Keep them in
			// pairs and in this order.
			itAnimal.addCustomJoinLeft("animal_race_code");
			itAnimal.addCustomJoinRight("subcode");
			itAnimal.addCustomJoinLeft("animal_type");
			itAnimal.addCustomJoinRight("code");

			// Animal types are inner-joined to the measure through the reverse of
			// LINK_SUPPORT_TYPE_WITH_ANIMAL_TYPE, which ties each animal row to the selected
			// measure.
			DbQueryObject itAnimalCode = new DbQueryObject(repoDbt, itANIMAL_RACErepoFLD, dbtAnimalType,
					itANIMAL_RACEobjFLD, null, DbQueryObject.DbJoinType.INNER, dblMeasureRace,
					DbQueryObject.LinkType.DBLINK_REVERSE, null, referenceDate);

	

			DbQueryObject itSupType = new DbQueryObject(repoDbt, itSUPTYPErepoFLD, dbtSUP_TYPE, itSUPTYPEobjFLD,
					dbSSupport_type, DbQueryObject.DbJoinType.LEFT, null, DbQueryObject.LinkType.CUSTOM_FREETEXT, null);
			
			// Here tbl1 is the animal table, so with_animal is matched against the animal id and
			// with_support_cl against the measure.
			itSupType.setCustomFreeTextJoin(" on tbl1.object_id = lnk3.with_animal AND tbl3.object_id = lnk3.with_support_cl");
			String schema = SvConf.getDefaultSchema();
			String repoName = SvConf.getMasterRepo();
			// support claims of the application linked to both an animal and a support type
			String crLeft = "(SELECT tbl1.dcl AS dcl, lnk2.link_obj_id_2 AS with_animal, lnk3.link_obj_id_2 AS with_support_cl, tbl1.object_id, tbl1.pkid"
					+ "      FROM "	+ schema + ".vsupport_claim tbl1    "
					+ "        INNER JOIN " + schema + ".v" + repoName + "_link lnk2 ON lnk2.link_obj_id_1 = tbl1.object_id     "
					+ "      INNER JOIN " + schema + ".v" + repoName + "_link lnk3 ON lnk3.link_obj_id_1 = tbl1.object_id     "
					+ " WHERE lnk2.link_type_id = ?    "
					+ "        AND lnk3.link_type_id = ?    "
					+ "        AND tbl1.parent_id = ?  "
					+ "          AND ? between tbl1.dt_insert and tbl1.dt_delete )" + " lnk3";

			// The claim subquery reads the v-prefixed claim and link views and also returns the
			// claim's object_id and pkid, so saveObjectAnimalImpl can update the stored claim
			// straight from a query row. Its parameters follow the ? marks in order:
			// claim-to-animal link type, claim-to-support-type link type, application id,
			// reference date.
			ArrayList<Object> crParams = new ArrayList<Object>();
			crParams.add(lnkTypeSupClaimAnimal.getObject_id());
			crParams.add(lnkTypeSupClaimSuppType.getObject_id());
			crParams.add(appid);
			crParams.add(referenceDate);
			String fieldList=" lnk3.dcl as lnk3_dcl,  lnk3.object_id as lnk3_object_id, lnk3.pkid as lnk3_pkid ";
			DbQueryObject itClaimSubquery = new DbQueryObject(crLeft, null, crParams,fieldList);


			DbQueryExpression q = new DbQueryExpression();

			q.addItem(itFarmer);
			q.addItem(itAnimal);
			q.addItem(itAnimalCode);
	

			q.addItem(itSupType);
			
			q.addItem(itClaimSubquery);

			q.addLinkStatus("VALID");

			
			ret = dbu.getObjects(q, null, null);

			// The measure's SUPPORT_CODE picks the extra compatibility filter. The comparison is
			// exact text, so 2.2 matches but 2.20 does not.
			DbDataObject measureObj = dbu.getObjectById(measureId, SvReader.getTypeIdByName("SUPPORT_TYPE"), null);
					
			if(measureObj.getVal("SUPPORT_CODE").equals("2.2")) {
				ret=AnimalCompatibilityChecks.checkCompForMeasure2_2_2016(ret);
			}
			if(measureObj.getVal("SUPPORT_CODE").equals("2.12")) {
				ret=AnimalCompatibilityChecks.checkCompForMeasure2_12_2016(ret);
			}
			
			// The claim field lists are prefixed rep2 and lnk3 for the column list, while the
			// farmer and animal lists are added as read.
			itSUPCLrepoFLD = prefixFields(itSUPCLrepoFLD, "rep", 2);
			itSUPCLobjFLD = prefixFields(itSUPCLobjFLD, "lnk", 3);
			finalList.getItems().addAll(itFARMERrepoFLD.getItems());
			finalList.getItems().addAll(itFARMERobjFLD.getItems());
			finalList.getItems().addAll(itANIMALrepoFLD.getItems());
			finalList.getItems().addAll(itANIMALobjFLD.getItems());
			
			finalList.getItems().addAll(itSUPCLrepoFLD.getItems());
			finalList.getItems().addAll(itSUPCLobjFLD.getItems());
			
			return ret;
	
	}

    @POST
    @Path("/saveObject/{session_id}/{application_id}/{measure_id}")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveObject(@Context HttpServletRequest httpRequest, @PathParam("session_id") String sessionId,
            @PathParam("application_id") Long application_id, @PathParam("measure_id") Long measure_id, MultivaluedMap<String, String> formVals) {
        SvReader db = null;
        String[] errMessage = new String[1];

        try {

            db = new SvReader(sessionId);
            // Auto-commit is off, so the claim save and any new links are committed or rolled back
            // together below.
            db.setAutoCommit(false);
            // ADM and ADM_ORG start as null so that an ADM cell left out of the post can be told
            // apart from zero and later taken from the stored claim. DCL starts at 0.
            Long ADMVAL = null;
            Long ADMORGVAL = null;
            Long DCLVAL = 0l;
            Long ADMVAL_T = null;
            Long DCLVAL_T = 0l;
            Long OTSVAL = 0l;
            Long OTSVAL_T = 0l;
            Long errCode = 0l;
            Long landuseId = 0L;

            // A cell submit posts the edited column and the row id, so usually only one value key
            // is present. Each known key takes the first value of its list.
            for (Map.Entry<String, List<String>> entry : formVals.entrySet()) {
                List<String> tvl = null;
                if (entry.getKey().equals("DCL") && entry.getValue() != null && !entry.getValue().isEmpty()) {
                    tvl = entry.getValue();
                    try {
                        DCLVAL = Long.valueOf(tvl.iterator().next());
                    } catch (NumberFormatException e) {
                        // An unreadable DCL or ADM number is answered with 200 and a message.
                        // afterSubmitCell on the grid treats any text other than ok as a failure
                        // and shows it.
                        return Response.status(200).entity("Ве молиме внесете валидна вредност во полето за декларирана површина").type(MediaType.TEXT_PLAIN).build();
                    }
                }
                if (entry.getKey().equals("ADM") && entry.getValue() != null && !entry.getValue().isEmpty()) {
                    tvl = entry.getValue();
                    try {
                        ADMVAL = Long.valueOf(tvl.iterator().next());
                    } catch (NumberFormatException e) {
                        return Response.status(200).entity("Ве молиме внесете валидна вредност во полето за административна контрола").type(MediaType.TEXT_PLAIN).build();
                    }
                }
                if (entry.getKey().equals("DCL_1") && entry.getValue() != null && !entry.getValue().isEmpty()) {
                    tvl = entry.getValue();
                    DCLVAL_T = Long.valueOf(tvl.iterator().next());
                }
                if (entry.getKey().equals("ADM_1") && entry.getValue() != null && !entry.getValue().isEmpty()) {
                    tvl = entry.getValue();
                    ADMVAL_T = Long.valueOf(tvl.iterator().next());
                }
                if (entry.getKey().equals("ADM_ORG") && entry.getValue() != null && !entry.getValue().isEmpty()) {
                    tvl = entry.getValue();
                    ADMORGVAL = Long.valueOf(tvl.iterator().next());
                }
                // id is the grid row id, which for these rows is the land use plan's object id.
                if (entry.getKey().equals("id") && entry.getValue() != null && !entry.getValue().isEmpty()) {
                    tvl = entry.getValue();
                    landuseId = Long.valueOf(tvl.iterator().next());
                }
            }

            // The land use plan is read without a date. Its claims are found through
            // LINK_SUPPORT_CLAIM_WITH_LANDUSE, and only the first one is used for the ADM checks.
            DbDataObject lu = db.getObjectById(landuseId, SvReader.getTypeIdByName("LAND_USE_PLAN"), null);
            DbDataObject dbl = SvCore.getLinkType("LINK_SUPPORT_CLAIM_WITH_LANDUSE", SvReader.getTypeIdByName("SUPPORT_CLAIM"),
                    SvReader.getTypeIdByName("LAND_USE_PLAN"));

            DbDataArray claims = db.getObjectsByLinkedId(lu.getObject_id(), lu.getObject_type(), dbl, SvReader.getTypeIdByName("SUPPORT_CLAIM"),
                    true, null, 0, 0, null);
            DbDataObject dboUser = SvReader.getUserBySession(sessionId);
            String user_type = (String) dboUser.getVal("USER_TYPE");
            String saveType = "DCL";
            DbDataObject dboapp = db.getObjectById(application_id, SvReader.getTypeIdByName("APPLICATION", null), null);
            // An ADM user saves ADM values only while the application is in ADM_CTRL. In every
            // other case the post is treated as a declaration.
            if (user_type.equals("ADM") && dboapp.getStatus().equals("ADM_CTRL")) {
                saveType = "ADM";
            }
            DbDataObject claim = null;
            if (claims.getItems().size() > 0) {
                claim = claims.getItems().get(0);
            }
            // A missing IS_ORGANIC counts as not organic.
            Boolean isOrganic = lu.getVal("IS_ORGANIC") != null ? (Boolean) lu.getVal("IS_ORGANIC") : false;
            // The ADM checks need an existing claim. Example: stored DCL 500 with posted ADM 600
            // is refused, while ADM 400 passes this first check.
            if (claim != null && saveType.equals("ADM")) {
                // administratively approved area must not exceed the declared area
                if (ADMVAL != null && (Long) claim.getVal("DCL") < ADMVAL) {
                    return Response.status(200).entity("Административно одобрената површина е поголема од декларираната").type(MediaType.TEXT_PLAIN).build();
                }
                //proverka za organski okolku nema organsko a ima entered polinja
                if (ADMORGVAL != null && !isOrganic) {
                    return Response.status(200).entity("Нема аплицирано за органско").type(MediaType.TEXT_PLAIN).build();
                }
                // proverka za area organsko da ne bide pogolemo od glavno 
                if (ADMVAL != null && isOrganic && claim.getVal("ADM_ORG") != null && (Long) claim.getVal("ADM_ORG") > ADMVAL) {
                    return Response.status(200).entity("Административно одобрената површина е помала од одобрената површина за органско").type(MediaType.TEXT_PLAIN).build();
                }
                // proverka za organsko da ne e pogolemo od glavniot
                if (ADMORGVAL != null && isOrganic && (claim.getVal("ADM") == null || (Long) claim.getVal("ADM") < ADMORGVAL)) {
                    return Response.status(200).entity("Вредноста за органско е поголема од административно одобрената вредност").type(MediaType.TEXT_PLAIN).build();
                }
                // In ADM mode the declared values come from the stored claim, so an ADM user
                // cannot change DCL or DCL_1 here. Missing ADM, ADM_1 and, for organic plans,
                // ADM_ORG are also taken from the claim, so editing one cell does not clear the
                // others.
                DCLVAL = (Long) claim.getVal("DCL");
                DCLVAL_T = (Long) claim.getVal("DCL_1");
                if (ADMVAL == null) {
                    ADMVAL = (Long) claim.getVal("ADM");
                }
                if (ADMORGVAL == null && isOrganic) {
                    ADMORGVAL = (Long) claim.getVal("ADM_ORG");
                }
                if (ADMVAL_T == null) {
                    ADMVAL_T = (Long) claim.getVal("ADM_1");
                }
            }
            // A fresh SUPPORT_CLAIM under the application. saveObjectImpl replaces it with the
            // stored claim when one already exists for the plan and measure.
            DbDataObject object_toSave = new DbDataObject();
            if (application_id != null && application_id != 0) {
                object_toSave.setParent_id(application_id);
            }
            object_toSave.setObject_type(SvReader.getTypeIdByName("SUPPORT_CLAIM", null));
            // OTS values stay 0 here. A result of 0 commits and answers ok; -1000 rolls back and
            // returns the message saveObjectImpl wrote into errMessage.
            errCode = saveObjectImpl(object_toSave, application_id, measure_id, DCLVAL, ADMVAL, OTSVAL, ADMORGVAL,
                    DCLVAL_T, ADMVAL_T, OTSVAL_T, landuseId, db, sessionId, errMessage, saveType);
            if (errCode == 0) {
                errMessage[0] = "ok";
                db.dbCommit();
            } else {
                db.dbRollback();
            }
        }
        catch (SvException e) {
            log4j.error(e);
            try {
                if (db != null) {
                    db.dbRollback();
                }

            } catch (SvException e1) {
                log4j.error(e.getFormattedMessage());
                return Response.status(401).entity(e1.getFormattedMessage()).build();
            }
            return Response.status(401).entity(e.getFormattedMessage()).build();
        } finally {
            if (db != null) {
                db.release();
            }
        }
        // The body is ok or a validation message, both with status 200 and as plain text.
        return Response.status(200).entity(errMessage[0]).type(MediaType.TEXT_PLAIN).build();

    }

    @POST
    @Path("/saveObjectAll/{session_id}/{application_id}/{measure_id}")
    public Response saveObjectAll(@Context HttpServletRequest httpRequest, @PathParam("session_id") String sessionId,
            @PathParam("application_id") Long application_id, @PathParam("measure_id") Long measure_id) throws JSONException {
        // Without a save type the bulk save is a declaration.
        return saveObjectAll(httpRequest, sessionId, application_id, measure_id, "DCL");
    }

    @POST
    @Path("/saveObjectAll/{session_id}/{application_id}/{measure_id}/{save_type}")
    public Response saveObjectAll(@Context HttpServletRequest httpRequest, @PathParam("session_id") String sessionId,
            @PathParam("application_id") Long application_id, @PathParam("measure_id") Long measure_id, @PathParam("save_type") String save_type) throws JSONException {

        return saveObjectAllImpl(httpRequest, sessionId, application_id, measure_id, save_type);

    }

    /**
     * Applies every land use row of the measure in one transaction. Each row that has a claim
     * value is saved through saveObjectImpl, and a single failing row rolls back all of them.
     */
    Response saveObjectAllImpl(@Context HttpServletRequest httpRequest, @PathParam("session_id") String sessionId,
            @PathParam("application_id") Long application_id, @PathParam("measure_id") Long measure_id, String save_type) throws JSONException {

        SvReader db = null;

        try {
            db = new SvReader(sessionId);

            // The application-keyed lock is taken for the whole batch and released in finally.
            // saveObjectImpl asks for the same key again for each row.
            SvLock.getLock(application_id.toString(), true);

            db.setAutoCommit(false);
            DbDataObject object_toSave = null;
            Long errCode;
            Long landuseId;
            Long ADMVAL;
            Long ADMORGVAL;
            Long DCLVAL;
            Long ADMVAL_T;
            Long DCLVAL_T;
            Long OTSVAL = 0l;
            Long OTSVAL_T = 0l;
            Long applicantId = 0L;
            DbDataObject dboapp = db.getObjectById(application_id, SvReader.getTypeIdByName("APPLICATION", null), null);
            applicantId = dboapp.getParent_id();
            DbDataArray finalList = new DbDataArray();
            ArrayList<String> objIds = new ArrayList<>();
            DbDataObject dboUser = SvReader.getUserBySession(sessionId);
            String user_type = (String) dboUser.getVal("USER_TYPE");
            Boolean isAdmCtrl = false;
            // ADM mode needs all three conditions: an ADM user, an application in ADM_CTRL and
            // save type ADM. Anything else saves declarations.
            if (user_type.equals("ADM") && dboapp.getStatus().equals("ADM_CTRL")
                    && save_type.equals("ADM")) {
                isAdmCtrl = true;
            }
            String saveType = isAdmCtrl ? "ADM" : "DCL";
            // With isAdmCtrl the claim values are read as of now, otherwise at the reference date,
            // matching what the grid showed.
            DbDataArray landusePerParcel = getMeasureDataDb(application_id, applicantId, measure_id, finalList, sessionId, db, isAdmCtrl);
            String[] errorMessage = new String[1];
            for (DbDataObject dboLU : landusePerParcel.getItems()) {
                // Column names are the prefixed query names: TBL1_OBJECT_ID is the land use plan
                // and LNK3_DCL the claim's declared value.
                landuseId = (Long) dboLU.getVal("TBL1_OBJECT_ID");
                // The declared value is copied into ADM and OTS, so applying all approves exactly
                // what was declared. ADM_ORG also gets it when the plan's TBL1_IS_ORGANIC equals
                // the text 1.
                DCLVAL = (Long) dboLU.getVal("LNK3_DCL");
                ADMVAL = (Long) dboLU.getVal("LNK3_DCL");
                OTSVAL = (Long) dboLU.getVal("LNK3_DCL");
                ADMORGVAL = null;
                if (dboLU.getVal("TBL1_IS_ORGANIC") != null && dboLU.getVal("TBL1_IS_ORGANIC").equals("1")) {
                    ADMORGVAL = (Long) dboLU.getVal("LNK3_DCL");
                }
                // The plan's declared plant count fills DCL_1, ADM_1 and OTS_1 in the same way.
                DCLVAL_T = (Long) dboLU.getVal("TBL1_NUMBER_PLANTS");
                ADMVAL_T = (Long) dboLU.getVal("TBL1_NUMBER_PLANTS");
                OTSVAL_T = (Long) dboLU.getVal("TBL1_NUMBER_PLANTS");
                // Rows with no claim value, where LNK3_DCL is null, are skipped.
                if (DCLVAL != null) {
                    object_toSave = new DbDataObject();
                    errCode = saveObjectImpl(object_toSave, application_id, measure_id, DCLVAL, ADMVAL, OTSVAL, ADMORGVAL,
                            DCLVAL_T, ADMVAL_T, OTSVAL_T, landuseId, db, sessionId, errorMessage, saveType);
                    objIds.add(errCode.toString());

                }
            }
            // Results are stored as text. A -1000 from any row rolls back the whole batch, and
            // errorMessage holds the message of the last row that failed.
            if (objIds.contains("-1000")) {
                db.dbRollback();
                return Response.status(200).entity(errorMessage[0]).type(MediaType.TEXT_PLAIN).build();
            }

            db.dbCommit();
        } catch (SvException ex) {
            log4j.error("Error applying for all animals", ex);
            try {
                if (db != null) {
                    db.dbRollback();
                }
            } catch (SvException e) {
                log4j.error(e);
                log4j.error("Error doing rollback", ex);
                return Response.status(401).entity(e.getFormattedMessage()).type(MediaType.TEXT_PLAIN).build();
            }
            return Response.status(401).entity(ex.getFormattedMessage()).type(MediaType.TEXT_PLAIN).build();
        } finally {
            SvLock.releaseLock(application_id.toString());
            if (db != null) {
                db.release();
            }
        }
        return Response.status(200).entity("ok").type(MediaType.TEXT_PLAIN).build();
    }

    public Long saveObjectImpl(DbDataObject object_toSave, Long application_id, Long measure_id,
            Long DCLVAL, Long ADMVAL, Long OTSVAL, Long ADMORGVAL,
            Long DCLVAL_T, Long ADMVAL_T, Long OTSVAL_T, Long landuseId, SvReader db, String sessionId, String[] errorMessage) {
        // Overload for callers that save declarations; it passes the save type DCL.
        return saveObjectImpl(object_toSave, application_id, measure_id,
                DCLVAL, ADMVAL, OTSVAL, ADMORGVAL,
                DCLVAL_T, ADMVAL_T, OTSVAL_T, landuseId, db,
                sessionId, errorMessage, "DCL");
    }

    /**
     * Writes one SUPPORT_CLAIM for an application, measure and land use plan, and returns 0 or
     * -1000 with the message in errorMessage[0]. It checks the plant count (ADM) or the area (DCL)
     * against the plan, then updates the single existing claim or creates a new one linked to the
     * measure and the plan. The caller commits or rolls back.
     */
    Long saveObjectImpl(DbDataObject object_toSave, Long application_id, Long measure_id,
            Long DCLVAL, Long ADMVAL, Long OTSVAL, Long ADMORGVAL,
            Long DCLVAL_T, Long ADMVAL_T, Long OTSVAL_T, Long landuseId, SvReader db, String sessionId, String[] errorMessage, String saveType) {

        SvWriter svw = null;
        Long errCode = 0l;
        try {

            if (application_id != null && application_id != 0) {
                object_toSave.setParent_id(application_id);
            }

            DbDataObject dbSuppType = db.getObjectById(measure_id, SvReader.getTypeIdByName("SUPPORT_TYPE"), null);

            object_toSave.setObject_type(SvReader.getTypeIdByName("SUPPORT_CLAIM", null));
            object_toSave.setVal("DCL", DCLVAL);
            object_toSave.setVal("ADM", ADMVAL);
            object_toSave.setVal("OTS", OTSVAL);
            object_toSave.setVal("DCL_1", DCLVAL_T);
            object_toSave.setVal("ADM_1", ADMVAL_T);
            object_toSave.setVal("OTS_1", OTSVAL_T);
            // ADM_ORG is written only when the measure's HAS_ORGANIC reads as true, so organic
            // values for other measures are dropped.
            if (dbSuppType != null && dbSuppType.getVal("HAS_ORGANIC") != null && Boolean.valueOf(dbSuppType.getVal("HAS_ORGANIC").toString())) {
                object_toSave.setVal("ADM_ORG", ADMORGVAL);
            }

            // The lock is released in finally on every return path, including the early returns
            // below.
            SvLock.getLock(application_id.toString(), true);
            svw = new SvWriter(db);

            // getClaimByParam runs on its own reader for the same session and finds the claims
            // under the application linked to this plan and this measure.
            DbDataArray dba = getClaimByParam(sessionId, application_id, measure_id, landuseId);

            DbDataObject dboApp = db.getObjectById(application_id, SvReader.getTypeIdByName("APPLICATION"), null);
            // The land use plan is read at REFERENCE_DATE, or at SUBMIT_DATE when there is no
            // reference date.
            DateTime refDate = (DateTime) (dboApp.getVal("REFERENCE_DATE") != null ? dboApp.getVal("REFERENCE_DATE") : dboApp.getVal("SUBMIT_DATE"));
            DbDataObject dbLU = null;
            dbLU = db.getObjectById(landuseId, SvReader.getTypeIdByName("LAND_USE_PLAN"), refDate);
            // In ADM mode approved plants may not exceed the plan's NUMBER_PLANTS. Example: 120
            // declared plants with ADM_1 150 gives -1000. A plan without NUMBER_PLANTS skips the
            // check.
            if (saveType.equals("ADM") && dbLU.getVal("NUMBER_PLANTS") != null && (Long) dbLU.getVal("NUMBER_PLANTS") < ADMVAL_T) {
                errorMessage[0] = "Административно одобрениот број на садници е поголем од декларираниот";
                errCode = -1000L;

                return errCode;
            }
            // In DCL mode the declared area may not exceed the plan's AREA. Example: AREA 5000 and
            // DCL 6000 fill the over_declared text with {MAX_AREA}=5000 and {DCL_AREA}=6000. This
            // check does not run in ADM mode.
            if (saveType.equals("DCL") && DCLVAL.compareTo((Long) dbLU.getVal("AREA")) > 0) {
                errorMessage[0] = I18n.getText("application.over_declared")
                        .replace("{MAX_AREA}", ((Long) dbLU.getVal("AREA")).toString())
                        .replace("{DCL_AREA}", DCLVAL.toString());
                errCode = -1000L;

            } else {
                if (dba != null && dba.getItems().size() > 0) {
                    // More than one claim for the same plan and measure is refused instead of
                    // choosing one to update.
                    if (dba.getItems().size() > 1) {
                        errorMessage[0] = I18n.getText("application.multi_declare");
                        errCode = -1000L;
                    } else {
                        // postoi svejkan links, pa odma ke go popolnam so toa sto go dobiv
                        List<DbDataObject> dblist = dba.getItems();
                        DbDataObject currDbo = dblist.get(0);
                        // The stored claim object is reused so the save keeps its ids and stores a
                        // new version; all six values are written over it.
                        object_toSave = currDbo;
                        object_toSave.setVal("DCL", DCLVAL);
                        object_toSave.setVal("ADM", ADMVAL);
                        object_toSave.setVal("OTS", OTSVAL);
                        object_toSave.setVal("DCL_1", DCLVAL_T);
                        object_toSave.setVal("ADM_1", ADMVAL_T);
                        object_toSave.setVal("OTS_1", OTSVAL_T);
                        if (dbSuppType != null && dbSuppType.getVal("HAS_ORGANIC") != null && Boolean.valueOf(dbSuppType.getVal("HAS_ORGANIC").toString())) {
                            object_toSave.setVal("ADM_ORG", ADMORGVAL);
                        }
                        svw.saveObject(object_toSave);

                    }

                } else {

                    // A new claim gets its object id from saveObject, and the two links below use
                    // that id.
                    svw.saveObject(object_toSave);
                    // use the links to link the support claim with measure and land use
                    DbDataObject dbl = SvCore.getLinkType("LINK_SUPPORT_CLAIM_WITH_LANDUSE", SvReader.getTypeIdByName("SUPPORT_CLAIM", null),
                            SvReader.getTypeIdByName("LAND_USE_PLAN", null));
                    DbDataObject dblTypeClaim = SvCore.getLinkType("LINK_SUPPORT_CLAIM_WITH_SUPPORT_TYPE", SvReader.getTypeIdByName("SUPPORT_CLAIM", null),
                            SvReader.getTypeIdByName("SUPPORT_TYPE", null));
                    SvLink svl = new SvLink(db);
                    svl.linkObjects(object_toSave.getObject_id(), measure_id, dblTypeClaim.getObject_id(), null);
                    svl.linkObjects(object_toSave.getObject_id(), landuseId, dbl.getObject_id(), null);

                }
                // errCode is non-zero here only after the multiple-claim case, so that message is
                // replaced by the general save error text.
                if (errCode != 0) {
                    errorMessage[0] = I18n.getText("application.declare_save_error");
                    errCode = -1000L;
                }
            }
        } catch (Exception e) {
            // Any exception, not only SvException, becomes -1000 with the general save error and
            // is logged.
            errCode = -1000L;
            errorMessage[0] = I18n.getText("application.declare_save_error");
            log4j.error("Error saving the claim", e);
            return errCode;
        } finally {
            SvLock.releaseLock(application_id.toString());
            if (svw != null) {
                svw.release();
            }
        }

        return errCode;
    }

	/**
	 * Saves only the ADM value of the claim for a plan and measure. It uses the same claim lookup,
	 * lock and link creation as saveObjectImpl but skips the area and plant checks. An SvException
	 * becomes -1000 with the general save error text.
	 */
	public Long saveObjectImplAdm(DbDataObject object_toSave,Long application_id,Long measure_id,
			Long ADMVAL,Long landuseId,
			SvReader db, String sessionId, String[] errorMessage) {
		
			
		if(application_id!=null && application_id!=0){
			object_toSave.setParent_id(application_id);
		}
		Long errCode = 0L;
		object_toSave.setObject_type(SvReader.getTypeIdByName("SUPPORT_CLAIM",null));
		object_toSave.setVal("ADM",ADMVAL);
		
		
		SvWriter svw = null;
		try {
					SvLock.getLock(application_id.toString(), true);
		
					svw = new SvWriter(db);
					DbDataArray dba=getClaimByParam(sessionId, application_id, measure_id,landuseId);
					if(dba!=null && dba.getItems().size()>0){
						if(dba.getItems().size()>1){
							errorMessage[0] = I18n.getText("application.multi_declare");
								errCode = -1000L;

							
						}else{
							List<DbDataObject> dblist=dba.getItems();
							DbDataObject currDbo=dblist.get(0);
							object_toSave=currDbo;
							object_toSave.setVal("ADM",ADMVAL);
							svw.saveObject(object_toSave);
						}
					}else{
						object_toSave.setVal("ADM",ADMVAL);
						svw.saveObject(object_toSave);
						DbDataObject dbl=SvCore.getLinkType("LINK_SUPPORT_CLAIM_WITH_LANDUSE", 
	                            SvReader.getTypeIdByName("SUPPORT_CLAIM", null), 
	                            SvReader.getTypeIdByName("LAND_USE_PLAN", null));
						DbDataObject dblTypeClaim=SvCore.getLinkType("LINK_SUPPORT_CLAIM_WITH_SUPPORT_TYPE", 
	                            SvReader.getTypeIdByName("SUPPORT_CLAIM", null), 
	                            SvReader.getTypeIdByName("SUPPORT_TYPE", null));
	                    SvLink svl = new SvLink(db);
						svl.linkObjects(object_toSave.getObject_id() ,measure_id, dblTypeClaim.getObject_id(), null);
						svl.linkObjects(object_toSave.getObject_id() ,landuseId, dbl.getObject_id(), null);
					}
			
		} catch (SvException e1) {
			log4j.error(e1);
			errCode = -1000L;
			errorMessage[0] = I18n.getText("application.declare_save_error");
			System.out.println(e1.getMessage());
		} finally {
			SvLock.releaseLock(application_id.toString());
			if (svw != null)
				svw.release();
		}

		return errCode;

	}
	
/**
 * Returns the SUPPORT_CLAIM objects under the application that are linked to both the given land
 * use plan and the given measure. It opens and releases its own SvReader for the session instead
 * of using the caller's reader.
 */
public DbDataArray getClaimByParam(String sessionId,Long application_id,
		Long measure_id,Long landuse_id) throws SvException{
		DbDataArray ret=new DbDataArray();
		SvReader dbu=null;
		try {
			dbu= new SvReader(sessionId);
			DbDataObject dboApp=dbu.getObjectById(application_id, 
               		SvReader.getTypeIdByName("APPLICATION"), null);
			//Datum iz aplikacije
			DateTime refDate=(DateTime) ((dboApp.getVal("REFERENCE_DATE")!=null)?
					dboApp.getVal("REFERENCE_DATE"):dboApp.getVal("SUBMIT_DATE"));
            // The land use side is read at the application's reference date, or its submit date;
            // the claim and measure sides get no date argument.
            DbDataObject dbl = SvCore.getLinkType("LINK_SUPPORT_CLAIM_WITH_LANDUSE", 
                        SvReader.getTypeIdByName("SUPPORT_CLAIM", null), 
                        SvReader.getTypeIdByName("LAND_USE_PLAN", null));
            DbDataObject dblTypeClaim = SvCore.getLinkType("LINK_SUPPORT_CLAIM_WITH_SUPPORT_TYPE", 
                    SvReader.getTypeIdByName("SUPPORT_CLAIM", null), 
                    SvReader.getTypeIdByName("SUPPORT_TYPE", null));

            // get dbt's for all  - PARENTS
            DbDataObject dbtLU= dbu.getObjectById(SvReader.getTypeIdByName("LAND_USE_PLAN", null), 
               50L, null);
            DbDataObject repoDbtLU = dbu.getObjectById(1L, 50L, null);
            DbDataObject dbtSC= dbu.getObjectById(SvReader.getTypeIdByName("SUPPORT_CLAIM", null), 
                    50L, null);
            DbDataObject repoDbtSC = dbu.getObjectById(1L, 50L, null);
            DbDataObject dbtST= dbu.getObjectById(SvReader.getTypeIdByName("SUPPORT_TYPE", null), 
                    50L, null);
            DbDataObject repoDbtST = dbu.getObjectById(1L, 50L, null);
            // searches
            DbSearch dbsLU = new DbSearchCriterion("OBJECT_ID",
                    DbSearchCriterion.DbCompareOperand.EQUAL, landuse_id);
            DbSearch dbsSCPARENT = new DbSearchCriterion("PARENT_ID",
                    DbSearchCriterion.DbCompareOperand.EQUAL, application_id);
            DbSearch dbsST = new DbSearchCriterion("OBJECT_ID",
                    DbSearchCriterion.DbCompareOperand.EQUAL, measure_id);
            

            
                        
            // The plan item is limited to the one OBJECT_ID and reaches the claims through the
            // reverse of the claim-to-land-use link.
            DbQueryObject itLU = new DbQueryObject(repoDbtLU, dbu.getFields(repoDbtLU.getObject_id()), 
            		dbtLU, dbu.getFields(dbtLU.getObject_id()),
                    		dbsLU, DbQueryObject.DbJoinType.INNER, dbl, DbQueryObject.LinkType.DBLINK_REVERSE, null, refDate);
                    
                    // Claims are limited to PARENT_ID equal to the application and reach the
                    // measure through the claim-to-support-type link.
                    DbQueryObject itSC = new DbQueryObject(repoDbtSC, dbu.getFields(repoDbtSC.getObject_id()), 
                    		dbtSC, dbu.getFields(dbtSC.getObject_id()),
                    		dbsSCPARENT, DbQueryObject.DbJoinType.INNER, dblTypeClaim, DbQueryObject.LinkType.DBLINK, null);
                    
                    DbQueryObject itST = new DbQueryObject(repoDbtST, dbu.getFields(repoDbtST.getObject_id()), 
                    		dbtST, dbu.getFields(dbtST.getObject_id()),
                    		dbsST, null, null, null, null);

                    DbQueryExpression q = new DbQueryExpression();
                    q.addItem(itLU);
                    q.addItem(itSC);
                    q.addItem(itST);
                    // Only claim columns are returned, as SUPPORT_CLAIM objects, so callers can
                    // change and save them directly.
                    q.setReturnType(dbtSC);
                    ret=dbu.getObjects(q, null, null);
			
						
	
			} catch (SvException ex) {
				// The failure is printed and rethrown, so callers see it rather than an empty
				// result.
				System.out.println("Error in it.getSQLExpression()");
				throw ex;
			} finally {
				if(dbu!=null){
					dbu.release();
				}
			}
			return ret;
	}
	     /**
	 	 * @param sessionId
	 	 * @throws JSONException 
	 	 */
	 		@Path("/getJqGridBasicDataDoc/{session_id}/{applicant_id}/{application_id}/{table_id}/{pager_id}/{is_master}/")
	 		@GET
	 		@Produces("application/javascript;charset=utf-8")
	 		public Response getJqGridBasicDataDoc(@PathParam("session_id") String sessionId, 
	 		@PathParam("applicant_id") Long applicant_id,  @PathParam("application_id") Long application_id, @PathParam("table_id") String tableId,@PathParam("is_master") String isMaster,
	 		@PathParam("pager_id") String pagerId, @Context HttpServletRequest httpRequest) throws JSONException {
	 		    
	 			DbDataObject formObject = null;

	 			String retvalString="";

	 					SvReader dbu = null;
	 					try {
	 					    dbu = new SvReader(sessionId);
	 						DbDataArray itAppObjFLD = new DbDataArray();
	 						DbDataArray itAppTypeObjFLD = new DbDataArray();
	 						DbDataArray itFormTypeObjFLD = new DbDataArray();

	    // The application reaches its application type through LINK_APPLICATION_TYPE. The type
	    // reaches form types of type 63 through the reverse of FORM_TYPE_PARENT.
	    DbDataObject linkAppWithAppType = SvCore.getLinkType("LINK_APPLICATION_TYPE", 
                SvReader.getTypeIdByName("APPLICATION", null), 
                SvReader.getTypeIdByName("APPLICATION_TYPE", null));
	    DbDataObject linkAppTypeAndFormType = SvCore.getLinkType("FORM_TYPE_PARENT", 
                63L, SvReader.getTypeIdByName("APPLICATION_TYPE", null));               
	    
	    DbDataObject dbtApplication = dbu.getObjectById(SvReader.getTypeIdByName("APPLICATION", null), 
                50L, null);
	    DbDataObject dbtApplicationType = dbu.getObjectById(SvReader.getTypeIdByName("APPLICATION_TYPE", null), 
                50L, null);
	    DbDataObject dbtFormType= dbu.getObjectById(63L, 50L, null);
	    
	    DbSearch dbAppType = new DbSearchCriterion("OBJECT_ID",
                DbSearchCriterion.DbCompareOperand.EQUAL, application_id);
	    
	 		                     
	    itAppObjFLD = dbu.getFields(dbtApplication.getObject_id());
        itAppTypeObjFLD = dbu.getFields(dbtApplicationType.getObject_id());
        itFormTypeObjFLD = dbu.getFields(dbtFormType.getObject_id());
                    
        DbDataObject repoDbt = SvCore.getRepoDbt();
        DbDataArray repoDbtFields = SvCore.getRepoDbtFields();
        
        DbQueryObject itAppWithAppType = new DbQueryObject(repoDbt, repoDbtFields, 
	            dbtApplication, itAppObjFLD, dbAppType, DbQueryObject.DbJoinType.INNER, 
	            linkAppWithAppType, DbQueryObject.LinkType.DBLINK, null);
	    
	    DbQueryObject itAppType = new DbQueryObject(repoDbt, repoDbtFields, 
	            dbtApplicationType, itAppTypeObjFLD, null, DbQueryObject.DbJoinType.INNER, 
	            linkAppTypeAndFormType, DbQueryObject.LinkType.DBLINK_REVERSE, null);
	                    
	    DbQueryObject itFormType= new DbQueryObject(repoDbt, repoDbtFields, dbtFormType, 
	            itFormTypeObjFLD, null, DbQueryObject.DbJoinType.LEFT, null, DbQueryObject.LinkType.DBLINK_REVERSE, null);
	    
	    DbDataObject application = dbu.getObjectById(application_id, SvReader.getTypeIdByName("APPLICATION", null), null);
	    // A missing application is answered with 404 before the query runs.
	    if (application == null) {
	    	return Response.status(404).entity("Application not found").build();
	    }
                String status = application.getStatus();
	 		                     
	 		                     
	 				DbQueryExpression q = new DbQueryExpression();
	 				q.addItem(itAppWithAppType);
	 				q.addItem(itAppType);
	 				q.addItem(itFormType);
	 				
	 				// The query returns the linked form type objects, one grid being built per
	 				// form type.
	 				q.setReturnType(dbtFormType);
	 				long[] errorCode = new long[1];
	                  DbDataArray ret = dbu.getObjects(q, null, null);
	 		    

	 		    if(errorCode[0] == 0){
	 		    	  if(ret.getItems().size() > 0){
	 		                		    
						DbDataArray repoFields=dbu.getObjectsByParentId(1L, 51L, null, 0, 0);
						repoFields.rebuildIndex("FIELD_NAME");
			 		    // Objects of type 3 under parent 65 supply the VALUE and FIRST_CHECK
			 		    // column definitions.
			 		    DbDataArray formTableFields=dbu.getObjectsByParentId(65L, 3L, null, 0, 0);
	 		    		for (DbDataObject dbTmpForm : ret.getItems()) {
	 		    			DbDataArray finFields = new DbDataArray();
	 		    			DbDataArray formFields =null;
	 		    			formObject = dbTmpForm;
			                // Only forms of category 1 add their own fields through
			                // FORM_FIELD_LINK; other forms show just the label, VALUE and
			                // FIRST_CHECK. FORM_CATEGORY has to be set, since equals is called on
			                // it.
			                if (formObject.getVal("FORM_CATEGORY").equals("1")) {
				                if(formObject!=null&&formObject.getObject_id()!=0){
				                	formFields=dbu.getObjectsByLinkedId(formObject.getObject_id(), 63L, 
							    			"FORM_FIELD_LINK", 64L, false, null, 0, 0);
				    			}
			                }
	 		    			
	 		                for (DbDataObject ft : itFormTypeObjFLD.getItems()) {
	 		                    if (ft.getVal("FIELD_NAME").equals("LABEL_CODE")) {
	 		                    	finFields.addDataItem(ft);
	 		                    }
	 		                }
	 		    			
			    			for(DbDataObject dbtmp:formTableFields.getItems()){
			    				String fldName=(String) dbtmp.getVal("FIELD_NAME");
				    			if(fldName.equals("VALUE")){
			    					finFields.addDataItem(dbtmp);
				    			}
				    			if(fldName.equals("FIRST_CHECK")){
			    					finFields.addDataItem(dbtmp);
				    			}
			    			}

			    			if(formFields!=null)
			    			for(DbDataObject dbtmp:formFields.getItems()){
				    			finFields.addDataItem(dbtmp);
			    			}
			    			
							// One complete grid script is appended per form, all aimed at the same
							// table and pager ids, in the order the query returned the forms.
							retvalString=retvalString
									+ configJqGridForBasicDataOfApplicant(
											I18n.getText((String) formObject.getVal("LABEL_CODE")),(String) formObject.getVal("LABEL_CODE"),
											SvCore.getRepoDbtFields(),finFields,
											pagerId, sessionId, 
											application_id, applicant_id, 
											tableId, status);

	 		    		}
	 		    	}
	 		            }

	 }
			 catch (SvException e) {
				log4j.error(e);
				return Response.status(401).entity(e.getFormattedMessage()).build();
			 }
			 finally {
	 					if (dbu != null) {
	 						dbu.release();
	 					}
	 				}
	 		return Response.status(200).entity(retvalString).build();
	 		    
	 		}
	 		
	/**
	 * @param sessionId
	 * @param tableId  
	 *            - tabela vezana za prikazivanje podataka vezanih za podlogu
	 * @param pagerId
	 *            - tabela pager vezan za podlogu
	 * @param isMaster
	 * @throws JSONException 
	 */
		@Path("/getJqGridNotificationNotes/{session_id}/{applicant_id}/{application_id}/{table_id}/{pager_id}/{is_master}/")
		@GET
		@Produces("application/javascript;charset=utf-8")
		public Response getJqGridNotificationNotes(@PathParam("session_id") String sessionId, 
		@PathParam("applicant_id") Long applicant_id,  @PathParam("application_id") Long application_id, @PathParam("table_id") String tableId,@PathParam("is_master") String isMaster,
		@PathParam("pager_id") String pagerId, @Context HttpServletRequest httpRequest) throws JSONException {
		    
			DbDataObject formObject = null;

			String retvalString="";
			

					SvReader dbu = null;
					try {
					    dbu = new SvReader(sessionId);
						DbDataArray itAppObjFLD = new DbDataArray();
						DbDataArray itAppTypeObjFLD = new DbDataArray();
						DbDataArray itFormTypeObjFLD = new DbDataArray();//Tip forme npr. edbar
						
				
	    SvCore.getLinkType("LINK_APPLICATION_TYPE", 
                SvReader.getTypeIdByName("APPLICATION", null), 
                SvReader.getTypeIdByName("APPLICATION_TYPE", null));
	    SvCore.getLinkType("FORM_TYPE_PARENT", 
                63L, SvReader.getTypeIdByName("APPLICATION_TYPE", null));               
	    
	    DbDataObject dbtApplication = dbu.getObjectById(SvReader.getTypeIdByName("APPLICATION", null), 
                50L, null);
	    DbDataObject dbtApplicationType = dbu.getObjectById(SvReader.getTypeIdByName("APPLICATION_TYPE", null), 
                50L, null);
	    DbDataObject dbtFormType= dbu.getObjectById(63L, 50L, null);
	    // Objects of type 3 under parent 66 supply the field.first_check and field.second_check
	    // columns, which are inserted after matching form fields below.
	    DbDataArray fieldTableFields=dbu.getObjectsByParentId(66L, 3L, null, 0, 0);
	    
	    
	 		                     
	    itAppObjFLD =dbu.getFields(dbtApplication.getObject_id());
        itAppTypeObjFLD = dbu.getFields(dbtApplicationType.getObject_id());
        itFormTypeObjFLD = dbu.getFields(dbtFormType.getObject_id());
                    
	    DbDataObject application = dbu.getObjectById(application_id, SvReader.getTypeIdByName("APPLICATION", null), null);
                String status = application.getStatus();
	                     
		    DbSearchExpression findForm = new DbSearchExpression();
	        // The notes form is found by its fixed LABEL_CODE as it is now, and only the first
	        // match is used.
	        DbSearchCriterion byLabelCode = new DbSearchCriterion("LABEL_CODE", DbSearchCriterion.DbCompareOperand.EQUAL, 
	                "edbar2016.incomplete_note");
	        findForm.addDbSearchItem(byLabelCode);
	        
	        DbDataArray ret = dbu.getObjects(findForm, 63L, new DateTime(), 0, 0);
	 		    

	 		if(ret.getItems().size() > 0){
	 		    		 DbDataArray finFields = new DbDataArray();

						DbDataArray repoFields=dbu.getObjectsByParentId(1L, 51L, null, 0, 0);
						repoFields.rebuildIndex("FIELD_NAME");
			 		    DbDataArray formTableFields=dbu.getObjectsByParentId(65L, 3L, null, 0, 0);
	 		            DbDataArray formFields =null;
	 		            
	 		            formObject = ret.getItems().get(0);
			                if (formObject.getVal("FORM_CATEGORY").equals("1")) {
				                if(formObject!=null&&formObject.getObject_id()!=0){
				                	formFields=dbu.getObjectsByLinkedId(formObject.getObject_id(), 63L, 
							    			"FORM_FIELD_LINK", 64L, false, null, 0, 0);
				    			}
			                }
	 		    			
	 		                for (DbDataObject ft : itFormTypeObjFLD.getItems()) {
	 		                    if (ft.getVal("FIELD_NAME").equals("LABEL_CODE")) {
	 		                    	finFields.addDataItem(ft);
	 		                    }
	 		                }
	 		    			
			    			for(DbDataObject dbtmp:formTableFields.getItems()){
			    				String fldName=(String) dbtmp.getVal("FIELD_NAME");
				    			if(fldName.equals("VALUE")){
			    					finFields.addDataItem(dbtmp);
				    			}
				    			if(fldName.equals("FIRST_CHECK")){
			    					finFields.addDataItem(dbtmp);
				    			}
			    			}

			    			if(formFields!=null)
			    			for(DbDataObject dbtmp:formFields.getItems()){
				    			finFields.addDataItem(dbtmp);
			    			}
			    			
			    			// after each form field, append the first/second check fields
			    			ArrayList<DbDataObject>tempSorted= finFields.getSortedItems("SORT_ORDER") ;
			    			// Each matching form field is followed directly by the check columns,
			    			// for example [A, field.first_check, field.second_check, B].
			    			// configJqGridForBasicDataOfApplicant hides those check columns for
			    			// this form.
			    			DbDataArray finalSortedList=new DbDataArray();
			    			for (DbDataObject dbtemp:  tempSorted){
			    				finalSortedList.addDataItem(dbtemp);
			    				 if(formFields!=null){
			    	    				for(DbDataObject dbtmp:formFields.getItems()){
						    				// Fields are matched by LABEL_CODE. A label found in
						    				// formFields gets the check columns in the order they
						    				// appear in fieldTableFields.
						    				if(dbtemp.getVal("LABEL_CODE").equals(dbtmp.getVal("LABEL_CODE"))){
						    					for(DbDataObject dbfield:fieldTableFields.getItems()){
						    			    		String fldName=(String) dbfield.getVal("LABEL_CODE");
							    					if(fldName.equals("field.first_check")){
						    			    			finalSortedList.addDataItem(dbfield);
						    			    		}
						    			    		if(fldName.equals("field.second_check")){
							    						finalSortedList.addDataItem(dbfield);
						    			    		}
						    					}
									    			
						    				}
						    			
						    			}
			    			
						    }
			    			}

			    			
							retvalString=retvalString
									+ configJqGridForBasicDataOfApplicant(
											I18n.getText((String) formObject.getVal("LABEL_CODE")),(String) formObject.getVal("LABEL_CODE"),
											SvCore.getRepoDbtFields(),finalSortedList,
											pagerId, sessionId, 
											application_id, applicant_id, 
											tableId, status);

	 		    	}
	 		

	 }
			 catch (SvException e) {
				log4j.error(e);
				return Response.status(401).entity(e.getFormattedMessage()).build();
			 }
			 finally {
	 					if (dbu != null) {
	 						dbu.release();
	 					}
	 				}
	 return Response.status(200).entity(retvalString).build();
	 		    
	 		}

	/**
	 * This function configures jqGrid and returns the configuration as application/javascript
	 *
	 *
	 */
	@Path("/getJqGridConfigDoc/{session_id}/{measure_id}/{applicant_id}/{application_id}/{user_type}/{table_id}/{pager_id}/{is_master}/{bttClicked}/{grid_height}")
	@GET

	@Produces({"application/javascript;charset=utf-8"})
	public Response getJqGridConfigDoc(
								@PathParam("session_id") String sessionId,
								@PathParam("measure_id") Long measure_id,
								@PathParam("applicant_id") Long applicant_id,
								@PathParam("application_id") Long application_id,
								@PathParam("user_type") String user_type,
								@PathParam("table_id") String tableId,
								@PathParam("is_master") String isMaster,
								@PathParam("pager_id") String pagerId,
								@PathParam("bttClicked") String bttClicked,
								@PathParam("grid_height") String grid_height,
								@Context HttpServletRequest httpRequest

	) throws JSONException {
		DbDataObject formObject=null;
		String retvalString = "";
		SvReader dbu = null;

		DbDataArray finFields = new DbDataArray();
			try {
				dbu = new SvReader(sessionId);
				DbDataArray itAppTypeObjFLD = new DbDataArray(),itSuppTypeObjFLD = new DbDataArray(),itFormTypeObjFLD = new DbDataArray();

				DbDataObject linkMeasureAndAppType 	= SvCore.getLinkType("LINK_SUPPORT_TYPE_WITH_APP_TYPE", SvReader.getTypeIdByName("SUPPORT_TYPE", null), SvReader.getTypeIdByName("APPLICATION_TYPE", null));
				DbDataObject linkSuppTypeAndFormType= SvCore.getLinkType("FORM_TYPE_PARENT", 63L, SvReader.getTypeIdByName("SUPPORT_TYPE", null));

				DbDataObject dbtApplicationType = dbu.getObjectById(SvReader.getTypeIdByName("APPLICATION_TYPE", null), 50L, null);
				DbDataObject dbtSuppType     	= dbu.getObjectById(SvReader.getTypeIdByName("SUPPORT_TYPE", null)    , 50L, null);
				DbDataObject dbtFormType     	= dbu.getObjectById(63L    , 50L, null);


				DbSearch dbSrchSuppType = new DbSearchCriterion("OBJECT_ID",DbSearchCriterion.DbCompareOperand.EQUAL,measure_id);

				itAppTypeObjFLD  =   SvReader.getFields(dbtApplicationType.getObject_id());
				itSuppTypeObjFLD =   SvReader.getFields(dbtSuppType 	    .getObject_id());
				itFormTypeObjFLD =   SvReader.getFields(dbtFormType 	    .getObject_id());


				DbDataObject repoDbt         = SvCore.getRepoDbt();
				DbDataArray  repoDbtFields   = SvCore.getRepoDbtFields();

				// The form type item is limited to FORM_CATEGORY equal to the clicked button
				// value, 1 or 2.
				DbSearchCriterion dbs = new DbSearchCriterion("FORM_CATEGORY",DbSearchCriterion.DbCompareOperand.EQUAL,bttClicked);
				//join queries


				DbQueryObject itAppType  = new DbQueryObject(repoDbt, repoDbtFields, dbtApplicationType, itAppTypeObjFLD, null, DbQueryObject.DbJoinType.INNER, linkMeasureAndAppType, DbQueryObject.LinkType.DBLINK_REVERSE, null);
				DbQueryObject itSuppType = new DbQueryObject(repoDbt, repoDbtFields, dbtSuppType     , itSuppTypeObjFLD, dbSrchSuppType, DbQueryObject.DbJoinType.INNER, linkSuppTypeAndFormType, DbQueryObject.LinkType.DBLINK_REVERSE, null);

				DbQueryObject itFormType = new DbQueryObject(repoDbt, repoDbtFields, dbtFormType , itFormTypeObjFLD, dbs, DbQueryObject.DbJoinType.LEFT,
						null, DbQueryObject.LinkType.DBLINK_REVERSE, null);

				DbQueryExpression q = new DbQueryExpression();
				q.addItem(itAppType);
				q.addItem(itSuppType);
				q.addItem(itFormType);


				q.setReturnType(dbtFormType);
				long[] errorCode = new long[1];
				/**
				 *
				 * Get the objects for query
				 */
				DbDataArray ret = dbu.getObjects(q, null, null);
				// The forms used below are the objects of type 63 whose parent is the measure,
				// read as of now.
				ret = dbu.getObjectsByParentId(measure_id, 63L, new DateTime(), 0, 0);

				if (errorCode[0] == 0 && ret.getItems().size() > 0) {
					DbDataArray repoFields = dbu.getObjectsByParentId(1L, 51L, null, 0, 0);
					repoFields.rebuildIndex("FIELD_NAME");
					DbDataArray formTableFields = dbu.getObjectsByParentId(65L, 3L, null, 0, 0);
					DbDataArray fieldTableFields = dbu.getObjectsByParentId(66L, 3L, null, 0, 0);

					DbDataArray formFields=null;

					DbDataObject application = dbu.getObjectById(application_id,SvReader.getTypeIdByName("APPLICATION", null), null);
					if (application == null) {
						return Response.status(404).entity("Application not found").build();
					}

					String status = application.getStatus();
					DbDataArray finalSortedList = new DbDataArray();

					//Get table's title

					String gridTitle = "";

					// Only form types whose FORM_CATEGORY equals bttClicked are used. With several
					// matches formObject ends as the last one, while the field lists gather over
					// all of them.
					for (DbDataObject dbTmpForm : ret.getItems()) {
						if(dbTmpForm.getVal("FORM_CATEGORY")!=null && bttClicked.equals(dbTmpForm.getVal("FORM_CATEGORY"))){
							formObject=dbTmpForm;//Form whose category matches the clicked button
							if(formObject.getVal("FORM_CATEGORY").equals("1") && formObject != null && formObject.getObject_id()!=0L){
								formFields = dbu.getObjectsByLinkedId(formObject.getObject_id(), 63L, "FORM_FIELD_LINK", 64L, false, null, 0, 0);
							}

							// Button 2 builds a two-column list: the form type's label and VALUE.
							// The index lookups before each add, with rebuildIndex after it, keep
							// one entry per field name and parent when several forms match.
							if(bttClicked.equals("2") && formObject.getVal("FORM_CATEGORY").equals("1")==false){
								for(DbDataObject ft : itFormTypeObjFLD.getItems()){
									if(ft.getVal("FIELD_NAME").equals("LABEL_CODE")){
										if(finFields.getItemByIdx("LABEL_CODE", ft.getParent_id())==null) {
											finFields.addDataItem(ft);
											finFields.rebuildIndex("FIELD_NAME");
										}
									}
								}

								for(DbDataObject dbtmp : formTableFields.getItems()){
										String fldName = (String)dbtmp.getVal("FIELD_NAME");

										if(fldName.equals("VALUE")){
											if(finFields.getItemByIdx("VALUE", dbtmp.getParent_id())==null) {
												finFields.addDataItem(dbtmp);
												finFields.rebuildIndex("FIELD_NAME");
											}
										}
									}
							}

							// Button 1 takes the label, VALUE and FIRST_CHECK fields and every
							// field linked to the category 1 form.
							if(bttClicked.equals("1") && formObject.getVal("FORM_CATEGORY").equals("1")){
								for(DbDataObject ft : itFormTypeObjFLD.getItems()){
									if(ft.getVal("FIELD_NAME").equals("LABEL_CODE")){
										finFields.addDataItem(ft);

									}
								}

								for(DbDataObject dbtmp : formTableFields.getItems()){
									String fldName = (String)dbtmp.getVal("FIELD_NAME");

									if(fldName.equals("VALUE")){
										finFields.addDataItem(dbtmp);
									}
									if(fldName.equals("FIRST_CHECK")){
										finFields.addDataItem(dbtmp);
									}


								}

								// formFields is set above whenever this form is category 1 with a
								// non-zero object id, which this branch already requires.
								for(DbDataObject dbtmp : formFields.getItems()){
									finFields.addDataItem(dbtmp);
								}

							}

							if(bttClicked.equals("1")){
									gridTitle = I18n.getText((String)formObject.getVal("LABEL_CODE"));
							}
							else if(bttClicked.equals("2")){
									gridTitle = "Прилози за мерка";
							}
						}
					}




							// The list is sorted by SORT_ORDER, and check columns go right after
							// each matching form field. configJqGrid finds the field of a
							// field.first_check column one place back and of a field.second_check
							// column two places back.
							if(formObject != null && bttClicked.equals(formObject.getVal("FORM_CATEGORY"))){
								ArrayList<DbDataObject> tempSorted= finFields.getSortedItems("SORT_ORDER");

								for (DbDataObject dbtemp : tempSorted) {
									finalSortedList.addDataItem(dbtemp);
                                    if(formFields!=null){
                                        for(DbDataObject dbtmp : formFields.getItems()){
                                            if(((dbtemp.getVal("LABEL_CODE").equals(dbtmp.getVal("LABEL_CODE"))))){

                                                for(DbDataObject dbfield : fieldTableFields.getItems()){
                                                    String fldName = (String)dbfield.getVal("LABEL_CODE");
                                                    if(fldName.equals("field.first_check")){
                                                        finalSortedList.addDataItem(dbfield);
                                                    }
                                                    if(fldName.equals("field.second_check")){
                                                        finalSortedList.addDataItem(dbfield);
                                                    }

                                                }
                                            }
                                        }
                                    }
                                }

								// configJqGrid builds the script; its text, or the error message
								// it returns, becomes the body.
								retvalString += configJqGrid(gridTitle, (String)formObject.getVal("LABEL_CODE"),
										SvCore.getRepoDbtFields(), finalSortedList, pagerId, sessionId,
										application_id, measure_id, applicant_id, user_type, tableId , bttClicked, status, grid_height);
							}

				}
			} catch (SvException e) {
				log4j.error(e);
				// Here the plain exception message is returned with 401.
				return Response.status(401).entity(e.getMessage()).build();
			} finally {
				if (dbu != null)
					dbu.release();
			}
		return Response.status(200).entity(retvalString).build();
	}

	/**
	 * End point za vraćanje jqGrid konfiguracije za životinje kao JavaScript koda;
	 *
	 * @param sessionId
	 *            ... the sessionId
	 * @param tableId
	 *            ... table Id
	 * @param pagerId
	 *            ... Pager Id
	 * @param httpRequest
	 *            ... Servlet request
	 * @return JavaScript that initializes the jqGrid
	 */

	@GET
	@Path("/getJqGridConfigAnimal/{session_id}/{measure_id}/{applicant_id}/{application_id}/{user_type}/{table_id}/{pager_id}/{is_master}/{grid_height}")
	@Produces("application/javascript;charset=utf-8")
	public Response getJqGridConfigAnimal(@PathParam("session_id") String sessionId,
			@PathParam("measure_id") Long measure_id, @PathParam("applicant_id") Long applicant_id,
			@PathParam("application_id") Long application_id, @PathParam("user_type") String user_type,
			@PathParam("table_id") String tableId, @PathParam("is_master") String isMaster,
			@PathParam("pager_id") String pagerId, @PathParam("grid_height") String grid_height,
			@Context HttpServletRequest httpRequest) throws JSONException {

		SvReader db = null;

		String retvalString = "";

		try {

			db = new SvReader(sessionId);
			AdmControl admControl = new AdmControl();
			// Provjera da li postoji ADM kontrola za aplikaciju koja se unosi
			Response statusResponse = admControl.getSupportTypeStatus(sessionId, application_id, measure_id, "Y", 0, 0, "N");
			// IN_PROCESS or empty text leaves the ADM column as the status rules set it. Any other
			// value is handled in the column loop below.
			String m_status = statusResponse.getEntity().toString();
			JsonObject retJson = new JsonObject();
			// Uzmi sve potrebne podatke iz baze po zadatim id-ijima
			DbDataObject application = db.getObjectById(application_id, SvReader.getTypeIdByName("APPLICATION", null),
					null);
			String status = application.getStatus();
			DbDataObject supportType = db.getObjectById(measure_id, SvReader.getTypeIdByName("SUPPORT_TYPE", null), null);
			// Select all fields of the ANIMAL, ANIMAL_TYPE and SUPPORT_CLAIM object types
			DbDataArray fieldsAnimal = db.getObjectsByParentId((SvReader.getTypeIdByName("ANIMAL", null)), 51L, null, 0,
					0);
			DbDataArray fieldsAniCODE = db.getObjectsByParentId((SvReader.getTypeIdByName("ANIMAL_TYPE", null)), 51L,
					null, 0, 0);
			DbDataArray fieldsDCL = db.getObjectsByParentId((SvReader.getTypeIdByName("SUPPORT_CLAIM", null)), 51L, null,
					0, 0);
			// Koristenje indexa za mapiranje
			fieldsAnimal.rebuildIndex("FIELD_NAME");
			fieldsAniCODE.rebuildIndex("FIELD_NAME");
			fieldsDCL.rebuildIndex("FIELD_NAME");
			// Lista polja koja idu u grid
			DbDataArray finFields = new DbDataArray();

			// Repository fields come first in the grid, then the hand-picked animal and claim
			// fields of finFields.
			DbDataArray repoFields = db.getObjectsByParentId(1L, 51L, null, 0, 0);
			repoFields.rebuildIndex("FIELD_NAME");

			// Ide u grid jer je object_id u pitanju
			finFields.addDataItem(repoFields.getItemByIdx("1object_id".toUpperCase()));

			// Ide u grid jer je holding_id u pitanju
			finFields.addDataItem(
					fieldsAnimal.getItemByIdx((SvReader.getTypeIdByName("ANIMAL", null)) + "holding_id".toUpperCase()));

			// Ide u grid jer je owner_nat_id u pitanju
			finFields.addDataItem(
					fieldsAnimal.getItemByIdx((SvReader.getTypeIdByName("ANIMAL", null)) + "owner_nat_id".toUpperCase()));

			// Ide u grid jer je owner_vat_id u pitanju
			finFields.addDataItem(
					fieldsAnimal.getItemByIdx((SvReader.getTypeIdByName("ANIMAL", null)) + "owner_vat_id".toUpperCase()));

			// Ide u grid jer je country_origin u pitanju
			finFields.addDataItem(
					fieldsAnimal.getItemByIdx((SvReader.getTypeIdByName("ANIMAL", null)) + "country_origin".toUpperCase()));

			// Ide u grid jer je ear_tag_number u pitanju
			finFields.addDataItem(
					fieldsAnimal.getItemByIdx((SvReader.getTypeIdByName("ANIMAL", null)) + "ear_tag_number".toUpperCase()));

			// Ide u grid jer je ANIMAL_TYPE u pitanju
			finFields.addDataItem(
					fieldsAnimal.getItemByIdx((SvReader.getTypeIdByName("ANIMAL", null)) + "ANIMAL_TYPE".toUpperCase()));

			// Ide u grid jer je ANIMAL_BIRTH_DATE u pitanju
			finFields.addDataItem(fieldsAnimal
					.getItemByIdx((SvReader.getTypeIdByName("ANIMAL", null)) + "ANIMAL_BIRTH_DATE".toUpperCase()));

			// Ide u grid jer je ANIMAL_SEX u pitanju
			finFields.addDataItem(
					fieldsAnimal.getItemByIdx((SvReader.getTypeIdByName("ANIMAL", null)) + "ANIMAL_SEX".toUpperCase()));

			// Ide u grid jer je animal_race_code u pitanju
			finFields.addDataItem(
					fieldsAnimal.getItemByIdx((SvReader.getTypeIdByName("ANIMAL", null)) + "animal_race_code".toUpperCase()));

			// Ide u grid jer je DCL u pitanju
			finFields.addDataItem(
					fieldsDCL.getItemByIdx((SvReader.getTypeIdByName("SUPPORT_CLAIM", null)) + "dcl".toUpperCase()));

			// Ide u grid jer je ADM u pitanju
			finFields.addDataItem(
					fieldsDCL.getItemByIdx((SvReader.getTypeIdByName("SUPPORT_CLAIM", null)) + "adm".toUpperCase()));

			JsonObject addParams = new JsonObject();
			addParams.addProperty("useDefValues", true);
			// dodaj dodatne parametre koji se prenose u POST
			JsonObject addParamsSub = new JsonObject();
			addParamsSub.addProperty("keys", true);
			// sada dodaj i ekstra parametar _dokdata
			JsonObject addParamsSub2 = new JsonObject();
			addParamsSub2.addProperty("_dokdata", "FormData");
			addParamsSub.add("extraparam", addParamsSub2);
			addParams.add("addRowParams", addParamsSub);

			String titleCode = (String) supportType.getVal("SUPPORT_CODE") + " - " + (String) supportType.getVal("SUPPORT_DESCR");
			retJson.addProperty("caption", titleCode);
			retJson.addProperty("viewrecords", true);
			retJson.addProperty("sortorder", "asc");
			retJson.addProperty("loadonce", true);
			retJson.addProperty("datatype", "json");
			retJson.addProperty("height", grid_height);
			retJson.addProperty("rowNum", 20);
			retJson.addProperty("page", 1);
			retJson.add("addParams", addParams);

			retJson.addProperty("pager", "#" + pagerId);

			// Submitted or changed applications are read-only. Otherwise each cell posts to
			// saveObjectAnimal, whose ok or message text afterSubmitCell checks.
			if (status.equals("SUBMITTED") || status.equals("CHANGED")) {
				retJson.addProperty("cellEdit", false);

			}

			else {

				retJson.addProperty("beforeEditCell", "{PH_BEFORECELLEDIT}");
				retJson.addProperty("cellEdit", true);

				retJson.addProperty("cellsubmit", "remote");

				retJson.addProperty("cellurl", "/triglav_rest/application/saveObjectAnimal/" + sessionId + "/"
						+ application_id + "/" + measure_id);
				retJson.addProperty("afterSubmitCell", "{REPLACE_AFTERSUBMIT}");

			}

			// Rows come from getAnimalMeasureDataByAppId, whose row ids are animal object ids;
			// saveObjectAnimal reads them back as id.
			retJson.addProperty("url", "/triglav_rest/application/getAnimalMeasureDataByAppId/" + sessionId + "/"
					+ applicant_id + "/" + measure_id + "/" + application_id);

			retJson.addProperty("editurl", "/triglav_rest/application/saveObject/" + sessionId + "/" + 0 + "/" + 0
					+ "/");
			retJson.addProperty("saveurl", "/triglav_rest/application/saveObject/" + sessionId + "/" + 0 + "/" + 0
					+ "/");

			JsonArray colModel = new JsonArray();
			JsonArray colNames = new JsonArray();

			// Generiši property-je od kolona na osnovu vrijednosti iz liste
			for (DbDataObject obj : repoFields.getItems()) {
				if (((String) obj.getVal("FIELD_NAME")).equals("META_PKID"))
					continue;
				// Create JSON object for current column
				JsonObject jsCol = null;

				if (obj.getVal("gui_metadata") != null) {
					try {
						jsCol = (JsonObject) obj.getVal("gui_metadata");
					} catch (Exception e) {
						System.out.println("BAD JSON METADATA FOR:" + (String) obj.getVal("FIELD_NAME"));
						e.printStackTrace();
						jsCol = new JsonObject();
					}
				} else {
					jsCol = new JsonObject();
				}

				// Convert the caption to a JSON string and add it to captions array
				String title = (String) obj.getVal("LABEL_CODE");
				// now check if we can translate the value
				title = I18n.getText(SvConf.getDefaultLocale(), title);
				if (title == null)
					colNames.add(JsonNull.INSTANCE);
				else
					colNames.add(new JsonPrimitive(title));

				// Add properties to json

				jsCol.addProperty("name", (String) obj.getVal("FIELD_NAME"));
				jsCol.addProperty("index", (String) obj.getVal("FIELD_NAME"));

				colModel.add(jsCol);
				if (((String) obj.getVal("FIELD_NAME")).equals("STATUS")) {
					jsCol.addProperty("hidden", true);
				}
			}

			// Generiši property-je od kolona na osnovu vrijednosti iz liste
			for (DbDataObject obj : finFields.getItems()) {

				if (obj != null) {
					// Create JSON object for current column
					JsonObject jsCol = null;

					if (obj.getVal("gui_metadata") != null) {
						try {
							jsCol = (JsonObject) obj.getVal("gui_metadata");
						} catch (Exception e) {
							System.out.println("BAD JSON METADATA FOR:" + (String) obj.getVal("FIELD_NAME"));
							e.printStackTrace();
							jsCol = new JsonObject();
						}
					} else {
						jsCol = new JsonObject();
					}

					// DESCRIPTION se prikazuje kao link
					if (((String) obj.getVal("FIELD_NAME")).equals("DESCRIPTION"))
						jsCol.addProperty("formatter", "showLINK");

					// Convert the caption to a JSON string and add it to captions array
					String title = (String) obj.getVal("LABEL_CODE");
					// now check if we can translate the value

					Boolean IsNull = (Boolean) obj.getVal("IS_NULL");

					// obavezna polja dobijaju zvjezdicu
					if (!IsNull)
						title = I18n.getText(SvConf.getDefaultLocale(), title) + "*";
					else
						title = I18n.getText(SvConf.getDefaultLocale(), title);

					if (title == null)
						colNames.add(JsonNull.INSTANCE);
					else
						colNames.add(new JsonPrimitive(title));

					jsCol.addProperty("name", (String) obj.getVal("FIELD_NAME"));
					jsCol.addProperty("index", (String) obj.getVal("FIELD_NAME"));

					// Every table column starts non-editable, and the branches below switch on
					// select editing for DCL and ADM.
					jsCol.addProperty("editable", false);

					// During ADM_CTRL an ADM user gets DCL and ADM as yes/no selects with code
					// values 1 and 0, and every other column read-only.
					if (status.equals("ADM_CTRL") && user_type.equals("ADM")) {
						if (obj.getVal("FIELD_NAME").equals("ADM")) {
							JsonObject listvalue = new JsonObject();
							listvalue.addProperty("value", "1:Да;0:Не");
							jsCol.addProperty("edittype", "select");
							jsCol.add("editoptions", listvalue);
							jsCol.addProperty("formatter", "select");

						} else if (obj.getVal("FIELD_NAME").equals("DCL")) {
							JsonObject listvalue = new JsonObject();
							listvalue.addProperty("value", "1:Да;0:Не");
							jsCol.addProperty("edittype", "select");
							jsCol.add("editoptions", listvalue);
							jsCol.addProperty("formatter", "select");

						} else {
							JsonObject subObj = new JsonObject();
							subObj.addProperty("readonly", true);
							jsCol.add("editoptions", subObj);
							jsCol.addProperty("editable", false);

						}
					}
					else {
						// Other users never see ADM. DCL becomes an editable 1/0 select whose
						// editoptions are marked read-only.
						if (obj.getVal("FIELD_NAME").equals("ADM")) {
							jsCol.addProperty("hidden", true);

						}

						if (obj.getVal("FIELD_NAME").equals("DCL")) {
							JsonObject subObj = new JsonObject();
							subObj.addProperty("value", "1:Да;0:Не");

							subObj.addProperty("readonly", true);
							jsCol.add("editoptions", subObj);
							jsCol.addProperty("stype", "select");
							jsCol.addProperty("edittype", "select");
							jsCol.addProperty("formatter", "select");
							jsCol.addProperty("editable", true);

						}

					}

					// A closed ADM status, meaning neither IN_PROCESS nor empty, makes ADM
					// read-only. It gives every other table column editoptions with readonly
					// false, replacing the select values set above because JsonObject.add replaces
					// the member.
					if (!m_status.equals("IN_PROCESS") && !m_status.isEmpty()) {
						if (obj.getVal("FIELD_NAME").equals("ADM")) {
							JsonObject subObj = new JsonObject();
							subObj.addProperty("readonly", true);
							jsCol.add("editoptions", subObj);
							jsCol.addProperty("editable", false);

						} else {
							JsonObject subObj = new JsonObject();
							subObj.addProperty("readonly", false);
							jsCol.add("editoptions", subObj);

						}
					}

					// For coded columns the options come from the code list. ANIMAL_RACE_CODE and
					// ANIMAL_TYPE become select columns; their editoptions object is rebuilt on
					// each code with all codes read so far, so the last build holds the full list.
					Long codeListId = (Long) obj.getVal("code_list_id");
					if (codeListId != null) {
						JsonObject jsCodes = new JsonObject();

						DbDataArray codes = new CodeList(db).getCodeListBase(codeListId);
						for (DbDataObject objCodes : codes.getItems()) {
							String key = (String) objCodes.getVal("CODE_VALUE");
							String value = ((String) objCodes.getVal("LABEL_CODE"));
							value = I18n.getText(SvConf.getDefaultLocale(), value);
							jsCodes.addProperty(key, value);

							if (((String) obj.getVal("FIELD_NAME")).equals("ANIMAL_RACE_CODE")
									|| ((String) obj.getVal("FIELD_NAME")).equals("ANIMAL_TYPE")) {
								JsonObject valueObj = new JsonObject();
								valueObj.add("value", jsCodes);
								jsCol.add("editoptions", valueObj);
								jsCol.addProperty("stype", "select");
								jsCol.addProperty("edittype", "select");
								jsCol.addProperty("readonly", true);
							}
						}

					}
					// Get field name
					String fieldName = (String) obj.getVal("field_name");

					// Create JSON object for column's rules
					JsonObject editRules = new JsonObject();

					// PKID ide bez pravila
					if (fieldName.equals("PKID")) {

						// PKID and NUMERIC columns are added here and the loop moves on. NUMERIC
						// ones also require a number.
						colModel.add(jsCol);
						continue;
					}

					String fieldType = (String) obj.getVal("field_type");
					// Numeric fields
					if (fieldType.equals("NUMERIC")) {
						// Dodaj property number
						editRules.addProperty("number", true);
						editRules.addProperty("edithidden", true);
						jsCol.add("editrules", editRules);

						colModel.add(jsCol);
						continue;
					}

					colModel.add(jsCol);
				}
			}

			retJson.add("colNames", colNames); /* set the names in config */
			retJson.add("colModel", colModel);

			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			retvalString = gson.toJson(retJson);

			// Definisi function da ti procesuira vrijednosti nakon submita

			String afterSubmitCell = "function(response,postdata){if(response.responseText==\"ok\")"
					+ "success=true; else success = false;return [success,response.responseText]}";
			retvalString = retvalString.replace("\"{REPLACE_AFTERSUBMIT}\"", afterSubmitCell);

			// Zamjeni placeholder selRow funkcije za ovaj grid

			retvalString = retvalString.replace("\"{SEL_ROW_PH}\"", "saveEdit");

			// Ova noda hoce da ti definise edit configuraciju koja koristis prilikom
			// mijenjanja postojeceg unosa

			String editCfg = 	"{editCaption: \"ПРОМЕНИ\","
					+ "recreateForm: true," + "closeAfterEdit: true," + "reloadAfterSubmit:true,"
					+ "closeAfterAdd: true," + "bSubmit: \"Потврди\"," + "bCancel: \"Поништи\","
					+ "cData: \"Поништи\","
					+ "}";

			// ovo koristi za submit dugme dodavanja unosa

			String afterSubmit = ", afterSubmit:function(response,postdata){if(response.responseText==\"ok\")success=true; else success = false;return [success,response.responseText]}";

			// Formatiranje poruke o gresci
			String textFormater = ", errorTextFormat: function (response) {"
					+ "return '<span class=\"ui-icon ui-icon-alert\" '"
					+ " + 'style=\"float:left; margin-right:.3em;\"></span>'" + " + response.responseText;}";

			String addCfg = "{addCaption: \"НОВ ЗАПИС - *задолжителни полиња\"," + "recreateForm: true,"
					+ "closeAfterAdd: true," + "bSubmit: \"Потврди\"," + "bCancel: \"Поништи\"" + afterSubmit
					+ textFormater
					+ "}";

			String deleteCfg = "{caption: \"ИЗБРИШИ\"," + "msg: \"Избриши го селектираниот ред ?\","
					+ "bSubmit: \"Потврди\"," + "bCancel: \"Поништи\"," + "recreateForm: true,"
					+ "closeAfterDelete: true," + "reloadAfterSubmit: true," + "closeAfterDelete: true" + "}";

			String strPager = "";

			String tableSelector = jsString("#" + tableId);
			String pagerSelector = jsString("#" + pagerId);

			strPager = "jQuery(" + tableSelector + ").jqGrid(" + "'navGrid', " + pagerSelector + ", "
					+ "{edit : false," + "add : false," + "del : false," + "search : false," + "pdf: false,"
					// jezik navigacionog pagera
					+ "alertcap: \"Известување !\"," + "alerttext: \"Ве молиме селектирајте ред.\","
					+ "viewtext: \"View\"," + "closeOnEscape: true," + "edittext: \"Промени\","
					+ "viewrecords: true," + "refreshtext: \"Освежи\"," + "addtext: \"Додади\"," +

					"deltext: \"Избриши\"," + "}," + editCfg + "," // edit opts
					+ addCfg // add opts
					+ ", " + deleteCfg // del opts
					+ ")";

			// Pamti poziciju celije koja se edituje
			String beforeCellEdit = "function (rowid, cellname, value, iRow, iCol)" + "{ "
					+ "globalIRow=iRow; globalICol=iCol; }";
			// Read-only states get only the plain pager.
			if (status.equals("SUBMITTED") || status.equals("CHANGED")) {
				retvalString = "jQuery(document).ready(function() {$(" + tableSelector + ").jqGrid(" + retvalString
						+ ");" + strPager + "});";

			} else {
				if (status.equals("ADM_CTRL") && user_type.equals("ADM")) {

					String saveCurrentEdit = "{ caption:\"Зачувај промени\", buttonicon:\"ui-icon-newwin\", onClickButton: function (){"
							+ "saveCurrentEdit();"
							+ "}, position: \"last\", title:\"\", cursor: \"pointer\"}";

					if (m_status.equals("IN_PROCESS") || m_status.isEmpty()) {
						// Also add custom nav save button
						String saveallAdm = "{ caption:\"Административна контрола\", buttonicon:\"ui-icon-newwin\", "
								+ "onClickButton: function() { saveADM(" + measure_id.toString() + ", '1');"
								+ "}, position: \"last\", id:\"applyadm\", title:\"\", cursor: \"pointer\"}";

						strPager += ".jqGrid('navButtonAdd'," + pagerSelector + "," + saveallAdm + ")";

					}

					strPager += ".jqGrid('navButtonAdd'," + pagerSelector + "," + saveCurrentEdit + ")";

					retvalString = "jQuery(document).ready(function() {$(" + tableSelector + ").jqGrid(" + retvalString
							+ ");" + strPager + "});";
					// sada u posljednjem koraku zamijeni placeholder
					retvalString = retvalString.replace("\"{PH_BEFORECELLEDIT}\"", beforeCellEdit);
				} else {

					String saveCurrentEdit = "{ caption:\"Зачувај промени\", buttonicon:\"ui-icon-newwin\", onClickButton: function (){"
							+ "saveCurrentEdit();"
							+ "}, position: \"last\", title:\"\", cursor: \"pointer\"}";

					// The animal grid calls saveall with the fixed string '2', where the land grid
					// passes '1'.
					String strExtButtonParams = "{ caption:\"Аплицирај за сите\", buttonicon:\"ui-icon-newwin\", onClickButton: function (){"
							+ "saveall(" + measure_id.toString() + ", '2');"
							+ "}, position: \"last\", id:\"applydcl\", title:\"\", cursor: \"pointer\"}";

					strPager += ".jqGrid('navButtonAdd'," + pagerSelector + "," + strExtButtonParams + ")";

					strPager += ".jqGrid('navButtonAdd'," + pagerSelector + "," + saveCurrentEdit + ")";

					retvalString = "jQuery(document).ready(function() {$(" + tableSelector + ").jqGrid(" + retvalString
							+ ");" + strPager + "});";
					// sada u posljednjem koraku zamijeni placeholder
					retvalString = retvalString.replace("\"{PH_BEFORECELLEDIT}\"", beforeCellEdit);
				}
			}

		} catch (SvException e) {
			log4j.error(e);
			return Response.status(401).entity(e.getMessage()).build();
		} finally {
			if (db != null)
				db.release();
		}

		return Response.status(200).entity(retvalString).build();
	}

	@Path("/saveObjectAnimal/{session_id}/{application_id}/{measure_id}")
	@POST
	@Consumes({ MediaType.APPLICATION_FORM_URLENCODED })
	@Produces({ MediaType.APPLICATION_JSON })
	public Response saveObjectAnimal(@Context HttpServletRequest httpRequest,
			@PathParam("session_id") String sessionId, @PathParam("application_id") Long application_id,
			@PathParam("measure_id") Long measure_id, MultivaluedMap<String, String> formVals) throws JSONException {
		SvReader db = null;
		String[] errorMsg = new String[1];

		try {
			db = new SvReader(sessionId);

			Long DCLVAL = 0L;
			Long animal_id = 0L;

			// Reads DCL and the row id, which is the animal object id. Both stay 0 when they are
			// not posted.
			for (Map.Entry<String, List<String>> entry : formVals.entrySet()) {

				// Извлечи ги од листата аргументите и вредностите
				if (entry.getKey().equals("DCL") && entry.getValue() != null && !entry.getValue().isEmpty()) {
					List<String> tvl = entry.getValue();
					DCLVAL = Long.valueOf(tvl.iterator().next());
				}

				if (entry.getKey().equals("id") && entry.getValue() != null && !entry.getValue().isEmpty()) {
					List<String> tvl = entry.getValue();
					animal_id = Long.valueOf(tvl.iterator().next());
				}
			}

			// errorMsg starts as ok. saveObjectAnimalImpl overwrites it only when a linked-measure
			// check fails.
			errorMsg[0] = "ok";

			if (errorMsg[0].equals("ok")) {
				DbDataObject object_toSave = new DbDataObject();
				// The outcome travels in errorMsg[0]. Passing null for appliedAnimals makes
				// saveObjectAnimalImpl look the claim up with getClaimByParamAnimal.
				saveObjectAnimalImpl(object_toSave, application_id, measure_id, animal_id, DCLVAL, db,
						sessionId, null, errorMsg);
			}

		} catch (SvException e) {
			log4j.error(e);
			return Response.status(401).entity(e.getMessage()).build();

		} finally {
			if (db != null)
				db.release();
		}

		return Response.status(200).entity(errorMsg[0]).type(MediaType.TEXT_PLAIN).build();
	}

	/**
	 * Saves the DCL value of one animal for one measure under the application lock, after
	 * cross-measure rules. Some measures require the animal to be declared with DCL 1 under their
	 * linked measure. Undeclaring under certain others cascades the value to linked measures that
	 * already hold a claim. Returns -1000 with errorMessage set when a rule fails; SvExceptions
	 * are logged and rethrown.
	 */
	public Long saveObjectAnimalImpl(DbDataObject object_toSave, Long application_id, Long measure_id, Long animal_id,
			Long DCLVAL, SvReader db, String sessionId, HashMap<Long, DbDataObject> appliedAnimals, String[] errorMessage)
			throws SvException {

		Long errCode = 0L;
		String errorMsg = "ok";
		SvWriter svw = null;

		try {

			SvLock.getLock(application_id.toString(), true);
			svw = new SvWriter(db);
			if (application_id != null && application_id != 0L) {
				object_toSave.setParent_id(application_id);
			}

			// Check if the measure ID should be treated as one with sub measure
			DbDataObject mObj = db.getObjectById(measure_id, SvReader.getTypeIdByName("SUPPORT_TYPE"), null);
			// Check if it has added sub measures
			if (mObj != null && mObj.getVal("support_code") != null) {
				// Codes 2.2, 2.7, 2.3, 2.10 and 2.13 look at the first measure linked forward
				// through LINK_BASIC_MEASURE_WITH_ADDITIONAL. The animal needs a claim there with
				// DCL 1; otherwise the message names the measure it must first be declared in.
				if (mObj.getVal("support_code").equals("2.2") || mObj.getVal("support_code").equals("2.7")
						|| mObj.getVal("support_code").equals("2.3") || mObj.getVal("support_code").equals("2.10")
						|| mObj.getVal("support_code").equals("2.13")) {

					DbDataArray linkedMes = db.getObjectsByLinkedId(mObj.getObject_id(), mObj.getObject_type(),
							"LINK_BASIC_MEASURE_WITH_ADDITIONAL", mObj.getObject_type(), true, null, 0, 0);
					if (linkedMes != null) {
						if (linkedMes.getItems().size() > 0) {
							// само една поврзана ставка (во моментот)
							DbDataArray dba = getClaimByParamAnimal(sessionId, application_id,
									linkedMes.getItems().get(0).getObject_id(), animal_id, db);
							if (dba != null && dba.getItems().size() > 0) {
								// Example: for measure 2.10, a linked claim with DCL 0 sets the
								// in2.8 message, and no linked claim at all sets the same message.
								if (!((Long) dba.getItems().get(0).getVal("DCL")).equals(1L)) {
									if (mObj.getVal("support_code").equals("2.3"))
										errorMsg = I18n.getText("error.onSaveClaim.animal_not_declared_in2.1");
									else if (mObj.getVal("support_code").equals("2.10"))
										errorMsg = I18n.getText("error.onSaveClaim.animal_not_declared_in2.8");
									else if (mObj.getVal("support_code").equals("2.13"))
										errorMsg = I18n.getText("error.onSaveClaim.animal_not_declared_in2.11");
									else
										errorMsg = I18n.getText("error.onSaveClaim.animal_not_declared_in2.1");

								}
							} else{
								if (mObj.getVal("support_code").equals("2.3"))
									errorMsg = I18n.getText("error.onSaveClaim.animal_not_declared_in2.1");
								else if (mObj.getVal("support_code").equals("2.10"))
									errorMsg = I18n.getText("error.onSaveClaim.animal_not_declared_in2.8");
								else if (mObj.getVal("support_code").equals("2.13"))
									errorMsg = I18n.getText("error.onSaveClaim.animal_not_declared_in2.11");
								else
									errorMsg = I18n.getText("error.onSaveClaim.animal_not_declared_in2.1");

							}
						}
					}
				}

				// za ostanatite sporedni merki (2.1, 2.8, 2.11) ne treba da postoi treuvanje
				// registrirano
				else if (mObj.getVal("support_code").equals("2.1") || mObj.getVal("support_code").equals("2.8")
						|| mObj.getVal("support_code").equals("2.11")) {
					// For 2.1, 2.8 and 2.11, a value other than 1 is copied to every measure
					// linked in the reverse direction where this animal already has a claim. This
					// is done by a recursive call with the same map and message array.
					if (!DCLVAL.equals(1L)) {

						DbDataArray linkedMes = db.getObjectsByLinkedId(mObj.getObject_id(), mObj.getObject_type(),
								"LINK_BASIC_MEASURE_WITH_ADDITIONAL", mObj.getObject_type(), false, null, 0, 0);
						if (linkedMes != null) {
							if (linkedMes.getItems().size() > 0) {

								// pogledni dali ima povrzani po treuvanje - pr (2.6=>2.2, 2.9=>2.8, 2.12=>2.11)
								for (DbDataObject dbo : linkedMes.getItems()) {
									// ако постои одобрена пријава за извршената корелирана мерка, треба да се
									// изврши и оваа промена
									DbDataArray dba = getClaimByParamAnimal(sessionId, application_id, dbo.getObject_id(),
											animal_id, db);
									if (dba != null && dba.getItems().size() > 0) {
										DbDataObject object_toSave2_2 = new DbDataObject();
										// errCode keeps the result of the last recursive call and
										// is what this method returns at the end if nothing else
										// fails.
										errCode = saveObjectAnimalImpl(object_toSave2_2, application_id,
												dbo.getObject_id(), animal_id, DCLVAL, db, sessionId, appliedAnimals, errorMessage);

									}
								}
							}
						}
					}
				}
			}

			// -1000 means the linked-measure check failed. In that case nothing is saved and no
			// link is made, and the message goes to errorMessage.
			if (!errorMsg.equals("ok")) {
				errorMessage[0] = errorMsg;
				return -1000L;
			}

			object_toSave.setObject_type(SvReader.getTypeIdByName("SUPPORT_CLAIM", null));

			object_toSave.setVal("DCL", DCLVAL);

			// In bulk use the animal's query row stands in for the claim. Otherwise the claim is
			// looked up by application, measure and animal, and more than one match throws.
			DbDataObject currDbo = null;
			if (appliedAnimals != null) {
				currDbo = appliedAnimals.get(animal_id);
			}
			if (currDbo == null) {
				DbDataArray dba = getClaimByParamAnimal(sessionId, application_id, measure_id, animal_id, db);
				if (dba != null && dba.getItems().size() > 0) {
					if (dba.getItems().size() > 1) {
						throw (new SvException("Multiple values for one animal combination found",
								db.getInstanceUser()));
					}
					List<DbDataObject> dblist = dba.getItems();
					currDbo = dblist.get(0);
				}
			}
			// An object type of 0 marks a query row, whose claim lives in the LNK3_ columns.
			// Example: a row with LNK3_OBJECT_ID set counts as an existing claim, while one with
			// it null means the animal has no claim yet.
			Boolean isComplex = currDbo == null ? false : currDbo.getObject_type().equals(0L);

			Boolean hasClaim = (currDbo != null && !isComplex) || ((currDbo != null && isComplex)
					&& currDbo.getVal("LNK3_OBJECT_ID") != null);

			if (hasClaim) {

				if (isComplex) {
					// The claim is rebuilt from the row's ids so the save updates the stored claim
					// rather than creating a second one.
					object_toSave.setObject_id(
							(Long) currDbo.getVal("LNK3_OBJECT_ID") == null ? 0L : (Long) currDbo.getVal("LNK3_OBJECT_ID"));
					object_toSave.setPkid(
							(Long) currDbo.getVal("LNK3_PKID") == null ? 0L : (Long) currDbo.getVal("LNK3_PKID"));
					object_toSave.setObject_type(SvReader.getTypeIdByName("SUPPORT_CLAIM"));
					object_toSave.setVal("DCL", (Long) currDbo.getVal("LNK3_DCL"));
				} else {
					object_toSave = currDbo;
				}

				// A save happens only on a change, so applying the same value again, for example
				// DCL 1 over a stored 1, writes no new version.
				if (object_toSave.getVal("DCL") == null || !object_toSave.getVal("DCL").equals(DCLVAL)) {
					object_toSave.setVal("DCL", DCLVAL);
					// Save the changed declaration of the existing claim
					svw.saveObject(object_toSave);
				}
			} else {
				// Save the new claim and link it to the measure and the animal

				svw.saveObject(object_toSave);

				// New claims get two links, to the measure and to the animal, which
				// getClaimByParamAnimal and the animal query follow.
				DbDataObject dbl = SvCore.getLinkType("LINK_SUPPORT_CLAIM_WITH_ANIMAL",
						SvReader.getTypeIdByName("SUPPORT_CLAIM", null), SvReader.getTypeIdByName("ANIMAL", null));
				DbDataObject dblTypeClaim = SvCore.getLinkType("LINK_SUPPORT_CLAIM_WITH_SUPPORT_TYPE",
						SvReader.getTypeIdByName("SUPPORT_CLAIM", null),
						SvReader.getTypeIdByName("SUPPORT_TYPE", null));
				SvLink svl = new SvLink(db);
				svl.linkObjects(object_toSave.getObject_id(), measure_id, dblTypeClaim.getObject_id(), null);
				svl.linkObjects(object_toSave.getObject_id(), animal_id, dbl.getObject_id(), null);

			}

		} catch (SvException e) {
			// A failure is passed on to the caller, which answers it or rolls back.
			log4j.error(e.getFormattedMessage());
			throw e;
		} finally {
			SvLock.releaseLock(application_id.toString());
			if (svw != null) {
				svw.release();
			}
		}
		return errCode;
	}

	@POST
	@Path("/saveObjectAnimalAll/{session_id}/{application_id}/{measure_id}")
	public Response saveObjectAnimalAll(@Context HttpServletRequest httpRequest,
			@PathParam("session_id") String sessionId, @PathParam("application_id") Long application_id,
			@PathParam("measure_id") Long measure_id) throws JSONException {
		SvReader db = null;
		try {
			db = new SvReader(sessionId);
			// The application lock is held across the whole batch; saveObjectAnimalImpl asks for
			// the same key again for each animal.
			SvLock.getLock(application_id.toString(), true);
			db.setAutoCommit(false);
			Long errCode = 0L;
			Long applicantId = 0L;

			DbDataObject dboapp = db.getObjectById(application_id, SvReader.getTypeIdByName("APPLICATION", null), null);
			applicantId = dboapp.getParent_id();
			ArrayList<String> objIds = new ArrayList<String>();
			DbDataObject object_toSave;
			DbDataArray finalList = new DbDataArray();
			// Only animals returned by the query, after the compatibility filter, are applied.
			DbDataArray compatibleAnimals = Application.getAnimalMeasureDataDb(application_id, applicantId, measure_id,
					finalList, sessionId, db);

			// Rows are mapped by animal id so each per-animal save can find its existing claim in
			// the row instead of querying again.
			HashMap<Long, DbDataObject> allAppliedMap = new HashMap<Long, DbDataObject>();
			for (DbDataObject dboAni : compatibleAnimals.getItems()) {
				allAppliedMap.put((Long) dboAni.getVal("TBL1_OBJECT_ID"), dboAni);
			}
			for (DbDataObject dboAnimal : compatibleAnimals.getItems()) {
				// Every animal in the batch is declared with DCL 1.
				Long DCLVAL = 1L;
				Long animalId = (Long) dboAnimal.getVal("TBL1_OBJECT_ID");
				object_toSave = new DbDataObject();

				String[] errorMsg = new String[1];
				errorMsg[0] = "ok";

				errCode = saveObjectAnimalImpl(object_toSave, application_id, measure_id, animalId, DCLVAL, db,
						sessionId, allAppliedMap, errorMsg);
				// A -1000 from one animal stops neither the batch nor the commit; only an
				// exception rolls back all of them.
				objIds.add(errCode.toString());

			}
			db.dbCommit();
		} catch (Exception ex) {
			// Any exception, Svarog or not, rolls back the batch and answers 401 with its message
			// as plain text.
			String message = ex instanceof SvException ? ((SvException) ex).getFormattedMessage() : ex.getMessage();
			try {
				if (db != null)
					db.dbRollback();
			} catch (SvException e) {
				log4j.error(e);
				return Response.status(401).entity(message).type(MediaType.TEXT_PLAIN).build();
			}
			return Response.status(401).entity(message).type(MediaType.TEXT_PLAIN).build();
		} finally {
			SvLock.releaseLock(application_id.toString());
			if (db != null)
				db.release();
		}

		return Response.status(200).entity("ok").type(MediaType.TEXT_PLAIN).build();
	}

	/**
	 * Appends the farmer's personal id (ftype P) or tax number to the posted bank account and
	 * sends the combination to checkKibs. Returns null when the check passes, a WRN: text when it
	 * fails, the farmer-not-found text when the application is missing, and an empty string when
	 * the farmer is missing.
	 */
	public String validateBankAccount(Long applicationId, SvReader dbu, HttpServletRequest request, DbDataObject formData) throws SvException {
		String kibsError = "";
		String embBankCombo = (String) formData.getVal("mk.ff.basicDataFarmer.bankAcc");

		// The active record is the APPLICATION, so get its parent FARMER to retrieve
		// tax_no/id_no and append it to the bank account.
		DbDataObject dbo = dbu.getObjectById(applicationId, SvReader.getTypeIdByName("APPLICATION"), null);
		if (dbo != null) {
			dbo = dbu.getObjectById(dbo.getParent_id(), SvReader.getTypeIdByName("FARMER"), null);
			if (dbo != null) {
				String personType = (String) dbo.getVal("ftype");
				String idNo = null;
				// Any ftype other than P uses tax_no.
				if (personType.equals("P")) {
					idNo = (String) dbo.getVal("id_no");
				} else {
					idNo = (String) dbo.getVal("tax_no");
				}
				embBankCombo = embBankCombo + idNo;
				log4j.debug("Verifying KIBS combination:" + embBankCombo);
				kibsError = checkKibs(embBankCombo, request);
				// Replace the {BANK_ACC} and {ID_NO} placeholders in the error message
				// with the values entered by the farmer
				if (kibsError != null) {
					kibsError = kibsError
							.replace("{BANK_ACC}", (String) formData.getVal("mk.ff.basicDataFarmer.bankAcc"))
							.replace("{ID_NO}", idNo);
				}
			}
		} else {
			kibsError = I18n.getText("user.farmer_not_found");
		}
		return kibsError;
	}

	/**
	 * Calls the external check service named by the kibs_check.url context parameter, passing the
	 * value as the URL-encoded val2check query parameter. Returns null when the response body
	 * starts with OK, a WRN: text with the translated failure label otherwise, and a WRN: error
	 * text with the URL on any exception.
	 */
	public String checkKibs(String embBankCombo, HttpServletRequest request) {
		String strUrl = "";
		String servicesUrl;
		String svcResponse;
		try {

			HttpSession ses = request.getSession();
			servicesUrl = ses.getServletContext().getInitParameter("kibs_check.url");

			strUrl = servicesUrl + "?val2check=" + URLEncoder.encode(String.valueOf(embBankCombo), "UTF-8");
			URL url = new URL(strUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept", "text/html");

			svcResponse = "";
			// A non-200 answer is still read, from the error stream, and judged by the same OK
			// prefix.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				svcResponse = IOUtils.toString(conn.getErrorStream(), "UTF-8").trim();
			} else
				svcResponse = IOUtils.toString(conn.getInputStream(), "UTF-8").trim();
			conn.disconnect();
			// A body shorter than two characters throws inside the try and ends in the error text.
			if (svcResponse.substring(0, 2).equals("OK")) {
				// ok - pass
				return null;
			} else
				return "WRN:" + I18n.getText("applicant.bank_account_verification_failed");

		} catch (Exception e) {
			System.out.println("Error verifying KIBS");
			e.printStackTrace();

			return "WRN:Error verifying KIBS:" + strUrl;
		}

	}

	/**
	 * Saves the archive receipt form of an application and stores the archive date
	 * on the application. If successful returns a response with 200 code and body
	 * "ok".
	 * 
	 * @param httpRequest
	 * @param sessionId
	 * @param pkid           PKID of the form
	 * @param object_id      OBJID of the form
	 * @param application_id ID of the application the form belongs to
	 * @param formTypeObjId  label code of the form type
	 * @param date           archive date in format dd.MM.yyyy HH:mm:ss
	 * @param comment        note of the archive receipt
	 * @return
	 */

	@Path("/saveObjectFormArchive/{session_id}/{pkid}/{object_id}/{application_id}/{formTypeObjId}/{date}/{comment}/")
	@GET
	public Response saveObjectFormArchive(@Context HttpServletRequest httpRequest,
			@PathParam("session_id") String sessionId, @PathParam("pkid") Long pkid,
			@PathParam("object_id") Long object_id, @PathParam("application_id") Long application_id,
			@PathParam("formTypeObjId") String formTypeObjId, @PathParam("date") String date,
			@PathParam("comment") String comment) throws JSONException {

		SvReader db = null;
		SvWriter svw = null;

		Boolean canSaveForm = true;
		String validationWarning = "";

		try {
			db = new SvReader(sessionId);
			svw = new SvWriter(db);
			db.setAutoCommit(false);
			DbDataObject dboForm = null;
			
			// Builds a form instance of type 65 under the application. The pkid and object id from
			// the path make the save update that stored instance.
			dboForm = new DbDataObject();
			dboForm.setObject_type(65L);
			dboForm.setParent_id(application_id);

			// Vadi od baza generiranata forma i soodvetnata grupa na polinja
			Long saveError = 0L;
			// The form type is found by LABEL_CODE among objects of type 63, and its fields come
			// through FORM_FIELD_LINK.
			Long formObjId = searchForObjId(63L, "LABEL_CODE", formTypeObjId, db);
			// Извлечи ги сите полиња врзани за формата

			DbDataArray fields = db.getObjectsByLinkedId(formObjId, 63L, "FORM_FIELD_LINK", 64L, false, null, 0, 0);
			// The loop writes the same two receipt values once per linked field. The values are
			// therefore set when there is at least one linked field and not at all when there is
			// none.
			for (DbDataObject dbo : fields.getItems()) {
				String fName = (String) dbo.getVal("FIELD_NAME");
				if (fName == null || fName.equals("")) {
					fName = (String) dbo.getVal("LABEL_CODE");
				}

				// A comment path segment with the text null is replaced by a fixed note.
				if (comment.equals("null")) {
					comment = "Примено во архива од СДПЗ";
				}
				try {
					dboForm.setVal("mk.ff.ArchiveReceipt.dt_receive", date);
					dboForm.setVal("mk.ff.ArchiveReceipt.note", comment);
				} catch (Exception ex) {
					throw ex;
				}
			}
			if (saveError == 0L) {
				// Set the pkid and objectId in the form where the webservice
				// was called from.
				dboForm.setPkid(pkid);
				dboForm.setObject_id(object_id);
				dboForm.setVal("FORM_TYPE_ID", formObjId);
				dboForm.setVal("FORM_VALIDATION", true);
				dboForm.setVal("VALUE", 1L);
				if (canSaveForm) {
					svw.saveObject(dboForm);

					if (saveError.equals(-1019L))
						return Response.status(200).entity(I18n.getText("error.sys.saveForm_1019"))
								.type(MediaType.TEXT_PLAIN).build();

					DbDataObject app = db.getObjectById(application_id, SvReader.getTypeIdByName("APPLICATION"), null);
					String pattern = "dd.MM.yyyy HH:mm:ss";
					// The path date has to match dd.MM.yyyy HH:mm:ss. It becomes the application's
					// ARCHIVE_DATE, saved in the same transaction as the form.
					DateTime dateTime = DateTime.parse(date, DateTimeFormat.forPattern(pattern));

					app.setVal("ARCHIVE_DATE", dateTime);

					svw.saveObject(app);
				}

			}

			// Form and application are committed together.
			db.dbCommit();

		} catch (SvException e) {
			log4j.error(e);
			try {
				if (db != null)
					db.dbRollback();
			} catch (SvException e1) {
				log4j.error(e1.getFormattedMessage());
				return Response.status(401).entity(e1.getFormattedMessage()).build();
			}
			return Response.status(401).entity(e.getFormattedMessage()).build();
		} finally {
			if (svw != null)
				svw.release();
			if (db != null)
				db.release();
		}
		validationWarning = validationWarning == null || validationWarning.equals("") ? "ok" : validationWarning;
		return Response.status(200).entity(validationWarning).type(MediaType.TEXT_PLAIN).build();
	}

	/**
	 * Tries to save an application measure form. The form is saved only if the
	 * user checks pass. Returns the validation warning or "ok".
	 * 
	 * @param sessionId
	 *            REST SessionID
	 * @param application_id
	 *            Application ID
	 * @param measure_id
	 *            Measure ID
	 * @param formTypeObjId
	 *            Form type label code
	 * @param formVals
	 *            Form data
	 * @return POST form result
	 * @throws JSONException
	 *             Throws JSONException if cannot read JSON
	 */
	@Path("/saveObjectForm/{session_id}/{application_id}/{measure_id}/{formTypeObjId}")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response saveObjectForm(@Context HttpServletRequest httpRequest,
			@PathParam("session_id") String sessionId,
			@PathParam("application_id") Long application_id, @PathParam("measure_id") Long measure_id,
			@PathParam("formTypeObjId") String formTypeObjId, MultivaluedMap<String, String> formVals)
			throws JSONException {
		SvReader db = null;
		SvWriter svw = null;
		Boolean canSaveForm = true;
		String validationWarning="";
		try {
			db = new SvReader(sessionId);
			svw = new SvWriter(db);
			db.setAutoCommit(false);
			DbDataObject dboForm = null;
			dboForm = new DbDataObject();
			dboForm.setObject_type(65L);
			dboForm.setParent_id(application_id);
			// The form type is found by LABEL_CODE, and its linked fields decide which posted
			// values are read.
			Long formObjId = searchForObjId(63L, "LABEL_CODE", formTypeObjId, db);
			DbDataArray fields = db.getObjectsByLinkedId(formObjId, 63L,
					"FORM_FIELD_LINK", 64L, false, null, 0, 0);

			String labelForErrorCode = "";

			for (DbDataObject dbo : fields.getItems()) {
				String fName = (String) dbo.getVal("FIELD_NAME");
				if (fName == null || fName.equals("")) {
					fName = (String) dbo.getVal("LABEL_CODE");
				}
				String fType = (String) dbo.getVal("FIELD_TYPE");

				// Load data from formVals for the corresponding field
				try {
					// loadDataFromPopUp copies each field and its _1ST value from the post. A
					// result of 1 (slaughter date out of range) or -2 (declared number below its
					// first check) stops the save with a message.
					Long validationField = loadDataFromPopUp(dboForm, formVals, fType, fName);
					if (validationField.equals(1L)) {
						return Response.status(200).entity(I18n.getText("error.saveForm_2")).type(MediaType.TEXT_PLAIN)
								.build();
					}
					if (validationField.equals(-1L)) {
						return Response.status(200)
								.entity("Административно одобрената вредност не се совпаѓа со декларираната")
								.type(MediaType.TEXT_PLAIN).build();
					}
					if (validationField.equals(-2L)) {
						return Response.status(200)
								.entity("Административно одобрената вредност е поголема од декларираната")
								.type(MediaType.TEXT_PLAIN).build();
					}
				} catch (Exception ex) {
					throw ex;
				}

			}

			String tempId = null;
			Long id = 0L;

			// Setting the instance PKID
			List<String> formVal = formVals.get("PKID");
			// PKID and id from the post make the save update an existing instance. An unparsable
			// number counts as 0.
			if (formVal != null) {
				tempId = formVal.iterator().next().toString();
				if (tempId != null && !tempId.equals("")) {
					try {
						id = Long.parseLong(tempId);
					} catch (Exception e) {
						id = 0L;
					}

					dboForm.setPkid(id);
				}
			}

			// Setting the instance ID
			if (formVal != null) {
				// The id is read only when a PKID value was posted.
				formVal = formVals.get("id");
				tempId = formVal.iterator().next().toString();
				if (tempId != null && !tempId.equals("")) {
					try {
						id = Long.parseLong(tempId);
					} catch (Exception e) {
						id = 0L;
					}

					dboForm.setObject_id(id);
				}
			}

			// An existing instance id has to belong to this application; otherwise the answer is
			// 404 and nothing is saved.
			if (dboForm.getObject_id() != null && dboForm.getObject_id() > 0L) {
				DbDataObject existingForm = db.getObjectById(dboForm.getObject_id(), 65L, null);
				if (existingForm == null || !application_id.equals(existingForm.getParent_id())) {
					return Response.status(404).entity("Form not found").build();
				}
			}

			dboForm.setVal("FORM_TYPE_ID", formObjId);

			// ############################### User checks for Form validation
			// ##########################################
			// ######################################################################################################
				dboForm.setVal("FORM_VALIDATION", true);
			

			// Setting the value to 1
			dboForm.setVal("VALUE", 1L);

			// ################################### SPECIFIC USER CHECKS
			// ################################################
			Object obj = null;

			// Slaughter houses
			obj = dboForm.getVal("mk.ff2016.ListWithSlaughterHouses_2.5");
			// Each listed select field holding 0 blocks the save with the
			// warn.cannotSaveWithChoose text.
			if (obj != null) {
				String s = obj.toString();
				if (s.equals("0")) {
					canSaveForm = false;
					labelForErrorCode = "warn.cannotSaveWithChoose";
				}
			}
			obj = dboForm.getVal("mk.ff2016.ListWithSlaughterHouses_2.15");
			if (obj != null) {
				String s = obj.toString();
				if (s.equals("0")) {
					canSaveForm = false;
					labelForErrorCode = "warn.cannotSaveWithChoose";
				}
			}

			// Animal races
			obj = dboForm.getVal("mk.ff2016.AnimalRace");
			if (obj != null) {
				String s = obj.toString();
				if (s.equals("0")) {
					canSaveForm = false;
					labelForErrorCode = "warn.cannotSaveWithChoose";
				}
			}

			// Crop description
			obj = dboForm.getVal("mk.ff2016.CropDescr");
			if (obj != null) {
				String s = obj.toString();
				if (s.equals("0")) {
					canSaveForm = false;
					labelForErrorCode = "warn.cannotSaveWithChoose";
				}
			}

			// Animal gender
			obj = dboForm.getVal("mk.ff2016.AnimalGender");
			if (obj != null) {
				String s = obj.toString();
				if (s.equals("0")) {
					canSaveForm = false;
					labelForErrorCode = "warn.cannotSaveWithChoose";
				}
			}

			// Populated place
			obj = dboForm.getVal("mk.ff2016.PlaceWithPopulation");
			if (obj != null) {
				String s = obj.toString();
				if (s.equals("0")) {
					canSaveForm = false;
					labelForErrorCode = "warn.cannotSaveWithChoose";
				}
			}

			// Basic data farmer's bank
			obj = dboForm.getVal("mk.ff.basicDataFarmer.bankName");
			if (obj != null) {
				String s = obj.toString();
				if (s.equals("0")) {
					canSaveForm = false;
					labelForErrorCode = "warn.cannotSaveWithChoose";
				}
			}

			// d_1_1A crops
			if (formTypeObjId.equals("mk.d1.1A_2016")) {
				// For these three report forms the chosen crops are turned into one string. An
				// empty string returns error.saveForm_noData; otherwise
				// checkLandMeasureCompatibility decides whether the form may be saved, replacing
				// any earlier block.
				String appyFor1_1A = ServiceChecks.generateAppliedCropsFor1_1A(dboForm);

				if (appyFor1_1A == null || appyFor1_1A.trim().equals("")) {
					return Response.status(200).entity(I18n.getText("error.saveForm_noData"))
							.type(MediaType.TEXT_PLAIN).build();
				} else {
					canSaveForm = ServiceChecks.checkLandMeasureCompatibility(appyFor1_1A, application_id, "1.1",
							"1.1A", db);
				}
			}

			// Specific check for installed crops in report
			if (formTypeObjId.equals("mk.d1.5D_2016")) {
				String appyFor1_5D = ServiceChecks.generateAppliedCropsFor1_5D(dboForm);

				if (appyFor1_5D == null || appyFor1_5D.trim().equals("")) {
					return Response.status(200).entity(I18n.getText("error.saveForm_noData"))
							.type(MediaType.TEXT_PLAIN).build();
				} else {
					canSaveForm = ServiceChecks.checkLandMeasureCompatibility(appyFor1_5D, application_id, "1.5",
							"1.5D", db);
				}
			}

			// Specific check for crops in report
			if (formTypeObjId.equals("mk.d1.16_2016")) {
				String appyFor1_16 = ServiceChecks.generateAppliedCropsFor1_16(dboForm);

				if (appyFor1_16 == null || appyFor1_16.trim().equals("")) {
					return Response.status(200).entity(I18n.getText("error.saveForm_noData"))
							.type(MediaType.TEXT_PLAIN).build();
				} else {
					canSaveForm = ServiceChecks.checkLandMeasureCompatibility(appyFor1_16, application_id, "1.16",
							null, db);

				}
			}

			// d2_20 and d2_21 bee fields
			if (formTypeObjId.equals("mk.d2.20,21_2016")) {
				// At least one of the two bee fields must be filled
				if (dboForm.getVal("mk.ff2016.Bees2_20") == null && dboForm.getVal("mk.ff2016.Bees2_21") == null) {
					// canSaveForm is set to true when a bee field is filled, even if a select
					// check above had blocked the save.
					canSaveForm = false;
					labelForErrorCode = "warn.cannotSaveWithChoose";
				} else {
					canSaveForm = true;
				}
			}

			// Specific user check for d2 15 form
			if (formTypeObjId.equals("mk.d2.15_2016")) {
				// Form 2.15 is blocked when both fattener counts are empty or the populated place
				// or slaughterhouse is 0. Otherwise it is allowed, overriding the earlier checks.
				if ((dboForm.getVal("mk.ff2016.FattenersNumber_1") == null
						&& dboForm.getVal("mk.ff2016.FattenersNumber_2") == null)
						|| ("0".equals(dboForm.getVal("mk.ff2016.PlaceWithPopulation"))
								|| "0".equals(dboForm.getVal("mk.ff2016.ListWithSlaughterHouses_2.15")))) {
					canSaveForm = false;
					labelForErrorCode = "warn.cannotSaveWithChoose";
				} else {
					canSaveForm = true;
				}
			}
			
			// Bank account check for mk.BasicDataFarmerDoc
			if (formTypeObjId.equals("mk.BasicDataFarmerDoc")) {
				// A failed bank check lets the save go ahead but marks the form invalid and
				// returns the warning text instead of ok.
				validationWarning=validateBankAccount(application_id, db, httpRequest, dboForm);
				if(validationWarning != null) {
					
					dboForm.setVal("form_validation", false);
					
				}
				
			}
			
				Long saveError=-1000L;
				// Saving object
			if (canSaveForm) {
				svw.saveObject(dboForm);
				if (saveError.equals(-1019L)) {
					return Response.status(200).entity(I18n.getText("error.sys.saveForm_1019")).type(MediaType.TEXT_PLAIN)
							.build();
				}
			} else {
				// Blocked saves answer 200 with the translated reason, and nothing is committed.
				return Response.status(200).entity(I18n.getText(labelForErrorCode)).type(MediaType.TEXT_PLAIN).build();
			}

			// A null or empty warning becomes ok.
			validationWarning = (validationWarning!=null && !validationWarning.equals("")) ? validationWarning : "ok";
			
			db.dbCommit();

		} catch (SvException e) {
			log4j.error(e);
			// An SvException answers 401 with the translated label of the exception.
			return Response.status(401).entity(I18n.getText(e.getLabelCode())).build();
		} finally {
			if (db != null) {
				db.release();
			}
			if (svw != null) {
				svw.release();
			}
		}
		return Response.status(200).entity(validationWarning).type(MediaType.TEXT_PLAIN).build();
	}

	
	@Path("/saveObjectFormAll/{session_id}/{application_id}/{measure_id}/{formCode}/{formCategory}")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response saveObjectFormAll(@PathParam("session_id") String sessionId,
			@PathParam("application_id") Long application_id, @PathParam("measure_id") Long measure_id,
			@PathParam("formCode") String formCode, @PathParam("formCategory") String formCategory)
			throws JSONException {
		SvReader db = null;
		SvWriter svw = null;
		DbDataArray formTypeObjects = null;
		DbDataObject appObj = null;
		DbDataArray formVals = null;
		
		try {
			db = new SvReader(sessionId);
			db.setAutoCommit(false);

			svw = new SvWriter(db);
			DbDataObject dboForm = null;
			// Category 2 reads the form types linked to the measure; anything else reads the one
			// named formCode.
			String isGroup = formCategory.equals("2") ? "Y" : "N";
			
			if (application_id != null) {
				appObj = db.getObjectById(application_id, SvReader.getTypeIdByName("APPLICATION"), null);

			}

			// Measure id 0 uses AdmControl's list of documents for administrative completeness.
			if (measure_id == 0) {
				formTypeObjects = AdmControl.getListOfYNdocsForAdmCompleteness(appObj, db);
			} else {
				if (isGroup.equals("Y")) {
					DbDataObject dbLink = SvCore.getLinkType("FORM_TYPE_PARENT", 63L,
							SvReader.getTypeIdByName("SUPPORT_TYPE", null));
					if (dbLink != null) {
						formTypeObjects = db.getObjectsByLinkedId(measure_id, SvReader.getTypeIdByName("SUPPORT_TYPE"),
								dbLink, 63L, true, null, null, null);
					}
				} else {
					formTypeObjects = db.getObjects(
							new DbSearchCriterion("LABEL_CODE", DbSearchCriterion.DbCompareOperand.EQUAL, formCode),
							63L, null, 0, 0);
				}
			}

			// No form types is answered with 404.
			if ((formTypeObjects == null || (formTypeObjects.getItems().size() < 1))) {
				return Response.status(404).entity("No form types found").build();
			}

			// Reads the stored instances of those form types under the application, limited to the
			// requested category.
			formVals = getFormDataImpl(db, application_id, formTypeObjects, null, null, formCategory);
			// Field names come from the formCode form type, also in group mode.
			Long formObjId = searchForObjId(63L, "LABEL_CODE", formCode, db);		
			DbDataArray fields = db.getObjectsByLinkedId(formObjId, 63L,
					"FORM_FIELD_LINK", 64L, false, null, 0, 0);

			
			DbDataArray dboFormsave = new DbDataArray();
			for (DbDataObject formV : formVals.getItems()) {

				dboForm = new DbDataObject();
				dboForm.setObject_type(65L);
				dboForm.setParent_id(application_id);

				// For each stored instance, each linked field with a value is copied as is and
				// again under _1ST, so the first check equals the declared value. Example: a
				// stored count 12 gives both X=12 and X_1ST=12.
				for (DbDataObject dbo : fields.getItems()) {
					String fName = (String) dbo.getVal("LABEL_CODE");

					if (fName == null || fName.equals("") || formV.getVal(fName) == null) {
						continue;
					} else {
						dboForm.setVal(fName, formV.getVal(fName));
						dboForm.setVal(fName + "_1ST", formV.getVal(fName));
					}

				}
				// Keeping pkid and object id makes the batch save update the stored instances.
				dboForm.setPkid(formV.getPkid());
				dboForm.setObject_id(formV.getObject_id());

				dboForm.setVal("FORM_TYPE_ID", formObjId);

				// ############################### User checks for Form validation
				// ##########################################
					dboForm.setVal("FORM_VALIDATION", true);
				

				// Setting the value to 1
				dboForm.setVal("VALUE", 1L);
				dboFormsave.addDataItem(dboForm);
			}
			// All instances are saved in one call and committed together; any failure rolls all of
			// them back.
			svw.saveObject(dboFormsave, false);
			db.dbCommit();

		} catch (SvException e) {
			log4j.error(e.getFormattedMessage(), e);
			try {
				if (db != null)
					db.dbRollback();
			} catch (SvException e1) {
				return Response.status(401).entity(e1.getFormattedMessage()).build();
			}
			return Response.status(401).entity(e.getFormattedMessage()).build();
		} finally {
			if (svw != null) {
				svw.release();
			}
			if (db != null) {
				db.release();
			}
		}

		return Response.status(200).entity("ok").type(MediaType.TEXT_PLAIN).build();
	}
	
	
	@Path("/saveObjectFormSingleValue/{session_id}/{application_id}/{measure_id}/{formTypeObjId}")
	@POST
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.APPLICATION_JSON)
	
	public Response saveObjectFormSingleValue(@Context HttpServletRequest httpRequest,
			@PathParam("session_id") String sessionId,
			@PathParam("application_id") Long application_id, @PathParam("measure_id") Long measure_id,
			@PathParam("formTypeObjId") String formTypeObjId, MultivaluedMap<String, String> formVals)
			throws JSONException {
		SvReader db = null;
		SvWriter svw = null;
		Long DCLVAL = new Long(0L);
		Long ADMVAL = new Long(0L);
		Long formInstanceId = new Long(0L);
		DbDataObject dboInstance = null;

		try {
			db = new SvReader(sessionId);
			svw = new SvWriter(db);

			// form.first_check becomes FIRST_CHECK, and id names the form instance to change.
			for (Map.Entry<String, List<String>> entry : formVals.entrySet()) {
	
				if (entry.getKey().equals("form.registered_value") && entry.getValue() != null && !entry.getValue().isEmpty()) {
					List<String> tvl = entry.getValue();
					DCLVAL = Long.valueOf(tvl.iterator().next());
				}
				if (entry.getKey().equals("form.first_check") && entry.getValue() != null && !entry.getValue().isEmpty()) {
					List<String> tvl = entry.getValue();
					ADMVAL = Long.valueOf(tvl.iterator().next());
				}
				if (entry.getKey().equals("id") && entry.getValue() != null && !entry.getValue().isEmpty()) {
					List<String> tvl = entry.getValue();
					formInstanceId = Long.valueOf(tvl.iterator().next());
				}
			}

			dboInstance = db.getObjectById(formInstanceId, 65L, null);
			// The instance has to exist and belong to the application; otherwise the answer is
			// 404.
			if (dboInstance == null || !application_id.equals(dboInstance.getParent_id())) {
				return Response.status(404).entity("Form not found").build();
			}
			

			// Only FIRST_CHECK changes. The response body is the instance's object id.
			dboInstance.setVal("FIRST_CHECK", ADMVAL);
			svw.saveObject(dboInstance);

		} catch (SvException e) {

			log4j.error(e);
			try {
				if (db != null)
					db.dbRollback();
			} catch (SvException e1) {
				return Response.status(401).entity(e1.getFormattedMessage()).build();
			}
			return Response.status(401).entity(e.getFormattedMessage()).build();
		} finally {
			if (svw != null) {
				svw.release();
			}
			if (db != null) {
				db.release();
			}
		}
		return Response.status(200).entity(dboInstance.getObject_id().toString()).type(MediaType.TEXT_PLAIN).build();

	}
	
	
	
	@Path("/getFormData/{sessionId}/{application_id}/{measure_id}/{formCode}/{formCategory}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)

	@Deprecated
	public Response getFormData(@PathParam("sessionId") String sessionId,
			@PathParam("application_id") Long application_id, @PathParam("measure_id") Long measure_id,
			@PathParam("formCode") String formCode, @PathParam("formCategory") String formCategory)
			throws JSONException {
		// Category 2 is treated as a group request and anything else as a single form.
		String isGroup = formCategory.equals("2") ? "Y" : "N";
		return getFormData(sessionId, application_id, measure_id, formCode, formCategory, isGroup);
	}

	
	@Path("/getFormData/{sessionId}/{application_id}/{measure_id}/{formCode}/{formCategory}/{isGroup}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	
	public Response getFormData(@PathParam("sessionId") String sessionId,
			@PathParam("application_id") Long application_id, @PathParam("measure_id") Long measure_id,
			@PathParam("formCode") String formCode, @PathParam("formCategory") String formCategory,
			@PathParam("isGroup") String isGroup) throws JSONException {

		SvReader dbu = null;
		CodeList cl = null;
		String retvalString = null;

		try {
			dbu = new SvReader(sessionId);
			DbDataArray formVals = null;
			DbDataArray formFieldFields = new DbDataArray();
			DbDataArray formFields = null;
			DbDataArray formTypeObjects = null;
			DbDataObject appObj = null;

			if (application_id != null) {
				appObj = dbu.getObjectById(application_id, SvReader.getTypeIdByName("APPLICATION"), null);

			}

			// Measure id 0 lists the documents for administrative completeness from AdmControl.
			if (measure_id == 0) {
				formTypeObjects = AdmControl.getListOfYNdocsForAdmCompleteness(appObj, dbu);
			} else {
				if (isGroup.equals("Y")) {
					DbDataObject dbLink = SvCore.getLinkType("FORM_TYPE_PARENT", 63L,
							SvReader.getTypeIdByName("SUPPORT_TYPE", null));
					if (dbLink != null) {
						formTypeObjects = dbu.getObjectsByLinkedId(measure_id, SvReader.getTypeIdByName("SUPPORT_TYPE"),
								dbLink, 63L, true, null, null, null);
					}
				} else {
					formTypeObjects = dbu.getObjects(
							new DbSearchCriterion("LABEL_CODE", DbSearchCriterion.DbCompareOperand.EQUAL, formCode),
							63L, null, 0, 0);
				}
			}

			if ((formTypeObjects == null || (formTypeObjects.getItems().size() < 1))) {
				return Response.status(404).entity("No form types found").build();
			}

			formVals = getFormDataImpl(dbu, application_id, formTypeObjects, null, null, formCategory);
			// Rows are sorted by LABEL_CODE before they are turned into grid JSON.
			ArrayList<DbDataObject> tempList = formVals.getSortedItems("LABEL_CODE");
			formVals = new DbDataArray();
			for (DbDataObject dbtemp : tempList) {
				formVals.addDataItem(dbtemp);
			}
			// Only a single-form request passes the linked fields of its form type as extra
			// columns.
			if (!isGroup.equals("Y")) {
				formFieldFields = dbu.getObjectsByLinkedId(formTypeObjects.getItems().get(0).getObject_id(),
						63L, "FORM_FIELD_LINK",
						64L, false, null, 0, 0);
			}
			// The fields of type 65 describe the instance columns.
			formFields = SvReader.getFields(65L);

			cl = new CodeList(dbu);
			JsonObject jObj = formVals.getMembersJson().getTabularJson("", formVals, formFields, formFieldFields, null,
					cl);
			Gson gson = new Gson();
			retvalString = gson.toJson(jObj);
		} catch (SvException e) {
			log4j.error(e);
			try {
				if (dbu != null)
					dbu.dbRollback();
			} catch (SvException e1) {
				return Response.status(401).entity(e1.getFormattedMessage()).build();
			}
			return Response.status(401).entity(e.getFormattedMessage()).build();
		} finally {
			if (cl != null) {
				cl.release();
			}
			if (dbu != null) {
				dbu.release();
			}

		}
		return Response.status(200).entity(retvalString).build();
	}

	
	/**
	 * When the application does not have exactly one basic farmer data form (none, or more than
	 * one), saves a new one prefilled with the farmer's farm address, farm municipality and phone,
	 * and returns null. With exactly one form it returns that one.
	 */
	private DbDataArray initBasicDataFarmerDoc(SvReader dbu, Long application_id, DbDataArray formTypeObjects,
			ArrayList<Long> formObjIds, DbSearch search, DateTime refDate, String formCategory) throws SvException {
		SvWriter svw = null;
		DbDataArray forms = dbu.getFormsByParentId(application_id, formObjIds, search, refDate, true);
		if (forms == null || forms.getItems().size() != 1) {

			try {
				svw = new SvWriter(dbu);
				DbDataObject dboApp = dbu.getObjectById(application_id, SvReader.getTypeIdByName("APPLICATION"), null);
				DbDataObject dboFarmer = dbu.getObjectById(dboApp.getParent_id(),
						SvReader.getTypeIdByName("FARMER"), null);
				if (dboFarmer != null) {
					DbDataObject formBasicInfo = new DbDataObject();
					formBasicInfo.setVal("mk.ff.basicDataFarmer.address", dboFarmer.getVal("farm_address"));
					formBasicInfo.setVal("mk.ff.basicDataFarmer.munic", dboFarmer.getVal("farm_munic"));
					formBasicInfo.setVal("mk.ff.basicDataFarmer.phone", dboFarmer.getVal("phone"));
					formBasicInfo.setParent_id(application_id);
					formBasicInfo.setObject_type(65L);
					// form_type_id is the first entry of formObjIds, so the list must hold at
					// least one id.
					formBasicInfo.setVal("form_type_id", formObjIds.get(0));
					
						formBasicInfo.setVal("FORM_VALIDATION", true);
					
					
					svw.saveObject(formBasicInfo);
				}

			} finally {
				if (svw != null) {
					svw.release();
				}
			}
		} else {
			return forms;
		}
		return null;
	}

	/**
	 * This function will return the initialised form values for the given
	 * application, or null if the form type has no special initialisation
	 *
	 * @param dbu        Svarog connection
	 * @param applicationId ID of the application
	 * @param formTypeObjects array of the form types
	 * @param formObjIds Form object IDs defined by form type
	 * @param search parameter
	 * @param refDate Date
	 * @param formCategory Category of the Form
	 * @return Values of the form
	 * @throws SvException Svarog errors
	 */
	public DbDataArray initFormValues(SvReader dbu, Long applicationId, DbDataArray formTypeObjects
	    , ArrayList<Long> formObjIds, DbSearch search, DateTime refDate
	    , String formCategory) throws SvException {
	    // Special initialisation applies only when a single form type is requested and its
	    // label_code is mk.BasicDataFarmerDoc. A null return sends getFormDataImpl on to the
	    // ordinary form read.
	    if (formTypeObjects.getItems().size() == 1) {
	        DbDataObject formType = formTypeObjects.getItems().get(0);
	        Object formLabelCode = formType.getVal("label_code");
	        if (formLabelCode.equals("mk.BasicDataFarmerDoc")) {
	            return initBasicDataFarmerDoc(dbu, applicationId, formTypeObjects, formObjIds, search, refDate, formCategory);
	        }
	    }
	    return null;
	}

    /**
     * This function will return the form values of the given form category
     * for the given application id
     *
     * @param dbu
     *            Svarog connection
     * @param applicationId
     *            ID of the application
     * @return array of form values
     * @throws SvException
     */
    public DbDataArray getFormDataImpl(SvReader dbu, Long applicationId, DbDataArray formTypeObjects, DbSearch search,
	    DateTime refDate, String formCategory) throws SvException {
	ArrayList<Long> formObjIds = new ArrayList<>();

	// Keeps the ids of form types whose FORM_CATEGORY text equals formCategory. FORM_CATEGORY has
	// to be set on every given form type.
	for (DbDataObject formTypeObj : formTypeObjects.getItems()) {
	    if (formTypeObj.getVal("FORM_CATEGORY").toString().equals(formCategory))
		formObjIds.add(formTypeObj.getObject_id());
	}

	DbDataArray formVals = initFormValues(dbu, applicationId, formTypeObjects, formObjIds, search, refDate,
		formCategory);
	// A non-null initialised result is returned as is. For the basic data form that happens only
	// when exactly one instance exists; otherwise the stored forms are read.
	if (formVals != null)
	    return formVals;

	return dbu.getFormsByParentId(applicationId, formObjIds, search, refDate, false);
    }
    
    /**
	 * The method will return a set of claim objects for the given application ID,
	 * measure ID and animal ID
	 *
	 * @param sessionId svarog session id
	 * @param applicationId
	 *            id of application object where claim is of type SUPPORT_CLAIM
	 * @param measureId
	 *            is the id of the measure on the application for which the claim is made,
	 *            object is of type SUPPORT_TYPE.
	 * @param animal_id
	 *            id of the animal linked to the claim, or null for any animal
	 * @param dbu
	 *            connection to SVAROG
	 * @return the list of claims which are linked to an animal
	 */

	public DbDataArray getClaimByParamAnimal(String sessionId, Long applicationId, Long measureId, Long animal_id, SvReader dbu)
			throws SvException {
		DbDataArray ret = new DbDataArray();

		// A failure is printed and passed on, so the caller never takes it for an animal without
		// claims.
		try {
			DbDataObject dbl = SvCore.getLinkType("LINK_SUPPORT_CLAIM_WITH_ANIMAL",
					SvReader.getTypeIdByName("SUPPORT_CLAIM", null),  (SvReader.getTypeIdByName("ANIMAL", null) ));
			DbDataObject dblTypeClaim = SvCore.getLinkType("LINK_SUPPORT_CLAIM_WITH_SUPPORT_TYPE",
					SvReader.getTypeIdByName("SUPPORT_CLAIM", null),  (SvReader.getTypeIdByName("SUPPORT_TYPE", null) ));

			DbDataObject dbtAnimal = dbu.getObjectById( SvReader.getTypeIdByName("ANIMAL", null),50L,null);
			DbDataObject repoDbtAnimal = dbu.getObjectById(1L,50L,  null);
			DbDataObject dbtSC = dbu.getObjectById( SvReader.getTypeIdByName("SUPPORT_CLAIM", null),50L,null);
			DbDataObject repoDbtSC = dbu.getObjectById(1L,50L,  null);
			DbDataObject dbtST = dbu.getObjectById( SvReader.getTypeIdByName("SUPPORT_TYPE", null),50L,null);
			DbDataObject repoDbtST = dbu.getObjectById(1L,50L,  null);
			
			
			DbSearch dbsAnimal = null;
				// A null animal id adds no animal criterion, so claims for every animal are
				// returned.
				if (animal_id != null)
					dbsAnimal = new DbSearchCriterion("OBJECT_ID",DbSearchCriterion.DbCompareOperand.EQUAL, animal_id);
			DbSearch dbsSCPARENT =  new DbSearchCriterion("PARENT_ID",DbSearchCriterion.DbCompareOperand.EQUAL, applicationId);	
			DbSearch dbsST =  new DbSearchCriterion("OBJECT_ID",DbSearchCriterion.DbCompareOperand.EQUAL, measureId);

			// Create animal table query item
			DbQueryObject itAnimal = new DbQueryObject(repoDbtAnimal, (SvReader.getFields(repoDbtAnimal.getObject_id())),
					dbtAnimal, (SvReader.getFields(dbtAnimal.getObject_id())), dbsAnimal, DbQueryObject.DbJoinType.INNER, dbl,
					DbQueryObject.LinkType.DBLINK_REVERSE, null);
			// Create support claim table query item
			DbQueryObject itSC = new DbQueryObject(repoDbtSC, (SvReader.getFields(repoDbtSC.getObject_id())),
					dbtSC, (SvReader.getFields(dbtSC.getObject_id())), dbsSCPARENT, DbQueryObject.DbJoinType.INNER, dblTypeClaim,
					DbQueryObject.LinkType.DBLINK, null);
			
			DbQueryObject itST = new DbQueryObject(repoDbtST, (SvReader.getFields(repoDbtST.getObject_id())), dbtST,
					(SvReader.getFields(dbtST.getObject_id())), dbsST, null, null, null, null);

			DbQueryExpression q = new DbQueryExpression();
			q.addItem(itAnimal);
			q.addItem(itSC);
			q.addItem(itST);
			// The query returns SUPPORT_CLAIM objects under the application that are linked to an
			// animal and to the measure.
			q.setReturnType(dbtSC);
			ret = dbu.getObjects(q, null, null);

		} catch (SvException ex) {
			System.out.println("Error in it.getSQLExpression()");
			ex.printStackTrace();
			throw ex;
		}

		return ret;
	}
	/**
	 * Keeps eleven columns per row and writes them back with the TBL1_ prefix removed. Example:
	 * TBL1_ANIMAL_SEX becomes ANIMAL_SEX, while LNK3_DCL stays as is. The row's object id and type
	 * are taken from the animal columns.
	 */
	private static DbDataArray removeUnneededValsAnimal(DbDataArray dba, String deleteColsPrefix, Integer skipFirstX) {

		LinkedHashMap<String, Object> needed = new LinkedHashMap<String, Object>();

		needed.put("tbl1_object_id".toUpperCase(), null);
		needed.put("tbl1_holding_id".toUpperCase(), null);
		needed.put("tbl1_owner_nat_id".toUpperCase(), null);
		needed.put("tbl1_owner_vat_id".toUpperCase(), null);
		needed.put("tbl1_country_origin".toUpperCase(), null);
		needed.put("tbl1_ear_tag_number".toUpperCase(), null);
		needed.put("tbl1_animal_type".toUpperCase(), null);
		needed.put("tbl1_animal_birth_date".toUpperCase(), null);
		needed.put("tbl1_animal_sex".toUpperCase(), null);
		needed.put("tbl1_animal_race_code".toUpperCase(), null);
		needed.put("lnk3_dcl".toUpperCase(), null);

		List<DbDataObject> listObj = dba.getItems();
		Map.Entry<String, Object> currEn = null;
		DbDataObject curr = null;
		String key = null;
		Set<Entry<String, Object>> currVal;
		Iterator<DbDataObject> itr = listObj.iterator();
		while (itr.hasNext()) {
			curr = itr.next();
			// Each row starts from empty values, so a column it lacks is not taken from the row before.
			for (Entry<String, Object> en : needed.entrySet())
				en.setValue(null);

			currVal = curr.getValues();
			Iterator<Entry<String, Object>> itr1 = currVal.iterator();
			while (itr1.hasNext()) {
				currEn = itr1.next();
				key = currEn.getKey();
				if (needed.containsKey(key))
				{
					needed.replace(key, currEn.getValue());
				}
				if (key.equals("tbl1_object_id".toUpperCase())) // special case for object_id and object_type
				{
					curr.setObject_id((Long) currEn.getValue());
				}
				else if (key.equals("tbl1_object_type".toUpperCase())) {
					curr.setObject_type((Long) currEn.getValue());
				}
			}
			currVal.clear();
			Iterator<Entry<String, Object>> itr2 = needed.entrySet().iterator();
			
			while (itr2.hasNext()) {
				currEn = itr2.next();
				// Values are written in the insertion order of needed, which fixes the column
				// order.
				curr.setVal(currEn.getKey().replace("TBL1_", ""), currEn.getValue());
			}
		}
		return dba;
	}

	/**
	 * Generates a configuration string required to initialize JGrid control.
	 *
	 * @param gridTitle
	 *            - the title that is placed in the top caption of the grid
	 * @param formCode
	 *            - code used to get the form definition
	 * @param repoFields
	 *            - fields that will be displayed on the UI, fetched from the DB
	 * @param finFields
	 *            - additional form fields that are added as grid columns
	 * @param pagerId
	 *            - Id of the HTML element that renders the pager for the grid
	 * @param sessionId
	 *            - ID of the session for the logged on user.
	 * @param application_id
	 *            - Application ID
	 * @param measure_id
	 *            - Measure ID
	 * @param applicant_id
	 *            - Applicant ID
	 * @return the JavaScript that initializes the grid and its pager, or the
	 *         error message
	 */
	public static String configJqGrid(String gridTitle, String formCode,
			DbDataArray repoFields, DbDataArray finFields, String pagerId,
			String sessionId, Long application_id, Long measure_id,
			Long applicant_id, String user_type, String tableId,
			String bttClicked, String app_status, String grid_height) {

		CodeList cl = null;
		String retvalString = "";
		SvReader svr = null;
		try {
			JsonObject addParams = new JsonObject();
			addParams.addProperty("useDefValues", true);

			JsonObject addParamsSub = new JsonObject();
			addParamsSub.addProperty("keys", true);

			JsonObject addParamsSub2 = new JsonObject();
			addParamsSub2.addProperty("_dokdata", "FormData");

			addParamsSub.add("extraparam", addParamsSub2);
			addParams.add("addRowParams", addParamsSub);

			JsonObject retJson = new JsonObject();
			retJson.addProperty("caption", gridTitle);
			retJson.addProperty("viewrecords", true);
			retJson.addProperty("sortorder", "asc");
			// loadonce is false, so the grid asks the server again on reload, showing up to 1000
			// rows per page.
			retJson.addProperty("loadonce", false);
			retJson.addProperty("datatype", "json");
			retJson.addProperty("height", grid_height);
			retJson.addProperty("rowNum", 1000);
			retJson.addProperty("page", 1);
			retJson.add("addParams", addParams);
			retJson.addProperty("pager", "#" + pagerId);
			retJson.addProperty("beforeEditCell", "{PH_BEFORECELLEDIT}");

			svr = new SvReader(sessionId);
			DbDataObject dboAppObj = svr.getObjectById(application_id,
					SvReader.getTypeIdByName("APPLICATION"), null);

			// Button 1 edits through the edit and add forms. Button 2 edits cells one by one
			// through saveObjectFormSingleValue, unless the application is submitted or changed.
			if (bttClicked.equals("1")) {
				retJson.addProperty("url", "/triglav_rest/application/getFormData/"
						+ sessionId + "/" + application_id + "/" + measure_id + "/"
						+ formCode + "/" + bttClicked);
				retJson.addProperty("saveurl",
						"/triglav_rest/application/saveObjectForm/" + sessionId
								+ "/" + applicant_id + "/" + measure_id + "/"
								+ formCode + "/" + application_id + "/");
				retJson.addProperty("editurl",
						"/triglav_rest/application/saveObjectForm/" + sessionId
								+ "/" + applicant_id + "/" + measure_id + "/"
								+ formCode + "/" + application_id + "/");

			} else {
				if (app_status.equals("SUBMITTED") || app_status.equals("CHANGED")) {
					retJson.addProperty("cellEdit", false);
				} else {
					retJson.addProperty("cellEdit", true);
					retJson.addProperty("cellsubmit", "remote");
				}
				retJson.addProperty("url", "/triglav_rest/application/getFormData/"
						+ sessionId + "/" + application_id + "/" + measure_id + "/"
						+ formCode + "/" + bttClicked);
				retJson.addProperty("cellurl",
						"/triglav_rest/application/saveObjectFormSingleValue/"
								+ sessionId + "/" + application_id + "/"
								+ measure_id + "/" + formCode + "/");
			}

			// The ADM status text decides below whether the ADM pager and check columns stay
			// editable.
			AdmControl admControl = new AdmControl();
			Response statusResponse = admControl.getSupportTypeStatus(sessionId,
					application_id, measure_id, "Y", 0, 0, "N");
			String m_status = statusResponse.getEntity().toString();

			JsonArray colModel = new JsonArray();
			JsonArray colNames = new JsonArray();
			// Repository columns: DCL gets editable options, STATUS is hidden, and every other
			// column is read-only.
			for (DbDataObject obj : repoFields.getItems()) {

				if (((String) obj.getVal("FIELD_NAME")).equals("META_PKID")) {
					continue;
				}
				JsonObject jsCol = null;
				if (obj.getVal("gui_metadata") != null) {
					try {
						jsCol = (JsonObject) obj.getVal("gui_metadata");
					} catch (Exception e) {
						System.out
								.println("BAD JSON METADATA FOR:"
										+ (String) obj.getVal("FIELD_NAME"));
						e.printStackTrace();
						jsCol = new JsonObject();
					}
				} else
					jsCol = new JsonObject();

				if (obj.getVal("FIELD_NAME").equals("DCL")) {
					JsonObject subObj = new JsonObject();
					subObj.addProperty("readonly", false);
					jsCol.add("editoptions", subObj);
				}

				if (obj.getVal("FIELD_NAME").equals("STATUS"))
					jsCol.addProperty("hidden", true);
				else if (!obj.getVal("FIELD_NAME").equals("DCL")) {
					JsonObject subObj = new JsonObject();
					subObj.addProperty("readonly", true);
					jsCol.add("editoptions", subObj);
				}
				String title = (String) obj.getVal("LABEL_CODE");
				Boolean IsNull = (Boolean) obj.getVal("IS_NULL");

				if (IsNull == false)
					title = I18n.getText(SvConf.getDefaultLocale(), title) + "*";
				else
					title = I18n.getText(SvConf.getDefaultLocale(), title);

				if (title == null)
					colNames.add(new JsonNull());
				else
					colNames.add(new JsonPrimitive(title));

				jsCol.addProperty("name", (String) obj.getVal("FIELD_NAME"));
				jsCol.addProperty("index", (String) obj.getVal("FIELD_NAME"));

				colModel.add(jsCol);
			}

			// idx follows the position in finFields, null entries included, so check columns can
			// look back one or two places.
			Integer idx = 0;
			for (DbDataObject obj : finFields.getItems()) {
				if (obj == null) {
					idx++;
					continue;
				}
				String metaJson = null;

				// Unlike the other grid builders, gui_metadata is read here as a string and
				// parsed.
				if (obj.getVal("gui_metadata") != null)
					metaJson = (String) obj.getVal("gui_metadata");

				JsonParser parser = new JsonParser();
				JsonObject jsCol = null;
				if (metaJson != null) {
					try {
						jsCol = (JsonObject) parser.parse(metaJson);
					} catch (Exception e) {
						System.out.println("BAD JSON METADATA FOR:"
								+ (String) obj.getVal("FIELD_NAME"));
						e.printStackTrace();
						jsCol = new JsonObject();
					}
				} else
					jsCol = new JsonObject();

				String title = (String) obj.getVal("LABEL_CODE");

				// The short description column is wide and read-only; every other column starts
				// editable.
				if (title.equals("form_type.short_description")) {
					jsCol.addProperty("width", "500");
					jsCol.addProperty("readonly", true);
					jsCol.addProperty("editable", false);
				} else
					jsCol.addProperty("editable", true);

				if (title.equals("STATUS")) {
					jsCol.addProperty("hidden", true);
					jsCol.addProperty("editable", false);
				}

				// On button 1 the short description, registered value and first check columns are
				// hidden and not editable.
				if (bttClicked.equals("1")
						&& (title.equals("form_type.short_description")
								|| title.equals("form.registered_value") || title
									.equals("form.first_check"))) {
					jsCol.addProperty("hidden", true);
					jsCol.addProperty("editable", false);
				}

				// The registered value is a select with codes 1 and 0.
				if (title.equals("form.registered_value")) {

					JsonObject listvalue = new JsonObject();
					listvalue.addProperty("value", "1:Yes;0:No");
					jsCol.addProperty("edittype", "select");
					jsCol.add("editoptions", listvalue);
					jsCol.addProperty("formatter", "select");

				}

				DbDataObject prevObj = null;

				// For ADM users in ADM_CTRL: the registered value is read-only, and first check
				// and registered value are 1/0 selects. Form fields of object type 64 other than
				// the first check are disabled. A closed ADM status locks the first check on
				// button 2.
				if (app_status.equals("ADM_CTRL") && user_type.equals("ADM")) {
					if (obj.getObject_type().toString().equals("51")
							&& obj.getVal("FIELD_NAME").equals("VALUE")
							&& title.equals("form.registered_value")) {
						jsCol.addProperty("width", "100");
						JsonObject subObj = new JsonObject();
						subObj.addProperty("readonly", true);
						jsCol.add("editoptions", subObj);
						jsCol.addProperty("editable", false);
					}

					if (title != null
							&& (title.equals("form.first_check") || title
									.equals("form.registered_value"))) {

						JsonObject listvalue = new JsonObject();
						listvalue.addProperty("value", "1:Да;0:Не");
						jsCol.addProperty("edittype", "select");
						jsCol.add("editoptions", listvalue);
						jsCol.addProperty("formatter", "select");
						jsCol.addProperty("width", "100");

					}
					// check columns refer to the field one or two positions before them
					if (title != null && title.equals("field.first_check")) {
						// Example: with finFields [A, field.first_check, field.second_check] at
						// idx 1 and 2, both check columns resolve to A.
						prevObj = finFields.getItems().get(
								idx - 1);
					} else if (title != null && title.equals("field.second_check")) {
						prevObj = finFields.getItems().get(
								idx - 2);
						jsCol.addProperty("editable", false);
						jsCol.addProperty("hidden", true);
					}

					// Objects of type 64 are those the callers fetch through FORM_FIELD_LINK.
					if (obj.getObject_type().toString()
							.equals("64")
							&& !title.equals("field.first_check")) {
						JsonObject subObj = new JsonObject();
						subObj.addProperty("disabled", true);
						jsCol.add("editoptions", subObj);
					}

					if (!m_status.equals("IN_PROCESS")
							&& !m_status.isEmpty()
							&& obj.getObject_type().toString().equals("51")
							&& !bttClicked.equals("1")
							&& obj.getVal("LABEL_CODE").equals(
									"form.first_check")) {
						JsonObject subObj = new JsonObject();
						subObj.addProperty("readonly", true);
						jsCol.add("editoptions", subObj);
						jsCol.addProperty("editable", false);
						jsCol.addProperty("hidden", false);
					}

				} else {
					// For other users, FIRST_CHECK is hidden. VALUE is editable only on button 2
					// in CORR_DCL and hidden otherwise, and the check columns are hidden.
					if (obj.getVal("FIELD_NAME") != null
							&& obj.getVal("FIELD_NAME").equals("FIRST_CHECK"))
						jsCol.addProperty("hidden", true);

					if (obj.getVal("FIELD_NAME") != null
							&& obj.getVal("FIELD_NAME").equals("VALUE")) {
						JsonObject subObj = new JsonObject();

						if (app_status.equals("CORR_DCL")
								&& bttClicked.equals("2")) {
							subObj.addProperty("readonly", false);
							jsCol.addProperty("editable", true);
						} else {
							subObj.addProperty("readonly", true);
							jsCol.addProperty("editable", false);
							jsCol.addProperty("hidden", true);
						}
						jsCol.add("editoptions", subObj);
					}
					if (bttClicked.equals("2") && title != null
							&& title.equals("form.registered_value")) {

						JsonObject listvalue = new JsonObject();
						listvalue.addProperty("value", "1:Да;0:Не");
						jsCol.addProperty("edittype", "select");
						jsCol.add("editoptions", listvalue);
						jsCol.addProperty("formatter", "select");

					}
					if (title != null && title.equals("field.first_check")) {
						jsCol.addProperty("hidden", true);
					} else if (title != null && title.equals("field.second_check")) {
						jsCol.addProperty("hidden", true);
					}
				}

				Boolean IsNull = (Boolean) obj.getVal("IS_NULL");
				if (IsNull == false)
					title = I18n.getText(SvConf.getDefaultLocale(), title) + "*";
				else
					title = I18n.getText(SvConf.getDefaultLocale(), title);

				// A first check column is titled after its form field with a fixed prefix. It
				// takes the field's label plus _1ST, for example X_1ST, which is the name
				// loadDataFromPopUp and saveObjectFormAll use. A second check takes X_2ND.
				if (obj.getVal("LABEL_CODE").equals("field.first_check")
						&& prevObj != null) {
					title = "Адм. вредност - "
							+ I18n.getText(SvConf.getDefaultLocale(),
									prevObj.getVal("LABEL_CODE").toString());
				}

				if (title == null)
					colNames.add(new JsonNull());
				else
					colNames.add(new JsonPrimitive(title));

				Long codeListId = null;
				if (obj.getVal("LABEL_CODE").equals("field.first_check")
						&& prevObj != null) {
					if (prevObj.getVal("LABEL_CODE").equals("mk.ff2016.m4_1"))
						jsCol.addProperty("width", "400");

					jsCol.addProperty("name", (String) prevObj
							.getVal("LABEL_CODE") + "_1ST");
					jsCol.addProperty("index", (String) prevObj
							.getVal("LABEL_CODE") + "_1ST");
					codeListId = (Long) prevObj.getVal("code_list_id");
				} else if (obj.getVal("LABEL_CODE").equals(
						"field.second_check")
						&& prevObj != null) {
					jsCol.addProperty("name", (String) prevObj
							.getVal("LABEL_CODE") + "_2ND");
					jsCol.addProperty("index", (String) prevObj
							.getVal("LABEL_CODE") + "_2ND");
					codeListId = (Long) prevObj.getVal("code_list_id");
				} else {
					jsCol.addProperty("name", (String) obj.getVal("LABEL_CODE"));
					jsCol.addProperty("index",
							(String) obj.getVal("LABEL_CODE"));
					codeListId = (Long) obj.getVal("code_list_id");
				}
				// Date and timestamp columns get a date picker through the {SVAROG_CAL_PH}
				// placeholder. During ADM_CTRL the two date columns whose translated titles are
				// listed here are disabled.
				if (obj.getVal("FIELD_TYPE").equals("TIMESTAMP")
						|| obj.getVal("FIELD_TYPE").equals("DATE")) {
					JsonObject subObj = new JsonObject();

					subObj.addProperty("dataInit", "{SVAROG_CAL_PH}");
					jsCol.add("editoptions", subObj);
					if (dboAppObj != null
							&& dboAppObj.getStatus().equals("ADM_CTRL")
							&& (title.equals("Датум на раѓање*") || title
									.equals("Датум на колење*"))) {

						subObj = new JsonObject();
						jsCol.addProperty("disabled", true);
						subObj.addProperty("readonly", true);
						jsCol.add("editoptions", subObj);
					}
				}

				// One CodeList is created on first need and released in finally.
				if (codeListId != null) {
					JsonObject jsCodes = new JsonObject();
					JsonObject jsCodeEnclose = new JsonObject();
					if (cl == null)
						cl = new CodeList(sessionId);
					DbDataArray codes = cl.getCodeListBase(codeListId);
					for (DbDataObject objCodes : codes.getItems()) {
						String key = (String) objCodes.getVal("CODE_VALUE");
						String value = (String) objCodes.getVal("LABEL_CODE");
						value = I18n.getText(SvConf.getDefaultLocale(), value);
						jsCodes.addProperty(key, value);
					}
					jsCodeEnclose.add("value", jsCodes);
					jsCol.addProperty("edittype", "select");
					jsCol.add("editoptions", jsCodeEnclose);
					// Outside VALID, linked form fields other than the first check keep their
					// options but are disabled, unless the application is in CORR_DCL.
					if (!app_status.equals("VALID")
							&& obj.getObject_type().toString()
									.equals("64")
							&& !obj.getVal("LABEL_CODE").equals("field.first_check")) {
						JsonObject subObj = new JsonObject();
						if (!app_status.equals("CORR_DCL"))
							subObj.addProperty("disabled", true);
						subObj.add("value", jsCodes);
						jsCol.add("editoptions", subObj);
					}
					jsCol.addProperty("formatter", "select");
				}

				String labelCode = (String) obj.getVal("label_code");
				JsonObject editRules = new JsonObject();
				if (labelCode.equals("PKID")) {
					colModel.add(jsCol);
				} else {
					String fieldType = (String) obj.getVal("field_type");
					if (fieldType != null && fieldType.equals("NUMERIC")) {
						editRules.addProperty("number", true);
						editRules.addProperty("edithidden", true);

						jsCol.add("editrules", editRules);
						colModel.add(jsCol);
					} else
						colModel.add(jsCol);
				}
				idx++;
			}

			retJson.add("colNames", colNames);
			retJson.add("colModel", colModel);

			// Convert JsonObject to String Format

			Gson gson = new GsonBuilder().setPrettyPrinting().create(); // formatted print instead of a continuous string
			retvalString = gson.toJson(retJson); // Converting retJson JsonObject to String format

			String afterSubmit = ", afterSubmit:function(response,postdata){if(response.responseText==\"ok\")"
					+ "success=true; else success = false;"
					+ "return [success,response.responseText]}";

			String textFormater = ", errorTextFormat: function (response) {"
					+ "return '<span class=\"ui-icon ui-icon-alert\" ' "
					+ "+ 'style=\"float:left; margin-right:.3em;\"></span>' + response.responseText;}";
			// calJs opens a date-only picker with the JavaScript date format from SvConf,
			// replacing each quoted placeholder.
			String calJs = "function (elem) {$(elem).datetimepicker({"
					+ "timepicker:false, " + "format: \""
					+ SvConf.getDefaultJSDateFormat() + "\" });}";
			retvalString = retvalString
					.replace("\"{SVAROG_CAL_PH}\"", calJs);

			retvalString = retvalString.replace("\"{SEL_ROW_PH}\"",
					"saveEdit");

			// The edit and add forms post to saveObjectForm for this application, measure and form
			// code. afterSubmit accepts only the text ok.
			String editCfg = "{url: "
					+ jsString("/triglav_rest/application/saveObjectForm/"
							+ sessionId
							+ "/"
							+ application_id
							+ "/"
							+ measure_id
							+ "/"
							+ formCode)
					+ ","
					+ "editCaption: \"ПРОМЕНИ\","
					+ "recreateForm: true,closeAfterEdit: true,reloadAfterSubmit:true,"
					+ "closeAfterAdd: true,bSubmit: \"Потврди\",bCancel: \"Поништи\",cData: \"Поништи\""
					+ afterSubmit + textFormater + "}";

			String beforeCellEdit = "function (rowid, cellname, value, iRow, iCol){ debugger; globalIRow=iRow; globalICol=iCol; }";

			retvalString = retvalString.replace("\"{PH_BEFORECELLEDIT}\"",
					beforeCellEdit);

			// Before an add is posted, the values of several page selects are copied into the
			// posted data. The elements are looked up by id on the page.
			String addCfg = "{url: "
					+ jsString("/triglav_rest/application/saveObjectForm/"
							+ sessionId
							+ "/"
							+ application_id
							+ "/"
							+ measure_id
							+ "/"
							+ formCode)
					+ ","
					+ "addCaption: \"НОВ ЗАПИС - *задолжителни полиња\","
					+ "reloadAfterSubmit: true,"
					+ "closeAfterAdd: true,"
					+ "bSubmit: \"Потврди\",bCancel: \"Поништи\",cData: \"Поништи\", "
					+ "beforeSubmit: function(postdata, formid){"
					+ "postdata.ROOT_PARENT_ID = $('#pcall').find(\":selected\").text();"
					+ "postdata.PARENT_ID = $('#measureId').find(\":selected\").val();"
					+ "postdata.VALUE_ID = $('#measureId').find(\":selected\").text();"
					+ "postdata.SECTOR_MEASURE = $('#mesasureForSectorId').find(\":selected\").val();"
					+ "postdata.SECTOR_ID = $('#sectorId').find(\":selected\").val();"
					+ "postdata.SUBSECTOR_ID = $('#subSectorId').find(\":selected\").val();"
					+ "if(document.getElementById(\"courseValue\") !=  null){"
					+ "postdata.COURSE_VALUE = document.getElementById(\"courseValue\").innerHTML;"
					+ "}"
					+ "return[true,'']; }" + afterSubmit + textFormater + "}";


			// Deletes post to the generic delete service for type 65.
			String deleteCfg = "{url: " + jsString("/triglav_rest/svarog/deleteObject/" + sessionId + "/" + 65 + "/") + "," +
					"caption: \"ИЗБРИШИ\"," +
					"msg: \"Избриши го селектираниот ред ?\"," +
					"bSubmit: \"Потврди\",bCancel: \"Поништи\"," +
					"recreateForm: true,closeAfterDelete: true,reloadAfterSubmit: true,"
					+ "closeAfterDelete: true}";

			String strPager = "";

			strPager = "jQuery(" + jsString("#" + tableId) + ").jqGrid('navGrid'" +
					", " + jsString("#" + pagerId) + "," +
					" {edit : true,add : true,del : true,search : false,pdf: false," +
					"alertcap: \"Известување !\"," +
					"alerttext: \"Ве молиме селектирајте ред.\"," +
					"viewtext: \"View\"," +
					"closeOnEscape: true," +
					"edittext: \"Промени\"," +
					"viewrecords: true," +
					"refreshtext: \"Освежи\"," +
					"addtext: \"Додади\"," +
					"deltext: \"Избриши\"," +
					"},"
					+ editCfg + "," + addCfg + ", " + deleteCfg + ")";


			// ADM users in ADM_CTRL, while the ADM status is IN_PROCESS, ADDITIONAL or empty, get
			// edit only plus a button that calls saveFormADMAll with measure, form code and
			// button. jsToken keeps a numeric button value as a number, for example 2.
			if (app_status.equals("ADM_CTRL") && user_type.equals("ADM")
					&& (m_status.equals("IN_PROCESS") || m_status.equals("ADDITIONAL") || m_status.isEmpty())) {
				strPager = "jQuery(" + jsString("#" + tableId) + ").jqGrid('navGrid'" +
						", " + jsString("#" + pagerId) + "," +
						" {edit : true,add : false,del : false,search : false,pdf: false," +
						"alertcap: \"Известување !\"," +
						"alerttext: \"Ве молиме селектирајте ред.\"," +
						"viewtext: \"View\"," +
						"closeOnEscape: true," +
						"edittext: \"Промени\"," +
						"viewrecords: true," +
						"refreshtext: \"Освежи\"," +
						"},"
						+ editCfg + ")";

				String saveallAdm = "{ caption:\"Административна контрола\", buttonicon:\"ui-icon-newwin\", " +
						"onClickButton: function() { saveFormADMAll("+measure_id.toString()+", "+jsString(formCode)+", "+jsToken(bttClicked)+");}, " +
						"position: \"last\", id:\"applyadm\", title:\"\", cursor: \"pointer\"}";

				strPager = strPager + ".jqGrid('navButtonAdd'," + jsString("#" + pagerId) + ","+saveallAdm+")";


			} else if (app_status.equals("ADM_CTRL") && user_type.equals("ADM")
					&& (!m_status.equals("IN_PROCESS") || !m_status.equals("ADDITIONAL"))) {
				// For an ADM user in ADM_CTRL not covered above, the pager offers only view and
				// refresh.
				strPager = "jQuery(" + jsString("#" + tableId) + ").jqGrid('navGrid'" +
						", " + jsString("#" + pagerId) + "," +
						" {edit : false,add : false,del : false,search : false,pdf: false," +
						"viewtext: \"View\"," +
						"closeOnEscape: true," +
						"viewrecords: true," +
						"refreshtext: \"Освежи\"," +
						"})";
			}

			// strPager1 is the button 2 pager. It has no built-in edit, add or delete buttons,
			// only the Save changes button added below.
			String strPager1 = "jQuery(" + jsString("#" + tableId) + ").jqGrid('navGrid'" +
					", " + jsString("#" + pagerId) + "," +
					" {edit : false,add : false,del : false,search : false,pdf: false," +
					"alertcap: \"Известување !\"," +
					"alerttext: \"Ве молиме селектирајте ред.\"," +
					"viewtext: \"View\"," +
					"closeOnEscape: true," +
					"edittext: \"Промени\"," +
					"viewrecords: true," +
					"refreshtext: \"Освежи\"," +
					"addtext: \"Додади\"," +
					"deltext: \"Избриши\"," +
					"},"
					+ editCfg + "," + addCfg + ", " + deleteCfg + ")";

			if (!strPager1.contains("saveCurrentEdit")) {
				String saveCurrentEdit = "{ caption:\"Зачувај промени\", buttonicon:\"ui-icon-newwin\", " +
						"onClickButton: function (){saveCurrentEdit();}, " +
						"position: \"last\", title:\"\", cursor: \"pointer\"}";
				strPager1 = strPager1 + ".jqGrid('navButtonAdd'," + jsString("#" + pagerId) + ","
						+ saveCurrentEdit + ")";
			}

			// Submitted or changed applications get the grid with no pager. Otherwise button 1
			// uses strPager and button 2 uses strPager1.
			if (bttClicked.equals("1")) {
				if (!app_status.equals("SUBMITTED") && !app_status.equals("CHANGED"))
					retvalString = "jQuery(document).ready(function() {$(" + jsString("#" + tableId)
							+ ").jqGrid("
							+ retvalString + ");"
							+ strPager
							+ "});";
				else
					retvalString = "jQuery(document).ready(function() {$(" + jsString("#" + tableId)
							+ ").jqGrid("
							+ retvalString + ");});";
			} else {
				if (!app_status.equals("SUBMITTED") && !app_status.equals("CHANGED"))
					retvalString = "jQuery(document).ready(function() {$(" + jsString("#" + tableId)
							+ ").jqGrid("
							+ retvalString + ");"
							+ strPager1
							+ "});";
				else
					retvalString = "jQuery(document).ready(function() {$(" + jsString("#" + tableId)
							+ ").jqGrid("
							+ retvalString + ");});";
			}

		} catch (SvException e) {
			log4j.error(e);
			// On error the formatted message is returned in place of the script.
			retvalString = e.getFormattedMessage();
		} finally {
			if (cl != null) {
				cl.release();
			}
			if (svr != null) {
				svr.release();
			}
		}
		return retvalString;
	}

	/**
	 * Encodes a value as a quoted JavaScript string literal.
	 */
	private static String jsString(String value) {
		return new Gson().toJson(value);
	}

	/**
	 * Emits an integer value as a plain JavaScript number, anything else as a
	 * quoted string literal.
	 */
	private static String jsToken(String value) {
		// Example: 12 and -3 stay bare; 1.5 or abc become quoted strings.
		if (value != null && value.matches("-?\\d+"))
			return value;
		return jsString(value);
	}

	/**
	 * This method present the config for a grid with dynamic content for work
	 * with objects. Response (JSON ) is config for grid.
	 * 
	 * @param gridTitle
	 *            String - Grid title
	 * @param formCode
	 *            String - Form code
	 * @param repoFields
	 *            DbDataArray - List of all repository fields that should be
	 *            shown on the grid
	 * @param finFields
	 *            DbDataArray - List of form fields that should be shown on
	 *            the grid
	 * @param pagerId
	 *            String - ID of pager
	 * @param sessionId
	 *            String - User session name.
	 * @param application_id
	 *            Long - ID of related application
	 * @param applicant_id
	 *            Long - ID of applicant
	 * @param tableId
	 *            String - ID of table
	 * @param status
	 *            String - Status of action
	 * 
	 * @return String - The JavaScript string that initializes the jqgrid
	 *         with its config
	 */
	public static String configJqGridForBasicDataOfApplicant(String gridTitle,
			String formCode, DbDataArray repoFields, DbDataArray finFields,
			String pagerId, String sessionId, Long application_id,
			Long applicant_id, String tableId, String status) {
		CodeList cl = null;
		SvReader svr = null;
		String retvalString = "";
		// creating the JSON object that will be returned
		try {
			JsonObject addParams = new JsonObject();
			addParams.addProperty("useDefValues", true);
			JsonObject addParamsSub = new JsonObject();
			addParamsSub.addProperty("keys", true);
			JsonObject addParamsSub2 = new JsonObject();
			addParamsSub2.addProperty("_dokdata", "FormData");
			addParamsSub.add("extraparam", addParamsSub2);
			addParams.add("addRowParams", addParamsSub);

			JsonObject retJson = new JsonObject();
			retJson.addProperty("caption", gridTitle);
			retJson.addProperty("viewrecords", true);
			retJson.addProperty("sortorder", "asc");
			retJson.addProperty("loadonce", false);
			retJson.addProperty("datatype", "json");
			// Fixed height of 250 and 20 rows per page.
			retJson.addProperty("height", "250");
			retJson.addProperty("rowNum", 20);
			retJson.addProperty("page", 1);
			retJson.add("addParams", addParams);
			retJson.addProperty("pager", "#" + pagerId);
			// making reader to get fields
			svr = new SvReader(sessionId);

			// get object by id fot incomplete note because measure for this form
			// is not set in yml

			DbDataObject dboAppObj = new DbDataObject();
			String measure_id = "0";

			// For the incomplete note, the application's APP_TYPE_ID goes into the measure segment
			// of the URLs. A missing application returns a text message instead of a script.
			if (formCode.equals("edbar2016.incomplete_note")) {
				dboAppObj = svr.getObjectById(application_id,
						SvReader.getTypeIdByName("APPLICATION"), null);
				if (dboAppObj == null) {
					retvalString = "measure_id has no value, app_Type_id not found";
					return retvalString;
				}
				measure_id = dboAppObj.getVal("APP_TYPE_ID").toString();
			}
			// setting the URL that will be used to get grid data
			retJson.addProperty("url", "/triglav_rest/application/"
					+ "getFormData" + "/" + sessionId + "/" + application_id
					+ "/" + measure_id + "/" + formCode + "/" + "1" + "/");
			// Rows come from getFormData with category 1. The edit and save URLs point at
			// saveObjectForm.
			retJson.addProperty("editurl",
					"/triglav_rest/application/" + "saveObjectForm" + "/"
							+ sessionId + "/" + applicant_id + "/" + measure_id
							+ "/" + formCode + "/" + application_id + "/");
			retJson.addProperty("saveurl",
					"/triglav_rest/application/" + "saveObjectForm" + "/"
							+ sessionId + "/" + applicant_id + "/" + measure_id
							+ "/" + formCode + "/" + application_id + "/");

			// get the name of repo fields to create grid
			JsonArray colModel = new JsonArray();
			JsonArray colNames = new JsonArray();
			for (DbDataObject obj : repoFields.getItems()) {
				// we ignore META_PKID of the item as it is redundant in the
				// context of the form items
				if (((String) obj.getVal("FIELD_NAME"))
						.equals("META_PKID"))
					continue;
				JsonObject jsCol = null;

				// get the gui metadata stored as JSONField, to format the
				// elements in the column
				if (obj.getVal("gui_metadata") != null)
					try {
						jsCol = (JsonObject) obj.getVal("gui_metadata");
					} catch (Exception e) {
						System.out.println("BAD JSON METADATA FOR:"
								+ (String) obj.getVal("FIELD_NAME"));
						e.printStackTrace();
						jsCol = new JsonObject();
					}
				else
					jsCol = new JsonObject();

				// STATUS is hidden but marked editable.
				if (obj.getVal("FIELD_NAME").equals("STATUS")) {
					jsCol.addProperty("hidden", true);
					jsCol.addProperty("editable", true);
				}

				// get the internationalized name of the column
				String title = (String) obj.getVal("LABEL_CODE");
				title = I18n.getText(SvConf.getDefaultLocale(), title);
				if (title == null)
					colNames.add(new JsonNull());
				else
					colNames.add(new JsonPrimitive(title));

				jsCol.addProperty("name", (String) obj.getVal("FIELD_NAME"));
				jsCol.addProperty("index", (String) obj.getVal("FIELD_NAME"));
				colModel.add(jsCol);
			}

			for (DbDataObject obj : finFields.getItems()) {
				if (obj != null) {
					String metaJson = null;
					// get the gui metadata stored as JSONField, to format the
					// elements in the column
					if (obj.getVal("gui_metadata") != null)
						metaJson = (String) obj.getVal("gui_metadata");
					JsonParser parser = new JsonParser();
					JsonObject jsCol = null;
					// parse the gui metadata string to JSON
					if (metaJson != null)
						try {
							jsCol = (JsonObject) parser.parse(metaJson);
						} catch (Exception e) {
							System.out.println("BAD JSON METADATA FOR:"
									+ (String) obj.getVal("FIELD_NAME"));
							e.printStackTrace();
							jsCol = new JsonObject();
						}
					else
						jsCol = new JsonObject();
					String title = (String) obj.getVal("LABEL_CODE");
					JsonObject subObj = new JsonObject();
					// date picker for the animal birth and slaughter dates
					if (title.equals("mk.ff2016.AnimalBirthDate")
							|| title.equals("mk.ff2016.AnimalSlaughterDate")) {
						subObj.addProperty("dataInit", "{SVAROG_CAL_PH}");
						jsCol.add("editoptions", subObj);
						if (dboAppObj != null
								&& dboAppObj.getStatus().equals("ADM_CTRL")) {
							jsCol.addProperty("disabled", true);
						}
					}

					// set hidden & editable for form_type_id
					if (title.equals("form_type.short_description")
							|| title.equals("form.registered_value")) {
						jsCol.addProperty("hidden", true);
						jsCol.addProperty("editable", false);
					}
					// The incomplete note hides its check columns.
					if (formCode.equals("edbar2016.incomplete_note")) {
						if (title.equals("form.first_check")
								|| title.equals("field.first_check")
								|| title.equals("field.second_check")) {
							jsCol.addProperty("hidden", true);
							jsCol.addProperty("editable", false);
						}
					}

					// get the internationalized name of the column
					title = I18n.getText(SvConf.getDefaultLocale(), title);
					if (title == null)
						colNames.add(new JsonNull());
					else
						colNames.add(new JsonPrimitive(title));

					jsCol.addProperty("name",
							(String) obj.getVal("LABEL_CODE"));
					jsCol.addProperty("index",
							(String) obj.getVal("LABEL_CODE"));
					// Every form column ends up editable, overriding the editable false set just
					// above, because addProperty replaces the value.
					jsCol.addProperty("editable", true);
					Long codeListId = (Long) obj.getVal("code_list_id");
					if (codeListId != null) {
						JsonObject jsCodes = new JsonObject();
						JsonObject jsCodeEnclose = new JsonObject();
						if (cl == null)
							cl = new CodeList(svr);
						DbDataArray codes = cl.getCodeListBase(codeListId);

						for (DbDataObject objCodes : codes.getItems()) {
							String key = (String) objCodes.getVal("CODE_VALUE");
							String value = (String) objCodes
									.getVal("LABEL_CODE");
							value = I18n
									.getText(SvConf.getDefaultLocale(), value);
							jsCodes.addProperty(key, value);
						}

						jsCodeEnclose.add("value", jsCodes);

						jsCol.addProperty("edittype", "select");

						jsCol.add("editoptions", jsCodeEnclose);
						jsCol.addProperty("formatter", "select");

					}

					String labelCode = (String) obj.getVal("label_code");
					JsonObject editRules = new JsonObject();
					if (labelCode.equals("PKID"))
						colModel.add(jsCol);
					else {

						String fieldType = (String) obj.getVal("field_type");

						// NUMERIC columns require a number, and edithidden false keeps hidden ones
						// out of the edit form.
						if (fieldType != null && fieldType.equals("NUMERIC")) {
							editRules.addProperty("number", true);
							editRules.addProperty("edithidden", false);
							jsCol.add("editrules", editRules);
							colModel.add(jsCol);
						} else
							colModel.add(jsCol);
					}
				}
			}

			retJson.add("colNames", colNames);
			retJson.add("colModel", colModel);

			// let's do some magic to pass the function reference
			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			retvalString = gson.toJson(retJson);
			String calJs = "function (elem) {$(elem).datetimepicker({timepicker:false, format: \""
					+ SvConf.getDefaultJSDateFormat() + "\" });}";
			// afterSubmit hands the answer to the page's handleTriglavError function.
			String afterSubmit = ", " + "afterSubmit:function(response,postdata){return handleTriglavError(response, postdata);}";
			String textFormater = ", errorTextFormat: function (response) {return '<span class=\"ui-icon ui-icon-alert\" "
					+ "style=\"float:left; margin-right:.3em;\"></span>' + response.responseText;}";
			// replace the quoted placeholders with the function references
			retvalString = retvalString.replace("\"{SVAROG_CAL_PH}\"", calJs);
			retvalString = retvalString.replace("\"{SEL_ROW_PH}\"", "saveEdit");

			String editCfg = "{url: "
					+ jsString("/triglav_rest/application/"
							+ "saveObjectForm"
							+ "/"
							+ sessionId
							+ "/"
							+ application_id
							+ "/"
							+ measure_id
							+ "/"
							+ formCode)
					+ ","
					+ "editCaption: \"ПРОМЕНИ\","
					+ "recreateForm: true,"
					+ "closeAfterEdit: true,"
					+ "reloadAfterSubmit:true,"
					+ "closeAfterAdd: true,"
					+ "bSubmit: \"Потврди\","
					+ "bCancel: \"Поништи\","
					+ "cData: \"Поништи\"" + afterSubmit + textFormater + "}";
			String addCfg = "{url: "
					+ jsString("/triglav_rest/application/"
							+ "saveObjectForm"
							+ "/"
							+ sessionId
							+ "/"
							+ application_id
							+ "/"
							+ measure_id
							+ "/"
							+ formCode)
					+ ","
					+ "addCaption: \"НОВ ЗАПИС - *задолжителни полиња\","
					+ "reloadAfterSubmit:true,"
					+ "recreateForm: true,"
					+ "closeAfterAdd: true"
					+ afterSubmit + textFormater + "}";
			String deleteCfg = "{caption: \"ИЗБРИШИ\","
					+ "msg: \"Избриши го селектираниот ред ?\","
					+ "bSubmit: \"Потврди\","
					+ "bCancel: \"Поништи\"," + "recreateForm: true,"
					+ "closeAfterDelete: true,"
					+ "reloadAfterSubmit: true," + "closeAfterDelete: true}";
			String strPager = "";
			String BasicEditbutton = "";
			// Submitted or changed applications lose the edit button; the incomplete note keeps
			// edit and add.
			if (status.equals("SUBMITTED") || status.equals("CHANGED"))
				
				BasicEditbutton = "edit : false,";
			
			else
				BasicEditbutton = "edit : true,";

			if (formCode.equals("edbar2016.incomplete_note"))
				strPager = "jQuery("
						+ jsString("#" + tableId)
						+ ").jqGrid('navGrid', "
						+ jsString("#" + pagerId)
						+ ", { "
						+ "edit : true,"
						+ "add : true,"
						+ "del : false,"
						+ "search : false,"
						+ "pdf: false," // The new button export to pdf
						+ "alertcap: \"Известување !\","
						+ "alerttext: \"Ве молиме селектирајте ред.\","
						+ "viewtext: \"View\"," + "closeOnEscape: true,"
						+ "edittext: \"Промени\"," + "viewrecords: true,"
						+ "refreshtext: \"Освежи\"," + "addtext: \"Додади\","
						+ "deltext: \"Избриши\"," + "}," + editCfg + ","
						+ addCfg + ", " + deleteCfg + ")";
			else
				strPager = "jQuery("
						+ jsString("#" + tableId)
						+ ").jqGrid('navGrid', "
						+ jsString("#" + pagerId)
						+ ", {"
						+ BasicEditbutton
						+"add : false,"
						+ "del : false,"
						+ "search : false,"
						+ "pdf: false," // The new button export to pdf
						+ "alertcap: \"Известување !\","
						+ "alerttext: \"Ве молиме селектирајте ред.\","
						+ "viewtext: \"View\"," + "closeOnEscape: true,"
						+ "edittext: \"Промени\"," + "viewrecords: true,"
						+ "refreshtext: \"Освежи\"," + "addtext: \"Додади\","
						+ "deltext: \"Избриши\"," + "}," + editCfg + ","
						+ addCfg + ", " + deleteCfg + ")";

			retvalString = "jQuery(document).ready(function() {"
					+ "$("
					+ jsString("#" + tableId)
					+ ").jqGrid("
					+ retvalString
					+ ");"
					+ strPager
					+ "});";
		} catch (SvException e) {
			log4j.error(e);
			retvalString = e.getFormattedMessage();
			return retvalString;
		} finally {
			if (svr != null)
				svr.release();
			if (cl != null)
				cl.release();
		}

		return retvalString;
	}

	/**
	 * This method will set value to the object.
	 * 
	 * @param objToReturn
	 *            DbDataObject - Dataobject that we retrun to the form after
	 *            edit.
	 * @param formVals
	 *            MultivaluedMap<String, String> - Field value in form panel
	 * @param fType
	 *            String - field type
	 * @param fName
	 *            String - field name
	 * @return Long - 0 if the value was set, -2 if the numeric value is lower
	 *         than the first check value, 1 if the slaughter date is out of
	 *         the valid range
	 */
	public static Long loadDataFromPopUp(DbDataObject objToReturn,
			MultivaluedMap<String, String> formVals, String fType, String fName) {

		Object obj = null;// Object from popup
		Object objFC = null;// Object for First Check
		// String or numeric - insert val from pop up window.
		if (formVals.get(fName) != null) {

			// Only fields present in the post are read, using the first value of each list.
			if (fType.equals("NVARCHAR")) {

				List<String> formVal = formVals.get(fName);
				obj = formVal.iterator().next();
				if (fName.equals("PARENT_ID")) {
					String s = obj.toString();

				}
				// if mk.ff2016.ListWithSlaughterHouses_bees is not select
				if (fName.equals("mk.ff2016.ListWithSlaughterHouses_bees")) {
					// A 0 for the bees slaughterhouse list is stored as an empty text.
					String s = obj.toString();
					if (s.equals("0")) {
						obj = "";
					}
				}
				objToReturn.setVal(fName, obj);
				// if it is first check
				if (formVals.get(fName + "_1ST") != null) {
					// The first check arrives under the field name plus _1ST. For the listed
					// selects, a 0 there is stored as null.
					List<String> formValFirstCheck = formVals.get(fName
							+ "_1ST");
					objFC = formValFirstCheck.iterator().next();
					if (fName.equals("mk.ff2016.CropDescr")
							|| fName.equals("mk.ff2016.AmountForCrop345")
							|| fName.equals("mk.ff2016.AnimalGender")
							|| fName.equals("mk.ff2016.AnimalRace")
							|| fName.equals("mk.ff2016.ListWithSlaughterHouses_2.5")
							|| fName.equals("mk.ff2016.PlaceWithPopulation")
							|| fName.equals("mk.ff2016.ListWithSlaughterHouses_bees")) {
						String s = objFC.toString();
						if (s.equals("0")) {
							objFC = null;
						}
					}
					objToReturn.setVal(fName + "_1ST", objFC);
				}
			} else if (fType.equals("NUMERIC")) {

				List<String> tvl = formVals.get(fName);
				String strVal = tvl.iterator().next();
				Long longValue = null;

				// An empty number is not written, and then the -2 comparison does not run.
				if (strVal != null && !strVal.equals("")) {
					longValue = Long.valueOf(strVal);
					objToReturn.setVal(fName, longValue);
				}

				if (formVals.get(fName + "_1ST") != null) {
					List<String> formValFirstCheck = formVals.get(fName
							+ "_1ST");
					String strValFC = formValFirstCheck.iterator().next();
					Long longValueFC = null;
					if (strValFC != null && !strValFC.equals("")) {
						longValueFC = Long.valueOf(strValFC);
						if (longValue != null && longValueFC != null) {
							// Identifier-like numbers such as ear tags are exempt from the
							// comparison. Example: declared 10 with first check 12 returns -2;
							// declared 12 with first check 10 passes.
							if (!fName.equals("mk.ff2016.earTagNumber")
									&& !fName
											.equals("mk.ff2016.HusbandryNumber")
									&& !fName.equals("mk.ff2016.DogIdNo")) {
								if (longValue.compareTo(longValueFC) < 0) {
									return -2L;
								}
							}
						}
					}
					// The first check is written even when it is empty, as null.
					objToReturn.setVal(fName + "_1ST", longValueFC);
				}
			} else if (fType.equals("BOOLEAN")) {

				List<String> tvl = formVals.get(fName);
				String strVal = tvl.iterator().next();
				Boolean boolValue = null;
				// Only "true", in any case, gives true; other non-empty text gives false.
				if (strVal != null && !strVal.equals("")) {
					boolValue = Boolean.valueOf(strVal);
					objToReturn.setVal(fName, boolValue);
				}
				if (formVals.get(fName + "_1ST") != null) {
					List<String> formValFirstCheck = formVals.get(fName
							+ "_1ST");
					String strValFC = formValFirstCheck.iterator().next();
					Boolean boolValueFC = null;
					// The boolean first check is kept only when the main value was given;
					// otherwise it is stored as null.
					if (boolValue != null) {
						if (strValFC != null && !strValFC.equals("")) {
							boolValueFC = Boolean.valueOf(strValFC);
						}
					}
					objToReturn.setVal(fName + "_1ST", boolValueFC);
				}
			} else if (fType.equals("TIMESTAMP") || fType.equals("TIME")
					|| fType.equals("DATE")) {

				List<String> tvl = formVals.get(fName);
				String enteredDate = tvl.iterator().next();

				Boolean validDate = true;
				// Only the slaughter date is range-checked, with a dd/MM/yyyy pattern. Both bounds
				// are exclusive, so a date equal to either bound returns 1.
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
				if (fName.equals("mk.ff2016.AnimalSlaughterDate")
						&& enteredDate != null) {// Ovaa provera e privremena

					try {
						Date enteredDate1 = sdf.parse(enteredDate);
						Date startValidDate = sdf.parse("01/05/2015");
						Date endValidDate = sdf.parse("01/05/2016");
						validDate = enteredDate1.after(startValidDate)
								&& enteredDate1.before(endValidDate);
						if (validDate.equals(false)) {
							return 1L;
						}

					} catch (ParseException e) {
						// A parse failure is logged and the value is stored unchecked.
						log4j.error("Some dates can't be parsed in date Validation of form field: mk.ff2016.AnimalSlaughterDate");
					}
				}
				if (validDate.equals(true)) {
					objToReturn.setVal(fName, enteredDate);
					if (formVals.get(fName + "_1ST") != null) {
						List<String> formValFirstCheck = formVals.get(fName
								+ "_1ST");
						String strValFC = formValFirstCheck.iterator().next();
						objToReturn.setVal(fName + "_1ST", strValFC);
					}
				}
			} else {
				// Other field types store null, because obj is filled only in the NVARCHAR branch.
				objToReturn.setVal(fName, obj);
			}
		}
		// OBJECT_ID and PKID are set from the posted id and PKID. An empty value or the jqGrid
		// new-row marker _empty gives 0, a new instance.
		if (fName.equals("OBJECT_ID")) {
			List<String> tvl = formVals.get("id");
			String val = tvl.iterator().next();
			if (val != null && !val.equals("") && !val.isEmpty()
					&& !val.equals("_empty")) {
				Long objId = Long.parseLong(val.toString());
				objToReturn.setObject_id(objId);
			} else {
				objToReturn.setObject_id(0L);

			}
		}
		if (fName.equals("PKID")) {
			List<String> tvl = formVals.get("" + fName + "");
			String val = tvl.iterator().next();
			if (val != null && !val.equals("") && !val.isEmpty()
					&& !val.equals("_empty")) {
				Long objId = Long.parseLong(val.toString());
				objToReturn.setPkid(objId);
			} else {
				objToReturn.setPkid(0L);

			}
		}
		return 0L;

	}

	/**
	 * This method will search objects of the given type by the given column
	 * value.
	 * 
	 * @param objToSearch
	 *            long - object type we search
	 * @param columnToSearch
	 *            String - column name we search by
	 * @param valueToSearch
	 *            String - value of the column we search by
	 * @param dbu
	 *            SvReader - DB util
	 * @return Long - returns object_id of the first found object, or null if
	 *         none is found.
	 */

	public static Long searchForObjId(long objToSearch, String columnToSearch,
			String valueToSearch, SvReader dbu) {
		DbDataArray foundObjects = new DbDataArray();
		Long objId = null;
		try {
			DbSearchExpression expr = new DbSearchExpression();
			expr.addDbSearchItem(new DbSearchCriterion(columnToSearch,
					DbSearchCriterion.DbCompareOperand.EQUAL, valueToSearch));

			// Reads without a date. The first match wins when several objects share the value.
			foundObjects = dbu.getObjects(expr, Long.valueOf(objToSearch), null, null, null);
			ArrayList<DbDataObject> list = foundObjects.getItems();
			if (list.size() == 0)
				return null;
			DbDataObject dbo = list.get(0);
			objId = dbo.getObject_id();

		} catch (Exception ex) {
			// Any error is printed and gives null, which callers pass on as a missing id.
			System.out.println("Error in it.getSQLExpression()");
			ex.printStackTrace();
		}

		return objId;
	}

	/**
	 * Checks that the application has at least one measure or document and
	 * that the basic farmer data (bank account, bank name, phone) is filled in.
	 * @param application_id
	 * @param db
	 * @return error message, or null if the application is valid
	 * @throws SvException
	 */
	public String appNotEmpty(Long application_id, SvReader db) throws SvException {
		String errorMessage = null;
		
		Boolean hasMeasure = false;
		Boolean hasDocs = false;
		
		DbSearchCriterion dbParent = new DbSearchCriterion("PARENT_ID", DbCompareOperand.EQUAL, application_id);
		// A measure counts only when one of its claims has DCL greater than 0.
		DbSearchCriterion dbHasValue = new DbSearchCriterion("DCL", DbCompareOperand.GREATER, 0);
		DbSearchExpression dbs = new DbSearchExpression();
		dbs.addDbSearchItem(dbParent);
		dbs.addDbSearchItem(dbHasValue);
		DbDataArray supportClaims = db.getObjects(dbs, SvReader.getTypeIdByName("SUPPORT_CLAIM"), null, 0, 0);
		// Documents are category 1 form instances with a value above 0, not counting the basic
		// farmer data form.
		DbSearchCriterion formCat = new DbSearchCriterion("form_category", DbCompareOperand.EQUAL, "1");
		DbSearchExpression formTypesDbs = new DbSearchExpression();
		formTypesDbs.addDbSearchItem(formCat);
		
		DbDataArray formTypes = db.getObjects(formTypesDbs, 63L, null, 0, 0);
		
		ArrayList<Long> basicInfoFormId=new ArrayList<>();
		ArrayList<Long> formTypeIds=new ArrayList<>();
		// Now remove the basic info form from the list of form type ids
		for (DbDataObject dbo:formTypes.getItems()) {
			if (dbo.getVal("label_code")!=null) {
				if (!dbo.getVal("label_code").equals("mk.BasicDataFarmerDoc"))
					formTypeIds.add(dbo.getObject_id());
				else
					basicInfoFormId.add(dbo.getObject_id());
			}
		}		
	
		DbSearchCriterion formValue = new DbSearchCriterion("value", DbCompareOperand.GREATER, 0);		
		
		DbDataArray forms = db.getFormsByParentId(application_id, formTypeIds, formValue, null, true);

	
		if (supportClaims != null && supportClaims.getItems().size() > 0) {
			hasMeasure = true;
		}
		if (forms != null && forms.getItems().size() > 0) {
			hasDocs = true;
		}
		
		// With neither a measure nor a document the application is empty, and no further checks
		// run.
		if (!hasMeasure && !(hasDocs)) {
			
			errorMessage = I18n.getText("application.is_empty_error");
			
		}
		else{

			
			// The basic data checks read the first basic data form with a value above 0. A missing
			// one is reported as missing basic info.
			DbDataArray basicForms = db.getFormsByParentId(application_id, basicInfoFormId, formValue, null, true);
			boolean hasOnePhone=false;
			if (basicForms !=null && basicForms.getItems().size()>0){
				DbDataObject baseForm=basicForms.getItems().get(0);
				for (Map.Entry<String, Object> fld :baseForm.getValues()){
					// Keys are compared in upper case, for example MK.FF.BASICDATAFARMER.BANKACC,
					// and only MK.FF fields are looked at.
					if (!fld.getKey().toUpperCase().startsWith("MK.FF"))
						continue;
					if (fld.getKey().equals("MK.FF.BASICDATAFARMER.BANKACC")){
						// The bank account has to be exactly 15 characters; 14 or 16 characters
						// give missing_bank_acc.
						if (fld.getValue() == null || fld.getValue().toString().length()!=15){
							//we need to check if BBAN is properly provided
							
							errorMessage = I18n.getText("application.missing_bank_acc");

						}
					}
					else if (fld.getKey().equals("MK.FF.BASICDATAFARMER.MOBILEPHONE")||fld.getKey().equals("MK.FF.BASICDATAFARMER.PHONE")){
						// A phone or mobile phone longer than two characters is enough.
						if ((fld.getValue()!=null) && (fld.getValue().toString().length()>2)){
							//we need to check if phone is properly provided
							hasOnePhone=true;
						}
						
					}
					else if (fld.getKey().equals("MK.FF.BASICDATAFARMER.BANKNAME")){
						//we need to check if Bank name is properly provided
						if (fld.getValue() == null || fld.getValue().toString().length()<1){
							// An empty bank name reports the account text; one or two characters
							// give missing_basic_info_wrong.
							errorMessage = I18n.getText("application.missing_bank_acc");
						}
						else if (fld.getValue().toString().length()<3){
							errorMessage = I18n.getText("application.missing_basic_info_wrong");
						}
					}
					
					if (errorMessage!=null)
						break;						
				}
				
				// This check runs after the loop and only when the loop found no error: the loop
				// stops at its first error, so phone fields after that point are never looked at.
				if (!hasOnePhone && errorMessage == null){
					errorMessage = I18n.getText("application.missing_phone");
				}
				
			}
			else{
				//There's no form for basic info added so the application is incomplete.
				errorMessage = I18n.getText("application.missing_basic_info");
			}
			
			
			
			
			
		}
		
		return errorMessage;
	}
	
	/**
	 * Submit application
	 * service for application validation and start of submission workflow
	 * @param application_id
	 * @param sessionId
	 * @return Application State in JSON format
	 */
	@Path("/submitApplication/{session_id}/{application_id}")
	@POST
	@Produces("application/json;charset=utf-8")
	public Response submitApplication(@PathParam("application_id") Long application_id, @PathParam("session_id") String sessionId) {
		//first steps check if application can be submitted 
		SvReader dbu = null;
		SvWriter svw = null;
		SvWorkflow svworkflow = null;
		
		JSONObject jso = new JSONObject();
		String retvalString = "";
		String transitionMessage = "";
		Boolean transitionStatus = true;
		
		try {
			
			DbDataObject dboRule = null;
			ArrayList<DbDataObject> listObject;
			ArrayList<DbDataObject> listObjectRes;

			dbu = new SvReader(sessionId);
			svw = new SvWriter(dbu);
			svworkflow = new SvWorkflow(dbu);
			// All writes below share the reader's transaction.
			dbu.setAutoCommit(false);
			// check if this application is not blank
			
			String errorMsg = appNotEmpty(application_id, dbu);
			
			// Checks accumulate. Each failing one sets transitionStatus to false and overwrites
			// the message, so the text of the last failing check is returned.
			if (errorMsg != null) {
				transitionStatus = false;
				transitionMessage = errorMsg;
			}
			DbDataArray listAppTypes = dbu.getObjectsByLinkedId(application_id,
					SvReader.getTypeIdByName("APPLICATION", null), "LINK_APPLICATION_TYPE",
					SvReader.getTypeIdByName("APPLICATION_TYPE", null), false, new DateTime(), 0, 0);

			DbDataObject dboApp = dbu.getObjectById(application_id,
					SvReader.getTypeIdByName("APPLICATION", null), null);
			// A missing application answers 200 with a general error in the same JSON shape.
			if (dboApp == null)
				return Response.status(200).entity(new Gson().toJson(generateJSON(false, I18n.getText("error.general_error"),
						null, null, false, false, 0L, dbu))).build();
			
			// The farmer may submit until 30 days after the first submission among the farmer's
			// applications.
			Boolean checkIfCanBeAmmended=checkIfApplicationCanBeAmmended(dboApp.getParent_id(), dbu);
			if (!checkIfCanBeAmmended){
				transitionStatus = false;
				transitionMessage = I18n.getText("submit_info.date_for_submit_exceeded");
			}

			listObject = listAppTypes.getItems();
			Map<Object, Object> params = new TreeMap<Object, Object>();


			if (transitionStatus && (dboApp.getStatus().equals("SUBMITTED")) || (dboApp.getStatus().equals("ADM_CTRL"))) {
				transitionStatus = false;
				transitionMessage = I18n.getText("application.already_submitted");
				
			}

			if (transitionStatus && (listObject.size() > 1) || (listObject.size() < 1)) {
				transitionStatus = false;
				transitionMessage = I18n.getText("error.general_error");
			}

			// date of the first submission is passed to the rule
			DateTime firstSubmissionDate = findFirstDateOfSubmission(dboApp.getParent_id(), dbu);

							
			DbDataObject apptype = listObject.isEmpty() ? null : listObject.get(0);
			
			// identify the rule which must now be executed
			params.put("APP_TYPE", apptype);
			// params carries the application type, the current time and the farmer's first
			// submission date into the rule.
			params.put("ref_date", new DateTime());
			params.put("firstSubmitDate", firstSubmissionDate);
			DbSearchCriterion searchMe = new DbSearchCriterion("RULE_NAME", DbCompareOperand.EQUAL,
					"submitApplication");
			DbSearchExpression searchExpr = new DbSearchExpression();
			searchExpr.addDbSearchItem(searchMe);

			RuleEngine engine = new RuleEngine(dbu);
			DbDataArray results = new DbDataArray();

			DbDataArray dbaRule;

			Boolean isSuccess = false;
			Boolean isRulePass=true;

		
			Long errCodeMove = 0L;

			if (transitionStatus) {
				engine.setAutoCommit(false);
				// The rule is found by RULE_NAME submitApplication among objects of type 67, and
				// the first match is executed.
				dbaRule = dbu.getObjects(searchExpr, 67L, null, 0, 0);

				dboRule = dbaRule.getItems().get(0);

				// execute rule to check all conditions before allowing
				// state change

				isSuccess = engine.execute(dboRule.getObject_id(), results, dboApp, params);
				
				// isSuccess says the rule ran. Any result text starting with WRN or NOK makes
				// isRulePass false and stops the submission.
				if (isSuccess) {
					listObjectRes = results.getItems();
					for (DbDataObject d : listObjectRes) {
						String actionMessage = (String) d.getVal("result");
						if ((actionMessage != null) && (actionMessage.startsWith("WRN"))) {
							isRulePass = false;
						}
						if ((actionMessage != null) && (actionMessage.startsWith("NOK"))) {
							isRulePass = false;
						}
					}
					
					if (isSuccess && isRulePass){
						//generate arch no and move application to submitted state
						
						// generate archno of format "year-reg.off.id-sequence"
						// example is 2016-16-0000001
						dboApp.setVal("SUBMIT_DATE", new DateTime());
						
						String regOfficeId = null;
						String year=null;
						String seqName="";
						
						Long parent_id=dboApp.getParent_id();
						
						
						
						
						// The office number comes from EXTERNAL_ID of the first VALID unit of type
						// 62 linked to the farmer through POA. The year comes from the application
						// type's YEAR.
						DbDataObject dboTempFarmer=dbu.getObjectById(parent_id, SvReader.getDbt(SvReader.getTypeIdByName("FARMER")).getObject_id(), new DateTime());
						DbDataObject dbl = SvCore.getLinkType("POA", 62L, dboTempFarmer.getObject_type());
						DbDataArray ous = dbu.getObjectsByLinkedId(dboTempFarmer.getObject_id(),
								dboTempFarmer.getObject_type(), dbl, 62L, true, null, 0, 0,"VALID");
	
						
						if ((ous!=null)&&((ous.getItems().size()>0))&&((ous.getItems().get(0).getVal("EXTERNAL_ID")!=null))){
							regOfficeId=String.valueOf(ous.getItems().get(0).getVal("EXTERNAL_ID"));
						}
						
							
						DbDataArray appType = dbu.getObjectsByLinkedId(dboApp.getObject_id(),
								SvReader.getTypeIdByName("APPLICATION"), "LINK_APPLICATION_TYPE",
								SvReader.getTypeIdByName("APPLICATION_TYPE"), false,  null, 0, 0);
			
						if ((appType!=null)&&((appType.getItems().size()>0)))						{
							year = (String) appType.getItems().get(0).getVal("YEAR");
						}
			
						// An archive number needs both year and office. Without them the work is
						// rolled back, nothing is saved, the application keeps its current state
						// and the answer reports the failure.
						if ((regOfficeId!=null)&&(year!=null)){
			
							// A sequence value of 42 is written with seven digits, 0000042, after
							// the year-office prefix. Each year-office pair has its own sequence.
							seqName=year+"-"+regOfficeId+"-";
							// A separate SvSequence is opened just for the next value and released
							// right after.
							SvSequence svs = new SvSequence(sessionId);
							Long seqId = svs.getSeqNextVal(seqName);
							svs.release();
							if (seqId.compareTo(0L)>0){
								String archno = seqName + (String.format("%07d", seqId));
								dboApp.setVal("ARCH_NO", archno);
									
								// The move to SUBMITTED happens before the save, so both are part
								// of the same commit.
								svworkflow.moveObject(dboApp, "SUBMITTED");
								svw.saveObject(dboApp);
								
							}
							else
								errCodeMove=-1000L;
							
							if (errCodeMove!=0){
								dbu.dbRollback();
								log4j.error("Cannot generate arch_no for app object id:"+dboApp.getObject_id());
								transitionStatus=false;
							}
						}
						else {
							dbu.dbRollback();
							log4j.error("Cannot generate arch_no for app object id:"+dboApp.getObject_id());
							errCodeMove=-1000L;
						}
						dbu.dbCommit();					
						
										
					}
				}
						
			}
			// generateJSON turns the checks, the rule results and errCodeMove into the answer
			// shown to the user.
			jso = generateJSON(transitionStatus, transitionMessage, dboRule, results, isSuccess,
					isRulePass, errCodeMove,dbu);
			Gson gson = new Gson();
			retvalString = gson.toJson(jso);
						
		} catch (SvException e) {
			log4j.error(e);
			return Response.status(401).entity(e.getFormattedMessage()).build();
			
		} finally {
			if (svworkflow!=null)
				svworkflow.release();
			if (svw!=null)
				svw.release();
			if (dbu != null)
				dbu.release();
		}

		return Response.status(200).entity(retvalString).build();
	}

	@Path("/ammendApplication/{session_id}/{application_id}")
	@POST
	@Produces("application/json;charset=utf-8")
	public Response ammendApplication(@PathParam("application_id") Long application_id,
			@PathParam("session_id") String sessionId) {
		SvReader dbu = null;
		SvWriter svw = null;
		SvWorkflow svwork = null;
		SvLink svl=null;
		JSONObject jso = new JSONObject();
		Boolean canAmmend = false;
		String retvalString = "";

		try {
			dbu = new SvReader(sessionId);
			svw = new SvWriter(dbu);
			svwork = new SvWorkflow(dbu);
			svl=new SvLink(dbu);			
			dbu.setAutoCommit(false);
			
			Long errCodeMove = 0L;
			// find application
			DbDataObject applicationObj = dbu.getObjectById(application_id, SvReader.getTypeIdByName("APPLICATION"),
					null);
			// A missing application, one already CHANGED, or a farmer past the 30-day window each
			// answers 200 with a failed JSON result.
			if (applicationObj == null) {
				jso = generateJSON(false,"Неуспешно дополнување на барањето", I18n.getText("ammend.general_error"), false, errCodeMove, dbu);
				Gson gson = new Gson();
				retvalString = gson.toJson(jso);
				return Response.status(200).entity(retvalString).build();
				
			}
			if (applicationObj.getStatus().equals("CHANGED")){
				jso = generateJSON(false, "Неуспешно дополнување на барањето", I18n.getText("ammend.already_done"), false, errCodeMove,dbu);
				Gson gson = new Gson();
				retvalString = gson.toJson(jso);
				return Response.status(200).entity(retvalString).build();
			}
			canAmmend=checkIfApplicationCanBeAmmended( applicationObj.getParent_id(), dbu);
			if (canAmmend.equals(false)){
				jso = generateJSON(false, "Неуспешно дополнување на барањето", I18n.getText("ammend.exceeded"), false, errCodeMove,dbu);
				Gson gson = new Gson();
				retvalString = gson.toJson(jso);
				return Response.status(200).entity(retvalString).build();			}

	
			DbDataObject newlyClonedApp = null;
			// The clone is a new application object; the original moves to CHANGED.
			newlyClonedApp = svw.cloneObject(applicationObj, true, true);
			
			errCodeMove = 0L;
			if (newlyClonedApp != null) {
				
				svwork.moveObject(applicationObj, "CHANGED");
			}
			// The clone's APP_ID, archive number and submit date are cleared, so it gets new ones
			// when submitted. It then moves to INPROGRESS.
			newlyClonedApp.setVal("APP_ID", null);
			newlyClonedApp.setVal("ARCH_NO", "");
			newlyClonedApp.setVal("SUBMIT_DATE", null);
			svw.saveObject(newlyClonedApp);

			svwork.moveObject(newlyClonedApp, "INPROGRESS");
			
			
			// link new app with application type
			DbDataObject linkAppWithAppType=SvCore.getLinkType("LINK_APPLICATION_TYPE", SvReader.getTypeIdByName("APPLICATION"), SvReader.getTypeIdByName("APPLICATION_TYPE"));
			// The application type is found by its DESCRIPTION value. The link to it is made only
			// when it is found.
			Long appTypeId = searchForObjId(SvReader.getTypeIdByName("APPLICATION_TYPE"), "DESCRIPTION", "Единствено барање 2016", dbu);
			if (appTypeId!=null){
				svl.linkObjects(newlyClonedApp.getObject_id(),appTypeId, linkAppWithAppType.getObject_id(), "APPLICATION AMMEND");
			}
			
			//link new app with old one
			DbDataObject linkNewAppWithOldOne=SvCore.getLinkType("LINK NEW APPLICATION WITH OLD ONE", SvReader.getTypeIdByName("APPLICATION"), SvReader.getTypeIdByName("APPLICATION"));
			if (linkNewAppWithOldOne!=null){
				// Links the new application to the one it replaces.
				svl.linkObjects(newlyClonedApp.getObject_id(),applicationObj.getObject_id(), linkNewAppWithOldOne.getObject_id(), "Link between ammend and ammended");
			}


			
			// Everything commits together. On an SvException the rollback runs and the body is the
			// formatted message with status 200.
			dbu.dbCommit();
			

			
			jso = generateJSON(true,"Успешно дополнување на барањето", I18n.getText("ammend.success"), true, errCodeMove, dbu);
			Gson gson = new Gson();
			retvalString = gson.toJson(jso);

		} catch (SvException e) {
			log4j.error(e);
			
			try {
				if (dbu != null)
					dbu.dbRollback();
			} catch (SvException e1) {
				retvalString=e1.getFormattedMessage();
			}
			retvalString=e.getFormattedMessage();
			
		} 
		finally {

	

			if (dbu != null) {
				dbu.release();
			}
			if (svw != null) {
				svw.release();
			}
			if (svwork != null) {
				svwork.release();
			}
			if (svl != null) {
				svl.release();
			}
		}

		return Response.status(200).entity(retvalString).build();

	}


	/**
	 * Method used for generation of JSON which will be displayed after submit
	 * 
	 * @param TransitionStatus
	 * @param TransitionMessage
	 * @param ruleExecuted
	 * @param results
	 * @param ruleStatus
	 * @param ruleExecutionStatus
	 * @param errCodeMove
	 * @param dbu
	 * @return
	 * @throws SvException
	 */
	public JSONObject generateJSON(Boolean TransitionStatus, String TransitionMessage, DbDataObject ruleExecuted, DbDataArray results,
			Boolean ruleStatus, Boolean ruleExecutionStatus, Long errCodeMove,SvReader dbu) throws SvException{
	
		JSONObject label = new JSONObject();
		Boolean actionStatus = true;
		JSONArray ja = new JSONArray();
		
		// With a failed transition only status and message are returned, with empty rule fields.
		// ruleExecuted and results are read only in this branch.
		if (TransitionStatus) {
			// check error
			if (errCodeMove == -1017) {
				// Later checks overwrite earlier messages: -1000 or a rule that did not run gives
				// the general error, and a rule that ran with failed results gives the
				// checks-failed text.
				TransitionStatus = false;
				TransitionMessage = "Немате привилегија да го извршите барано дејствие ";

			}
			if ((errCodeMove == -1000) || (!ruleStatus)) {
				TransitionStatus = false;
				TransitionMessage = "Настана грешка при поднесување. Ве молиме контактирајте го администраторот. ";
			}
			if (ruleStatus && !ruleExecutionStatus) {
				TransitionStatus = false;
				TransitionMessage = "Неуспешно извршување на проверки за поднесување ";
			}
			// /error message


			String actionMessage;
			ArrayList<DbDataObject> listObject;
			listObject = results.getItems();
			for (DbDataObject dbo : listObject) {
				// Each rule result names its action by action_id, which is read from objects of
				// type 68 to get the translated action label.
				Long action_id = (Long) dbo.getVal("action_id");
				
				Boolean currActionStatus = true;
				DbDataObject typeAction = dbu.getObjectById(action_id, 68L, new DateTime());
				String labelAction = (String) typeAction.getVal("action_label");
				String typeActionDesc = I18n.getText(SvConf.getDefaultLocale(), labelAction);
				actionMessage = (String) dbo.getVal("result");
				String currActionStatusString = "";
				String resultMessage = "";
				if (actionMessage != null) {
					// The status prefix is read when the text has at least 3 characters, so a
					// bare "NOK" counts as failed.
					if ((actionMessage.length() >= 3)) {
						currActionStatusString = actionMessage.substring(0, 3);
					}

					if (currActionStatusString.equals("WRN")) {
						actionStatus = false;
						currActionStatus = false;
					}
					if (currActionStatusString.equals("NOK")) {
						actionStatus = false;
						currActionStatus = false;
					}
					// Example: NOK:Missing document gives status NOK and message Missing document.
					// A text of four characters or fewer, for example OK, shows the transition
					// message instead.
					if (actionMessage.length() > 4)
						resultMessage = actionMessage.substring(4, (actionMessage.length()));
					else
						resultMessage = TransitionMessage;

					JSONObject jo = new JSONObject();
					jo.put("typeActionDesc", typeActionDesc);
					jo.put("actionStatus", currActionStatus);
					jo.put("actionMessage", resultMessage);
					ja.put(jo);
				}

			}

			// Success needs no move error, a rule run and no WRN or NOK result; it then overrides
			// the message.
			if ((errCodeMove == 0L) && (ruleStatus) && (actionStatus)) {
				TransitionStatus = true;
				TransitionMessage = "  Поднесувањето беше успешно ";
			}

			// translate the rule label
			String labelRuleCode = (String) ruleExecuted.getVal("rule_label");
			String labelRule = I18n.getText(SvConf.getDefaultLocale(), labelRuleCode);

			label.put("RuleLabel", labelRule);

			label.put("RuleStatus", ruleExecutionStatus);

		} else {
			label.put("RuleLabel", "");
			label.put("RuleStatus", "");
		}
		label.put("TransitionStatus", TransitionStatus);

		label.put("TransitionMessage", TransitionMessage);

	
		// main object
		JSONObject mainObj = new JSONObject();
		mainObj.put("result", label);
		mainObj.put("actions_executed", ja);
		return mainObj;
	}

	/**
	 * Overload for answers without rule results: the given label and status go straight into
	 * result, with an empty actions list.
	 */
	public JSONObject generateJSON(Boolean TransitionStatus, String TransitionMessage, String labelRule,
			Boolean ruleExecutionStatus, Long errCodeMove, SvReader dbu) {

		JSONObject label = new JSONObject();
		JSONArray ja = new JSONArray();

		label.put("TransitionStatus", TransitionStatus);
		label.put("TransitionMessage", TransitionMessage);
		label.put("RuleLabel", labelRule);
		label.put("RuleStatus", ruleExecutionStatus);
		JSONObject mainObj = new JSONObject();
		mainObj.put("result", label);
		mainObj.put("actions_executed", ja);

		return mainObj;
	}

	// check if application status is 'SUBMITTED' or 'CHANGED' you have 30 days to
	// submit from first submission date
	public static Boolean checkIfApplicationCanBeAmmended(Long farmerId, SvReader dbu) throws SvException {

		Boolean result = false;
		DateTime veryFirstSubmittedDate = findFirstDateOfSubmission(farmerId, dbu);

		// Example: a first submission 10 days ago gives a deadline 20 days ahead, so true; one 31
		// days ago gives false. A farmer who never submitted may always amend.
		if (veryFirstSubmittedDate != null) {
			DateTime deadline = veryFirstSubmittedDate.plusDays(30);

			if (new DateTime().isBefore(deadline)) {
				result = true;
			} else {
				log4j.info("Application can't be submmited. 30 days since its first submission has past.");
			}
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * Looks at the farmer's applications in SUBMITTED or CHANGED and returns a date taken from
	 * their SUBMIT_DATE values, or null when there is none.
	 */
	public static DateTime findFirstDateOfSubmission(Long farmerId, SvReader dbu) throws SvException {
		// get all applications of the farmer
		DbDataArray applicationsForFarmer = dbu.getObjectsByParentId(farmerId, SvReader
				.getTypeIdByName("APPLICATION"), null, null, null);

		List<DateTime> arrDatesSubmission = new ArrayList<DateTime>();

		DateTime currDate;
		DateTime firstSubmittedDate = null;

		for (DbDataObject tempDbo : applicationsForFarmer.getItems()) {
			String status = tempDbo.getStatus();
			if (status != null && (status.equals("SUBMITTED") || status.equals("CHANGED"))) {
				// it means the application was submitted at least once

				currDate = (DateTime) tempDbo.getVal("SUBMIT_DATE");

				if (firstSubmittedDate != null) {
					firstSubmittedDate = currDate;
				}

				if (currDate.isBefore(firstSubmittedDate)) {
					firstSubmittedDate = currDate;
				}

				if (firstSubmittedDate != null) {
					arrDatesSubmission.add(firstSubmittedDate);
				}
			}
		}

		if (arrDatesSubmission != null && arrDatesSubmission.size() > 0) {
			// The collected dates are sorted ascending and the first is returned.
			Collections.sort(arrDatesSubmission);

			if (arrDatesSubmission.get(0) != null)
				firstSubmittedDate = arrDatesSubmission.get(0);
		} else {
			firstSubmittedDate = null;
		}

		return firstSubmittedDate;
	}

	/**
	 * Returns the latest SUBMIT_DATE among the farmer's SUBMITTED or CHANGED applications, or null
	 * when there is none.
	 */
	public static DateTime findLastDateOfSubmission(Long farmerId, SvReader dbu) throws SvException {
		// get all applications of the farmer
		DbDataArray applicationsForFarmer = dbu.getObjectsByParentId(farmerId, SvReader
				.getTypeIdByName("APPLICATION"), null, null, null);

		List<DateTime> arrDatesSubmission = new ArrayList<DateTime>();

		DateTime currDate;
		DateTime lastSubmittedDate = null;

		for (DbDataObject tempDbo : applicationsForFarmer.getItems()) {
			String status = tempDbo.getStatus();
			if (status != null && (status.equals("SUBMITTED") || status.equals("CHANGED"))) {
				// it means the application was submitted at least once

				currDate = (DateTime) tempDbo.getVal("SUBMIT_DATE");

				if (lastSubmittedDate == null) {
					lastSubmittedDate = currDate;
				}

				// Keeps a running maximum. Example: dates in order t2, t1, t3 with t1 < t2 < t3
				// collect t2, t2, t3; after sorting, the last one, t3, is returned.
				if (currDate.isAfter(lastSubmittedDate)) {
					lastSubmittedDate = currDate;
				}

				if (lastSubmittedDate != null) {
					arrDatesSubmission.add(lastSubmittedDate);
				}
			}
		}

		if (arrDatesSubmission != null && arrDatesSubmission.size() > 0) {
			Collections.sort(arrDatesSubmission);

			if (arrDatesSubmission.get(0) != null)
				// return max value if there are multiple
				lastSubmittedDate = arrDatesSubmission.get(arrDatesSubmission.size() - 1);
		} else {
			lastSubmittedDate = null;
		}

		return lastSubmittedDate;
	}

	@SuppressWarnings("unchecked")
	@Path("/getJqGridConfigAdmComplete/{session_id}/{measure_id}/{applicant_id}/{application_id}/{user_type}/{table_id}/{pager_id}/{is_master}/{bttClicked}/{grid_height}")
	@GET
	@Produces("application/javascript;charset=utf-8")
	public Response getJqGridConfigAdmComplete(@PathParam("session_id") String sessionId,
			@PathParam("measure_id") Long measure_id, @PathParam("applicant_id") Long applicant_id,
			@PathParam("application_id") Long application_id, @PathParam("user_type") String user_type,
			@PathParam("table_id") String tableId, @PathParam("is_master") String isMaster,
			@PathParam("pager_id") String pagerId, @PathParam("bttClicked") String bttClicked,
			@PathParam("grid_height") String grid_height, @Context HttpServletRequest httpRequest)
			throws JSONException {

		DbDataObject formObject = null;

		String retvalString = "";
		SvReader dbu = null;
		SvLink svl = null;

		DbDataArray finFields = new DbDataArray();

		try {
			dbu = new SvReader(sessionId);
			svl = new SvLink(dbu);

			DbDataArray itAppTypeObjFLD = new DbDataArray();
			DbDataArray itSuppTypeObjFLD = new DbDataArray();
			DbDataArray itFormTypeObjFLD = new DbDataArray();
			SvCore.getLinkType("LINK_SUPPORT_TYPE_WITH_APP_TYPE",
					SvReader.getTypeIdByName("SUPPORT_TYPE", null), SvReader
							.getTypeIdByName("APPLICATION_TYPE", null));
			SvCore.getLinkType("FORM_TYPE_PARENT", 63L,
					SvReader.getTypeIdByName("SUPPORT_TYPE", null));

			DbDataObject dbtApplicationType = dbu.getObjectById(SvReader
					.getTypeIdByName("APPLICATION_TYPE", null), 50L, null);
			DbDataObject dbtSuppType = dbu.getObjectById(SvReader
					.getTypeIdByName("SUPPORT_TYPE", null), 50L, null);
			DbDataObject dbtFormType = dbu.getObjectById(63L, 50L, null);

			itAppTypeObjFLD = dbu.getFields(dbtApplicationType.getObject_id());
			itSuppTypeObjFLD = dbu.getFields(dbtSuppType.getObject_id());
			itFormTypeObjFLD = dbu.getFields(dbtFormType.getObject_id());

			DbDataObject appObj = dbu.getObjectById(application_id, SvReader.getTypeIdByName("APPLICATION"), null);

			// The forms come from AdmControl's list for the application's administrative
			// completeness.
			DbDataArray ret = AdmControl.getListOfYNdocsForAdmCompleteness(appObj, dbu);

			if (ret.getItems().size() > 0) {

				DbDataArray repoFields = dbu.getRepoDbtFields();
				repoFields.rebuildIndex("FIELD_NAME");

				DbDataArray formTableFields = dbu.getObjectsByParentId(65L, 3L, null,
						0, 0);

				DbDataArray formFields = null;

				DbDataObject application = dbu.getObjectById(application_id,
						SvReader.getTypeIdByName("APPLICATION", null), null);

				String status = application.getStatus();

				DbDataArray finalSortedList = new DbDataArray();
				String gridTitle = "";

				for (DbDataObject dbTmpForm : ret.getItems()) {
					// Only forms of the clicked category make the grid; formObject ends as the last
					// of them.
					if (!bttClicked.equals(dbTmpForm.getVal("FORM_CATEGORY")))
						continue;
					formObject = dbTmpForm;
					if (formObject.getVal("FORM_CATEGORY").equals("1")) {
						if (formObject != null && formObject.getObject_id() != 0L) {
							// get all fields linked to the form type
							formFields = dbu.getObjectsByLinkedId(formObject.getObject_id(),
									63L, "FORM_FIELD_LINK",
									64L, false, null, 0, 0);
						}
					}

					// Button 2 collects the form type's label, VALUE and FIRST_CHECK once each.
					if (bttClicked.equals("2") && formObject.getVal("FORM_CATEGORY").equals("2")) {
						for (DbDataObject ft : itFormTypeObjFLD.getItems()) {
							if (ft.getVal("FIELD_NAME").equals("LABEL_CODE")) {
								if (finFields.getItemByIdx("LABEL_CODE", ft.getParent_id()) == null) {
									finFields.addDataItem(ft);
									finFields.rebuildIndex("FIELD_NAME");
								}
							}
						}

						for (DbDataObject dbtmp : formTableFields.getItems()) {

							String fldName = (String) dbtmp.getVal("FIELD_NAME");
							if (fldName.equals("VALUE")) {
								if (finFields.getItemByIdx("VALUE") == null)
									finFields.addDataItem(dbtmp);
							}

							if (fldName.equals("FIRST_CHECK")) {
								if (finFields.getItemByIdx("FIRST_CHECK") == null)
									finFields.addDataItem(dbtmp);
							}
						}

					}

					// Button 1 collects the label, VALUE and the fields linked to the category 1
					// form.
					if (bttClicked.equals("1") && formObject.getVal("FORM_CATEGORY").equals("1")) {
						for (DbDataObject ft : itFormTypeObjFLD.getItems()) {
							if (ft.getVal("FIELD_NAME").equals("LABEL_CODE")) {
								finFields.addDataItem(ft);
							}
						}

						for (DbDataObject dbtmp : formTableFields.getItems()) {

							String fldName = (String) dbtmp.getVal("FIELD_NAME");
							if (fldName.equals("VALUE")) {
								finFields.addDataItem(dbtmp);
							}
						}

						for (DbDataObject dbtmp : formFields.getItems()) {
							finFields.addDataItem(dbtmp);
						}

					}

					if (bttClicked.equals("1")) {
						gridTitle = I18n.getText((String) formObject.getVal("LABEL_CODE"));
					} else if (bttClicked.equals("2")) {
						gridTitle = "Прилози за мерка";
					}

				}

				// Columns are sorted by SORT_ORDER; no check columns are inserted here.
				if (formObject != null) {
					ArrayList<DbDataObject> tempSorted = finFields.getSortedItems("SORT_ORDER");
					for (DbDataObject dbtemp : tempSorted) {
						finalSortedList.addDataItem(dbtemp);
					}

					retvalString += configJqGrid(gridTitle, (String) formObject.getVal("LABEL_CODE"),
							dbu.getRepoDbtFields(), finalSortedList, pagerId, sessionId, application_id, measure_id,
							applicant_id, user_type, tableId, bttClicked, status, grid_height);

				}

			}

			dbu.dbCommit();
		} catch (SvException e) {
			log4j.error(e);
			try {
				if (dbu != null)
					dbu.dbRollback();
			} catch (SvException e1) {
				retvalString = e1.getFormattedMessage();
				log4j.error(e1.getFormattedMessage());
			}
			return Response.status(401).entity(e.getFormattedMessage()).build();
		} finally {
			if (dbu != null) {
				dbu.release();
			}
			if (svl != null) {
				svl.release();
			}
		}
		return Response.status(200).entity(retvalString).build();
	}

	@SuppressWarnings("unchecked")
	@Path("/moveAppToAdmControl/{session_id}/{application_id}")
	@POST
	@Produces("application/json;charset=utf-8")
	public Response moveAppToAdmControl(@PathParam("application_id") Long application_id,
			@PathParam("session_id") String sessionId) {

		SvReader dbu = null;
		SvWriter svwrite = null;
		String retvalString = "";
		String transitionMessage = "";
		Boolean transitionStatus = true;
		try {
			dbu = new SvReader(sessionId);
			dbu.setAutoCommit(false);
			svwrite = new SvWriter(dbu);

			// load the application to check its status and archive number
			DbDataObject dboApp = dbu.getObjectById(application_id,
					SvReader.getTypeIdByName("APPLICATION", null), null);

			Boolean shouldApproveTransitionToAdm = true;
			String labelToReturn = "";

			// The move is allowed from SUBMITTED or CORR_DCL with a non-blank ARCH_NO. When both
			// checks fail, the archive number message is returned because it is set last.
			if (!(dboApp.getStatus().equals("SUBMITTED")
					|| dboApp.getStatus().equals("CORR_DCL"))) {
				shouldApproveTransitionToAdm = false;
				labelToReturn = "moveToAdm_info.appIsNotInStatusSubmitted";
			}

			if (dboApp.getVal("ARCH_NO") == null
					|| dboApp.getVal("ARCH_NO").toString().trim().length() == 0) {
				shouldApproveTransitionToAdm = false;
				labelToReturn = "moveToAdm_info.appArchiveNoIsEmpty";
			}

			if (shouldApproveTransitionToAdm) {
				// the application switches to the new status ADM_CTRL here
				dboApp.setStatus("ADM_CTRL");

				// The status is set directly and saved, not moved through SvWorkflow.
				svwrite.saveObject(dboApp);

				svwrite.dbCommit();
				transitionMessage = I18n.getText("moveToAdm_info.appMovedtToAdm_success");
			}

			else {
				if (labelToReturn != "") {
					transitionMessage = I18n.getText(labelToReturn);
				} else {
					transitionMessage = I18n.getText("moveToAdm_info.appMovedtToAdm_fail");
				}
			}
			transitionStatus = shouldApproveTransitionToAdm;
		} catch (SvException e) {
			log4j.error(e.getFormattedMessage());

			try {
				if (dbu != null)
					dbu.dbRollback();
			} catch (SvException e1) {
				retvalString = e1.getFormattedMessage();
				transitionMessage = retvalString;
			}
			transitionMessage = e.getFormattedMessage();

		} finally {
			if (dbu != null) {
				dbu.release();
			}
			if (svwrite != null) {
				svwrite.release();
			}

		}
		// The body is the translated message or error text, with status 200 in every case.
		return Response.status(200).entity(transitionMessage).build();
	}

	@SuppressWarnings("unchecked")
	@Path("/getSubMeasure/{sessionId}/{measure_obj}")
	@GET
	@Produces("text/html;charset=utf-8")
	public Response getSubMeasure(@PathParam("sessionId") String sessionId,
			@PathParam("measure_obj") Long measure_obj) {

		String listSubmeasure = "";
		SvReader svr = null;

		try {

			svr = new SvReader(sessionId);

			// The first PAYMENT_MEASURE_TYPE under parent 0 is added to the measure's own
			// sub-measures and sorted in with them by PAYMENT_MEAS_TYPE_ORDER.
			DbDataArray submeasurefirsval = svr.getObjectsByParentId(0l,
					SvReader.getTypeIdByName("PAYMENT_MEASURE_TYPE"), null, null, null);
			DbDataArray submeasure = svr.getObjectsByParentId(measure_obj,
					SvReader.getTypeIdByName("PAYMENT_MEASURE_TYPE"), null, null, null);

			if (submeasurefirsval.getItems().size() > 0) {
				submeasure.addDataItem(submeasurefirsval.getItems().get(0));
			}

			ArrayList<DbDataObject> sortedSubmeasure = submeasure.getSortedItems("PAYMENT_MEAS_TYPE_ORDER");

			if (submeasure.getItems().size() > 0) {
				for (DbDataObject submeasure_val : sortedSubmeasure) {
					listSubmeasure += "<option value=" + submeasure_val.getObject_id() + ">" + I18n.getText(submeasure_val.getVal("LABEL_CODE").toString()) + "</option>\n";
				}
			}

			else {
				// 204 is returned only when both lists are empty.
				return Response.status(204).entity("list is empty").build();
			}
		} catch (SvException e) {
			log4j.error(e);
			return Response.status(401).entity(e.getFormattedMessage()).build();
		} finally {
			if (svr != null) {
				svr.release();
			}
		}

		return Response.status(200).entity(listSubmeasure).build();
	}


	@SuppressWarnings("unchecked")
	@Path("/getOrgUnit/{sessionId}/{applicantObjId}")
	@GET
	@Produces("text/plain")
	public Response getOrgUnit(@PathParam("sessionId") String sessionId,
			@PathParam("applicantObjId") Long applicantObjId) {

		SvReader svr = null;
		String orgUnitName = "";
		try {
			svr = new SvReader(sessionId);

			// link type between the org unit and the farmer
			DbDataObject linKType = SvCore.getLinkType("POA",
					62L,
					SvReader.getTypeIdByName("FARMER"));

			// get the orgUnit
			DbDataArray orgUnitForApp = svr.getObjectsByLinkedId(applicantObjId,
					SvReader.getTypeIdByName("FARMER"),
					linKType, 62L, true, null, 0, 0, "VALID");

			// Returns the NAME of the first VALID unit of type 62 linked to the farmer through
			// POA, or an empty text.
			if (orgUnitForApp.getItems().size() > 0 && orgUnitForApp.getItems().get(0).getVal("NAME") != null) {
				orgUnitName = orgUnitForApp.getItems().get(0).getVal("NAME").toString();
			}
		} catch (SvException e) {
			e.printStackTrace();
			return Response.status(401).entity(e.getFormattedMessage()).type("text/plain").build();
		} finally {
			if (svr != null) {
				svr.release();
			}
		}

		return Response.status(200).entity(orgUnitName).type("text/plain").build();
	}

	@SuppressWarnings({ "null", "unchecked" })
	@Path("/getSumMeasureDataCultureByAppId/{sessionId}/{applicant_id}/{measure_id}/{application_id}")
	@GET
	@Produces("application/json")
	public Response getSumMeasureDataCultureByAppId(@PathParam("applicant_id") Long applicant_id,
			@PathParam("measure_id") Long measure_id, @PathParam("application_id") Long application_id,
			@PathParam("sessionId") String sessionId, @Context HttpServletRequest httpRequest) {
		SvReader db = null;
		String tableTag = "";
		try {
			db = new SvReader(sessionId);
			DbDataArray finalList = new DbDataArray();
			// Claims are read as of now, as in the administrative control view.
			DbDataArray ret = getMeasureDataDb(application_id, applicant_id, measure_id, finalList, sessionId, db,
					true);

			// Distinct land use code labels, in order of first appearance.
			ArrayList<String> appliedCultures = new ArrayList<String>();
			for (DbDataObject dbo : ret.getItems()) {
				if (dbo.getVal("TBL2_LABEL_CODE") != null) {
					if (!appliedCultures.contains(dbo.getVal("TBL2_LABEL_CODE").toString())) {
						appliedCultures.add(dbo.getVal("TBL2_LABEL_CODE").toString());
					}
				}
			}

			Iterator<String> allLND = appliedCultures.iterator();
			while (allLND.hasNext()) {
				String lnd = allLND.next();
				Long sumArea = 0L;
				Long sumAdmArea = 0L;
				String nameCulture = "";

				for (DbDataObject dbo : ret.getItems()) {

					// Sums TBL1_AREA and LNK3_ADM per label, counting missing values as 0. A plan
					// that appears in several rows is counted once per row.
					if (dbo.getVal("TBL2_LABEL_CODE") != null && dbo.getVal("TBL2_LABEL_CODE").toString().equals(lnd)) {
						sumArea += dbo.getVal("TBL1_AREA") != null ? Long.valueOf(dbo.getVal("TBL1_AREA").toString())
								: 0L;

						sumAdmArea += dbo.getVal("LNK3_ADM") != null ? Long.valueOf(dbo.getVal("LNK3_ADM").toString())
								: 0L;
					}

				}

				// Example: land_use_code.X is looked up as mk.label.landuseX.
				nameCulture = I18n.getText(lnd.replace("land_use_code.", "mk.label.landuse"));

				tableTag += "<tr><td>" + nameCulture + "</td><td>" + sumArea.toString() + "</td><td>" + sumAdmArea
						+ "</td></tr>";
			}

		} catch (SvException e) {
			return Response.status(500).entity(e.getFormattedMessage()).build();
		} finally {
			if (db != null) {
				db.release();
			}
		}
		return Response.status(200).entity(tableTag).build();
	}

	@SuppressWarnings({ "null", "unchecked" })
	@Path("/moveAppToCorrDcl/{session_id}/{application_id}")
	@GET
	@Produces("application/json;charset=utf-8")
	public Response moveAppToCorrDcl(@PathParam("application_id") Long application_id,
			@PathParam("session_id") String sessionId) {

		SvReader svr = null;
		SvWriter svwrite = null;
		String retvalString = "";
		String transitionMessage = "";
		Boolean transitionStatus = true;
		try {
			svr = new SvReader(sessionId);
			svr.setAutoCommit(false);
			svwrite = new SvWriter(svr);

			// load the application to check its status
			DbDataObject dboApp = svr.getObjectById(application_id,
					SvReader.getTypeIdByName("APPLICATION", null), null);

			Boolean shouldApproveTransition = true;
			String labelToReturn = "";

			// Only an application in ADM_CTRL may move to CORR_DCL.
			if (!(dboApp.getStatus().equals("ADM_CTRL"))) {
				shouldApproveTransition = false;
				labelToReturn = "moveToAdm_info.appIsNotInStatusAdmCtrl";
			}

			if (shouldApproveTransition) {

				dboApp.setStatus("CORR_DCL");

				svwrite.saveObject(dboApp, false);

				svwrite.dbCommit();
				transitionMessage = I18n.getText("moveToAdm_info.appMovedInCorrDcl"); // success
			}

			else {
				if (labelToReturn != "") {
					transitionMessage = I18n.getText(labelToReturn);
				} else {
					transitionMessage = I18n.getText("moveToAdm_info.appMovedInCorrDcl_fail"); // failure
				}
			}
			transitionStatus = shouldApproveTransition;
		} catch (SvException e) {
			log4j.error(e.getFormattedMessage());

			try {
				if (svr != null)
					svr.dbRollback();
			} catch (SvException e1) {
				retvalString = e1.getFormattedMessage();
				transitionMessage = retvalString;

			}
			transitionMessage = e.getFormattedMessage();
		} finally {
			if (svr != null) {
				svr.release();
			}
			if (svwrite != null) {
				svwrite.release();
			}

		}
		// The body is the translated message or error text, with status 200.
		return Response.status(200).entity(transitionMessage).build();

	}

}
