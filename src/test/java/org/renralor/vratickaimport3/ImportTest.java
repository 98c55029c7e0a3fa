/*
 * Drives the import tab end to end. Before each test, rows are imported into the work table,
 * checked, split into the per-kind tables, and every kind except the source is mapped to server
 * ids. The tests then run the check, which turns the import button on or off. They run the import,
 * wait for its worker, and then read the report page, the last dialog, the server's counts and the
 * work table. The mappings are written straight into the models, so none of the mapping tabs is
 * used.
 */
package org.renralor.vratickaimport3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.renralor.TestSupport.ROWS;
import static org.renralor.TestSupport.column;
import static org.renralor.TestSupport.controller;
import static org.renralor.TestSupport.dialogs;
import static org.renralor.TestSupport.get;
import static org.renralor.TestSupport.lastDialog;
import static org.renralor.TestSupport.pageText;
import static org.renralor.TestSupport.run;
import static org.renralor.TestSupport.waitFor;

import java.io.IOException;

import javafx.scene.control.Button;
import javafx.scene.web.WebView;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.renralor.TestSupport;
import org.renralor.db.H2db;
import org.renralor.model.MapTableModel;
import org.renralor.model.RestModel;

/** Check that everything is mapped, import to the server, compare the counts. */
class ImportTest {

    /**
     * Both are fetched again in every setup: the import controller, and the report WebView held in
     * its field wwwcheck.
     */
    ImportController ic;
    WebView report;

    @BeforeEach
    void mappedData() throws IOException {
        TestSupport.importRows(ROWS);
        LoadedDataController ldc = controller(LoadedDataController.class);
        run(() -> {
            ldc.checkData();
            ldc.handleSeparateData();
        });
        save("taxonModel", "Carex nigra", "101", "Pulsatilla grandis", "103", "Carex  acuta", "102");
        // An id value such as 401#402 maps one original value onto two server records joined by
        // '#', as the collector tab saves them.
        save("collectorModel", "Jan Novák, Marie Svobodová", "401#402", "Petr Dvořák", "403", "Jan Novák", "401");
        save("namedPlaceModel", "Brno", "601", "Mikulov", "602");
        save("projectModel", "Mapování flóry Moravy", "501", "Květena Pálavy", "502");
        save("phytochorionModel", "Brněnské Pohoří", "201", "Pavlovské vrchy", "202");
        save("coordaccuracyModel", "Metry", "1", "Kilometry", "1000");
        // No source mapping is saved here, so the first check in a test reports exactly one
        // unmapped source.
        save("coordsourceModel", "Od autora", "2");
        ic = controller(ImportController.class);
        report = get(ic, "wwwcheck");
        dialogs.clear();
    }

    /** Saves mappings as the tabs do: pairs of original value and server id. */
    static void save(String model, String... pairs) {
        MapTableModel m = TestSupport.bean(model);
        for (int i = 0; i < pairs.length; i += 2) {
            m.save(new String[]{pairs[i], pairs[i], pairs[i + 1], null, null, null});
        }
    }

    void check(String expected) {
        // The check writes its verdict into the report page, and pageText is handed the phrase the
        // test expects to find there.
        run(ic::handleCheck);
        pageText(report, expected);
    }

    void importAndWait() {
        run(ic::handleImport);
        // Waits on the object in the controller's field loi, so that assertions afterwards see the
        // finished import and not one still in progress.
        TestSupport.waitDone(get(ic, "loi"));
    }

    @Test
    void checkReportsWhatIsUnmappedThenImportPostsEveryLocality() {
        check("Není přiřazeno");
        assertTrue(pageText(report, "Není přiřazeno 1 zdrojů").contains("Není přiřazeno 1 zdrojů"));
        // With a mapping still missing, the import button stays disabled.
        assertTrue(((Button) get(ic, "import_import")).isDisabled());

        save("sourceModel", "Terénní zápisník", "301");
        // An abundance with quotes is posted as valid JSON.
        H2db db = TestSupport.bean("h2db");
        TestSupport.run(() -> {
            try {
                // A value with embedded double quotes in row 1 tests the escaping of the posted
                // JSON. The SQLException is wrapped because the lambda cannot throw checked
                // exceptions.
                db.getConn().createStatement().execute("UPDATE input SET abund = 'asi 5 \"trsů\"' WHERE id_input = 1");
            } catch (java.sql.SQLException e) {
                throw new RuntimeException(e);
            }
        });
        check("Import může být proveden");
        assertFalse(((Button) get(ic, "import_import")).isDisabled());
        // The import id is read now, because a successful import empties the input table (asserted
        // at the end), and the id could not be read afterwards.
        int importId = Integer.parseInt(column("SELECT DISTINCT importid FROM input").get(0));

        importAndWait();
        assertEquals("Konec importu | Import byl úspěšný", lastDialog());
        RestModel rm = TestSupport.bean("restModel");
        // The server counts for this import id: the three input rows became two localities and
        // three occurrences.
        assertEquals("2", TestSupport.call(() -> rm.getCountImported(importId).getMap().get("locality")));
        assertEquals("3", TestSupport.call(() -> rm.getCountImported(importId).getMap().get("occurence")));
        assertTrue(column("SELECT id_input FROM input").isEmpty());
    }

    @Test
    void aRejectedLocalityIsReportedWithTheDecodedCode() {
        save("sourceModel", "Terénní zápisník", "301");
        // Saving the taxon a second time gives it id 999, and the test expects the server to
        // reject the locality that uses it.
        save("taxonModel", "Pulsatilla grandis", "999");
        check("Import může být proveden");
        importAndWait();
        // The report shows the server's error code, its text and the name of the rejected
        // locality.
        String text = pageText(report, "Kod chyby");
        assertTrue(text.contains("Kod chyby: 405"), text);
        assertTrue(text.contains("Hodnota nějakého parametru není přijatelná"), text);
        assertTrue(text.contains("Lokalita: Svatý kopeček"), text);
        assertEquals("Chyba importu lokalit | Chyba importu", lastDialog());

        // A second rejected import in the same session is reported once.
        dialogs.clear();
        check("Import může být proveden");
        importAndWait();
        // After dialogs is cleared, the second rejected import may add the error dialog only once.
        assertEquals(1, dialogs.stream().filter(d -> d.equals("Chyba importu lokalit | Chyba importu")).count(),
                dialogs.toString());
    }

    @Test
    void aCountThatDiffersFromTheServersFailsTheImport() throws Exception {
        save("sourceModel", "Terénní zápisník", "301");
        check("Import může být proveden");
        // A find that belongs to no locality is counted here but never posted.
        H2db db = TestSupport.bean("h2db");
        // The row is inserted after the check has passed and has only a taxon. The import's count
        // of originals therefore sees 4 finds, while the server holds 3. The localities still
        // agree at 2 and 2, so only the find count differs.
        db.getConn().createStatement().execute("INSERT INTO input (taxon) VALUES ('Carex nigra')");
        db.closeConn();
        importAndWait();
        String text = pageText(report, "počet");
        assertTrue(text.contains("počet originálních nálezů 4 počet importovaných nálezů 3"), text);
        assertTrue(lastDialog().startsWith("Počet originálních lokalit 2 počet importovaných lokalit 2"), lastDialog());
    }
}
