/*
 * Exercises batch jobs end to end: instantiateJob and generateTasks make a job's tasks, the
 * executor endpoints start, poll, stop and shut down the task runner, and jqGrid/getJqGridConfig
 * builds grid configurations for named object types. The tasks helpers read one page of a job's
 * tasks as JSON rows and are also used by ApplicationBasicsTest. executorRunsTheOpenTasks depends
 * on call order: tasks must exist before polling, and awaitDone blocks until the first task
 * reports DONE.
 */
package prinolin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Batch jobs: a job's tasks, made for each object of the job's object type and run by the
 * executor; and the generic object grid.
 */
class BatchTest {

	static List<JsonObject> tasks(long job) throws Exception {
		// The default page holds 10 rows, just enough for the ten tasks that exist after
		// generateTasks in instantiatingAJobMakesItsTasks.
		return tasks(job, 1, 10);
	}

	static List<JsonObject> tasks(long job, int page, int rows_per_page) throws Exception {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		// The parsed answer must be an object with a rows array; each element becomes one task
		// row.
		for (JsonElement r : JsonParser.parseString(TestServer.get("batch/getJobTask/adm-token/76/" + job + "/" + page + "/" + rows_per_page).body)
				.getAsJsonObject().getAsJsonArray("rows"))
			rows.add(r.getAsJsonObject());
		return rows;
	}

	@Test
	void instantiatingAJobMakesItsTasks() throws Exception {
		assertEquals("ok", TestServer.post("batch/instantiateJob/adm-token/7202").body);
		List<JsonObject> first = tasks(7202);
		// Job 7202 yields five tasks, one for each parcel.
		assertEquals(5, first.size()); // one per parcel
		assertEquals("Пресметка на исплата", first.get(0).get("TASK_TYPE").getAsString());
		assertEquals("ok", TestServer.post("batch/instantiateJob/adm-token/7202").body);
		List<JsonObject> again = tasks(7202);
		assertEquals(5, again.size());
		// Instantiating again replaces the tasks: the count stays five, and none of the new ids
		// appears among the first ones.
		assertTrue(again.stream().noneMatch(t -> first.stream().anyMatch(f -> f.get("id").equals(t.get("id")))));
		assertEquals("ok", TestServer.post("batch/generateTasks/adm-token/7202").body);
		// generateTasks adds to the existing tasks instead of replacing them: 5 + 5 = 10.
		assertEquals(10, tasks(7202).size());
		// a later page names the task types too
		assertEquals("Пресметка на исплата", tasks(7202, 2, 2).get(0).get("TASK_TYPE").getAsString());
		// the readers are released
		Object sessions = TestServer.openConnections();
		// Comparing openConnections before and after these two calls checks that neither call
		// leaves a database connection open.
		TestServer.post("batch/instantiateJob/adm-token/7202");
		TestServer.post("batch/generateTasks/adm-token/7202");
		assertEquals(sessions, TestServer.openConnections());
		// a job without an object type is refused
		assertEquals(401, TestServer.post("batch/instantiateJob/adm-token/7204").status);
	}

	@Test
	void executorRunsTheOpenTasks() throws Exception {
		assertEquals("ok", TestServer.post("batch/instantiateJob/adm-token/7203").body);
		assertEquals("OPEN", tasks(7203).get(0).get("STATUS").getAsString());
		assertEquals("ok", TestServer.get("batch/startupBatchExecutor/adm-token").body);
		assertEquals("ok", TestServer.get("batch/pollTasks/adm-token").body);
		awaitDone(7203);
		assertEquals("ok", TestServer.get("batch/stopPoll/adm-token").body);
		// polling again once the polling has ended
		Stribog.pollThread.join(30000);
		TestServer.post("batch/instantiateJob/adm-token/7203");
		assertEquals("ok", TestServer.get("batch/pollTasks/adm-token").body);
		awaitDone(7203);
		// starting the executor again after a shutdown
		assertEquals("ok", TestServer.post("batch/shutdownBatchExecutor/adm-token").body);
		assertEquals("ok", TestServer.get("batch/startupBatchExecutor/adm-token").body);
		TestServer.post("batch/instantiateJob/adm-token/7203");
		assertEquals("ok", TestServer.get("batch/pollTasks/adm-token").body);
		awaitDone(7203);
		assertEquals("ok", TestServer.get("batch/stopPoll/adm-token").body);
		assertEquals("ok", TestServer.post("batch/shutdownBatchExecutor/adm-token").body);
	}

