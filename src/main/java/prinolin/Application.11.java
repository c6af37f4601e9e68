package prinolin;

import com.prtech.svarog.SvCore;
import com.prtech.svarog.SvException;
import com.prtech.svarog.SvReader;
import com.prtech.svarog_common.DbDataArray;
import com.prtech.svarog_common.DbDataObject;
import com.prtech.svarog_common.DbQueryExpression;
import com.prtech.svarog_common.DbQueryObject;
import com.prtech.svarog_common.DbSearch;
import com.prtech.svarog_common.DbSearchCriterion;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import javax.ws.rs.Path;
import org.joda.time.DateTime;

@Path("/application")
public class Application {

	/**
	 * This function will return the initialised form values for the given
	 * application, or null if the form type has no special initialisation
	 *
	 * @param dbu        Svarog connection
	 * @param applicationId ID of the application
	 * @param formTypeObjects array of the form types
	 * @param formObjIds Form object IDs defined by form type
	 * @param search parameter
	 * @param refDate Date
	 * @param formCategory Category of the Form
	 * @return Values of the form
	 * @throws SvException Svarog errors
	 */
	public DbDataArray initFormValues(SvReader dbu, Long applicationId, DbDataArray formTypeObjects
	    , ArrayList<Long> formObjIds, DbSearch search, DateTime refDate
	    , String formCategory) throws SvException {
	    // The special initialisation applies only when exactly one form type is given. With
	    // several or none, null is returned.
	    if (formTypeObjects.getItems().size() == 1) {
	        DbDataObject formType = formTypeObjects.getItems().get(0);
	        Object formLabelCode = formType.getVal("label_code");
	        // label_code must be present, because a null value throws NullPointerException here.
	        if (formLabelCode.equals("mk.BasicDataFarmerDoc")) {
	            return initBasicDataFarmerDoc(dbu, applicationId, formTypeObjects, formObjIds, search, refDate, formCategory);
	        }
	    }
	    // Null tells the caller to fall back to the generic form lookup.
	    return null;
	}

    /**
     * This function will return the form values of the given form category
     * for the given application id
     *
     * @param dbu
     *            Svarog connection
     * @param applicationId
     *            ID of the application
     * @return array of form values
     * @throws SvException
     */
    public DbDataArray getFormDataImpl(SvReader dbu, Long applicationId, DbDataArray formTypeObjects, DbSearch search,
	    DateTime refDate, String formCategory) throws SvException {
	ArrayList<Long> formObjIds = new ArrayList<>();

	for (DbDataObject formTypeObj : formTypeObjects.getItems()) {
	    // Every form type must carry FORM_CATEGORY, or toString throws. If no type matches,
	    // formObjIds stays empty.
	    if (formTypeObj.getVal("FORM_CATEGORY").toString().equals(formCategory))
		formObjIds.add(formTypeObj.getObject_id());
	}

	DbDataArray formVals = initFormValues(dbu, applicationId, formTypeObjects, formObjIds, search, refDate,
		formCategory);
	// Specially initialised values replace the stored forms entirely.
	if (formVals != null)
	    return formVals;

	return dbu.getFormsByParentId(applicationId, formObjIds, search, refDate, false);
    }
    
    /**
	 * The method will return a set of claim objects for the given application ID,
	 * measure ID and animal ID
	 *
	 * @param sessionId svarog session id
	 * @param applicationId
	 *            id of application object where claim is of type SUPPORT_CLAIM
	 * @param measureId
	 *            is the id of the measure on the application for which the claim is made,
	 *            object is of type SUPPORT_TYPE.
	 * @param animal_id
	 *            id of the animal linked to the claim, or null for any animal
	 * @param dbu
	 *            connection to SVAROG
	 * @return the list of claims which are linked to an animal
	 */

