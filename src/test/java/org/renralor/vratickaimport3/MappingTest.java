/*
 * Exercises the mapping tabs, which tie each distinct value of the work table to server ids. They
 * cover automatic mapping, manual assignment through a search answered by the server, delete and
 * clear, and some tab-specific actions: repairing taxa, splitting collectors, renaming and
 * locating named places, and adding records in a browser window. The data is imported, checked and
 * split once for the whole class, so every test works on the same per-kind tables and sees the
 * changes of earlier tests. Windows and dialogs are reset around each test. Results are read from
 * each table's mapids column.
 */
package org.renralor.vratickaimport3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.renralor.TestSupport.ROWS;
import static org.renralor.TestSupport.call;
import static org.renralor.TestSupport.column;
import static org.renralor.TestSupport.controller;
import static org.renralor.TestSupport.get;
import static org.renralor.TestSupport.otherStages;
import static org.renralor.TestSupport.pageText;
import static org.renralor.TestSupport.run;
import static org.renralor.TestSupport.waitDone;
import static org.renralor.TestSupport.waitFor;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.renralor.TestSupport;
import org.renralor.db.H2db;

/** Map the values of the work table onto the server's records. */
class MappingTest {

    @BeforeAll
    static void separatedData() throws IOException {
        // Runs once per class. A test that renames or clears values leaves those changes for the
        // tests after it.
        TestSupport.importRows(ROWS);
        LoadedDataController ldc = controller(LoadedDataController.class);
        run(() -> {
            ldc.checkData();
            ldc.handleSeparateData();
        });
    }

    @BeforeEach
    @AfterEach
    void closeWindows() {
        TestSupport.closeOtherStages();
        TestSupport.dialogs.clear();
    }

    static TableView table(Object controller) {
        return get(controller, "table_data");
    }

    /**
     * Waits until the table holds a row whose column 1, the original value, equals orig, because
     * the rows may still be loading. If several rows match, the loop's last clearAndSelect wins.
     */
    static void select(Object controller, String orig) {
        TableView table = table(controller);
        waitFor(() -> table.getItems().stream().anyMatch(r -> ((ObservableList) r).get(1).equals(orig)));
        run(() -> {
            for (int i = 0; i < table.getItems().size(); i++) {
                if (((ObservableList) table.getItems().get(i)).get(1).equals(orig)) {
                    table.getSelectionModel().clearAndSelect(i);
                }
            }
        });
    }