	static void awaitDone(long job) throws Exception {
		// Checks up to 100 times, 100 ms apart (about 10 seconds), then lets the assertion below
		// fail with the last status seen.
		for (int i = 0; i < 100 && !tasks(job).get(0).get("STATUS").getAsString().equals("DONE"); i++)
			Thread.sleep(100);
		assertEquals("DONE", tasks(job).get(0).get("STATUS").getAsString());
	}

	@Test
	void gridOfANamedType() throws Exception {
		// The configuration for land-use plan 1001 must carry both the parcel columns and the
		// land-use columns.
		String parcels = TestServer.get("jqGrid/getJqGridConfig/adm-token/1001/CAD_PARCEL/cp/pg/Y/1001/MASTER/N/Y/300/"
				+ "getObjectsByParentId/LAND_USE_PLAN/LINK_LANDUSE_CAD").body;
		assertTrue(parcels.contains("\"caption\": \"Катастарски парцели\"") && parcels.contains("\"name\": \"NATIONAL_CODE\""), parcels);
		assertTrue(parcels.contains("\"caption\": \"Користење на земјиштето\"") && parcels.contains("\"name\": \"CROP_CODE\""), parcels);
		String farmers = TestServer.get("jqGrid/getJqGridConfig/adm-token/1001/FARMER/f/pg/Y/0/MASTER/N/HOLDING/300/"
				+ "getObjectsByParentId/null/null").body;
		assertTrue(farmers.contains("\"caption\": \"Животни\"") && farmers.contains("\"name\": \"EAR_TAG_NUMBER\""), farmers);
		assertTrue(TestServer.get("jqGrid/getJqGridConfig/adm-token/0/SVAROG_JOB_TASK/t/pg/N/7202/DETAIL/N/N/300/"
				+ "getObjectsByParentId/null/null").body.contains("\"name\": \"TASK_TYPE\""));
		// An unknown object type ends in status 500 rather than an empty grid.
		assertEquals(500, TestServer.get("jqGrid/getJqGridConfig/adm-token/0/NO_SUCH_TYPE/x/pg/Y/0/MASTER/N/N/300/x/null/null").status);
		// a detail grid with no parent still gets the expand-all button
		assertTrue(TestServer.get("jqGrid/getJqGridConfig/adm-token/1001/CAD_PARCEL/cp/pg/N/0/DETAIL/N/Y/300/"
				+ "getObjectsByParentId/LAND_USE_PLAN/LINK_LANDUSE_CAD").body.contains("jQuery('#cp').jqGrid('navButtonAdd'"));
	}

	@Test
	void gridOutsideTheMacedonianLocale() throws Exception {
		// The property is set only for the calls inside try and cleared in finally, so later tests
		// run in the default locale even when an assertion here fails.
		System.setProperty("svarog.sys.defaultLocale", "en_US");
		try {
			String tasks = TestServer.get("jqGrid/getJqGridConfig/adm-token/0/SVAROG_JOB_TASK/t/pg/N/7202/DETAIL/N/N/300/"
					+ "getObjectsByParentId/null/null").body;
			assertTrue(tasks.contains("\"beforeEditCell\": function") && tasks.contains("\"afterSaveCell\": function"), tasks);
			String parcels = TestServer.get("jqGrid/getJqGridConfig/adm-token/1001/CAD_PARCEL/cp/pg/Y/1001/MASTER/N/Y/300/"
					+ "getObjectsByParentId/LAND_USE_PLAN/LINK_LANDUSE_CAD").body;
			assertTrue(parcels.contains("\"subGridRowExpanded\": function") && parcels.contains("$(\"#cp_\" +row_id+ \"_t\").jqGrid({"), parcels);
			// Outside the default locale, the animal grid still groups its rows by ANIMAL_TYPE.
			assertTrue(TestServer.get("jqGrid/getJqGridConfig/adm-token/1001/ANIMAL/a/pg/Y/1001/MASTER/N/N/300/"
					+ "getObjectsByParentId/null/null").body.contains("\"groupingView\": {\"groupField\" : [\"ANIMAL_TYPE\"]"));
		} finally {
			System.clearProperty("svarog.sys.defaultLocale");
		}
	}
}
