/*
 * Stand-in for the svarog_reports report generator, written from its callers in prinolin.
 */
package svarog_reports;

import java.io.OutputStream;
import java.sql.Connection;
import java.util.Properties;

import org.joda.time.DateTime;

public class GeneratePdf {

	public static void executeReport(Properties rb, String reportName, Long applicantId, Long applicationId,
			String archiveFrom, String archiveTo, String objectId, String applicationIdText, Long jobObjectId,
			String format, DateTime refDate, OutputStream out, Connection conn) throws Exception {
	}
}
