/*
 * Saves and reads application forms through the saveObjectForm endpoints and reads them back as
 * grid rows through getFormData. forms turns the rows array of a getFormData answer into a list,
 * and saveForm posts field values as the farmer. Most tests pair a save with a read, so a refused
 * save is shown to leave no row. The last tests check that form grid configurations list their
 * columns in the expected order, each once, and that building them releases their database
 * connections.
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

import prinolin.TestServer.Answer;

/**
 * Forms and documents: saving forms with their checks, the bank-account check, reading them as
 * grid rows, and the form grids.
 */
class FormsTest {

	/**
	 * The path starts with the session token, so callers choose between farmer and administrative
	 * reads.
	 */
	static List<JsonObject> forms(String path) throws Exception {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonElement r : JsonParser.parseString(TestServer.get("application/getFormData/" + path).body)
				.getAsJsonObject().getAsJsonArray("rows"))
			rows.add(r.getAsJsonObject());
		return rows;
	}

	static Answer saveForm(String path, String... values) throws Exception {
		// The values are passed on as given; callers list them as field name, value pairs.
		return TestServer.post("application/saveObjectForm/farmer-token/" + path, values);
	}

	@Test
	void newFormThenTheSameFormAgain() throws Exception {
		assertEquals("ok", saveForm("2010/1203/mk.d2.15_2016", "mk.ff2016.FattenersNumber_1", "5",
				"mk.ff2016.PlaceWithPopulation", "Битола", "mk.ff2016.ListWithSlaughterHouses_2.15", "3").body);
		JsonObject form = forms("farmer-token/2010/1203/mk.d2.15_2016/1").get(0);
		assertEquals(5, form.get("mk.ff2016.FattenersNumber_1").getAsInt());
		assertEquals("Битола", form.get("mk.ff2016.PlaceWithPopulation").getAsString());
		// Sending back the PKID and id of the row just read makes this save an update; the read
		// below must find one row with the same id and the new count 7.
		assertEquals("ok", saveForm("2010/1203/mk.d2.15_2016", "PKID", form.get("PKID").getAsString(), "id",
				form.get("id").getAsString(), "mk.ff2016.FattenersNumber_1", "7", "mk.ff2016.PlaceWithPopulation", "Битола",
				"mk.ff2016.ListWithSlaughterHouses_2.15", "3").body);
		List<JsonObject> again = forms("farmer-token/2010/1203/mk.d2.15_2016/1");
		assertEquals(1, again.size());
		assertEquals(form.get("id"), again.get(0).get("id"));
		assertEquals(7, again.get(0).get("mk.ff2016.FattenersNumber_1").getAsInt());
	}

	@Test
	void checkedBooleanField() throws Exception {
		assertEquals("ok", saveForm("2012/1203/mk.d1.22_2016", "mk.ff2016.OrganicProduction", "true").body);
		assertEquals(true, forms("farmer-token/2012/1203/mk.d1.22_2016/1").get(0).get("mk.ff2016.OrganicProduction").getAsBoolean());
	}

	@Test
	void formOfAnotherApplicationIsNotFound() throws Exception {
		// Form 6511 is not a form of application 2012, so the save gets 404 even though the
		// session is valid.
		Answer a = saveForm("2012/1203/mk.d2.15_2016", "PKID", "1", "id", "6511", "mk.ff2016.FattenersNumber_1", "7");
		assertEquals(404, a.status);
		assertEquals("Form not found", a.body);
	}

	@Test
	void rejectedValuesAreNotSaved() throws Exception {
		// A slaughterhouse value of 0 is refused as not chosen from the list.
		assertEquals("Изберете вредност од листата.", saveForm("2012/1203/mk.d2.15_2016", "mk.ff2016.FattenersNumber_1", "7",
				"mk.ff2016.PlaceWithPopulation", "Битола", "mk.ff2016.ListWithSlaughterHouses_2.15", "0").body);
		// The administrative value 8 in the _1ST field exceeds the declared 5, so the save is
		// refused.
		assertEquals("Административно одобрената вредност е поголема од декларираната", saveForm("2012/1203/mk.d2.15_2016",
				"mk.ff2016.FattenersNumber_1", "5", "mk.ff2016.FattenersNumber_1_1ST", "8").body);
		// Neither refused save left a form behind.
		assertEquals(0, forms("farmer-token/2012/1203/mk.d2.15_2016/1").size());
		// crop 777 is on none of the farmer's land-use plans, crop 111 is
		saveForm("2012/1206/mk.d1.16_2016", "mk.ff2016.CropDescr", "mk.ff2016.AmountForCrop777,");
		assertEquals(0, forms("farmer-token/2012/1206/mk.d1.16_2016/1").size());
		// Only the crop code in the value differs from the call above, so the saved form follows
		// from that crop being on a land-use plan.
		saveForm("2012/1206/mk.d1.16_2016", "mk.ff2016.CropDescr", "mk.ff2016.AmountForCrop111,");
		assertEquals(1, forms("farmer-token/2012/1206/mk.d1.16_2016/1").size());
	}

	@Test
	void placeAndSlaughterhouseMayBeLeftOut() throws Exception {
		// Only the fattener count is given; the save succeeds without a place or a slaughterhouse.
		assertEquals("ok", saveForm("21001/1203/mk.d2.15_2016", "mk.ff2016.FattenersNumber_1", "3").body);
		assertEquals(3, forms("farmer-token/21001/1203/mk.d2.15_2016/1").get(0).get("mk.ff2016.FattenersNumber_1").getAsInt());
	}

	@Test
	void unknownSessionIsRefused() throws Exception {
		assertEquals(401, TestServer.post("application/saveObjectFormAll/no-such-token/2011/1203/mk.d2.15_2016/1").status);
		assertEquals(401, TestServer.post("application/saveObjectFormSingleValue/no-such-token/2011/1203/x", "id", "6512").status);
		assertEquals(401, TestServer.get("application/getFormData/no-such-token/2011/1203/mk.d2.15_2016/1").status);
	}

	@Test
	void bankAccountIsCheckedWithTheFarmersId() throws Exception {
		assertEquals("ok", saveForm("2012/1/mk.BasicDataFarmerDoc", "mk.ff.basicDataFarmer.bankAcc", "210000000000001",
				"mk.ff.basicDataFarmer.bankName", "Банка").body);
		// The WRN: prefix sets a warning apart from "ok" and from plain error messages, and the
		// warning names the farmer's id number.
		assertEquals("WRN:Трансакциската сметка 210000000000009 не е на барателот со број 0101980450001.",
				saveForm("2012/1/mk.BasicDataFarmerDoc", "mk.ff.basicDataFarmer.bankAcc", "210000000000009",
						"mk.ff.basicDataFarmer.bankName", "Банка").body);
	}

	@Test
	void basicDataFormIsMadeFromTheFarmer() throws Exception {
		// The basic-data form is built from the farmer's own data, as the phone number shows; the
		// second read must return the same id, so the form is made only once.
		List<JsonObject> rows = forms("farmer-token/2010/1/mk.BasicDataFarmerDoc/1/N");
		assertEquals(1, rows.size());
		assertEquals("070111222", rows.get(0).get("mk.ff.basicDataFarmer.phone").getAsString());
		assertEquals(rows.get(0).get("id"), forms("farmer-token/2010/1/mk.BasicDataFarmerDoc/1/N").get(0).get("id"));
	}

	@Test
	void allFormsGetTheirFirstCheck() throws Exception {
		// Saving all forms as adm-token copies the declared values into the _1ST fields, giving 12
		// and the place name read below.
		assertEquals("ok", TestServer.post("application/saveObjectFormAll/adm-token/2011/1203/mk.d2.15_2016/1").body);
		JsonObject form = forms("adm-token/2011/1203/mk.d2.15_2016/1").get(0);
		assertEquals(12, form.get("mk.ff2016.FattenersNumber_1_1ST").getAsInt());
		assertEquals("Прилеп", form.get("mk.ff2016.PlaceWithPopulation_1ST").getAsString());
	}

	@Test
	void firstCheckOfOneDocumentInTheDocumentGrid() throws Exception {
		// This endpoint answers the id of the document it saved.
		assertEquals("6512", TestServer.post("application/saveObjectFormSingleValue/adm-token/2011/1203/x",
				"id", "6512", "form.first_check", "1").body);
		// The document grid holds several rows, so document 6512 is found by its id.
		JsonObject doc = forms("adm-token/2011/1203/mk.ynd2016.cattleRegistry/2").stream()
				.filter(r -> r.get("id").getAsLong() == 6512).findFirst().get();
		assertEquals("mk.ynd2016.correctlySignedApplication", doc.get("form_type.short_description").getAsString());
		assertEquals(1, doc.get("form.registered_value").getAsInt());
		assertEquals(1, doc.get("form.first_check").getAsInt());
	}

	@Test
	void archiveReceipt() throws Exception {
		// The call with a date without time and a last segment of x fails with 500; the next call,
		// with a full timestamp and null, succeeds.
		assertEquals(500, TestServer.get("application/saveObjectFormArchive/adm-token/0/0/2011/mk.ArchiveReceipt/05.03.2016/x/").status);
		assertEquals("ok", TestServer.get("application/saveObjectFormArchive/adm-token/0/0/2011/mk.ArchiveReceipt/05.03.2016%2014:30:00/null/").body);
		List<JsonObject> receipts = forms("adm-token/2011/1203/mk.ArchiveReceipt/1");
		assertEquals(1, receipts.size());
		assertEquals("Примено во архива од СДПЗ", receipts.get(0).get("mk.ff.ArchiveReceipt.note").getAsString());
		// The archive date is also written onto application 2011 itself.
		assertEquals(java.sql.Timestamp.valueOf("2016-03-05 14:30:00"), TestServer.query(
				"SELECT ARCHIVE_DATE FROM svarog.vapplication WHERE OBJECT_ID = 2011 AND DT_DELETE > CURRENT_TIMESTAMP"));
	}

	@Test
	void formGridsReleaseTheirConnections() throws Exception {
		Object before = TestServer.openConnections();
		TestServer.get("application/getJqGridConfigDoc/adm-token/1205/1001/2011/ADM/dg/pg/Y/1/300");
		assertEquals(before, TestServer.openConnections());
	}

	@Test
	void formGrids() throws Exception {
		String doc = TestServer.get("application/getJqGridConfigDoc/farmer-token/1203/1001/2010/1/dg/pg/Y/1/300").body;
		// Column order in the document grid is asserted: mk.ff2016.Note comes before
		// mk.ff2016.HusbandryNumber.
		assertTrue(doc.indexOf("\"name\": \"mk.ff2016.Note\"") < doc.indexOf("\"name\": \"mk.ff2016.HusbandryNumber\""), doc);
		String basic = TestServer.get("application/getJqGridBasicDataDoc/farmer-token/1001/2010/bd/pg/Y/").body;
		assertTrue(basic.indexOf("\"name\": \"mk.ff.basicDataFarmer.bankAcc\"") < basic.indexOf("\"name\": \"mk.ff.basicDataFarmer.munic\""), basic);
		// indexOf equal to lastIndexOf means each of these columns appears only once in the
		// basic-data grid.
		for (String name : new String[] { "\"name\": \"mk.ff.basicDataFarmer.bankAcc\"", "\"name\": \"edbar2016.incomplete_note.ff1.note\"" })
			assertEquals(basic.indexOf(name), basic.lastIndexOf(name), basic);
		assertTrue(TestServer.get("application/getJqGridNotificationNotes/adm-token/1001/2011/nn/pg/Y/").body
				.contains("\"name\": \"edbar2016.incomplete_note.ff1.note\""));
		// The completion grid for application 2011 loads its rows from getFormData, with the same
		// session, application, measure and form type.
		assertTrue(TestServer.get("application/getJqGridConfigAdmComplete/adm-token/1203/1001/2011/ADM/ac/pg/Y/2/300").body
				.contains("\"url\": \"/triglav_rest/application/getFormData/adm-token/2011/1203/mk.ynd2016.cattleRegistry/2\""));
	}
}