    /** Types into the search as a user does and picks the entry the server answers. */
    static void search(Object controller, String typed, String pick) {
        ComboBox combo = get(controller, "combo_value");
        run(() -> {
            // The text is set directly, then a key-released event is sent to the combo's handler,
            // which starts the server search. The wait ends once the server's answer contains
            // pick. The popup is hidden before the value is set.
            combo.getEditor().setText(typed);
            combo.getOnKeyReleased().handle(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.A, false, false, false, false));
        });
        waitFor(() -> combo.getItems().contains(pick));
        run(() -> {
            combo.hide();
            combo.setValue(pick);
        });
    }

    static String mapids(String table, String orig) {
        // The SQL is built from table and orig. get(0) throws when no row has that orig, and the
        // result is null for a row that is not mapped.
        List<String> ids = column("SELECT mapids FROM " + table + " WHERE orig = '" + orig + "'");
        return ids.get(0);
    }

    /** The page a browser window opened by the last action shows. */
    static WebView browser() {
        // Takes the first stage other than the main window. Callers rely on earlier windows having
        // been closed, so the first one is the window just opened.
        Stage stage = otherStages().get(0);
        return (WebView) stage.getScene().lookup("#www_content");
    }

    static void assignDeleteClear(BaseController c, String table, String orig, String typed, String pick, String id) {
        // Fixed-list tabs pass typed as null and set the combo value directly, because they do no
        // server search.
        select(c, orig);
        if (typed != null) {
            search(c, typed, pick);
        } else {
            run(() -> c.combo_value.setValue(pick));
        }
        // Save assigns the picked id, delete removes it again, and the second save followed by
        // clear must leave no mapids at all in the table. That includes automatic mappings made
        // earlier, and the whole sequence must raise no dialog.
        run(() -> TestSupport.invoke(c, "handleSave"));
        assertEquals(id, mapids(table, orig));
        run(() -> TestSupport.invoke(c, "handleDelete"));
        assertNull(mapids(table, orig));
        run(() -> TestSupport.invoke(c, "handleSave"));
        run(() -> TestSupport.invoke(c, "handleClear"));
        waitFor(() -> column("SELECT mapids FROM " + table + " WHERE mapids IS NOT NULL").isEmpty());
        assertTrue(TestSupport.dialogs.isEmpty(), TestSupport.dialogs.toString());
    }

    @Test
    void taxaAreMappedAssignedDeletedClearedAndRepaired() {
        TaxonController tc = controller(TaxonController.class);
        run(tc::handleMap);
        waitDone(get(tc, "tm"));
        assertEquals("101", mapids("taxon", "Carex nigra"));
        assertEquals("103", mapids("taxon", "Pulsatilla grandis"));
        // Automatic mapping does not match the taxon with the doubled space, so it stays unmapped.
        assertNull(mapids("taxon", "Carex  acuta"));

        assignDeleteClear(tc, "taxon", "Carex  acuta", "Carex acu", "Carex acuta", "102");

        // The repair rewrites the taxon with the doubled space to its single-space form, both in
        // the taxon table and in every input row.
        run(tc::handleRepair);
        waitFor(() -> column("SELECT orig FROM taxon").contains("Carex acuta"));
        assertEquals(Arrays.asList("Carex nigra", "Pulsatilla grandis", "Carex acuta"),
                column("SELECT taxon FROM input ORDER BY id_input"));
    }

    @Test
    void collectorsAreSplitAssignedSavedAndAdded() {
        CollectorController cc = controller(CollectorController.class);
        select(cc, "Jan Novák, Marie Svobodová");
        // The split turns the selected comma-separated value into one row per person in the lower
        // table.
        run(cc::handleDecompCollectors);
        TableView lower = get(cc, "table_collectors");
        assertEquals(2, lower.getItems().size());
        assertEquals("Marie Svobodová", ((ObservableList) lower.getItems().get(1)).get(0));

        // Each pick is saved into the selected lower row. handleSaveCollectors then joins the ids
        // with '#' into mapids (401#402) and the names with '#' into mapname.
        search(cc, "Nov", "Jan Novák");
        run(() -> {
            lower.getSelectionModel().clearAndSelect(0);
            cc.handleSave();
        });
        search(cc, "Svob", "Marie Svobodová");
        run(() -> {
            lower.getSelectionModel().clearAndSelect(1);
            cc.handleSave();
            cc.handleSaveCollectors();
        });
        assertEquals("401#402", mapids("collector", "Jan Novák, Marie Svobodová"));
        assertEquals("Jan Novák#Marie Svobodová",
                column("SELECT mapname FROM collector WHERE mapids = '401#402'").get(0));

        run(cc::handleDeleteCollectors);
        assertNull(mapids("collector", "Jan Novák, Marie Svobodová"));

        // The lower table is saved into the row it was split from, whichever row is selected;
        // once saved, it is not saved again.
        run(cc::handleDecompCollectors);
        search(cc, "Nov", "Jan Novák");
        run(() -> {
            lower.getSelectionModel().clearAndSelect(0);
            cc.handleSave();
        });
        // Another upper row is selected before saving. The ids still go to the row the lower table
        // was split from (only 401 here), and the newly selected row stays unmapped.
        select(cc, "Petr Dvořák");
        run(cc::handleSaveCollectors);
        assertEquals("401", mapids("collector", "Jan Novák, Marie Svobodová"));
        assertNull(mapids("collector", "Petr Dvořák"));
        // The saved lower table is not saved again; the second call only warns.
        run(cc::handleSaveCollectors);
        assertTrue(TestSupport.lastDialog().startsWith("Není co ukládat"), TestSupport.lastDialog());
        run(cc::handleDeleteCollectors);

        // The add action opens a browser window on the server's person edit page, with the
        // logged-in user's credentials as query parameters.
        run(() -> cc.handleAdd(null));
        WebView page = browser();
        assertTrue(pageText(page, "Název").contains("Název"));
        assertTrue(call(() -> page.getEngine().getLocation())
                .endsWith("/www/person/editremote?password=kapradi&login=botanik&source=remote"));
    }

    @Test
    void namedPlacesAreMappedAssignedAddedRenamedAndShownOnTheMap() throws SQLException {
        NamedPlaceController npc = controller(NamedPlaceController.class);
        run(npc::handleMap);
        waitDone(get(npc, "npm"));
        // Automatic mapping also stores the place's coordinates. It computes the largest distance
        // between the place and its localities, about 1.9 within 0.1, and shows it on the analysis
        // page.
        assertEquals(Arrays.asList("601", "16.6068", "49.1951"), TestSupport.query(
                "SELECT mapids, longitude, latitude FROM namedplace WHERE orig = 'Brno'").get(0));
        double max = Double.parseDouble(column("SELECT maxdistance FROM namedplace WHERE orig = 'Brno'").get(0));
        assertEquals(1.9, max, 0.1);
        assertTrue(pageText(get(npc, "www_analyze"), "Maximální").contains("Maximální vzdálenost sídla od lokality"));

        assignDeleteClear(npc, "namedplace", "Mikulov", "Mik", "Mikulov", "602");
        // Clearing the mappings also removes the distances stored in input.
        assertTrue(column("SELECT distance FROM input WHERE distance IS NOT NULL").isEmpty());

        select(npc, "Brno");
        run(() -> npc.handleAdd(null));
        WebView page = browser();
        String location = call(() -> page.getEngine().getLocation());
        // For the selected place, the add page receives the coordinates of its locality (49.21,
        // 16.62) as lat and long.
        assertTrue(location.contains("namedplace/editremote?") && location.endsWith("&lat=49.21&long=16.62&source=remote"), location);
        TestSupport.closeOtherStages();

        select(npc, "Brno");
        run(() -> npc.handleDecompPlace(null));
        Stage decomp = otherStages().get(0);
        TableView localities = (TableView) decomp.getScene().lookup("#table_data");
        // Each row of the split window holds the place, the proposed new name (initially the place
        // itself) and the locality.
        assertEquals(Arrays.asList("Brno", "Brno", "Údolí Svitavy"), localities.getItems().get(0));

        run(() -> {
            localities.getSelectionModel().clearAndSelect(0);
            ((Button) decomp.getScene().lookup("#decompplace_map")).fire();
        });
        Stage map = otherStages().stream().filter(s -> s != decomp).findFirst().orElseThrow();
        assertEquals("https://www.openstreetmap.org/?mlat=49.21&mlon=16.62#map=14/49.21/16.62",
                call(() -> ((WebView) map.getScene().lookup("#www_content")).getEngine().getLocation()));

        // A locality whose coordinates are blank opens no map.
        try (Connection conn = TestSupport.<H2db>bean("h2db").getConn()) {
            conn.createStatement().execute("UPDATE input SET latitude = NULL, longitude = NULL WHERE namedplace = 'Brno'");
        }
        int windows = otherStages().size();
        run(() -> ((Button) decomp.getScene().lookup("#decompplace_map")).fire());
        // The window count is taken before the click, so it shows that no map window was added.
        assertEquals(windows, otherStages().size());
        assertTrue(TestSupport.lastDialog().startsWith("Lokalita nemá vyplněné souřadnice"), TestSupport.lastDialog());

        // A blank new name is refused.
        run(() -> {
            ((ObservableList) localities.getItems().get(0)).set(1, "");
            ((Button) decomp.getScene().lookup("#decompplace_save")).fire();
        });
        assertTrue(TestSupport.lastDialog().startsWith("Nejsou doplněna všechna nová jména"), TestSupport.lastDialog());
        run(() -> {
            ((ObservableList) localities.getItems().get(0)).set(1, "Obřany");
            ((Button) decomp.getScene().lookup("#decompplace_save")).fire();
        });
        assertEquals(Arrays.asList("Obřany", "Mikulov", "Obřany"),
                column("SELECT namedplace FROM input ORDER BY id_input"));
        assertEquals(Arrays.asList("Mikulov", "Obřany"), column("SELECT orig FROM namedplace ORDER BY orig"));
    }

    @Test
    void phytochoriaAreMappedAssignedDeletedAndCleared() {
        PhytochorionController phc = controller(PhytochorionController.class);
        run(phc::handleMap);
        waitDone(get(phc, "phm"));
        assertEquals("201", mapids("phytochorion", "Brněnské Pohoří"));
        assertEquals("202", mapids("phytochorion", "Pavlovské vrchy"));
        // The automatic mapping of the second phytochorion is replaced by a search pick, which
        // gets id 203.
        assignDeleteClear(phc, "phytochorion", "Pavlovské vrchy", "Hostý", "Hostýnské vrchy", "203");
    }

    @Test
    void sourcesAreAssignedDeletedClearedAndAdded() {
        SourceController sc = controller(SourceController.class);
        assignDeleteClear(sc, "source", "Terénní zápisník", "Teré", "Terénní zápisník", "301");

        run(() -> sc.handleAdd(null));
        WebView page = browser();
        pageText(page, "Název");
        // The source is created by filling and submitting the form inside the browser window. Once
        // the page shows the saved confirmation, the new source must be findable through the tab's
        // search.
        run(() -> page.getEngine().executeScript(
                "document.forms[0].name.value = 'Herbář Masarykovy univerzity'; document.forms[0].submit();"));
        pageText(page, "Uloženo");
        search(sc, "Masaryk", "Herbář Masarykovy univerzity");
    }

    @Test
    void projectsAreMappedAssignedDeletedClearedAndAdded() {
        ProjectController pc = controller(ProjectController.class);
        run(pc::handleMap);
        waitDone(get(pc, "pm"));
        assertEquals("501", mapids("project", "Mapování flóry Moravy"));
        assignDeleteClear(pc, "project", "Květena Pálavy", "Pálav", "Květena Pálavy", "502");

        run(() -> pc.handleAdd(null));
        WebView page = browser();
        assertTrue(pageText(page, "Název").contains("Název"));
        assertTrue(call(() -> page.getEngine().getLocation()).contains("/www/project/editremote?"));
    }

    @Test
    void coordinateAccuracyIsAssignedFromTheFixedList() {
        CoordaccuracyController cac = controller(CoordaccuracyController.class);
        // The combo already holds a fixed list of 5 entries, with no server search.
        assertEquals(5, cac.combo_value.getItems().size());
        assignDeleteClear(cac, "coordaccuracy", "Kilometry", null, "Kilometry", "1000");
    }

    @Test
    void coordinateSourceIsAssignedFromTheFixedList() {
        CoordsourceController csc = controller(CoordsourceController.class);
        // The list entry shown to the user is a longer label than the original value, and it maps
        // to id 2.
        assignDeleteClear(csc, "coordsource", "Od autora", null, "Originální souřadnice od autora", "2");
    }
}
