/*
 * Serves GET endpoints under /report that render report templates through GeneratePdf, mostly as
 * PDF and once as Excel, using Svarog readers opened from the session id in the path. Each
 * endpoint returns a StreamingOutput, so its write method does all the work only when the
 * container writes the response: it opens readers and file stores, looks up objects, renders and
 * stores, then releases everything in finally. Several endpoints first resend a file already
 * stored on the application or job; otherwise they render into a byte buffer, store it with
 * saveReport, saveReportJob or saveDiffPrintoutsForApp, and then copy the bytes to the client.
 * Template names go through isInsideJrxmlPath against print.jrxml_path before rendering. Failures
 * inside write are logged and not rethrown, so the client gets whatever bytes were already
 * written.
 */
package prinolin;

import com.prtech.svarog.SvConf;
import com.prtech.svarog.SvException;
import com.prtech.svarog.SvFileStore;
import com.prtech.svarog.SvReader;
import com.prtech.svarog.SvSequence;
import com.prtech.svarog.SvWriter;
import com.prtech.svarog_common.DbDataArray;
import com.prtech.svarog_common.DbDataObject;
import com.prtech.svarog_common.DbSearchCriterion;
import com.prtech.svarog_common.DbSearchExpression;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;

import svarog_reports.GeneratePdf;

@Path("/report")
public class Report {

	String jrxmlHolder = "";

	/**
	 * Shared by every endpoint; each write method logs its failures here instead of propagating
	 * them to the response.
	 */
	static final Logger log4j = LogManager.getLogger(Report.class.getName());

