/*
 * Exercises the application workflow end to end through TestServer, with farmer-token or adm-token
 * as the session segment of each path. Each test then reads the application's current row straight
 * from the database. Transition answers are parsed with Gson and unwrapped from their "map" and
 * "myArrayList" wrappers. All tests share one server and one database, and each test works on
 * application ids that no other test here touches.
 */
package prinolin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The application workflow: submission with its checks, rule and archive number, amendment, the
 * moves to and from administrative control, and the calculation rule.
 */
class WorkflowTest {

	/** The answer of submitApplication or ammendApplication, as the code serialises it. */
	static JsonObject transition(String path) throws Exception {
		// Posts with no form fields, so the request body is empty.
		return JsonParser.parseString(TestServer.post("application/" + path).body).getAsJsonObject().getAsJsonObject("map");
	}

	static JsonObject result(JsonObject answer) {
		return answer.getAsJsonObject("result").getAsJsonObject("map");
	}

	static Object current(String column, long app) throws Exception {
		// The current version of an object is the row whose DT_DELETE is still in the future;
		// older versions end when a new one is written. The column name is pasted into the SQL,
		// while the id is bound. No current row gives null.
		return TestServer.query("SELECT " + column + " FROM svarog.vapplication WHERE OBJECT_ID = ? AND DT_DELETE > CURRENT_TIMESTAMP", app);
	}

	@Test
	void submittedApplicationsGetTheNextArchiveNumber() throws Exception {
		// Taken before the call so the check after it shows that submission released every
		// connection it opened.
		Object connections = TestServer.openConnections();
		assertEquals(true, result(transition("submitApplication/farmer-token/2030")).get("TransitionStatus").getAsBoolean());
		assertEquals(connections, TestServer.openConnections());
		assertEquals("SUBMITTED", current("STATUS", 2030));
		// The second submission below gets the next sequence number: 0000001 becomes 0000002.
		assertEquals("2016-21-0000001", current("ARCH_NO", 2030));
		assertNotNull(current("SUBMIT_DATE", 2030));
		assertEquals(true, result(transition("submitApplication/farmer-token/2031")).get("TransitionStatus").getAsBoolean());
		assertEquals("2016-21-0000002", current("ARCH_NO", 2031));
		// the farmer has no office, so no archive number can be made
		assertEquals(false, result(transition("submitApplication/farmer-token/22001")).get("TransitionStatus").getAsBoolean());
		// A refused submission leaves the status at VALID.
		assertEquals("VALID", current("STATUS", 22001));
	}

	@Test
	void ruleActionAnsweringNokBlocksTheSubmission() throws Exception {
		JsonObject answer = transition("submitApplication/farmer-token/2032");
		assertEquals(false, result(answer).get("TransitionStatus").getAsBoolean());
		// The rule's executed actions come back next to the result. The first one carries the
		// refusal message and a false status.
		JsonArray actions = answer.getAsJsonObject("actions_executed").getAsJsonArray("myArrayList");
		JsonObject action = actions.get(0).getAsJsonObject().getAsJsonObject("map");
		assertEquals("Нема пријавени парцели", action.get("actionMessage").getAsString());
		assertEquals(false, action.get("actionStatus").getAsBoolean());
		assertEquals("VALID", current("STATUS", 2032));
		// a second action answers a bare NOK
		assertEquals(false, result(transition("submitApplication/farmer-token/22011")).get("TransitionStatus").getAsBoolean());
		assertEquals("VALID", current("STATUS", 22011));
	}

	@Test
	void incompleteApplicationsAreRefused() throws Exception {
		assertEquals("Барањето е празно: нема пријавена мерка ниту документ.",
				result(transition("submitApplication/farmer-token/2033")).get("TransitionMessage").getAsString());
		assertEquals("Недостасува телефонот во основните податоци.",
				result(transition("submitApplication/farmer-token/2035")).get("TransitionMessage").getAsString());
		// a bank account of 11 characters stops the basic-data check before the phone is seen
		assertEquals(false, result(transition("submitApplication/farmer-token/2034")).get("TransitionStatus").getAsBoolean());
		assertEquals("VALID", current("STATUS", 2034));
		// an application without an application type
		assertEquals(false, result(transition("submitApplication/farmer-token/2002")).get("TransitionStatus").getAsBoolean());
	}

