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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.json.JSONException;

/**
 * REST endpoints that save support claims for applications and measures,
 * one land use at a time or for all land uses of a measure.
 */
@Path("/application")
public class Application {

    final static Logger log4j = LogManager.getLogger(Application.class.getName());
    
    @POST
    @Path("/saveObject/{session_id}/{application_id}/{measure_id}")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveObject(@Context HttpServletRequest httpRequest, @PathParam("session_id") String sessionId,
            @PathParam("application_id") Long application_id, @PathParam("measure_id") Long measure_id, MultivaluedMap<String, String> formVals) {
        SvReader db = null;
        String[] errMessage = new String[1];

        try {

            db = new SvReader(sessionId);
            db.setAutoCommit(false);
            Long ADMVAL = null;
            Long ADMORGVAL = null;
            Long DCLVAL = 0l;
            Long ADMVAL_T = null;
            Long DCLVAL_T = 0l;
            Long OTSVAL = 0l;
            Long OTSVAL_T = 0l;
            Long errCode = 0l;
            Long landuseId = 0L;

            for (Map.Entry<String, List<String>> entry : formVals.entrySet()) {
                List<String> tvl = null;
                if (entry.getKey().equals("DCL") && entry.getValue() != null && !entry.getValue().isEmpty()) {
                    tvl = entry.getValue();
                    DCLVAL = Long.valueOf(tvl.iterator().next());
                }
                if (entry.getKey().equals("ADM") && entry.getValue() != null && !entry.getValue().isEmpty()) {
                    tvl = entry.getValue();
                    try {
                        ADMVAL = Long.valueOf(tvl.iterator().next());
                    } catch (NumberFormatException e) {
                        return Response.status(200).entity("Ве молиме внесете валидна вредност во полето за административна контрола").type(MediaType.TEXT_PLAIN).build();
                    }
                }
                if (entry.getKey().equals("DCL_1") && entry.getValue() != null && !entry.getValue().isEmpty()) {
                    tvl = entry.getValue();
                    DCLVAL_T = Long.valueOf(tvl.iterator().next());
                }
                if (entry.getKey().equals("ADM_1") && entry.getValue() != null && !entry.getValue().isEmpty()) {
                    tvl = entry.getValue();
                    ADMVAL_T = Long.valueOf(tvl.iterator().next());
                }
                if (entry.getKey().equals("ADM_ORG") && entry.getValue() != null && !entry.getValue().isEmpty()) {
                    tvl = entry.getValue();
                    ADMORGVAL = Long.valueOf(tvl.iterator().next());
                }
                if (entry.getKey().equals("id") && entry.getValue() != null && !entry.getValue().isEmpty()) {
                    tvl = entry.getValue();
                    landuseId = Long.valueOf(tvl.iterator().next());
                }
            }

            DbDataObject lu = db.getObjectById(landuseId, SvReader.getTypeIdByName("LAND_USE_PLAN"), null);
            DbDataObject dbl = SvCore.getLinkType("LINK_SUPPORT_CLAIM_WITH_LANDUSE", SvReader.getTypeIdByName("SUPPORT_CLAIM"),
                    SvReader.getTypeIdByName("LAND_USE_PLAN"));

            DbDataArray claims = db.getObjectsByLinkedId(lu.getObject_id(), lu.getObject_type(), dbl, SvReader.getTypeIdByName("SUPPORT_CLAIM"),
                    true, null, 0, 0, null);
            SvReader finalDb = db;
            DbDataObject dboUser = SvReader.getUserBySession(sessionId);
            String user_type = (String) dboUser.getVal("USER_TYPE");
            String saveType = "DCL";
            DbDataObject dboapp = db.getObjectById(application_id, SvReader.getTypeIdByName("APPLICATION", null), null);
            if (user_type.equals("ADM") && dboapp.getStatus().equals("ADM_CTRL")) {
                saveType = "ADM";
            }
            DbDataObject claim = null;
            if (claims.getItems().size() > 0) {
                claim = claims.getItems().get(0);
            }
            Boolean isOrganic = lu.getVal("IS_ORGANIC") != null ? (Boolean) lu.getVal("IS_ORGANIC") : false;
            if (claim != null && saveType.equals("ADM")) {
                // administratively approved area must not exceed the declared area
                if (ADMVAL != null && (Long) claim.getVal("DCL") < ADMVAL) {
                    return Response.status(200).entity("Административно одобрената површина е поголема од декларираната").type(MediaType.TEXT_PLAIN).build();
                }
                //proverka za organski okolku nema organsko a ima entered polinja
                if (ADMORGVAL != null && !isOrganic) {
                    return Response.status(200).entity("Нема аплицирано за органско").type(MediaType.TEXT_PLAIN).build();
                }
                // proverka za area organsko da ne bide pogolemo od glavno 
                if (ADMVAL != null && isOrganic && claim.getVal("ADM_ORG") != null && (Long) claim.getVal("ADM_ORG") > ADMVAL) {
                    return Response.status(200).entity("Административно одобрената површина е помала од одобрената површина за органско").type(MediaType.TEXT_PLAIN).build();
                }
                // proverka za organsko da ne e pogolemo od glavniot
                if (ADMORGVAL != null && isOrganic && (claim.getVal("ADM") == null || (Long) claim.getVal("ADM") < ADMORGVAL)) {
                    return Response.status(200).entity("Вредноста за органско е поголема од административно одобрената вредност").type(MediaType.TEXT_PLAIN).build();
                }
                DCLVAL = (Long) claim.getVal("DCL");
                DCLVAL_T = (Long) claim.getVal("DCL_1");
                if (ADMVAL == null) {
                    ADMVAL = (Long) claim.getVal("ADM");
                }
                if (ADMORGVAL == null && isOrganic) {
                    ADMORGVAL = (Long) claim.getVal("ADM_ORG");
                }
                if (ADMVAL_T == null) {
                    ADMVAL_T = (Long) claim.getVal("ADM_1");
                }
            }
            DbDataObject object_toSave = new DbDataObject();
            if (application_id != null && application_id != 0) {
                object_toSave.setParent_id(application_id);
            }
            object_toSave.setObject_type(SvReader.getTypeIdByName("SUPPORT_CLAIM", null));
            errCode = saveObjectImpl(object_toSave, application_id, measure_id, DCLVAL, ADMVAL, OTSVAL, ADMORGVAL,
                    DCLVAL_T, ADMVAL_T, OTSVAL_T, landuseId, db, sessionId, errMessage, saveType);
            if (errCode == 0) {
                errMessage[0] = "ok";
            }
            db.dbCommit();
        }
        catch (SvException e) {
            log4j.error(e);
            try {
                if (db != null) {
                    db.dbRollback();
                }

            } catch (SvException e1) {
                log4j.error(e.getFormattedMessage());
                return Response.status(401).entity(e1.getFormattedMessage()).build();
            }
            return Response.status(401).entity(e.getFormattedMessage()).build();
        } finally {
            if (db != null) {
                db.release();
            }
        }
        return Response.status(200).entity(errMessage[0]).type(MediaType.TEXT_PLAIN).build();

    }

