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
import com.prtech.svarog_common.DbQueryExpression;
import com.prtech.svarog_common.DbQueryObject;
import com.prtech.svarog_common.DbSearch;
import com.prtech.svarog_common.DbSearchCriterion;
import com.prtech.svarog_common.DbSearchExpression;
import java.util.ArrayList;
import java.util.List;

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

/**
 * Plugin which acts as REST processor.
 *
 */
@Path("/application")
public class Application {
    /**
     * The static log4j logger for the plugin
     */
    final static Logger log4j = LogManager.getLogger(Application.class
	    .getName());

	public Long saveObjectImplAdm(DbDataObject object_toSave,Long application_id,Long measure_id,
			Long ADMVAL,Long landuseId,
			SvReader db, String sessionId, String[] errorMessage) {
		
			
		if(application_id!=null && application_id!=0){
			object_toSave.setParent_id(application_id);
		}
		Long errCode = 0L;
		object_toSave.setObject_type(SvReader.getTypeIdByName("SUPPORT_CLAIM",null));
		object_toSave.setVal("ADM",ADMVAL);
		
		
		SvWriter svw = null;
		try {
					SvLock.getLock(application_id.toString(), true);
		
					svw = new SvWriter(db);
					DbDataArray dba=getClaimByParam(sessionId, application_id, measure_id,landuseId);
					if(dba!=null && dba.getItems().size()>0){
						if(dba.getItems().size()>1){
							errorMessage[0] = I18n.getText("application.multi_declare");
								errCode = -1000L;

							
						}else{
							List<DbDataObject> dblist=dba.getItems();
							DbDataObject currDbo=dblist.get(0);
							object_toSave=currDbo;
							object_toSave.setVal("ADM",ADMVAL);
							svw.saveObject(object_toSave);
						}
					}else{
						object_toSave.setVal("ADM",ADMVAL);
						svw.saveObject(object_toSave);
						DbDataObject dbl=SvCore.getLinkType("LINK_SUPPORT_CLAIM_WITH_LANDUSE", 
	                            SvReader.getTypeIdByName("SUPPORT_CLAIM", null), 
	                            SvReader.getTypeIdByName("LAND_USE_PLAN", null));
						DbDataObject db2=SvCore.getLinkType("LINK_SUPPORT_CLAIM_WITH_SUPPORT_TYPE", 
	                            SvReader.getTypeIdByName("SUPPORT_CLAIM", null), 
	                            SvReader.getTypeIdByName("SUPPORT_TYPE", null));
	                    SvLink svl = new SvLink(db);
						svl.linkObjects(object_toSave.getObject_id() ,measure_id, db2.getObject_id(), null);
						svl.linkObjects(object_toSave.getObject_id() ,landuseId, dbl.getObject_id(), null);
					}
			
		} catch (SvException e1) {
			log4j.error(e1);
			errCode = -1000L;
			errorMessage[0] = I18n.getText("application.declare_save_error");
			System.out.println(e1.getMessage());
		} finally {
			SvLock.releaseLock(application_id.toString());
			if (svw != null)
				svw.release();
		}

		return errCode;

	}
	
public DbDataArray getClaimByParam(String sessionId,Long application_id,
		Long measure_id,Long landuse_id) throws SvException{
		DbDataArray ret=new DbDataArray();
		SvReader dbu=null;
		try {
			dbu= new SvReader(sessionId);
			DbDataObject dboApp=dbu.getObjectById(application_id, 
               		SvReader.getTypeIdByName("APPLICATION"), null);
			//Datum iz aplikacije
			DateTime refDate=(DateTime) ((dboApp.getVal("REFERENCE_DATE")!=null)?
					dboApp.getVal("REFERENCE_DATE"):dboApp.getVal("SUBMIT_DATE"));
            DbDataObject dbl = SvCore.getLinkType("LINK_SUPPORT_CLAIM_WITH_LANDUSE", 
                        SvReader.getTypeIdByName("SUPPORT_CLAIM", null), 
                        SvReader.getTypeIdByName("LAND_USE_PLAN", null));
            DbDataObject db2 = SvCore.getLinkType("LINK_SUPPORT_CLAIM_WITH_SUPPORT_TYPE", 
                    SvReader.getTypeIdByName("SUPPORT_CLAIM", null), 
                    SvReader.getTypeIdByName("SUPPORT_TYPE", null));

            // get dbt's for all  - PARENTS
            DbDataObject dbtLU= dbu.getObjectById(SvReader.getTypeIdByName("LAND_USE_PLAN", null), 
               50L, null);
            DbDataObject repoDbtLU = dbu.getObjectById(1L, 50L, null);
            DbDataObject dbtSC= dbu.getObjectById(SvReader.getTypeIdByName("SUPPORT_CLAIM", null), 
                    50L, null);
            DbDataObject repoDbtSC = dbu.getObjectById(1L, 50L, null);
            DbDataObject dbtST= dbu.getObjectById(SvReader.getTypeIdByName("SUPPORT_TYPE", null), 
                    50L, null);
            DbDataObject repoDbtST = dbu.getObjectById(1L, 50L, null);
            // searches
            DbSearch dbsLU = new DbSearchCriterion("OBJECT_ID",
                    DbSearchCriterion.DbCompareOperand.EQUAL, landuse_id);
            DbSearch dbsSCPARENT = new DbSearchCriterion("PARENT_ID",
                    DbSearchCriterion.DbCompareOperand.EQUAL, application_id);
            DbSearch dbsST = new DbSearchCriterion("OBJECT_ID",
                    DbSearchCriterion.DbCompareOperand.EQUAL, measure_id);
            

            
                        
            DbQueryObject itLU = new DbQueryObject(repoDbtLU, dbu.getFields(repoDbtLU.getObject_id()), 
            		dbtLU, dbu.getFields(dbtLU.getObject_id()),
                    		dbsLU, DbQueryObject.DbJoinType.INNER, dbl, DbQueryObject.LinkType.DBLINK_REVERSE, null, refDate);
                    
                    DbQueryObject itSC = new DbQueryObject(repoDbtSC, dbu.getFields(repoDbtSC.getObject_id()), 
                    		dbtSC, dbu.getFields(dbtSC.getObject_id()),
                    		dbsSCPARENT, DbQueryObject.DbJoinType.INNER, db2, DbQueryObject.LinkType.DBLINK, null);
                    
                    DbQueryObject itST = new DbQueryObject(repoDbtST, dbu.getFields(repoDbtST.getObject_id()), 
                    		dbtST, dbu.getFields(dbtST.getObject_id()),
                    		dbsST, null, null, null, null);

                    DbQueryExpression q = new DbQueryExpression();
                    q.addItem(itLU);
                    q.addItem(itSC);
                    q.addItem(itST);
                    q.setReturnType(dbtSC);
                    ret=dbu.getObjects(q, null, null);
			
						
	
			} catch (SvException ex) {
				System.out.println("Error in it.getSQLExpression()");
				throw ex;
			} finally {
				if(dbu!=null){
					dbu.release();
				}
			}
			return ret;
	}
	     /**
	 	 * @param sessionId
	 	 * @throws JSONException 
	 	 */
	 		@Path("/getJqGridBasicDataDoc/{session_id}/{applicant_id}/{application_id}/{table_id}/{pager_id}/{is_master}/")
	 		@GET
	 		@Produces("application/javascript;charset=utf-8")
	 		public Response getJqGridBasicDataDoc(@PathParam("session_id") String sessionId, 
	 		@PathParam("applicant_id") Long applicant_id,  @PathParam("application_id") Long application_id, @PathParam("table_id") String tableId,@PathParam("is_master") String isMaster,
	 		@PathParam("pager_id") String pagerId, @Context HttpServletRequest httpRequest) throws JSONException {
	 		    
	 			DbDataObject formObject = null;

	 			String retvalString="";

	 					SvReader dbu = null;
	 					try {
	 					    dbu = new SvReader(sessionId);
	 						DbDataArray itAppObjFLD = new DbDataArray();
	 						DbDataArray itAppTypeObjFLD = new DbDataArray();
	 						DbDataArray itFormTypeObjFLD = new DbDataArray();

	    DbDataObject linkAppWithAppType = SvCore.getLinkType("LINK_APPLICATION_TYPE", 
                SvReader.getTypeIdByName("APPLICATION", null), 
                SvReader.getTypeIdByName("APPLICATION_TYPE", null));
	    DbDataObject linkAppTypeAndFormType = SvCore.getLinkType("FORM_TYPE_PARENT", 
                63L, SvReader.getTypeIdByName("APPLICATION_TYPE", null));               
	    
	    DbDataObject dbtApplication = dbu.getObjectById(SvReader.getTypeIdByName("APPLICATION", null), 
                50L, null);
	    DbDataObject dbtApplicationType = dbu.getObjectById(SvReader.getTypeIdByName("APPLICATION_TYPE", null), 
                50L, null);
	    DbDataObject dbtFormType= dbu.getObjectById(63L, 50L, null);
	    
	    DbSearch dbAppType = new DbSearchCriterion("OBJECT_ID",
                DbSearchCriterion.DbCompareOperand.EQUAL, application_id);
	    
	 		                     
	    itAppObjFLD = dbu.getFields(dbtApplication.getObject_id());
        itAppTypeObjFLD = dbu.getFields(dbtApplicationType.getObject_id());
        itFormTypeObjFLD = dbu.getFields(dbtFormType.getObject_id());
                    
        DbDataObject repoDbt = SvCore.getRepoDbt();
        DbDataArray repoDbtFields = SvCore.getRepoDbtFields();
        
        DbQueryObject itAppWithAppType = new DbQueryObject(repoDbt, repoDbtFields, 
	            dbtApplication, itAppObjFLD, dbAppType, DbQueryObject.DbJoinType.INNER, 
	            linkAppWithAppType, DbQueryObject.LinkType.DBLINK, null);
	    
	    DbQueryObject itAppType = new DbQueryObject(repoDbt, repoDbtFields, 
	            dbtApplicationType, itAppTypeObjFLD, null, DbQueryObject.DbJoinType.INNER, 
	            linkAppTypeAndFormType, DbQueryObject.LinkType.DBLINK_REVERSE, null);
	                    
	    DbQueryObject itFormType= new DbQueryObject(repoDbt, repoDbtFields, dbtFormType, 
	            itFormTypeObjFLD, null, DbQueryObject.DbJoinType.LEFT, null, DbQueryObject.LinkType.DBLINK_REVERSE, null);
	    
	    DbDataObject application = dbu.getObjectById(application_id, SvReader.getTypeIdByName("APPLICATION", null), null);
                String status = application.getStatus();
	 		                     
	 		                     
	 				DbQueryExpression q = new DbQueryExpression();
	 				q.addItem(itAppWithAppType);
	 				q.addItem(itAppType);
	 				q.addItem(itFormType);
	 				
	 				q.setReturnType(dbtFormType);
	 				long[] errorCode = new long[1];
	                  DbDataArray ret = dbu.getObjects(q, null, null);
	 		    

	 		    if(errorCode[0] == 0){
	 		    	  if(ret.getItems().size() > 0){
	 		                		    
	 		    		 DbDataArray finFields = new DbDataArray();

						DbDataArray repoFields=dbu.getObjectsByParentId(1L, 51L, null, 0, 0);
						repoFields.rebuildIndex("FIELD_NAME");
			 		    DbDataArray formTableFields=dbu.getObjectsByParentId(65L, 3L, null, 0, 0);
	 		            DbDataArray formFields =null;
	 		    		for (DbDataObject dbTmpForm : ret.getItems()) {
	 		    			formObject = dbTmpForm;
			                if (formObject.getVal("FORM_CATEGORY").equals("1")) {
				                if(formObject!=null&&formObject.getObject_id()!=0){
				                	formFields=dbu.getObjectsByLinkedId(formObject.getObject_id(), 63L, 
							    			"FORM_FIELD_LINK", 64L, false, null, 0, 0);
				    			}
			                }
	 		    			
	 		                for (DbDataObject ft : itFormTypeObjFLD.getItems()) {
	 		                    if (ft.getVal("FIELD_NAME").equals("LABEL_CODE")) {
	 		                    	finFields.addDataItem(ft);
	 		                    }
	 		                }
	 		    			
			    			for(DbDataObject dbtmp:formTableFields.getItems()){
			    				String fldName=(String) dbtmp.getVal("FIELD_NAME");
				    			if(fldName.equals("VALUE")){
			    					finFields.addDataItem(dbtmp);
				    			}
				    			if(fldName.equals("FIRST_CHECK")){
			    					finFields.addDataItem(dbtmp);
				    			}
			    			}

			    			for(DbDataObject dbtmp:formFields.getItems()){
				    			finFields.addDataItem(dbtmp);
			    			}
			    			
							retvalString=retvalString
									+ configJqGridForBasicDataOfApplicant(
											I18n.getText((String) formObject.getVal("LABEL_CODE")),(String) formObject.getVal("LABEL_CODE"),
											SvCore.getRepoDbtFields(),finFields,
											pagerId, sessionId, 
											application_id, applicant_id, 
											tableId, status);

	 		    		}
	 		    	}
	 		            }

	 }
			 catch (SvException e) {
				log4j.error(e);
				return Response.status(401).entity(e.getFormattedMessage()).build();
			 }
			 finally {
	 					if (dbu != null) {
	 						dbu.release();
	 					}
	 				}
	 		return Response.status(200).entity(retvalString).build();
	 		    
	 		}
	 		
