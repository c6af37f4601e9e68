/*
 * Filters a list of animal records down to the females whose birth date falls strictly inside a
 * fixed window. There is one method per window, and each builds and returns a new array of the
 * matching records. The two methods share the same logic and differ only in the window bounds.
 */
package prinolin;

import com.prtech.svarog_common.DbDataArray;
import com.prtech.svarog_common.DbDataObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;

public class AnimalCompatibilityChecks {
  final static Logger log4j = LogManager.getLogger(AnimalCompatibilityChecks.class.getName());

  /**
   * Returns an empty array for a null or empty input. Records whose sex is missing or not "F", or
   * that have no birth date, are skipped.
   */
  public static DbDataArray checkCompForMeasure2_2_2016(DbDataArray animals) {
    DbDataArray animalsWithValidAge = new DbDataArray();
    if (animals != null && animals.getItems().size() > 0) {
      for (DbDataObject animal : animals.getItems()) {

        if (animal.getVal("TBL1_ANIMAL_SEX") != null && animal.getVal("TBL1_ANIMAL_SEX").equals("F")
            && animal.getVal("TBL1_ANIMAL_BIRTH_DATE") != null) {
          // Each animal gets a new formatter, so no SimpleDateFormat instance is shared; that
          // class is not thread-safe.
          SimpleDateFormat frm = new SimpleDateFormat("MM/dd/yyyy");
          Boolean validAge = false;
          try {
            // The birth date value must be a Joda DateTime. It is converted to java.util.Date so
            // it can be compared with the parsed bounds.
            DateTime animalBirthDate_temp = (DateTime) animal.getVal("TBL1_ANIMAL_BIRTH_DATE");
            Date animalBirthDate = animalBirthDate_temp.toDate();

            Date ValidIfBornFrom;
            Date ValidIfBornUntil;
            // The bounds parse to midnight in the default time zone and both comparisons are
            // strict. A birth at exactly midnight of the From day is rejected, while one later
            // that same day is accepted.
            ValidIfBornFrom = frm.parse("09/30/2014");
            ValidIfBornUntil = frm.parse("10/01/2015");
            validAge = animalBirthDate.after(ValidIfBornFrom) && animalBirthDate.before(ValidIfBornUntil);
          } catch (ParseException e) {
            log4j.error("Cannot parse animalBirthDate");
          } finally {
            // validAge stays false if parsing fails, so the animal is left out.
            if (validAge.equals(true))
              animalsWithValidAge.addDataItem(animal);
          }
        }

      }

    }
    return animalsWithValidAge;

  }

  /**
   * Applies the same filter as checkCompForMeasure2_2_2016; only the window bounds differ.
   */
  public static DbDataArray checkCompForMeasure2_12_2016(DbDataArray animals) {
    DbDataArray animalsWithValidAge = new DbDataArray();
    if (animals != null && animals.getItems().size() > 0) {
      for (DbDataObject animal : animals.getItems()) {

        if (animal.getVal("TBL1_ANIMAL_SEX") != null && animal.getVal("TBL1_ANIMAL_SEX").equals("F")
            && animal.getVal("TBL1_ANIMAL_BIRTH_DATE") != null) {
          SimpleDateFormat frm = new SimpleDateFormat("MM/dd/yyyy");
          Boolean validAge = false;
          try {
            DateTime animalBirthDate_temp = (DateTime) animal.getVal("TBL1_ANIMAL_BIRTH_DATE");
            Date animalBirthDate = animalBirthDate_temp.toDate();

            Date ValidIfBornFrom;
            Date ValidIfBornUntil;
            ValidIfBornFrom = frm.parse("03/30/2015");
            ValidIfBornUntil = frm.parse("04/01/2016");
            validAge = animalBirthDate.after(ValidIfBornFrom) && animalBirthDate.before(ValidIfBornUntil);
          } catch (ParseException e) {
            log4j.error("Cannot parse animalBirthDate");
          } finally {
            if (validAge.equals(true))
              animalsWithValidAge.addDataItem(animal);
          }
        }
      }
    }
    return animalsWithValidAge;
  }
}
