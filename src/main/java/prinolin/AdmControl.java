/*
 * Serves REST endpoints for administrative control of support applications. The endpoints compare
 * declared values with administratively checked values, move a measure's status record, return a
 * measure's status grid, and run an automatic animal check that writes an ADM flag onto claims.
 * saveMeasureStatus feeds several helper checks (base measure approval, the signed-application
 * form, the Y/N forms) into one gate, and it saves the status record only if that gate passes.
 * Each endpoint opens its own SvReader from the session id in the path and releases it in a
 * finally block. The helpers take that reader as an argument, so they run inside the caller's
 * session.
 */
package prinolin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.prtech.svarog.CodeList;
import com.prtech.svarog.I18n;
import com.prtech.svarog.SvConf;
import com.prtech.svarog.SvException;
import com.prtech.svarog.SvReader;
import com.prtech.svarog.SvWriter;
import com.prtech.svarog_common.DbDataArray;
import com.prtech.svarog_common.DbDataObject;
import com.prtech.svarog_common.DbQueryExpression;
import com.prtech.svarog_common.DbQueryObject;
import com.prtech.svarog_common.DbSearchCriterion;
import com.prtech.svarog_common.DbSearchExpression;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.json.JSONException;

/**
 * The class keeps no instance state beyond the static logger, so the instance helper methods
 * depend only on their arguments and the reader they are given.
 */
@Path("/AdmControl")
public class AdmControl {
	/**
	 * The static helpers and the endpoints share this one logger.
	 */
	static final Logger log4j = LogManager
			.getLogger(AdmControl.class.getName());

	/**
	 * A support type id that is null or 0 runs the control over every claim of the application.
	 * Any other id limits the run to claims of that support type. Despite the JSON annotation, the
	 * reply is the helper's "ok;" or "err;" label sent as plain text.
	 */
	@Path("/getSupportTypeStatus/{session_id}/{app_obj_id}/{supp_type_obj_id}")
	@GET
	@Produces("application/json")
	public Response animalAdmControl(
			@PathParam("session_id") String sessionId,
			@PathParam("app_obj_id") Long appObjId,
			@PathParam("supp_type_obj_id") Long suppTypeObjId) {

		String labelToReturn = "";
		if (suppTypeObjId == null || suppTypeObjId == 0)
			labelToReturn = animalAutoAdmControlFull(sessionId, appObjId);
		else
			labelToReturn = animalAutoAdmControlForMeasure(sessionId, appObjId,
					suppTypeObjId);

		// The reply always has HTTP 200. Success or failure of the animal check is carried only by
		// the "ok;" or "err;" prefix of the label.
		return Response.status(200).entity(labelToReturn).type("text/plain")
				.build();
	}

