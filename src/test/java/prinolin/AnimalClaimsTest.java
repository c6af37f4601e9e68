/*
 * Drives the animal-claim endpoints through TestServer and checks the results against fixture ids.
 * declared reads an application's measure rows into a map from animal id to declaration, and adm
 * reads the ADM value of a claim straight from the database. The saving tests read their result
 * back through declared, so saving and reading are checked together. The control tests call
 * getSupportTypeStatus first and only then inspect each claim with adm, so the checked values are
 * those the control wrote.
 */
package prinolin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The animal measures: the farmer's animals of the measure with the application's claims, saving
 * declarations and the automatic administrative control.
 */
class AnimalClaimsTest {

	/** The declaration of each animal row, by animal id (null without a claim). */
	static Map<Long, Long> declared(long measure, long app) throws Exception {
		// A LinkedHashMap keeps the server's row order, so the key-list assertions in
		// animalsOfTheMeasureKeptByAgeAndSex check order as well as membership.
		Map<Long, Long> rows = new LinkedHashMap<Long, Long>();
		String body = TestServer.get("application/getAnimalMeasureDataByAppId/farmer-token/1003/" + measure + "/" + app).body;
		for (JsonElement r : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("rows")) {
			JsonObject row = r.getAsJsonObject();
			// A row without LNK3_DCL is stored with a null value, so get returns null both for an
			// undeclared animal and for an animal not in the result; only containsKey tells the
			// two apart.
			rows.put(row.get("id").getAsLong(), row.has("LNK3_DCL") ? row.get("LNK3_DCL").getAsLong() : null);
		}
		return rows;
	}

	static Object adm(long claim) throws Exception {
		// The DT_DELETE condition limits the read to rows whose deletion time still lies in the
		// future, so the current version of the claim is returned.
		return TestServer.query("SELECT ADM FROM svarog.vsupport_claim WHERE OBJECT_ID = ? AND DT_DELETE > CURRENT_TIMESTAMP", claim);
	}

	@Test
	void animalsOfTheMeasureKeptByAgeAndSex() throws Exception {
		Map<Long, Long> all = declared(1203, 2009);
		assertEquals(List.of(3401L, 3402L, 3403L, 3404L, 3407L), List.copyOf(all.keySet()));
		assertEquals(1L, all.get(3401L));
		// The narrower measures 1204 and 1205 return subsets of the five animals of 1203, in the
		// same order.
		assertEquals(List.of(3401L, 3403L, 3407L), List.copyOf(declared(1204, 2009).keySet()));
		assertEquals(List.of(3403L, 3407L), List.copyOf(declared(1205, 2009).keySet()));
	}

	@Test
	void animalGrid() throws Exception {
		String grid = TestServer.get("application/getJqGridConfigAnimal/farmer-token/1203/1003/2006/1/ag/pg/Y/300").body;
		assertTrue(grid.contains("\"cellurl\": \"/triglav_rest/application/saveObjectAnimal/farmer-token/2006/1203\""), grid);
		assertTrue(grid.contains("\"name\": \"EAR_TAG_NUMBER\"") && grid.contains("\"name\": \"DCL\""), grid);
	}

	@Test
	void declaringCreatesThenUpdatesTheClaim() throws Exception {
		assertEquals("ok", TestServer.post("application/saveObjectAnimal/farmer-token/2006/1203", "id", "3401", "DCL", "1").body);
		assertEquals(1L, declared(1203, 2006).get(3401L));
		// Saving 0 for the same animal must change the existing claim; reading back 0L rather than
		// null shows that a claim still exists with value zero.
		assertEquals("ok", TestServer.post("application/saveObjectAnimal/farmer-token/2006/1203", "id", "3401", "DCL", "0").body);
		assertEquals(0L, declared(1203, 2006).get(3401L));
	}

	@Test
	void additionalMeasureNeedsTheBasicDeclaration() throws Exception {
		assertEquals("Животното не е пријавено во мерката 2.1.",
				TestServer.post("application/saveObjectAnimal/farmer-token/2006/1204", "id", "3403", "DCL", "1").body);
		// The refused save leaves no claim behind, so the row's declaration stays null.
		assertEquals(null, declared(1204, 2006).get(3403L));
	}

	@Test
	void twoClaimsForOneAnimalAreRefused() throws Exception {
		TestServer.Answer a = TestServer.post("application/saveObjectAnimal/farmer-token/21001/1203", "id", "3401", "DCL", "0");
		// The same farmer-token succeeds in the other tests, so this 401 comes from the duplicate
		// claims of application 21001 and not from the session.
		assertEquals(401, a.status);
		assertEquals("Multiple values for one animal combination found", a.body);
	}

	@Test
	void declaringAllAnimals() throws Exception {
		assertEquals("ok", TestServer.post("application/saveObjectAnimalAll/farmer-token/2007/1203").body);
		// values() follows row order, so all five animals of measure 1203 must now be declared
		// with 1.
		assertEquals(List.of(1L, 1L, 1L, 1L, 1L), List.copyOf(declared(1203, 2007).values()));
	}

	@Test
	void automaticControlOfAllClaims() throws Exception {
		// A last segment of 0 runs the control over every measure of application 2008, while
		// automaticControlOfOneMeasure passes measure 1203 in that place.
		assertEquals("ok;Автоматската административна контрола на животните е завршена.",
				TestServer.get("AdmControl/getSupportTypeStatus/adm-token/2008/0").body);
		assertEquals(1L, adm(3601)); // the farmer's own animal
		assertEquals(1L, adm(3602)); // its ear tag replaced by one of the farmer's animals
		assertEquals(0L, adm(3603)); // another farmer's animal
		assertEquals(0L, adm(3604)); // not declared
		assertEquals("ok;Автоматската административна контрола на животните е завршена.",
				TestServer.get("AdmControl/getSupportTypeStatus/adm-token/23101/0").body);
		assertEquals(0L, adm(23102)); // another farmer's animal, and a replacement form without the old tag
	}

	@Test
	void automaticControlOfOneMeasure() throws Exception {
		// After this err answer, claim 3605 still reads ADM 1.
		assertEquals("err;Нема пријавени животни за контрола.",
				TestServer.get("AdmControl/getSupportTypeStatus/adm-token/2009/1203").body);
		assertEquals(1L, adm(3605));
	}
}