    @POST
    @Path("/saveObjectAll/{session_id}/{application_id}/{measure_id}")
    public Response saveObjectAll(@Context HttpServletRequest httpRequest, @PathParam("session_id") String sessionId,
            @PathParam("application_id") Long application_id, @PathParam("measure_id") Long measure_id) throws JSONException {
        return saveObjectAll(httpRequest, sessionId, application_id, measure_id, "DCL");
    }

    @POST
    @Path("/saveObjectAll/{session_id}/{application_id}/{measure_id}/{save_type}")
    public Response saveObjectAll(@Context HttpServletRequest httpRequest, @PathParam("session_id") String sessionId,
            @PathParam("application_id") Long application_id, @PathParam("measure_id") Long measure_id, @PathParam("save_type") String save_type) throws JSONException {

        return saveObjectAllImpl(httpRequest, sessionId, application_id, measure_id, save_type);

    }

    Response saveObjectAllImpl(@Context HttpServletRequest httpRequest, @PathParam("session_id") String sessionId,
            @PathParam("application_id") Long application_id, @PathParam("measure_id") Long measure_id, String save_type) throws JSONException {

        SvReader db = null;

        try {
            db = new SvReader(sessionId);

            SvLock.getLock(application_id.toString(), true);

            db.setAutoCommit(false);
            Integer iter = 0;
            DbDataObject object_toSave = null;
            Long errCode;
            Long landuseId;
            Long ADMVAL;
            Long ADMORGVAL;
            Long DCLVAL;
            Long ADMVAL_T;
            Long DCLVAL_T;
            Long OTSVAL = 0l;
            Long OTSVAL_T = 0l;
            Long applicantId = 0L;
            DbDataObject dboapp = db.getObjectById(application_id, SvReader.getTypeIdByName("APPLICATION", null), null);
            applicantId = dboapp.getParent_id();
            DbDataArray finalList = new DbDataArray();
            ArrayList<String> objIds = new ArrayList<>();
            DbDataObject dboUser = SvReader.getUserBySession(sessionId);
            String user_type = (String) dboUser.getVal("USER_TYPE");
            Boolean isAdmCtrl = false;
            if (user_type.equals("ADM") && dboapp.getStatus().equals("ADM_CTRL")
                    && save_type.equals("ADM")) {
                isAdmCtrl = true;
            }
            String saveType = isAdmCtrl ? "ADM" : "DCL";
            DbDataArray landusePerParcel = getMeasureDataDb(application_id, applicantId, measure_id, finalList, sessionId, db, isAdmCtrl);
            String[] errorMessage = new String[1];
            for (DbDataObject dboLU : landusePerParcel.getItems()) {
                landuseId = (Long) dboLU.getVal("TBL1_OBJECT_ID");
                DCLVAL = (Long) dboLU.getVal("LNK3_DCL");
                ADMVAL = (Long) dboLU.getVal("LNK3_DCL");
                OTSVAL = (Long) dboLU.getVal("LNK3_DCL");
                ADMORGVAL = null;
                if (dboLU.getVal("TBL1_IS_ORGANIC") != null && dboLU.getVal("TBL1_IS_ORGANIC").equals("1")) {
                    ADMORGVAL = (Long) dboLU.getVal("LNK3_DCL");
                }
                DCLVAL_T = (Long) dboLU.getVal("TBL1_NUMBER_PLANTS");
                ADMVAL_T = (Long) dboLU.getVal("TBL1_NUMBER_PLANTS");
                OTSVAL_T = (Long) dboLU.getVal("TBL1_NUMBER_PLANTS");
                if (DCLVAL != null) {
                    object_toSave = new DbDataObject();
                    errCode = saveObjectImpl(object_toSave, application_id, measure_id, DCLVAL, ADMVAL, OTSVAL, ADMORGVAL,
                            DCLVAL_T, ADMVAL_T, OTSVAL_T, landuseId, db, sessionId, errorMessage, saveType);
                    objIds.add(errCode.toString());

                }
                iter++;
            }

            db.dbCommit();
        } catch (SvException ex) {
            log4j.error("Error applying for all animals", ex);
            try {
                if (db != null) {
                    db.dbRollback();
                }
            } catch (SvException e) {
                log4j.error(e);
                log4j.error("Error doing rollback", ex);
                return Response.status(401).entity(e.getFormattedMessage()).type(MediaType.TEXT_PLAIN).build();
            }
            return Response.status(401).entity(ex.getFormattedMessage()).type(MediaType.TEXT_PLAIN).build();
        } finally {
            SvLock.releaseLock(application_id.toString());
            if (db != null) {
                db.release();
            }
        }
        return Response.status(200).entity("ok").type(MediaType.TEXT_PLAIN).build();
    }