	/**
	 * This method generates a PDF document using JasperReports. The report is
	 * printed as a byte output stream. It uses object id, session id and report
	 * name.
	 * 
	 * @return StreamingOutput for JRS Response
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@GET
	@Path("/generateNotificationReport/{session_id}/{applicantId}/{applicationId}/{reportName}")
	@Produces("application/pdf")
	public StreamingOutput generateNotificationReport(@PathParam("session_id") final String sessionId,
			@PathParam("applicantId") final Long applicantId, @PathParam("applicationId") final Long appObjId,
			@PathParam("reportName") final String reportName, @Context HttpServletRequest httpRequest)

	{

		// None of this runs when the endpoint method returns; it runs later, when the container
		// streams the response, so every resource is created and released inside write.
		return new StreamingOutput() {
			public void write(OutputStream output) {
				SvReader svr = null;
				SvFileStore fs = null;
				SvWriter svw = null;
				SvSequence svs = null;
				try {

					// open resources
					svr = new SvReader(sessionId);
					// The file store is built on the reader and the writer on the file store; the
					// sequence is opened separately from the session id, so it needs its own
					// commit further down.
					fs = new SvFileStore(svr);
					svw = new SvWriter(fs);
					svs = new SvSequence(sessionId);

					// A null or zero application id, a null report name, or a template path that
					// resolves outside print.jrxml_path ends the call before any database read,
					// leaving the response body empty.
					if (appObjId == null || appObjId.equals(0L) || reportName == null
							|| !isInsideJrxmlPath(SvConf.getParam("print.jrxml_path"), reportName)) {
						log4j.info(
								"Problem with input params in when trying to get notification report - generateDifferentPrintout().");
						return;
					}

					// get application db object
					DbDataObject dboApp = svr.getObjectById(appObjId, SvReader.getTypeIdByName("APPLICATION"), null);

					// get sequence for generating which is based on application
					// arch number
					String appBasicArchNo = dboApp.getVal("ARCH_NO").toString() + "/";
					// The sequence key is the application's arch number plus a slash, so ARCH_NO
					// "123" with next value 5 gives "123/5". A value of zero or below leaves
					// appSeqArchNo null. A missing application or ARCH_NO throws earlier, and the
					// catch below logs it.
					Long seqId = svs.getSeqNextVal(appBasicArchNo, false);
					String appSeqArchNo = null;
					if (seqId.compareTo(0L) > 0)
						appSeqArchNo = appBasicArchNo + (String.format("%d", seqId));

					// get archive type object which is specified by labelCode
					// (report templateName = archType labelCode)
					DbSearchExpression findPrintout = new DbSearchExpression();
					// The printout type is the ARCH_NO_PRINTOUT_TYPE object whose LABEL_CODE
					// equals the report name; only the first match is used.
					DbSearchCriterion byLabelCode = new DbSearchCriterion("LABEL_CODE",
							DbSearchCriterion.DbCompareOperand.EQUAL, reportName);
					findPrintout.addDbSearchItem(byLabelCode);
					DbDataArray searchResult = svr.getObjects(findPrintout,
							SvReader.getTypeIdByName("ARCH_NO_PRINTOUT_TYPE"), new DateTime(), 0, 0);
					Long printoutObjId = null;
					if (searchResult.getItems().size() > 0)
						printoutObjId = searchResult.getItems().get(0).getObject_id();

					// save sequence object if sequence was generated
					DbDataObject dboArchNo = null;
					// The archive-number record is saved under the application only when both the
					// sequence number and the printout type were found; INTERNAL_ARCH_NO holds the
					// full value such as "123/5".
					if (appSeqArchNo != null && printoutObjId != null) {
						dboArchNo = new DbDataObject();
						dboArchNo.setObject_type(SvReader.getTypeIdByName("ARCH_NO_PRINTOUT"));
						dboArchNo.setParent_id(appObjId);
						dboArchNo.setVal("INTERNAL_ARCH_NO", appSeqArchNo);
						dboArchNo.setVal("ARCH_NO_TYPE_ID", printoutObjId.toString());
						svw.saveObject(dboArchNo, false);
					} else
						log4j.error("archNo was not generated, or printoutObjId for reportName" + reportName
								+ " was not found");

					// The session's user object supplies user.obj_id for the report properties.
					DbDataObject userObj = svr.getUserBySession(sessionId);
					DateTime ref_date = new DateTime();

					// only applications in administrative control get the
					// printout; otherwise nothing is committed
					if (dboApp != null && dboApp.getStatus() != null && dboApp.getStatus().equals("ADM_CTRL")) {
						// These properties carry the template folder, database connection
						// settings, the requesting user's id and the generated archive number into
						// GeneratePdf.executeReport.
						String printParam = SvConf.getParam("print.jrxml_path");
						Properties rb = new Properties();
						rb.put("print.jrxml_path", printParam);
						rb.put("conn.string", SvConf.getParam("conn.string"));
						rb.put("driver.name", SvConf.getParam("driver.name"));
						rb.put("user.name", SvConf.getParam("user.name"));
						rb.put("user.password", SvConf.getParam("user.password"));
						rb.put("user.obj_id", userObj.getObject_id());
						rb.put("arch_no", appSeqArchNo);

						// The report is rendered into memory first so the same bytes can be stored
						// on the application and then sent.
						ByteArrayOutputStream bstr = new ByteArrayOutputStream();
						GeneratePdf.executeReport(rb, reportName, applicantId, appObjId, null, null, null, null, null,
								"PDF", ref_date, bstr, svr.dbGetConn());
						byte[] data = bstr.toByteArray();

						// The rendered bytes are stored as an "ATTACHMENT-<report>" file on the
						// application, then written to the client, then committed.
						saveDiffPrintoutsForApp(svr, appObjId, reportName, data, fs);

						IOUtils.write(data, output);

						// Both commits come after the write to the client, so a failure while
						// storing or sending skips them.
						svw.dbCommit();
						svs.dbCommit();
					}
				} catch (Exception e) {
					// Logged only; the response ends normally with whatever was written before the
					// failure.
					log4j.error("Error printing PDF!", e);
				} finally {
					// Each resource is released only if its constructor got that far, so a failure
					// while opening an earlier one does not cause a null dereference here.
					if (svr != null)
						svr.release();
					if (fs != null)
						fs.release();
					if (svw != null)
						svw.release();
					if (svs != null)
						svs.release();
				}
			}
		};

	}

	/**
	 *
	 * @param applicationId
	 * @return StreamingOutput for JRS Response
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@GET
	@Path("/generatePdfPrintControl/{applicationId}/{sessionId}/{reportname}")
	@Produces("application/pdf")
	public StreamingOutput generatePdfPrintControl(@PathParam("applicationId") final Long applicationId,
			@PathParam("sessionId") final String sessionId, @PathParam("reportname") final String reportname,
			@Context HttpServletRequest httpRequest)

	{

		// Report names without "landuse" only resend the stored PRINT file; "landuse" names are
		// rendered live and streamed without being stored.
		return new StreamingOutput() {
			public void write(OutputStream output) {

				SvReader dbu = null;
				SvFileStore fs = null;

				try {
					dbu = new SvReader(sessionId);
					// Auto-commit is turned off on this reader, and the single commit comes at the
					// end of the try, after the output is written.
					dbu.setAutoCommit(false);
					fs = new SvFileStore(dbu);

					DateTime ref_date = new DateTime();
					DbDataObject dboApp = dbu.getObjectById(applicationId, SvReader.getTypeIdByName("APPLICATION"),
							null);

					String printParam = SvConf.getParam("print.jrxml_path");
					Properties rb = new Properties();
					rb.put("print.jrxml_path", printParam);

					// On this branch no template check or rendering happens; if the application
					// has no PRINT file, the body stays empty.
					if (!reportname.contains("landuse")) {

						DbDataArray reportsArr = fs.getFiles(dboApp, "PRINT", null);
						byte[] source = null;
						if (reportsArr != null && reportsArr.getItems().size() > 0) {
							source = fs.getFileAsByte(reportsArr.getItems().get(0));
							IOUtils.write(source, output);
						}

					} else {
						// Only the rendering branch checks the template path, because only it
						// passes the name to GeneratePdf.
						if (!isInsideJrxmlPath(printParam, reportname)) {
							log4j.error("Report template " + reportname + " is outside of print.jrxml_path");
							return;
						}
						// The applicant id is taken from the application's parent id instead of
						// from the request.
						Long applicantId = dboApp.getParent_id();
						GeneratePdf.executeReport(rb, reportname, applicantId, applicationId, null, null, null, null,
								null, "PDF", ref_date, output, dbu.dbGetConn());

					}
					dbu.dbCommit();
				} catch (Exception e) {
					log4j.error("Cannot instantiate DbUtil when trying to generate report!", e);
				} finally {
					if (dbu != null)
						dbu.release();
					if (fs != null)
						fs.release();
				}
			}
		};
	}

	/**
	 * This method generates a PDF document using JasperReports. The report is
	 * printed as a byte output stream. It uses object id, session id and report
	 * name.
	 * 
	 * This is sop print for administrative procedures
	 * 
	 * @return StreamingOutput for JRS Response
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@GET
	@Path("/generatePdfPrintSop/{session_id}/{applicationId}/{reportName}")
	@Produces("application/pdf")
	public StreamingOutput generatePdfPrintSop(@PathParam("session_id") final String sessionId,
			@PathParam("applicationId") final Long applicationId, @PathParam("reportName") final String reportName,
			@Context HttpServletRequest httpRequest)

	{

		// The first rendering of the application's print is stored as a PRINT file, and later
		// calls resend those same bytes instead of rendering again.
		return new StreamingOutput() {
			public void write(OutputStream output) {
				SvReader dbu = null;
				SvFileStore fs = null;
				try {
					dbu = new SvReader(sessionId);
					fs = new SvFileStore(dbu);

					String appStatus = null;
					DateTime ref_date = new DateTime();
					String printParam = SvConf.getParam("print.jrxml_path");
					Properties rb = new Properties();
					rb.put("print.jrxml_path", printParam);
					rb.put("conn.string", SvConf.getParam("conn.string"));
					rb.put("driver.name", SvConf.getParam("driver.name"));
					rb.put("user.name", SvConf.getParam("user.name"));
					rb.put("user.password", SvConf.getParam("user.password"));

					// The template check runs before the application is read, so a rejected name
					// causes no database access.
					if (!isInsideJrxmlPath(printParam, reportName)) {
						log4j.error("Report template " + reportName + " is outside of print.jrxml_path");
						return;
					}

					DbDataObject dboApp = dbu.getObjectById(applicationId, SvReader.getTypeIdByName("APPLICATION"),
							null);

					// if report was create before send it to client again
					if (dboApp != null && dboApp.getStatus() != null) {

						appStatus = dboApp.getStatus();

						// A submitted application is rendered as of one minute after its
						// SUBMIT_DATE; for example, a submission at 10:00 renders as of 10:01.
						// Other statuses use the current time.
						if (appStatus.equals("SUBMITTED")) {
							ref_date = (DateTime) dboApp.getVal("SUBMIT_DATE");
							ref_date = ref_date.plusMinutes(1);
						}

						// The PRINT lookup is what makes the output stable: once a file has been
						// stored under the application, it is returned unchanged.
						DbDataArray reportsArr = fs.getFiles(dboApp, "PRINT", null);
						byte[] source = null;
						if (reportsArr != null && reportsArr.getItems().size() > 0) {
							// file was already printed and now is only send to client
							source = fs.getFileAsByte(reportsArr.getItems().get(0));
							IOUtils.write(source, output);

						} else if (reportsArr != null && reportsArr.getItems().size() != 0) {

							// only send to client without saving
							GeneratePdf.executeReport(rb, reportName, null, applicationId, null, null, null, null, null,
									"PDF", ref_date, output, dbu.dbGetConn());

						} else {
							// With no stored print, the report is rendered into a buffer, saved as
							// the application's PRINT file through saveReport so the next call
							// finds it, and then sent.
							ByteArrayOutputStream bstr = new ByteArrayOutputStream();

							GeneratePdf.executeReport(rb, reportName, null, applicationId, null, null, null, null, null,
									"PDF", ref_date, bstr, dbu.dbGetConn());

							byte[] data = bstr.toByteArray();

							saveReport(dbu, applicationId, SvReader.getTypeIdByName("APPLICATION"), reportName, data, fs);
							IOUtils.write(data, output);
						}

					}

				} catch (Exception e) {
					log4j.error("Error printing PDF!", e);
				} finally {
					if (dbu != null)
						dbu.release();
					if (fs != null)
						fs.release();
				}
			}
		};

	}

	/**
	 * This method generates a PDF document using JasperReports. The report is
	 * printed as a byte output stream. It uses object id, session id and report
	 * name.
	 * 
	 * 
	 * @return StreamingOutput for JRS Response
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@GET
	@Path("/generatePdfPrint/{session_id}/{applicantId}/{applicationId}/{reportName}")
	@Produces("application/pdf")
	public StreamingOutput generatePdfPrint(@PathParam("session_id") final String sessionId,
			@PathParam("applicantId") final Long applicantId,
			@PathParam("applicationId") final Long applicationId, @PathParam("reportName") final String reportName,
			@Context HttpServletRequest httpRequest)

	{

		// Resends a stored PRINT file if there is one; otherwise it renders live and never stores
		// the result.
		return new StreamingOutput() {
			public void write(OutputStream output) {
				SvReader dbu = null;
				SvFileStore fs = null;
				try {
					dbu = new SvReader(sessionId);
					fs = new SvFileStore(dbu);
					String appStatus = null;
					DateTime ref_date = new DateTime();

					DbDataObject dboApp = dbu.getObjectById(applicationId, SvReader.getTypeIdByName("APPLICATION"),
							null);

					// A missing application or an empty status writes nothing. The reference date
					// follows the same rule as in the SOP print: SUBMIT_DATE plus one minute for
					// submitted applications.
					if (dboApp != null && dboApp.getStatus() != null) {
						appStatus = dboApp.getStatus();

						if (appStatus.equals("SUBMITTED")) {
							ref_date = (DateTime) dboApp.getVal("SUBMIT_DATE");
							ref_date = ref_date.plusMinutes(1);
						}

						String printParam = SvConf.getParam("print.jrxml_path");
						Properties rb = new Properties();
						rb.put("print.jrxml_path", printParam);
						rb.put("conn.string", SvConf.getParam("conn.string"));
						rb.put("driver.name", SvConf.getParam("driver.name"));
						rb.put("user.name", SvConf.getParam("user.name"));
						rb.put("user.password", SvConf.getParam("user.password"));

						// Here the template check happens only after the application was found
						// with a status.
						if (!isInsideJrxmlPath(printParam, reportName)) {
							log4j.error("Report template " + reportName + " is outside of print.jrxml_path");
							return;
						}

						DbDataArray reportsArr = fs.getFiles(dboApp, "PRINT", null);
						byte[] source = null;

						// A PRINT file stored earlier, for example by the SOP endpoint, takes
						// precedence over rendering.
						if (reportsArr != null && reportsArr.getItems().size() > 0) {
							// file was already printed and now is only send to client
							source = fs.getFileAsByte(reportsArr.getItems().get(0));
							IOUtils.write(source, output);

						} else if ((reportsArr != null && reportsArr.getItems().size() != 0)
								|| (appStatus == null || !appStatus.equals("SUBMITTED"))) {

							// only send to client without saving
							GeneratePdf.executeReport(rb, reportName, applicantId, applicationId, null, null, null,
									null, null, "PDF", ref_date, output, dbu.dbGetConn());

						} else {
							// Reached only for a submitted application with no stored PRINT file;
							// it is buffered and sent but not saved here.
							ByteArrayOutputStream bstr = new ByteArrayOutputStream();

							GeneratePdf.executeReport(rb, reportName, applicantId, applicationId, null, null, null,
									null, null, "PDF", ref_date, bstr, dbu.dbGetConn());

							byte[] data = bstr.toByteArray();

							IOUtils.write(data, output);
						}
					}

				} catch (Exception e) {
					log4j.error("Error printing PDF!", e);
				} finally {
					if (dbu != null)
						dbu.release();
					if (fs != null)
						fs.release();
				}
			}
		};

	}

	/**
	 * Stores the bytes as the PRINT file of the application (or of the payment job, with its type
	 * id), the type the print endpoints look up before rendering. The file name is "<id>-<report>",
	 * so 42 and "sop" give "42-sop". Null data saves nothing.
	 */
	public static Long saveReport(SvReader dbu, Long ownerId, Long ownerTypeId, String reportName, byte[] data,
			SvFileStore fs)
			throws SvException {
		Long retval = -1000L;
		// save a file to DB
		DbDataObject object = new DbDataObject();
		object.setObject_type(2L);
		object.setVal("FILE_TYPE", "PRINT");
		object.setVal("FILE_NAME", ownerId.toString() + "-" + reportName);
		object.setVal("FILE_DATE", new DateTime());
		object.setVal("FILE_NOTES", "This is a automatically generated print.");
		object.setVal("FILE_STORE_ID", 0L);

		if (data != null) {
			object.setVal("FILE_SIZE", data.length);
			fs.saveFile(object, ownerId, ownerTypeId, data);
		}
		return retval;
	}