	public DbDataArray getClaimByParamAnimal(String sessionId, Long applicationId, Long measureId, Long animal_id, SvReader dbu) {
		DbDataArray ret = new DbDataArray();

		// Any failure, including an unknown type or link name, is printed and swallowed, so the
		// caller gets an empty array instead of an exception.
		try {
			DbDataObject dbl = SvCore.getLinkType("LINK_SUPPORT_CLAIM_WITH_ANIMAL",
					SvReader.getTypeIdByName("SUPPORT_CLAIM", null),  (SvReader.getTypeIdByName("ANIMAL", null) ));
			DbDataObject db2 = SvCore.getLinkType("LINK_SUPPORT_CLAIM_WITH_SUPPORT_TYPE",
					SvReader.getTypeIdByName("SUPPORT_CLAIM", null),  (SvReader.getTypeIdByName("SUPPORT_TYPE", null) ));

			DbDataObject dbtLU = dbu.getObjectById( SvReader.getTypeIdByName("ANIMAL", null),50L,null);
			DbDataObject repoDbtLU = dbu.getObjectById(1L,50L,  null);
			DbDataObject dbtSC = dbu.getObjectById( SvReader.getTypeIdByName("SUPPORT_CLAIM", null),50L,null);
			DbDataObject repoDbtSC = dbu.getObjectById(1L,50L,  null);
			DbDataObject dbtST = dbu.getObjectById( SvReader.getTypeIdByName("SUPPORT_TYPE", null),50L,null);
			DbDataObject repoDbtST = dbu.getObjectById(1L,50L,  null);
			
			
			DbSearch dbsAnimal = null;
				// A null animal_id adds no criterion, so claims linked to any animal match.
				if (animal_id != null)
					dbsAnimal = new DbSearchCriterion("OBJECT_ID",DbSearchCriterion.DbCompareOperand.EQUAL, animal_id);
			DbSearch dbsSCPARENT =  new DbSearchCriterion("PARENT_ID",DbSearchCriterion.DbCompareOperand.EQUAL, applicationId);	
			DbSearch dbsST =  new DbSearchCriterion("OBJECT_ID",DbSearchCriterion.DbCompareOperand.EQUAL, measureId);

			// Create animal table query item
			DbQueryObject itLU = new DbQueryObject(repoDbtLU, (SvReader.getFields(repoDbtLU.getObject_id())),
					dbtLU, (SvReader.getFields(dbtLU.getObject_id())), dbsAnimal, DbQueryObject.DbJoinType.INNER, dbl,
					DbQueryObject.LinkType.DBLINK_REVERSE, null);
			// Create support claim table query item
			DbQueryObject itSC = new DbQueryObject(repoDbtSC, (SvReader.getFields(repoDbtSC.getObject_id())),
					dbtSC, (SvReader.getFields(dbtSC.getObject_id())), dbsSCPARENT, DbQueryObject.DbJoinType.INNER, db2,
					DbQueryObject.LinkType.DBLINK, null);
			
			DbQueryObject itST = new DbQueryObject(repoDbtST, (SvReader.getFields(repoDbtST.getObject_id())), dbtST,
					(SvReader.getFields(dbtST.getObject_id())), dbsST, null, null, null, null);

			DbQueryExpression q = new DbQueryExpression();
			q.addItem(itLU);
			q.addItem(itSC);
			q.addItem(itST);
			// Only the support claim columns are returned, even though all three tables take part
			// in the join.
			q.setReturnType(dbtSC);
			ret = dbu.getObjects(q, null, null);

		} catch (Exception ex) {
			System.out.println("Error in it.getSQLExpression()");
			ex.printStackTrace();
		}

		return ret;
	}
	private static DbDataArray removeUnneededValsAnimal(DbDataArray dba, String deleteColsPrefix, Integer skipFirstX) {

		// Keys are uppercased so they match the row's column keys, and the linked map fixes the
		// order in which values are written back.
		LinkedHashMap<String, Object> needed = new LinkedHashMap<String, Object>();

		needed.put("tbl1_object_id".toUpperCase(), null);
		needed.put("tbl1_holding_id".toUpperCase(), null);
		needed.put("tbl1_owner_nat_id".toUpperCase(), null);
		needed.put("tbl1_owner_vat_id".toUpperCase(), null);
		needed.put("tbl1_country_origin".toUpperCase(), null);
		needed.put("tbl1_ear_tag_number".toUpperCase(), null);
		needed.put("tbl1_animal_type".toUpperCase(), null);
		needed.put("tbl1_animal_birth_date".toUpperCase(), null);
		needed.put("tbl1_animal_sex".toUpperCase(), null);
		needed.put("tbl1_animal_race_code".toUpperCase(), null);
		needed.put("lnk3_dcl".toUpperCase(), null);

		List<DbDataObject> listObj = dba.getItems();
		Map.Entry<String, Object> currEn = null;
		DbDataObject curr = null;
		String key = null;
		Set<Entry<String, Object>> currVal;
		Iterator<DbDataObject> itr = listObj.iterator();
		while (itr.hasNext()) {
			curr = itr.next();

			currVal = curr.getValues();
			Iterator<Entry<String, Object>> itr1 = currVal.iterator();
			while (itr1.hasNext()) {
				currEn = itr1.next();
				key = currEn.getKey();
				if (needed.containsKey(key))
				{
					needed.replace(key, currEn.getValue());
				}
				if (key.equals("tbl1_object_id".toUpperCase())) // special case for object_id and object_type
				{
					// The TBL1_ id and type columns are copied onto the object here because the
					// row's value set is cleared below; a non-Long value throws
					// ClassCastException.
					curr.setObject_id((Long) currEn.getValue());
				}
				else if (key.equals("tbl1_object_type".toUpperCase())) {
					curr.setObject_type((Long) currEn.getValue());
				}
			}
			// The returned value set is emptied so that only the columns listed in needed are
			// written back, in the map's insertion order.
			currVal.clear();
			Iterator<Entry<String, Object>> itr2 = needed.entrySet().iterator();
			
			while (itr2.hasNext()) {
				currEn = itr2.next();
				// Only the TBL1_ prefix is stripped. For example, TBL1_EAR_TAG_NUMBER is stored as
				// EAR_TAG_NUMBER, while LNK3_DCL keeps its name.
				curr.setVal(currEn.getKey().replace("TBL1_", ""), currEn.getValue());
			}
		}
		return dba;
	}

    
}