    public Long saveObjectImpl(DbDataObject object_toSave, Long application_id, Long measure_id,
            Long DCLVAL, Long ADMVAL, Long OTSVAL, Long ADMORGVAL,
            Long DCLVAL_T, Long ADMVAL_T, Long OTSVAL_T, Long landuseId, SvReader db, String sessionId, String[] errorMessage) {
        return saveObjectImpl(object_toSave, application_id, measure_id,
                DCLVAL, ADMVAL, OTSVAL, ADMORGVAL,
                DCLVAL_T, ADMVAL_T, OTSVAL_T, landuseId, db,
                sessionId, errorMessage, "DCL");
    }

    Long saveObjectImpl(DbDataObject object_toSave, Long application_id, Long measure_id,
            Long DCLVAL, Long ADMVAL, Long OTSVAL, Long ADMORGVAL,
            Long DCLVAL_T, Long ADMVAL_T, Long OTSVAL_T, Long landuseId, SvReader db, String sessionId, String[] errorMessage, String saveType) {

        SvWriter svw = null;
        Long errCode = 0l;
        try {

            if (application_id != null && application_id != 0) {
                object_toSave.setParent_id(application_id);
            }

            DbDataObject dbSuppType = db.getObjectById(measure_id, SvReader.getTypeIdByName("SUPPORT_TYPE"), null);

            object_toSave.setObject_type(SvReader.getTypeIdByName("SUPPORT_CLAIM", null));
            object_toSave.setVal("DCL", DCLVAL);
            object_toSave.setVal("ADM", ADMVAL);
            object_toSave.setVal("OTS", OTSVAL);
            object_toSave.setVal("DCL_1", DCLVAL_T);
            object_toSave.setVal("ADM_1", ADMVAL_T);
            object_toSave.setVal("OTS_1", OTSVAL_T);
            if (dbSuppType != null && dbSuppType.getVal("HAS_ORGANIC") != null && Boolean.valueOf(dbSuppType.getVal("HAS_ORGANIC").toString())) {
                object_toSave.setVal("ADM_ORG", ADMORGVAL);
            }

            SvLock.getLock(application_id.toString(), true);
            svw = new SvWriter(db);

            DbDataArray dba = getClaimByParam(sessionId, application_id, measure_id, landuseId);

            DbDataObject dboApp = db.getObjectById(application_id, SvReader.getTypeIdByName("APPLICATION"), null);
            DateTime refDate = (DateTime) (dboApp.getVal("REFERENCE_DATE") != null ? dboApp.getVal("REFERENCE_DATE") : dboApp.getVal("SUBMIT_DATE"));
            DbDataObject dbLU = null;
            dbLU = db.getObjectById(landuseId, SvReader.getTypeIdByName("LAND_USE_PLAN"), refDate);
            if (saveType.equals("ADM") && dbLU.getVal("NUMBER_PLANTS") != null && (Long) dbLU.getVal("NUMBER_PLANTS") < ADMVAL_T) {
                errorMessage[0] = new String("Административно одобрениот број на садници е поголем од декларираниот");
                errCode = -1000L;

                return errCode;
            }
            if (saveType.equals("DCL") && DCLVAL.compareTo((Long) dbLU.getVal("AREA")) > 0) {
                errorMessage[0] = I18n.getText("application.over_declared")
                        .replace("{MAX_AREA}", ((Long) dbLU.getVal("AREA")).toString())
                        .replace("{DCL_AREA}", DCLVAL.toString());
                errCode = -1000L;

            } else {
                if (dba != null && dba.getItems().size() > 0) {
                    if (dba.getItems().size() > 1) {
                        errorMessage[0] = I18n.getText("application.multi_declare");
                        errCode = -1000L;
                    } else {
                        // postoi svejkan links, pa odma ke go popolnam so toa sto go dobiv
                        List<DbDataObject> dblist = dba.getItems();
                        DbDataObject currDbo = dblist.get(0);
                        object_toSave = currDbo;
                        object_toSave.setVal("DCL", DCLVAL);
                        object_toSave.setVal("ADM", ADMVAL);
                        object_toSave.setVal("OTS", OTSVAL);
                        object_toSave.setVal("DCL_1", DCLVAL_T);
                        object_toSave.setVal("ADM_1", ADMVAL_T);
                        object_toSave.setVal("OTS_1", OTSVAL_T);
                        if (dbSuppType != null && dbSuppType.getVal("HAS_ORGANIC") != null && Boolean.valueOf(dbSuppType.getVal("HAS_ORGANIC").toString())) {
                            object_toSave.setVal("ADM_ORG", ADMORGVAL);
                        }
                        svw.saveObject(object_toSave);

                    }

                } else {

                    svw.saveObject(object_toSave);
                    // use the links to link the support claim with measure and land use
                    DbDataObject dbl = SvCore.getLinkType("LINK_SUPPORT_CLAIM_WITH_LANDUSE", SvReader.getTypeIdByName("SUPPORT_CLAIM", null),
                            SvReader.getTypeIdByName("LAND_USE_PLAN", null));
                    DbDataObject db2 = SvCore.getLinkType("LINK_SUPPORT_CLAIM_WITH_SUPPORT_TYPE", SvReader.getTypeIdByName("SUPPORT_CLAIM", null),
                            SvReader.getTypeIdByName("SUPPORT_TYPE", null));
                    SvLink svl = new SvLink(db);
                    svl.linkObjects(object_toSave.getObject_id(), measure_id, db2.getObject_id(), null);
                    svl.linkObjects(object_toSave.getObject_id(), landuseId, dbl.getObject_id(), null);

                }
                if (errCode != 0) {
                    errorMessage[0] = I18n.getText("application.declare_save_error");
                    errCode = -1000L;
                }
            }
        } catch (Exception e) {
            errCode = -1000L;
            errorMessage[0] = I18n.getText("application.declare_save_error");
            System.out.println(e.getMessage());
            return errCode;
        } finally {
            SvLock.releaseLock(application_id.toString());
            if (svw != null) {
                svw.release();
            }
        }

        return errCode;
    }
}
