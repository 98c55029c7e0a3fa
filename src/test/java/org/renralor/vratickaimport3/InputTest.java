/*
 * Covers the input side of the application: a CSV table opened into the input grid, its columns
 * mapped onto database columns, the import into the work table, and the loaded-data tab's edit,
 * check, duplicate removal and split. The main window is opened once for the class, and dialogs
 * are cleared before each test. Each test drives controller handlers and reads controls by field
 * name. It checks the outcome with SQL queries on the work table.
 */
package org.renralor.vratickaimport3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.renralor.TestSupport.MAPPING;
import static org.renralor.TestSupport.ROWS;
import static org.renralor.TestSupport.call;
import static org.renralor.TestSupport.column;
import static org.renralor.TestSupport.controller;
import static org.renralor.TestSupport.get;
import static org.renralor.TestSupport.map;
import static org.renralor.TestSupport.pageText;
import static org.renralor.TestSupport.run;
import static org.renralor.TestSupport.waitFor;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.web.WebView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.renralor.TestSupport;
import org.renralor.utils.DbUtils;

/** Open the table, map its columns, import it into the work table, check it. */
class InputTest {

    @BeforeAll
    static void mainWindow() throws IOException {
        // Opened once, and shared by every test of the class.
        TestSupport.mainWindow();
    }

    @BeforeEach
    void clearDialogs() {
        TestSupport.dialogs.clear();
    }

    /**
     * A typed shortcut for reading a Button field of a controller by its name.
     */
    static Button button(Object controller, String name) {
        return get(controller, name);
    }

    @Test
    void openTableShowsItsRowsAndListsItsColumns() throws IOException {
        // The file is written in cp1250 and opened with the matching Windows 1250 encoding, ';' as
        // separator and a header row. The grid's column titles must therefore equal the first line
        // of ROWS split on ';', and the three remaining lines become rows.
        TestSupport.openTable(TestSupport.writeCsv("cp1250", ROWS), "Windows 1250", ";", true);
        InputDataController idc = controller(InputDataController.class);
        List<String> headers = call(() -> idc.table_data.getColumns().stream()
                .map(c -> ((TableColumn) c).getText()).toList());
        assertEquals(Arrays.asList(ROWS[0].split(";")), headers);
        assertEquals(3, idc.table_data.getItems().size());
        assertEquals("Údolí Svitavy", ((ObservableList) idc.table_data.getItems().get(0)).get(2));
        ListView list = get(controller(ColumnMappingController.class), "table_columns");
        // The mapping tab's list of input columns has 14 entries, among them the latitude column.
        assertEquals(14, list.getItems().size());
        assertTrue(list.getItems().contains("Šířka"));
    }

    @Test
    void importIsEnabledOnlyWhenEveryRequiredColumnIsMapped() throws IOException {
        TestSupport.openTable(TestSupport.writeCsv("cp1250", ROWS), "Windows 1250", ";", true);
        ColumnMappingController cmc = controller(ColumnMappingController.class);
        // Every pair of MAPPING is mapped except the project, so the import button stays disabled
        // until the project alone is added.
        for (String[] m : MAPPING) {
            if (!m[0].equals("Projekt")) {
                map(m[0], m[1]);
            }
        }
        assertTrue(button(cmc, "input_import").isDisabled());
        // The project gets a quoted constant instead of an input column. The tree later shows it
        // as a child indented by four spaces.
        map("Projekt", "'Květena Pálavy'");
        assertFalse(button(cmc, "input_import").isDisabled());
        // A second add with nothing typed and no input column selected only warns.
        run(() -> TestSupport.invoke(cmc, "handleInputColumnAdd"));
        assertTrue(TestSupport.lastDialog().startsWith("Nemáte označený vstupní sloupec"), TestSupport.lastDialog());
        TreeView tree = get(cmc, "database_columns");
        TreeItem project = call(() -> (TreeItem) tree.getRoot().getChildren().stream()
                .filter(t -> ((TreeItem) t).getValue().equals("Projekt")).findFirst().orElseThrow());
        assertEquals("    'Květena Pálavy'", ((TreeItem) project.getChildren().get(0)).getValue());

        // Deleting the taxon's column puts it back into the list and disables the import again.
        run(() -> {
            // The taxon is taken to be the first child of the tree's root. Its first child is the
            // input column mapped to it.
            TreeItem taxon = (TreeItem) tree.getRoot().getChildren().get(0);
            tree.getSelectionModel().select(taxon.getChildren().get(0));
            TestSupport.invoke(cmc, "handleInputColumnDel");
        });
        assertTrue(((ListView) get(cmc, "table_columns")).getItems().contains("Taxon"));
        assertTrue(button(cmc, "input_import").isDisabled());

        // Reloading the input columns drops every mapping, and the import with them.
        map("Taxon", "Taxon");
        assertFalse(button(cmc, "input_import").isDisabled());
        run(() -> TestSupport.invoke(cmc, "handleInputColumnsReload"));
        assertTrue(button(cmc, "input_import").isDisabled());
    }