	/**
	 * Stores the bytes under the application with FILE_TYPE "ATTACHMENT-" plus the report name;
	 * for example, 42 and "dopis_neu" give type "ATTACHMENT-dopis_neu" and name "42-dopis_neu".
	 * This differs from the PRINT type the print endpoints look up.
	 */
	public static void saveDiffPrintoutsForApp(SvReader dbu, Long applicationId, String reportName, byte[] data,
			SvFileStore fs) throws SvException {
		// save a file to DB
		DbDataObject object = new DbDataObject();
		object.setObject_type(2L);
		object.setVal("FILE_TYPE", "ATTACHMENT-" + reportName);
		object.setVal("FILE_NAME", applicationId.toString() + "-" + reportName);
		object.setVal("FILE_DATE", new DateTime());
		object.setVal("FILE_NOTES", "This is a automatically generated print.");
		object.setVal("FILE_STORE_ID", 0L);

		// With null data the object is built but nothing is saved.
		if (data != null) {
			object.setVal("FILE_SIZE", data.length);
			fs.saveFile(object, applicationId, SvReader.getTypeIdByName("APPLICATION"), data);
		}
	}

	/**
	 * Saves the bytes as an "ATTACHMENT" file named "<job id>-<report>" under owner type id 72;
	 * the solution-payment endpoint looks up this file type on the job before rendering. The
	 * returned value is -1000 whether or not anything was saved.
	 */
	public static Long saveReportJob(SvReader dbu, Long job_obj_id, String reportName, byte[] data, SvFileStore fs)
			throws SvException {
		Long retval = -1000L;
		// save a file to DB
		DbDataObject object = new DbDataObject();
		object.setObject_type(2L);
		object.setVal("FILE_TYPE", "ATTACHMENT");
		object.setVal("FILE_NAME", job_obj_id.toString() + "-" + reportName);
		object.setVal("FILE_DATE", new DateTime());
		object.setVal("FILE_NOTES", "This is a automatically generated print.");
		object.setVal("FILE_STORE_ID", 0L);

		if (data != null) {
			object.setVal("FILE_SIZE", data.length);
			fs.saveFile(object, job_obj_id, 72L, data);
		}

		return retval;
	}

