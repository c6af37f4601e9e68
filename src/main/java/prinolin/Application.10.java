package prinolin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.prtech.svarog.CodeList;
import com.prtech.svarog.I18n;
import com.prtech.svarog.SvCore;
import com.prtech.svarog.SvException;
import com.prtech.svarog.SvReader;
import com.prtech.svarog.SvWriter;
import com.prtech.svarog_common.DbDataArray;
import com.prtech.svarog_common.DbDataObject;
import com.prtech.svarog_common.DbSearch;
import com.prtech.svarog_common.DbSearchCriterion;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

/**
 * REST resource under /application for reading and saving the forms of an application. The forms
 * are type-65 objects whose parent is the application.
 */
@Path("/application")
public class Application {

	static final Logger log4j = LogManager.getLogger(Application.class.getName());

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
			// With auto-commit off, the save only becomes permanent at dbCommit. Every early
			// return above that point leaves it uncommitted.
			db.setAutoCommit(false);
			DbDataObject dboForm = null;
			dboForm = new DbDataObject();
			dboForm.setObject_type(65L);
			dboForm.setParent_id(application_id);
			// This resolves the form type by its label code. Its fields are the type-64 objects
			// linked through FORM_FIELD_LINK.
			Long formObjId = searchForObjId(63L, "LABEL_CODE", formTypeObjId, db);
			DbDataArray fields = db.getObjectsByLinkedId(formObjId, 63L,
					"FORM_FIELD_LINK", 64L, false, null, 0, 0);

			String labelForErrorCode = "";