	/**
	 * Validates a requested status change for one payment measure of an application and saves it
	 * only when every check passes. Rejections and success both come back as HTTP 200 with a text
	 * message. An SvException rolls back and returns 401.
	 */
	@Path("/saveMeasureStatus/{session_id}/{pkid}/{object_id}/{aplication_Id}/"
			+ "{payment_measure_obj_id}/{supp_type_obj_id}/{status}/{freetext_control}")
	@GET
	public Response saveMeasureStatus(@Context HttpServletRequest httpRequest,
			@PathParam("session_id") String sessionId,
			@PathParam("pkid") Long pkid,
			@PathParam("object_id") Long object_id,
			@PathParam("aplication_Id") Long aplication_Id,
			@PathParam("payment_measure_obj_id") Long payment_measure_obj_id,
			@PathParam("supp_type_obj_id") Long supp_type_obj_id,
			@PathParam("status") String status,
			@PathParam("freetext_control") String freetext_control)
			throws JSONException {
		SvReader db = null;
		String returnMsg = "";
		SvWriter svw = null;
		DbDataObject formObj = null;

		try {
			db = new SvReader(sessionId);
			// Auto-commit is switched off so that the single status save and the final commit, or
			// the rollback in the catch block, are handled together through db.
			db.dbSetAutoCommit(false);
			svw = new SvWriter(db);
			DbDataObject dboApp = db.getObjectById(aplication_Id,
					SvReader.getTypeIdByName("APPLICATION"), null);
			DbDataArray existingStatuses = db.getObjectsByParentId(
					aplication_Id,
					SvReader.getTypeIdByName("SUPPORT_TYPE_STATUS"), null,
					null, null);

			// Indexing by SUPPORT_TYPE_ID lets getItemByIdx find a measure's status by measure id
			// within this application. checkIfBasicPayMeasureIsAdmApproved relies on this same
			// index, so it must be built before that call.
			existingStatuses.rebuildIndex("SUPPORT_TYPE_ID");
			DbDataObject dboStatus = (DbDataObject) existingStatuses
					.getItemByIdx(payment_measure_obj_id.toString(),
							aplication_Id);

			// The SUPPORT_BASED_ON and LABEL_CODE values of this record pick which data source and
			// which comparison rules are used below. They are read without null checks.
			DbDataObject suppTypeObj = db.getObjectById(supp_type_obj_id,
					SvReader.getTypeIdByName("SUPPORT_TYPE"), null);

			// Check if AUTHORIZED or APPROVED
			Boolean isBaseMeasureApproved = checkIfBasicPayMeasureIsAdmApproved(
					payment_measure_obj_id, aplication_Id, existingStatuses,
					status, db);
			// If the AUTHORIZED or APPROVED is OFF, the operation is not
			// allowed
			if (!isBaseMeasureApproved) {
				// When the current status is APPROVED and the target is something else, the block
				// comes from an approved dependent measure. Otherwise it comes from a base measure
				// that is not approved. The message is only appended here, and processing
				// continues, but isBaseMeasureApproved later keeps allChecks false, so nothing is
				// saved.
				if (dboStatus != null
						&& dboStatus.getStatus().equals("APPROVED")
						&& !status.equals("APPROVED")) {
					returnMsg = returnMsg
							+ "Преместувањето неможе да се направи, бидејќи некоја под мерка е во статус АДМ.ОДОБРЕНА.";
				} else {
					returnMsg = returnMsg
							+ "Преместувањето неможе да се направи, бидејќи основната мерка не е АДМ.ОДОБРЕНА.";
				}
			}

			// When no status exists yet for this measure, a new one is built under the
			// application. It is written only if the final gate passes.
			if (dboStatus == null) {
				// create the object of the support type status

				dboStatus = new DbDataObject();
				dboStatus.setParent_id(aplication_Id);
				dboStatus.setObject_type(SvReader
						.getTypeIdByName("SUPPORT_TYPE_STATUS"));
				dboStatus.setVal("SUPPORT_TYPE_ID", payment_measure_obj_id);
			}
			// The target status and note are applied in memory before validation. If any later
			// check fails, this object is simply dropped.
			dboStatus.setStatus(status);
			dboStatus.setVal("NOTE", freetext_control);

			DbDataObject paymentMeasureObject = db.getObjectById(
					payment_measure_obj_id,
					SvReader.getTypeIdByName("PAYMENT_MEASURE_TYPE"), null);

			// sc_values collects the rows to validate. sc_values_1_16 keeps the form data of the
			// 2016.1.16 type apart until the comparison step swaps it in. finalList is only handed
			// to getMeasureDataDb.
			DbDataArray sc_values = new DbDataArray();
			DbDataArray sc_values_1_16 = new DbDataArray();
			DbDataArray finalList = new DbDataArray();

			// SUPPORT_BASED_ON "1" means claim-based data, which comes from
			// Application.getMeasureDataDb. "3", or the 2016.1.16 label, takes the form-based
			// branch below.
			if (suppTypeObj.getVal("SUPPORT_BASED_ON").equals("1")) {
				sc_values = Application.getMeasureDataDb(aplication_Id,
						dboApp.getParent_id(), supp_type_obj_id, finalList,
						sessionId, db, true);
			}

			if (suppTypeObj.getVal("SUPPORT_BASED_ON").equals("3")
					|| suppTypeObj.getVal("LABEL_CODE").equals(
							"supp_type.2016.1.16")) {
				// For labels starting with supp_type.2016.5, the code finds the first category-"2"
				// type-63 child of the support type whose LABEL_CODE contains the measure code,
				// with "measureDescr" removed and lower-cased. For example, "M1measureDescr" is
				// searched as "m1". The applicant's matching type-65 entry is then added.
				if (suppTypeObj.getVal("LABEL_CODE").toString()
						.startsWith("supp_type.2016.5")) {
					// Logika za Ynd formi za ADM

					DbDataArray formsForSuppTypeId = db.getObjectsByParentId(
							supp_type_obj_id, 63L, null, 0, 0);
					DbDataArray enteredFormsForAppObjId = db
							.getObjectsByParentId(aplication_Id, 65L, null, 0,
									0);

					for (DbDataObject temp : formsForSuppTypeId.getItems()) {
						if (temp.getVal("FORM_CATEGORY").toString()
								.equals("2")
								&& temp.getVal("LABEL_CODE")
										.toString()
										.contains(
												paymentMeasureObject
														.getVal("LABEL_CODE")
														.toString()
														.replace(
																"measureDescr",
																"")
														.toLowerCase())) {

							// Only the first entry whose FORM_TYPE_ID matches is considered, and
							// it is added only when its VALUE is set. The outer break stops after
							// the first matching definition, so this branch adds at most one row.
							for (DbDataObject temp1 : enteredFormsForAppObjId
									.getItems()) {
								if (temp1.getVal("FORM_TYPE_ID").equals(
										temp.getObject_id())) {
									if (temp1.getVal("VALUE") != null)
										sc_values.addDataItem(temp1);

									break;
								}
							}

							break;
						}
					}

				} else {

					DbDataArray formTypeObjects = null;

					DbDataObject appObj = null;
					if (aplication_Id != null)
						appObj = db.getObjectById(aplication_Id,
								SvReader.getTypeIdByName("APPLICATION"), null);

					// The first child of the support type with FORM_CATEGORY "1" becomes formObj.
					// The comparison step below reads its LABEL_CODE again.
					if (supp_type_obj_id != 0) {

						DbDataArray ret = db.getObjectsByParentId(
								supp_type_obj_id, 63L, null, 0, 0);
						for (DbDataObject dbo : ret.getItems()) {
							if (dbo.getVal("FORM_CATEGORY").equals("1")) {
								formObj = dbo;
								break;
							}
						}

						if (formObj != null) {

							// The query matches on LABEL_CODE alone, so it returns every type-63
							// record that shares formObj's label, not just formObj itself.
							formTypeObjects = db
									.getObjects(
											new DbSearchCriterion(
													"LABEL_CODE",
													DbSearchCriterion.DbCompareOperand.EQUAL,
													formObj.getVal(
															"LABEL_CODE")
															.toString()),
											63L, null, 0, 0);

							// For every form type except 2016.1.16, the form data lands directly
							// in sc_values. For 2016.1.16 it is kept in sc_values_1_16, so the
							// emptiness check below sees only what the claim-based branch put into
							// sc_values.
							if (!suppTypeObj.getVal("LABEL_CODE").equals(
									"supp_type.2016.1.16")) {
								sc_values = new Application().getFormDataImpl(
										db, aplication_Id, formTypeObjects,
										null, null, "1");
							} else {
								sc_values_1_16 = new Application()
										.getFormDataImpl(db, aplication_Id,
												formTypeObjects, null, null, "1");
							}
						}
					} else {
						formTypeObjects = getListOfYNdocsForAdmCompleteness(
								appObj, db);
					}

				}

			}

			// With no gathered rows, the measure counts as not applied. The request ends with a
			// message before any save or commit, and the finally block still releases the reader
			// and writer.
			if (sc_values.getItems().size() == 0)
				return Response
						.status(200)
						.entity("Неможе да се промени статус на мерката, бидејќи не е апликирана.")
						.type("text/plain").build();

			// In claim-based mode every row must carry equal LNK3_DCL and LNK3_ADM. For example, 5
			// and 5 passes and 5 and 4 is a mismatch. A missing ADM value is a mismatch, and a DCL
			// of null with an ADM of 3 is reported as an incomplete control. The first failing row
			// ends the request.
			if (status.equals("APPROVED")) {
				if (suppTypeObj.getVal("SUPPORT_BASED_ON")
						.equals("1")) {
					for (DbDataObject dbsc : sc_values.getItems()) {
						Long adm_val = null;
						Long dcl_val = null;
						if (dbsc.getVal("LNK3_ADM") != null) {
							dcl_val = (Long) dbsc.getVal("LNK3_DCL");
							adm_val = (Long) dbsc.getVal("LNK3_ADM");
						}
						if (dcl_val == null && adm_val != null) {
							return Response
									.status(200)
									.entity("Административната контрола не е комплетна")
									.type("text/plain").build();
						}
						if (adm_val == null || !dcl_val.equals(adm_val)) {
							return Response
									.status(200)
									.entity("Декларираната вредност и Вреднста од административна контрола не се совпаѓаат")
									.type("text/plain").build();
						}
					}
				}

				// Form fields are compared one by one for form-based types, except the 2016.5
				// family. Those are covered instead by checkIfMeasureFormsAreADMApproved.
				if ((suppTypeObj.getVal("SUPPORT_BASED_ON")
						.equals("3") || suppTypeObj
						.getVal("LABEL_CODE").equals("supp_type.2016.1.16"))
						&& !suppTypeObj.getVal("LABEL_CODE").toString()
								.startsWith("supp_type.2016.5")) {

					// Compare the declared value of each form field with its
					// first-check (_1ST) value
					Long formObjId = Application.searchForObjId(63L,
							"LABEL_CODE",
							formObj.getVal("LABEL_CODE").toString(), db);
					// Each linked field definition's LABEL_CODE names a column in the form data
					// row. The same name with the suffix "_1ST" holds the administrative value
					// that is compared against it.
					DbDataArray formFields = db.getObjectsByLinkedId(formObjId,
							63L, "FORM_FIELD_LINK", 64L, false, null, 0, 0);

					if (suppTypeObj.getVal("LABEL_CODE").equals(
							"supp_type.2016.1.16"))
						sc_values = sc_values_1_16;

					for (DbDataObject formV : sc_values.getItems()) {
						for (DbDataObject dbo : formFields.getItems()) {
							String fName = (String) dbo.getVal("LABEL_CODE");
							String fType = (String) dbo.getVal("FIELD_TYPE");
							// Fields with no name, no type, or no declared value are skipped. A
							// field that has only a _1ST value therefore never fails.
							if (fName != null
									&& !fName.equals("")
									&& fType != null
									&& !fType.equals("")
									&& formV.getVal(fName) != null) {
								// Text fields must match exactly. A missing _1ST value compares as
								// unequal and is reported as a mismatch.
								if (fType.equals("NVARCHAR")) {

									String dclValue = (String) formV.getVal(fName);
									String admValue = (String) formV
											.getVal(fName + "_1ST");
									if (!dclValue.equals(admValue)) {
										return Response
												.status(200)
												.entity("Декларираната вредност и Вреднста од административна контрола не се совпаѓаат")
												.type("text/plain")
												.build();
									}

								} else if (fType.equals("NUMERIC")) {
									// Numeric values are parsed as Long before comparing, so "12"
									// and "12" pass. An empty or missing _1ST value falls through
									// to the final else and is reported as a mismatch.
									Long longdclValue = Long.valueOf(formV
											.getVal(fName).toString());
									Long longadmValue = null;
									if (formV.getVal(fName + "_1ST") != null
											&& !formV.getVal(fName + "_1ST")
													.equals("")) {
										longadmValue = Long.valueOf(formV
												.getVal(fName + "_1ST")
												.toString());
										if (!longdclValue
												.equals(longadmValue)) {
											return Response
													.status(200)
													.entity("Декларираната вредност и Вреднoста од административна контрола не се совпаѓаат")
													.type("text/plain")
													.build();
										}
									} else if (formV.getVal(fName + "_1ST") != null
											&& !formV.getVal(fName + "_1ST")
													.equals("")) {
										continue;
									} else {
										return Response
												.status(200)
												.entity("Декларираната вредност и Вреднoста од административна контрола не се совпаѓаат")
												.type("text/plain")
												.build();
									}

								} else if (fType.equals("BOOLEAN")) {
									Boolean boolDclVal = null;
									Boolean boolAdmVal = null;

									if (formV.getVal(fName) != null
											&& !formV.getVal(fName).equals("")) {
										// Boolean.valueOf is true only for "true", ignoring case;
										// for example "1" and "yes" both become false. A missing
										// _1ST value stays null and counts as a mismatch, unless
										// the declared value is empty too.
										boolDclVal = Boolean.valueOf(formV
												.getVal(fName).toString());
									}
									if (formV.getVal(fName + "_1ST") != null
											&& !formV.getVal(fName + "_1ST")
													.equals("")) {
										boolAdmVal = Boolean.valueOf(formV
												.getVal(fName + "_1ST")
												.toString());
									}
									// Objects.equals treats two nulls as equal, so a field empty
									// on both sides passes.
									if (!Objects.equals(boolDclVal, boolAdmVal)) {
										return Response
												.status(200)
												.entity("Декларираната вредност и Вреднoста од административна контрола не се совпаѓаат")
												.type("text/plain")
												.build();
									}
								} else if (fType.equals("TIMESTAMP")
										|| fType.equals("TIME")
										|| fType.equals("DATE")) {
									String strDclVal = null;
									String strAdmVal = null;

									// Dates are compared at day precision in dd/MM/yyyy form, so
									// "05/03/2016" and "05/03/2016" are equal regardless of any
									// stored time. A parse failure is only logged, and the field
									// then counts as matching. A missing value counts as a
									// mismatch, unless both are missing.
									SimpleDateFormat sdf = new SimpleDateFormat(
											"dd/MM/yyyy");

									if (formV.getVal(fName) != null
											&& !formV.getVal(fName).equals("")) {
										strDclVal = formV.getVal(fName).toString();
									}
									if (formV.getVal(fName + "_1ST") != null
											&& !formV.getVal(fName + "_1ST")
													.equals("")) {
										strAdmVal = formV
												.getVal(fName + "_1ST")
												.toString();
									}
									try {

										Date dateDclVal = strDclVal == null ? null
												: sdf.parse(strDclVal);
										Date dateAdmVal = strAdmVal == null ? null
												: sdf.parse(strAdmVal);

										// Dates are compared as parsed Date values, not as raw
										// strings.
										if (!Objects.equals(dateDclVal, dateAdmVal)) {
											return Response
													.status(200)
													.entity("Декларираната вредност и Вреднoста од административна контрола не се совпаѓаат")
													.type("text/plain")
													.build();
										}
									} catch (ParseException e) {
										log4j
												.error("Some dates can't be parsed in date Validation of form field: mk.ff2016.AnimalSlaughterDate");
									}
								}
							}
						}
					}
				}
			}

			// The flags default to true, so checks that run only for an APPROVED target never
			// block other target statuses.
			Boolean checkIfApplicationIsCorrectlySigned = true;
			Boolean checkIfMeasureFormIsADMComplete = true;
			Boolean checkIfBasicMeasureIsAdmApproved = true;

			Boolean allChecks = false;

			if (status.equals("APPROVED")) {
				// Here we are checking if the user is correctly signed the
				// application
				if (paymentMeasureObject != null) {
					// The signature check and the base-measure check receive the full LABEL_CODE.
					// The Y/N form check receives the code with "measureDescr" stripped and
					// lower-cased, the same rule used in the 2016.5 branch above.
					checkIfApplicationIsCorrectlySigned = checkIfApplicationIsCorrectlySigned(
							paymentMeasureObject.getVal("LABEL_CODE")
									.toString(), aplication_Id, db);
					checkIfMeasureFormIsADMComplete = checkIfMeasureFormsAreADMApproved(
							paymentMeasureObject
									.getVal("LABEL_CODE")
									.toString()
									.replace("measureDescr", "").toLowerCase(),
							aplication_Id, supp_type_obj_id, db);
					if (!checkIfMeasureFormIsADMComplete) {
						returnMsg = returnMsg
								+ "Вреднстие од административна контрола не се совпаѓаат.";
					}
					checkIfBasicMeasureIsAdmApproved = checkIfBasicMeasureIsAdmApproved(
							paymentMeasureObject.getVal("LABEL_CODE")
									.toString(), aplication_Id, db);
				}

				// Messages accumulate, so a single reply can list several reasons.
				if (!checkIfApplicationIsCorrectlySigned)
					returnMsg = returnMsg
							+ "Преместувањето неможе да се направи, бидејќи барањето не е уредно пополнето/потпишано.";

				if (!checkIfBasicMeasureIsAdmApproved)
					returnMsg = returnMsg
							+ "Преместувањето неможе да се направи, бидејќи основната мерка не е АДМ.ОДОБРЕНА.";

			}

			// isBaseMeasureApproved applies to every target status, while the other three flags
			// can turn false only for APPROVED.
			allChecks = checkIfApplicationIsCorrectlySigned
					&& checkIfMeasureFormIsADMComplete
					&& checkIfBasicMeasureIsAdmApproved
					&& isBaseMeasureApproved;
			// Only these five target statuses can be saved, and only when all checks pass. For
			// example, REFUSED with an approved base measure is saved. PARTIAL, AUTHORIZED,
			// RECOVERY and SURCHARGE get a refusal message, and any other value leaves the message
			// unchanged and saves nothing.
			if (allChecks
					&& (status.equals("APPROVED") || status
							.equals("IN_PROCESS")
							|| status.equals("INCOMPLETE")
							|| status.equals("REFUSED") || status
								.equals("ADDITIONAL"))) {
				svw.saveObject(dboStatus);
				returnMsg = "Преместувањето е успешно.";
			} else if (status.equals("PARTIAL") || status.equals("AUTHORIZED")
					|| status.equals("RECOVERY") || status.equals("SURCHARGE")) {
				returnMsg = "Преместувањето неможе да се направи со овој тип на корисник.";
			}
			// The commit runs even when nothing was saved.
			db.dbCommit();
		} catch (SvException e) {
			log4j.error(e);
			// A failed rollback is reported in place of the original error, also with status 401.
			try {
				if (db != null)
					db.dbRollback();
			} catch (SvException e1) {
				return Response.status(401).entity(e1.getFormattedMessage())
						.build();
			}
			return Response.status(401).entity(e.getFormattedMessage()).build();
		} finally {
			if (db != null) {
				db.release();
			}
			if (svw != null) {
				svw.release();
			}
		}

		return Response.status(200).entity(returnMsg).type("text/plain")
				.build();
	}

