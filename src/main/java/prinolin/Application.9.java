package prinolin;
import com.prtech.svarog.I18n;
import com.prtech.svarog.SvCore;
import com.prtech.svarog.SvException;
import com.prtech.svarog.SvLink;
import com.prtech.svarog.SvLock;
import com.prtech.svarog.SvReader;
import com.prtech.svarog.SvWriter;
import com.prtech.svarog_common.DbDataArray;
import com.prtech.svarog_common.DbDataObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.json.JSONException;

@Path("/application")
public class Application {
	final static Logger log4j = LogManager.getLogger(Application.class.getName());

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
			long retval = 0L;

			// Only the first value of "DCL" and "id" is read. If either is absent, it stays 0.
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

			errorMsg[0] = "ok";

			if (errorMsg[0].equals("ok")) {
				DbDataObject object_toSave = new DbDataObject();
				retval = saveObjectAnimalImpl(object_toSave, application_id, measure_id, animal_id, DCLVAL, db,
						sessionId, null);
			}

		} catch (SvException e) {
			log4j.error(e);
			// Every SvException, including an invalid session, is answered with 401.
			return Response.status(401).entity(e.getMessage()).build();

		} finally {
			if (db != null)
				db.release();
		}

		return Response.status(200).entity(errorMsg[0]).type(MediaType.TEXT_PLAIN).build();
	}

	public Long saveObjectAnimalImpl(DbDataObject object_toSave, Long application_id, Long measure_id, Long animal_id,
			Long DCLVAL, SvReader db, String sessionId, HashMap<Long, DbDataObject> appliedAnimals) {

		Long errCode = 0L;
		String errorMsg = "ok";
		SvWriter svw = null;

		try {

			// The lock is keyed on the application id, so every claim write for one application
			// runs one at a time. The finally block releases it on every path, including the early
			// -1000 return.
			SvLock.getLock(application_id.toString(), true);
			svw = new SvWriter(db);
			if (application_id != null && application_id != 0L) {
				object_toSave.setParent_id(application_id);
			}

			// Check if the measure ID should be treated as one with sub measure
			DbDataObject mObj = db.getObjectById(measure_id, SvReader.getTypeIdByName("SUPPORT_TYPE"), null);
			// Check if it has added sub measures
			if (mObj != null && mObj.getVal("support_code") != null) {
				// For these codes, the animal must already hold a claim with DCL = 1 under the
				// first measure linked to this one. Otherwise the save is refused with a message
				// that depends on the code.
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
					// When declaring anything other than 1 under these codes, the same DCL is
					// pushed to every linked measure where the animal already has a claim. Only
					// the last recursive result is kept in errCode.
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
										errCode = saveObjectAnimalImpl(object_toSave2_2, application_id,
												dbo.getObject_id(), animal_id, DCLVAL, db, sessionId, appliedAnimals);

									}
								}
							}
						}
					}
				}
			}

			// -1000 means the linked-measure check failed. In that case nothing is saved and no
			// link is made.
			if (!errorMsg.equals("ok")) {
				return -1000L;
			}

			object_toSave.setObject_type(SvReader.getTypeIdByName("SUPPORT_CLAIM", null));

			object_toSave.setVal("DCL", DCLVAL);

			DbDataObject currDbo = null;
			// The bulk path passes rows it has already loaded, keyed by animal id. This skips a
			// query per animal, and a missing entry falls back to the query below.
			if (appliedAnimals != null) {
				currDbo = appliedAnimals.get(animal_id);
			}
			if (currDbo == null) {
				DbDataArray dba = getClaimByParamAnimal(sessionId, application_id, measure_id, animal_id, db);
				if (dba != null && dba.getItems().size() > 0) {
					if (dba.getItems().size() > 1) {
						// A second claim for the same application, measure and animal breaks the
						// one-claim-per-combination rule, so it aborts the save.
						throw (new SvException("Multiple values for one animal combination found",
								db.getInstanceUser()));
					}
					List<DbDataObject> dblist = dba.getItems();
					currDbo = dblist.get(0);
				}
			}
			// Rows with object type 0 are joined rows. Their claim data is read from the LNK3_
			// columns rather than from the row itself.
			Boolean isComplex = currDbo == null ? false : currDbo.getObject_type().equals(0L);

			// A joined row with no LNK3_OBJECT_ID means the animal has no claim yet, so a new one
			// is created below.
			Boolean hasClaim = (currDbo != null && !isComplex) || ((currDbo != null && isComplex)
					&& currDbo.getVal("LNK3_OBJECT_ID") != null);

			if (hasClaim) {

				if (isComplex) {
					object_toSave.setObject_id(
							(Long) currDbo.getVal("LNK3_OBJECT_ID") == null ? 0L : (Long) currDbo.getVal("LNK3_OBJECT_ID"));
					object_toSave.setPkid(
							(Long) currDbo.getVal("LNK3_PKID") == null ? 0L : (Long) currDbo.getVal("LNK3_PKID"));
					object_toSave.setObject_type(SvReader.getTypeIdByName("SUPPORT_CLAIM"));
					object_toSave.setVal("DCL", (Long) currDbo.getVal("LNK3_DCL"));
				} else {
					object_toSave = currDbo;
				}

				// The claim is rewritten only when DCL changes. Repeating the same value writes
				// nothing.
				if (object_toSave.getVal("DCL") == null || !object_toSave.getVal("DCL").equals(DCLVAL)) {
					object_toSave.setVal("DCL", DCLVAL);
					// Save the changed declaration of the existing claim
					svw.saveObject(object_toSave);
				}
			} else {
				// Save the new claim and link it to the measure and the animal

				svw.saveObject(object_toSave);

				DbDataObject dbl = SvCore.getLinkType("LINK_SUPPORT_CLAIM_WITH_ANIMAL",
						SvReader.getTypeIdByName("SUPPORT_CLAIM", null), SvReader.getTypeIdByName("ANIMAL", null));
				DbDataObject db2 = SvCore.getLinkType("LINK_SUPPORT_CLAIM_WITH_SUPPORT_TYPE",
						SvReader.getTypeIdByName("SUPPORT_CLAIM", null),
						SvReader.getTypeIdByName("SUPPORT_TYPE", null));
				SvLink svl = new SvLink(db);
				// The links use the id the new claim receives on save, so they must come after
				// saveObject.
				svl.linkObjects(object_toSave.getObject_id(), measure_id, db2.getObject_id(), null);
				svl.linkObjects(object_toSave.getObject_id(), animal_id, dbl.getObject_id(), null);

			}

			if (errCode != 0L) {
			}
		} catch (SvException e) {
			// On failure, this returns whatever errCode held so far, which is 0 unless a recursive
			// call set it.
			log4j.error(e.getFormattedMessage());
			return errCode;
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
			// saveObjectAnimalImpl takes and releases this same lock key again for each animal.
			SvLock.getLock(application_id.toString(), true);
			// All animals are declared in one transaction. They are committed together at the end,
			// or rolled back together by the catch block on any exception.
			db.setAutoCommit(false);
			Integer iter = 0;
			Long errCode = 0L;
			Long applicantId = 0L;

			DbDataObject dboapp = db.getObjectById(application_id, SvReader.getTypeIdByName("APPLICATION", null), null);
			applicantId = dboapp.getParent_id();
			ArrayList<String> objIds = new ArrayList<String>();
			DbDataObject object_toSave;
			DbDataArray finalList = new DbDataArray();
			DbDataArray compatibleAnimals = Application.getAnimalMeasureDataDb(application_id, applicantId, measure_id,
					finalList, sessionId, db);

			// The map is filled before the loop so each call finds the animal's existing row
			// without querying again.
			HashMap<Long, DbDataObject> allAppliedMap = new HashMap<Long, DbDataObject>();
			for (DbDataObject dboAni : compatibleAnimals.getItems()) {
				allAppliedMap.put((Long) dboAni.getVal("TBL1_OBJECT_ID"), dboAni);
			}
			for (DbDataObject dboAnimal : compatibleAnimals.getItems()) {
				// The bulk action always declares DCL = 1 for every compatible animal.
				Long DCLVAL = 1L;
				Long animalId = (Long) dboAnimal.getVal("TBL1_OBJECT_ID");
				object_toSave = new DbDataObject();

				String[] errorMsg = new String[1];
				errorMsg[0] = "ok";

				errCode = saveObjectAnimalImpl(object_toSave, application_id, measure_id, animalId, DCLVAL, db,
						sessionId, allAppliedMap);
				objIds.add(errCode.toString());

				iter++;
			}
			db.dbCommit();
		} catch (Exception ex) {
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
				// Person type "P" uses id_no, and any other type uses tax_no. The chosen value is
				// appended to the bank account to form the KIBS key.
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
			// Only a missing application gives this message. A missing farmer returns the empty
			// string.
			kibsError = I18n.getText("user.farmer_not_found");
		}
		return kibsError;
	}

	public String checkKibs(String embBankCombo, HttpServletRequest request) {
		String strUrl = "";
		String servicesUrl;
		String svcResponse;
		try {

			HttpSession ses = request.getSession();
			servicesUrl = (String) ses.getServletContext().getInitParameter("kibs_check.url");

			// The combined value is URL-encoded as UTF-8 because it travels as a query parameter.
			strUrl = servicesUrl + "?val2check=" + URLEncoder.encode(String.valueOf(embBankCombo), "UTF-8");
			URL url = new URL(strUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept", "text/html");

			svcResponse = "";
			// On a non-200 status the body comes from the error stream, and it is still checked
			// for "OK" below.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				svcResponse = IOUtils.toString(conn.getErrorStream(), "UTF-8").trim();
			} else
				svcResponse = IOUtils.toString(conn.getInputStream(), "UTF-8").trim();
			conn.disconnect();
			// Only the first two characters decide the result. A response shorter than two
			// characters throws and ends in the catch warning.
			if (svcResponse.substring(0, 2).equals("OK")) {
				// ok - pass
				return null;
			} else
				return "WRN:" + I18n.getText("applicant.bank_account_verification_failed");

		} catch (Exception e) {
			System.out.println("Error verifying KIBS");
			e.printStackTrace();

			// Any failure becomes a "WRN:" string rather than an exception, so callers must treat
			// it as a warning text.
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
			
			dboForm = new DbDataObject();
			dboForm.setObject_type(65L);
			dboForm.setParent_id(application_id);

			// Vadi od baza generiranata forma i soodvetnata grupa na polinja
			Long saveError = 0L;
			Long formObjId = searchForObjId(63L, "LABEL_CODE", formTypeObjId, db);
			// Извлечи ги сите полиња врзани за формата

			DbDataArray fields = db.getObjectsByLinkedId(formObjId, 63L, "FORM_FIELD_LINK", 64L, false, null, 0, 0);
			for (DbDataObject dbo : fields.getItems()) {
				String fName = (String) dbo.getVal("FIELD_NAME");
				if (fName == null || fName.equals("")) {
					fName = (String) dbo.getVal("LABEL_CODE");
				}

				// The path segment holds the literal "null" when no comment was sent, so a default
				// note is used.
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
					// The date must match dd.MM.yyyy HH:mm:ss. For example, 05.03.2024 14:30:00
					// parses, while 05.03.2024 alone does not.
					DateTime dateTime = DateTime.parse(date, DateTimeFormat.forPattern(pattern));

					app.setVal("ARCHIVE_DATE", dateTime);

					svw.saveObject(app);
				}

			}

			// The form and the application's ARCHIVE_DATE are committed together, and an
			// SvException rolls back both.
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
		// An empty warning is reported as "ok".
		validationWarning = validationWarning == null || validationWarning.equals("") ? "ok" : validationWarning;
		return Response.status(200).entity(validationWarning).type(MediaType.TEXT_PLAIN).build();
	}

}
