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
import com.prtech.svarog_common.DbSearchCriterion;
import com.prtech.svarog_common.DbSearchExpression;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.ws.rs.Path;
import javax.ws.rs.core.MultivaluedMap;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class provides basic operations for applications in the system.
 */

@Path("/application")
public class Application {

	// Make new logger for this class
	final static Logger log4j = LogManager
			.getLogger(Application.class
					.getName());

	/**
	 * This method present the config for a grid with dynamic content for work
	 * with objects. Response (JSON ) is config for grid.
	 * 
	 * @param gridTitle
	 *            String - Grid title
	 * @param formCode
	 *            String - Form code
	 * @param repoFields
	 *            DbDataArray - List of all repository fields that should be
	 *            shown on the grid
	 * @param finFields
	 *            DbDataArray - List of form fields that should be shown on
	 *            the grid
	 * @param pagerId
	 *            String - ID of pager
	 * @param sessionId
	 *            String - User session name.
	 * @param application_id
	 *            Long - ID of related application
	 * @param applicant_id
	 *            Long - ID of applicant
	 * @param tableId
	 *            String - ID of table
	 * @param status
	 *            String - Status of action
	 * 
	 * @return String - The JavaScript string that initializes the jqgrid
	 *         with its config
	 */
	public static String configJqGridForBasicDataOfApplicant(String gridTitle,
			String formCode, DbDataArray repoFields, DbDataArray finFields,
			String pagerId, String sessionId, Long application_id,
			Long applicant_id, String tableId, String status) {
		CodeList cl = null;
		SvReader svr = null;
		String retvalString = "";
		// creating the JSON object that will be returned
		try {
			JsonObject addParams = new JsonObject();
			addParams.addProperty("useDefValues", true);
			JsonObject addParamsSub = new JsonObject();
			addParamsSub.addProperty("keys", true);
			JsonObject addParamsSub2 = new JsonObject();
			addParamsSub2.addProperty("_dokdata", "FormData");
			addParamsSub.add("extraparam", addParamsSub2);
			addParams.add("addRowParams", addParamsSub);

			JsonObject retJson = new JsonObject();
			retJson.addProperty("caption", gridTitle);
			retJson.addProperty("viewrecords", true);
			retJson.addProperty("sortorder", "asc");
			retJson.addProperty("loadonce", false);
			retJson.addProperty("datatype", "json");
			retJson.addProperty("height", "250");
			retJson.addProperty("rowNum", 20);
			retJson.addProperty("page", 1);
			retJson.add("addParams", addParams);
			retJson.addProperty("pager", "#" + pagerId);
			// making reader to get fields
			svr = new SvReader(sessionId);

			// get object by id fot incomplete note because measure for this form
			// is not set in yml

			DbDataObject dboAppObj = new DbDataObject();
			// Every form except the incomplete note sends "0" as the measure segment of the URLs
			// below.
			String measure_id = "0";

			// Only the incomplete note loads the application to take its APP_TYPE_ID as the
			// measure. For other forms, dboAppObj remains the empty object created above.
			if (formCode.equals("edbar2016.incomplete_note")) {
				dboAppObj = svr.getObjectById(application_id,
						SvReader.getTypeIdByName("APPLICATION"), null);
				// The caller gets this message text instead of a grid script.
				if (dboAppObj == null) {
					retvalString = "measure_id has no value, app_Type_id not found";
					return retvalString;
				}
				measure_id = dboAppObj.getVal("APP_TYPE_ID").toString();
			}
			// setting the URL that will be used to get grid data
			retJson.addProperty("url", "/triglav_rest/application/"
					+ "getFormData" + "/" + sessionId + "/" + application_id
					+ "/" + measure_id + "/" + formCode + "/" + "1" + "/");
			retJson.addProperty("editurl ",
					"/triglav_rest/application/" + "saveObjectForm" + "/"
							+ sessionId + "/" + applicant_id + "/" + measure_id
							+ "/" + formCode + "/" + application_id + "/");
			retJson.addProperty("saveurl ",
					"/triglav_rest/application/" + "saveObjectForm" + "/"
							+ sessionId + "/" + applicant_id + "/" + measure_id
							+ "/" + formCode + "/" + application_id + "/");

			// get the name of repo fields to create grid
			JsonArray colModel = new JsonArray();
			JsonArray colNames = new JsonArray();
			// Repository columns are emitted first, then form fields. jqGrid pairs colNames and
			// colModel by index, so each kept field must append exactly one entry to each array.
			for (DbDataObject obj : repoFields.getItems()) {
				// we ignore META_PKID of the item as it is redundant in the
				// context of the form items
				if (((String) obj.getVal("FIELD_NAME"))
						.equals("META_PKID"))
					continue;
				JsonObject jsCol = null;

				// get the gui metadata stored as JSONField, to format the
				// elements in the column
				if (obj.getVal("gui_metadata") != null)
					try {
						// Repository fields hold gui_metadata as a JsonObject already. Form fields
						// below hold it as a string and are parsed. A failed cast falls back to an
						// empty column config.
						jsCol = (JsonObject) obj.getVal("gui_metadata");
					} catch (Exception e) {
						System.out.println("BAD JSON METADATA FOR:"
								+ (String) obj.getVal("FIELD_NAME"));
						e.printStackTrace();
						jsCol = new JsonObject();
					}
				else
					jsCol = new JsonObject();

				// STATUS is kept out of view but stays editable.
				if (obj.getVal("FIELD_NAME").equals("STATUS")) {
					jsCol.addProperty("hidden", true);
					jsCol.addProperty("editable", true);
				}

				// get the internationalized name of the column
				String title = (String) obj.getVal("LABEL_CODE");
				title = I18n.getText(SvConf.getDefaultLocale(), title);
				// A null is still appended when no translation is found, so colNames stays aligned
				// with colModel.
				if (title == null)
					colNames.add(new JsonNull());
				else
					colNames.add(new JsonPrimitive(title));

				jsCol.addProperty("name", (String) obj.getVal("FIELD_NAME"));
				jsCol.addProperty("index", (String) obj.getVal("FIELD_NAME"));
				colModel.add(jsCol);
			}

			for (DbDataObject obj : finFields.getItems()) {
				if (obj != null) {
					String metaJson = null;
					// get the gui metadata stored as JSONField, to format the
					// elements in the column
					if (obj.getVal("gui_metadata") != null)
						metaJson = (String) obj.getVal("gui_metadata");
					JsonParser parser = new JsonParser();
					JsonObject jsCol = null;
					// parse the gui metadata string to JSON
					if (metaJson != null)
						try {
							// Metadata that does not parse, or is not a JSON object, yields an
							// empty column config instead of failing the grid.
							jsCol = (JsonObject) parser.parse(metaJson);
						} catch (Exception e) {
							System.out.println("BAD JSON METADATA FOR:"
									+ (String) obj.getVal("FIELD_NAME"));
							e.printStackTrace();
							jsCol = new JsonObject();
						}
					else
						jsCol = new JsonObject();
					// The raw label code is compared in the checks below. Translation replaces it
					// only afterwards, and name/index still use LABEL_CODE, so these checks must
					// stay before the I18n lookup.
					String title = (String) obj.getVal("LABEL_CODE");
					JsonObject subObj = new JsonObject();
					// date picker for the animal birth and slaughter dates
					if (title.equals("mk.ff2016.AnimalBirthDate")
							|| title.equals("mk.ff2016.AnimalSlaughterDate")) {
						subObj.addProperty("dataInit", "{SVAROG_CAL_PH}");
						jsCol.add("editoptions", subObj);
						if (dboAppObj != null
								&& dboAppObj.getStatus().equals("ADM_CTRL")) {
							jsCol.addProperty("disabled", true);
						}
					}

					// set hidden & editable for form_type_id
					if (title.equals("form_type.short_description")
							|| title.equals("form.registered_value")) {
						jsCol.addProperty("hidden", true);
						jsCol.addProperty("editable", false);
					}
					if (formCode.equals("edbar2016.incomplete_note")) {
						if (title.equals("form.first_check")
								|| title.equals("field.first_check")
								|| title.equals("field.second_check")) {
							jsCol.addProperty("hidden", true);
							jsCol.addProperty("editable", false);
						}
					}

					// get the internationalized name of the column
					title = I18n.getText(SvConf.getDefaultLocale(), title);
					// Same alignment rule as for the repository columns: one name entry per
					// column, even if it is null.
					if (title == null)
						colNames.add(new JsonNull());
					else
						colNames.add(new JsonPrimitive(title));

					jsCol.addProperty("name",
							(String) obj.getVal("LABEL_CODE"));
					jsCol.addProperty("index",
							(String) obj.getVal("LABEL_CODE"));
					jsCol.addProperty("editable", true);
					Long codeListId = (Long) obj.getVal("code_list_id");
					if (codeListId != null) {
						JsonObject jsCodes = new JsonObject();
						JsonObject jsCodeEnclose = new JsonObject();
						cl = new CodeList(svr);
						DbDataArray object = cl.getCodeListBase(codeListId);

						for (DbDataObject objCodes : object.getItems()) {
							String key = (String) objCodes.getVal("CODE_VALUE");
							String value = (String) objCodes
									.getVal("LABEL_CODE");
							value = I18n
									.getText(SvConf.getDefaultLocale(), value);
							// Option keys are CODE_VALUE and labels are translated. A repeated
							// CODE_VALUE keeps the last label.
							jsCodes.addProperty(key, value);
						}

						jsCodeEnclose.add("value", jsCodes);

						jsCol.addProperty("edittype", "select");

						// If a date field also has a code list, this replaces the editoptions
						// holding the date picker.
						jsCol.add("editoptions", jsCodeEnclose);
						jsCol.addProperty("formatter", "select");

					}

					String objType2 = (String) obj.getVal("label_code");
					JsonObject jsOpt1 = new JsonObject();
					if (objType2.equals("PKID"))
						colModel.add(jsCol);
					else {

						String objType1 = (String) obj.getVal("field_type");

						// Both branches add jsCol. Only NUMERIC fields also get editrules with
						// number checking.
						if (objType1 != null && objType1.equals("NUMERIC")) {
							jsOpt1.addProperty("number", true);
							jsOpt1.addProperty("edithidden", false);
							jsCol.add("editrules", jsOpt1);
							colModel.add(jsCol);
						} else
							colModel.add(jsCol);
					}
				}
			}

			retJson.add("colNames", colNames);
			retJson.add("colModel", colModel);

			// let's do some magic to pass the function reference
			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			retvalString = gson.toJson(retJson);
			String calJs = "function (elem) {$(elem).datetimepicker({timepicker:false, format: \""
					+ SvConf.getDefaultJSDateFormat() + "\" });}";
			String afterSubmit = ", " + "afterSubmit:function(response,postdata){return handleTriglavError(response, postdata);}";
			String textFormater = ", errorTextFormat: function (response) {return '<span class=\"ui-icon ui-icon-alert\" "
					+ "style=\"float:left; margin-right:.3em;\"></span>' + response.responseText;}";
			// replace the quoted placeholders with the function references
			retvalString = retvalString.replace("\"{SVAROG_CAL_PH}\"", calJs);
			// This placeholder is never added in this method, so it can only come from stored
			// gui_metadata. It becomes the bare identifier saveEdit rather than a string.
			retvalString = retvalString.replace("\"{SEL_ROW_PH}\"", "saveEdit");

			String editCfg = "{url: "
					+ jsString("/triglav_rest/application/"
							+ "saveObjectForm"
							+ "/"
							+ sessionId
							+ "/"
							+ application_id
							+ "/"
							+ measure_id
							+ "/"
							+ formCode)
					+ ","
					+ "editCaption: \"ПРОМЕНИ\","
					+ "recreateForm: true,"
					+ "closeAfterEdit: true,"
					+ "reloadAfterSubmit:true,"
					+ "closeAfterAdd: true,"
					+ "bSubmit: \"Потврди\","
					+ "bCancel: \"Поништи\","
					+ "cData: \"Поништи\"" + afterSubmit + textFormater + "}";
			String addCfg = "{url: "
					+ jsString("/triglav_rest/application/"
							+ "saveObjectForm"
							+ "/"
							+ sessionId
							+ "/"
							+ application_id
							+ "/"
							+ measure_id
							+ "/"
							+ formCode)
					+ ","
					+ "addCaption: \"НОВ ЗАПИС - *задолжителни полиња\","
					+ "reloadAfterSubmit:true,"
					+ "recreateForm: true,"
					+ "closeAfterAdd: true"
					+ afterSubmit + textFormater + "}";
			String deleteCfg = "{caption: \"ИЗБРИШИ\","
					+ "msg: \"Избриши го селектираниот ред ?\","
					+ "bSubmit: \"Потврди\","
					+ "bCancel: \"Поништи\"," + "recreateForm: true,"
					+ "closeAfterDelete: true,"
					+ "reloadAfterSubmit: true," + "closeAfterDelete: true}";
			String strPager = "";
			String BasicEditbutton = "";
			// Outside the incomplete note, SUBMITTED and CHANGED applications get no edit button.
			// The incomplete note grid below always offers edit and add.
			if (status.equals("SUBMITTED") || status.equals("CHANGED"))
				
				BasicEditbutton = "edit : false,";
			
			else
				BasicEditbutton = "edit : true,";

			if (formCode.equals("edbar2016.incomplete_note"))
				strPager = "jQuery("
						+ jsString("#" + tableId)
						+ ").jqGrid('navGrid', "
						+ jsString("#" + pagerId)
						+ ", { "
						+ "edit : true,"
						+ "add : true,"
						+ "del : false,"
						+ "search : false,"
						+ "pdf: false," // The new
										// button
										// export
										// to pdf
						+ "alertcap: \"Известување !\","
						+ "alerttext: \"Ве молиме селектирајте ред.\","
						+ "viewtext: \"View\"," + "closeOnEscape: true,"
						+ "edittext: \"Промени\"," + "viewrecords: true,"
						+ "refreshtext: \"Освежи\"," + "addtext: \"Додади\","
						+ "deltext: \"Избриши\"," + "}," + editCfg + ","
						+ addCfg + ", " + deleteCfg + ")";
			else
				strPager = "jQuery("
						+ jsString("#" + tableId)
						+ ").jqGrid('navGrid', "
						+ jsString("#" + pagerId)
						+ ", {"
						+ BasicEditbutton
						+"add : false,"
						+ "del : false,"
						+ "search : false,"
						+ "pdf: false,"// The
										// new
										// button
										// export
										// to pdf
						+ "alertcap: \"Известување !\","
						+ "alerttext: \"Ве молиме селектирајте ред.\","
						+ "viewtext: \"View\"," + "closeOnEscape: true,"
						+ "edittext: \"Промени\"," + "viewrecords: true,"
						+ "refreshtext: \"Освежи\"," + "addtext: \"Додади\","
						+ "deltext: \"Избриши\"," + "}," + editCfg + ","
						+ addCfg + ", " + deleteCfg + ")";

			// The result is a document-ready script. It first builds the grid from the JSON
			// config, then attaches the navigator built above. Ids and URLs go through jsString so
			// they are quoted and escaped.
			retvalString = "jQuery(document).ready(function() {"
					+ "$("
					+ jsString("#" + tableId)
					+ ").jqGrid("
					+ retvalString
					+ ");"
					+ strPager
					+ "});";
		} catch (SvException e) {
			// Only SvException is caught, and its formatted message is returned in place of the
			// script. The finally block releases the reader and code list on every path.
			log4j.error(e);
			retvalString = e.getFormattedMessage();
			return retvalString;
		} finally {
			if (svr != null)
				svr.release();
			if (cl != null)
				cl.release();
		}

		return retvalString;
	}

