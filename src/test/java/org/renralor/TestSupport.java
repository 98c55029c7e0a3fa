/*
 * Drives the program from JUnit tests by moving work onto the JavaFX thread and waiting for it.
 * start prepares the shared environment only once: an empty settings folder, the ServerStandIn on
 * a free port, the code base property, the JavaFX toolkit and the login. mainWindow builds on
 * start, so tests call one of the two first. call, waitFor and waitDone poll and meanwhile answer
 * any dialog that blocks the JavaFX thread, recording its text in dialogs. The other helpers reach
 * private members by reflection, write and open CSV tables, map columns and read the H2 database
 * through the Spring context.
 */
package org.renralor;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.jnlp.ServiceManager;

import org.renralor.db.H2db;
import org.renralor.utils.DepInjectionModule;
import org.renralor.utils.FXMLControllersLoader;
import org.renralor.utils.LoginSingleton;
import org.renralor.utils.ProxySingleton;
import org.renralor.vratickaimport3.ColumnMappingController;
import org.renralor.vratickaimport3.InputDataController;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import stubs.ServerStandIn;
import stubs.WebStartStandIn;

/**
 * Runs the program's code as the program joins it: the JavaFX thread, the server stand-in on a
 * free port with the Web Start stand-in pointed at it, the main window loaded through Guice, and
 * the dialogs the code opens, answered with their first button and kept in {@link #dialogs}.
 */
public final class TestSupport {

    /**
     * Written on the JavaFX thread by answerDialogs and read on test threads, hence a
     * copy-on-write list; nothing in this class ever clears it.
     */
    public static final List<String> dialogs = new CopyOnWriteArrayList<>();
    /**
     * Non-null once start has run, which start uses as its run-once guard.
     */
    public static ServerStandIn server;
    public static Injector injector;
    /**
     * Set by mainWindow; otherStages leaves it out.
     */
    public static Stage mainStage;
    /**
     * Kept so that controller can read the controllers this loader created.
     */
    private static FXMLControllersLoader mainLoader;

    /** The table used by most tests, in the charset the input tab starts with. */
    public static final String[] ROWS = {
        "Taxon;Sídlo;Lokalita;Šířka;Délka;Přesnost;Zdroj souřadnic;Datum;Datum 2;Nálezci;Zdroj;Projekt;Negativní;Fytochorion",
        "Carex nigra;Brno;Údolí Svitavy;49.21;16.62;Metry;Od autora;12.5.2001;;Jan Novák, Marie Svobodová;Terénní zápisník;Mapování flóry Moravy;;Brněnské Pohoří",
        "Pulsatilla grandis;Mikulov;Svatý kopeček;48.80;16.64;Kilometry;Od autora;1.4.2005;5. 6. 2005;Petr Dvořák;Terénní zápisník;Květena Pálavy;1;Pavlovské vrchy",
        "Carex  acuta;Brno;Údolí Svitavy;49.21;16.62;Metry;Od autora;2003;;Jan Novák;Terénní zápisník;Mapování flóry Moravy;;Brněnské Pohoří",
    };

    /** Database column of the mapping tree, then the table's column mapped under it. */
    public static final String[][] MAPPING = {
        {"Taxon", "Taxon"}, {"Fytochorion", "Fytochorion"}, {"Sídlo", "Sídlo"}, {"Lokalita", "Lokalita"},
        {"Zeměpisná šířka", "Šířka"}, {"Zeměpisná délka", "Délka"}, {"Přesnost souřadnic", "Přesnost"},
        {"Zdroj souřadnic", "Zdroj souřadnic"}, {"Datum1", "Datum"}, {"Datum2", "Datum 2"},
        {"Nálezci", "Nálezci"}, {"Zdroj", "Zdroj"}, {"Projekt", "Projekt"}, {"Negativní nález", "Negativní"},
    };

    private TestSupport() {
    }

