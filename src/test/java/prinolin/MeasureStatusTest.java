/*
 * Moves the status of payment measures through AdmControl/saveMeasureStatus, reads it back through
 * getSupportTypeStatus, and checks which moves are refused and what a refusal leaves behind. move
 * and status fill in the fixed path segments, so each test only names the application, measure and
 * status. status asks for the plain status text, while statusRowsAsGridJson passes N in the third
 * flag and gets grid JSON.
 */
package prinolin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Administrative control of the payment measures 1311 (base) and 1312 (its sub-measure) of support
 * type 1207, on the land claims of farmer 1004's applications.
 */
class MeasureStatusTest {
	/**
	 * The answer to every successful move.
	 */
	static final String MOVED = "Преместувањето е успешно.";

	static String move(long app, long paymentMeasure, String status) throws Exception {
		// Support type 1207 is fixed; the leading 0/0 and the trailing note are the same for every
		// move.
		return TestServer.get("AdmControl/saveMeasureStatus/adm-token/0/0/" + app + "/" + paymentMeasure + "/1207/" + status + "/note").body;
	}

	static String status(long app) throws Exception {
		return TestServer.get("AdmControl/getSupportTypeStatus/adm-token/" + app + "/1207/Y/1/10/N").body;
	}

	@Test
	void inProcessCreatesThenUpdatesTheStatus() throws Exception {
		assertEquals(MOVED, move(2023, 1311, "IN_PROCESS"));
		assertEquals(MOVED, move(2023, 1311, "IN_PROCESS"));
		assertEquals("IN_PROCESS", status(2023));
		assertEquals(1L, TestServer.query("SELECT COUNT(DISTINCT OBJECT_ID) FROM svarog.vsupport_type_status WHERE PARENT_ID = 2023"));
		// One distinct OBJECT_ID with two rows shows that the second move writes a new version of
		// the same status object rather than a second object.
		assertEquals(2L, TestServer.query("SELECT COUNT(*) FROM svarog.vsupport_type_status WHERE PARENT_ID = 2023"));
	}

	@Test
	void approvedWhenEveryCheckHolds() throws Exception {
		assertEquals(MOVED, move(2020, 1311, "APPROVED"));
		assertEquals("APPROVED", status(2020));
	}

	@Test
	void approvedIsRefusedWhenAdmDiffersFromDcl() throws Exception {
		assertEquals("Декларираната вредност и Вреднста од административна контрола не се совпаѓаат", move(2021, 1311, "APPROVED"));
		// A refused move leaves no status, so the read answers an empty string.
		assertEquals("", status(2021));
	}

	@Test
	void approvedIsRefusedWhenAFormDateHasNoFirstCheck() throws Exception {
		// The application, measure and support type are named directly here instead of through
		// move.
		assertEquals("Декларираната вредност и Вреднoста од административна контрола не се совпаѓаат",
				TestServer.get("AdmControl/saveMeasureStatus/adm-token/0/0/23005/23002/23001/APPROVED/note").body);
	}

	@Test
	void unknownSessionIsRefused() throws Exception {
		assertEquals(401, TestServer.get("AdmControl/saveMeasureStatus/no-token/0/0/2023/1311/1207/IN_PROCESS/note").status);
	}

	@Test
	void subMeasureNeedsTheBaseMeasureApproved() throws Exception {
		assertEquals("Преместувањето неможе да се направи, бидејќи основната мерка не е АДМ.ОДОБРЕНА.", move(2022, 1312, "APPROVED"));
		// The refused sub-measure keeps no status of its own.
		assertEquals("", TestServer.get("AdmControl/getSupportTypeStatus/adm-token/2022/1312/Y/1/10/Y").body);
	}

	@Test
	void statusNotSavedHereIsRefused() throws Exception {
		// AUTHORIZED cannot be set by this type of user, and the refusal leaves no status behind.
		assertEquals("Преместувањето неможе да се направи со овој тип на корисник.", move(2022, 1311, "AUTHORIZED"));
		assertEquals("", status(2022));
	}

	@Test
	void statusRowsAsGridJson() throws Exception {
		JsonObject grid = JsonParser.parseString(
				TestServer.get("AdmControl/getSupportTypeStatus/adm-token/2024/1207/N/1/10/N").body).getAsJsonObject();
		// Application 2024 has one status record; page 2, and an application without a status,
		// both answer the literal text "null".
		assertEquals(1, grid.get("records").getAsInt());
		assertEquals("APPROVED", grid.getAsJsonArray("rows").get(0).getAsJsonObject().get("STATUS").getAsString());
		assertEquals("null", TestServer.get("AdmControl/getSupportTypeStatus/adm-token/2024/1207/N/2/10/N").body);
		assertEquals("null", TestServer.get("AdmControl/getSupportTypeStatus/adm-token/2021/1207/N/1/10/N").body);
	}

	@Test
	void gridsLockAdmColumnsPastInProcess() throws Exception {
		String approved = TestServer.get("application/getJqGridConfig/adm-token/1207/1004/2024/SUPPORT_TYPE/p/Y/300").body;
		// Application 2024 is APPROVED, so the ADM column of its land grid is not editable.
		assertTrue(LandClaimsTest.column(approved, "ADM").contains("\"editable\": false"), approved);
		String animals = TestServer.get("application/getJqGridConfigAnimal/adm-token/1203/1003/2009/ADM/ag/pg/Y/300").body;
		// (?s) lets .* cross line breaks, and [^}]* keeps the readonly match inside the ADM
		// column's own object.
		assertTrue(animals.matches("(?s).*\"name\": \"ADM\",[^}]*\"readonly\": true.*"), animals);
	}
}
