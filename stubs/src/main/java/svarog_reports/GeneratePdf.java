/*
 * Stand-in for the svarog_reports report generator, written from its callers in prinolin. It hands
 * on to JasperReports: <print.jrxml_path>/<reportName>.jrxml is compiled, filled on the given
 * connection and exported as PDF, or as XLS for the format "EXCEL".
 *
 * The identifiers reach the template as these report parameters:
 *   APPLICANT_ID (Long), APPLICATION_ID (Long), ARCHIVE_FROM (String), ARCHIVE_TO (String),
 *   OBJECT_ID (String), APP_ID (String), JOB_OBJ_ID (Long), REF_DATE (java.sql.Timestamp),
 *   USER_OBJ_ID (Long, the property user.obj_id) and ARCH_NO (String, the property arch_no).
 */
package svarog_reports;

import java.io.File;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.joda.time.DateTime;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;

public class GeneratePdf {

	public static void executeReport(Properties rb, String reportName, Long applicantId, Long applicationId,
			String archiveFrom, String archiveTo, String objectId, String applicationIdText, Long jobObjectId,
			String format, DateTime refDate, OutputStream out, Connection conn) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("APPLICANT_ID", applicantId);
		params.put("APPLICATION_ID", applicationId);
		params.put("ARCHIVE_FROM", archiveFrom);
		params.put("ARCHIVE_TO", archiveTo);
		params.put("OBJECT_ID", objectId);
		params.put("APP_ID", applicationIdText);
		params.put("JOB_OBJ_ID", jobObjectId);
		params.put("REF_DATE", refDate == null ? null : new Timestamp(refDate.getMillis()));
		params.put("USER_OBJ_ID", rb.get("user.obj_id"));
		params.put("ARCH_NO", rb.get("arch_no"));
		String template = new File(rb.getProperty("print.jrxml_path"), reportName + ".jrxml").getPath();
		JasperPrint print = JasperFillManager.fillReport(JasperCompileManager.compileReport(template), params, conn);
		if ("EXCEL".equals(format)) {
			JRXlsExporter exporter = new JRXlsExporter();
			exporter.setExporterInput(new SimpleExporterInput(print));
			exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(out));
			exporter.exportReport();
		} else
			JasperExportManager.exportReportToPdfStream(print, out);
	}
}