    /**
     * Synchronized and guarded by server, so every test class may call it and only the first call
     * does the work.
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        // Deletes the .vratickaimport folder in the user's home, with everything under it, if the
        // folder exists.
        deleteTree(Paths.get(System.getProperty("user.home"), ".vratickaimport"));
        // Port 0 lets the server take any free port, which getPort then reports for the code base.
        server = new ServerStandIn(0, Paths.get("stubs/server-data.json"));
        pointAt(server.getPort());
        // From here on, Web Start service lookups by the program go to WebStartStandIn.
        ServiceManager.setServiceManagerStub(new WebStartStandIn());
        CompletableFuture<Void> started = new CompletableFuture<>();
        // Platform.startup may run only once per JVM, and the guard above keeps it to one call;
        // its callback completes the future once the toolkit is up.
        Platform.startup(() -> started.complete(null));
        // Keeps the toolkit alive after the last window closes, for example after
        // closeOtherStages, so later runLater calls still execute.
        Platform.setImplicitExit(false);
        // Blocks until the toolkit runs, so callers can post work right away.
        started.join();
        // Fills the shared LoginSingleton before any test, so code that reads it finds a name and
        // a password.
        LoginSingleton.getInstance().setName("botanik");
        LoginSingleton.getInstance().setPassword("kapradi");
    }

    /** Points the Web Start code base at a port of this machine. */
    public static void pointAt(int port) {
        System.setProperty(WebStartStandIn.CODEBASE, "http://127.0.0.1:" + port + "/www/applets/");
    }

    /**
     * Restores the state ProxySingleton starts in (no host, user or password, port -1);
     * ModelRulesTest calls it after each test.
     */
    public static void noProxy() {
        ProxySingleton ps = ProxySingleton.getInstance();
        ps.setHost(null);
        ps.setPort(-1);
        ps.setUser(null);
        ps.setPassword(null);
    }

    /** Loads the main window as LoginController does, once, and shows it. */
    public static synchronized void mainWindow() throws IOException {
        // start comes first, because the window needs the JavaFX toolkit and the server.
        start();
        // The window is built once per JVM, and every later caller shares it and its controllers.
        if (mainStage != null) {
            return;
        }
        // The stage and scene must be created on the JavaFX thread; going through call also
        // answers any dialog shown while loading.
        call(() -> {
            injector = Guice.createInjector(new DepInjectionModule());
            mainLoader = new FXMLControllersLoader(TestSupport.class.getResource("/fxml/Scene.fxml"), null,
                    new JavaFXBuilderFactory(), injector);
            // The loader keeps the controllers it creates, and controller reads them later.
            Parent root = mainLoader.load();
            mainStage = new Stage();
            mainStage.setScene(new Scene(root));
            mainStage.show();
            return null;
        });
    }

