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
import com.prtech.svarog.SvConf;
import com.prtech.svarog.SvException;
import com.prtech.svarog.SvReader;
import com.prtech.svarog_common.DbDataArray;
import com.prtech.svarog_common.DbDataObject;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * RESTful services class handling the application objects represented by
 * DbDataObject class
 *
 */
@Path("/application")
public class Application {
	static final Logger log4j = LogManager.getLogger(Application.class
			.getName());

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
		// bttClicked, app_status and user_type are compared with equals on the value itself, so
		// none of them may be null. A bttClicked of "1" selects form-row saving; any other value
		// selects cell editing.
		try {
			JsonObject addParams = new JsonObject();
			addParams.addProperty("useDefValues", true);

			JsonObject addParamsSub = new JsonObject();
			addParamsSub.addProperty("keys", true);

			JsonObject addParamsSub2 = new JsonObject();
			addParamsSub2.addProperty("_dokdata", "FormData");

			addParamsSub.add("extraparam", addParamsSub2);
			addParams.add("addRowParams", addParamsSub);

			// Settings that must become JavaScript functions are stored here as quoted placeholder
			// strings, because JSON cannot hold functions. They are swapped for code after
			// serialization.
			JsonObject retJson = new JsonObject();
			retJson.addProperty("caption", gridTitle);
			retJson.addProperty("viewrecords", true);
			retJson.addProperty("sortorder", "asc");
			retJson.addProperty("loadonce", false);
			retJson.addProperty("datatype", "json");
			retJson.addProperty("height", grid_height);
			// With loadonce false the grid asks the server for data on each load, and shows up to
			// 1000 rows on one page.
			retJson.addProperty("rowNum", 1000);
			retJson.addProperty("page", 1);
			retJson.add("addParams", addParams);
			retJson.addProperty("pager", "#" + pagerId);
			retJson.addProperty("beforeEditCell", "{PH_BEFORECELLEDIT}");

			String textSubgrid = "function(subgrid_id, row_id) { " +
					"var subgrid_table_id, pager_id; " +
					"subgrid_table_id = subgrid_id+\"_t\"; " +
					"pager_id = \"p_\"+subgrid_table_id; " +
					"var fragment = create(\"<div id='\"+pager_id+\"'></div>\"); "
					+ "document.getElementById(\"gridHolder\").appendChild(fragment);  "
					+

					"\\$(\"#\"+subgrid_id).html(\"<table id='\"+subgrid_table_id+\"' class='scroll'></table><div id='\"+pager_id+\"' class='scroll'></div>\");";

			String Subgrid = "";
			svr = new SvReader(sessionId);
			DbDataObject dboAppObj = svr.getObjectById(application_id,
					SvReader.getTypeIdByName("APPLICATION"), null);

			String FinalSubgrid = textSubgrid + Subgrid + "}";

			// In mode "1" rows are saved through the form endpoints, and applicant_id appears only
			// in these save URLs.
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
				// Submitted or changed applications get a grid without cell editing. Otherwise
				// each edited cell is posted on its own to the single-value endpoint below.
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

			AdmControl getStatus = new AdmControl();
			Response ds = getStatus.getSupportTypeStatus(sessionId,
					application_id, measure_id, "Y", 0, 0, "N");
			// The entity must not be null. Its text is used as a status, and an empty text counts
			// as no status in the checks further down.
			String m_status = ds.getEntity().toString();

			JsonArray colModel = new JsonArray();
			JsonArray colNames = new JsonArray();
			// Each item that is not skipped adds exactly one entry to colNames and one to
			// colModel. jqGrid pairs them by position, so both arrays must stay the same length.
			for (DbDataObject obj : repoFields.getItems()) {

				if (((String) obj.getVal("FIELD_NAME")).equals("META_PKID")) {
					continue;
				}
				JsonObject jsCol = null;
				// Here gui_metadata must already be a JsonObject, while finFields carry it as JSON
				// text. A value of any other type ends up as an empty column definition.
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
				else {
					JsonObject subObj = new JsonObject();
					subObj.addProperty("readonly", true);
					jsCol.add("editoptions", subObj);
				}
				String title = (String) obj.getVal("LABEL_CODE");
				// IS_NULL is unboxed, so it must be present. False marks a required field and adds
				// an asterisk, e.g. a label translated as "Name" becomes "Name*".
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

			Integer idx = 0;
			// idx counts every position of finFields, nulls included, so idx - 1 and idx - 2 below
			// address the real neighbours in the list.
			for (DbDataObject obj : finFields.getItems()) {
				if (obj == null) {
					idx++;
					continue;
				}
				String metaJson = null;

				if (obj.getVal("gui_metadata") != null)
					metaJson = (String) obj.getVal("gui_metadata");

				// Text that is not valid JSON, or that parses to something other than an object,
				// is caught and yields an empty column definition.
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

				// From here on, add and addProperty replace an existing key. A later block
				// therefore overrides editoptions, editable or hidden set by an earlier one, and
				// the order of these blocks decides the final column.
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

				if (bttClicked.equals("1")
						&& (title.equals("form_type.short_description")
								|| title.equals("form.registered_value") || title
									.equals("form.first_check"))) {
					jsCol.addProperty("hidden", true);
					jsCol.addProperty("editable", false);
				}

				if (title.equals("form.registered_value")) {

					JsonObject listvalue = new JsonObject();
					// jqGrid select values are "key:label" pairs separated by semicolons. The ADM
					// and mode "2" branches below replace this list.
					listvalue.addProperty("value", "1:Yes;0:No");
					jsCol.addProperty("edittype", "select");
					jsCol.add("editoptions", listvalue);
					jsCol.addProperty("formatter", "select");

				}

				DbDataObject prevObj = null;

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
						// A first_check entry needs at least one entry before it, and a
						// second_check at least two; otherwise get throws
						// IndexOutOfBoundsException.
						prevObj = (DbDataObject) finFields.getItems().get(
								idx - 1);
					} else if (title != null && title.equals("field.second_check")) {
						prevObj = (DbDataObject) finFields.getItems().get(
								idx - 2);
						jsCol.addProperty("editable", false);
						jsCol.addProperty("hidden", true);
					}

					if (obj.getObject_type().toString()
							.equals(String.valueOf(64))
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
					// Outside administrative control prevObj stays null, so check columns keep
					// their own LABEL_CODE as name and index.
					if (obj.getVal("FIELD_NAME") != null
							&& obj.getVal("FIELD_NAME").equals("FIRST_CHECK"))
						jsCol.addProperty("hidden", true);

					if (obj.getVal("FIELD_NAME") != null
							&& obj.getVal("FIELD_NAME").equals("VALUE")) {
						JsonObject subObj = new JsonObject();

						// VALUE stays editable only for a declaration correction in mode "2". In
						// every other case it is hidden and read-only.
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
				// From here title holds translated text, so comparisons after this point see the
				// translation, not the label code.
				if (IsNull == false)
					title = I18n.getText(SvConf.getDefaultLocale(), title) + "*";
				else
					title = I18n.getText(SvConf.getDefaultLocale(), title);

				// A first check column is titled after the field it refers to, replacing the
				// translation above.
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

				// Check columns take their name, index and code list from the referenced field,
				// with a suffix so the names do not collide. For example, label code "a.b" gives
				// "a.b_1ST" and "a.b_2ND".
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
				if (obj.getVal("FIELD_TYPE").equals("TIMESTAMP")
						|| obj.getVal("FIELD_TYPE").equals("DATE")) {
					JsonObject subObj = new JsonObject();

					subObj.addProperty("dataInit", "{SVAROG_CAL_PH}");
					jsCol.add("editoptions", subObj);
					// This compares the translated title, asterisk included, so it matches only
					// while the default locale yields exactly these texts.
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

				// The code list replaces any editoptions set above with a select built from it. If
				// CODE_VALUE repeats, only the last label is kept.
				if (codeListId != null) {
					JsonObject jsCodes = new JsonObject();
					JsonObject jsCodeEnclose = new JsonObject();
					cl = new CodeList(sessionId);
					DbDataArray object = cl.getCodeListBase(codeListId);
					for (DbDataObject objCodes : object.getItems()) {
						String key = (String) objCodes.getVal("CODE_VALUE");
						String value = (String) objCodes.getVal("LABEL_CODE");
						value = I18n.getText(SvConf.getDefaultLocale(), value);
						jsCodes.addProperty(key, value);
					}
					jsCodeEnclose.add("value", jsCodes);
					jsCol.addProperty("edittype", "select");
					jsCol.add("editoptions", jsCodeEnclose);
					if (!app_status.equals("VALID")
							&& obj.getObject_type().toString()
									.equals(String.valueOf(64))
							&& !title.equals("field.first_check")) {
						JsonObject subObj = new JsonObject();
						// During a declaration correction the select stays enabled; otherwise it
						// is shown disabled.
						if (!app_status.equals("CORR_DCL"))
							subObj.addProperty("disabled", true);
						subObj.add("value", jsCodes);
						jsCol.add("editoptions", subObj);
					}
					jsCol.addProperty("formatter", "select");
				}

				String objType2 = (String) obj.getVal("label_code");
				JsonObject jsOpt1 = new JsonObject();
				// PKID columns get no editrules. NUMERIC columns are validated as numbers and
				// remain editable in the form even when hidden.
				if (objType2.equals("PKID")) {
					colModel.add(jsCol);
				} else {
					String objType1 = (String) obj.getVal("field_type");
					if (objType1 != null && objType1.equals("NUMERIC")) {
						jsOpt1.addProperty("number", true);
						jsOpt1.addProperty("edithidden", true);

						jsCol.add("editrules", jsOpt1);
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
			// Placeholder replacement must follow this call. Gson writes the placeholders as
			// quoted strings, and the replacements below match them together with their quotes.
			retvalString = gson.toJson(retJson); // Converting retJson JsonObject to String format

			// A save counts as successful only when the server answers with the exact text "ok".
			// Any other text is shown as the error.
			String afterSubmit = ", afterSubmit:function(response,postdata){if(response.responseText==\"ok\")"
					+ "success=true; else success = false;"
					+ "return [success,response.responseText]}";

			String textFormater = ", errorTextFormat: function (response) {"
					+ "return '<span class=\"ui-icon ui-icon-alert\" ' "
					+ "+ 'style=\"float:left; margin-right:.3em;\"></span>' + response.responseText;}";
			String calJs = "function (elem) {$(elem).datetimepicker({"
					+ "timepicker:false, " + "format: \""
					+ SvConf.getDefaultJSDateFormat() + "\" });}";
			retvalString = retvalString
					.replace("\"{SVAROG_CAL_PH}\"", calJs);

			retvalString = retvalString.replace("\"{SEL_ROW_PH}\"",
					"saveEdit");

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


			String deleteCfg = "{url: " + jsString("/triglav_rest/svarog/deleteObject/" + sessionId + "/" + 65 + "/") + "," +
					"caption: \"ИЗБРИШИ\"," +
					"msg: \"Избриши го селектираниот ред ?\"," +
					"bSubmit: \"Потврди\",bCancel: \"Поништи\"," +
					"recreateForm: true,closeAfterDelete: true,reloadAfterSubmit: true,"
					+ "closeAfterDelete: true}";

			String strPager = "";

			// The default pager offers edit, add and delete, each with its dialog settings from
			// editCfg, addCfg and deleteCfg.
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


			// An ADM user under administrative control, with status IN_PROCESS, ADDITIONAL or
			// none, may only edit. That user also gets a button that applies the control to all
			// rows, so measure_id must not be null here.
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
				strPager = "jQuery(" + jsString("#" + tableId) + ").jqGrid('navGrid'" +
						", " + jsString("#" + pagerId) + "," +
						" {edit : false,add : false,del : false,search : false,pdf: false," +
						"viewtext: \"View\"," +
						"closeOnEscape: true," +
						"viewrecords: true," +
						"refreshtext: \"Освежи\"," +
						"})";
			}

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

			// Submitted or changed applications get the grid without pager buttons. Otherwise mode
			// "1" uses strPager and all other modes use strPager1.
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
			retvalString = e.getFormattedMessage();
		} finally {
			if (cl != null) {
				cl.release();
			}
		}
		return retvalString;
	}

	/**
	 * Encodes a value as a quoted JavaScript string literal.
	 */
	private static String jsString(String value) {
		// Gson produces a double-quoted, escaped JSON string literal that is also valid
		// JavaScript. By default it also escapes characters such as < and >, and null becomes the
		// bare word null.
		return new Gson().toJson(value);
	}

	/**
	 * Emits an integer value as a plain JavaScript number, anything else as a
	 * quoted string literal.
	 */
	private static String jsToken(String value) {
		// For example "-12" is emitted as -12, while "12a" is emitted as "12a" in quotes. Null
		// goes to jsString.
		if (value != null && value.matches("-?\\d+"))
			return value;
		return jsString(value);
	}

}
