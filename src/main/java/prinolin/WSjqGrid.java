/*
 * Serves a GET endpoint that returns a JavaScript snippet which creates and configures a jqGrid
 * for one object type. It reads the type's table record and field records through one SvReader and
 * builds the grid options as a Gson JsonObject. It pretty-prints those options, wraps them in a
 * jQuery ready-handler with navGrid calls, and then swaps quoted "{...}" placeholder strings for
 * raw JavaScript functions. Two helper methods build subgrid scripts the same way and leave
 * REPLACE_PARENT and REPLACE_PAGER markers for the endpoint to fill. The endpoint passes its
 * SvReader and CodeList to the helpers and releases both in finally. The default locale mk_MK
 * selects different nav-bar captions and dialog settings.
 */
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
 * JAX-RS resource mounted under /jqGrid; its only state is the static logger, so each request
 * works on its own locals.
 */
@Path("/jqGrid")
public class WSjqGrid {

	/**
	 * Used only to log an SvException before it becomes a 401 response.
	 */
	static final Logger log4j = LogManager.getLogger(WSjqGrid.class.getName());

	/**
	 * Returns 200 with the grid script, 500 with an empty body when the type's table or field
	 * records can't be read, or 401 with the formatted message on any SvException. The path
	 * segments are raw strings: "Y"/"N" flags, "LINK"/"EMPTY" grid types and "Y"/"HOLDING" subgrid
	 * kinds, each compared with equals.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@GET
	@Path("/getJqGridConfig/{session_id}/{applicant_id}/{object_name}/{table_id}/{pager_id}/{is_master}/{parent_id}/{type_grid}/{is_read_only}/{has_subgrid}/{grid_height}/{getmethod}/{linkid}/{linktype}")
	@Produces("application/javascript;charset=utf-8")
	public Response getJqGridConfig(@PathParam("session_id") String sessionId, @PathParam("object_name") String objectName,
			@PathParam("applicant_id") Long applicant_id, @PathParam("table_id") String tableId,
			@PathParam("pager_id") String pagerId, @PathParam("is_master") String isMaster,
			@PathParam("parent_id") Long parent_id, @PathParam("type_grid") String type_grid,
			@PathParam("is_read_only") String isReadOnly, @PathParam("has_subgrid") String hasSubGrid,
			@PathParam("grid_height") String gridHeight, @PathParam("getmethod") String getmethod,
			@PathParam("linkid") String linkID, @PathParam("linktype") String linktype,
					@Context HttpServletRequest httpRequest) throws JSONException {

		// Declared outside the try so the finally block can release whichever of the two was
		// opened.
		SvReader db = null;
		CodeList cl = null;
		String retvalString = "";
		try {
			// Opened per request from the session id; CodeList below shares this reader and is
			// released separately.
			db = new SvReader(sessionId);
			cl = new CodeList(db);
			Long typeId = 0L;

			// Three job object names map to fixed type ids, and two of them force the height to
			// 250, overriding the grid_height path segment; every other name is resolved through
			// SvReader.getTypeIdByName.
			switch (objectName) {
			case "SVAROG_JOB":
				typeId = 72L;
				break;

			case "SVAROG_JOB_TASK":
				gridHeight = "250";
				typeId = 76L;
				break;
			case "SVAROG_JOB_OBJECT":
				gridHeight = "250";
				typeId = 77L;
				break;
			default:
				typeId = SvReader.getTypeIdByName(objectName);
				break;
			}
			
			// Resolved from the linkid segment but used only in the LINK data url.
			Long linkId = SvReader.getTypeIdByName(linkID);

			JsonObject retJson = new JsonObject();
			long[] retval = new long[1];

			// Looks up typeId under the fixed type 50L; the record's LABEL_CODE gives the grid
			// caption.
			DbDataObject table = db.getObjectById(typeId, 50L, null);
			// A missing table record ends the request with a bare 500; the finally block still
			// releases the reader and code list.
			if (retval[0] != 0 || table == null)
				return Response.status(500).build();

			// Field records whose parent is typeId; each supplies FIELD_NAME, LABEL_CODE, IS_NULL,
			// gui_metadata and code_list_id for one editable column.
			DbDataArray fields = db.getObjectsByParentId(typeId, 3L, null, 0,
					0);

			// Field records under the fixed parent 1L; they become the leading, non-editable
			// columns of every grid built here and in both helpers.
			DbDataArray repoFields = db.getObjectsByParentId(
					1L,
					3L,
					null, 0, 0);

			if (retval[0] != 0 || fields == null)
				return Response.status(500).build();

			// Options jqGrid uses for inline adds; extraparam makes each added row post
			// _dokdata=FormData along with its cells.
			JsonObject addParams = new JsonObject();
			addParams.addProperty("useDefValues", true);
			JsonObject addParamsSub = new JsonObject();
			addParamsSub.addProperty("keys", true);
			JsonObject addParamsSub2 = new JsonObject();
			addParamsSub2.addProperty("_dokdata", "FormData");
			addParamsSub.add("extraparam", addParamsSub2);
			addParams.add("addRowParams", addParamsSub);

			String titleCode = (String) table.getVal("LABEL_CODE");
			retJson.addProperty("caption", I18n.getText(SvConf.getDefaultLocale(), titleCode));
			retJson.addProperty("viewrecords", true);
			retJson.addProperty("sortorder", "asc");
			retJson.addProperty("loadonce", false);
			retJson.addProperty("datatype", "json");
			// Set from the path segment, or from the 250 forced in the switch above.
			retJson.addProperty("height", gridHeight);
			retJson.addProperty("page", 1);
			retJson.add("addParams", addParams);
			// jqGrid expects a selector here, so the pager id gets a leading "#".
			retJson.addProperty("pager", "#" + pagerId);
			// Only SVAROG_JOB_TASK edits single cells in place, posting each change to the batch
			// save url. The two quoted placeholders are swapped for functions near the end of the
			// method.
			if (objectName.equals("SVAROG_JOB_TASK")) {
				retJson.addProperty("cellEdit", true);
				retJson.addProperty("beforeEditCell", "{PH_BEFORECELLEDIT}");
				retJson.addProperty("cellsubmit", "remote");
				retJson.addProperty("cellurl", "/triglav_rest/batch/savejobbatch/" + sessionId);
				retJson.addProperty("afterSaveCell", "{REPLACE_AFTERSUBMIT}");
			}
			// Stays null unless hasSubGrid is "Y" or "HOLDING"; later code checks it before
			// substituting {PH_SUB_GRID}.
			String FinalSubgrid = null;
			if (hasSubGrid.equals("Y")) {
				retJson.addProperty("subGrid", true);
				// Opens, but does not close, the subGridRowExpanded function. It reads the
				// expanded row's AREA cell from the fixed grid #list and appends a pager div to
				// #gridHolder. It also writes a table and pager into the subgrid cell. jqGrid
				// names that cell tableId_rowId, so for a subgrid_id of list_7 the table becomes
				// list_7_t, matching the helper's tableId_REPLACE_PARENT_t selector.
				String textSubgrid = "function(subgrid_id, row_id) { var parcel_area=$('#list').jqGrid('getCell',row_id,'AREA');var subgrid_table_id, pager_id; subgrid_table_id = subgrid_id+\"_t\"; pager_id = \"p_\"+subgrid_table_id; var fragment = create(\"<div id='\"+pager_id+\"'></div>\"); document.getElementById(\"gridHolder\").appendChild(fragment);  $(\"#\"+subgrid_id).html(\"<table id='\"+subgrid_table_id+\"' class='scroll'></table><div id='\"+pager_id+\"' class='scroll'></div>\");";

				// Replacement text for the helper's "REPLACE_PAGER": "" entry. The key's leading
				// quote is kept, so the result reads "pager":"#"+pager_id, a JavaScript expression
				// on the client-side pager_id variable.
				String replacePager = "pager\":\"#\"+pager_id";
				String Subgrid = "";
				try {
					// The link type id, parent id and link type name are fixed for the "Y"
					// subgrid; typeId is the link's other end.
					Subgrid = getJqGridConfigLinkProc(sessionId, applicant_id, 157L, tableId, pagerId, 152L,
							"LINK_LANDUSE_CAD", typeId, null,db,cl);
					// Turns every marker into string concatenation. For example, a url
					// "/getLink/s/REPLACE_PARENT/157/..." becomes "/getLink/s/" +row_id+
					// "/157/...", so the url follows the expanded row.
					Subgrid = Subgrid.replaceAll("REPLACE_PARENT", "\" +row_id+ \"");
					// Matches only Gson's pretty-printed form, with a single space after the
					// colon; compact output would leave the marker in place.
					Subgrid = Subgrid.replaceAll("REPLACE_PAGER\": \"\"", replacePager);

				} catch (Exception e1) {
					e1.printStackTrace();
				}
				// The trailing "}" closes the function opened in textSubgrid. The quoted
				// {PH_DEFAULT_AREA} value becomes the parcel_area variable read from the expanded
				// row.
				FinalSubgrid = textSubgrid + Subgrid.replace("\"{PH_DEFAULT_AREA}\"", "parcel_area") + "}";
				retJson.addProperty("subGridRowExpanded", "{PH_SUB_GRID}");
				retJson.addProperty("subGridRowColapsed", "{PH_SUB_COL}");

			}
			// Same wrapper as the "Y" case, but the child grid lists objects of the fixed type
			// 154L whose parent is the expanded row.
			if (hasSubGrid.equals("HOLDING")) {
				retJson.addProperty("subGrid", true);
				String textSubgrid = "function(subgrid_id, row_id) { var parcel_area=$('#list').jqGrid('getCell',row_id,'AREA');var subgrid_table_id, pager_id; subgrid_table_id = subgrid_id+\"_t\"; pager_id = \"p_\"+subgrid_table_id; var fragment = create(\"<div id='\"+pager_id+\"'></div>\"); document.getElementById(\"gridHolder\").appendChild(fragment);  $(\"#\"+subgrid_id).html(\"<table id='\"+subgrid_table_id+\"' class='scroll'></table><div id='\"+pager_id+\"' class='scroll'></div>\");";
				String replacePager = "pager\":\"#\"+pager_id";
				String Subgrid = "";
				try {
					Subgrid = getJqGridConfigForObjectsWithParent(sessionId, applicant_id, 154L, tableId, pagerId, null,db,cl);
					Subgrid = Subgrid.replaceAll("REPLACE_PARENT", "\" +row_id+ \"");
					Subgrid = Subgrid.replaceAll("REPLACE_PAGER\": \"\"", replacePager);

				} catch (Exception e1) {
					e1.printStackTrace();
				}
				FinalSubgrid = textSubgrid + Subgrid.replace("\"{PH_DEFAULT_AREA}\"", "parcel_area") + "}";
				retJson.addProperty("subGridRowExpanded", "{PH_SUB_GRID}");
				retJson.addProperty("subGridRowColapsed", "{PH_SUB_COL}");

			}	
			// With "EMPTY" no url property is written, so the grid has no data source from this
			// config.
			if (!type_grid.equals("EMPTY")) {
				// The LINK url carries session, applicant, typeId, resolved link id and link type.
				// The master url carries session, typeId and applicant. The detail url has no
				// session id, only typeId and parent_id, and each ends in "/0/0/".
				if (type_grid.equals("LINK")) {
					retJson.addProperty("url", "/triglav_rest/svarog/" + getmethod + "/" + sessionId + "/"
							+ applicant_id + "/" + typeId+"/"+linkId+"/"+linktype+"/");
				} else if (isMaster.equals("Y")) {
					retJson.addProperty("url", "/triglav_rest/svarog/" + getmethod + "/" + sessionId + "/" + typeId
							+ "/" + applicant_id + "/0/0/");
				} else {
					retJson.addProperty("url", "/triglav_rest/svarog/" + getmethod + "/" + typeId + "/" + parent_id
							+ "/0/0/");
				}
			}
			
			
			// parent_id is a boxed Long; when it is null, string concatenation writes "null" into
			// both urls.
			retJson.addProperty("editurl", "/triglav_rest/svarog/saveObject/" + sessionId + "/" + typeId + "/" + parent_id);
			retJson.addProperty("saveurl", "/triglav_rest/svarog/saveObject/" + sessionId + "/" + typeId + "/" + parent_id);

			
			
			
			// Raw JSON text for the groupingView placeholder; it stays empty for every object
			// other than the two handled below.
			String retGroup = "";
			// Grouping is turned on for LPIS_PARCEL and ANIMAL only. Their fixed captions replace
			// the localized caption set earlier, and groupField must name a column in colModel.
			if (objectName.equals("LPIS_PARCEL")) {
				retGroup = "{\"groupField\" : [\"LAND_USE_ID\"],\n \"groupOrder\" : [\"asc\"] ,\n"
						+ "\"groupDataSorted\" : true,\n" + "\"groupCollapse\" : false,\n"
						+ " \"groupSummary\" : true  , " + "\n \"groupSummaryPos\" : \"header\" , "
						+ "\n \"showSummaryOnHide\" : true}";
				retJson.addProperty("grouping", true);
				retJson.addProperty("groupingView", "{GROUP_TEXT}");
				retJson.addProperty("caption",
						"Групирани СИЗП парцели по намена на земјиште");
			}
			
			if (objectName.equals("ANIMAL")) {
				retGroup = "{\"groupField\" : [\"ANIMAL_TYPE\"],\n \"groupOrder\" : [\"asc\"] ,\n"
						+ "\"groupDataSorted\" : true,\n" + "\"groupCollapse\" : false,\n"
						+ " \"groupSummary\" : true  , " + "\n \"groupSummaryPos\" : \"header\" , "
						+ "\n \"showSummaryOnHide\" : true}";
				retJson.addProperty("grouping", true);
				retJson.addProperty("groupingView", "{GROUP_TEXT}");
				retJson.addProperty("caption",
						"Групирани животни по тип на животно");
			}

			// colNames and colModel must stay index-aligned for jqGrid. Each loop iteration adds
			// exactly one entry to each array, and a skipped META_PKID adds to neither.
			JsonArray colModel = new JsonArray();
			JsonArray colNames = new JsonArray();
			String selectOption = "";
			for (DbDataObject obj : repoFields.getItems()) {
				// The META_PKID repository field is left out; the helpers rename a type's own PKID
				// to META_PKID, so only one column carries that name.
				if (obj.getVal("FIELD_NAME").equals("META_PKID")){
					continue;
				}
				JsonObject jsCol = null;
				// gui_metadata supplies the column's jqGrid options. A value that isn't a
				// JsonObject fails the cast, is reported on stdout, and falls back to an empty
				// column object.
				if (obj.getVal("gui_metadata") != null) {
					try{
						jsCol = (JsonObject) obj.getVal("gui_metadata");
						// For APPLICATION the STATUS column is forced visible whatever its
						// metadata says.
						if(objectName.equals("APPLICATION")){
							if (obj.getVal("FIELD_NAME").equals("STATUS")){
								jsCol.addProperty("hidden", false);
							}
						}
					}catch(Exception e){
						System.out.println("BAD JSON METADATA FOR:"+obj.getVal("FIELD_NAME"));
						e.printStackTrace();
						jsCol = new JsonObject();
					}

				} else {
					jsCol = new JsonObject();
				}

				// A null translation is sent as a JSON null column name instead of the string
				// "null".
				String title = (String) obj.getVal("LABEL_CODE");
				title = I18n.getText(SvConf.getDefaultLocale(), title);
				if (title == null)
					colNames.add(new JsonNull());
				else
					colNames.add(new JsonPrimitive(title));

				// name and index are always set from FIELD_NAME, overriding any name or index in
				// the metadata.
				jsCol.addProperty("name", (String) obj.getVal("FIELD_NAME"));
				jsCol.addProperty("index", (String) obj.getVal("FIELD_NAME"));
				
				colModel.add(jsCol);
			}
			
				
			// The type's own fields follow the repository columns, each marked editable.
			for (DbDataObject obj : fields.getItems()) {
				JsonObject jsCol = null;
				if (obj.getVal("gui_metadata") != null) {
					try{
						jsCol = (JsonObject) obj.getVal("gui_metadata");
					}catch(Exception e){
						System.out.println("BAD JSON METADATA FOR:"+obj.getVal("FIELD_NAME"));
						e.printStackTrace();
						jsCol = new JsonObject();
					}
				} else {
					jsCol = new JsonObject();
				}
				
				// DESCRIPTION cells render through a client-side formatter named showLINK.
				if (obj.getVal("FIELD_NAME").equals("DESCRIPTION")){
					jsCol.addProperty("formatter", "showLINK");
				}

				String title = (String) obj.getVal("LABEL_CODE");
				// IS_NULL false marks a required field, whose title gets a trailing "*". Because
				// of that concatenation a required field's title is never null, so the null check
				// below only affects optional fields.
				Boolean IsNull = (Boolean) obj.getVal("IS_NULL");

				if (IsNull == false) {
					title = I18n.getText(SvConf.getDefaultLocale(), title) + "*";
				} else {
					title = I18n.getText(SvConf.getDefaultLocale(), title);
				}
				if (title == null)
					colNames.add(new JsonNull());
				else
					colNames.add(new JsonPrimitive(title));

				jsCol.addProperty("name", (String) obj.getVal("FIELD_NAME"));
				jsCol.addProperty("index", (String) obj.getVal("FIELD_NAME"));

				jsCol.addProperty("editable", true);

				JsonObject jsCodes = new JsonObject();
				Long codeListId = (Long) obj.getVal("code_list_id");
				if (codeListId != null) {

					DbDataArray codes = cl.getCodeListBase(codeListId);
					for (DbDataObject objCodes : codes.getItems()) {
						String key = (String) objCodes.getVal("CODE_VALUE");
						String value = (String) objCodes.getVal("LABEL_CODE");
						value = I18n.getText(SvConf.getDefaultLocale(), value);
						jsCodes.addProperty(key, value);
					}
				}
				// These summaries feed the group headers turned on by groupSummary. Parcels sum
				// ALLOWED_AREA per land use, and animals count ear tags per type.
				if (objectName.equals("LPIS_PARCEL") && obj.getVal("FIELD_NAME").equals("ALLOWED_AREA")) {
					jsCol.addProperty("summaryType", "sum");
					jsCol.addProperty("summaryTpl", "Вкупно : {0} m2");
				}
				if (objectName.equals("ANIMAL") && obj.getVal("FIELD_NAME").equals("EAR_TAG_NUMBER")) {
					jsCol.addProperty("summaryType", "count");
					jsCol.addProperty("summaryTpl", "Вкупно : {0} животни");
				}
				colModel.add(jsCol);
			}

			// Both arrays are attached after both loops, so their order is repository columns
			// first, then the type's fields.
			retJson.add("colNames", colNames);
			retJson.add("colModel", colModel);
			// Date-picker init function using the configured JS date format; it is substituted for
			// {SVAROG_CAL_PH} only in the non-mk_MK branch.
			String calJs = "function (elem) {" + "$(elem).datetimepicker({timepicker:false, format: \""
					+ (SvConf.getDefaultJSDateFormat()) + "\" });}";
			
			// Pretty printing matters: the placeholder swaps here and in the caller depend on the
			// exact quoting and spacing Gson writes.
			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			retvalString = gson.toJson(retJson);
			// the values below are written into JavaScript string literals
			sessionId = escapeJs(sessionId);
			tableId = escapeJs(tableId);
			pagerId = escapeJs(pagerId);
			// mk_MK gets localized dialogs, read-only handling for masters and the expand-all
			// button; any other locale gets English dialogs and the upload and calendar
			// substitutions.
			String locale = SvConf.getDefaultLocale();
			if (locale.equals("mk_MK")) {
				// The edit dialog stays open and skips the reload after saving; it posts to the
				// same saveObject url as editurl.
				String editCfg = "{url: \"/triglav_rest/svarog/saveObject/" + sessionId + "/" + typeId + "/" + parent_id
						+ "/\",editCaption: \"ПРОМЕНИ\",recreateForm: true,closeAfterEdit: false,reloadAfterSubmit:false,closeAfterAdd: false,bSubmit: \"Потврди\",bCancel: \"Поништи\",cData: \"Поништи\"," 
						+ "}";
				String afterSubmit = "";
				String textFormater = "";
				
				// Before an add is posted, beforeSubmit copies values from the page's selects
				// (#pcall, #measureId, #mesasureForSectorId, #sectorId, #subSectorId) and the
				// optional #courseValue element into postdata. Returning [true,''] lets the submit
				// go on.
				String addCfg = "{url: \"/triglav_rest/svarog/saveObject/" + sessionId + "/" + typeId
						+ "/" + parent_id
						+ "/\",addCaption: \"НОВ ЗАПИС - *задолжителни полиња\",recreateForm: true,reloadAfterSubmit: true,closeAfterAdd: true,"
						+ "bSubmit: \"Потврди\",bCancel: \"Поништи\"," + "beforeSubmit: function(postdata, formid){" 
						+ "postdata.ROOT_PARENT_ID = $('#pcall').find(\":selected\").text();"
						+ "postdata.PARENT_ID = $('#measureId').find(\":selected\").val();"
						+ "postdata.VALUE_ID = $('#measureId').find(\":selected\").text();"
						+ "postdata.SECTOR_MEASURE = $('#mesasureForSectorId').find(\":selected\").val();"
						+ "postdata.SECTOR_ID = $('#sectorId').find(\":selected\").val();"
						+ "postdata.SUBSECTOR_ID = $('#subSectorId').find(\":selected\").val();"
						+ "if(document.getElementById(\"courseValue\") !=  null){"
						+ "postdata.COURSE_VALUE = document.getElementById(\"courseValue\").innerHTML;"
						+ "}"
						+ "return[true,'']; "
						+ "}"
						+ afterSubmit
						+ textFormater
						+ "}";	
				
				// The delete dialog posts to deleteObject with the session and typeId; jqGrid
				// supplies the row id.
				String deleteCfg = "{url: \"/triglav_rest/svarog/deleteObject/" + sessionId + "/" + typeId
						+ "/\",caption: \"ИЗБРИШИ\",msg: \"Избриши го селектираниот ред ?\",bSubmit: \"Потврди\",bCancel: \"Поништи\","
						+ "recreateForm: true,closeAfterDelete: true,reloadAfterSubmit: true,closeAfterDelete: true}";
				String strPager = "";

				// A detail grid gets a nav bar only with a non-zero parent_id. Otherwise strPager
				// stays empty and the grid gets no nav bar.
				if (isMaster.equals("N")) {
					if (parent_id != null && parent_id != 0)
					strPager = "jQuery('#" + tableId + "').jqGrid('navGrid', '#" + pagerId
							+ "', " + "{edit : true,add : true,del : true,search : false,pdf: true,"
							+ "viewtext: \"View\",closeOnEscape: true,edittext: \"Промени\","
							+ "refreshtext: \"Обнови\",viewrecords: true,alertcap: \"Известување\",alerttext: \"Ве молиме селектирајте ред.\","
							+ "addtext: \"Додади\",deltext: \"Избриши\"},"+ 
							 editCfg + "," + addCfg + ", " + deleteCfg + ")";


				} else {
					// Inverts the flag into JavaScript booleans. "Y" (read-only) becomes "false",
					// so edit, add and del are all disabled; any other value enables them.
					isReadOnly = isReadOnly.equals("Y")? "false":"true";
					String editCtl = "{edit : "+isReadOnly +",add : "+isReadOnly 
						+ ",del : "+isReadOnly
						+ ",search : false,pdf: true,alertcap: \"Известување !\",alerttext: \"Ве молиме селектирајте ред.\","
						+ "viewtext: \"View\",closeOnEscape: true,edittext: \"Промени\","
						+ "viewrecords: true,refreshtext: \"Освежи\",addtext: \"Додади\","
						+ "deltext: \"Избриши\",}";
						
					// A master grid always gets a nav bar, unlike a detail grid.
					strPager = "jQuery('#" + tableId + "').jqGrid('navGrid', '#" + pagerId
							+ "'," + editCtl + ","+ editCfg + "," + addCfg + ", " + deleteCfg + ")";
				}
				// The subgrid function replaces the quoted {PH_SUB_GRID} string, so jqGrid
				// receives a function instead of text.
				if (hasSubGrid.equals("Y") || hasSubGrid.equals("HOLDING")) {
					if (FinalSubgrid != null) {
						String expandall="";
						retvalString = retvalString.replace("\"{PH_SUB_GRID}\"", FinalSubgrid);
						if (hasSubGrid.equals("Y")) {
							expandall = "{ caption:\"Отвори преглед на производствен план\", buttonicon:\"ui-icon-newwin\", onClickButton: function (){expandall();}, position: \"last\", title:\"\", cursor: \"pointer\"}";
							// When a detail grid got no nav bar, the chain starts from the grid
							// itself, so the navButtonAdd call still has a target. The button
							// calls a page-level expandall().
							strPager=  (strPager.isEmpty() ? "jQuery('#" + tableId + "')" : strPager)+".jqGrid('navButtonAdd','#" + pagerId
								+ "',"+expandall+")";
							// A search toolbar with operators is added only for the "Y" subgrid
							// kind.
							strPager=strPager+".jqGrid('filterToolbar',{searchOperators:true})";
						} 

					}
				}
				
				// With tableId "list" the result reads jQuery(document).ready(function()
				// {$("#list").jqGrid({...});jQuery('#list').jqGrid('navGrid',...)});. The grid
				// must exist before navGrid runs, hence this order.
				retvalString = "jQuery(document).ready(function() {$(\"#" + tableId + "\").jqGrid(" + retvalString
						+ ");" + strPager + "});";
				// Returns the selected value of the page's #mySelect element.
				String take_parent = "function(){var selectedValue = $('#mySelect').find(\":selected\").val();return selectedValue}";
				// selectOption is never assigned after its declaration, so {SVAROG_CODE_ID}
				// becomes an empty string. These two are the only metadata placeholders swapped in
				// mk_MK; any others reach the client as plain strings.
				retvalString = retvalString.replace("\"{SVAROG_CODE_ID}\"", selectOption);
				retvalString = retvalString.replace("\"{SVAROG_TAKE_PARENT}\"", take_parent);
				
			} else {
				// English edit dialog that closes and reloads the grid after a save.
				String editCfg = "{url: \"/triglav_rest/svarog/saveObject/" + sessionId + "/" + typeId + "/" + parent_id
						+ "/\",editCaption: \"Edit Record\",recreateForm: true,closeAfterEdit: true,reloadAfterSubmit:true,closeAfterAdd: true,}";
	
				String afterSubmit = "";
				// Same beforeSubmit copying as the mk_MK add dialog, with reload and close after
				// the add.
				String addCfg = "{url: \"/triglav_rest/svarog/saveObject/" + sessionId + "/" + typeId.toString() + "/" + parent_id.toString()
						+ "/\",addCaption: \"НОВ ЗАПИС - *задолжителни полиња\",recreateForm: true,reloadAfterSubmit:true,closeAfterAdd: true, "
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
						+ "return[true,'']; "
						+ "},"
						+ "recreateForm: true,"
							+afterSubmit +"}";

				// Unlike the mk_MK version, this delete url has no session id segment.
				String deleteCfg = "{url: \"/triglav_rest/svarog/deleteObject/" + typeId
						+ "/\",deleteCaption: \"Delete\",recreateForm: true,closeAfterDelete: true,reloadAfterSubmit: true,closeAfterDelete: true}";
				// A detail grid with a null or zero parent_id still gets no nav bar; master grids
				// here enable edit, add and del regardless of isReadOnly.
				String strPager = "";
				if (isMaster.equals("N")) {
					if (parent_id != null && parent_id != 0)
					strPager = "jQuery('#" + tableId + "').jqGrid('navGrid', '#" + pagerId
							+ "', " + "{edit : true,add : true,del : true,search : false,pdf: true,"
							+ "viewtext: \"View\",closeOnEscape: true,edittext: \"Edit\","
							+ "viewrecords: true,refreshtext: \"Refresh\",addtext: \"Add\","
							+ "deltext: \"Delete\"},"+ 
							 editCfg + "," + addCfg + ", " + deleteCfg + ")";
				} else {
					strPager = "jQuery('#" + tableId + "').jqGrid('navGrid', '#" + pagerId
							+ "', " + "{edit : true,add : true,del : true,search : false,pdf: true,"
							+ "viewtext: \"View\",closeOnEscape: true,viewrecords: true,edittext: \"Edit\","
							+ "refreshtext: \"Refresh\",addtext: \"Add\","
							+ " deltext: \"Delete\"},"+ 
							 editCfg + "," + addCfg + ", " + deleteCfg + ")";
				}
				// Same ready-handler wrapping as the mk_MK branch, shown in the example above.
				retvalString = "jQuery(document).ready(function() {$(\"#" + tableId + "\").jqGrid(" + retvalString
						+ ");" + strPager + "});";
				
				String take_parent = "function(){ debugger; var selectedValue = $('#mySelect').find(\":selected\").val();return selectedValue}";
				// Submit callback: when the response text is non-zero and the #UPLOAD_FILE input
				// holds a file, it posts the file with $.ajaxFileUpload to upload/pdf/ followed by
				// that response text.
				String uploadingFiles = "function uploadFile(response, postdata){"
						+ "{debugger; var data = response.responseText;if(data != 0){debugger;if($(\"#UPLOAD_FILE\").val()!=\"\"){"
						+ "if(true){"
						+ "$.ajaxFileUpload("
						+ "{url:\"/triglav_rest/svarog/upload/pdf/\" + data,"
						+ "secureuri:false,contentType:false,"
						+ "fileElementId:'UPLOAD_FILE',dataType:'json',data:{id:data},"
						+ "success:function(data,status){"
						+ "debugger;if(typeof(data.success)!='undefined'){"
						+ "if(data.success == true){return;}else{alert(data.message);}} else{return alert('Failedtouploadlogo!');}},"
						+ "error:function(data,status,e){}" + "})" + "}" + "}" + "}" + "return [data.success,data.message,data.id];" + "}" + "}";
				// Form options for multipart submission, substituted for {SVAROG_MULTIPART_DATA}.
				String str = "{enctype:\"multipart/form-data\"}";
				
				// Defines a Link function that binds a click handler to the grid and reads the
				// UPLOAD_FILE cell of a row id taken from the text after "=" in the variable id.
				String linkToUploads = "function Link(){$(\"#" + tableId + "\").click(function(e){" + 
						"debugger;var el = e.target;" + 
						"if(el.nodeName !== \"TD\"){" + 
						"el = $(el,this.rows).closest(\"td\");" + 
						"var iCol = $(el).index();" + 
						"var row = $(el,this.rows).closest(\"tr.jqgrow\");" + 
						"var rowId = row[0].id;" + 
						"}" + 
						"});" + 
						"var row = id.split(\"=\");" + 
						"var row_id = row[1];" + 
						"var sitename = $(\"#" + tableId + "\").getCell(row_id, 'UPLOAD_FILE')"+ 
						"}";

				// The subgrid function is substituted whenever one was built, with no further
				// check of the hasSubGrid value in this branch.
				if (FinalSubgrid != null)
					retvalString = retvalString.replace("\"{PH_SUB_GRID}\"", FinalSubgrid);

				// The placeholders below are never written by this method, so they can only come
				// from columns' gui_metadata objects.
				retvalString = retvalString.replace("\"{SVAROG_CAL_PH}\"", calJs);
				retvalString = retvalString.replace("\"{SVAROG_MULTIPART_DATA}\"", str);
				retvalString = retvalString.replace("\"{SVAROG_CODE_ID}\"", selectOption);
				retvalString = retvalString.replace("\"{SVAROG_UPLOADING_FILE}\"", uploadingFiles);
				retvalString = retvalString.replace("\"{LINK_TO_UPLOADS}\"", linkToUploads);
				retvalString = retvalString.replace("\"{SVAROG_TAKE_PARENT}\"", take_parent);

			}
			// Both locales fill the cell-edit callbacks and the grouping alike. The handler
			// stores the edited cell position in the page globals globalIRow and globalICol.
			String beforeCellEdit = "function (rowid, cellname, value, iRow, iCol){ debugger; globalIRow=iRow; globalICol=iCol; }";
			retvalString = retvalString.replace("\"{PH_BEFORECELLEDIT}\"", beforeCellEdit);
			// After each remote cell save the grid calls the page's ReloadData(); only
			// SVAROG_JOB_TASK has this placeholder.
			String afterSubmitCell = "function(response,postdata){ReloadData();}";
			retvalString = retvalString.replace("\"{REPLACE_AFTERSUBMIT}\"", afterSubmitCell);
			// Inserts the grouping JSON as an object literal; the placeholder exists only for the
			// two grouped object names.
			retvalString = retvalString.replace("\"{GROUP_TEXT}\"", retGroup);
		} catch (SvException e) {
			log4j.error(e);
			return Response.status(401).entity(e.getFormattedMessage()).build();
		}

		finally {
			// Runs on every return path, including the early 500 responses.
			if (db != null)
				db.release();
			if (cl != null)
				cl.release();
		}
		// The body is the script text, sent with the application/javascript media type declared
		// above.
		return Response.status(200).entity(retvalString).build();
	}
	/**
	 * Builds the script for the child grid under an expanded row, listing objects joined to it
	 * through link_type. The text still holds the REPLACE_PARENT and REPLACE_PAGER markers for the
	 * caller to fill. Throws when the link type's table or fields cannot be read. Outside mk_MK the
	 * ready-handler only creates the grid, with no nav bar.
	 */
	public String getJqGridConfigLinkProc(String sessionId, Long applicant_id, Long linkid, String tableId,
			String pager_id, Long parent_id, String link_type, Long typeId, @Context HttpServletRequest httpRequest,SvReader db,
			CodeList cl) throws Exception {
		JsonObject retJson = new JsonObject();
		long[] retval = new long[1];
		if (parent_id == null)
			parent_id = 0L;
		DbDataObject table = db.getObjectById(linkid, 50L, null);
		if (retval[0] != 0 || table == null)
			throw new Exception ("Fail");

		DbDataArray fields = db.getObjectsByParentId(linkid, 3L, null, 0,
				0);

		DbDataArray repoFields = db.getObjectsByParentId(
				1L,
				3L,
				null, 0, 0);

		if (retval[0] != 0 || fields == null)
			throw new Exception ("Fail");

		JsonObject addParams = new JsonObject();
		addParams.addProperty("useDefValues", true);
		JsonObject addParamsSub = new JsonObject();
		addParamsSub.addProperty("keys", true);
		JsonObject addParamsSub2 = new JsonObject();
		addParamsSub2.addProperty("_dokdata", "FormData");
		addParamsSub.add("extraparam", addParamsSub2);
		addParams.add("addRowParams", addParamsSub);

		String titleCode = (String) table.getVal("LABEL_CODE");
		retJson.addProperty("caption", I18n.getText(SvConf.getDefaultLocale(), titleCode));
		retJson.addProperty("viewrecords", true);
		retJson.addProperty("sortorder", "asc");
		retJson.addProperty("loadonce", false);
		retJson.addProperty("datatype", "json");
		// Child grids use a fixed height of 70 and 10 rows per page, ignoring the caller's grid
		// height.
		retJson.addProperty("height", "70");
		retJson.addProperty("rowNum", 10);
		retJson.addProperty("page", 1);
		retJson.add("addParams", addParams);
		// Placeholder entry, not a real jqGrid option; the caller rewrites it into a pager
		// property bound to the client's pager_id.
		retJson.addProperty("REPLACE_PAGER", "");
		// Data for the child grid is fetched per expanded row, with the row id taking
		// REPLACE_PARENT's place.
		retJson.addProperty("url", "/triglav_rest/svarog/getLink/" + sessionId + "/REPLACE_PARENT/" + linkid
				+ "/" + typeId + "/" + link_type + "/");
		
		// editurl sends "0" in the type position, while saveurl below sends typeId.
		retJson.addProperty("editurl", "/triglav_rest/svarog/saveObjectWithLink/" + sessionId + "/REPLACE_PARENT/"+linkid.toString()+"/0/"+link_type+"/"+applicant_id+"/");
		retJson.addProperty("saveurl", "/triglav_rest/svarog/saveObjectWithLink/" + sessionId + "/REPLACE_PARENT/" + linkid.toString() + "/" +typeId + "/"+link_type+ "/" + applicant_id+"/");		
		
		JsonArray colModel = new JsonArray();
		JsonArray colNames = new JsonArray();
		for (DbDataObject obj : repoFields.getItems()) {
			if (obj.getVal("FIELD_NAME").equals("META_PKID")){
				continue;
			}
			JsonObject jsCol = null;
			if (obj.getVal("gui_metadata") != null) {
				try{
					jsCol = (JsonObject) obj.getVal("gui_metadata");
				}catch(Exception e){
					System.out.println("BAD JSON METADATA FOR:"+obj.getVal("FIELD_NAME"));
					e.printStackTrace();
					jsCol = new JsonObject();
				}
			} else {
				jsCol = new JsonObject();
			}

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
		
		
		for (DbDataObject obj : fields.getItems()) {
			JsonObject jsCol = null;
			if (obj.getVal("gui_metadata") != null) {
				try{
					jsCol = (JsonObject) obj.getVal("gui_metadata");
				}catch(Exception e){
					System.out.println("BAD JSON METADATA FOR:"+obj.getVal("FIELD_NAME"));
					e.printStackTrace();
					jsCol = new JsonObject();
				}
			} else {
				jsCol = new JsonObject();
			}

			if (obj.getVal("FIELD_NAME").equals("DESCRIPTION")){
				jsCol.addProperty("formatter", "showLINK");
			}
			
			String title = (String) obj.getVal("LABEL_CODE");
			Boolean IsNull = (Boolean) obj.getVal("IS_NULL");

			if (IsNull == false) {
				title = I18n.getText(SvConf.getDefaultLocale(), title) + "*";
			} else {
				title = I18n.getText(SvConf.getDefaultLocale(), title);
			}
			if (title == null)
				colNames.add(new JsonNull());
			else
				colNames.add(new JsonPrimitive(title));

			// A field named PKID becomes META_PKID, the name the repository loop skipped, so the
			// column keeps one entry.
			String fieldName = (String) obj.getVal("FIELD_NAME");
			if(fieldName.equals("PKID")){
				fieldName = "META_" + fieldName;
			}
			jsCol.addProperty("name", fieldName);
			jsCol.addProperty("index", fieldName);

			jsCol.addProperty("editable", true);

			Long codeListId = (Long) obj.getVal("code_list_id");
			if (codeListId != null) {
				JsonObject jsCodes = new JsonObject();
				JsonObject subCol = new JsonObject();
				DbDataArray codes = cl.getCodeListBase(codeListId);
				for (DbDataObject objCodes : codes.getItems()) {
					String key = (String) objCodes.getVal("CODE_VALUE");
					String value = (String) objCodes.getVal("LABEL_CODE");
					value = I18n.getText(SvConf.getDefaultLocale(), value);
					
					// Crop codes get their sort order as a prefix, for example sort order 3 with
					// code W1 gives the key "3-W1".
					if (obj.getVal("FIELD_NAME").equals("CROP_CODE")) {
						key = objCodes.getVal("SORT_ORDER").toString()+"-"+key;
					}
					
					jsCodes.addProperty(key, value);
				}
				// Only IS_ORGANIC and CROP_CODE become select editors fed by the code list; other
				// coded fields get no editoptions, and the codes read for them are not attached.
				if (obj.getVal("FIELD_NAME").equals("IS_ORGANIC")) {
					subCol.add("value", jsCodes);
					jsCol.addProperty("edittype", "select");
					subCol.addProperty("formatter", "select");
					jsCol.add("editoptions", subCol);

				}
				if (obj.getVal("FIELD_NAME").equals("CROP_CODE")) {
					subCol.add("value", jsCodes);
					jsCol.addProperty("edittype", "select");
					subCol.addProperty("formatter", "select");
					jsCol.add("editoptions", subCol);
				}
			}
			
			// AREA must be a number and can't be left empty in the edit form.
			if (obj.getVal("FIELD_NAME").equals("AREA")) {
				JsonObject subjsCol = new JsonObject();
				subjsCol.addProperty("number", true);	
				subjsCol.addProperty("required", true);
				jsCol.add("editrules", subjsCol);
			}
			
			colModel.add(jsCol);
		}

		retJson.add("colNames", colNames);
		retJson.add("colModel", colModel);
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		String retvalString = gson.toJson(retJson);
		String locale = SvConf.getDefaultLocale();
		if (locale.equals("mk_MK")) {
			// Treats a response body of exactly "ok" as success; any other body is shown as the
			// dialog's error.
			String afterSubmit = ", afterSubmit:function(response,postdata){if(response.responseText==\"ok\")success=true; else success = false;return [success,response.responseText]}";
			// Shows the server's response text after a jQuery UI alert icon.
			String textFormater= ", errorTextFormat: function (response) {return '<span class=\"ui-icon ui-icon-alert\" ' + 'style=\"float:left; margin-right:.3em;\"></span>' + response.responseText;}"; 

			// Escaped so both values can sit inside the quoted url and selector strings built
			// below.
			sessionId = escapeJs(sessionId);
			tableId = escapeJs(tableId);
			// The edit and add urls match except for the trailing flag, /Y/ for edit and /N/ for
			// add.
			String editCfg = "{url: \"/triglav_rest/svarog/saveObjectWithLink/" + sessionId + "/REPLACE_PARENT/"+linkid.toString()+"/" +typeId +"/"+link_type+"/"+applicant_id+"/Y/\",editCaption: \"ПРОМЕНИ\",recreateForm: true,bSubmit: \"Потврди\",bCancel: \"Поништи\",reloadAfterSubmit:true,closeAfterEdit: true"+afterSubmit+textFormater+"}";
			String addCfg = "{url: \"/triglav_rest/svarog/saveObjectWithLink/" + sessionId + "/REPLACE_PARENT/"+linkid.toString()+"/" +typeId + "/"+link_type+ "/" + applicant_id+"/N/\",addCaption: \"НОВ ЗАПИС - *задолжителни полиња\",recreateForm: true,bSubmit: \"Потврди\",bCancel: \"Поништи\",reloadAfterSubmit: true,closeAfterAdd: true"+afterSubmit+textFormater+"}";
			// Deletes are addressed by the link id, not by typeId.
			String deleteCfg = "{url: \"/triglav_rest/svarog/deleteObject/" + sessionId + "/" +linkid.toString()
					+ "/\",caption: \"ИЗБРИШИ\",msg: \"Избриши го селектираниот ред ?\",bSubmit: \"Потврди\",bCancel: \"Поништи\","
					+ "recreateForm: true,closeAfterDelete: true,reloadAfterSubmit: true,closeAfterDelete: true}";
			String strPager = "";

			
				// pager_id here is the JavaScript variable of the expanded subgrid row
				strPager = "jQuery(\"#" + tableId
						+ "_REPLACE_PARENT_t\").jqGrid('navGrid', '#'+pager_id, "
						+ "{edit : true,add : true,del : true,refresh: true,search : false,"
						+ "alertcap: \"Известување !\",alerttext: \"Ве молиме селектирајте ред.\",viewtext: \"View\",reloadAfterSubmit:true,closeOnEscape: true,edittext: \"Промени\","
						+ "viewrecords: true,refreshtext: \"Освежи\",addtext: \"Додади\","
						+ "deltext: \"Избриши\",},"+
						 editCfg + "," + addCfg + ", " + deleteCfg + ")";


			// The selector keeps REPLACE_PARENT, so after the caller's replaceAll it reads
			// "#list_" +row_id+ "_t" for tableId "list".
			retvalString = "jQuery(document).ready(function() {$(\"#" + tableId + "_REPLACE_PARENT_t\").jqGrid(" + retvalString
					+ ");" + strPager + "});";
		} else {
			// Outside mk_MK the child grid is created without a navGrid call, so it has no edit,
			// add or delete buttons.
			retvalString = "jQuery(document).ready(function() {$(\"#" + escapeJs(tableId) + "_REPLACE_PARENT_t\").jqGrid(" + retvalString + ");});";
		}
		return retvalString;
	}
	/**
	 * Builds the child-grid script for HOLDING rows. It lists objects of parentTypeId whose parent
	 * is the expanded row and keeps the REPLACE_PARENT and REPLACE_PAGER markers for the caller.
	 * It throws when the type's table or fields can't be read. loadonce is true here, so jqGrid
	 * keeps the first response and pages and sorts client-side. Columns follow the same
	 * repository-then-field order and PKID renaming as the link helper, and select editors are
	 * built only for IS_ORGANIC and CROP_CODE. In mk_MK the nav bar offers refresh only, with
	 * edit, add and delete off.
	 */
	public String getJqGridConfigForObjectsWithParent(String sessionId, Long applicant_id, Long  parentTypeId, String tableId, 
			String pager_id,  @Context HttpServletRequest httpRequest,SvReader db,
			CodeList cl) throws Exception {
		JsonObject retJson = new JsonObject();
		long[] retval = new long[1];
		DbDataObject table = db.getObjectById(parentTypeId, 50L, null);
		if (retval[0] != 0 || table == null)
			throw new Exception ("Fail");

		DbDataArray fields = db.getObjectsByParentId(parentTypeId, 3L, null, 0,
				0);

		DbDataArray repoFields = db.getObjectsByParentId(
				1L,
				3L,
				null, 0, 0);

		if (retval[0] != 0 || fields == null)
			throw new Exception ("Fail");

		JsonObject addParams = new JsonObject();
		addParams.addProperty("useDefValues", true);
		JsonObject addParamsSub = new JsonObject();
		addParamsSub.addProperty("keys", true);
		JsonObject addParamsSub2 = new JsonObject();
		addParamsSub2.addProperty("_dokdata", "FormData");
		addParamsSub.add("extraparam", addParamsSub2);
		addParams.add("addRowParams", addParamsSub);

		String titleCode = (String) table.getVal("LABEL_CODE");
		retJson.addProperty("caption", I18n.getText(SvConf.getDefaultLocale(), titleCode));
		retJson.addProperty("viewrecords", true);
		retJson.addProperty("sortorder", "asc");
		retJson.addProperty("loadonce", true);
		retJson.addProperty("datatype", "json");
		retJson.addProperty("height", "70");
		retJson.addProperty("rowNum", 10);
		retJson.addProperty("page", 1);
		retJson.add("addParams", addParams);
		retJson.addProperty("REPLACE_PAGER", "");
		retJson.addProperty("url", "/triglav_rest/svarog/getObjectsByParentId/" + sessionId + "/" + parentTypeId + "/REPLACE_PARENT/0/0/");		
		
		JsonArray colModel = new JsonArray();
		JsonArray colNames = new JsonArray();
		for (DbDataObject obj : repoFields.getItems()) {
			if (obj.getVal("FIELD_NAME").equals("META_PKID")){
				continue;
			}
			JsonObject jsCol = null;
			if (obj.getVal("gui_metadata") != null) {
				try{
					jsCol = (JsonObject) obj.getVal("gui_metadata");
				}catch(Exception e){
					System.out.println("BAD JSON METADATA FOR:"+obj.getVal("FIELD_NAME"));
					e.printStackTrace();
					jsCol = new JsonObject();
				}
			} else {
				jsCol = new JsonObject();
			}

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
		
		
		for (DbDataObject obj : fields.getItems()) {
			JsonObject jsCol = null;
			if (obj.getVal("gui_metadata") != null) {
				try{
					jsCol = (JsonObject) obj.getVal("gui_metadata");
				}catch(Exception e){
					System.out.println("BAD JSON METADATA FOR:"+obj.getVal("FIELD_NAME"));
					e.printStackTrace();
					jsCol = new JsonObject();
				}
			} else {
				jsCol = new JsonObject();
			}

			if (obj.getVal("FIELD_NAME").equals("DESCRIPTION")){
				jsCol.addProperty("formatter", "showLINK");
			}	
			
			String title = (String) obj.getVal("LABEL_CODE");
			Boolean IsNull = (Boolean) obj.getVal("IS_NULL");

			if (IsNull == false) {
				title = I18n.getText(SvConf.getDefaultLocale(), title) + "*";
			} else {
				title = I18n.getText(SvConf.getDefaultLocale(), title);
			}
			if (title == null)
				colNames.add(new JsonNull());
			else
				colNames.add(new JsonPrimitive(title));

			String fieldName = (String) obj.getVal("FIELD_NAME");
			if(fieldName.equals("PKID")){
				fieldName = "META_" + fieldName;
			}
			jsCol.addProperty("name", fieldName);
			jsCol.addProperty("index", fieldName);

			jsCol.addProperty("editable", true);
			Long codeListId = (Long) obj.getVal("code_list_id");
			if (codeListId != null) {
				JsonObject jsCodes = new JsonObject();
				JsonObject subCol = new JsonObject();
				// AREA is made required only when it also has a code list, because this check sits
				// inside the code-list branch.
				if (obj.getVal("FIELD_NAME").equals("AREA")) {
					JsonObject subjsCol = new JsonObject();
					subjsCol.addProperty("required", true);
					jsCol.add("editrules", subjsCol);
				}
				DbDataArray codes = cl.getCodeListBase(codeListId);
				for (DbDataObject objCodes : codes.getItems()) {
					String key = (String) objCodes.getVal("CODE_VALUE");
					String value = (String) objCodes.getVal("LABEL_CODE");
					value = I18n.getText(SvConf.getDefaultLocale(), value);
					jsCodes.addProperty(key, value);
				}
				if (obj.getVal("FIELD_NAME").equals("IS_ORGANIC")) {
					subCol.add("value", jsCodes);
					jsCol.addProperty("edittype", "select");
					subCol.addProperty("formatter", "select");
					jsCol.add("editoptions", subCol);
				}
				if (obj.getVal("FIELD_NAME").equals("CROP_CODE")) {
					subCol.add("value", jsCodes);
					jsCol.addProperty("edittype", "select");
					subCol.addProperty("formatter", "select");
					jsCol.add("editoptions", subCol);
				}
			}
			colModel.add(jsCol);
		}

		retJson.add("colNames", colNames);
		retJson.add("colModel", colModel);
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		String retvalString = gson.toJson(retJson);
		String locale = SvConf.getDefaultLocale();
		// The nav bar has refresh only and no dialog configs, so rows are view-only from this
		// grid.
		if (locale.equals("mk_MK")) {
			String strPager = "";

			
				tableId = escapeJs(tableId);
				// pager_id here is the JavaScript variable of the expanded subgrid row
				strPager = "jQuery(\"#" + tableId
						+ "_REPLACE_PARENT_t\").jqGrid('navGrid', '#'+pager_id, "
						+ "{edit : false,add : false,del : false,refresh: true,search : false,"
						+ "alertcap: \"Известување !\",alerttext: \"Ве молиме селектирајте ред.\",viewtext: \"View\",reloadAfterSubmit:true,closeOnEscape: true,edittext: \"Промени\","
						+ "viewrecords: true,refreshtext: \"Освежи\",addtext: \"Додади\","
						+ "deltext: \"Избриши\"})";


			// Same ready-handler wrapping and REPLACE_PARENT selector as in the link helper.
			retvalString = "jQuery(document).ready(function() {$(\"#" + tableId + "_REPLACE_PARENT_t\").jqGrid(" + retvalString
					+ ");" + strPager + "});";
		} else
			retvalString = "jQuery(document).ready(function() {$(\"#" + escapeJs(tableId) + "_REPLACE_PARENT_t\").jqGrid(" + retvalString + ");});";
		return retvalString;
	}
	
	private static String escapeJs(String value) {
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-')
				sb.append(c);
			else
				sb.append(String.format("\\u%04x", (int) c));
		}
		return sb.toString();
	}

	/**
	 * Builds an English navGrid call for the given grid and pager, with edit, add and del enabled
	 * and the three dialog configs appended in that order.
	 */
	public String generatePager(String tableId, String pagerId, String editCfg, String addCfg, String deleteCfg){
		String generatedPager = "";
		generatedPager = "jQuery('#" + tableId + "').jqGrid('navGrid', '#" + pagerId 
				+ "', " + "{edit : true,add : true,del : true,closeAfterAdd: true,reloadAfterSubmit: true,search : false,"
				+ "viewtext: \"View\",closeOnEscape: true,edittext: \"Edit\","
				+ "refreshtext: \"Refresh\",addtext: \"Add\", deltext: \"Delete\"},"+ 
				 editCfg + "," + addCfg + ", " + deleteCfg + ")";
		
		return generatedPager;
	}
	
	/**
	 * Returns the fixed text "onClickButton".
	 */
	public String generateDropDownFromDB(){
	
	String  	db_drop_down = "onClickButton"; 
	return db_drop_down;
	}
/**
 * Returns a navButtonAdd fragment starting with "." so it can be chained onto a jqGrid call; it
 * gives the button the id "investition".
 */
public String generateBtnInv(String pagerId) {
		
		String btninv = "";
    	btninv = ".navButtonAdd('#" + pagerId + "', {caption:\"Инвестиција\", id:\"investition\" })";
		
		return btninv;
	}
/**
 * Chainable navButtonAdd fragment for a button with the id "property".
 */
public String generateButtonProper(String pagerId) {
	
	String btnProper = "";
	btnProper = ".navButtonAdd('#"+ pagerId + "', {caption:\"Имотен\", id:\"property\" })";
	
	return btnProper;
}
/**
 * Unlike the other button fragments, this one ends with ";", so it can only be the last link of a
 * chain.
 */
public String generateButtonUpload(String pagerId) {
	
	String btnUpload = "";
	btnUpload = ".navButtonAdd('#"+ pagerId + "',{caption:\"Прикачи\", id:\"create-user\"});";
	
	return btnUpload;
}
}
