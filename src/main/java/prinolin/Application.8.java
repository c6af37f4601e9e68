package prinolin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.prtech.svarog.CodeList;
import com.prtech.svarog.I18n;
import com.prtech.svarog.SvConf;
import com.prtech.svarog.SvException;
import com.prtech.svarog.SvReader;
import com.prtech.svarog_common.DbDataArray;
import com.prtech.svarog_common.DbDataObject;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;

/**
 * Builds the jqGrid setup for the animal rows of one application and support type, and returns it
 * as a JavaScript snippet rather than JSON so that callbacks can be real functions.
 */
@Path("/application")
public class Application {
	static final Logger log4j = LogManager.getLogger(Application.class.getName());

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

			// The reader is opened per request and released in the finally block on every path,
			// including the 401 return.
			db = new SvReader(sessionId);
			AdmControl getStatus = new AdmControl();
			// Provjera da li postoji ADM kontrola za aplikaciju koja se unosi
			Response ds = getStatus.getSupportTypeStatus(sessionId, application_id, measure_id, "Y", 0, 0, "N");
			// The ADM control status is read from the response entity text; an empty string and
			// IN_PROCESS are handled alike further down.
			String m_status = ds.getEntity().toString();
			JsonObject retJson = new JsonObject();
			// Uzmi sve potrebne podatke iz baze po zadatim id-ijima
			DbDataObject application = db.getObjectById(application_id, SvReader.getTypeIdByName("APPLICATION", null),
					null);
			String status = application.getStatus();
			DbDataObject table = db.getObjectById(measure_id, SvReader.getTypeIdByName("SUPPORT_TYPE", null), null);
			// Select all fields of the ANIMAL, ANIMAL_TYPE and SUPPORT_CLAIM object types
			DbDataArray fieldsAnimal = db.getObjectsByParentId((SvReader.getTypeIdByName("ANIMAL", null)), 51L, null, 0,
					0);
			DbDataArray fieldsAniCODE = db.getObjectsByParentId((SvReader.getTypeIdByName("ANIMAL_TYPE", null)), 51L,
					null, 0, 0);
			DbDataArray fieldsDCL = db.getObjectsByParentId((SvReader.getTypeIdByName("SUPPORT_CLAIM", null)), 51L, null,
					0, 0);
			// Koristenje indexa za mapiranje
			fieldsAnimal.rebuildIndex("FIELD_NAME");
			// The rebuilt index is what the type-id-plus-name lookups below rely on; a field that
			// is not found adds a null entry, which the second column loop skips.
			fieldsAniCODE.rebuildIndex("FIELD_NAME");
			fieldsDCL.rebuildIndex("FIELD_NAME");
			// Lista polja koja idu u grid
			DbDataArray finFields = new DbDataArray();

			// Common fields are listed under parent 1, and the same 51L parent id is used for
			// every field lookup here. Index keys are the parent type id followed by the
			// upper-case field name, e.g. 1 + "OBJECT_ID" gives "1OBJECT_ID".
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

			// The grid caption is the support type code and description, e.g. "CODE -
			// description".
			String titleCode = (String) table.getVal("SUPPORT_CODE") + " - " + (String) table.getVal("SUPPORT_DESCR");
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

			// Submitted or changed applications get a read-only grid: no cell editing, no save URL
			// and no before-edit placeholder.
			if (status.equals("SUBMITTED") || status.equals("CHANGED")) {
				retJson.addProperty("cellEdit", false);

			}

			else {

				// This is a placeholder string; after serialization the quoted text is replaced
				// with a JavaScript function, which Gson alone cannot emit.
				retJson.addProperty("beforeEditCell", "{PH_BEFORECELLEDIT}");
				retJson.addProperty("cellEdit", true);

				retJson.addProperty("cellsubmit", "remote");

				retJson.addProperty("cellurl", "/triglav_rest/application/saveObjectAnimal/" + sessionId + "/"
						+ application_id + "/" + measure_id);
				// This placeholder is also replaced after serialization. It only exists in this
				// branch, so the replace is a no-op for read-only grids.
				retJson.addProperty("afterSubmitCell", "{REPLACE_AFTERSUBMIT}");

			}

			// Tekst funkcije za subgrid
			String textSubgrid = "function(subgrid_id, row_id) { var subgrid_table_id, pager_id; subgrid_table_id = subgrid_id+\"_t\"; pager_id = \"p_\"+subgrid_table_id; var fragment = create(\"<div id='\"+pager_id+\"'></div>\"); document.getElementById(\"gridHolder\").appendChild(fragment);  \\$(\"#\"+subgrid_id).html(\"<table id='\"+subgrid_table_id+\"' class='scroll'></table><div id='\"+pager_id+\"' class='scroll'></div>\");";

