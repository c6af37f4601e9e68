package prinolin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.prtech.svarog.CodeList;
import com.prtech.svarog.SvConf;
import com.prtech.svarog.SvCore;
import com.prtech.svarog.SvException;
import com.prtech.svarog.SvReader;
import com.prtech.svarog_common.DbDataArray;
import com.prtech.svarog_common.DbDataObject;
import com.prtech.svarog_common.DbQueryExpression;
import com.prtech.svarog_common.DbQueryObject;
import com.prtech.svarog_common.DbSearch;
import com.prtech.svarog_common.DbSearchCriterion;
import com.prtech.svarog_common.DbSearchExpression;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import org.joda.time.DateTime;

@Path("/application")
public class Application {
    DbDataArray getFields(List<DbDataArray> listdba){
    	DbDataArray retArray=new DbDataArray();
    	
		return retArray;
    }

    /**
     * Reduces each object to the fixed upper-case keys in needed, in the order they were put. It
     * also copies the TBL1_ object id, parent id, type, status and user columns into the object's
     * own header fields. The casts require Long for ids and type and String for status; any other
     * type throws ClassCastException.
     */
    private static DbDataArray removeUnneededVals(DbDataArray dba, String prefix, Integer index){
    	LinkedHashMap <String,Object>needed=new LinkedHashMap<String,Object>();
    	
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
    		Set<Map.Entry<String, Object>>currVal=curr.getValues();
    		for(Map.Entry<String, Object> currEn:currVal){
    			String key=currEn.getKey();
    			// Value keys are compared in upper case, which is why every name above is
    			// upper-cased.
    			if(needed.containsKey(key)){
    				needed.replace(key, currEn.getValue());
    			}
    			if(key.equals("tbl1_object_id".toUpperCase())){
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
     * Returns a copy made through a JSON round trip, so the items of the input array keep their
     * names. Each FIELD_NAME becomes the upper-case prefix, the index and an underscore before the
     * old name. For example, prefix "lnk", index 3 and "DCL" give "LNK3_DCL", which matches the
     * key kept by removeUnneededVals.
     */
    private static DbDataArray prefixFields(DbDataArray dba, String prefix, Integer index){
    	DbDataArray ret=new DbDataArray();
		JsonObject jSobj2=dba.toJson();
		ret.fromJson(jSobj2);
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
			
			int vRowLimit = 0;
			int vOffset = 0;
			JsonObject jsObj = null;
			long[] retval = new long[1];
			String retvalStringF = "";
			JsonObject exParams = new JsonObject();
			exParams.addProperty("dt_dateformat", SvConf.getDefaultDateFormat());
			exParams.addProperty("dt_timeformat", SvConf.getDefaultTimeFormat());
			DbDataArray finalList=new DbDataArray();
			DbDataArray ret=Application.getAnimalMeasureDataDb( application_id,  applicant_id,  measure_id, finalList,  sessionId, db);
			// retval is never written after creation, so this only tests whether rows came back.
			// With no rows, the response is 200 with an empty body.
			if (retval[0] == 0L && ret != null) {
				ret=removeUnneededValsAnimal(ret,"tbl", 5);
				CodeList cl = new CodeList(db);
				DbDataObject dbt=SvReader.getDbt(SvReader.getTypeIdByName("ANIMAL"));
				jsObj = finalList.getMembersJson().getTabularJson("", ret, SvReader.getFields(dbt.getObject_id()), SvReader.getFields(SvReader.getTypeIdByName("ANIMAL")), exParams, cl);
				Gson gson = new GsonBuilder().setPrettyPrinting().create();

				retvalString = gson.toJson(jsObj);
			}
		} catch (SvException e) {
			// Any SvException from the session or the reads is answered with 401 and its message.
			// The reader is released in the finally block on both paths.
			return Response.status(401).entity(e.getMessage()).build();
		} finally {
			if (db != null) {
				db.release();
			}
		}
		return Response.status(200).entity(retvalString).build();
	}
	
	
	
	/**
	 * Reads the farmer, their animals, the animal types linked to the measure, the support type
	 * and the application's support claims, all as of the reference date. Claims are matched when
	 * the reference date lies between their insert and delete dates, both ends included.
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

		
		// The reference date falls back in steps. REFERENCE_DATE is used when set, otherwise
		// SUBMIT_DATE, otherwise the time of the call. The submit date itself falls back to the
		// time of the call.
		DateTime referenceDate=null;
		DateTime referenceDateSubmit=null;
		
			Long applicant_id = applicantId;
			Long measure_id = measureId;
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

			DbSearch dbSFarmerRepo = new DbSearchCriterion("PARENT_ID", DbSearchCriterion.DbCompareOperand.EQUAL,
					applicant_id);
			DbSearch dbSSupport_type = new DbSearchCriterion("OBJECT_ID", DbSearchCriterion.DbCompareOperand.EQUAL, measure_id);
			DbSearchExpression dbSCode = new DbSearchExpression();
			String freeQuery = " tbl1.crop_code IN (SELECT land_use_code  FROM svarog.land_use_code tbl2     INNER JOIN svarog.new_repo rep2 ON rep2.meta_pkid = tbl2.pkid     INNER JOIN svarog.new_repo_link lnk1       ON rep2.object_id = lnk1.link_obj_id_2 AND lnk1.link_type_id = ?      INNER JOIN svarog.new_repo rep3 ON lnk1.link_obj_id_1 = rep3.object_id     INNER JOIN svarog.support_type tbl3 ON rep3.meta_pkid = tbl3.pkid WHERE rep3.object_id = ?) ";
					
			// The two placeholders in freeQuery take the link type id first and the measure id
			// second, both as strings.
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

			DbSearch dbSFarmer = new DbSearchCriterion("OBJECT_ID", DbSearchCriterion.DbCompareOperand.EQUAL, applicant_id);

			DbQueryObject itFarmer = new DbQueryObject(repoDbt, itFARMERrepoFLD, dbtFarmer, itFARMERobjFLD, dbSFarmer,
					DbQueryObject.DbJoinType.INNER, dblAnimalFarmer, DbQueryObject.LinkType.DBLINK_REVERSE, null, referenceDate);

			// animals are joined to their type by race subcode and type code
			DbQueryObject itAnimal = new DbQueryObject(repoDbt, itANIMALrepoFLD, dbtAnimal, itANIMALobjFLD, null,
					DbQueryObject.DbJoinType.INNER, null, DbQueryObject.LinkType.CUSTOM, null, referenceDate);
			itAnimal.addCustomJoinLeft("animal_race_code");
			itAnimal.addCustomJoinRight("subcode");
			itAnimal.addCustomJoinLeft("animal_type");
			itAnimal.addCustomJoinRight("code");

			DbQueryObject itAnimalCode = new DbQueryObject(repoDbt, itANIMAL_RACErepoFLD, dbtAnimalType,
					itANIMAL_RACEobjFLD, null, DbQueryObject.DbJoinType.INNER, dblMeasureRace,
					DbQueryObject.LinkType.DBLINK_REVERSE, null, referenceDate);

	

			DbQueryObject itSupType = new DbQueryObject(repoDbt, itSUPTYPErepoFLD, dbtSUP_TYPE, itSUPTYPEobjFLD,
					dbSSupport_type, DbQueryObject.DbJoinType.LEFT, null, DbQueryObject.LinkType.CUSTOM_FREETEXT, null);
			
			// tbl1.object_id is compared with an animal id and tbl3.object_id with a support type
			// id. This matches the animal and support type being second and fourth in the addItem
			// order below, so keep that order in step with these aliases.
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

			// These bind to the four placeholders in crLeft in order: the animal link type, the
			// support type link type, the application id compared with the claim's parent_id, then
			// the reference date. Reordering the adds swaps the filters without any error.
			ArrayList<Object> crParams = new ArrayList<Object>();
			crParams.add(lnkTypeSupClaimAnimal.getObject_id());
			crParams.add(lnkTypeSupClaimSuppType.getObject_id());
			crParams.add(appid);
			crParams.add(referenceDate);
			String fieldList=" lnk3.dcl as lnk3_dcl,  lnk3.object_id as lnk3_object_id, lnk3.pkid as lnk3_pkid ";
			// The subquery is aliased lnk3. Both the free-text join on itSupType and the LNK3_*
			// keys kept by removeUnneededVals depend on that alias and on the column names in
			// fieldList.
			DbQueryObject itJoxCrazyLeft = new DbQueryObject(crLeft, null, crParams,fieldList);


			DbQueryExpression q = new DbQueryExpression();

			q.addItem(itFarmer);
			q.addItem(itAnimal);
			q.addItem(itAnimalCode);
	

			q.addItem(itSupType);
			
			q.addItem(itJoxCrazyLeft);

			// Only links with status VALID are followed.
			q.addLinkStatus("VALID");

			
			ret = dbu.getObjects(q, null, null);

			DbDataObject measObjId = dbu.getObjectById(measureId, SvReader.getTypeIdByName("SUPPORT_TYPE"), null);
					
			// Codes are matched as exact strings, so "2.12" does not trigger the "2.2" check. Any
			// other code returns the query rows without a compatibility check.
			if(measObjId.getVal("SUPPORT_CODE").equals("2.2")) {
				ret=AnimalCompatibilityChecks.checkCompForMeasure2_2_2016(ret);
			}
			if(measObjId.getVal("SUPPORT_CODE").equals("2.12")) {
				ret=AnimalCompatibilityChecks.checkCompForMeasure2_12_2016(ret);
			}
			
			// The LNK3_ prefix lines up the support claim field names with the lnk3 subquery alias
			// used in the query.
			itSUPCLrepoFLD = prefixFields(itSUPCLrepoFLD, "rep", 2);
			itSUPCLobjFLD = prefixFields(itSUPCLobjFLD, "lnk", 3);
			finalList=itFARMERrepoFLD;
			finalList.getItems().addAll(itFARMERobjFLD.getItems());
			finalList.getItems().addAll(itANIMALrepoFLD.getItems());
			finalList.getItems().addAll(itANIMALobjFLD.getItems());
			
			finalList.getItems().addAll(itSUPCLrepoFLD.getItems());
			finalList.getItems().addAll(itSUPCLobjFLD.getItems());
			
			return ret;
	
	}

}
