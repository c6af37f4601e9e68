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

/**
 * REST endpoints under /application, including the one that builds the jqGrid
 * configuration (columns, toolbar buttons and editing options) for an
 * application's measure table.
 */
@Path("/application")
public class Application {
	final static Logger log4j = LogManager.getLogger(Application.class.getName());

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

			AdmControl getStatus = new AdmControl();
			// The entity text of this support-type status check, as m_status, decides later
			// whether ADM columns may still be edited and whether the administrative-control
			// button is offered.
			Response ds = getStatus.getSupportTypeStatus(sessionId, application_id, measure_id, "Y", 0, 0, "N");
			String m_status = ds.getEntity().toString();

			JsonObject retJson = new JsonObject();

			DbDataObject application = db.getObjectById(application_id, SvReader.getTypeIdByName("APPLICATION", null),
					null);

			String status = application.getStatus();

			DbDataObject table = db.getObjectById(measure_id, SvReader.getTypeIdByName("SUPPORT_TYPE", null), null);

			DbDataArray fieldsCAD = db.getObjectsByParentId(SvReader.getTypeIdByName("CAD_PARCEL", null), 51L, null, 0, 0);
			DbDataArray fieldsLU = db.getObjectsByParentId(SvReader.getTypeIdByName("LAND_USE_PLAN", null), 51L, null, 0,
					0);
			DbDataArray fieldsLUCODE = db.getObjectsByParentId(SvReader.getTypeIdByName("LAND_USE_CODE", null), 51L, null,
					0, 0);
			DbDataArray fieldsDCL = db.getObjectsByParentId(SvReader.getTypeIdByName("SUPPORT_CLAIM", null), 51L, null, 0,
					0);
			DbDataArray fieldsADM = db.getObjectsByParentId(SvReader.getTypeIdByName("SUPPORT_CLAIM", null), 51L, null, 0,
					0);

			fieldsCAD.rebuildIndex("FIELD_NAME");
			fieldsLU.rebuildIndex("FIELD_NAME");
			fieldsDCL.rebuildIndex("FIELD_NAME");
			fieldsADM.rebuildIndex("FIELD_NAME");

			// get user to identify adm / agz
			DbDataObject dboUser = SvReader.getUserBySession(sessionId);

			// addapt to FINAL version of table
			DbDataArray finFields = new DbDataArray();
			// Fields of type id 1 form the leading column set. They are indexed by FIELD_NAME like
			// the per-type lists.
			DbDataArray repoFields = db.getObjectsByParentId(1L, 51L, null, 0, 0);
			repoFields.rebuildIndex("FIELD_NAME");

			fieldsLUCODE.rebuildIndex("FIELD_NAME");

			// The index key is the type id followed by the upper-case field name, e.g. the
			// CAD_PARCEL id followed by "NATIONAL_CODE". The order of these calls is the column
			// order after the repository columns.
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

			String titleCode = (String) table.getVal("SUPPORT_CODE") + " - " + (String) table.getVal("SUPPORT_DESCR");
			// create JSON properties
			retJson.addProperty("caption", titleCode);
			retJson.addProperty("viewrecords", true);
			retJson.addProperty("sortorder", "asc");
			retJson.addProperty("loadonce", true);
			retJson.addProperty("datatype", "json");
			retJson.addProperty("height", grid_height); // can be numeric or "auto"
			retJson.addProperty("rowNum", 20);
			retJson.addProperty("page", 1);
			retJson.add("addParams", addParams);
			retJson.addProperty("pager", "#" + pagerId);
			// Submitted or changed applications get a grid with cell editing off. That branch adds
			// no edit URL and no callbacks.
			if (status.equals("SUBMITTED") || status.equals("CHANGED")) {
				retJson.addProperty("cellEdit", false);
			} else {
				retJson.addProperty("cellEdit", true);
				retJson.addProperty("beforeEditCell", "{PH_BEFORECELLEDIT}");
				retJson.addProperty("cellsubmit", "remote");
				// Each edited cell is posted straight to saveObject for this session, application
				// and measure.
				retJson.addProperty("cellurl",
						"/triglav_rest/application/saveObject/" + sessionId + "/" + application_id + "/" + measure_id);
				retJson.addProperty("afterSubmitCell", "{REPLACE_AFTERSUBMIT}");

			}
			String textSubgrid = "function(subgrid_id, row_id) { "
					+ "var subgrid_table_id, pager_id; subgrid_table_id = subgrid_id+\"_t\"; pager_id = \"p_\"+subgrid_table_id; "
					+ "var fragment = create(\"<div id='\"+pager_id+\"'></div>\"); document.getElementById(\"gridHolder\").appendChild(fragment); "

