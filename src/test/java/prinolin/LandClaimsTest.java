/*
 * Checks the crop-measure claims of land uses. rows reads getMeasureDataByAppId for measure 1201
 * into a map keyed by land-use id, value reads an optional numeric column, and column cuts one
 * column's definition out of a grid configuration. Declarations (DCL) are saved as the farmer and
 * administrative values (ADM) as adm-token, and each save is read back through rows, so writing
 * and reading are checked together.
 */
package prinolin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The crop measures: land uses joined with the application's claims, the grid, and declaring.
 */
class LandClaimsTest {

	/** The rows of getMeasureDataByAppId by land-use id. */
	static Map<Long, JsonObject> rows(String session, long farmer, long app) throws Exception {
		// A HashMap is enough here because no test checks row order, only values found by id.
		Map<Long, JsonObject> rows = new HashMap<Long, JsonObject>();
		// Measure 1201 and the final 1 are fixed, so only the session, farmer and application
		// vary.
		String body = TestServer.get("application/getMeasureDataByAppId/" + session + "/" + farmer + "/1201/" + app + "/1").body;
		for (JsonElement r : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("rows"))
			rows.put(r.getAsJsonObject().get("id").getAsLong(), r.getAsJsonObject());
		return rows;
	}

	static Long value(JsonObject row, String key) {
		// A missing key gives null, which is how assertNull recognises a land use without a claim.
		return row.has(key) ? row.get(key).getAsLong() : null;
	}

	@Test
	void landUsesOfTheMeasureWithTheirClaims() throws Exception {
		Map<Long, JsonObject> rows = rows("adm-token", 1001, 2003);
		assertEquals(3, rows.size(), rows.toString());
		assertEquals("BT-101", rows.get(3101L).get("TBL0_NATIONAL_CODE").getAsString());
		assertEquals(80L, value(rows.get(3101L), "LNK3_DCL"));
		assertEquals(70L, value(rows.get(3101L), "LNK3_ADM"));
		assertEquals(50L, value(rows.get(3102L), "LNK3_DCL"));
		assertNull(value(rows.get(3103L), "LNK3_DCL"));
	}

	@Test
	void sumsPerCulture() throws Exception {
		// Sums per culture: wheat has 250 declared and 70 administrative; barley has 50 declared
		// and no administrative value, which shows as 0.
		assertEquals("<tr><td>Пченица</td><td>250</td><td>70</td></tr><tr><td>Јачмен</td><td>50</td><td>0</td></tr>",
				TestServer.get("application/getSumMeasureDataCultureByAppId/adm-token/1001/1201/2003").body);
	}

	static String column(String grid, String name) {
		// Takes the text from the last "{" before the last "editable" that precedes the column's
		// name; for {"editable": true, "name": "DCL" this returns {"editable": true, . It works
		// only when editable comes before name in a column.
		int at = grid.indexOf("\"name\": \"" + name + "\"");
		return grid.substring(grid.lastIndexOf('{', grid.lastIndexOf("\"editable\"", at)), at);
	}

	@Test
	void gridEditsDeclarationsOrAdministrativeValues() throws Exception {
		String valid = TestServer.get("application/getJqGridConfig/farmer-token/1201/1001/2002/SUPPORT_TYPE/p1/Y/300").body;
		assertTrue(column(valid, "DCL").contains("\"editable\": true"), valid);
		assertTrue(column(valid, "ADM").contains("\"editable\": false"), valid);
		// The farmer's grid groups its rows by land-use description.
		assertTrue(valid.contains("\"groupingView\": {\"groupField\" : [\"LAND_USE_DESCRIPTION\"]"), valid);
		String adm = TestServer.get("application/getJqGridConfig/adm-token/1201/1001/2003/SUPPORT_TYPE/p1/Y/300").body;
		assertTrue(column(adm, "DCL").contains("\"editable\": false"), adm);
		assertTrue(column(adm, "ADM").contains("\"editable\": true"), adm);
		String submitted = TestServer.get("application/getJqGridConfig/farmer-token/1201/1001/2001/SUPPORT_TYPE/p1/Y/300").body;
		// Application 2001 is already submitted, so its grid turns cell editing off completely.
		assertTrue(submitted.contains("\"cellEdit\": false"), submitted);
	}

	@Test
	void declaringCreatesThenUpdatesOneClaim() throws Exception {
		assertEquals("ok", TestServer.post("application/saveObject/farmer-token/2002/1201", "id", "3101", "DCL", "60").body);
		assertEquals("ok", TestServer.post("application/saveObject/farmer-token/2002/1201", "id", "3101", "DCL", "70").body);
		// 170 exceeds the parcel's area of 100, so the save is refused and the stored value stays
		// 70.
		assertEquals("Пријавената површина 170 е поголема од површината на парцелата 100.",
				TestServer.post("application/saveObject/farmer-token/2002/1201", "id", "3101", "DCL", "170").body);
		Map<Long, JsonObject> rows = rows("farmer-token", 1001, 2002);
		// Two successful saves to the same land use still give three rows, so the second save
		// updated the first claim instead of adding one.
		assertEquals(3, rows.size(), rows.toString());
		assertEquals(70L, value(rows.get(3101L), "LNK3_DCL"));
	}

	@Test
	void administrativeValueIsCheckedAgainstTheDeclaration() throws Exception {
		// ADM 40 exceeds the declared 30, so the save is refused.
		assertEquals("Административно одобрената површина е поголема од декларираната",
				TestServer.post("application/saveObject/adm-token/2004/1201", "id", "3105", "ADM", "40").body);
		// With ADM 20, which is within the declaration, and an extra ADM_1 field, the save
		// succeeds.
		assertEquals("ok", TestServer.post("application/saveObject/adm-token/2004/1201", "id", "3105", "ADM", "20", "ADM_1", "0").body);
		JsonObject row = rows("adm-token", 1002, 2004).get(3105L);
		assertEquals(30L, value(row, "LNK3_DCL"));
		assertEquals(20L, value(row, "LNK3_ADM"));
	}

	@Test
	void savingAllCopiesTheDeclaredAreas() throws Exception {
		assertEquals("ok", TestServer.post("application/saveObjectAll/farmer-token/2005/1201").body);
		// Saving all copies the declared area of land use 3105 into ADM, giving 25.
		assertEquals(25L, value(rows("farmer-token", 1002, 2005).get(3105L), "LNK3_ADM"));
		// Application 20001 declares 50 on a parcel of 40, so saving all is refused with the area
		// message.
		assertEquals("Пријавената површина 50 е поголема од површината на парцелата 40.",
				TestServer.post("application/saveObjectAll/farmer-token/20001/1207").body);
	}
}
