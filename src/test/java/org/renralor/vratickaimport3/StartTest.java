/*
 * Tests the application's start-up, login and proxy-settings windows against the test server.
 * JavaFX is started once for the class. After each test, the saved config file is deleted, the
 * proxy is reset, the code base is pointed back at the server, extra windows are closed and
 * dialogs are cleared. An unreachable server is simulated by pointing at a port from closedPort.
 */
package org.renralor.vratickaimport3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.renralor.TestSupport.call;
import static org.renralor.TestSupport.dialogs;
import static org.renralor.TestSupport.get;
import static org.renralor.TestSupport.lastDialog;
import static org.renralor.TestSupport.otherStages;
import static org.renralor.TestSupport.pointAt;
import static org.renralor.TestSupport.run;
import static org.renralor.TestSupport.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renralor.TestSupport;
import org.renralor.utils.LoginSingleton;
import org.renralor.utils.ProxySingleton;

/** Start, log in, proxy settings. */
class StartTest {

    /**
     * The file handleSave writes the proxy settings to, and the file start reads them from. It is
     * deleted after every test.
     */
    private static final Path CONFIG = Paths.get(System.getProperty("user.home"), ".vratickaimport", "config.xml");

    @BeforeAll
    static void startFx() throws IOException {
        TestSupport.start();
    }

    @AfterEach
    void restore() throws IOException {
        Files.deleteIfExists(CONFIG);
        TestSupport.noProxy();
        pointAt(server.getPort());
        TestSupport.closeOtherStages();
        dialogs.clear();
    }

    /**
     * Binding port 0 gets a free port from the system, and the socket is closed before returning.
     * Nothing listens on that port then, unless another process takes it in the meantime.
     */
    static int closedPort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static Stage start() {
        // Runs MainApp's start on a fresh Stage inside call, which returns the lambda's result,
        // and returns that stage.
        return call(() -> {
            Stage stage = new Stage();
            new MainApp().start(stage);
            return stage;
        });
    }

    /** Loads a window the way MainApp does and shows it; returns its controller. */
    static <T> T show(String fxml) {
        return call(() -> {
            // The path is taken from the classpath root, the same place the fxml files are loaded
            // from in the application.
            FXMLLoader loader = new FXMLLoader(StartTest.class.getResource(fxml));
            Parent root = loader.load();
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            stage.show();
            return loader.getController();
        });
    }

    @Test
    void startShowsLoginWithTheServersStylesheet() {
        Stage stage = start();
        assertTrue(stage.isShowing());
        assertNotNull(stage.getScene().lookup("#login"));
        // The stylesheet is loaded from the server, so its URL contains the test server's port.
        assertTrue(stage.getScene().getStylesheets()
                .contains("http://127.0.0.1:" + server.getPort() + "/www/css/vraticka.css"));
    }

    @Test
    void startWithoutServerOpensProxySettingsWithAWarning() throws IOException {
        // With nothing listening, start shows the proxy settings (the host field) instead of the
        // login, and a warning.
        pointAt(closedPort());
        Stage stage = start();
        assertNotNull(stage.getScene().lookup("#host"));
        assertTrue(lastDialog().startsWith("Nelze s připojit k serveru"), lastDialog());
    }

    @Test
    void loginOpensTheMainWindowWithAllTabs() {
        LoginController lc = show("/fxml/Login.fxml");
        run(() -> {
            ((TextField) get(lc, "name")).setText("botanik");
            ((TextField) get(lc, "password")).setText("kapradi");
            lc.handleLogin();
        });
        Stage main = otherStages().stream().filter(s -> s.getScene().getRoot() instanceof TabPane)
                .findFirst().orElseThrow();
        // A successful login opens the main window with 11 tabs, records the user name in
        // LoginSingleton and shows no dialog.
        assertEquals(11, ((TabPane) main.getScene().getRoot()).getTabs().size());
        assertNotNull(main.getScene().lookup("#columnMapping"));
        assertEquals("botanik", LoginSingleton.getInstance().getName());
        assertTrue(dialogs.isEmpty(), dialogs.toString());
    }