	/**
	 * Shares its path prefix with the first endpoint but takes more segments. Depending on
	 * getstatus, it returns either the status text of one measure or a tabular JSON of at most one
	 * status record.
	 */
	@GET
	@Path("/getSupportTypeStatus/{session_id}/{app_obj}/{measure_objId}/{getstatus}/{page}/{row_per_page}/{submeasure}")
	@Produces("application/json")
	public Response getSupportTypeStatus(
			@PathParam("session_id") String sessionId,
			@PathParam("app_obj") Long app_obj,
			@PathParam("measure_objId") Long measure_objId,
			@PathParam("getstatus") String getstatus,
			@PathParam("page") Integer page,
			@PathParam("row_per_page") Integer row_per_page,
			@PathParam("submeasure") String submeasure) {
		// Returns the status grid for the measure

		SvReader db = null;
		CodeList cl = null;

		try {

			db = new SvReader(sessionId);
			cl = new CodeList(db);
			// A page below 1 is treated as page 1.
			page = page < 1 ? 1 : page;

			int vRowLimit = 0;
			int vOffset = 0;

			JsonObject jsObj = null;

			long[] retval = new long[1];

			// For example, page 3 with 10 rows per page gives an offset of 20 and a limit of 30.
			// Page 1 gives an offset of 0 and a limit equal to row_per_page.
			vOffset = (page - 1) * row_per_page;
			vRowLimit = page * (row_per_page);

			// If this lookup returns null, the endpoint answers 500 with no body.
			DbDataObject table = db.getObjectById(
					SvReader.getTypeIdByName("SUPPORT_TYPE_STATUS"), 50L, null);

			if (retval[0] != 0 || table == null) {
				return Response.status(500).build();
			}

			// These two arrays are passed to getTabularJson as the field lists that shape the JSON
			// output.
			DbDataArray fields = db.getObjectsByParentId(
					SvReader.getTypeIdByName("SUPPORT_TYPE_STATUS"), 3L, null,
					0, 0);
			DbDataArray repoFields = db.getObjectsByParentId(1L, 3L, null, 0, 0);

			// The measure's children of type PAYMENT_MEASURE_TYPE are read with the same limit and
			// offset as the status list.
			DbDataArray subMeasureStatus = db.getObjectsByParentId(measure_objId,
					SvReader.getTypeIdByName("PAYMENT_MEASURE_TYPE"), null,
					vRowLimit, vOffset);

			// The application's status records are also read through the page window, so a
			// matching status outside that window is not found.
			DbDataArray allStatusObjectsForApp = db.getObjectsByParentId(
					app_obj, SvReader.getTypeIdByName("SUPPORT_TYPE_STATUS"),
					null, vRowLimit, vOffset);
			DbDataArray allStatusObjectsForAppForMeasure = new DbDataArray();
			
			
			Long firstSubmeasureObj = 0L;
			
			// With submeasure "Y", the given measure itself is the target. Otherwise the first
			// child measure is the target. With no children the target stays 0L.
			if(submeasure.equals("Y"))
			{
				firstSubmeasureObj = measure_objId;
			}else if(subMeasureStatus.getItems().size()>0)
			{
				firstSubmeasureObj = subMeasureStatus.getItems().get(0).getObject_id();
			}

			String submeasureStatus = "";
			if (retval[0] == 0 && allStatusObjectsForApp != null
					&& allStatusObjectsForApp.getItems().size() > 0) {				
				for (DbDataObject tempStatus : allStatusObjectsForApp
						.getItems()) {
					// equals against a Long matches only when SUPPORT_TYPE_ID is stored as a Long
					// with the same value. The break keeps at most one record.
					if (tempStatus.getVal("SUPPORT_TYPE_ID") != null
							&& tempStatus.getVal("SUPPORT_TYPE_ID").equals(
									firstSubmeasureObj)) {
						submeasureStatus = tempStatus.getStatus();
						allStatusObjectsForAppForMeasure
								.addDataItem(tempStatus);
						break;

					}
				}

			}

			// Tabular JSON is built only after a status was found. Otherwise jsObj stays null, and
			// Gson turns it into the text "null".
			if (retval[0] == 0 && submeasureStatus != "") {
				JsonObject exParams = new JsonObject();
				exParams.addProperty("dt_dateformat", SvConf.getDefaultDateFormat());
				exParams.addProperty("dt_timeformat", SvConf.getDefaultTimeFormat());
				jsObj = allStatusObjectsForAppForMeasure.getMembersJson ()
						.getTabularJson("", allStatusObjectsForAppForMeasure,
								repoFields, fields, exParams, cl);
			}

			Gson gson = new Gson();
			String retvalString = gson.toJson(jsObj);

			// With getstatus "Y" the reply is the bare status text, which is empty when no status
			// matched. Otherwise the reply is the serialized grid.
			if (getstatus.equals("Y")) {
				return Response.status(200).entity(submeasureStatus)
						.build();
			} else
				return Response.status(200).entity(retvalString)
						.build();
		} catch (SvException e) {
			log4j.error(e);
			return Response.status(401).entity(e.getMessage()).build();
		} finally {
			if (db != null)
				db.release();
			if (cl != null)
				cl.release();
		}

	}

