package prinolin;

import com.prtech.svarog.SvConf;
import com.prtech.svarog.SvCore;
import com.prtech.svarog.SvException;
import com.prtech.svarog.SvReader;
import com.prtech.svarog_common.DbDataArray;
import com.prtech.svarog_common.DbDataObject;
import com.prtech.svarog_common.DbQueryExpression;
import com.prtech.svarog_common.DbQueryObject;
import com.prtech.svarog_common.DbSearch;
import com.prtech.svarog_common.DbSearchCriterion;
import com.prtech.svarog_common.DbSearchExpression;
import java.util.ArrayList;
import javax.ws.rs.Path;
import org.joda.time.DateTime;

@Path("/application")
public class Application {

	/*
	 * Builds the measure data query: reads the application's dates, loads the
	 * related link types and object tables, joins them into one query, and
	 * collects the prefixed field lists.
	 */
	public static DbDataArray getMeasureDataDb(Long appid, Long applicantId, Long measureId, DbDataArray finalList,
			String token, SvReader svr, Boolean isAdmCtrl) throws SvException {
		DbDataArray ret = null;

		DbDataArray itCADrepoFLD = new DbDataArray();
		DbDataArray itCADobjFLD = new DbDataArray();
		DbDataArray itLUrepoFLD = new DbDataArray();
		DbDataArray itLUobjFLD = new DbDataArray();
		DbDataArray itLUCODErepoFLD = new DbDataArray();
		DbDataArray itLUCODEobjFLD = new DbDataArray();
		DbDataArray itSUPTYPErepoFLD = new DbDataArray();
		DbDataArray itSUPTYPEobjFLD = new DbDataArray();
		DbDataArray itSUPCLrepoFLD = new DbDataArray();
		DbDataArray itSUPCLobjFLD = new DbDataArray();
		DbDataArray itAPPrepoFLD = new DbDataArray();
		DbDataArray itAPPobjFLD = new DbDataArray();
		DateTime referenceDate = null;
		DateTime referenceDateSubmit = null;

		Long applicant_id = applicantId;
		Long measure_id = measureId;

		DbDataObject dboApp = svr.getObjectById(appid, SvReader.getTypeIdByName("APPLICATION", null), null);
		if (dboApp.getVal("SUBMIT_DATE") != null) {
			referenceDateSubmit = (DateTime) dboApp.getVal("SUBMIT_DATE");
		}
		if (dboApp.getVal("REFERENCE_DATE") != null) {
			referenceDate = (DateTime) dboApp.getVal("REFERENCE_DATE");
		}
		// A missing submit date becomes the current time, and a missing reference date then takes
		// the submit date. Both values are therefore never null past this point, and every
		// date-bound join below uses referenceDate.
		if (referenceDateSubmit == null) {
			referenceDateSubmit = new DateTime();
		}
		if (referenceDate == null) {
			referenceDate = referenceDateSubmit;
		}

		DbDataObject dbllu = SvCore.getLinkType("LINK_LANDUSE_CAD", SvReader.getTypeIdByName("LAND_USE_PLAN", null),
				SvReader.getTypeIdByName("CAD_PARCEL", null));
		DbDataObject dbllucode = SvCore.getLinkType("LINK_SUPPORT_TYPE_WITH_LAND_USE_CODE",
				SvReader.getTypeIdByName("SUPPORT_TYPE", null), SvReader.getTypeIdByName("LAND_USE_CODE", null));
		DbDataObject dblTypeClaim = SvCore.getLinkType("LINK_SUPPORT_CLAIM_WITH_SUPPORT_TYPE",
				SvReader.getTypeIdByName("SUPPORT_CLAIM", null), SvReader.getTypeIdByName("SUPPORT_TYPE", null));
		DbDataObject dblParcelClaim = SvCore.getLinkType("LINK_SUPPORT_CLAIM_WITH_LANDUSE",
				SvReader.getTypeIdByName("SUPPORT_CLAIM", null), SvReader.getTypeIdByName("LAND_USE_PLAN", null));

		DbDataObject repoDbt = svr.getObjectById(1L, 50L, null);

		DbDataObject dbtCAD = svr.getObjectById(SvReader.getTypeIdByName("CAD_PARCEL", null), 50L, null);

		DbDataObject dbtLU = svr.getObjectById(SvReader.getTypeIdByName("LAND_USE_PLAN", null), 50L, null);

		DbDataObject dbtLUCode = svr.getObjectById(SvReader.getTypeIdByName("LAND_USE_CODE", null), 50L, null);

		DbDataObject dbtSUP_TYPE = svr.getObjectById(SvReader.getTypeIdByName("SUPPORT_TYPE", null), 50L, null);

		DbDataObject dbtSUP_CLAIM = svr.getObjectById(SvReader.getTypeIdByName("SUPPORT_CLAIM", null), 50L, null);

		DbDataObject dbtAPP = svr.getObjectById(SvReader.getTypeIdByName("APPLICATION", null), 50L, null);
		DbSearch dbSCAD = new DbSearchCriterion("PARENT_ID", DbSearchCriterion.DbCompareOperand.EQUAL, applicant_id);
		DbSearch dbSSupport_type = new DbSearchCriterion("OBJECT_ID", DbSearchCriterion.DbCompareOperand.EQUAL,
				measure_id);
		DbSearchExpression dbSEapp = new DbSearchExpression();
		DbSearchCriterion dbsapp = new DbSearchCriterion("OBJECT_ID", DbSearchCriterion.DbCompareOperand.EQUAL, appid);
		dbsapp.setNextCritOperand(DbSearch.DbLogicOperand.OR.toString());
		DbSearchCriterion dbsappisNull = new DbSearchCriterion("OBJECT_ID", DbSearchCriterion.DbCompareOperand.ISNULL);
		dbSEapp.addDbSearchItem(dbsapp);
		dbSEapp.addDbSearchItem(dbsappisNull);

		itCADrepoFLD = SvReader.getFields(repoDbt.getObject_id());
		itCADobjFLD = SvReader.getFields(dbtCAD.getObject_id());
		itLUrepoFLD = SvReader.getFields(repoDbt.getObject_id());
		itLUobjFLD = SvReader.getFields(dbtLU.getObject_id());
		itLUCODErepoFLD = SvReader.getFields(repoDbt.getObject_id());
		itLUCODEobjFLD = SvReader.getFields(dbtLUCode.getObject_id());
		itSUPTYPErepoFLD = SvReader.getFields(repoDbt.getObject_id());
		itSUPTYPEobjFLD = SvReader.getFields(dbtSUP_TYPE.getObject_id());
		itSUPCLrepoFLD = SvReader.getFields(repoDbt.getObject_id());
		itSUPCLobjFLD = SvReader.getFields(dbtSUP_CLAIM.getObject_id());
		itAPPrepoFLD = SvReader.getFields(repoDbt.getObject_id());
		itAPPobjFLD = SvReader.getFields(dbtAPP.getObject_id());

		// Parcels are limited to those whose PARENT_ID is the applicant. They are reached through
		// LINK_LANDUSE_CAD in reverse and read as valid at referenceDate.
		DbQueryObject itCAD = new DbQueryObject(repoDbt, itCADrepoFLD, dbtCAD, itCADobjFLD, dbSCAD,
				DbQueryObject.DbJoinType.INNER, dbllu, DbQueryObject.LinkType.DBLINK_REVERSE, null, referenceDate);
		DbQueryObject itLU = new DbQueryObject(repoDbt, itLUrepoFLD, dbtLU, itLUobjFLD, null,
				DbQueryObject.DbJoinType.INNER, null, DbQueryObject.LinkType.CUSTOM, null, referenceDate);
		// The land use plan is joined by CROP_CODE matched to LAND_USE_CODE, not by a link object.
		itLU.setCustomJoinCol1("CROP_CODE");
		itLU.setCustomJoinCol2("LAND_USE_CODE");
		DbQueryObject itLUCode = new DbQueryObject(repoDbt, itLUCODErepoFLD, dbtLUCode, itLUCODEobjFLD, null,
				DbQueryObject.DbJoinType.INNER, dbllucode, DbQueryObject.LinkType.DBLINK_REVERSE, null, referenceDate);
		String schema = SvConf.getDefaultSchema();
		// This is a LEFT join limited to the one measure, so rows without a matching support type
		// are kept. It takes no reference date.
		DbQueryObject itSupType = new DbQueryObject(repoDbt, itSUPTYPErepoFLD, dbtSUP_TYPE, itSUPTYPEobjFLD,
				dbSSupport_type, DbQueryObject.DbJoinType.LEFT, null, DbQueryObject.LinkType.CUSTOM_FREETEXT, null);
		String repoName = SvConf.getMasterRepo();
		// This join reads with_animal and with_support_cl from the subquery aliased lnk3 in
		// crLeft. It pairs them with tbl1 and tbl3, the aliases of the second and fourth items
		// added to q. Reordering the addItem calls changes which tables these names point to.
		itSupType.setCustomFreeTextJoin(
				" on tbl1.object_id = lnk3.with_animal AND tbl3.object_id = lnk3.with_support_cl");
		// This subquery has four placeholders, filled in order from crParams: the parcel-claim
		// link type, the type-claim link type, the parent id and a date. Only claims whose
		// repository row is valid at that date are returned.
		String crLeft = "(SELECT tbl1.dcl AS dcl, lnk2.link_obj_id_2 AS with_animal, lnk3.link_obj_id_2 AS with_support_cl, tbl1.adm AS adm, tbl1.adm_1 AS adm_1, tbl1.adm_org AS adm_org   FROM "
				+ schema + "." + repoName + " rep1           INNER JOIN " + schema
				+ ".support_claim tbl1 ON rep1.meta_pkid = tbl1.pkid           INNER JOIN " + schema + "." + repoName
				+ "_link lnk2 ON lnk2.link_obj_id_1 = rep1.object_id           INNER JOIN " + schema + "." + repoName
				+ "_link lnk3 ON lnk3.link_obj_id_1 = rep1.object_id      WHERE lnk2.link_type_id = ?            AND lnk3.link_type_id = ?            AND rep1.parent_id = ?            AND ? between rep1.dt_insert and rep1.dt_delete) lnk3";

		// The add order must match the placeholder order in crLeft.
		ArrayList<Object> crParams = new ArrayList<Object>();
		crParams.add(dblParcelClaim.getObject_id());
		crParams.add(dblTypeClaim.getObject_id());
		crParams.add(appid);
		// Administrative control checks claim validity at the current time rather than at the
		// reference date. isAdmCtrl is unboxed here, so a null value throws a
		// NullPointerException.
		if (isAdmCtrl) {
			crParams.add(new DateTime());
		} else {
			crParams.add(referenceDate);
		}

		String fieldList = " lnk3.dcl as lnk3_dcl, lnk3.adm as lnk3_adm, lnk3.adm_1 as lnk3_adm_1, lnk3.adm_org as lnk3_adm_org ";

		DbQueryObject itJoxCrazyLeft = new DbQueryObject(crLeft, null, crParams, fieldList);

		DbQueryExpression q = new DbQueryExpression();
		q.addItem(itCAD);
		q.addItem(itLU);
		q.addItem(itLUCode);
		q.addItem(itSupType);
		q.addItem(itJoxCrazyLeft);

		ret = svr.getObjects(q, null, null);

		// The query has already run. The tbl index given to each list follows the position of its
		// item in q, for example 0 for parcels and 1 for land use plans.
		itCADrepoFLD = prefixFields(itCADrepoFLD, "tbl", 0);
		itCADobjFLD = prefixFields(itCADobjFLD, "tbl", 0);
		itLUrepoFLD = prefixFields(itLUrepoFLD, "tbl", 1);
		itLUobjFLD = prefixFields(itLUobjFLD, "tbl", 1);
		itLUCODErepoFLD = prefixFields(itLUCODErepoFLD, "tbl", 2);
		itLUCODEobjFLD = prefixFields(itLUCODEobjFLD, "tbl", 2);
		itSUPTYPErepoFLD = prefixFields(itSUPTYPErepoFLD, "tbl", 3);
		itSUPTYPEobjFLD = prefixFields(itSUPTYPEobjFLD, "tbl", 3);
		itSUPCLrepoFLD = prefixFields(itSUPCLrepoFLD, "tbl", 4);
		itSUPCLobjFLD = prefixFields(itSUPCLobjFLD, "tbl", 4);
		itAPPrepoFLD = prefixFields(itAPPrepoFLD, "tbl", 5);
		itAPPobjFLD = prefixFields(itAPPobjFLD, "tbl", 5);

		// The result holds only the parcel, land use plan and support claim fields, with
		// repository fields before object fields. It reuses the parcel repository list itself
		// rather than a copy.
		finalList = itCADrepoFLD;
		finalList.getItems().addAll(itCADobjFLD.getItems());
		finalList.getItems().addAll(itLUrepoFLD.getItems());
		finalList.getItems().addAll(itLUobjFLD.getItems());
		finalList.getItems().addAll(itSUPCLrepoFLD.getItems());
		finalList.getItems().addAll(itSUPCLobjFLD.getItems());

		return ret;
	}

}