	/**
	 *
	 * @return StreamingOutput for JRS Response
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@GET
	@Path("/generatePdfPrintarchive/{session_id}/{archive_from}/{archive_dateto}/{reportname}")
	@Produces("application/pdf")
	public StreamingOutput generatePdfPrintarchive(@PathParam("session_id") final String sessionId,
			@PathParam("archive_from") final String archive_from,
			@PathParam("archive_dateto") final String archive_dateto, @PathParam("reportname") final String reportname,
			@Context HttpServletRequest httpRequest)

	{

		// Renders a report over a range, passing the two path strings as they are into the fifth
		// and sixth argument positions of executeReport; nothing is stored.
		return new StreamingOutput() {
			public void write(OutputStream output) {
				SvReader dbu = null;

				// If the reader cannot be opened, the call returns before rendering; there is
				// nothing to release in that case.
				try {
					dbu = new SvReader(sessionId);
				} catch (Exception e) {
					log4j.error("Cannot instantiate DbUtil when trying to generate report!", e);
					return;
				}
				try {
					DateTime ref_date = new DateTime();

					String printParam = SvConf.getParam("print.jrxml_path");
					Properties rb = new Properties();
					rb.put("print.jrxml_path", printParam);

					// The template check runs only after the reader is open, so a rejected name
					// still creates and releases a reader.
					if (!isInsideJrxmlPath(printParam, reportname)) {
						log4j.error("Report template " + reportname + " is outside of print.jrxml_path");
						return;
					}

					GeneratePdf.executeReport(rb, reportname, null, null, archive_from, archive_dateto, null, null, null,
							"PDF", ref_date, output, dbu.dbGetConn());
				} catch (Exception e) {
					log4j.error("Error printing PDF!", e);
				} finally {
					if (dbu != null)
						dbu.release();
				}
			}
		};

	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@GET
	@Path("/generatePdfPrintCalculation/{session_id}/{object_id}/{reportname}")
	@Produces("application/pdf")
	public StreamingOutput generatePdfPrintCalculation(@PathParam("session_id") final String sessionId,
			@PathParam("object_id") final String object_id, @PathParam("reportname") final String reportname,
			@Context HttpServletRequest httpRequest)

	{

		// Follows the same pattern as the archive endpoint, but passes the object id string in the
		// seventh argument position; the result is streamed directly and not stored.
		return new StreamingOutput() {
			public void write(OutputStream output) {
				SvReader dbu = null;

				try {
					dbu = new SvReader(sessionId);
				} catch (Exception e) {
					log4j.error("Cannot instantiate DbUtil when trying to generate report!", e);
					return;
				}
				try {
					DateTime ref_date = new DateTime();

					String printParam = SvConf.getParam("print.jrxml_path");
					Properties rb = new Properties();
					rb.put("print.jrxml_path", printParam);

					if (!isInsideJrxmlPath(printParam, reportname)) {
						log4j.error("Report template " + reportname + " is outside of print.jrxml_path");
						return;
					}

					GeneratePdf.executeReport(rb, reportname, null, null, null, null, object_id, null, null, "PDF",
							ref_date, output, dbu.dbGetConn());
				} catch (Exception e) {
					log4j.error("Error printing PDF!", e);
				} finally {
					if (dbu != null)
						dbu.release();
				}
			}
		};

	}

	// for recalc proposition job report
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@GET
	@Path("/generatePdfRecalc/{session_id}/{app_id}/{reportname}")
	@Produces("application/pdf")
	public StreamingOutput generatePdfRecalc(@PathParam("session_id") final String sessionId,
			@PathParam("app_id") final String app_id, @PathParam("reportname") final String reportname,
			@Context HttpServletRequest httpRequest)

	{

		// Passes app_id in the eighth argument position; the report is rendered straight into the
		// response with no stored copy.
		return new StreamingOutput() {
			public void write(OutputStream output) {
				SvReader dbu = null;

				try {
					dbu = new SvReader(sessionId);
				} catch (Exception e) {
					log4j.error("Cannot instantiate DbUtil when trying to generate report!", e);
					return;
				}
				try {
					DateTime ref_date = new DateTime();

					String printParam = SvConf.getParam("print.jrxml_path");
					Properties rb = new Properties();
					rb.put("print.jrxml_path", printParam);

					if (!isInsideJrxmlPath(printParam, reportname)) {
						log4j.error("Report template " + reportname + " is outside of print.jrxml_path");
						return;
					}

					GeneratePdf.executeReport(rb, reportname, null, null, null, null, null, app_id, null, "PDF",
							ref_date, output, dbu.dbGetConn());
				} catch (Exception e) {
					log4j.error("Error printing PDF!", e);
				} finally {
					if (dbu != null)
						dbu.release();
				}
			}
		};

	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@GET
	@Path("/generatePdfPrintPayment/{session_id}/{job_obj_id}/{reportName}")
	@Produces("application/vnd.ms-excel")
	public StreamingOutput generatePdfPrintPayment(@PathParam("session_id") final String sessionId,
			@PathParam("job_obj_id") final Long job_obj_id, @PathParam("reportName") final String reportName,
			@Context HttpServletRequest httpRequest)

	{

		// Produces Excel under an Excel media type: the job is read with type id 72, and its
		// stored PRINT file is resent if present. Otherwise the report is rendered with format
		// "EXCEL", saved as PRINT on the job, and sent.
		return new StreamingOutput() {
			public void write(OutputStream output) {
				SvReader dbu = null;
				SvFileStore fs = null;
				try {
					dbu = new SvReader(sessionId);
					fs = new SvFileStore(dbu);

					DateTime ref_date = new DateTime();
					String printParam = SvConf.getParam("print.jrxml_path");
					Properties rb = new Properties();
					rb.put("print.jrxml_path", printParam);

					if (!isInsideJrxmlPath(printParam, reportName)) {
						log4j.error("Report template " + reportName + " is outside of print.jrxml_path");
						return;
					}

					DbDataObject dboJob = dbu.getObjectById(job_obj_id, 72L,
							null);

					// if report was create before send it to client again

					DbDataArray reportsArr = fs.getFiles(dboJob, "PRINT", null);
					byte[] source = null;
					if (reportsArr != null && reportsArr.getItems().size() > 0) {
						// file was already printed and now is only send to client
						source = fs.getFileAsByte(reportsArr.getItems().get(0));
						IOUtils.write(source, output);

					} else if (reportsArr != null && reportsArr.getItems().size() != 0) {

						// only send to client without saving
						GeneratePdf.executeReport(rb, reportName, null, null, null, null, null, null, job_obj_id,
								"EXCEL", ref_date, output, dbu.dbGetConn());

					} else {
						ByteArrayOutputStream bstr = new ByteArrayOutputStream();

						GeneratePdf.executeReport(rb, reportName, null, null, null, null, null, null, job_obj_id,
								"EXCEL", ref_date, bstr, dbu.dbGetConn());

						byte[] data = bstr.toByteArray();

						// saveReport is given type id 72 as the owner type, matching the lookup
						// above, so the PRINT lookup finds this file on the next call.
						saveReport(dbu, job_obj_id, 72L, reportName, data, fs);
						IOUtils.write(data, output);
					}
				} catch (Exception e) {
					log4j.error("Error printing PDF!", e);
				} finally {
					if (dbu != null)
						dbu.release();
					if (fs != null)
						fs.release();
				}
			}
		};

	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@GET
	@Path("/generatePdfPrintSolutionPayment/{session_id}/{job_obj_id}/{reportName}")
	@Produces("application/pdf")
	public StreamingOutput generatePdfPrintSolutionPayment(@PathParam("session_id") final String sessionId,
			@PathParam("job_obj_id") final Long job_obj_id, @PathParam("reportName") final String reportName,
			@Context HttpServletRequest httpRequest)

	{

		// Opening the reader and file store is kept apart from the main try, so a failure there
		// returns before any rendering.
		return new StreamingOutput() {
			public void write(OutputStream output) {
				SvReader dbu = null;
				SvFileStore fs = null;
				try {
					dbu = new SvReader(sessionId);
					fs = new SvFileStore(dbu);
				} catch (Exception e) {
					log4j.error("Cannot instantiate DbUtil when trying to generate report!", e);
					return;
				}
				try {
					DateTime ref_date = new DateTime();

					String printParam = SvConf.getParam("print.jrxml_path");
					Properties rb = new Properties();
					rb.put("print.jrxml_path", printParam);
					rb.put("conn.string", SvConf.getParam("conn.string"));
					rb.put("driver.name", SvConf.getParam("driver.name"));
					rb.put("user.name", SvConf.getParam("user.name"));
					rb.put("user.password", SvConf.getParam("user.password"));

					if (!isInsideJrxmlPath(printParam, reportName)) {
						log4j.error("Report template " + reportName + " is outside of print.jrxml_path");
						return;
					}

					// The job is read by the JOB type name, and its ATTACHMENT files are checked;
					// these are the files saveReportJob writes, so after the first successful call
					// the stored file is resent.
					DbDataObject dboJob = dbu.getObjectById(job_obj_id, SvReader.getTypeIdByName("JOB"),
							null);

					// if report was create before send it to client again

					DbDataArray reportsArr = fs.getFiles(dboJob, "ATTACHMENT", null);
					byte[] source = null;
					if (reportsArr != null && reportsArr.getItems().size() > 0) {
						// file was already printed and now is only send to client
						source = fs.getFileAsByte(reportsArr.getItems().get(0));
						IOUtils.write(source, output);

					} else if (reportsArr == null || reportsArr.getItems().size() == 0) {

						// file is not printed yet - generate, save and send it
						ByteArrayOutputStream bstr = new ByteArrayOutputStream();

						// Rendered as PDF with the job id in the ninth argument position, buffered
						// so the same bytes can be saved on the job and sent.
						GeneratePdf.executeReport(rb, reportName, null, null, null, null, null, null, job_obj_id,
								"PDF", ref_date, bstr, dbu.dbGetConn());

						byte[] data = bstr.toByteArray();

						saveReportJob(dbu, job_obj_id, reportName, data, fs);
						IOUtils.write(data, output);
					}
				} catch (Exception e) {
					log4j.error("Error printing PDF!", e);
				} finally {
					if (dbu != null)
						dbu.release();
					if (fs != null)
						fs.release();
				}
			}
		};

	}

	/**
	 * Answers with status 200 and the text "ok" when the requested letter applies to the
	 * application, and "warning" otherwise; an SvException gives status 401 with "err." plus its
	 * formatted message.
	 */
	@GET
	@Path("/checkIfNotificationReportCanBeGenerated/{session_id}/{applicationId}/{reportName}")
	@Produces("application/json")
	public Response checkIfNotificationReportCanBeGenerated(@PathParam("applicationId") final Long appObjectId,
			@PathParam("reportName") final String reportName, @PathParam("session_id") final String sessionId)
			throws SvException {
		Boolean result = false;
		String formName = null;

		// Report names other than the three listed leave formName null; no form type is looked up,
		// so the answer is "warning".
		switch (reportName) {
		case "dopis_neu":
			formName = "mk.ynd2016.correctlySignedApplication";
			break;
		case "dopis_blanc":
			formName = "edbar2016.incomplete_note";
			break;
		case "dopis_adm":
			formName = "edbar2016.incomplete_note";
			break;

		}

		SvReader dbu = null;
		try {
			dbu = new SvReader(sessionId);
			DbDataObject formTypeToCheck = null;
			// dopis_adm skips the form-type search, so formTypeToCheck stays null and the else
			// branch below handles it.
			if (!reportName.equals("dopis_adm")) {
				if (formName != null) {
					// find form type label ---> if found then you have this
					// formType id
					DbSearchExpression dbSearchExpression = new DbSearchExpression();
					DbSearchCriterion searchForLabel = new DbSearchCriterion("LABEL_CODE",
							DbSearchCriterion.DbCompareOperand.EQUAL, formName);
					dbSearchExpression.addDbSearchItem(searchForLabel);
					// Searches objects of type id 63 by LABEL_CODE with a limit of 1000 and offset
					// 0, and keeps only the first match.
					DbDataArray searchResult = dbu.getObjects(dbSearchExpression, 63L, null, 1000, 0);

					if (searchResult.getItems().size() > 0) {
						formTypeToCheck = searchResult.getItems().get(0);
					}
				}
			}
			if (formTypeToCheck != null) {
				// dopis_neu applies when the first form of that type under the application has a
				// matching FORM_TYPE_ID and FIRST_CHECK equal to "0".
				if (reportName.equals("dopis_neu")) {
					// find out if any app has started the appFile for the
					// applicationForm
					DbDataArray arrFormVal = dbu.getFormsByParentId(appObjectId, formTypeToCheck.getObject_id(), null,
							null);

					if (arrFormVal != null && arrFormVal.getItems().size() > 0) {
						DbDataObject objFormVal = arrFormVal.getItems().get(0);
						if ((objFormVal != null) && (objFormVal.getVal("FORM_TYPE_ID").equals(formTypeToCheck.getObject_id())
								&& (objFormVal.getVal("FIRST_CHECK") != null)
								&& (objFormVal.getVal("FIRST_CHECK").toString().equals("0")))) {
							result = true;
						}
					}

				} else if (reportName.equals("dopis_blanc")) {
					// dopis_blanc applies when the first form's note field, trimmed, is longer
					// than two characters; " ab " trims to length 2 and gives "warning", while
					// "abc" gives "ok".
					DbDataArray arrFormVal = dbu.getFormsByParentId(appObjectId, formTypeToCheck.getObject_id(), null,
							null);

					if (arrFormVal != null && arrFormVal.getItems().size() > 0) {
						DbDataObject objFormVal = arrFormVal.getItems().get(0);
						if ((objFormVal.getVal("edbar2016.incomplete_note.ff1.note") != null)
								&& (objFormVal.getVal("edbar2016.incomplete_note.ff1.note").toString().trim()
										.length() > 2)) {
							result = true;
						}
					}

				}
			} else {
				// dopis_adm applies when at least one form type is collected by
				// getListOfYNdocsForAdmNoCompleteness.
				if (reportName.equals("dopis_adm")) {
					DbDataObject appObj = dbu.getObjectById(appObjectId, SvReader.getTypeIdByName("APPLICATION"), null);
					DbDataArray allFormsForApp = getListOfYNdocsForAdmNoCompleteness(appObj, dbu);
					if (allFormsForApp != null && allFormsForApp.getItems().size() > 0) {
						result = true;
					}

				}
			}

			if (result)
				return Response.status(200).entity("ok").build();
			else
				return Response.status(200).entity("warning").build();

		} catch (SvException e) {

			return Response.status(401).entity("err." + e.getFormattedMessage()).build();
		} finally {
			if (dbu != null)
				dbu.release();
		}
	}

