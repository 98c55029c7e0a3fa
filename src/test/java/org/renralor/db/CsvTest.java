/*
 * Exercises the csv bean directly, without the main window. setUp takes a path, a delimiter, a
 * text wrapper, a charset as the input tab names it and a header flag; getColumns and readData
 * then report the table. Each test writes its file with TestSupport.writeCsv and sets up the one
 * shared bean again.
 */
package org.renralor.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renralor.TestSupport;

/** Reading the input table: charsets, header, delimiters, an empty file. */
class CsvTest {

    /**
     * Shared by all tests, and each test calls setUp again before reading.
     */
    static Csv csv;

    @BeforeAll
    static void bean() throws IOException {
        TestSupport.start();
        csv = TestSupport.bean("csv");
    }

    @Test
    void everyCharsetReadsTheSameTextWithAndWithoutHeader() throws IOException {
        // Each pair holds the charset name the bean takes, then the Java charset the file is
        // written in.
        String[][] charsets = {{"Windows 1250", "cp1250"}, {"ISO 8859-2", "ISO8859_2"}, {"UTF 8", "UTF8"}, {"cp852", "cp852"}};
        for (String[] c : charsets) {
            Path file = TestSupport.writeCsv(c[1], "Taxon;Šířka", "Řeřicha;49,5", "Čistec;49,6");
            csv.setUp(file.toString(), ";", "\"", c[0], true);
            // The message argument names the charset when an assertion fails.
            assertArrayEquals(new String[]{"Taxon", "Šířka"}, csv.getColumns(), c[0]);
            Object[][] rows = csv.readData();
            assertEquals(2, rows.length);
            assertArrayEquals(new Object[]{"Řeřicha", "49,5"}, rows[0], c[0]);

            // Without a header the columns get generated names and the header line counts as data,
            // so 2 rows become 3.
            csv.setUp(file.toString(), ";", "\"", c[0], false);
            assertArrayEquals(new String[]{"Sloupec 1", "Sloupec 2"}, csv.getColumns());
            assertEquals(3, csv.readData().length);
        }
    }

    @Test
    void delimitersAndTextWrappersAreHonoured() throws IOException {
        Path spaces = TestSupport.writeCsv("UTF8", "'Carex nigra' Brno 12");
        // mezera selects a space delimiter, and the quote ' wraps the value that contains a space.
        csv.setUp(spaces.toString(), "mezera", "'", "UTF 8", false);
        assertArrayEquals(new Object[]{"Carex nigra", "Brno", "12"}, csv.readData()[0]);
        Path tabs = TestSupport.writeCsv("UTF8", "\"Carex; nigra\"\tBrno\t12");
        // Tab delimiter; the ';' inside the wrapped value stays part of it.
        csv.setUp(tabs.toString(), "TAB", "\"", "UTF 8", false);
        assertArrayEquals(new Object[]{"Carex; nigra", "Brno", "12"}, csv.readData()[0]);
    }

    @Test
    void anEmptyFileHasNoColumnsAndNoRows() throws IOException {
        Path empty = TestSupport.writeCsv("UTF8");
        // writeCsv with no rows still writes CRLF, so the file is cut down to zero bytes here.
        java.nio.file.Files.write(empty, new byte[0]);
        csv.setUp(empty.toString(), ";", "\"", "UTF 8", true);
        // An empty file gives the single column No data and no rows.
        assertArrayEquals(new String[]{"No data"}, csv.getColumns());
        assertEquals(0, csv.readData().length);
    }
}
