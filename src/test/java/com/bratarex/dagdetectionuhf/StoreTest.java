/*
 * Runs TransmissionBDD on Robolectric's SQLite. One test fills the table with rows of three
 * prestations and checks each query, update and delete against the known counts. The other forces
 * the stored schema version to 2 and checks that reopening leaves an empty, usable table.
 */
package com.bratarex.dagdetectionuhf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * The last argument comes back as getLineNumber(), as the read check below shows.
     */
    static Transmission t(String trame, int envoye, int prestation) {
        return new Transmission(trame, envoye, "2026-12-18 10:00:00", null, prestation, 1, 4);
    }

    static TransmissionBDD open() {
        TransmissionBDD bdd = new TransmissionBDD(RuntimeEnvironment.getApplication());
        bdd.open();
        return bdd;
    }

    @Test
    public void rowsAreWrittenReadAndSelected() {
        TransmissionBDD bdd = open();
        long id = bdd.insertTransmission(t("1;0000042;9;10:00:00;18/12/2026", 0, 7));
        bdd.insertTransmission(t("2;0000043;9;10:00:01;18/12/2026", 1, 7));
        bdd.insertTransmission(t("3;0000042;9;10:00:02;18/12/2026", 0, 8));
        for (int i = 0; i < 25; i++)
            bdd.insertTransmission(t("x;" + i, 0, 9));

        // Only the unsent row of prestation 7 qualifies, since the second one was inserted as
        // sent. Each row is one tab-separated line ending in a newline.
        assertEquals("4\t1;0000042;9;10:00:00;18/12/2026\t1\n", bdd.getTransmissionToSend("7"));
        // There are 25 unsent rows of prestation 9, yet the to-send query returns only 20 lines,
        // while getTransmission returns all 25.
        assertEquals(20, bdd.getTransmissionToSend("9").split("\n").length);
        assertEquals(25, bdd.getTransmission("9").split("\n").length);
        assertEquals(2, bdd.getTransmission("7").split("\n").length);
        assertEquals("4\t3;0000042;9;10:00:02;18/12/2026\t1\n", bdd.searchTransmission("8", "0000042"));
        // A bib that is only a prefix of 0000042 matches nothing.
        assertEquals("", bdd.searchTransmission("7", "000004"));
        // 3 + 25 rows.
        assertEquals(28, bdd.getSelectCountRaw("SELECT COUNT(*) FROM transmission"));
        assertEquals(7, bdd.getMinIDPrestation());

        // The argument is a LIKE pattern: the trailing % matches the rest of the frame.
        Transmission read = bdd.getTransmissionWithTrame("2;0000043%");
        assertEquals(1, read.getEnvoye());
        assertEquals(7, read.getIDPrestation());
        assertEquals(4, read.getLineNumber());
        assertNull(bdd.getTransmissionWithTrame("nothing"));

        Transmission changed = t("1;0000042;9;10:00:00;18/12/2026", 1, 7);
        // Updates return the number of rows changed: 1 for the first row's id, 0 for an id that
        // does not exist.
        assertEquals(1, bdd.updateTransmission((int) id, changed));
        assertEquals(0, bdd.updateTransmission(999, changed));
        assertEquals("", bdd.getTransmissionToSend("7"));
        // Clears the flag on all 28 rows, so both prestation 7 rows are to send again.
        assertEquals(28, bdd.setAllTransmission(0));
        assertEquals(2, bdd.getTransmissionToSend("7").split("\n").length);
        assertEquals(1, bdd.removeTransmissionWithID((int) id));
        assertEquals(27, bdd.deleteAllTransmission());
        // With the table empty, the minimum prestation comes back as 0.
        assertEquals(0, bdd.getMinIDPrestation());
        bdd.close();
    }

    @Test
    public void upgradeStartsTheTableAnew() {
        TransmissionBDD bdd = open();
        bdd.insertTransmission(t("1;0000042", 0, 7));
        SQLiteDatabase db = bdd.getBDD();
        // Reopening after this goes through the helper's version-change path. The count of 0 and
        // the new insert show the table was recreated empty, with its columns.
        db.setVersion(2);
        bdd.close();
        bdd = open();
        assertEquals(0, bdd.getSelectCountRaw("SELECT COUNT(*) FROM transmission"));
        assertTrue(bdd.insertTransmission(t("1;0000042", 0, 7)) > 0);
        bdd.close();
    }
}
