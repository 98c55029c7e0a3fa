/*
 * Tests the data check and the work table through the shared main window. Each test imports a
 * table, then reads either the report from LoadedDataController.checkData or the input table in
 * H2. The report numbers data rows from 1, and its total is the sum of the per-row counts.
 */
package org.renralor.vratickaimport3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.renralor.TestSupport.ROWS;
import static org.renralor.TestSupport.call;
import static org.renralor.TestSupport.column;
import static org.renralor.TestSupport.controller;
import static org.renralor.TestSupport.get;
import static org.renralor.TestSupport.map;
import static org.renralor.TestSupport.run;

import java.io.IOException;
import java.util.Arrays;

import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renralor.TestSupport;

/** The report of the data check, and how the work table takes its rows. */
class CheckDataTest {

    @BeforeAll
    static void mainWindow() throws IOException {
        TestSupport.mainWindow();
    }

    /**
     * Runs checkData on the JavaFX thread, then strips tags and &nbsp; so the text can be
     * searched.
     */
    static String report() {
        LoadedDataController ldc = controller(LoadedDataController.class);
        return call(ldc::checkData).replaceAll("<[^>]+>", "").replace("&nbsp;", " ");
    }

    @Test
    void everyMissingRequiredValueBadFormatAndLengthIsCountedPerRow() throws IOException {
        // Two extra mappings add Kvadrant and Nadmořská výška. The four data rows are: all empty;
        // all invalid; ROWS[1] with valid extras; and ROWS[2] with its coordinate source blanked
        // and empty extras.
        TestSupport.importRows(new String[][]{{"Kvadrant", "Kvadrant"}, {"Nadmořská výška", "Výška"}},
                ROWS[0] + ";Kvadrant;Výška",
                ";;;;;;;;;;;;;;;",
                "Carex nigra;Brno;Údolí;95.0;abc;Metry;Od autora;1.13.20;13.5.01;Jan Novák;Terénní zápisník;Mapování flóry Moravy;;;6767a123;sto",
                ROWS[1] + ";6767a;320",
                ROWS[2].replace(";Od autora;", ";;") + ";;");
        String report = report();
        // The total 18 = 11 + 6 + 1 from rows 1, 2 and 4; row 3 has no errors.
        assertTrue(report.startsWith("Nalezeno celkem 18 chyb na 3 řádcích"), report);
        assertTrue(report.contains("Nalezeno 11 chyb na řádku č. 1"), report);
        // Row 1's eleven errors are these eleven required fields, each of them missing.
        for (String field : new String[]{"TAXON", "SÍDLO", "LOKALITA", "ZEMĚPISNÁ DÉLKA", "ZEMĚPISNÁ ŠÍŘKA",
            "PŘESNOST SOUŘADNIC", "ZDROJ SOUŘADNIC", "DATUM 1", "NÁLEZCI", "ZDROJ", "PROJEKT"}) {
            assertTrue(report.contains(" " + field), field);
        }
        assertTrue(report.contains("Nalezeno 6 chyb na řádku č. 2"), report);
        // 6767a123 has 8 characters, one over the limit, while 6767a in row 3 passes.
        assertTrue(report.contains("KVADRANT je delší než 7 znaků"), report);
        assertTrue(report.contains("ZEMĚPISNÁ DÉLKA není desetinné číslo"), report);
        assertTrue(report.contains("ZEMĚPISNÁ ŠÍŘKA není desetinné číslo"), report);
        assertTrue(report.contains("NADMOŘSKÁ VÝŠKA není celé číslo"), report);
        assertTrue(report.contains("DATUM 1 není ve formátu"), report);
        assertTrue(report.contains("DATUM 2 není ve formátu"), report);
        // Row 4 only lacks the coordinate source; its empty Kvadrant and Výška are not counted.
        assertTrue(report.contains("Nalezeno 1 chyb na řádku č. 4"), report);
        assertFalse(report.contains("řádku č. 3"), report);
        LoadedDataController ldc = controller(LoadedDataController.class);
        // While errors remain, the separate_data button is expected to stay disabled.
        assertTrue(call(() -> ((Button) get(ldc, "separate_data")).isDisabled()));
    }

    @Test
    void theComputedColumnsCannotBeEdited() throws IOException {
        TestSupport.importRows(ROWS);
        TableView table = get(controller(LoadedDataController.class), "table_input");
        for (Object o : table.getColumns()) {
            TableColumn c = (TableColumn) o;
            // Only these six headers are read-only, and every other column must be editable.
            boolean computed = Arrays.asList("ID_INPUT", "ZEMĚPISNÁ ŠÍŘKA", "ZEMĚPISNÁ DÉLKA",
                    "VZDÁLENOST LOKALITY OD SÍDLA", "DATUM 1", "DATUM 2").contains(c.getText());
            assertEquals(!computed, c.isEditable(), c.getText());
        }
    }

    @Test
    void columnsAndLiteralsAreJoinedAndEachRowKeepsItsOwnNegative() throws IOException {
        // Its own three-row table: column B is empty only in row 2, and N is 1 only there.
        TestSupport.openTable(TestSupport.writeCsv("cp1250", "A;B;N", "a1;b1;", "a2;;1", "a3;b3;"),
                "Windows 1250", ";", true);
        map("Taxon", "A");
        map("Poznámka k nálezu", "B");
        // A second mapping under the same database column adds the literal after column B's value.
        map("Poznámka k nálezu", "'ověřeno'");
        map("Negativní nález", "N");
        ColumnMappingController cmc = controller(ColumnMappingController.class);
        run(() -> TestSupport.invoke(cmc, "handleInputImport"));
        TestSupport.waitDone(get(cmc, "iim"));
        // The joined values are separated by "; ". Row 2 keeps only the literal, and an empty N
        // becomes 0 while a 1 stays, row by row.
        assertEquals(Arrays.asList(Arrays.asList("a1", "b1; ověřeno", "0"), Arrays.asList("a2", "ověřeno", "1"),
                Arrays.asList("a3", "b3; ověřeno", "0")),
                TestSupport.query("SELECT taxon, occurencenote, negative FROM input ORDER BY id_input"));
        // All rows of one import share a single importid.
        assertEquals(1, column("SELECT DISTINCT importid FROM input").size());
    }
}
