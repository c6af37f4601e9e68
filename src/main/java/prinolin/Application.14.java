package prinolin;

import com.google.gson.Gson;
import com.prtech.svarog.I18n;
import com.prtech.svarog.RuleEngine;
import com.prtech.svarog.SvConf;
import com.prtech.svarog.SvCore;
import com.prtech.svarog.SvException;
import com.prtech.svarog.SvLink;
import com.prtech.svarog.SvReader;
import com.prtech.svarog.SvSequence;
import com.prtech.svarog.SvWorkflow;
import com.prtech.svarog.SvWriter;
import com.prtech.svarog_common.DbDataArray;
import com.prtech.svarog_common.DbDataObject;
import com.prtech.svarog_common.DbSearchCriterion;
import com.prtech.svarog_common.DbSearchCriterion.DbCompareOperand;
import com.prtech.svarog_common.DbSearchExpression;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

// This file shows part of the Application class: the application submission and
// amendment endpoints, the emptiness and validity check, and the JSON result builder.
// Members used here but declared in other parts:
//   public static Long searchForObjId(long objToSearch, String columnToSearch, String valueToSearch, SvReader dbu)
//   public JSONObject generateJSON(Boolean TransitionStatus, String TransitionMessage, String labelRule, Boolean ruleExecutionStatus, Long errCodeMove, SvReader dbu)
//   public static Boolean checkIfApplicationCanBeAmmended(Long farmerId, SvReader dbu) throws SvException
//   public static DateTime findFirstDateOfSubmission(Long farmerId, SvReader dbu) throws SvException
@Path("/application")
public class Application {
	static final Logger log4j = LogManager.getLogger( Application.class.getName() );
	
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
		// Only claims with a positive DCL count as measures.
		DbSearchCriterion dbHasValue = new DbSearchCriterion("DCL", DbCompareOperand.GREATER, 0);
		DbSearchExpression dbs = new DbSearchExpression();
		dbs.addDbSearchItem(dbParent);
		dbs.addDbSearchItem(dbHasValue);
		DbDataArray object = db.getObjects(dbs, SvReader.getTypeIdByName("SUPPORT_CLAIM"), null, 0, 0);
		DbSearchCriterion formCat = new DbSearchCriterion("form_category", DbCompareOperand.EQUAL, "1");
		DbSearchExpression formTypesDbs = new DbSearchExpression();
		formTypesDbs.addDbSearchItem(formCat);
		
		DbDataArray formTypes = db.getObjects(formTypesDbs, 63L, null, 0, 0);
		
		ArrayList<Long> basicInfoFormId=new ArrayList<>();
		ArrayList<Long> formTypeIds=new ArrayList<>();
		// Now remove the basic info form from the list of form type ids
		for (DbDataObject dbo:formTypes.getItems()) {
			// Form types without a label_code go into neither list, so their forms count neither
			// as documents nor as basic info.
			if (dbo.getVal("label_code")!=null) {
				if (!dbo.getVal("label_code").equals("mk.BasicDataFarmerDoc"))
					formTypeIds.add(dbo.getObject_id());
				else
					basicInfoFormId.add(dbo.getObject_id());
			}
		}		
	
		DbSearchCriterion formValue = new DbSearchCriterion("value", DbCompareOperand.GREATER, 0);		
		
		// Only forms whose value is greater than 0 count as documents.
		DbDataArray forms = db.getFormsByParentId(application_id, formTypeIds, formValue, null, true);

	
		if (object != null && object.getItems().size() > 0) {
			hasMeasure = true;
		}
		if (forms != null && forms.getItems().size() > 0) {
			hasDocs = true;
		}
		
