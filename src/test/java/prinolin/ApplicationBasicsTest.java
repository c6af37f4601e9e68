/*
 * Checks the read-only endpoints of /application and /batch against imported fixtures by comparing
 * exact HTML fragments or JSON fields, along with saving batch jobs and refusing an unknown
 * session token. Each test stands alone, except that jobTypesAndSavingJobs reads its result back
 * through BatchTest.tasks.
 */
package prinolin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import prinolin.TestServer.Answer;

/**
 * The reading jobs of /application and /batch on imported data, and the unknown session.
 */
class ApplicationBasicsTest {

	@Test
	void appTypesOfTheYearValidNow() throws Exception {
		Answer a = TestServer.get("application/getAppTypes/farmer-token/2016");
		assertEquals(200, a.status);
		assertEquals("<option value=1101>Единствено барање 2016</option>\n", a.body);
		// A year with no application types gets an empty body rather than an error.
		assertEquals("", TestServer.get("application/getAppTypes/farmer-token/2015").body);
	}

	@Test
	void measuresOfTheCategoryInOrder() throws Exception {
		String body = TestServer.get("application/getMeasuresByMeasureType/farmer-token/1101/1/2001/1001").body;
		// The indexOf comparison asserts order: 1.5 must come before 1.1, so the measures are not
		// listed in plain label order.
		assertTrue(body.indexOf("id=1202>1.5 Овоштарници") < body.indexOf("id=1201>1.1 Поледелски"), body);
		// Measure 1203 belongs to another category and must not appear in the list.
		assertTrue(!body.contains("1203"), body);
	}

	@Test
	void historyOfApplicationAndMeasure() throws Exception {
		// The times are not zero-padded ("10:0:0"), and the match is exact, so any change to date
		// formatting breaks this assertion.
		assertEquals("<tr><td>Во подготовка</td><td>1.3.2016 10:0:0</td><td>P.Petrovski</td></tr>"
				+ "<tr><td>Поднесено</td><td>15.3.2016 10:0:0</td><td>P.Petrovski</td></tr>",
				TestServer.get("application/getHistoryOfApplication/farmer-token/2001/").body);
		assertEquals("<tr><td>Во обработка</td><td>1.5.2016 9:0:0</td><td>A.Aneva</td><td>Проверка на парцелите</td></tr>"
				+ "<tr><td>Одобрено</td><td>10.5.2016 9:0:0</td><td>A.Aneva</td><td></td></tr>",
				TestServer.get("application/getHistoryOfMeasure/adm-token/2001/1301/").body);
	}

	@Test
	void orgUnitAndSubMeasures() throws Exception {
		assertEquals("Регионална единица Битола", TestServer.get("application/getOrgUnit/farmer-token/1001").body);
		assertEquals("<option value=1301>ПОД-МЕРКА 1.1</option>\n<option value=1302>ПОД-МЕРКА 1.1A</option>\n",
				TestServer.get("application/getSubMeasure/adm-token/1201").body);
	}

	@Test
	void jobTypesAndSavingJobs() throws Exception {
		assertEquals("<option value=7101><b>Исплата</b></option>\n<option value=7102><b>Пресметка</b></option>\n",
				TestServer.get("batch/getJobType/adm-token").body);
		// A first savejob with id 0 creates the job and answers its new id; the second call, with
		// flag 1 and that id, must update the same job and answer the same id.
		String id = TestServer.get("batch/savejob/adm-token/0/0/0/Isplata/p1/150/n1").body;
		assertEquals(id, TestServer.get("batch/savejob/adm-token/1/" + id + "/0/Isplata2/p2/150/n2").body);
		// The answer is not checked here; the effect is read through task 7601 of job 7201, where
		// NOTE changes while PARAMS keeps "p=1", so only the posted field is written.
		TestServer.post("batch/savejobbatch/adm-token", "id", "7601", "NOTE", "changed");
		com.google.gson.JsonObject task = BatchTest.tasks(7201).get(0);
		assertEquals("changed", task.get("NOTE").getAsString());
		assertEquals("p=1", task.get("PARAMS").getAsString());
	}

	@Test
	void unknownSessionIsRefused() throws Exception {
		Answer a = TestServer.get("application/getAppTypes/no-such-token/2016");
		assertEquals(401, a.status);
		assertEquals("Сесијата не е важечка.", a.body);
		// Grid configurations and the move endpoints refuse the unknown token in the same way as
		// the plain reads.
		assertEquals(401, TestServer.get("application/getJqGridConfigAdmComplete/no-such-token/1203/1001/2011/ADM/ac/pg/Y/2/300").status);
		assertEquals("Сесијата не е важечка.", TestServer.post("application/moveAppToAdmControl/no-such-token/2050").body);
		assertEquals("Сесијата не е важечка.", TestServer.get("application/moveAppToCorrDcl/no-such-token/2053").body);
	}
}