	@Test
	void amendingOnce() throws Exception {
		assertEquals(true, result(transition("submitApplication/farmer-token/2040")).get("TransitionStatus").getAsBoolean());
		assertEquals(true, result(transition("ammendApplication/farmer-token/2040")).get("TransitionStatus").getAsBoolean());
		assertEquals("CHANGED", current("STATUS", 2040));
		// The amendment links the new application (LINK_OBJ_ID_1) to the old one (LINK_OBJ_ID_2).
		// H2 returns the id as a Long, hence the casts below.
		Object clone = TestServer.query("SELECT l.LINK_OBJ_ID_1 FROM svarog.vsvarog_link l JOIN svarog.vsvarog_link_type t "
				+ "ON t.OBJECT_ID = l.LINK_TYPE_ID WHERE t.LINK_TYPE = 'LINK NEW APPLICATION WITH OLD ONE' AND l.LINK_OBJ_ID_2 = 2040");
		assertEquals("INPROGRESS", current("STATUS", (Long) clone));
		assertEquals(1006L, current("PARENT_ID", (Long) clone));
		// A second amendment of the same application is refused, and the reason is read from
		// RuleLabel.
		assertEquals("Барањето е веќе изменето.",
				result(transition("ammendApplication/farmer-token/2040")).get("RuleLabel").getAsString());
		// the clone carries the claim with its links and the basic-data form, and is submitted
		assertEquals(10L, LandClaimsTest.value(LandClaimsTest.rows("adm-token", 1006, (Long) clone).get(3108L), "LNK3_DCL"));
		assertEquals("070123456", FormsTest.forms("farmer-token/" + clone + "/1/mk.BasicDataFarmerDoc/1/N").get(0)
				.get("mk.ff.basicDataFarmer.phone").getAsString());
		assertEquals(true, result(transition("submitApplication/farmer-token/" + clone)).get("TransitionStatus").getAsBoolean());
	}

	@Test
	void movingToAdministrativeControl() throws Exception {
		// This move is a POST that answers plain text, not JSON. The move back to correction below
		// is a GET.
		assertEquals("Барањето е преместено во административна контрола.",
				TestServer.post("application/moveAppToAdmControl/adm-token/2050").body);
		assertEquals("ADM_CTRL", current("STATUS", 2050));
		// Without an archive number the move is refused and the status stays SUBMITTED.
		assertEquals("Барањето нема архивски број.", TestServer.post("application/moveAppToAdmControl/adm-token/2051").body);
		assertEquals("SUBMITTED", current("STATUS", 2051));
	}

	@Test
	void movingBackToCorrection() throws Exception {
		assertEquals("Барањето е вратено за корекција на пријавата.",
				TestServer.get("application/moveAppToCorrDcl/adm-token/2053").body);
		assertEquals("CORR_DCL", current("STATUS", 2053));
		assertEquals("Барањето не е во административна контрола.",
				TestServer.get("application/moveAppToCorrDcl/adm-token/2052").body);
		assertEquals("VALID", current("STATUS", 2052));
	}

	@Test
	void calculationRuleOnTheApplicationOfTheAppId() throws Exception {
		// A successful calculation answers "ok". A failing action gives status 401, and an unknown
		// id gives a plain-text message.
		assertEquals("ok", TestServer.get("batch/customCalc/adm-token/2016030").body);
		// the calculation's action fails for this application
		assertEquals(401, TestServer.get("batch/customCalc/adm-token/2016039").status);
		assertEquals("application not found.", TestServer.get("batch/customCalc/adm-token/999").body);
	}
}