    @Test
    void wrongPasswordShowsTheServersMessage() throws IOException {
        LoginController lc = show("/fxml/Login.fxml");
        run(() -> {
            ((TextField) get(lc, "name")).setText("botanik");
            ((TextField) get(lc, "password")).setText("spatne");
            lc.handleLogin();
        });
        // Dialogs are recorded as "title | text". Here the title is false and the text is the
        // server's message.
        assertEquals("false | Chybné přihlašovací jméno nebo heslo", lastDialog());
        assertTrue(otherStages().stream().noneMatch(s -> s.getScene().getRoot() instanceof TabPane));

        pointAt(closedPort());
        // The same login against a port with no listener reports the connection failure instead.
        run(lc::handleLogin);
        assertTrue(lastDialog().startsWith("false | Nelze se připojit k serveru"), lastDialog());
    }

    @Test
    void proxySettingsAreTestedSavedAndUsedAtTheNextStart() throws IOException {
        // Nothing listens at the code base: only a request sent through the proxy reaches the server.
        int closed = closedPort();
        pointAt(closed);
        ProxysettingController pc = show("/fxml/Proxysetting.fxml");
        run(() -> {
            ((TextField) get(pc, "host")).setText("127.0.0.1");
            ((TextField) get(pc, "port")).setText(String.valueOf(server.getPort()));
            ((TextField) get(pc, "user")).setText("proxyuser");
            ((TextField) get(pc, "password")).setText("tajne");
            // The test succeeds only if requests really go through the proxy fields just typed.
            pc.handleTest();
        });
        assertEquals("Test spojení | Test spojení proběhl v pořádku", lastDialog());
        run(pc::handleSave);
        Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream(CONFIG.toFile())) {
            saved.loadFromXML(in);
        }
        assertEquals("127.0.0.1", saved.getProperty("Host"));
        assertFalse(saved.getProperty("Password").isEmpty());
        // The saved password is neither empty nor the typed plain text.
        assertNotEquals("tajne", saved.getProperty("Password"));
        // After saving, the login window is shown.
        assertTrue(otherStages().stream().anyMatch(s -> s.getScene().lookup("#login") != null));

        // The in-memory proxy is dropped, so the next start can get the port and password only
        // from the saved file. The restored password equals the typed one again.
        TestSupport.noProxy();
        Stage stage = start();
        ProxySingleton ps = ProxySingleton.getInstance();
        assertEquals(server.getPort(), ps.getPort());
        assertEquals("tajne", ps.getPassword());
        assertNotNull(stage.getScene().lookup("#login"));
    }

    @Test
    void aPortThatIsNotANumberIsRefused() {
        ProxysettingController pc = show("/fxml/Proxysetting.fxml");
        run(() -> {
            ((TextField) get(pc, "host")).setText("127.0.0.1");
            ((TextField) get(pc, "port")).setText("osm");
            pc.handleSave();
        });
        // Save and test refuse the same bad port with different messages.
        assertEquals(" | Zadaný port není celé číslo", lastDialog());
        run(pc::handleTest);
        assertEquals("Chybný formát čísla | Číslo portu není celé číslo", lastDialog());

        // A user without a host, and a host without a port, are refused too.
        run(() -> {
            ((TextField) get(pc, "host")).setText("");
            ((TextField) get(pc, "port")).setText("");
            ((TextField) get(pc, "user")).setText("proxyuser");
            ((TextField) get(pc, "password")).setText("tajne");
            pc.handleSave();
        });
        assertEquals(" | Zadejte proxy server", lastDialog());
        run(() -> {
            ((TextField) get(pc, "host")).setText("127.0.0.1");
            pc.handleSave();
        });
        assertEquals(" | Zadejte port", lastDialog());
        // None of the refused saves created the config file.
        assertFalse(Files.exists(CONFIG));
    }
}