	/**
	 * @param sessionId
	 * @param tableId  
	 *            - tabela vezana za prikazivanje podataka vezanih za podlogu
	 * @param pagerId
	 *            - tabela pager vezan za podlogu
	 * @param isMaster
	 * @throws JSONException 
	 */
		@Path("/getJqGridNotificationNotes/{session_id}/{applicant_id}/{application_id}/{table_id}/{pager_id}/{is_master}/")
		@GET
		@Produces("application/javascript;charset=utf-8")
		public Response getJqGridNotificationNotes(@PathParam("session_id") String sessionId, 
		@PathParam("applicant_id") Long applicant_id,  @PathParam("application_id") Long application_id, @PathParam("table_id") String tableId,@PathParam("is_master") String isMaster,
		@PathParam("pager_id") String pagerId, @Context HttpServletRequest httpRequest) throws JSONException {
		    
			DbDataObject formObject = null;

			String retvalString="";
			

					SvReader dbu = null;
					try {
					    dbu = new SvReader(sessionId);
						DbDataArray itAppObjFLD = new DbDataArray();
						DbDataArray itAppTypeObjFLD = new DbDataArray();
						DbDataArray itFormTypeObjFLD = new DbDataArray();//Tip forme npr. edbar
						
				
	    SvCore.getLinkType("LINK_APPLICATION_TYPE", 
                SvReader.getTypeIdByName("APPLICATION", null), 
                SvReader.getTypeIdByName("APPLICATION_TYPE", null));
	    SvCore.getLinkType("FORM_TYPE_PARENT", 
                63L, SvReader.getTypeIdByName("APPLICATION_TYPE", null));               
	    
	    DbDataObject dbtApplication = dbu.getObjectById(SvReader.getTypeIdByName("APPLICATION", null), 
                50L, null);
	    DbDataObject dbtApplicationType = dbu.getObjectById(SvReader.getTypeIdByName("APPLICATION_TYPE", null), 
                50L, null);
	    DbDataObject dbtFormType= dbu.getObjectById(63L, 50L, null);
	    DbDataArray fieldTableFields=dbu.getObjectsByParentId(66L, 3L, null, 0, 0);
	    
	    new DbSearchCriterion("OBJECT_ID",
                DbSearchCriterion.DbCompareOperand.EQUAL, application_id);
	    
	 		                     
	    itAppObjFLD =dbu.getFields(dbtApplication.getObject_id());
        itAppTypeObjFLD = dbu.getFields(dbtApplicationType.getObject_id());
        itFormTypeObjFLD = dbu.getFields(dbtFormType.getObject_id());
                    
	    DbDataObject application = dbu.getObjectById(application_id, SvReader.getTypeIdByName("APPLICATION", null), null);
                String status = application.getStatus();
	                     
		    DbSearchExpression findForm = new DbSearchExpression();
	        DbSearchCriterion byLabelCode = new DbSearchCriterion("LABEL_CODE", DbSearchCriterion.DbCompareOperand.EQUAL, 
	                "edbar2016.incomplete_note");
	        findForm.addDbSearchItem(byLabelCode);
	        
	        DbDataArray ret = dbu.getObjects(findForm, 63L, new DateTime(), 0, 0);
	 		    

	 		if(ret.getItems().size() > 0){
	 		    		 DbDataArray finFields = new DbDataArray();

						DbDataArray repoFields=dbu.getObjectsByParentId(1L, 51L, null, 0, 0);
						repoFields.rebuildIndex("FIELD_NAME");
			 		    DbDataArray formTableFields=dbu.getObjectsByParentId(65L, 3L, null, 0, 0);
	 		            DbDataArray formFields =null;
	 		            
	 		            formObject = ret.getItems().get(0);
			                if (formObject.getVal("FORM_CATEGORY").equals("1")) {
				                if(formObject!=null&&formObject.getObject_id()!=0){
				                	formFields=dbu.getObjectsByLinkedId(formObject.getObject_id(), 63L, 
							    			"FORM_FIELD_LINK", 64L, false, null, 0, 0);
				    			}
			                }
	 		    			
	 		                for (DbDataObject ft : itFormTypeObjFLD.getItems()) {
	 		                    if (ft.getVal("FIELD_NAME").equals("LABEL_CODE")) {
	 		                    	finFields.addDataItem(ft);
	 		                    }
	 		                }
	 		    			
			    			for(DbDataObject dbtmp:formTableFields.getItems()){
			    				String fldName=(String) dbtmp.getVal("FIELD_NAME");
				    			if(fldName.equals("VALUE")){
			    					finFields.addDataItem(dbtmp);
				    			}
				    			if(fldName.equals("FIRST_CHECK")){
			    					finFields.addDataItem(dbtmp);
				    			}
			    			}

			    			for(DbDataObject dbtmp:formFields.getItems()){
				    			finFields.addDataItem(dbtmp);
			    			}
			    			
			    			// after each form field, append the first/second check fields
			    			ArrayList<DbDataObject>tempSorted= finFields.getSortedItems("SORT_ORDER") ;
			    			DbDataArray finalSortedList=new DbDataArray();
			    			for (DbDataObject dbtemp:  tempSorted){
			    				finalSortedList.addDataItem(dbtemp);
			    				 if(formFields!=null){
			    	    				for(DbDataObject dbtmp:formFields.getItems()){
						    				if(dbtemp.getVal("LABEL_CODE").equals(dbtmp.getVal("LABEL_CODE"))){
						    					for(DbDataObject dbfield:fieldTableFields.getItems()){
						    			    		String fldName=(String) dbfield.getVal("LABEL_CODE");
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

			    			
							retvalString=retvalString
									+ configJqGridForBasicDataOfApplicant(
											I18n.getText((String) formObject.getVal("LABEL_CODE")),(String) formObject.getVal("LABEL_CODE"),
											SvCore.getRepoDbtFields(),finalSortedList,
											pagerId, sessionId, 
											application_id, applicant_id, 
											tableId, status);

	 		    	}
	 		

	 }
			 catch (SvException e) {
				log4j.error(e);
				return Response.status(401).entity(e.getFormattedMessage()).build();
			 }
			 finally {
	 					if (dbu != null) {
	 						dbu.release();
	 					}
	 				}
	 return Response.status(200).entity(retvalString).build();
	 		    
	 		}

	}
