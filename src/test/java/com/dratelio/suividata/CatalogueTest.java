/*
 * Checks the plan catalogue that Offre reads for the chosen country, and the call record that
 * appel writes. Country "fr" is set before each test. An Offre built for one operator lists every
 * operator, their plan names, plan fields and tariffs; a country without assets gives empty lists.
 * The call test creates the appels table itself and syncs one call twice.
 */
package com.dratelio.suividata;

import static com.dratelio.suividata.Host.*;
import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dratelio.suividata.utils.appel;
import com.dratelio.suividata.utils.offre.Offre;
import com.dratelio.suividata.utils.offre.Tarif;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plan catalogue and the call record, called as public classes. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    @Before
    public void france() {
        // The country preference selects which catalogue Offre reads.
        prefs().edit().putString("country", "fr").commit();
    }

    @Test
    public void catalogueListsOperatorsTheirPlansAndTariffs() {
        Offre offre = new Offre(app(), "Alpha Mobile");
        assertEquals("[Alpha Mobile, Beta Telecom]", Arrays.toString(offre.getOperateurs()));
        assertEquals("[Essentiel 2 Go, Intégral 50 Go]", Arrays.toString(offre.getForfaitsOperateurString("Alpha Mobile")));
        assertEquals(2048, offre.getForfaitsOperateur("Alpha Mobile").get(0).creditData);
        assertEquals(1, offre.getForfaitsOperateur("Alpha Mobile").get(1).DataIllimite);
        assertEquals(1, offre.getForfaitsOperateur("Beta Telecom").get(0).facturation30jours);
        // An operator with no plans yields an empty list, not null.
        assertTrue(offre.getForfaitsOperateur("Gamma Mobile").isEmpty());
        // Building the catalogue also writes the local prefix preference.
        assertEquals("+33", prefs().getString("prefixe_local1", ""));

        ArrayList<Tarif> tarifs = offre.getTarifsOperateur("Alpha Mobile");
        assertEquals(3, tarifs.size());
        // Tariffs match numbers by their form: the first takes the 06 number and refuses the 08
        // one.
        assertTrue(tarifs.get(0).matchNumero("0612345678"));
        assertFalse(tarifs.get(0).matchNumero("0812345678"));
        assertEquals(0.34f, tarifs.get(1).getCoutParMinute(), 0);
        assertEquals(60, tarifs.get(1).getPalier());
        assertTrue(tarifs.get(2).matchForfait("Essentiel 2 Go"));
        assertEquals(1, offre.getTarifsOperateur("Beta Telecom").size());
    }

    @Test
    public void aCountryWithoutAssetsHasAnEmptyCatalogue() {
        // With a country that has no catalogue, the operator array is empty rather than null, and
        // plan lookups give empty lists.
        prefs().edit().putString("country", "de").commit();
        Offre offre = new Offre(app(), "Alpha Mobile");
        assertEquals(0, offre.getOperateurs().length);
        assertTrue(offre.getForfaitsOperateur("Alpha Mobile").isEmpty());
    }

    @Test
    public void aCallIsStoredOnceWithItsNumberNormalised() {
        // The catalogue is built first, which, as the first test shows, writes prefixe_local1
        // before the call is stored.
        new Offre(app(), "Alpha Mobile");
        SQLiteDatabase db = db();
        db.execSQL("create table appels(numero, heure_debut, heure_fin, duree, type_appel, cache_number_name, cache_number_label, cache_number_type)");
        appel call = new appel("sortant", 1000, 90, "+33 6 12 34 56 78", "Bob", "mobile", "2", app());
        assertTrue(call.syncWithDatabase(db, "appels", null));
        // The second sync of the same call returns false and adds no row.
        assertFalse(call.syncWithDatabase(db, "appels", null));
        try (Cursor c = db.rawQuery("select numero, heure_fin, cache_number_name from appels", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // The "+33" prefix becomes 0 and the spaces are dropped. The end time is the start
            // plus the duration in ms: 1000 + 90 * 1000 = 91000.
            assertEquals("0612345678", c.getString(0));
            assertEquals(91000, c.getLong(1));
            assertEquals("Bob", c.getString(2));
        }
        db.close();
    }
}
