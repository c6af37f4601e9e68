/*
 * Builds comma-separated crop-code lists from form fields and checks such a list against the
 * applicant's land use plans in the database. The generateAppliedCrops methods read a form object
 * and return strings such as "564,286". checkLandMeasureCompatibility splits such a string into
 * Long codes and loads the plans of the application's parent, optionally joined to support claims
 * through a link type. It returns true only when the requested codes are all found among the
 * plans' CROP_CODE values. initBasicFarmerInfo and verifyKibs return empty strings.
 */
package prinolin;

import com.prtech.svarog.SvCore;
import com.prtech.svarog.SvException;
import com.prtech.svarog.SvReader;
import com.prtech.svarog_common.DbDataArray;
import com.prtech.svarog_common.DbDataObject;
import com.prtech.svarog_common.DbQueryExpression;
import com.prtech.svarog_common.DbQueryObject;
import com.prtech.svarog_common.DbSearchCriterion;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceChecks {
  final static Logger log4j = LogManager.getLogger(ServiceChecks.class.getName());

  /**
   * In a fixed order, appends the code of each form field that is present (any non-null value) and
   * follows it with a comma, then drops the last comma. For example, if only the 286 and 557
   * fields are set, the result is "286,557". With no field set it returns "", and with a null form
   * it returns null.
   */
  public static String generateAppliedCropsFor1_1A(DbDataObject dboForm) {
    if (dboForm == null) {
      log4j.error("FORM which you are trying to save is null! Something wrong happend!");
      return null;
    }
    String codesAppliedFor1_1A = "";
    Object tempObj = null;

    tempObj = dboForm.getVal("mk.ff2016.AmountForCrop564");
    if (tempObj != null) {
      codesAppliedFor1_1A = codesAppliedFor1_1A + "564,";
    }
    tempObj = dboForm.getVal("mk.ff2016.AmountForCrop286");
    if (tempObj != null) {
      codesAppliedFor1_1A = codesAppliedFor1_1A + "286,";
    }
    tempObj = dboForm.getVal("mk.ff2016.AmountForCrop557");
    if (tempObj != null) {
      codesAppliedFor1_1A = codesAppliedFor1_1A + "557,";
    }
    tempObj = dboForm.getVal("mk.ff2016.AmountForCrop560");
    if (tempObj != null) {
      codesAppliedFor1_1A = codesAppliedFor1_1A + "560,";
    }
    tempObj = dboForm.getVal("mk.ff2016.AmountForCrop562");
    if (tempObj != null) {
      codesAppliedFor1_1A = codesAppliedFor1_1A + "562,";
    }
    tempObj = dboForm.getVal("mk.ff2016.AmountForCrop561");
    if (tempObj != null) {
      codesAppliedFor1_1A = codesAppliedFor1_1A + "561,";
    }
    tempObj = dboForm.getVal("mk.ff2016.AmountForCrop556");
    if (tempObj != null) {
      codesAppliedFor1_1A = codesAppliedFor1_1A + "556,";
    }
    tempObj = dboForm.getVal("mk.ff2016.AmountForCrop288");
    if (tempObj != null) {
      codesAppliedFor1_1A = codesAppliedFor1_1A + "288,";
    }
    tempObj = dboForm.getVal("mk.ff2016.AmountForCrop559");
    if (tempObj != null) {
      codesAppliedFor1_1A = codesAppliedFor1_1A + "559,";
    }
    tempObj = dboForm.getVal("mk.ff2016.AmountForCrop283");
    if (tempObj != null) {
      codesAppliedFor1_1A = codesAppliedFor1_1A + "283,";
    }

    tempObj = dboForm.getVal("mk.ff2016.AmountForCrop284");
    if (tempObj != null) {
      codesAppliedFor1_1A = codesAppliedFor1_1A + "284,";
    }

    tempObj = dboForm.getVal("mk.ff2016.AmountForCrop554");
    if (tempObj != null) {
      codesAppliedFor1_1A = codesAppliedFor1_1A + "554,";
    }

    tempObj = dboForm.getVal("mk.ff2016.AmountForCrop555");
    if (tempObj != null) {
      codesAppliedFor1_1A = codesAppliedFor1_1A + "555,";
    }
    tempObj = dboForm.getVal("mk.ff2016.AmountForCrop289");
    if (tempObj != null) {
      codesAppliedFor1_1A = codesAppliedFor1_1A + "289,";
    }
    tempObj = dboForm.getVal("mk.ff2016.AmountForCrop647");
    if (tempObj != null) {
      codesAppliedFor1_1A = codesAppliedFor1_1A + "647,";
    }
    tempObj = dboForm.getVal("mk.ff2016.AmountForCrop648");
    if (tempObj != null) {
      codesAppliedFor1_1A = codesAppliedFor1_1A + "648,";
    }
    codesAppliedFor1_1A = codesAppliedFor1_1A.trim();
    // An empty result has no trailing comma and is returned as "".
    if (codesAppliedFor1_1A.endsWith(",")) {
      return codesAppliedFor1_1A.substring(0, codesAppliedFor1_1A.length() - 1);
    } else {
      return codesAppliedFor1_1A;
    }

  }

  /**
   * Follows the same scheme as generateAppliedCropsFor1_1A for its own code set. The only
   * difference is that 345 requires the exact value "Y", whereas the other fields need only be
   * non-null.
   */
  public static String generateAppliedCropsFor1_5D(DbDataObject dboForm) {
    if (dboForm == null) {
      log4j.error("FORM which you are trying to save is null! Something wrong happend!");
      return null;
    }
    String codesAppliedFor1_5D = "";
    Object tempObj = null;

    tempObj = dboForm.getVal("mk.ff2016.AmountForCrop345");
    // crop 345 counts only when its value is "Y"
    if (tempObj != null && tempObj.equals("Y")) {
      codesAppliedFor1_5D = codesAppliedFor1_5D + "345,";
    }

    tempObj = dboForm.getVal("mk.ff2016.AmountForCrop633");
    if (tempObj != null) {
      codesAppliedFor1_5D = codesAppliedFor1_5D + "633,";
    }
    tempObj = dboForm.getVal("mk.ff2016.AmountForCrop634");
    if (tempObj != null) {
      codesAppliedFor1_5D = codesAppliedFor1_5D + "634,";
    }
    tempObj = dboForm.getVal("mk.ff2016.AmountForCrop635");
    if (tempObj != null) {
      codesAppliedFor1_5D = codesAppliedFor1_5D + "635,";
    }
    tempObj = dboForm.getVal("mk.ff2016.AmountForCrop636");
    if (tempObj != null) {
      codesAppliedFor1_5D = codesAppliedFor1_5D + "636,";
    }
    tempObj = dboForm.getVal("mk.ff2016.AmountForCrop637");
    if (tempObj != null) {
      codesAppliedFor1_5D = codesAppliedFor1_5D + "637,";
    }
    tempObj = dboForm.getVal("mk.ff2016.AmountForCrop638");
    if (tempObj != null) {
      codesAppliedFor1_5D = codesAppliedFor1_5D + "638,";
    }
    codesAppliedFor1_5D = codesAppliedFor1_5D.trim();
    if (codesAppliedFor1_5D.endsWith(",")) {
      return codesAppliedFor1_5D.substring(0, codesAppliedFor1_5D.length() - 1);
    } else {
      return codesAppliedFor1_5D;
    }

  }

  /**
   * The list comes from the CropDescr field rather than from one field per crop. For example, a
   * CropDescr of "mk.ff2016.AmountForCrop100,mk.ff2016.AmountForCrop200," yields "100,200" once
   * the prefixes and the final comma are removed.
   */
  public static String generateAppliedCropsFor1_16(DbDataObject dboForm) {
    if (dboForm == null) {
      log4j.error("FORM which you are trying to save is null! Something wrong happend!");
      return null;
    }
    String codesAppliedFor1_16 = "";
    codesAppliedFor1_16 = chckIfAnythingExistsForCrop(dboForm, codesAppliedFor1_16);

    codesAppliedFor1_16 = codesAppliedFor1_16.trim();
    if (codesAppliedFor1_16.endsWith(",")) {
      return codesAppliedFor1_16.substring(0, codesAppliedFor1_16.length() - 1);
    } else {
      return codesAppliedFor1_16;
    }
  }

  /**
   * Appends the string form of CropDescr to inString, with every "mk.ff2016.AmountForCrop" prefix
   * removed. If the field is absent, inString is returned unchanged. dboForm must not be null,
   * because it is dereferenced without a check.
   */
  public static String chckIfAnythingExistsForCrop(DbDataObject dboForm, String inString) {
    String result = inString;
    Object tempObj = dboForm.getVal("mk.ff2016.CropDescr");
    if (tempObj != null) {
      String t = tempObj.toString().replace("mk.ff2016.AmountForCrop", "");
      result = result + t;
    }
    return result;
  }

  public static String initBasicFarmerInfo() {
    String retval = "";
    return retval;
  }

  /**
   * The argument is ignored, and the result is always the empty string.
   */
  public static String verifyKibs(String embAccount) {
    String retval = "";
    return retval;
  }

  /**
   * Returns false in each of these cases: a null id or crop list, an unknown base measure, an
   * application without a parent, no matching plans, or any exception. It returns true only when
   * each requested code appears in the applicant's plans.
   */
  public static Boolean checkLandMeasureCompatibility(String appliedForAdditionalMeasure, Long application_id,
      String baseMeasureCode, String additionalMeasureCode, SvReader db) throws SvException {
    DbDataObject luDbt;
    DbDataObject claimDbt;
    DbDataObject dbl;
    DbQueryExpression dqs;
    DbQueryObject dqoClaim;
    DbQueryObject dqoLu;
    DbDataObject application;

    if (application_id == null || appliedForAdditionalMeasure == null) {
      log4j.error("No application_id was found, or list of crops applied!");
      return false;
    }

    // An empty list string splits into one empty element, so it passes the length check below.
    // Long.parseLong then throws on that element, and the catch turns this into false.
    String[] cropCodes = appliedForAdditionalMeasure.split(",");

    if (cropCodes == null || cropCodes.length < 1) {
      log4j.error("No cropCodes was found, or list of crops applied!");
      return false;
    }

    ArrayList<Long> cropsToCheck = new ArrayList<Long>();
    ArrayList<Long> cropsFound = new ArrayList<Long>();

    // The base measure must exist as a SUPPORT_TYPE with a matching SUPPORT_CODE, otherwise the
    // method stops here.
    DbDataArray measureObj = db.getObjects(
        new DbSearchCriterion("SUPPORT_CODE", DbSearchCriterion.DbCompareOperand.EQUAL, baseMeasureCode),
        SvReader.getTypeIdByName("SUPPORT_TYPE"), null, 0, 0);
    if (measureObj == null || measureObj.getItems().size() < 1) {
      log4j.error("Can't find measure " + baseMeasureCode + " for application" + application_id.toString());
      return false;
    }

    try {
      for (String cropCode : cropCodes) {
        // A non-numeric code throws NumberFormatException, which is caught below and leads to
        // false.
        cropsToCheck.add(Long.parseLong(cropCode.trim()));
      }

      // The application's parent is taken as the applicant, and the plan query filters PARENT_ID
      // on that value.
      application = db.getObjectById(application_id, SvReader.getTypeIdByName("APPLICATION"), null);
      if (application.getParent_id() == null) {
        log4j.error("Can't find applicant for application" + application_id.toString());
        return false;
      }

      luDbt = SvReader.getDbt(SvReader.getTypeIdByName("LAND_USE_PLAN"));
      claimDbt = SvReader.getDbt(SvReader.getTypeIdByName("SUPPORT_CLAIM"));
      // This link type joins support claims to land use plans in the query built below.
      dbl = SvCore.getLinkType("LINK_SUPPORT_CLAIM_WITH_LANDUSE", claimDbt.getObject_id(), luDbt.getObject_id());
      dqoClaim = new DbQueryObject(SvReader.getRepoDbt(), SvReader.getRepoDbtFields(), claimDbt,
          SvReader.getFields(claimDbt.getObject_id()), null, DbQueryObject.DbJoinType.INNER, dbl,
          DbQueryObject.LinkType.DBLINK, null, null);

      // land use plans of the applicant
      dqoLu = new DbQueryObject(SvReader.getRepoDbt(), SvReader.getRepoDbtFields(), luDbt,
          SvReader.getFields(luDbt.getObject_id()),
          new DbSearchCriterion("PARENT_ID", DbSearchCriterion.DbCompareOperand.EQUAL, application.getParent_id()),
          DbQueryObject.DbJoinType.INNER, null, DbQueryObject.LinkType.DBLINK, null, null);

      dqs = new DbQueryExpression();
      if (additionalMeasureCode != null) { // if additional measure check combination with base measure
        dqs.addItem(dqoClaim);
      }
      // Without an additional measure, the query reads the applicant's plans alone. With one, the
      // claim object comes first and is inner-joined to the plans through the link. In both cases
      // the return type makes each row a plan.
      dqs.addItem(dqoLu);

      dqs.setReturnType(luDbt);
      DbDataArray results = db.getObjects(dqs, 0, 0);
      if (results != null && results.getItems().size() < 1) {
        if (additionalMeasureCode == null)
          additionalMeasureCode = baseMeasureCode;
        // The base code stands in for the additional one only in this log message.
        log4j.error("No declarations for " + additionalMeasureCode + " for application " + application_id.toString());
        return false;
      }
      // Collects each distinct CROP_CODE from the plans that is in the requested list, and stops
      // once every requested code has been seen. For example, a request of "564,286" against plans
      // with 286, 286 and 564 gives [286, 564], so the result is true. indexOf compares the boxed
      // Long values with equals.
      for (DbDataObject currLuObj : results.getItems()) {
        if (cropsFound.indexOf((Long) currLuObj.getVal("CROP_CODE")) >= 0)
          continue;
        if (cropsToCheck.indexOf((Long) currLuObj.getVal("CROP_CODE")) >= 0) {
          cropsFound.add((Long) currLuObj.getVal("CROP_CODE"));
          if (cropsFound.size() == cropsToCheck.size())
            break;
        }
      }

      // if number of crops matched, then all good
      if (cropsFound.size() == cropsToCheck.size()) {
        // all good
        return true;
      }
    } catch (Exception e) {
      // Any failure here (parsing, casting CROP_CODE to Long, or the query) is logged and falls
      // through to return false.
      log4j.error("Error checking " + additionalMeasureCode + " compatibility", e);
    }
    return false;
  }

}
