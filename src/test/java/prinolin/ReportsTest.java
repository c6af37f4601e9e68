/*
 * Requests prints from /report and checks their content by extracting PDF text with PDFBox or
 * reading spreadsheet cells with POI, and checks through SQL what each print stored. report
 * returns the raw bytes of an answer, text extracts the text of a PDF, and count runs a
 * single-value query. A stored print is compared byte for byte with later requests, showing that
 * the stored print is what later requests return.
 */
package prinolin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;

/**
 * The /report prints: rendered from the templates, stored on their owner and returned again.
 * landuse_identifiers.jrxml prints the identifiers it gets.
 */
class ReportsTest {

	static byte[] report(String path) throws Exception {
		return TestServer.get("report/" + path).bytes;
	}

	static String text(byte[] pdf) throws Exception {
		// The try-with-resources block closes the loaded document once its text has been taken.
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			return new PDFTextStripper().getText(doc);
		}
	}

	static Object count(String sql, Object... params) throws Exception {
		return TestServer.query(sql, params);
	}

	@Test
	void notificationOfAnApplicationInAdministrativeControl() throws Exception {
		String first = text(report("generateNotificationReport/adm-token/1001/2060/dopis_neu"));
		assertTrue(first.contains("Архивски број на барањето: 2016-16-0000060"), first);
		assertTrue(first.contains("Барател: Петар Петровски"), first);
		assertTrue(first.contains("Број на известувањето: 2016-16-0000060/1"), first);
		// Each notification of the same application takes the next number: the first ends in /1,
		// the second in /2.
		assertTrue(text(report("generateNotificationReport/adm-token/1001/2060/dopis_neu")).contains("2016-16-0000060/2"));
		assertEquals("2016-16-0000060/2", count("SELECT MAX(INTERNAL_ARCH_NO) FROM svarog.varch_no_printout WHERE PARENT_ID = 2060"));
		// Application 2061 gets an empty answer and no archive-number row.
		assertEquals(0, report("generateNotificationReport/adm-token/1001/2061/dopis_neu").length);
		assertEquals(0L, count("SELECT COUNT(*) FROM svarog.varch_no_printout WHERE PARENT_ID = 2061"));
	}

	@Test
	void printIsStoredThenReturned() throws Exception {
		byte[] first = report("generatePdfPrintSop/adm-token/2062/dopis_neu");
		assertTrue(text(first).contains("2016-16-0000062"));
		assertArrayEquals(first, report("generatePdfPrintSop/adm-token/2062/dopis_neu"));
		// Two requests leave exactly one stored PRINT file.
		assertEquals(1L, count("SELECT COUNT(*) FROM svarog.vsvarog_files WHERE PARENT_ID = 2062 AND FILE_TYPE = 'PRINT'"));
		// Other endpoints and templates for application 2062 return the same stored bytes.
		assertArrayEquals(first, report("generatePdfPrint/adm-token/1001/2062/dopis_blanc"));
		assertArrayEquals(first, report("generatePdfPrintControl/2062/adm-token/dopis_adm"));
		// landuse_identifiers prints the identifiers it is given, here application=2062.
		assertTrue(text(report("generatePdfPrintControl/2062/adm-token/landuse_identifiers")).contains("application=2062"));
	}

	@Test
	void printRenderedWithoutStoring() throws Exception {
		assertTrue(text(report("generatePdfPrint/adm-token/1001/2063/dopis_blanc")).contains("Известување за некомплетно барање"));
		// Nothing is stored for application 2063.
		assertEquals(0L, count("SELECT COUNT(*) FROM svarog.vsvarog_files WHERE PARENT_ID = 2063"));
		// a submitted application is printed as it stood a minute after its submission
		assertTrue(text(report("generatePdfPrint/adm-token/1001/2001/landuse_identifiers")).contains("ref=2016-03-15 10:01:00.0"));
	}

	@Test
	void templateFilledWithThePathsValues() throws Exception {
		assertTrue(text(report("generatePdfPrintarchive/adm-token/01.01.2016/31.12.2016/landuse_identifiers"))
				.contains("from=01.01.2016 to=31.12.2016"));
		assertTrue(text(report("generatePdfPrintCalculation/adm-token/555/landuse_identifiers")).contains("object=555"));
		assertTrue(text(report("generatePdfRecalc/adm-token/2016062/landuse_identifiers")).contains("app=2016062"));
		// A template name holding an encoded ../ gets an empty answer.
		assertEquals(0, report("generatePdfRecalc/adm-token/2016062/..%2Flanduse_identifiers").length);
	}

	@Test
	void paymentsAsSpreadsheetAndAsStoredPdf() throws Exception {
		// The payment report is read as an old-format Excel workbook, and all cells of the first
		// sheet are joined into one text.
		try (HSSFWorkbook xls = new HSSFWorkbook(new ByteArrayInputStream(report("generatePdfPrintPayment/adm-token/7201/landuse_identifiers")))) {
			StringBuilder cells = new StringBuilder();
			xls.getSheetAt(0).forEach(row -> row.forEach(cell -> cells.append(cell.toString())));
			assertTrue(cells.toString().contains("job=7201"), cells.toString());
		}
		byte[] solution = report("generatePdfPrintSolutionPayment/adm-token/7201/landuse_identifiers");
		assertTrue(text(solution).contains("job=7201"));
		// The payment solution is stored, so a second request returns the same bytes.
		assertArrayEquals(solution, report("generatePdfPrintSolutionPayment/adm-token/7201/landuse_identifiers"));
	}

	@Test
	void whetherANotificationCanBePrinted() throws Exception {
		assertEquals("ok", TestServer.get("report/checkIfNotificationReportCanBeGenerated/adm-token/2064/dopis_neu").body);
		assertEquals("ok", TestServer.get("report/checkIfNotificationReportCanBeGenerated/adm-token/2064/dopis_adm").body);
		assertEquals("ok", TestServer.get("report/checkIfNotificationReportCanBeGenerated/adm-token/2065/dopis_blanc").body);
		// For application 2065, dopis_neu answers warning while dopis_blanc answers ok, so the
		// result depends on the template as well as the application.
		assertEquals("warning", TestServer.get("report/checkIfNotificationReportCanBeGenerated/adm-token/2065/dopis_neu").body);
	}
}
