package prinolin;
import com.prtech.svarog.I18n;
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

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.json.JSONException;

@Path("/application")
public class Application {

	static final Logger log4j = LogManager.getLogger(Application.class.getName());

	/**
	 * This function configures jqGrid and returns the configuration as application/javascript
	 *
	 *
	 */
	@Path("/getJqGridConfigDoc/{session_id}/{measure_id}/{applicant_id}/{application_id}/{user_type}/{table_id}/{pager_id}/{is_master}/{bttClicked}/{grid_height}")
	@GET

	@Produces({"application/javascript;charset=utf-8"})
	public Response getJqGridConfigDoc(
								@PathParam("session_id") String sessionId,
								@PathParam("measure_id") Long measure_id,
								@PathParam("applicant_id") Long applicant_id,
								@PathParam("application_id") Long application_id,
								@PathParam("user_type") String user_type,
								@PathParam("table_id") String tableId,
								@PathParam("is_master") String isMaster,
								@PathParam("pager_id") String pagerId,
								@PathParam("bttClicked") String bttClicked,
								@PathParam("grid_height") String grid_height,
								@Context HttpServletRequest httpRequest

	) throws JSONException {
		DbDataObject fieldObject=null;
		String retvalString = "";
		SvReader dbu = null;

		DbDataArray finFields = new DbDataArray();
			try {
				dbu = new SvReader(sessionId);
				DbDataArray itAppTypeObjFLD = new DbDataArray(),itSuppTypeObjFLD = new DbDataArray(),itFormTypeObjFLD = new DbDataArray();

				DbDataObject linkMeasureAndAppType 	= SvCore.getLinkType("LINK_SUPPORT_TYPE_WITH_APP_TYPE", SvReader.getTypeIdByName("SUPPORT_TYPE", null), SvReader.getTypeIdByName("APPLICATION_TYPE", null));
				DbDataObject linkSuppTypeAndFormType= SvCore.getLinkType("FORM_TYPE_PARENT", 63L, SvReader.getTypeIdByName("SUPPORT_TYPE", null));

				DbDataObject dbtApplicationType = dbu.getObjectById(SvReader.getTypeIdByName("APPLICATION_TYPE", null), 50L, null);
				DbDataObject dbtSuppType     	= dbu.getObjectById(SvReader.getTypeIdByName("SUPPORT_TYPE", null)    , 50L, null);
				DbDataObject dbtFormType     	= dbu.getObjectById(63L    , 50L, null);


				DbSearch dbSrchSuppType = new DbSearchCriterion("OBJECT_ID",DbSearchCriterion.DbCompareOperand.EQUAL,measure_id);

				itAppTypeObjFLD  =   SvReader.getFields(dbtApplicationType.getObject_id());
				itSuppTypeObjFLD =   SvReader.getFields(dbtSuppType 	    .getObject_id());
				itFormTypeObjFLD =   SvReader.getFields(dbtFormType 	    .getObject_id());


				DbDataObject repoDbt         = SvCore.getRepoDbt();
				DbDataArray  repoDbtFields   = SvCore.getRepoDbtFields();

				DbSearchCriterion dbs = new DbSearchCriterion("FORM_CATEGORY",DbSearchCriterion.DbCompareOperand.EQUAL,bttClicked);
				//join queries


				DbQueryObject itAppType  = new DbQueryObject(repoDbt, repoDbtFields, dbtApplicationType, itAppTypeObjFLD, null, DbQueryObject.DbJoinType.INNER, linkMeasureAndAppType, DbQueryObject.LinkType.DBLINK_REVERSE, null);
				DbQueryObject itSuppType = new DbQueryObject(repoDbt, repoDbtFields, dbtSuppType     , itSuppTypeObjFLD, dbSrchSuppType, DbQueryObject.DbJoinType.INNER, linkSuppTypeAndFormType, DbQueryObject.LinkType.DBLINK_REVERSE, null);

				DbQueryObject itFormType = new DbQueryObject(repoDbt, repoDbtFields, dbtFormType , itFormTypeObjFLD, dbs, DbQueryObject.DbJoinType.LEFT,
						null, DbQueryObject.LinkType.DBLINK_REVERSE, null);

				DbQueryExpression q = new DbQueryExpression();
				q.addItem(itAppType);
				q.addItem(itSuppType);
				q.addItem(itFormType);


				q.setReturnType(dbtFormType);
				long[] errorCode = new long[1];
				/**
				 *
				 * Get the objects for query
				 */
				DbDataArray ret = dbu.getObjects(q, null, null);
				ret = dbu.getObjectsByParentId(measure_id, 63L, new DateTime(), 0, 0);

				if (errorCode[0] == 0 && ret.getItems().size() > 0) {
					DbDataArray repoFields = dbu.getObjectsByParentId(1L, 51L, null, 0, 0);
					repoFields.rebuildIndex("FIELD_NAME");
					DbDataArray formTableFields = dbu.getObjectsByParentId(65L, 3L, null, 0, 0);
					DbDataArray fieldTableFields = dbu.getObjectsByParentId(66L, 3L, null, 0, 0);

					DbDataArray formFields=null;

					DbDataObject application = dbu.getObjectById(application_id,SvReader.getTypeIdByName("APPLICATION", null), null);

					String status = application.getStatus();
					DbDataArray finalSortedList = new DbDataArray();

					//Get table's title

					String gridTitle = "";

					for (DbDataObject dbTmpForm : ret.getItems()) {
						if(dbTmpForm.getVal("FORM_CATEGORY")!=null && bttClicked.equals(dbTmpForm.getVal("FORM_CATEGORY"))){
							fieldObject=dbTmpForm;//Form whose category matches the clicked button
							if(fieldObject.getVal("FORM_CATEGORY").equals("1") && fieldObject != null && fieldObject.getObject_id()!=0L){
								formFields = dbu.getObjectsByLinkedId(fieldObject.getObject_id(), 63L, "FORM_FIELD_LINK", 64L, false, null, 0, 0);
							}

							if(bttClicked.equals("2") && fieldObject.getVal("FORM_CATEGORY").equals("1")==false){
								for(DbDataObject ft : itFormTypeObjFLD.getItems()){
									if(ft.getVal("FIELD_NAME").equals("LABEL_CODE")){
										if(finFields.getItemByIdx("LABEL_CODE", ft.getParent_id())==null) {
											finFields.addDataItem(ft);
											finFields.rebuildIndex("FIELD_NAME");
										}
									}
								}

								for(DbDataObject dbtmp : formTableFields.getItems()){
										String fldName = (String)dbtmp.getVal("FIELD_NAME");

										if(fldName.equals("VALUE")){
											if(finFields.getItemByIdx("VALUE")==null)
												finFields.addDataItem(dbtmp);
										}
									}
							}

							if(bttClicked.equals("1") && fieldObject.getVal("FORM_CATEGORY").equals("1")){
								for(DbDataObject ft : itFormTypeObjFLD.getItems()){
									if(ft.getVal("FIELD_NAME").equals("LABEL_CODE")){
										finFields.addDataItem(ft);

									}
								}

								for(DbDataObject dbtmp : formTableFields.getItems()){
									String fldName = (String)dbtmp.getVal("FIELD_NAME");

									if(fldName.equals("VALUE")){
										finFields.addDataItem(dbtmp);
									}
									if(fldName.equals("FIRST_CHECK")){
										finFields.addDataItem(dbtmp);
									}


								}

								for(DbDataObject dbtmp : formFields.getItems()){
									finFields.addDataItem(dbtmp);
								}

							}

							if(bttClicked.equals("1")){
									gridTitle = I18n.getText((String)fieldObject.getVal("LABEL_CODE"));
							}
							else if(bttClicked.equals("2")){
									gridTitle = "Прилози за мерка";
							}
						}
					}




							if(fieldObject != null && bttClicked.equals(fieldObject.getVal("FORM_CATEGORY"))){
								ArrayList<DbDataObject> tempSorted= finFields.getSortedItems("SORT_ORDER");

								for (DbDataObject dbtemp : tempSorted) {
									finalSortedList.addDataItem(dbtemp);
                                    if(formFields!=null){
                                        for(DbDataObject dbtmp : formFields.getItems()){
                                            if(((dbtemp.getVal("LABEL_CODE").equals(dbtmp.getVal("LABEL_CODE"))))){

                                                for(DbDataObject dbfield : fieldTableFields.getItems()){
                                                    String fldName = (String)dbfield.getVal("LABEL_CODE");
                                                    if(fldName.equals("field.first_check")){
                                                        finalSortedList.addDataItem(dbfield);
                                                    }
                                                    if(fldName.equals("field.second_check")){
                                                        finalSortedList.addDataItem(dbfield);
                                                    }

                                                }
                                            }
                                        }
                                    }
                                }

								retvalString += configJqGrid(gridTitle, (String)fieldObject.getVal("LABEL_CODE"),
										SvCore.getRepoDbtFields(), finalSortedList, pagerId, sessionId,
										application_id, measure_id, applicant_id, user_type, tableId , bttClicked, status, grid_height);
							}

				}
			} catch (SvException e) {
				log4j.error(e);
				return Response.status(401).entity(e.getMessage()).build();
			} finally {
				if (dbu != null)
					dbu.release();
			}
		return Response.status(200).entity(retvalString).build();
	}


}