	/**
	 * Returns true only when the report name, resolved against the normalized absolute template
	 * folder, stays inside it. With folder /srv/jrxml, "a/../b.jrxml" becomes /srv/jrxml/b.jrxml
	 * and passes, while "../x.jrxml" becomes /srv/x.jrxml and fails.
	 */
	private static boolean isInsideJrxmlPath(String printParam, String reportName) {
		if (reportName == null)
			return false;
		// A null folder setting resolves against the empty path, which toAbsolutePath turns into
		// the working directory.
		java.nio.file.Path base = java.nio.file.Paths.get(printParam == null ? "" : printParam).toAbsolutePath()
				.normalize();
		// Path.startsWith compares whole name elements, so /srv/jrxml2/x is not treated as inside
		// /srv/jrxml. An absolute report name replaces the base and passes only if it lies under
		// the folder.
		java.nio.file.Path target = base.resolve(reportName).normalize();
		return target.startsWith(base);
	}

	/**
	 * Collects the form types under the distinct support types of the application's forms whose
	 * FIRST_CHECK is "0". Only form types with FORM_CATEGORY "2" are kept. The result is never
	 * null: it is empty when nothing matches.
	 */
	private DbDataArray getListOfYNdocsForAdmNoCompleteness(DbDataObject appObj, SvReader dbu) throws SvException {
		DbDataArray result = new DbDataArray();

		DbDataArray allAppliedSuppTypes = new DbDataArray();
		Boolean suppTypeAlreadyExists = false;

		// Loads the type-65 children of the application; each one's FORM_TYPE_ID leads to a
		// type-63 object, and from there the linked SUPPORT_TYPE objects are found through the
		// FORM_TYPE_PARENT link.
		DbDataArray allAppliedForms = dbu.getObjectsByParentId(appObj.getObject_id(), 65L, null, 0, 0);
		for (DbDataObject tempForm : allAppliedForms.getItems()) {
			// The flag is reset for each form so that a match found for an earlier form does not
			// suppress the current one.
			suppTypeAlreadyExists = false;
			if (tempForm.getVal("FIRST_CHECK") != null && tempForm.getVal("FIRST_CHECK").toString().equals("0")) {
				Long formTypeObjId = Long.valueOf(tempForm.getVal("FORM_TYPE_ID").toString());
				DbDataObject formType = dbu.getObjectById(formTypeObjId, 63L, null);
				DbDataArray allSuppTypesForCurrForm = dbu.getObjectsByLinkedId(formType.getObject_id(), 63L,
						"FORM_TYPE_PARENT", SvReader.getTypeIdByName("SUPPORT_TYPE"), false, null, 0, 0);
				if (allSuppTypesForCurrForm != null && allSuppTypesForCurrForm.getItems().size() > 0) {
					// Deduplicates by object id with a linear scan, and considers only the first
					// support type linked to each form type.
					for (DbDataObject tempSuppType : allAppliedSuppTypes.getItems()) {
						if (tempSuppType.getObject_id()
								.equals(allSuppTypesForCurrForm.getItems().get(0).getObject_id())) {
							suppTypeAlreadyExists = true;
						}
					}
					if (!suppTypeAlreadyExists) {
						allAppliedSuppTypes.addDataItem(allSuppTypesForCurrForm.getItems().get(0));
					}
				}
			}
		}
		DbDataArray allValidYNdocs = new DbDataArray();
		// Each distinct support type's type-63 children are reloaded by id and filtered on
		// FORM_CATEGORY "2".
		if (allAppliedSuppTypes.getItems().size() > 0) {
			for (DbDataObject tempSuppType : allAppliedSuppTypes.getItems()) {
				DbDataArray allChildsOfSuppType = dbu.getObjectsByParentId(tempSuppType.getObject_id(), 63L, null, 0,
						0);
				if (allChildsOfSuppType.getItems().size() > 0) {
					for (DbDataObject tempFormType : allChildsOfSuppType.getItems()) {
						DbDataObject formTypeObj = dbu.getObjectById(tempFormType.getObject_id(), 63L, null);
						if (formTypeObj != null && formTypeObj.getVal("FORM_CATEGORY").equals("2")) {
							allValidYNdocs.addDataItem(formTypeObj);
						}
					}
				}
			}
		}
		// When nothing matched, the empty array created at the start is returned, so the caller
		// can test its size without a null check.
		if (allValidYNdocs.getItems().size() > 0) {
			result = allValidYNdocs;
		}

		return result;
	}

}
