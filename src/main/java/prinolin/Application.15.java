package prinolin;
import com.prtech.svarog.I18n;
import com.prtech.svarog.SvCore;
import com.prtech.svarog.SvException;
import com.prtech.svarog.SvLink;
import com.prtech.svarog.SvReader;
import com.prtech.svarog.SvWriter;
import com.prtech.svarog_common.DbDataArray;
import com.prtech.svarog_common.DbDataObject;
import com.prtech.svarog_common.DbSearchCriterion;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * REST endpoints and helpers for the application workflow: submission dates, status
 * transitions between administrative control and correction, and the grid and summary
 * markup for measures.
 */
@Path("/application")
public class Application {

	static final Logger log4j = LogManager.getLogger(Application.class.getName());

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

	public static DateTime findFirstDateOfSubmission(Long farmerId, SvReader dbu) throws SvException {
		long[] errorCode = new long[1];
		// get all applications of the farmer
		DbDataArray applicationsForFarmer = dbu.getObjectsByParentId(farmerId, SvReader
				.getTypeIdByName("APPLICATION"), null, null, null);

		List<DateTime> arrDatesSubmission = new ArrayList<DateTime>();

		DateTime currDate;
		DateTime firstSubmittedDate = null;

		for (DbDataObject tempDbo : applicationsForFarmer.getItems()) {
			String status = tempDbo.getStatus();
			if (status != null && (status.equals("SUBMITTED") || status.equals("CHANGED"))) { // it means the application
																								// was submitted at least
																								// once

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
			Collections.sort(arrDatesSubmission);

			if (arrDatesSubmission.get(0) != null)
				firstSubmittedDate = arrDatesSubmission.get(0);
		} else {
			firstSubmittedDate = null;
		}

		return firstSubmittedDate;
	}

	public static DateTime findLastDateOfSubmission(Long farmerId, SvReader dbu) throws SvException {
		long[] errorCode = new long[1];
		// get all applications of the farmer
		DbDataArray applicationsForFarmer = dbu.getObjectsByParentId(farmerId, SvReader
				.getTypeIdByName("APPLICATION"), null, null, null);

		List<DateTime> arrDatesSubmission = new ArrayList<DateTime>();

		DateTime currDate;
		DateTime lastSubmittedDate = null;

		for (DbDataObject tempDbo : applicationsForFarmer.getItems()) {
			String status = tempDbo.getStatus();
			if (status != null && (status.equals("SUBMITTED") || status.equals("CHANGED"))) { // it means the application
																								// was submitted at least
																								// once

				currDate = (DateTime) tempDbo.getVal("SUBMIT_DATE");

				if (lastSubmittedDate != null) {
					lastSubmittedDate = currDate;
				}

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
				lastSubmittedDate = arrDatesSubmission.get(arrDatesSubmission.size() - 1); // return max value if there are
																							// multiple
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

		long[] retval = new long[1];
		String[] errM = new String[1];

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

			new DbSearchCriterion("OBJECT_ID", DbSearchCriterion.DbCompareOperand.EQUAL, measure_id);
			itAppTypeObjFLD = dbu.getFields(dbtApplicationType.getObject_id());
			itSuppTypeObjFLD = dbu.getFields(dbtSuppType.getObject_id());
			itFormTypeObjFLD = dbu.getFields(dbtFormType.getObject_id());

			long[] errorCode = new long[1];
			DbDataObject appObj = dbu.getObjectById(application_id, SvReader.getTypeIdByName("APPLICATION"), null);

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
					formObject = dbTmpForm;
					if (formObject.getVal("FORM_CATEGORY").equals("1")) {
						if (formObject != null && formObject.getObject_id() != 0L) {
							// get all fields linked to the form type
							formFields = dbu.getObjectsByLinkedId(formObject.getObject_id(),
									63L, "FORM_FIELD_LINK",
									64L, false, null, 0, 0);
						}
					}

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

				if (bttClicked.equals(formObject.getVal("FORM_CATEGORY"))) {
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
				dbu.dbRollback();
			} catch (SvException e1) {
				retvalString = e1.getFormattedMessage();
				log4j.error(e1.getFormattedMessage());
			}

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
		JSONObject mainObj = new JSONObject();
		String retvalString = "";
		String transitionMessage = "";
		Boolean transitionStatus = true;
		try {
			dbu = new SvReader(sessionId);
			dbu.setAutoCommit(false);
			svwrite = new SvWriter(dbu);

			long[] errCode = new long[1];
			// load the application to check its status and archive number
			DbDataObject dboApp = dbu.getObjectById(application_id,
					SvReader.getTypeIdByName("APPLICATION", null), null);

			Boolean shouldApproveTransitionToAdm = true;
			String labelToReturn = "";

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

			long[] errorCode = new long[1];
			DbDataArray submeasurefirsval = svr.getObjectsByParentId(0l,
					SvReader.getTypeIdByName("PAYMENT_MEASURE_TYPE"), null, null, null);
			DbDataArray submeasure = svr.getObjectsByParentId(measure_obj,
					SvReader.getTypeIdByName("PAYMENT_MEASURE_TYPE"), null, null, null);

			if (submeasurefirsval.getItems().size() > 0) {
				submeasure.addDataItem(submeasurefirsval.getItems().get(0));
			}

			submeasure.getSortedItems("PAYMENT_MEAS_TYPE_ORDER");
			String submeasure_label = "";

			if (submeasure.getItems().size() > 0) {
				for (DbDataObject submeasure_val : submeasure.getItems()) {
					listSubmeasure += "<option value=" + submeasure_val.getObject_id() + ">" + I18n.getText(submeasure_val.getVal("LABEL_CODE").toString()) + "</option>\n";
				}
			}

			else {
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

			if (orgUnitForApp.getItems().size() > 0 && orgUnitForApp.getItems().get(0).getVal("NAME") != null) {
				orgUnitName = orgUnitForApp.getItems().get(0).getVal("NAME").toString();
			}
		} catch (SvException e) {
			e.printStackTrace();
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
		String sumPerCulture = "";
		String tableTag = "";
		try {
			db = new SvReader(sessionId);
			DbDataArray finalList = new DbDataArray();
			DbDataArray ret = getMeasureDataDb(application_id, applicant_id, measure_id, finalList, sessionId, db,
					true);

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
				if (!sumPerCulture.equals("")) {
					sumPerCulture += ";";
				}
				String lnd = allLND.next().toString();
				Long sumArea = 0L;
				Long sumAdmArea = 0L;
				String nameCulture = "";

				for (DbDataObject dbo : ret.getItems()) {

					if (dbo.getVal("TBL2_LABEL_CODE") != null && dbo.getVal("TBL2_LABEL_CODE").toString().equals(lnd)) {
						sumArea += dbo.getVal("TBL0_AREA") != null ? Long.valueOf(dbo.getVal("TBL0_AREA").toString())
								: 0L;

						sumAdmArea += dbo.getVal("LNK3_ADM") != null ? Long.valueOf(dbo.getVal("LNK3_ADM").toString())
								: 0L;
					}

				}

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
		JSONObject mainObj = new JSONObject();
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

			Boolean shouldApproveTransitionToAdm = true;
			String labelToReturn = "";

			if (!(dboApp.getStatus().equals("ADM_CTRL"))) {
				shouldApproveTransitionToAdm = false;
				labelToReturn = "moveToAdm_info.appIsNotInStatusAdmCtrl";
			}

			if (shouldApproveTransitionToAdm) {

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
			transitionStatus = shouldApproveTransitionToAdm;
		} catch (SvException e) {
			log4j.error(e.getFormattedMessage());

			try {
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
		return Response.status(200).entity(transitionMessage).build();

	}

}