	/**
	 * Gathers the support types the application has applied for in two ways: through claims linked
	 * to a support type, and through entered forms whose VALUE is "1". It then collects every
	 * category-"2" type-63 child of those support types and appends the signed-application record.
	 * The result is empty when nothing is found.
	 */
	public static DbDataArray getListOfYNdocsForAdmCompleteness(
			DbDataObject appObj, SvReader dbu) throws SvException {
		DbDataArray result = new DbDataArray();

		DbDataArray allAppliedSuppTypes = new DbDataArray();
		Boolean suppTypeAlreadyExists = false;

		DbDataObject dbtCType = SvReader.getDbtByName("SUPPORT_TYPE");
		DbDataObject dbtClaim = SvReader.getDbtByName("SUPPORT_CLAIM");
		DbDataObject dbl = SvReader.getLinkType(
				"LINK_SUPPORT_CLAIM_WITH_SUPPORT_TYPE", dbtClaim, dbtCType);

		// The support-type query is joined on OBJECT_ID to link_obj_id_2 from the subquery below.
		// The joined links and claims must both be valid at the current database time.
		DbQueryObject dbq = new DbQueryObject(SvReader.getRepoDbt(),
				SvReader.getRepoDbtFields(), dbtCType,
				SvReader.getFields(dbtCType.getObject_id()), null,
				DbQueryObject.DbJoinType.INNER, null,
				DbQueryObject.LinkType.CUSTOM, null, null);

		String subQuery = "(select distinct link_obj_id_2 from svarog.vsvarog_link vsl join vsupport_claim vsc on VSL.LINK_OBJ_ID_1=vsc.object_id and vsc.parent_id=? and link_type_id=? and sysdate between vsc.dt_insert and vsc.dt_delete and sysdate between vsl.dt_insert and vsl.dt_delete) TBL1";

		dbq.addCustomJoinLeft("OBJECT_ID");
		dbq.addCustomJoinRight("link_obj_id_2");

		// The parameters bind positionally to the subquery's placeholders, application id first
		// and link type id second, so their order must match the SQL.
		ArrayList<Object> wparams = new ArrayList<Object>();
		wparams.add(appObj.getObject_id());
		wparams.add(dbl.getObject_id());// scLinkId
		DbQueryObject dbq2 = new DbQueryObject(subQuery, (ArrayList<String>) null,
				wparams, " link_obj_id_2");

		DbQueryExpression dqe = new DbQueryExpression();
		dbq.setIsReturnType(true);
		dqe.setReturnType(dbtCType);
		dqe.addItem(dbq);
		dqe.addItem(dbq2);

		allAppliedSuppTypes = dbu.getObjects(dqe, 0, 0);

		// Go through all forms for appObjId and check for form.VALUE to get all
		// support_types
		DbDataArray allAppliedForms = dbu.getObjectsByParentId(
				appObj.getObject_id(), 65L, null, 0, 0);

		// For each form with VALUE "1", only the first support type linked to its form type is
		// considered. That support type is added only if its object id is not already in the list.
		for (DbDataObject tempForm : allAppliedForms.getItems()) {
			suppTypeAlreadyExists = false;
			if (tempForm.getVal("VALUE") != null
					&& tempForm.getVal("VALUE").toString().equals("1")) {
				Long formTypeObjId = Long.valueOf(tempForm.getVal(
						"FORM_TYPE_ID").toString());
				DbDataObject formType = dbu.getObjectById(formTypeObjId, 63L,
						null);
				DbDataArray allSuppTypesForCurrForm = dbu.getObjectsByLinkedId(
						formType.getObject_id(), 63L, "FORM_TYPE_PARENT",
						SvReader.getTypeIdByName("SUPPORT_TYPE"), false, null,
						0, 0);
				if (allSuppTypesForCurrForm != null
						&& allSuppTypesForCurrForm.getItems().size() > 0) {
					for (DbDataObject tempSuppType : allAppliedSuppTypes
							.getItems()) {
						if (tempSuppType.getObject_id().equals(
								allSuppTypesForCurrForm.getItems().get(0)
										.getObject_id())) {
							suppTypeAlreadyExists = true;
						}
					}
					if (!suppTypeAlreadyExists)
						allAppliedSuppTypes.addDataItem(allSuppTypesForCurrForm
								.getItems().get(0));
				}
			}
		}

		DbDataArray allValidYNdocs = new DbDataArray();

		if (allAppliedSuppTypes.getItems().size() > 0) {
			// Each child is re-read by id before its FORM_CATEGORY is tested. A null result is
			// skipped.
			for (DbDataObject tempSuppType : allAppliedSuppTypes.getItems()) {
				DbDataArray allChildsOfSuppType = dbu.getObjectsByParentId(
						tempSuppType.getObject_id(), 63L, null, 0, 0);
				if (allChildsOfSuppType.getItems().size() > 0) {
					for (DbDataObject tempFormType : allChildsOfSuppType
							.getItems()) {
						DbDataObject formTypeObj = dbu.getObjectById(
								tempFormType.getObject_id(), 63L, null);
						if (formTypeObj != null
								&& formTypeObj.getVal("FORM_CATEGORY").equals(
										"2"))
							allValidYNdocs.addDataItem(formTypeObj);
					}
				}
			}
		}

		// kyn-dokumentot koj ni treba za da proveri dali potpishuvanjeto na
		// apliklacjata bilo uspeshno da se prizeme (tipot )
		// Ako ne go nema toj tip na dokument - da ne se prizema

		DbSearchExpression dbSearchExpression = new DbSearchExpression();

		DbSearchCriterion searchForLabel = new DbSearchCriterion("LABEL_CODE",
				DbSearchCriterion.DbCompareOperand.EQUAL,
				"mk.ynd2016.correctlySignedApplication");
		DbSearchCriterion searchForFormCategory = new DbSearchCriterion(
				"FORM_CATEGORY", DbSearchCriterion.DbCompareOperand.EQUAL, "2");

		dbSearchExpression.addDbSearchItem(searchForLabel);
		dbSearchExpression.addDbSearchItem(searchForFormCategory);

		DbDataArray searchResult = dbu.getObjects(dbSearchExpression, 63L,
				new DateTime(), 1000, 0);
		// The signed-application record is appended only when it exists. Sorting by SORT_ORDER
		// happens only in that case, so without it the list keeps the order in which it was
		// gathered.
		if (searchResult.getItems().size() > 0) {
			allValidYNdocs
					.addDataItem(searchResult.getItems().get(0));
			ArrayList<DbDataObject> tempList = allValidYNdocs
					.getSortedItems("SORT_ORDER");

			allValidYNdocs = new DbDataArray();

			for (DbDataObject dbtemp : tempList) {
				allValidYNdocs.addDataItem(dbtemp);
			}
		}

		if (allValidYNdocs.getItems().size() > 0)
			result = allValidYNdocs;

		return result;
	}