			String Subgrid = "";

			String FinalSubgrid = textSubgrid + Subgrid + "}";

			retJson.addProperty("url", "/triglav_rest/application/getAnimalMeasureDataByAppId/" + sessionId + "/"
					+ applicant_id + "/" + measure_id + "/" + application_id);

			retJson.addProperty("editurl ", "/triglav_rest/application/saveObject/" + sessionId + "/" + 0 + "/" + 0
					+ "/");
			retJson.addProperty("saveurl ", "/triglav_rest/application/saveObject/" + sessionId + "/" + 0 + "/" + 0
					+ "/");

			JsonArray colModel = new JsonArray();
			JsonArray colNames = new JsonArray();

			String selectOption = "";

			// Generiši property-je od kolona na osnovu vrijednosti iz liste
			for (DbDataObject obj : repoFields.getItems()) {
				// jqGrid pairs colNames and colModel by position. Every skip must therefore drop
				// both entries, and every kept field must add exactly one to each.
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

					// Mandatory fields (IS_NULL false) get a trailing asterisk on the translated
					// label. IS_NULL is unboxed, so it has to be set on every field in finFields.
					if (title == null)
						colNames.add(JsonNull.INSTANCE);
					else
						colNames.add(new JsonPrimitive(title));

					jsCol.addProperty("name", (String) obj.getVal("FIELD_NAME"));
					jsCol.addProperty("index", (String) obj.getVal("FIELD_NAME"));
					JsonObject subObj2 = new JsonObject();

					// Columns start non-editable; only the DCL branch for non-ADM users turns
					// editing back on.
					jsCol.addProperty("editable", false);

					// Only an ADM user on an application in ADM_CTRL gets the ADM and DCL columns
					// as 1/0 select editors; every other column is locked read-only.
					if (status.equals("ADM_CTRL") && user_type.equals("ADM")) {
						if (obj.getVal("FIELD_NAME").equals("ADM")) {
							JsonObject subObj = new JsonObject();
							JsonObject listvalue = new JsonObject();
							listvalue.addProperty("value", "1:Да;0:Не");
							subObj.addProperty("readonly", false);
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
						if (obj.getVal("FIELD_NAME").equals("ADM")) {
							JsonObject subObj = new JsonObject();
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

					// This block runs after the role branches, and add or addProperty with an
					// existing name replaces it. Once the ADM control is no longer IN_PROCESS or
					// empty, editoptions set above are overwritten and ADM becomes non-editable.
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

					// A code list turns the column into a lookup of CODE_VALUE to translated
					// label. An empty list adds no editoptions.
					Long codeListId = (Long) obj.getVal("code_list_id");
					if (codeListId != null) {
						JsonObject jsCodes = new JsonObject();

						JsonObject subObj = new JsonObject();

						DbDataArray object = new CodeList(db).getCodeListBase(codeListId);
						// editoptions is reassigned on each pass, but always with the same growing
						// jsCodes object, so the final value holds every code in the list.
						for (DbDataObject objCodes : object.getItems()) {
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
					String objType2 = (String) obj.getVal("field_name");

					// Create JSON object for column's rules
					JsonObject jsOpt1 = new JsonObject();

					// PKID ide bez pravila
					if (objType2.equals("PKID")) {

						// PKID columns get no editrules but still add their colModel entry,
						// keeping the arrays aligned with colNames.
						colModel.add(jsCol);
						continue;
					}

					String objType1 = (String) obj.getVal("field_type");
					// Numeric fields
					if (objType1.equals("NUMERIC")) {
						// Dodaj property number
						jsOpt1.addProperty("number", true);
						// NUMERIC columns get number validation and remain in the edit form even
						// when hidden.
						jsOpt1.addProperty("edithidden", true);
						jsCol.add("editrules", jsOpt1);

						colModel.add(jsCol);
						continue;
					}

					colModel.add(jsCol);
				}
			}

			// Both arrays are set after the loops, so their final lengths must match.
			retJson.add("colNames", colNames); /* set the names in config */
			retJson.add("colModel", colModel);

			// Serialization must come before the placeholder replaces, because the replaces match
			// the quoted JSON form of each placeholder.
			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			retvalString = gson.toJson(retJson);

			// Definisi function da ti procesuira vrijednosti nakon submita

			String afterSubmitCell = "function(response,postdata){if(response.responseText==\"ok\")"
					+ "success=true; else success = false;return [success,response.responseText]}";
			// The surrounding quotes are replaced too, leaving a bare function. In the same way,
			// any "{SEL_ROW_PH}" string, for example from gui_metadata, becomes the bare
			// identifier saveEdit.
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

			String beforeShowingForm = "";

			String addCfg = "{addCaption: \"НОВ ЗАПИС - *задолжителни полиња\"," + "recreateForm: true,"
					+ "closeAfterAdd: true," + "bSubmit: \"Потврди\"," + "bCancel: \"Поништи\"" + afterSubmit
					+ textFormater
					+ "}";

			String deleteCfg = "{caption: \"ИЗБРИШИ\"," + "msg: \"Избриши го селектираниот ред ?\","
					+ "bSubmit: \"Потврди\"," + "bCancel: \"Поништи\"," + "recreateForm: true,"
					+ "closeAfterDelete: true," + "reloadAfterSubmit: true," + "closeAfterDelete: true" + "}";

			String strPager = "";

			// Selectors pass through jsString so that ids from the URL end up as escaped, quoted
			// JavaScript string literals.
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
			// The grid must be created before navGrid is chained on the same table, so both calls
			// sit in one ready handler in this order.
			if (status.equals("SUBMITTED") || status.equals("CHANGED")) {
				retvalString = "jQuery(document).ready(function() {$(" + tableSelector + ").jqGrid(" + retvalString
						+ ");" + strPager + "});";

			} else {
				if (status.equals("ADM_CTRL") && user_type.equals("ADM")) {

					String saveCurrentEdit = "{ caption:\"Зачувај промени\", buttonicon:\"ui-icon-newwin\", onClickButton: function (){"
							+ "saveCurrentEdit();"
							+ "}, position: \"last\", title:\"\", cursor: \"pointer\"}";

					// The ADM apply button is offered only while the ADM control is IN_PROCESS or
					// has no status; the save-edit button is always added.
					if (m_status.equals("IN_PROCESS") || m_status.isEmpty()) {
						// Also add custom nav save button
						String saveallAdm = "{ caption:\"Административна контрола\", buttonicon:\"ui-icon-newwin\", "
								+ "onClickButton: function() { saveADM(" + measure_id.toString() + ", '1');"
								+ "}, position: \"last\", id:\"applyadm\", title:\"\", cursor: \"pointer\"}";

						strPager += ".jqGrid('navButtonAdd'," + pagerSelector + "," + saveallAdm + ")";

					}

					strPager += ".jqGrid('navButtonAdd'," + pagerSelector + "," + saveCurrentEdit + ")";

					// The before-edit placeholder is replaced only after the final script is
					// assembled. The function stores the edited cell's row and column in
					// globalIRow and globalICol.
					retvalString = "jQuery(document).ready(function() {$(" + tableSelector + ").jqGrid(" + retvalString
							+ ");" + strPager + "});";
					// sada u posljednjem koraku zamijeni placeholder
					retvalString = retvalString.replace("\"{PH_BEFORECELLEDIT}\"", beforeCellEdit);
				} else {

					String saveCurrentEdit = "{ caption:\"Зачувај промени\", buttonicon:\"ui-icon-newwin\", onClickButton: function (){"
							+ "saveCurrentEdit();"
							+ "}, position: \"last\", title:\"\", cursor: \"pointer\"}";

					String strExtButtonParams = "{ caption:\"Аплицирај за сите\", buttonicon:\"ui-icon-newwin\", onClickButton: function (){"
							+ "saveall(" + measure_id.toString() + ", '2');"
							+ "}, position: \"last\", id:\"applydcl\", title:\"\", cursor: \"pointer\"}";

					strPager += ".jqGrid('navButtonAdd'," + pagerSelector + "," + strExtButtonParams + ")";

					strPager += ".jqGrid('navButtonAdd'," + pagerSelector + "," + saveCurrentEdit + ")";

					// Non-ADM editable grids get the apply-to-all button (saveall with '2') before
					// the save-edit button, which sets their order on the pager.
					retvalString = "jQuery(document).ready(function() {$(" + tableSelector + ").jqGrid(" + retvalString
							+ ");" + strPager + "});";
					// sada u posljednjem koraku zamijeni placeholder
					retvalString = retvalString.replace("\"{PH_BEFORECELLEDIT}\"", beforeCellEdit);
				}
			}

		} catch (SvException e) {
			// Only SvException is turned into a 401 with its message; other exceptions propagate
			// to the container.
			log4j.error(e);
			return Response.status(401).entity(e.getMessage()).build();
		} finally {
			if (db != null)
				db.release();
		}

		return Response.status(200).entity(retvalString).build();
	}

	/**
	 * Gson produces a double-quoted, escaped string, e.g. #tbl becomes "#tbl", ready to embed in
	 * the generated script.
	 */
	private static String jsString(String value) {
		return new Gson().toJson(value);
	}

}