		// Basic data is checked only when the application has a measure or a document. A null
		// return means the application passed every check.
		if (!hasMeasure && !(hasDocs)) {
			
			errorMessage = I18n.getText("application.is_empty_error");
			
		}
		else{

			
			DbDataArray basicForms = db.getFormsByParentId(application_id, basicInfoFormId, formValue, null, true);
			boolean hasOnePhone=false;
			if (basicForms !=null && basicForms.getItems().size()>0){
				// Only the first basic-info form found is inspected.
				DbDataObject baseForm=(DbDataObject) basicForms.getItems().get(0);
				for (Map.Entry<String, Object> fld :baseForm.getValues()){
					// Only fields whose upper-cased key starts with MK.FF are checked. The
					// comparisons below are case-sensitive against upper-case keys.
					if (!fld.getKey().toUpperCase().startsWith("MK.FF"))
						continue;
					if (fld.getKey().equals("MK.FF.BASICDATAFARMER.BANKACC")){
						// The bank account must be exactly 15 characters long; a null value or any
						// other length fails.
						if (fld.getValue() == null || fld.getValue().toString().length()!=15){
							//we need to check if BBAN is properly provided
							
							errorMessage = I18n.getText("application.missing_bank_acc");

						}
					}
					else if (fld.getKey().equals("MK.FF.BASICDATAFARMER.MOBILEPHONE")||fld.getKey().equals("MK.FF.BASICDATAFARMER.PHONE")){
						// One phone longer than two characters, either mobile or landline, is
						// enough.
						if ((fld.getValue()!=null) && (fld.getValue().toString().length()>2)){
							//we need to check if phone is properly provided
							hasOnePhone=true;
						}
						
					}
					else if (fld.getKey().equals("MK.FF.BASICDATAFARMER.BANKNAME")){
						//we need to check if Bank name is properly provided
						if (fld.getValue() == null || fld.getValue().toString().length()<1){
							// An empty bank name reuses the bank account message. A name of one or
							// two characters gets its own message instead.
							errorMessage = I18n.getText("application.missing_bank_acc");
						}
						else if (fld.getValue().toString().length()<3){
							errorMessage = I18n.getText("application.missing_basic_info_wrong");
						}
					}
					
					// Stop at the first error so later fields cannot overwrite its message.
					if (errorMessage!=null)
						break;						
				}
				
				// This check runs after the loop, so when no phone was seen its message replaces
				// any message set inside the loop. Because the loop stops at its first error,
				// phone fields that come after that point are never looked at.
				if (!hasOnePhone){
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
			// Auto-commit is off so the archive number, state move and save are committed together
			// at the commit below, or rolled back together.
			dbu.setAutoCommit(false);
			// check if this application is not blank
			
			String errorMsg = appNotEmpty(application_id, dbu);
			
			if (errorMsg != null) {
				transitionStatus = false;
				transitionMessage = errorMsg;
			}
			DbDataArray listAppTypes = dbu.getObjectsByLinkedId(application_id,
					SvReader.getTypeIdByName("APPLICATION", null), "LINK_APPLICATION_TYPE",
					SvReader.getTypeIdByName("APPLICATION_TYPE", null), false, new DateTime(), new Integer(0),
					new Integer(0));

			DbDataObject dboApp = dbu.getObjectById(application_id,
					SvReader.getTypeIdByName("APPLICATION", null), null);
			
			// The application's parent is the farmer, so its id is passed as the farmer id here
			// and in the two lookups below.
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

							
			DbDataObject apptype = listObject.get(0);
			
			// identify the rule which must now be executed
			params.put("APP_TYPE", apptype);
			params.put("ref_date", new DateTime());
			params.put("firstSubmitDate", firstSubmissionDate);
			DbSearchCriterion searchMe = new DbSearchCriterion("RULE_NAME", DbCompareOperand.EQUAL,
					new String("submitApplication"));
			DbSearchExpression searchExpr = new DbSearchExpression();
			searchExpr.addDbSearchItem(searchMe);

			long[] errcode1 = new long[1];
			RuleEngine engine = new RuleEngine(dbu);
			DbDataArray results = new DbDataArray();

			DbDataArray dbaRule;

			Boolean isSuccess = false;
			Boolean isRulePass=true;

		
			Long errCodeMove = (long) 0;

			// The rule runs only when every earlier check passed. Otherwise dboRule stays null and
			// results stays empty; generateJSON reads the rule only when the status is true, so
			// the null is never dereferenced.
			if (transitionStatus) {
				engine.setAutoCommit(false);
				dbaRule = dbu.getObjects(searchExpr, 67L, null, 0, 0);

				// The first rule named submitApplication is the one executed.
				dboRule = dbaRule.getItems().get(0);

				// execute rule to check all conditions before allowing
				// state change

				isSuccess = engine.execute(dboRule.getObject_id(), results, dboApp, params);
				
				if (isSuccess) {
					listObjectRes = results.getItems();
					// A result starting with WRN blocks submission just as NOK does.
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
						
						
						
						SvReader reader=dbu;
						
						DbDataObject dboTempFarmer=dbu.getObjectById(parent_id, SvReader.getDbt(SvReader.getTypeIdByName("FARMER")).getObject_id(), new DateTime());
						DbDataObject dbl = SvCore.getLinkType("POA", 62L, dboTempFarmer.getObject_type());
						DbDataArray ous = dbu.getObjectsByLinkedId(dboTempFarmer.getObject_id(),
								dboTempFarmer.getObject_type(), dbl, 62L, true, null, 0, 0,"VALID");
	
						
						// The registration office id is the EXTERNAL_ID of the first valid object
						// linked to the farmer by POA.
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
						// rolled back, nothing is saved, and the application keeps its current
						// state.
						if ((regOfficeId!=null)&&(year!=null)){
			
							// The sequence is named per year and office, so each pair is numbered
							// on its own.
							seqName=year+"-"+regOfficeId+"-";
							SvSequence svs = new SvSequence(sessionId);
							Long seqId = svs.getSeqNextVal(seqName);
							if (seqId.compareTo((long) 0)>0){
								// %07d pads to seven digits. For example, year "2016", office "16"
								// and sequence 123 give "2016-16-0000123"; values with more than
								// seven digits are printed in full.
								String archno = seqName + (String.format("%07d", seqId));
								dboApp.setVal("ARCH_NO", archno);
									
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

						}
						// The commit also runs after a rollback; by then nothing is left to
						// commit.
						dbu.dbCommit();					
						
										
					}
				}
						
			}
			jso = generateJSON(transitionStatus, transitionMessage, dboRule, results, isSuccess,
					isRulePass, errCodeMove,dbu);
			Gson gson = new Gson();
			retvalString = gson.toJson(jso);
						
		} catch (SvException e) {
			log4j.error(e);
			// Only SvException becomes a 401 carrying its formatted message. Other exceptions
			// propagate.
			return Response.status(401).entity(e.getFormattedMessage()).build();
			
		} finally {
			// Helpers are released in the reverse order of their creation.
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
			long errorCode[] = new long[1];
			
			Long errCodeMove = (long) 0;
			// find application
			DbDataObject applicationObj = dbu.getObjectById(application_id, SvReader.getTypeIdByName("APPLICATION"),
					null);
			if (applicationObj == null) {
				jso = generateJSON(false,"Неуспешно дополнување на барањето", I18n.getText("ammend.general_error"), false, errCodeMove, dbu);
				Gson gson = new Gson();
				retvalString = gson.toJson(jso);
				return Response.status(200).entity(retvalString).build();
				
			}
			// CHANGED marks an application that has already been amended, so it can be amended
			// only once.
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
			// The clone becomes the new working application; the original is kept and linked to it
			// below.
			newlyClonedApp = svw.cloneObject(applicationObj, true, true);
			
			errCodeMove = 0L;
			if (newlyClonedApp != null) {
				
				// Moving the original to CHANGED is what makes a second amend attempt stop at the
				// check above.
				svwork.moveObject(applicationObj, "CHANGED");
			}
			// The clone drops its id, archive number and submit date, so submitting it later
			// generates a new archive number.
			newlyClonedApp.setVal("APP_ID", null);
			newlyClonedApp.setVal("ARCH_NO", "");
			newlyClonedApp.setVal("SUBMIT_DATE", null);
			svw.saveObject(newlyClonedApp);

			// INPROGRESS lets submitApplication accept the clone; applications in SUBMITTED or
			// ADM_CTRL are rejected there.
			svwork.moveObject(newlyClonedApp, "INPROGRESS");
			
			
			// link new app with application type
			DbDataObject linkAppWithAppType=SvCore.getLinkType("LINK_APPLICATION_TYPE", SvReader.getTypeIdByName("APPLICATION"), SvReader.getTypeIdByName("APPLICATION_TYPE"));
			// The application type is found by its DESCRIPTION value. The links are made only when
			// it is found.
			Long appTypeId = searchForObjId(SvReader.getTypeIdByName("APPLICATION_TYPE"), "DESCRIPTION", "Единствено барање 2016", dbu);
			if (appTypeId!=null){
				svl.linkObjects(newlyClonedApp.getObject_id(),appTypeId, linkAppWithAppType.getObject_id(), "APPLICATION AMMEND");
			}
			
			//link new app with old one
			DbDataObject linkNewAppWithOldOne=SvCore.getLinkType("LINK NEW APPLICATION WITH OLD ONE", SvReader.getTypeIdByName("APPLICATION"), SvReader.getTypeIdByName("APPLICATION"));
			if (appTypeId!=null){
				svl.linkObjects(newlyClonedApp.getObject_id(),applicationObj.getObject_id(), linkNewAppWithOldOne.getObject_id(), "Link between ammend and ammended");
			}


			
			// This single commit covers the clone, both state moves and the links. On SvException
			// everything is rolled back instead.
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
			// The original exception message replaces any rollback message. The response is still
			// 200.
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
		
		if (TransitionStatus) {
			// check error
			if (errCodeMove == -1017) {
				TransitionStatus = false;
				TransitionMessage = "Немате привилегија да го извршите барано дејствие ";

			}
			if ((errCodeMove == -1000) || (!ruleStatus)) {
				TransitionStatus = false;
				TransitionMessage = "Настана грешка при поднесување. Ве молиме контактирајте го администраторот. ";
			}
			// The rule ran, but at least one action returned WRN or NOK.
			if (ruleStatus && !ruleExecutionStatus) {
				TransitionStatus = false;
				TransitionMessage = "Неуспешно извршување на проверки за поднесување ";
			}
			// /error message


			String actionMessage;
			ArrayList<DbDataObject> listObject;
			listObject = results.getItems();
			for (DbDataObject dbo : listObject) {
				Long action_id = (Long) dbo.getVal("action_id");
				long[] errcode = new long[1];
				
				Boolean currActionStatus = true;;
				DbDataObject typeAction = dbu.getObjectById(action_id, 68L, new DateTime());
				String labelAction = (String) typeAction.getVal("action_label");
				String typeActionDesc = I18n.getText(SvConf.getDefaultLocale(), labelAction);
				actionMessage = (String) dbo.getVal("result");
				String currActionStatusString = "";
				String resultMessage = "";
				// Results with a null text add no entry to the action list.
				if (actionMessage != null) {
					// The status prefix is read only when the text is longer than 3 characters, so
					// a bare "NOK" counts as passed.
					if ((actionMessage.length() > 3)) {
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
					// The first four characters are dropped; for example, "NOK Missing parcel"
					// becomes "Missing parcel". Shorter texts fall back to the transition message.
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

			// Success replaces any earlier message only when the move code is 0, the rule ran, and
			// no action returned WRN or NOK.
			if ((errCodeMove == (long) 0) && (ruleStatus) && (actionStatus)) {
				TransitionStatus = true;
				TransitionMessage = "  Поднесувањето беше успешно ";
			}

			// translate the rule label
			String labelRuleCode = (String) ruleExecuted.getVal("rule_label");
			String labelRule = I18n.getText(SvConf.getDefaultLocale(), labelRuleCode);

			label.put("RuleLabel", labelRule);

			label.put("RuleStatus", ruleExecutionStatus);

		} else {
			// Empty strings keep the same keys present when no rule was executed.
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
}
