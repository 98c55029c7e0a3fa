/*
 * Tests RestModel and ProjectModel against the ServerStandIn that TestSupport starts from
 * stubs/server-data.json. One test fills the project table, runs ProjectModel as a Service and
 * checks which rows received a server id. The other routes requests through a proxy and checks
 * replies and status codes. Because the proxy and the code base are shared by the whole process,
 * both are reset after each test.
 */
package org.renralor.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.renralor.TestSupport.column;
import static org.renralor.TestSupport.run;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renralor.TestSupport;
import org.renralor.db.H2db;
import org.renralor.utils.ProxySingleton;

/** The automatic mapping and the server requests that the mapping and the import rest on. */
class ModelRulesTest {

    static RestModel rm;

    @BeforeAll
    static void beans() throws IOException {
        TestSupport.start();
        rm = TestSupport.bean("restModel");
    }

    @AfterEach
    void direct() {
        TestSupport.noProxy();
        TestSupport.pointAt(TestSupport.server.getPort());
    }

    @Test
    void onlyAValueWithExactlyOneServerMatchIsMapped() throws Exception {
        ProjectModel pm = TestSupport.bean("projectModel");
        // The table is created before the insert; ids follow insert order, which ORDER BY id
        // relies on below.
        pm.createTable();
        H2db db = TestSupport.bean("h2db");
        db.getConn().createStatement().execute(
                "INSERT INTO project (orig) VALUES ('Květena Pálavy'), ('vy'), ('Neznámý projekt')");
        // Closes the connection opened for the insert.
        db.closeConn();
        ObservableList<ObservableList> data = FXCollections.observableArrayList();
        for (String orig : column("SELECT orig FROM project ORDER BY id")) {
            // Each data row mirrors one project row: orig at index 1, with indexes 2 and 3 left
            // empty for the model to fill.
            data.add(FXCollections.observableArrayList("", orig, "", ""));
        }
        // Runs on the JavaFX thread in this order; reset returns a Service that has already run to
        // its ready state, so start can run it again.
        run(() -> {
            pm.setParams(data, rm);
            pm.reset();
            pm.start();
        });
        TestSupport.waitDone(pm);
        // Only the first value receives an id, 502; 'vy' and the unknown name stay null, in line
        // with the test's name that only a value with exactly one match is mapped.
        assertEquals(Arrays.asList("502", null, null), column("SELECT mapids FROM project ORDER BY id"));
        // The mapped row gets the value copied to index 2 and the id written to index 3.
        assertEquals(Arrays.asList("", "Květena Pálavy", "Květena Pálavy", "502"), data.get(0));
        assertEquals("", data.get(1).get(3));
        // Both unmapped rows are counted, and the model reports that it analysed the data.
        assertEquals(2, pm.getUnmapped());
        assertTrue(pm.isAnalyzed());
    }

    @Test
    void requestsGoThroughTheProxyWithAndWithoutItsLogin() throws Exception {
        int closed;
        // Binding port 0 and closing at once yields a port on which nothing listens.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        // Nothing listens at the code base, so only requests sent through the proxy are answered.
        TestSupport.pointAt(closed);
        ProxySingleton ps = ProxySingleton.getInstance();
        ps.setHost("127.0.0.1");
        // The proxy port is the server's own port.
        ps.setPort(TestSupport.server.getPort());
        List<String[]> taxa = rm.getTaxons("Carex");
        assertEquals(2, taxa.size());
        assertEquals("Carex nigra", taxa.get(0)[1]);
        List<String[]> places = rm.getNamedPlaces2("Mikulov");
        assertEquals(Arrays.asList("602", "Mikulov", "16.6378", "48.8056"), Arrays.asList(places.get(0)));

        // From here on, requests also carry a proxy login.
        ps.setUser("proxyuser");
        ps.setPassword("tajne");
        OccurenceItem occ = new OccurenceItem(null, "101", null, null, "Carex nigra", "2001-05-12", null, "301",
                "501", null, null, "1", null, null, null, null, null, "3", "0", "401#402", null, null);
        RestItem saved = rm.saveLocalityOccurences(new LocalityOccurencesItem("Údolí Svitavy", "49.21", "16.62", "0",
                "2", "1", null, "601", null, null, null, "77", "botanik", "kapradi", new OccurenceItem[]{occ}));
        // The import id 77 given in the save is the one counted next.
        assertEquals(200, saved.getHttpcode());
        RestItem count = rm.getCountImported(77);
        // One locality and one occurrence were counted for import 77.
        assertEquals("1", count.getMap().get("locality"));
        assertEquals("1", count.getMap().get("occurence"));

        // The same save with a different password is refused with status 403.
        RestItem refused = rm.saveLocalityOccurences(new LocalityOccurencesItem("Údolí Svitavy", "49.21", "16.62", "0",
                "2", "1", null, "601", null, null, null, "77", "botanik", "spatne", new OccurenceItem[]{occ}));
        assertEquals(403, refused.getHttpcode());
    }
}