	/**
	 * This method will set value to the object.
	 * 
	 * @param objToReturn
	 *            DbDataObject - Dataobject that we retrun to the form after
	 *            edit.
	 * @param formVals
	 *            MultivaluedMap<String, String> - Field value in form panel
	 * @param fType
	 *            String - field type
	 * @param fName
	 *            String - field name
	 * @return Long - 0 if the value was set, -2 if the numeric value is lower
	 *         than the first check value, 1 if the slaughter date is out of
	 *         the valid range
	 */
	public static Long loadDataFromPopUp(DbDataObject objToReturn,
			MultivaluedMap<String, String> formVals, String fType, String fName) {

		Object obj = null;// Object from popup
		Object objFC = null;// Object for First Check
		// String or numeric - insert val from pop up window.
		if (formVals.get(fName) != null) {

			// Only the first submitted value for fName is used. A missing fName leaves objToReturn
			// untouched except for the OBJECT_ID and PKID handling below.
			if (fType.equals("NVARCHAR")) {

				List<String> formVal = formVals.get(fName);
				obj = formVal.iterator().next();
				if (fName.equals("PARENT_ID")) {
					String s = obj.toString();

				}
				// if mk.ff2016.ListWithSlaughterHouses_bees is not select
				if (fName.equals("mk.ff2016.ListWithSlaughterHouses_bees")) {
					String s = obj.toString();
					// "0" is the unselected option and is stored as an empty string.
					if (s.equals("0")) {
						obj = "";
					}
				}
				objToReturn.setVal(fName, obj);
				// if it is first check
				if (formVals.get(fName + "_1ST") != null) {
					List<String> formValFirstCheck = formVals.get(fName
							+ "_1ST");
					objFC = formValFirstCheck.iterator().next();
					if (fName.equals("mk.ff2016.CropDescr")
							|| fName.equals("mk.ff2016.AmountForCrop345")
							|| fName.equals("mk.ff2016.AnimalGender")
							|| fName.equals("mk.ff2016.AnimalRace")
							|| fName.equals("mk.ff2016.ListWithSlaughterHouses_2.5")
							|| fName.equals("mk.ff2016.PlaceWithPopulation")
							|| fName.equals("mk.ff2016.ListWithSlaughterHouses_bees")) {
						String s = objFC.toString();
						// For these selects, an unselected first-check value is stored as null.
						if (s.equals("0")) {
							objFC = null;
						}
					}
					objToReturn.setVal(fName + "_1ST", objFC);
				}
			} else if (fType.equals("NUMERIC")) {

				List<String> tvl = formVals.get(fName);
				String strVal = tvl.iterator().next();
				Long longValue = null;

				if (strVal != null && !strVal.equals("")) {
					// Long.valueOf throws NumberFormatException for non-integer text, and it is
					// not caught here.
					longValue = Long.valueOf(strVal);
					objToReturn.setVal(fName, longValue);
				}

				if (formVals.get(fName + "_1ST") != null) {
					List<String> formValFirstCheck = formVals.get(fName
							+ "_1ST");
					String strValFC = formValFirstCheck.iterator().next();
					Long longValueFC = null;
					if (strValFC != null && !strValFC.equals("")) {
						longValueFC = Long.valueOf(strValFC);
						// On -2, the main value is already set on objToReturn, but the _1ST value
						// is not.
						if (longValue != null && longValueFC != null) {
							// Identifier-like numbers are exempt from the comparison against the
							// first check.
							if (!fName.equals("mk.ff2016.earTagNumber")
									&& !fName
											.equals("mk.ff2016.HusbandryNumber")
									&& !fName.equals("mk.ff2016.DogIdNo")) {
								// For example, value 5 with first check 8 returns -2; 8 with 8
								// passes.
								if (longValue.compareTo(longValueFC) < 0) {
									return -2L;
								}
							}
						}
					}
					objToReturn.setVal(fName + "_1ST", longValueFC);
				}
			} else if (fType.equals("BOOLEAN")) {

				List<String> tvl = formVals.get(fName);
				String strVal = tvl.iterator().next();
				Boolean boolValue = null;
				// Strings longer than one character leave the field unset.
				if (strVal != null && !strVal.equals("") && strVal.length() <= 1) {
					boolValue = Boolean.valueOf(strVal);
					objToReturn.setVal(fName, boolValue);
				}
				if (formVals.get(fName + "_1ST") != null) {
					List<String> formValFirstCheck = formVals.get(fName
							+ "_1ST");
					String strValFC = formValFirstCheck.iterator().next();
					Boolean boolValueFC = null;
					// When the main value was not set, _1ST is set to null whatever was sent.
					if (boolValue != null) {
						if (strValFC != null && !strValFC.equals("") && strValFC.length() <= 1) {
							boolValueFC = Boolean.valueOf(strValFC);
						}
					}
					objToReturn.setVal(fName + "_1ST", boolValueFC);
				}
			} else if (fType.equals("TIMESTAMP") || fType.equals("TIME")
					|| fType.equals("DATE")) {

				List<String> tvl = formVals.get(fName);
				String enteredDate = tvl.iterator().next();

				Boolean validDate = true;
				// Dates are parsed as dd/MM/yyyy, but the entered string is what gets stored.
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
				if (fName.equals("mk.ff2016.AnimalSlaughterDate")
						&& enteredDate != null) {// Ovaa provera e privremena

					try {
						Date enteredDate1 = sdf.parse(enteredDate);
						Date startValidDate = sdf.parse("01/05/2015");
						Date endValidDate = sdf.parse("01/05/2016");
						Integer temp = null;
						temp = enteredDate1.compareTo(startValidDate);
						temp = enteredDate1.compareTo(endValidDate);
						// Both bounds are exclusive. 01/05/2015 and 01/05/2016 themselves return
						// 1, and 02/05/2015 is accepted.
						validDate = enteredDate1.after(startValidDate)
								&& enteredDate1.before(endValidDate);
						if (validDate.equals(false)) {
							return 1L;
						}

					} catch (ParseException e) {
						// On a parse failure validDate stays true, so the unparsed text is stored.
						log4j.error("Some dates can't be parsed in date Validation of form field: mk.ff2016.AnimalSlaughterDate");
					}
				}
				if (validDate.equals(true)) {
					objToReturn.setVal(fName, enteredDate);
					if (formVals.get(fName + "_1ST") != null) {
						List<String> formValFirstCheck = formVals.get(fName
								+ "_1ST");
						String strValFC = formValFirstCheck.iterator().next();
						objToReturn.setVal(fName + "_1ST", strValFC);
					}
				}
			} else {
				// obj is still null here, so any other field type is set to null.
				objToReturn.setVal(fName, obj);
			}
		}
		if (fName.equals("OBJECT_ID")) {
			List<String> tvl = formVals.get("id");
			String val = tvl.iterator().next();
			// The row id comes from the "id" key, not fName. "_empty" or blank means a new row and
			// gives object id 0.
			if (val != null && !val.equals("") && !val.isEmpty()
					&& !val.equals("_empty")) {
				Long objId = Long.parseLong(val.toString());
				objToReturn.setObject_id(objId);
			} else {
				objToReturn.setObject_id(0L);

			}
		}
		// PKID reads its own key and uses the same rule: blank or "_empty" gives 0.
		if (fName.equals("PKID")) {
			List<String> tvl = formVals.get("" + fName + "");
			String val = tvl.iterator().next();
			if (val != null && !val.equals("") && !val.isEmpty()
					&& !val.equals("_empty")) {
				Long objId = Long.parseLong(val.toString());
				objToReturn.setPkid(objId);
			} else {
				objToReturn.setPkid(0L);

			}
		}
		return 0L;

	}