    @Test
    void importFillsTheWorkTableAndShowsItInLoadedData() throws IOException {
        TestSupport.importRows(ROWS);
        // The doubled space in the third taxon is kept as it is. The mapping tests rely on it
        // being neither trimmed nor collapsed.
        assertEquals(Arrays.asList("Carex nigra", "Pulsatilla grandis", "Carex  acuta"),
                column("SELECT taxon FROM input ORDER BY id_input"));
        // Only the second row is stored as negative (1); the others are stored as 0.
        assertEquals(Arrays.asList("0", "1", "0"), column("SELECT negative FROM input ORDER BY id_input"));
        LoadedDataController ldc = controller(LoadedDataController.class);
        TableView table = get(ldc, "table_input");
        waitFor(() -> table.getItems().size() == 3);
        DbUtils du = TestSupport.bean("dbUtils");
        // The import also creates the per-kind tables, which are checked by their upper-case
        // names.
        for (String t : new String[]{"TAXON", "COLLECTOR", "NAMEDPLACE", "PROJECT", "SOURCE", "COORDACCURACY", "COORDSOURCE"}) {
            assertTrue(du.tableExist(t), t);
        }
    }

    @Test
    void checkEditsAndPreparesTheData() throws IOException {
        // The first data row is appended a second time, which gives four rows with exactly one
        // duplicate.
        String[] rows = Arrays.copyOf(ROWS, ROWS.length + 1);
        rows[ROWS.length] = ROWS[1];
        TestSupport.importRows(rows);
        LoadedDataController ldc = controller(LoadedDataController.class);
        TableView table = get(ldc, "table_input");
        waitFor(() -> table.getItems().size() == 4);

        // An edit of the third row's locality is saved.
        run(() -> {
            // An edit is simulated by firing the column's edit-commit handler with a CellEditEvent
            // at row index 2. That row is stored with id_input 3.
            TableColumn locality = (TableColumn) table.getColumns().stream()
                    .filter(c -> ((TableColumn) c).getText().equals("LOKALITA")).findFirst().orElseThrow();
            TablePosition pos = new TablePosition(table, 2, locality);
            locality.getOnEditCommit().handle(new TableColumn.CellEditEvent(table, pos, TableColumn.editCommitEvent(), "Obřanská stráň"));
        });
        assertEquals("Obřanská stráň", column("SELECT locality FROM input WHERE id_input = 3").get(0));

        WebView report = get(ldc, "check_result");
        // Besides reporting duplicates, the check rewrites values: the latitude of row 1 becomes
        // 49.21, and its date is stored in ISO form, like date2 of row 2.
        run(ldc::handleCheckData);
        String text = pageText(report, "Nebyly nalezeny žádné chyby");
        assertTrue(text.contains("Celkový počet duplicitních záznamů: 1"), text);
        assertEquals(Arrays.asList("49.21", "2001-05-12"), TestSupport.query(
                "SELECT latitude, date1 FROM input WHERE id_input = 1").get(0));
        assertEquals("2005-06-05", column("SELECT date2 FROM input WHERE id_input = 2").get(0));

        assertFalse(button(ldc, "delete_duplicity").isDisabled());
        // Deleting the duplicates brings the four rows back down to three.
        run(ldc::handleDeleteDuplicity);
        waitFor(() -> table.getItems().size() == 3);

        // The split fills namedplace with one row per distinct place and taxon with the three
        // taxa, then disables its own button.
        run(ldc::handleSeparateData);
        assertEquals(Arrays.asList("Brno", "Mikulov"), column("SELECT orig FROM namedplace ORDER BY orig"));
        assertEquals(3, column("SELECT orig FROM taxon").size());
        assertTrue(button(ldc, "separate_data").isDisabled());
    }

    @Test
    void rowsThatDifferOnlyInTheSheetNoteAreNoDuplicates() throws IOException {
        // An extra mapping adds the sheet-note column. Two rows are equal including the note (a),
        // and a third row differs only in its note (b). Only the equal pair counts as a duplicate,
        // which leaves 2 rows with notes a and b.
        TestSupport.importRows(new String[][]{{"Poznámka na schedě", "Poznámka"}},
                ROWS[0] + ";Poznámka", ROWS[1] + ";a", ROWS[1] + ";a", ROWS[1] + ";b");
        LoadedDataController ldc = controller(LoadedDataController.class);
        TableView table = get(ldc, "table_input");
        waitFor(() -> table.getItems().size() == 3);
        run(ldc::handleDeleteDuplicity);
        waitFor(() -> table.getItems().size() == 2);
        assertEquals(Arrays.asList("a", "b"), column("SELECT schedanote FROM input ORDER BY schedanote"));
        // The next check's report is then read from an empty page.
        run(() -> ((WebView) get(ldc, "check_result")).getEngine().loadContent(""));
    }
}