			for (DbDataObject dbo : fields.getItems()) {
				String fName = (String) dbo.getVal("FIELD_NAME");
				// A field without a FIELD_NAME is matched by its LABEL_CODE instead.
				if (fName == null || fName.equals("")) {
					fName = (String) dbo.getVal("LABEL_CODE");
				}
				String fType = (String) dbo.getVal("FIELD_TYPE");

				// Load data from formVals for the corresponding field
				try {
					// This copies the posted value of one field onto dboForm. A result of 1, -1 or
					// -2 stops the request before anything is saved or committed. Any other result
					// continues with the next field.
					Long validationField = loadDataFromPopUp(dboForm, formVals, fType, fName);
					if (validationField.equals(1L)) {
						// Validation failures come back as status 200 with a plain-text message,
						// the same channel as "ok", so the client has to read the body to tell
						// them apart.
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
			// Only the first PKID value is used. An unparseable PKID is stored as 0.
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
				// The id is read only when the request also carried PKID. An unparseable id
				// becomes 0, which skips the ownership check below.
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

			// An id that points to a form of another application, or to no form at all, is
			// rejected with 404 before anything is written.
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
			// A selection of "0" in any of these lists blocks the save.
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
				String appyFor1_1A = ServiceChecks.generateAppliedCropsFor1_1A(dboForm);

				// An empty crop list returns error.saveForm_noData without saving.
				if (appyFor1_1A == null || appyFor1_1A.trim().equals("")) {
					return Response.status(200).entity(I18n.getText("error.saveForm_noData"))
							.type(MediaType.TEXT_PLAIN).build();
				} else {
					// This assignment overwrites canSaveForm, so it can re-enable a save that an
					// earlier "0" check blocked. The same holds for the later form-specific
					// checks.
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
					canSaveForm = false;
					labelForErrorCode = "warn.cannotSaveWithChoose";
				} else {
					canSaveForm = true;
				}
			}

			// Specific user check for d2 15 form
			if (formTypeObjId.equals("mk.d2.15_2016")) {
				// Both fattener numbers missing, or a "0" place or slaughterhouse, blocks the
				// save.
				if ((dboForm.getVal("mk.ff2016.FattenersNumber_1") == null
						&& dboForm.getVal("mk.ff2016.FattenersNumber_2") == null)
						|| (dboForm.getVal("mk.ff2016.PlaceWithPopulation").equals("0")
								|| dboForm.getVal("mk.ff2016.ListWithSlaughterHouses_2.15").equals("0"))) {
					canSaveForm = false;
					labelForErrorCode = "warn.cannotSaveWithChoose";
				} else {
					canSaveForm = true;
				}
			}
			
			// Bank account check for mk.BasicDataFarmerDoc
			if (formTypeObjId.equals("mk.BasicDataFarmerDoc")) {
				// A bank account warning does not block the save. It only becomes the response
				// body in place of "ok".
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
			}

			// A null or empty warning is reported as "ok".
			validationWarning = (validationWarning!=null && !validationWarning.equals("")) ? validationWarning : "ok";
			
			db.dbCommit();

		} catch (SvException e) {
			log4j.error(e);
			// Every SvException is answered with 401 and the translated label code of the
			// exception.
			return Response.status(401).entity(I18n.getText(e.getLabelCode())).build();
		} finally {
			if (db != null) {
				db.release();
			}
			if (svw != null) {
				svw.release();
			}
			if (db != null) {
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
		Boolean canSaveForm = true;
		String validationWarning="";
		DbDataArray formTypeObjects = null;
		DbDataObject appObj = null;
		DbDataArray formVals = null;
		
		try {
			db = new SvReader(sessionId);
			db.setAutoCommit(false);

			svw = new SvWriter(db);
			DbDataObject dboForm = null;
			// formCategory "2" selects group mode. Any other value selects a single form looked up
			// by formCode.
			String isGroup = formCategory.equals("2") ? "Y" : "N";
			
			if (application_id != null) {
				appObj = db.getObjectById(application_id, SvReader.getTypeIdByName("APPLICATION"), null);

			}

			// Measure 0 means the yes/no documents for administrative completeness of the
			// application.
			if (measure_id == 0) {
				formTypeObjects = AdmControl.getListOfYNdocsForAdmCompleteness(appObj, db);
			} else {
				if (isGroup.equals("Y")) {
					DbDataObject dbLink = SvCore.getLinkType("FORM_TYPE_PARENT", 63L,
							SvReader.getTypeIdByName("SUPPORT_TYPE", null));
					// If the FORM_TYPE_PARENT link type is absent, no form types are found and the
					// request ends with 404.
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

			if ((formTypeObjects == null || (formTypeObjects.getItems().size() < 1))) {
				return Response.status(404).entity("No form types found").build();
			}

			formVals = getFormDataImpl(db, application_id, formTypeObjects, null, null, formCategory);
			// The field list always comes from the form type named by formCode, even in group
			// mode.
			Long formObjId = searchForObjId(63L, "LABEL_CODE", formCode, db);		
			DbDataArray fields = db.getObjectsByLinkedId(formObjId, 63L,
					"FORM_FIELD_LINK", 64L, false, null, 0, 0);

			
			DbDataArray dboFormsave = new DbDataArray();
			for (DbDataObject formV : formVals.getItems()) {

				dboForm = new DbDataObject();
				dboForm.setObject_type(65L);
				dboForm.setParent_id(application_id);

				for (DbDataObject dbo : fields.getItems()) {
					String fName = (String) dbo.getVal("LABEL_CODE");

					// Only fields that have a label code and a loaded value are copied. Each is
					// written twice, under its own name and with the suffix _1ST.
					if (fName == null || fName.equals("") || formV.getVal(fName) == null) {
						continue;
					} else {
						dboForm.setVal(fName, formV.getVal(fName));
						dboForm.setVal(fName + "_1ST", formV.getVal(fName));
					}

				}
				// Keeping the loaded PKID and object id makes the save update the existing forms
				// rather than create new ones.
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
			// All forms are saved in one call and committed together. A failure rolls back the
			// whole batch.
			svw.saveObject(dboFormsave, false);
			db.dbCommit();

		} catch (SvException e) {
			log4j.error(e.getFormattedMessage(), e);
			try {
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

			// Only the first value of each key is used. A missing key keeps its default of 0.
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

			// Without an "id" entry this looks up object id 0.
			dboInstance = db.getObjectById(formInstanceId, 65L, null);
			if (dboInstance == null || !application_id.equals(dboInstance.getParent_id())) {
				return Response.status(404).entity("Form not found").build();
			}
			

			// FIRST_CHECK is the only value this endpoint writes.
			dboInstance.setVal("FIRST_CHECK", ADMVAL);
			svw.saveObject(dboInstance);

		} catch (SvException e) {

			log4j.error(e);
			try {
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
		// Older route: group mode is derived from formCategory "2" instead of being passed in.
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
			// The forms are returned ordered by LABEL_CODE.
			ArrayList<DbDataObject> tempList = formVals.getSortedItems("LABEL_CODE");
			formVals = new DbDataArray();
			for (DbDataObject dbtemp : tempList) {
				formVals.addDataItem(dbtemp);
			}
			// Field definitions are loaded only for a single form, taken from the first form type
			// found. Group mode sends an empty field list.
			if (!isGroup.equals("Y")) {
				formFieldFields = dbu.getObjectsByLinkedId(formTypeObjects.getItems().get(0).getObject_id(),
						63L, "FORM_FIELD_LINK",
						64L, false, null, 0, 0);
			}
			// The table columns are the fields of type 65.
			formFields = SvReader.getFields(65L);

			cl = new CodeList(dbu);
			JsonObject jObj = formVals.getMembersJson().getTabularJson("", formVals, formFields, formFieldFields, null,
					cl);
			Gson gson = new Gson();
			retvalString = gson.toJson(jObj);
		} catch (SvException e) {
			log4j.error(e);
			try {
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
	 * When there is not exactly one form, this creates one pre-filled with the farmer's address,
	 * municipality and phone and returns null. When there is exactly one form, it returns the
	 * forms unchanged.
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
				// Without a farmer, nothing is created.
				if (dboFarmer != null) {
					DbDataObject formBasicInfo = new DbDataObject();
					formBasicInfo.setVal("mk.ff.basicDataFarmer.address", dboFarmer.getVal("farm_address"));
					formBasicInfo.setVal("mk.ff.basicDataFarmer.munic", dboFarmer.getVal("farm_munic"));
					formBasicInfo.setVal("mk.ff.basicDataFarmer.phone", dboFarmer.getVal("phone"));
					formBasicInfo.setParent_id(application_id);
					formBasicInfo.setObject_type(65L);
					// formObjIds must hold at least one id. The first id becomes the type of the
					// new form.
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

}