	/**
	 * This method will search objects of the given type by the given column
	 * value.
	 * 
	 * @param objToSearch
	 *            long - object type we search
	 * @param columnToSearch
	 *            String - column name we search by
	 * @param valueToSearch
	 *            String - value of the column we search by
	 * @param dbu
	 *            SvReader - DB util
	 * @return Long - returns object_id of the first found object, or null if
	 *         none is found.
	 */

	public static Long searchForObjId(long objToSearch, String columnToSearch,
			String valueToSearch, SvReader dbu) {
		DbDataArray reg_office = new DbDataArray();
		Long objId = null;
		try {
			DbSearchExpression expr = new DbSearchExpression();
			expr.addDbSearchItem(new DbSearchCriterion(columnToSearch,
					DbSearchCriterion.DbCompareOperand.EQUAL, valueToSearch));

			reg_office = dbu.getObjects(expr, Long.valueOf(objToSearch), null, null, null);
			ArrayList<DbDataObject> list = reg_office.getItems();
			// Only the first match is used when several objects share the value.
			if (list.size() == 0)
				return null;
			DbDataObject dbo = list.get(0);
			objId = dbo.getObject_id();

		} catch (Exception ex) {
			// Any exception is only printed, and null is returned, the same as when nothing is
			// found.
			System.out.println("Error in it.getSQLExpression()");
			ex.printStackTrace();
		}

		return objId;
	}

	/**
	 * Renders the given text as a quoted JavaScript string literal.
	 */
	private static String jsString(String value) {
		// Gson serializes a String as a double-quoted JSON literal with escapes, which is also
		// valid JavaScript.
		return new Gson().toJson(value);
	}

}
