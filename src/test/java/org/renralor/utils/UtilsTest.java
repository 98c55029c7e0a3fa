/*
 * Tests the utils bean: coordinate, date and number parsers, repairs of taxon names, and the
 * server address derived from the code base property. The last test sets that property itself, so
 * restore points it back at the local server after each test.
 */
package org.renralor.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renralor.TestSupport;

import stubs.WebStartStandIn;

/** The parsers and the server address that the check, the mapping and the import rest on. */
class UtilsTest {

    static Utils utils;

    @BeforeAll
    static void beans() throws IOException {
        TestSupport.start();
        utils = TestSupport.bean("utils");
    }

    @AfterEach
    void restore() {
        TestSupport.pointAt(TestSupport.server.getPort());
    }

    /**
     * Accepted forms include a decimal comma, a minus sign, an S or W suffix, and
     * degrees:minutes:seconds; for example 49:48:34.5N = 49 + 48/60 + 34.5/3600 = 49.809583.
     */
    @Test
    void coordinatesAreReadInEveryAcceptedForm() {
        assertEquals(49.5, utils.transformLatitude("49.5"));
        assertEquals(49.5, utils.transformLatitude("49,5"));
        assertEquals(-49.5, utils.transformLatitude("-49.5"));
        assertEquals(-49.5, utils.transformLatitude("49.5S"));
        assertEquals(-14.5, utils.transformLongitude("14.5W"));
        assertEquals(49.80958, utils.transformLatitude("49:48:34.5N"), 1e-5);
        // Whole seconds: 49 + 0.8 + 34/3600 = 49.809444.
        assertEquals(49.80944, utils.transformLatitude("49:48:34"), 1e-5);
        assertEquals(-49.80944, utils.transformLatitude("49:48:34S"), 1e-5);
        assertEquals(19.11794, utils.transformLongitude("19:07:04.6"), 1e-5);
        // Degree, prime and double-prime symbols give the same sum: 49 + 48/60 + 34.54/3600 =
        // 49.809594.
        assertEquals(49.80959, utils.transformLatitude("49°48′34.540″"), 1e-5);
        assertEquals(49.83278, utils.transformLatitude("49°49’58″"), 1e-5);
        assertEquals(49.80958, utils.transformLatitude("49°48'34.5''"), 1e-5);
        assertEquals(49.80958, utils.transformLatitude("49°48'34.5'"), 1e-5);
        // Degrees with decimal minutes and a leading N: 49 + 49.60/60 = 49.826667.
        assertEquals(49.82667, utils.transformLatitude("N49°49.60’"), 1e-5);
        // Stray spaces, even one before the decimal point, still give 49.5.
        assertEquals(49.5, utils.transformLatitude(" 49 .5 "));
        // A latitude above 90 or a longitude above 180 gives null.
        assertNull(utils.transformLatitude("95.0"));
        assertNull(utils.transformLongitude("190.5"));
        assertNull(utils.transformLatitude("sever"));
        // Plain text and a bare whole number are not accepted as a latitude.
        assertNull(utils.transformLatitude("49"));
    }

    @Test
    void datesAreReadInEveryAcceptedForm() {
        // Every accepted form ends as year-month-day with two-digit parts; for example, 12.5.2001
        // becomes 2001-05-12.
        assertEquals("2001-05-12", utils.transformDate("2001-05-12"));
        assertEquals("2001-05-12", utils.transformDate("12.5.2001"));
        assertEquals("2005-06-05", utils.transformDate("5. 6. 2005"));
        // A missing day or month is written as 00, so 2003 becomes 2003-00-00.
        assertEquals("2003-00-00", utils.transformDate("2003"));
        assertEquals("2003-04-00", utils.transformDate("2003-04"));
        // s.d. becomes the fixed date 1000-01-01.
        assertEquals("1000-01-01", utils.transformDate("s.d."));
        // A two-digit year, slashes and null all give an empty string, not null.
        assertEquals("", utils.transformDate("13.5.01"));
        assertEquals("", utils.transformDate("2001/05/12"));
        assertEquals("", utils.transformDate(null));
    }

    @Test
    void numbersAreCheckedAsTheirColumnsNeed() {
        assertTrue(utils.isInteger("-12"));
        assertFalse(utils.isInteger("1.5"));
        // 1e3 passes as a double but a decimal comma does not, unlike in the coordinate parsers.
        assertTrue(utils.isDouble("1e3"));
        assertFalse(utils.isDouble("1,5"));
        // isDate accepts the 00 parts that transformDate writes, but not day.month.year.
        assertTrue(utils.isDate("2003-00-00"));
        assertFalse(utils.isDate("12.5.2001"));
    }

    @Test
    void taxonNamesAreRepaired() {
        assertEquals("Carex nigra", utils.delMoreSpace("  Carex   nigra "));
        // Both "x " and a × with no space after it end up as " × ".
        assertEquals("Salix × rubens", utils.rewriteHybridMarker("Salix x rubens"));
        assertEquals("Salix × rubens", utils.rewriteHybridMarker("Salix ×rubens"));
        // cf. is taken out of the name and returned second; a name without it gives two nulls.
        assertArrayEquals(new String[]{"Carex nigra", "cf."}, utils.prepareCf("Carex cf. nigra"));
        assertArrayEquals(new String[]{null, null}, utils.prepareCf("Carex nigra"));
    }

    @Test
    void theServerIsAddressedByTheCodeBase() {
        System.setProperty(WebStartStandIn.CODEBASE, "http://127.0.0.1:8123/vraticka/www/applets/");
        // The trailing applets/ is dropped, so .../vraticka/www/applets/ gives .../vraticka/www/
        // and the path /vraticka/www/.
        assertEquals("http://127.0.0.1:8123/vraticka/www/", utils.getServerPath());
        assertEquals("/vraticka/www/", utils.getServerPartPath());
        assertEquals("127.0.0.1", utils.getServerHost());
        assertEquals(8123, utils.getServerPort());
        assertEquals("http", utils.getServerProtocol());
        System.setProperty(WebStartStandIn.CODEBASE, "https://localhost/www/applets/");
        // Without a port in the URL, https gives 443.
        assertEquals(443, utils.getServerPort());
    }
}