					+ " \\$(\"#\"+subgrid_id).html(\"<table id='\"+subgrid_table_id+\"' class='scroll'></table>"
					+ "<div id='\"+pager_id+\"' class='scroll'></div>\");";
			String Subgrid = "";
			String retGroup = "";

			// Definition of grouping for catalogs
			Long typeId = SvReader.getTypeIdByName(tableId);

			// Grouping by land-use description applies only to the SUPPORT_TYPE table, and it
			// replaces the caption.
			if (tableId.equals("SUPPORT_TYPE")) {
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

			String aftersubmitcell = "";

			String FinalSubgrid = textSubgrid + Subgrid + "}";

			retJson.addProperty("url", "/triglav_rest/application/getMeasureDataByAppId/" + sessionId + "/" + applicant_id
					+ "/" + measure_id + "/" + application_id + "/" + user_type);

			retJson.addProperty("editurl ", "/triglav_rest/application/saveObject/" + sessionId + "/" + 0 + "/"
					+ 0 + "/");
			retJson.addProperty("saveurl ", "/triglav_rest/application/saveObject/" + sessionId + "/" + 0 + "/"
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
							// Metadata that is not a JsonObject fails this cast. The column then
							// starts from an empty object instead of failing the request.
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
					title = I18n.getText(SvConf.getDefaultLocale(), title);
					if (title == null) {
						colNames.add(new JsonNull());
					} else {
						colNames.add(new JsonPrimitive(title));
					}
					jsCol.addProperty("name", (String) obj.getVal("FIELD_NAME"));
					jsCol.addProperty("index", (String) obj.getVal("FIELD_NAME"));

					colModel.add(jsCol);
					// jsCol was already added to colModel, but it is the same object, so hiding
					// STATUS here still reaches the output.
					if (((String) obj.getVal("FIELD_NAME")).equals("STATUS")) {
						JsonObject subObj = new JsonObject();
						jsCol.addProperty("hidden", true);
					}

				}

			}