    /**
     * Reads the main loader's private controllers collection by reflection and returns the first
     * element of the given type. mainWindow must have run first, and a type with no instance fails
     * the test with an AssertionError.
     */
    public static <T> T controller(Class<T> type) {
        for (Object c : (Collection<?>) get(mainLoader, "controllers")) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
        }
        throw new AssertionError("no controller " + type);
    }

    /** Runs on the JavaFX thread and waits, answering every dialog opened meanwhile. */
    public static <T> T call(Callable<T> task) {
        CompletableFuture<T> result = new CompletableFuture<>();
        // Catching Throwable hands even an Error back through the future instead of losing it on
        // the JavaFX thread.
        Platform.runLater(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        // Sixty-second deadline, checked after each 50 ms slice.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                // Waits in 50 ms slices rather than all at once: a task that opens a dialog with
                // showAndWait cannot finish until a button is pressed, and answerDialogs presses
                // it between slices.
                return result.get(50, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                answerDialogs();
            } catch (InterruptedException | ExecutionException e) {
                // An ExecutionException wraps what the task threw. The cause is rethrown unchanged
                // when unchecked and wrapped otherwise, so assertions see the original exception;
                // an interruption has no cause and is wrapped itself.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
            }
            // Reached only after a timed-out slice, so a stuck task fails with this message
            // instead of waiting forever.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the JavaFX thread did not answer");
            }
        }
    }

    /**
     * Same as call, for work that returns nothing.
     */
    public static void run(Runnable task) {
        call(() -> {
            task.run();
            return null;
        });
    }

    /** Waits until the condition, read on the JavaFX thread, holds. */
    public static void waitFor(BooleanSupplier condition) {
        // Each check is a full call round trip, followed by a 50 ms pause and a dialog round;
        // gives up after 60 s.
        long end = System.currentTimeMillis() + 60000;
        while (!call(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            sleep(50);
            answerDialogs();
        }
    }

    /** Waits until a service has run to its end and the dialogs of its handlers are answered. */
    public static void waitDone(Service<?> service) {
        // isRunning is read on the JavaFX thread, where the Service's state changes.
        waitFor(() -> !service.isRunning());
        // Handlers may open one dialog after another; done when none has shown for a while.
        for (int quiet = 0; quiet < 10; quiet++) {
            // A round counts as busy when any showing window has a DialogPane as its root.
            if (call(() -> Window.getWindows().stream().anyMatch(
                    w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane))) {
                // The loop increment turns this into 1, so nine quiet rounds (about 450 ms plus
                // round trips) must follow the last dialog, and ten when no dialog ever showed.
                quiet = 0;
                answerDialogs();
            }
            sleep(50);
        }
    }

    /**
     * Posts one pass over all windows to the JavaFX thread and waits at most 10 s for it.
     */
    private static void answerDialogs() {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            // Copied first, because firing a button closes the dialog and changes the window list
            // being walked.
            for (Window w : new ArrayList<>(Window.getWindows())) {
                if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane) {
                    DialogPane pane = (DialogPane) w.getScene().getRoot();
                    // Header and content are joined by " | "; a null header appears as the text
                    // "null".
                    dialogs.add(pane.getHeaderText() + " | " + pane.getContentText());
                    ((Button) pane.lookupButton(pane.getButtonTypes().get(0))).fire();
                }
            }
            done.complete(null);
        });
        try {
            done.get(10, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            // the JavaFX thread is busy; the next round answers
        }
    }

    /** The last dialog answered since the list was cleared, or null. */
    public static String lastDialog() {
        return dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1);
    }

    /** Text of a page shown in a WebView, once it has loaded some. */
    public static String pageText(WebView view, String expected) {
        // A one-element array, because the lambda cannot assign a local; it keeps the last text
        // read for the return.
        String[] text = new String[1];
        waitFor(() -> {
            // Until a document exists, no script runs and the text counts as empty.
            Object body = view.getEngine().getDocument() == null ? null
                    : view.getEngine().executeScript("document.body ? document.body.innerText : ''");
            // Non-breaking spaces (U+00A0) become plain spaces, so expected strings can use
            // ordinary ones.
            text[0] = body == null ? "" : body.toString().replace('\u00a0', ' ');
            return text[0].contains(expected);
        });
        return text[0];
    }

    public static Path writeCsv(String charset, String... rows) throws IOException {
        // Created in the user's home with the prefix nalezy and the suffix .csv.
        Path file = Files.createTempFile(Paths.get(System.getProperty("user.home")), "nalezy", ".csv");
        // Rows are joined by CRLF and end with one, encoded in the given Java charset such as
        // cp1250; with no rows the file holds just CRLF.
        Files.write(file, (String.join("\r\n", rows) + "\r\n").getBytes(Charset.forName(charset)));
        return file;
    }

    /** Opens a table in the input tab as the file dialog and reload button would. */
    public static void openTable(Path file, String charset, String delimiter, boolean header) {
        // Needs mainWindow first, since controller reads the main loader.
        InputDataController idc = controller(InputDataController.class);
        run(() -> {
            set(idc, "path", file.toString());
            ((ComboBox) get(idc, "charset")).setValue(charset);
            ((ComboBox) get(idc, "column_delimiter")).setValue(delimiter);
            ((CheckBox) get(idc, "table_header")).setSelected(header);
            // Cleared so the wait below sees the columns of this load rather than those of an
            // earlier one.
            idc.table_data.getColumns().clear();
            // The cast passes the event as one null argument; without it, null would become the
            // varargs array itself and invoke would fail reading its length.
            invoke(idc, "handleReloadButtonAction", (Object) null);
        });
        // The reload may finish later, so this waits until it has built columns.
        waitFor(() -> !idc.table_data.getColumns().isEmpty());
        // An empty round trip, so tasks the reload posted to the JavaFX thread earlier run before
        // the caller goes on.
        run(() -> { });
    }

    /** Puts an input column, or a 'quoted' literal, under a database column and adds it. */
    public static void map(String databaseColumn, String value) {
        ColumnMappingController cmc = controller(ColumnMappingController.class);
        run(() -> {
            TreeView tree = get(cmc, "database_columns");
            ListView list = get(cmc, "table_columns");
            // Only the root's children are searched. The last item equal to the name is selected,
            // and with no match the previous selection stays.
            for (Object o : tree.getRoot().getChildren()) {
                if (((TreeItem) o).getValue().equals(databaseColumn)) {
                    tree.getSelectionModel().select(o);
                }
            }
            // A value in single quotes is a literal: 'ověřeno' becomes ověřeno in input_value and
            // the list selection is cleared; otherwise the list item equal to value is selected.
            if (value.startsWith("'")) {
                list.getSelectionModel().clearSelection();
                ((TextField) get(cmc, "input_value")).setText(value.substring(1, value.length() - 1));
            } else {
                list.getSelectionModel().select(value);
            }
            // Runs the add handler once per call, so two calls for one database column add two
            // entries, as CheckDataTest does.
            invoke(cmc, "handleInputColumnAdd");
        });
    }

    /** Opens the standard table, maps it and imports it into the work table. */
    public static void importRows(String... rows) throws IOException {
        importRows(new String[0][], rows);
    }

    /** The same, with more columns mapped as {database column, input column}. */
    public static void importRows(String[][] extra, String... rows) throws IOException {
        // Every import goes through the one shared window and its controllers.
        mainWindow();
        // cp1250 is the Java name for the Windows 1250 entry chosen in the input tab; ';'
        // separates fields and the first row is the header, for example ROWS[0].
        openTable(writeCsv("cp1250", rows), "Windows 1250", ";", true);
        // MAPPING is added first, then extra, in array order.
        for (String[] m : MAPPING) {
            map(m[0], m[1]);
        }
        for (String[] m : extra) {
            map(m[0], m[1]);
        }
        ColumnMappingController cmc = controller(ColumnMappingController.class);
        // The import starts on the JavaFX thread. Its Service is the controller's private field
        // iim, which waitDone follows to its end while answering its dialogs.
        run(() -> invoke(cmc, "handleInputImport"));
        waitDone(get(cmc, "iim"));
    }

    /**
     * Created on the first call to bean and kept for the JVM.
     */
    private static ClassPathXmlApplicationContext context;

    /** A bean of the program's Spring context. */
    public static synchronized <T> T bean(String id) {
        if (context == null) {
            context = new ClassPathXmlApplicationContext("config/Beans.xml");
        }
        // Unchecked: a wrong T only shows up as a ClassCastException at the caller.
        @SuppressWarnings("unchecked")
        T bean = (T) context.getBean(id);
        return bean;
    }

    /** Rows of a query as lists of strings. */
    public static List<List<String>> query(String sql) {
        H2db db = bean("h2db");
        try {
            Connection conn = db.getConn();
            // The statement and result set close through try-with-resources, and the connection in
            // the finally block.
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
                List<List<String>> rows = new ArrayList<>();
                while (rs.next()) {
                    List<String> row = new ArrayList<>();
                    // JDBC numbers columns from 1. Every value is read as a string, so SQL NULL
                    // becomes null, as in the expected lists of ModelRulesTest.
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        row.add(rs.getString(i));
                    }
                    rows.add(row);
                }
                return rows;
            } finally {
                conn.close();
            }
        } catch (Exception e) {
            // Any failure, SQL or not, surfaces unchecked, with the original exception as its
            // cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * First column of each row, in the query's order; for example, SELECT orig FROM project ORDER
     * BY id gives one value per project row.
     */
    public static List<String> column(String sql) {
        List<String> values = new ArrayList<>();
        for (List<String> row : query(sql)) {
            values.add(row.get(0));
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object target, String name) {
        try {
            return (T) field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Walks from the class up to Object and takes the first declared field with that name, so a
     * subclass field hides its parent's; no match fails the test.
     */
    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new AssertionError("no field " + name);
    }

    public static Object invoke(Object target, String name, Object... args) {
        // Matches methods by name and argument count only, taking the first one found while
        // walking up from the class.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (ReflectiveOperationException e) {
                        // An InvocationTargetException carries what the method threw, and it is
                        // unwrapped the same way as in call.
                        Throwable cause = e.getCause() != null ? e.getCause() : e;
                        throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name + Arrays.toString(args));
    }

    /** Windows shown besides the main window and dialogs. */
    public static List<Stage> otherStages() {
        // The window list is read on the JavaFX thread, which owns it.
        return call(() -> {
            List<Stage> stages = new ArrayList<>();
            for (Window w : Window.getWindows()) {
                // Keeps only showing stages other than mainStage whose root is not a DialogPane.
                if (w instanceof Stage && w != mainStage && w.isShowing()
                        && !(w.getScene().getRoot() instanceof DialogPane)) {
                    stages.add((Stage) w);
                }
            }
            return stages;
        });
    }

    public static void closeOtherStages() {
        for (Stage s : otherStages()) {
            // Each close runs on the JavaFX thread as its own round trip.
            run(s::close);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it; the sleep simply ends early.
            Thread.currentThread().interrupt();
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (var paths = Files.walk(dir)) {
                // Reverse path order puts every path after everything under it, for example
                // dir/a/b, then dir/a, then dir, so each folder is empty when deleted; a failed
                // delete is ignored.
                paths.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
            }
        }
    }
}