	/**
	 * Returns false at the first entered form whose type is a category-"2" child of the support
	 * type, whose label contains measure_code, and whose FIRST_CHECK is missing or differs from
	 * VALUE. Code "1.1" always passes. Because the match uses contains, the code "2.3" also
	 * matches a label containing "2.31".
	 */
	public Boolean checkIfMeasureFormsAreADMApproved(String measure_code,
			Long appObjectId, Long suppTypeObjId, SvReader dbu)
			throws SvException {
		Boolean result = true;

		// Measure 1.1 is always treated as approved
		if (measure_code.equals("1.1"))
			return result;

		DbDataArray formsForSuppTypeId = dbu.getObjectsByParentId(
				suppTypeObjId, 63L, null, 0, 0);
		DbDataArray ynFormsForSuppTypeId = new DbDataArray();

		for (DbDataObject temp : formsForSuppTypeId.getItems()) {
			if (temp.getVal("FORM_CATEGORY").toString().equals("2")
					&& temp.getVal("LABEL_CODE").toString()
							.contains(measure_code)) {
				ynFormsForSuppTypeId.addDataItem(temp);
			}
		}

		DbDataArray enteredFormsForAppObjId = dbu.getObjectsByParentId(
				appObjectId, 65L, null, 0, 0);

		DbDataArray correctlyEnteredFormsForAppObjId = new DbDataArray();

		// Entries with no VALUE are ignored, so a form the applicant left empty cannot fail the
		// check.
		for (DbDataObject temp : enteredFormsForAppObjId.getItems()) {
			if (temp.getVal("VALUE") != null) {
				correctlyEnteredFormsForAppObjId.addDataItem(temp);
			}
		}

		Boolean endFor = false;
		// With no filled entries, the result stays true.
		if (correctlyEnteredFormsForAppObjId.getItems().size() > 0) {
			for (DbDataObject tempFormType : ynFormsForSuppTypeId.getItems()) {
				Long formTypeObjId = tempFormType.getObject_id();

				for (DbDataObject tempEnteredForm : correctlyEnteredFormsForAppObjId
						.getItems()) {
					Long formObjId = (Long) tempEnteredForm
							.getVal("FORM_TYPE_ID");
					if (formTypeObjId.equals(formObjId)) {
						// VALUE and FIRST_CHECK are compared with equals, so they must hold the
						// same type as well as the same value.
						if (tempEnteredForm.getVal("FIRST_CHECK") == null
								|| !tempEnteredForm.getVal("VALUE").equals(
										tempEnteredForm.getVal("FIRST_CHECK"))) {
							result = false;
							endFor = true;
							break;
						}
					}
				}
				if (endFor) {
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Only the label "ПОД-МЕРКА 1.4" depends on a base measure, "ПОД-МЕРКА 1.1A". It passes when
	 * any OBJECT_TYPE_STATUS child of the application points to that base measure with status
	 * APPROVED or AUTHORIZED. Every other label passes. The result is false when the base measure
	 * type cannot be found.
	 */
	public Boolean checkIfBasicMeasureIsAdmApproved(
			String paymentMeasureLabelCode, Long appObjectId, SvReader dbu)
			throws SvException {
		Boolean result = false;

		if (paymentMeasureLabelCode.equals("ПОД-МЕРКА 1.4")) {

			DbDataObject basePaymentMeasureType = getPaymentMeasureType(
					"ПОД-МЕРКА 1.1A", dbu);

			if (basePaymentMeasureType != null) {

				Long basePaymentMeasureTypeId = basePaymentMeasureType
						.getObject_id();

				DbDataArray appliedStatusForAllMeasures = dbu
						.getObjectsByParentId(appObjectId,
								SvReader.getTypeIdByName("OBJECT_TYPE_STATUS"),
								null, 0, 0);

				if (appliedStatusForAllMeasures.getItems().size() > 0) {
					for (DbDataObject tempObjTypeStatus : appliedStatusForAllMeasures
							.getItems()) {
						Long tempPaymMeasureId = (Long) tempObjTypeStatus
								.getVal("SUPPORT_TYPE_ID");
						if ((tempObjTypeStatus.getStatus()
								.equals("APPROVED") || tempObjTypeStatus
								.getStatus().equals("AUTHORIZED"))
								&& basePaymentMeasureTypeId.equals(tempPaymMeasureId)) {
							result = true;
							break;
						}
					}
				}

			}
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Applies two rules against existingStatuses, which must already be indexed by
	 * SUPPORT_TYPE_ID. Moving a sub-measure to APPROVED requires its base measure to be AUTHORIZED
	 * or APPROVED. Moving an APPROVED measure to any other status is blocked while any dependent
	 * measure is APPROVED. A missing measure or base measure throws an SvException.
	 */
	public Boolean checkIfBasicPayMeasureIsAdmApproved(
			Long payment_measure_obj_id, Long aplication_Id,
			DbDataArray existingStatuses, String statusTo, SvReader db)
			throws SvException {
		Boolean result = true;
		// get the current measure status from applicationId
		DbDataObject dbCurrStatus = (DbDataObject) existingStatuses
				.getItemByIdx(payment_measure_obj_id.toString(), aplication_Id);
		String curr_status = dbCurrStatus != null ? dbCurrStatus.getStatus()
				: "IN_PR\u041ECESS";

		DbDataObject paymentMeasure = db.getObjectById(payment_measure_obj_id,
				SvReader.getTypeIdByName("PAYMENT_MEASURE_TYPE"), null);
		if (paymentMeasure == null)
			throw new SvException("system.error.payment_measure_not_found",
					null);

		// check if same code and base_label_code
		if (statusTo.equals("APPROVED")
				&& !paymentMeasure.getVal("LABEL_CODE").equals(
						paymentMeasure.getVal("BASE_LABEL_CODE"))) {
			// we got the sub measure from svarog
			// now obtain the base measure from base label code
			DbSearchExpression dbSearch = new DbSearchExpression();
			DbSearchCriterion dbcrit = new DbSearchCriterion("LABEL_CODE",
					DbSearchCriterion.DbCompareOperand.EQUAL,
					paymentMeasure.getVal("BASE_LABEL_CODE").toString());
			dbSearch.addDbSearchItem(dbcrit);
			DbDataObject basePaymentMeasure = null;
			DbDataArray dbarr = db.getObjects(dbSearch,
					SvReader.getTypeIdByName("PAYMENT_MEASURE_TYPE"), null, 0,
					0);
			if (dbarr != null && dbarr.getItems().size() > 0) {
				basePaymentMeasure = dbarr.getItems().get(0);
			}

			if (basePaymentMeasure == null)
				throw new SvException(
						"system.error.base_payment_measure_not_found", null);

			// we got base measure
			if (basePaymentMeasure != null) {
				// check it's status by application
				DbDataObject dboBaseMeasureStatus = (DbDataObject) existingStatuses
						.getItemByIdx(basePaymentMeasure.getObject_id()
								.toString(), aplication_Id);
				// A base measure with no status record for this application also fails the rule.
				if ((dboBaseMeasureStatus == null || (!dboBaseMeasureStatus
						.getStatus().equals("AUTHORIZED") && !dboBaseMeasureStatus
						.getStatus().equals("APPROVED")))) {
					// if basic measure has not approval status
					result = false;
				}
			}
		}

		if (curr_status.equals("APPROVED") && !statusTo.equals("APPROVED")) {
			// we search for dependent measures
			DbSearchExpression dbSearch = new DbSearchExpression();
			DbSearchCriterion dbcrit = new DbSearchCriterion("BASE_LABEL_CODE",
					DbSearchCriterion.DbCompareOperand.EQUAL, paymentMeasure.getVal("LABEL_CODE")
							.toString());
			dbSearch.addDbSearchItem(dbcrit);
			DbDataArray dbarr = db.getObjects(dbSearch,
					SvReader.getTypeIdByName("PAYMENT_MEASURE_TYPE"), null, 0,
					0);
			if (dbarr != null && dbarr.getItems().size() > 0) {
				// for each dependent measure check if status is approved
				for (DbDataObject addPayMeasure : dbarr.getItems()) {
					// The base measure itself shares its own label as BASE_LABEL_CODE, so it is
					// excluded here and is never counted as its own dependent.
					if (!addPayMeasure.getVal("LABEL_CODE").equals(
							addPayMeasure.getVal("BASE_LABEL_CODE"))) {
						DbDataObject dboAddMeasureStatus = (DbDataObject) existingStatuses
								.getItemByIdx(addPayMeasure.getObject_id()
										.toString(), aplication_Id);
						if ((dboAddMeasureStatus != null && dboAddMeasureStatus
								.getStatus().equals("APPROVED"))) {
							// at least one dependent is approved
							result = false;
							break;
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Returns the first PAYMENT_MEASURE_TYPE record with this exact LABEL_CODE that is valid now,
	 * reading at most 1000 rows. Returns null when there is none.
	 */
	public static DbDataObject getPaymentMeasureType(
			String paymentMeasureCode, SvReader dbu) throws SvException {
		DbDataObject result = null;

		DbSearchExpression dbSearchExpression = new DbSearchExpression();

		DbSearchCriterion searchForLabel = new DbSearchCriterion("LABEL_CODE",
				DbSearchCriterion.DbCompareOperand.EQUAL, paymentMeasureCode);

		dbSearchExpression.addDbSearchItem(searchForLabel);

		DbDataArray searchResult = dbu.getObjects(dbSearchExpression,
				SvReader.getTypeIdByName("PAYMENT_MEASURE_TYPE"),
				new DateTime(), 1000, 0);
		if (searchResult.getItems().size() > 0) {
			result = searchResult.getItems().get(0);
		}

		return result;
	}

	/**
	 * Passes only if one of the application's type-65 entries belongs to the
	 * mk.ynd2016.correctlySignedApplication record and has FIRST_CHECK equal to "1". The result is
	 * false when that record does not exist.
	 */
	public Boolean checkIfApplicationIsCorrectlySigned(String measure_code,
			Long appObjectId, SvReader dbu) throws SvException {
		Boolean result = false;

		DbDataArray allFormsForApp = dbu.getObjectsByParentId(appObjectId, 65L,
				null, 0, 0);

		DbSearchExpression dbSearchExpression = new DbSearchExpression();

		DbSearchCriterion searchForLabel = new DbSearchCriterion("LABEL_CODE",
				DbSearchCriterion.DbCompareOperand.EQUAL,
				"mk.ynd2016.correctlySignedApplication");

		dbSearchExpression.addDbSearchItem(searchForLabel);

		DbDataArray searchResult = dbu.getObjects(dbSearchExpression, 63L,
				new DateTime(), 1000, 0);
		DbDataObject formTypeToCheck = null;
		if (searchResult.getItems().size() > 0) {
			formTypeToCheck = searchResult.getItems().get(0);
		}

		if (formTypeToCheck != null) {
			for (DbDataObject temp : allFormsForApp.getItems()) {
				if (temp.getVal("FORM_TYPE_ID").equals(
						formTypeToCheck.getObject_id())) {
					if (temp.getVal("FIRST_CHECK") != null
							&& temp.getVal("FIRST_CHECK").toString().length() > 0
							&& temp.getVal("FIRST_CHECK").toString()
									.equals("1")) {
						result = true;
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Runs the animal check only for claims of support type measId. A claim with a non-zero DCL
	 * belongs to the measure through its first linked support type or, failing that, through
	 * SUPP_TYPE_ID. Claims with a null or "0" DCL get ADM 0 whatever their type. All updated
	 * claims are saved in one batch and committed.
	 */
	public static String animalAutoAdmControlForMeasure(String token,
			Long appId, Long measId) {
		SvReader svr = null;
		SvWriter svw = null;

		String labelToReturn = "ok;" + I18n.getText("admControl.animal.ok");

		try {
			svr = new SvReader(token);
			svw = new SvWriter(svr);

			DbDataObject appObj = svr.getObjectById(appId,
					SvReader.getTypeIdByName("APPLICATION"), null);
			DbDataArray allClaims = svr.getObjectsByParentId(
					appObj.getObject_id(),
					SvReader.getTypeIdByName("SUPPORT_CLAIM"), null, 0, 0);

			DbDataArray validClaim = new DbDataArray();
			DbDataArray claimsToSave = new DbDataArray();

			// validClaim is reset for each claim, so it only ever tells whether the current claim
			// matched.
			for (DbDataObject tempClaim : allClaims.getItems()) {
				validClaim = new DbDataArray();

				if (tempClaim.getVal("DCL") != null
						&& !tempClaim.getVal("DCL").toString().equals("0")) {
					// Check if SupportType for the current claim is equal to
					// the one sended as parameter
					DbDataArray suppTypeForClaims = svr.getObjectsByLinkedId(
							tempClaim.getObject_id(),
							SvReader.getTypeIdByName("SUPPORT_CLAIM"),
									"LINK_SUPPORT_CLAIM_WITH_SUPPORT_TYPE",
							SvReader.getTypeIdByName("SUPPORT_TYPE"),
							false, null, 0, 0);

					if (suppTypeForClaims != null
							&& suppTypeForClaims.getItems().size() > 0) {
						if (suppTypeForClaims.getItems().get(0)
								.getObject_id().equals(measId)) {
							validClaim.addDataItem(tempClaim);
						}
					}

					if (validClaim.getItems().size() == 0
							&& tempClaim.getVal("SUPP_TYPE_ID") != null
							&& tempClaim.getVal("SUPP_TYPE_ID").equals(measId)) {
						validClaim.addDataItem(tempClaim);
					}
					
					// A non-matching claim is left unsaved, but it sets the label to an error for
					// the whole call. For example, with claims of measures 7 and 9 and a measId of
					// 7, claim 7 is checked and saved, yet the reply still starts with "err;".
					if (validClaim.getItems().size() == 0) {
						log4j.info("Nothing found for the selected measure type.");
						labelToReturn = "err;"
								+ I18n.getText("admControl.animal.noClaimsFound");
						continue;
					}

					// The support claim is ok for this measureType and
					// with DCL != 0
					DbDataArray animalForClaim = svr.getObjectsByLinkedId(
							tempClaim.getObject_id(),
							SvReader.getTypeIdByName("SUPPORT_CLAIM"),
							"LINK_SUPPORT_CLAIM_WITH_ANIMAL",
							SvReader.getTypeIdByName("ANIMAL"), false, null, 0,
							0);

					if (animalForClaim.getItems().size() > 0) {

						int admControlResult = 0;

						// Only farmer links in the VALID state are read, and only the first one
						// counts. ADM becomes 1 when that farmer's object id equals the
						// application's parent id.
						DbDataArray animalsForFarmer = svr
								.getObjectsByLinkedId(
										animalForClaim.getItems().get(0)
												.getObject_id(),
										SvReader.getTypeIdByName("ANIMAL"),
										"LINK_ANIMAL_FARMER",
										SvReader.getTypeIdByName("FARMER"),
										false, null, 0, 0, "VALID");

						if (animalsForFarmer.getItems().size() > 0
								&& animalsForFarmer.getItems().get(0)
										.getObject_id()
										.equals(appObj.getParent_id())) {
							admControlResult = 1;
						}

						// If the check with animalForFarmer is not passed
						// to look and check if some ear tag is replaced for
						// the selected animal
						if (admControlResult == 0) {
							admControlResult = checkIfEarTagReplaced(appId,
									animalForClaim.getItems().get(0), svr);
						}

						// ADM is stored as 1 or 0. A claim with no linked animal is neither
						// updated nor saved.
						tempClaim.setVal("ADM", admControlResult);
						claimsToSave.addDataItem(tempClaim);

					} else {
						log4j.info("No applied animals where found for the selected measure_type");
					}
				} else {
					tempClaim.setVal("ADM", 0);
					claimsToSave.addDataItem(tempClaim);
				}
			}

			svw.saveObject(claimsToSave, false);
			svw.dbCommit();

		} catch (SvException e) {
			log4j.error("Error in animalAutoAdmControl:",
					e.getFormattedMessage());
			// On error the label carries the raw message key, while the success label carries
			// translated text.
			labelToReturn = "err;admControl.animal.NotOk";
		} finally {
			if (svr != null)
				svr.release();
			if (svw != null)
				svw.release();
		}

		return labelToReturn;
	}

	/**
	 * Works like animalAutoAdmControlForMeasure, but every claim with a non-zero DCL is checked
	 * regardless of its support type. Claims with a null or "0" DCL get ADM 0, and all updated
	 * claims are saved and committed together.
	 */
	public static String animalAutoAdmControlFull(String token, Long appId) {
		SvReader svr = null;
		SvWriter svw = null;

		String labelToReturn = "ok;" + I18n.getText("admControl.animal.ok");

		try {
			svr = new SvReader(token);
			svw = new SvWriter(svr);

			DbDataObject appObj = svr.getObjectById(appId,
					SvReader.getTypeIdByName("APPLICATION"), null);
			DbDataArray allClaims = svr.getObjectsByParentId(
					appObj.getObject_id(),
					SvReader.getTypeIdByName("SUPPORT_CLAIM"), null, 0, 0);

			DbDataArray validClaims = new DbDataArray();
			DbDataArray claimsToSave = new DbDataArray();

			for (DbDataObject tempClaim : allClaims.getItems()) {
				validClaims = new DbDataArray();

				if (tempClaim.getVal("DCL") != null
						&& !tempClaim.getVal("DCL").toString().equals("0")) {

					validClaims.addDataItem(tempClaim);

					if (validClaims.getItems().size() == 0) {
						log4j.info("Nothing found for the selected measure type.");
						labelToReturn = "err;"
								+ I18n.getText("admControl.animal.noClaimsFound");
						continue;
					}

					DbDataArray animalForClaim = svr.getObjectsByLinkedId(
							tempClaim.getObject_id(),
							SvReader.getTypeIdByName("SUPPORT_CLAIM"),
							"LINK_SUPPORT_CLAIM_WITH_ANIMAL",
							SvReader.getTypeIdByName("ANIMAL"), false, null, 0,
							0);

					if (animalForClaim.getItems().size() > 0) {

						int admControlResult = 0;

						DbDataArray animalsForFarmer = svr
								.getObjectsByLinkedId(
										animalForClaim.getItems().get(0)
												.getObject_id(),
										SvReader.getTypeIdByName("ANIMAL"),
										"LINK_ANIMAL_FARMER",
										SvReader.getTypeIdByName("FARMER"),
										false, null, 0, 0, "VALID");

						if (animalsForFarmer.getItems().size() > 0
								&& animalsForFarmer.getItems().get(0)
										.getObject_id()
										.equals(appObj.getParent_id())) {
							admControlResult = 1;
						}

						// If the check with animalForFarmer is not passed
						// to look and check if some ear tag is replaced for
						// the selected animal
						if (admControlResult == 0) {
							admControlResult = checkIfEarTagReplaced(appId,
									animalForClaim.getItems().get(0), svr);
						}

						tempClaim.setVal("ADM", admControlResult);
						claimsToSave.addDataItem(tempClaim);
					} else {
						log4j.info("No animal found, for appropriate claim.");
					}
				} else {
					tempClaim.setVal("ADM", 0);
					claimsToSave.addDataItem(tempClaim);

				}
			}

			svw.saveObject(claimsToSave, false);
			svw.dbCommit();
		} catch (SvException e) {
			log4j.error("Error in animalAutoAdmControl:",
					e.getFormattedMessage());
			labelToReturn = "err;admControl.animal.NotOk";
		} finally {
			if (svr != null)
				svr.release();
			if (svw != null)
				svw.release();
		}

		return labelToReturn;
	}

	/**
	 * Returns 1 when the applicant filed the edbar.2016.ear_tag_replacement form, that form lists
	 * this animal's ear tag as the old tag, and the first animal carrying the new tag has a VALID
	 * farmer link to the application's parent. Otherwise it returns 0. For example, old tag equal
	 * to the animal's EAR_TAG_NUMBER and new tag "X" leads to a search for animals tagged "X".
	 */
	public static int checkIfEarTagReplaced(Long appId,
			DbDataObject currAnimal, SvReader svr) throws SvException {
		int admControlVal = 0;

		String oldAnimalEarTag = "";
		String newAnimalEarTag = "";

		DbSearchExpression dbSearchExpression = new DbSearchExpression();

		DbSearchCriterion searchFormType = new DbSearchCriterion("LABEL_CODE",
				DbSearchCriterion.DbCompareOperand.EQUAL,
				"edbar.2016.ear_tag_replacement");

		dbSearchExpression.addDbSearchItem(searchFormType);

		DbDataArray searchResult = svr.getObjects(dbSearchExpression, 63L,
				new DateTime(), 1000, 0);
		DbDataObject formTypeObj = new DbDataObject();
		if (searchResult.getItems().size() > 0) {
			formTypeObj = searchResult.getItems().get(0);
		}

		if (formTypeObj.getObject_id() != 0) {
			// Get from the applied forms for the current appObjId those forms
			// with FORM_TYPE_ID == formTypeObj.getObject_id
			DbDataArray appliedFormsForApp = svr.getObjectsByParentId(appId,
					65L, null, 0, 0);
			DbDataArray replacementEarTagForms = new DbDataArray();

			if (appliedFormsForApp.getItems().size() > 0) {
				// Only the application's type-65 entries that point to the replacement form record
				// are kept.
				for (DbDataObject appliedForm : appliedFormsForApp.getItems()) {
					if (appliedForm.getVal("FORM_TYPE_ID") != null
							&& appliedForm.getVal("FORM_TYPE_ID").equals(
									formTypeObj.getObject_id())) {
						replacementEarTagForms.addDataItem(appliedForm);
					}
				}
			}

			// If replacementEarTagForms has sth, it means that it has applied
			// some replacement eartag form
			// Than we need to get the FIELD_VALUES of those fields to confirm if
			// some of the ear tags is currenly selected animal.
			if (replacementEarTagForms.getItems().size() > 0) {
				for (DbDataObject currForm : replacementEarTagForms.getItems()) {

					// Get from current form all applied fields for the current
					// form
					DbDataArray appliedFieldsForForm = svr
							.getObjectsByParentId(currForm.getObject_id(),
									66L, null, 0, 0);
					if (appliedFieldsForForm.getItems().size() > 0) {
						for (DbDataObject tempField : appliedFieldsForForm
								.getItems()) {
							// Each filled field's type is looked up to tell the "old" tag field
							// from the "new" tag field by LABEL_CODE.
							if (tempField.getVal("FIELD_TYPE_ID") != null) {
								Long tempFieldTypeId = Long.valueOf(tempField
										.getVal("FIELD_TYPE_ID").toString());
								DbDataObject formFieldType = svr
										.getObjectById(tempFieldTypeId, 64L,
												null);

								if (formFieldType != null) {
									// check if the formFieldType is
									// edbar.2016.ear_tag_replacement.old
									if (formFieldType.getVal("LABEL_CODE")
											.toString()
											.equals("edbar.2016.ear_tag_replacement.old")) {
										// The old tag is taken only when it equals the current
										// animal's EAR_TAG_NUMBER. The new tag is taken from any
										// non-null value.
										if (tempField.getVal("VALUE") != null
												&& tempField.getVal("VALUE")
												.toString()
												.equals(currAnimal.getVal(
														"EAR_TAG_NUMBER")
														.toString())) {
											oldAnimalEarTag = tempField.getVal(
													"VALUE").toString();
										}
									}

									// check if the formFieldType is
									// edbar.2016.ear_tag_replacement.new
									if (formFieldType.getVal("LABEL_CODE")
											.toString()
											.equals("edbar.2016.ear_tag_replacement.new")) {
										if (tempField.getVal("VALUE") != null)
											newAnimalEarTag = tempField.getVal(
													"VALUE").toString();
									}
								}
							}
						}

						// Both tags are declared outside the form loop and never reset, so once
						// set they carry over to later forms.
						if (!newAnimalEarTag.equals("")
								&& !oldAnimalEarTag.equals("")) {
							// Based on newAnimalEarTag search for the same ear
							// tag in animals table

							DbSearchExpression dbSearchAnimal = new DbSearchExpression();

							DbSearchCriterion searchByEarTagNumber = new DbSearchCriterion(
									"EAR_TAG_NUMBER",
									DbSearchCriterion.DbCompareOperand.EQUAL,
									newAnimalEarTag);

							dbSearchAnimal.addDbSearchItem(searchByEarTagNumber);

							DbDataArray foundAnimals = svr.getObjects(
									dbSearchAnimal,
									SvReader.getTypeIdByName("ANIMAL"), new DateTime(), 1000, 0);

							if (foundAnimals.getItems().size() > 0) {
								DbDataArray foundFarmerForAnimal = svr
										.getObjectsByLinkedId(
												foundAnimals.getItems().get(0)
														.getObject_id(),
												SvReader.getTypeIdByName("ANIMAL"),
												"LINK_ANIMAL_FARMER",
												SvReader.getTypeIdByName(
														"FARMER"), false, null,
												0, 0, "VALID");
								// The application is read again here to get the parent id that the
								// farmer link is compared with.
								if (foundFarmerForAnimal.getItems().size() > 0) {
									DbDataArray animalsForFarmer = svr.getObjectsByLinkedId(
													foundAnimals
															.getItems().get(0)
															.getObject_id(),
													SvReader.getTypeIdByName("ANIMAL"),
													"LINK_ANIMAL_FARMER",
													SvReader.getTypeIdByName("FARMER"),
													false, null, 0, 0, "VALID");
									DbDataObject appObj = svr.getObjectById(appId,SvReader.getTypeIdByName("APPLICATION"), null);
									
									if (animalsForFarmer.getItems().size() > 0
											&& animalsForFarmer.getItems()
													.get(0).getObject_id().equals(appObj.getParent_id())) {
										admControlVal = 1;
									}
								}
							}
						}
					}
				}
			}
		}

		return admControlVal;
	}
}