			for (DbDataObject obj : finFields.getItems()) {
				// Entries whose index lookup found nothing are null and are skipped here, so a
				// missing field only drops its column.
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
					// Only an ADM user on an application in ADM_CTRL can edit ADM and ADM_1 (and
					// ADM_ORG). Every other column is made read-only in that case.
					if (status.equals("ADM_CTRL") && user_type.equals("ADM")) {
						if (obj.getVal("FIELD_NAME").equals("ADM") || obj.getVal("FIELD_NAME").equals("ADM_1")) {
							JsonObject subObj = new JsonObject();
							subObj.addProperty("readonly", false);
							jsCol.add("editoptions", subObj);
							jsCol.addProperty("editable", true);
							if (obj.getVal("FIELD_NAME").equals("ADM_1")) {
								if (!table.getVal("SUPPORT_CODE").equals("1.11")
										&& !table.getVal("SUPPORT_CODE").equals("1.9")) {
								}
							}
						} else if (obj.getVal("FIELD_NAME").equals("ADM_ORG")) {
							JsonObject subObj = new JsonObject();
							subObj.addProperty("readonly", false);
							jsCol.add("editoptions", subObj);
							jsCol.addProperty("editable", true);
							// ADM_ORG stays hidden unless the support type's HAS_ORGANIC is true;
							// null counts as false.
							if (table.getVal("HAS_ORGANIC") == null) {
								jsCol.addProperty("hidden", true);
							} else {
								if (!(boolean) table.getVal("HAS_ORGANIC")) {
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
						// For everyone else the ADM columns are hidden. DCL is editable only while
						// the application is VALID or CORR_DCL, and every other column is
						// read-only.
						if (obj.getVal("FIELD_NAME").equals("ADM") || obj.getVal("FIELD_NAME").equals("ADM_1")
								|| obj.getVal("FIELD_NAME").equals("ADM_ORG")) {
							JsonObject subObj = new JsonObject();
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

					// This runs after the status branch above and overrides it. Once the
					// support-type status is neither IN_PROCESS nor empty, ADM, ADM_1 and ADM_ORG
					// become read-only even for an ADM user.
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
					// IS_NULL false marks a required field. Its label gets a trailing "*", which
					// the add dialog caption explains to the user.
					Boolean IsNull = (Boolean) obj.getVal("IS_NULL");
					if (!IsNull) {
						title = I18n.getText(SvConf.getDefaultLocale(), title) + "*";
					} else {
						title = I18n.getText(SvConf.getDefaultLocale(), title);
					}
					// Every colNames entry pairs with exactly one colModel entry. A missing
					// translation becomes JSON null so the two arrays keep the same length and
					// order.
					if (title == null) {
						colNames.add(new JsonNull());
					} else {
						colNames.add(new JsonPrimitive(title));
					}

					// name and index always come from FIELD_NAME, overriding any values in the
					// stored metadata.
					jsCol.addProperty("name", (String) obj.getVal("FIELD_NAME"));
					jsCol.addProperty("index", (String) obj.getVal("FIELD_NAME"));
					// add codes to edit options
					JsonObject jsOpt = new JsonObject();
					Long code_list_id = (Long) obj.getVal("code_list_id");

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

					// A code list turns the column into a select. The select's editoptions replace
					// any readonly editoptions set above, because JsonObject.add overwrites an
					// existing key. The four ADM/DCL fields are cleared just above so their
					// editoptions stay as set.
					if (code_list_id != null) {
						JsonObject jsCodes = new JsonObject();
						JsonObject jsCodeEnclose = new JsonObject();
						CodeList cl = new CodeList(db);
						DbDataArray object = cl.getCodeListBase(code_list_id);

						for (DbDataObject objCodes : object.getItems()) {
							String key = (String) objCodes.getVal("CODE_VALUE");
							String value = (String) objCodes.getVal("LABEL_CODE");
							value = I18n.getText(SvConf.getDefaultLocale(), value);
							// The map is keyed by CODE_VALUE, so a duplicate code keeps only the
							// last label read.
							jsCodes.addProperty(key, value);
						}
						jsCodeEnclose.add("value", jsCodes);

						jsCol.addProperty("edittype", "select");
					
						jsCol.add("editoptions", jsCodeEnclose);
					}

					if (typeId.equals("SUPPORT_TYPE") && (obj.getVal("FIELD_NAME").equals("ALLOWED_AREA"))) {
						jsCol.addProperty("summaryType", "sum");
						jsCol.addProperty("summaryTpl", "Вкупно : {0} m2");
					}

					String objType2 = (String) obj.getVal("field_name");
					JsonObject jsOpt1 = new JsonObject();
					if (objType2.equals("PKID")) {
						colModel.add(jsCol);
					} else {
						String objType1 = (String) obj.getVal("field_type");

						if (objType1.equals("NUMERIC")) {
							jsOpt1.addProperty("number", true);
							jsOpt1.addProperty("edithidden", true);
							jsCol.add("editrules", jsOpt1);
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
			// Gson can only emit JSON values, so JavaScript callbacks go in as quoted placeholder
			// strings. They are swapped for raw code here, after serialization. Each search
			// includes the quotes, so the inserted function ends up unquoted.
			retvalString = gson.toJson(retJson);

			// A cell save counts as successful only when the server answers exactly "ok". The
			// response text is passed back as the message.
			String afterSubmitCell = "function(response,postdata){if(response.responseText==\"ok\")success=true; "
					+ "else success = false;return [success,response.responseText]}";

			retvalString = retvalString.replace("\"{REPLACE_AFTERSUBMIT}\"", afterSubmitCell);
			retvalString = retvalString.replace("\"{SEL_ROW_PH}\"", "saveEdit");
			String editCfg = "{editCaption: \"ПРОМЕНИ\"," + "recreateForm: true," + "closeAfterEdit: true,"
					+ "reloadAfterSubmit:true," + "closeAfterAdd: true," + "bSubmit: \"Потврди\","
					+ "bCancel: \"Поништи\"," + "cData: \"Поништи\"," + "}";

			String addCfg = "{addCaption: \"НОВ ЗАПИС - *задолжителни полиња\"," + "recreateForm: true,"
					+ "closeAfterAdd: true," + "bSubmit: \"Потврди\"," + "bCancel: \"Поништи\"}";
			String deleteCfg = "{caption: \"ИЗБРИШИ\"," + "msg: \"Избриши го селектираниот ред ?\","
					+ "bSubmit: \"Потврди\"," + "bCancel: \"Поништи\"," + "recreateForm: true,"
					+ "closeAfterDelete: true," + "reloadAfterSubmit: true," + "closeAfterDelete: true}";
			String strPager = "";
			strPager = "jQuery(" + jsString("#" + tableId) + ").jqGrid('navGrid', " + jsString("#" + pagerId)
					+ ", {edit : false,add : false,del : false,search : false,pdf: false,alertcap: \"Известување !\",alerttext: \"Ве молиме селектирајте ред.\",viewtext: \"View\",closeOnEscape: true,edittext: \"Промени\",viewrecords: true,refreshtext: \"Освежи\",addtext: \"Додади\",deltext: \"Избриши\",},"
					+ editCfg + "," + addCfg + ", " + deleteCfg + ")";

			// This is the read-only toolbar: navGrid with every built-in action off and no custom
			// buttons.
			if ((status.equals("SUBMITTED")) || (status.equals("CHANGED")) || (status.equals("ADM_CTRL") && user_type.equals("0") )) {
				String tableSelector = jsString("#" + tableId);
			

				// The response is a script, not JSON, which is why the method produces
				// application/javascript. It builds the grid on document ready and then chains the
				// navigator call onto it.
				retvalString = "jQuery(document).ready(" + "function() {" + "$(" + tableSelector + ").jqGrid("
						+ retvalString + ");" + strPager + "});";

			} else if (status.equals("ADM_CTRL") && user_type.equals("ADM")) {

				String saveCurrentEdit = "{"

						+ " caption:\"Зачувај промени\"," + " buttonicon:\"ui-icon-newwin\","
						+ " onClickButton: function (){" + "saveCurrentEdit();}," + " position: \"last\","
						+ " title:\"\", cursor: \"pointer\"}";

				// The administrative-control button appears only while the support-type status is
				// IN_PROCESS or empty. This matches the rule that leaves ADM columns editable.
				if (m_status.equals("IN_PROCESS") || m_status.isEmpty()) {
					String saveallAdm = "{" + " caption:\"Административна контрола\"," + " buttonicon:\"ui-icon-newwin\","
							+ " onClickButton: function() { " + "saveADM(" + measure_id.toString() + ", '1');},"
							+ " position: \"last\"," + " id:\"applyadm\"," + " title:\"\", cursor: \"pointer\"}";

					strPager = strPager + ".jqGrid('navButtonAdd'," + jsString("#" + pagerId) + "," + saveallAdm + ")";

				}

				strPager = strPager + ".jqGrid('navButtonAdd'," + jsString("#" + pagerId) + "," + saveCurrentEdit + ")";

				retvalString = "jQuery(document).ready(" + "function() {" + "$(" + jsString("#" + tableId) + ").jqGrid("
						+ retvalString + ");" + strPager + "});";

				// The cell-edit hook is inserted only in the branches that build edit buttons. The
				// replace runs on the whole script after wrapping, so it still finds the
				// placeholder inside the grid options.
				retvalString = retvalString.replace("\"{PH_BEFORECELLEDIT}\"", beforeCellEdit);

			} else {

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

				retvalString = "jQuery(document).ready(" + "function() {" + "$(" + jsString("#" + tableId) + ").jqGrid("
						+ retvalString + ");" + strPager + "});";

				retvalString = retvalString.replace("\"{PH_BEFORECELLEDIT}\"", beforeCellEdit);
			}

		} catch (SvException e) {
			log4j.error(e);
			return Response.status(401).entity(e.getFormattedMessage()).build();
		} finally {
			// The reader holds a session-bound connection. It is released on every path, including
			// errors.
			if (db != null) {
				db.release();
			}
		}
		return Response.status(200).entity(retvalString).build();
	}

	/**
	 * Returns the given text as a quoted JavaScript string literal.
	 */
	private static String jsString(String value) {
		// Gson serializes a String as a double-quoted, escaped literal, e.g. "#grid1" becomes
		// "\"#grid1\"". Table and pager ids therefore enter the generated script as JavaScript
		// strings.
		return new Gson().toJson(value);
	}

}
