/*
 * Shows the rows of the INPUT database table in an editable TableView, checks every row field by
 * field, and reports errors and duplicate groups as HTML in a WebView. When that check passes, it
 * splits the data into separate tables. initialize takes the models and helpers from a Spring XML
 * context, creates INPUT if it is missing, and loads the table. Checking and duplicate deletion
 * run checkData on a background Task. checkData returns HTML, which the Task's succeeded handler
 * shows after reloading the table. Only a check with no bad rows enables separation and fills the
 * computed coordinate and date columns. Separation then imports each model's table and reloads the
 * injected controller that shows it.
 */
package org.renralor.vratickaimport3;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.URL;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.renralor.model.CollectorModel;
import org.renralor.model.CoordaccuracyModel;
import org.renralor.model.CoordsourceModel;
import org.renralor.model.InputImportModel;
import org.renralor.model.NamedPlaceModel;
import org.renralor.model.PhytochorionModel;
import org.renralor.model.ProjectModel;
import org.renralor.model.SourceModel;
import org.renralor.model.TaxonModel;
import org.renralor.utils.DbUtils;
import org.renralor.utils.ErrorLog;
import org.renralor.utils.Messages;
import org.renralor.utils.Utils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * With Guice singleton scope there is one instance per injector, so the data list and columnsNames
 * persist across reloads, checks and edits.
 */
@Singleton
public class LoadedDataController implements Initializable {

    @FXML
    private Button check_data;

    @FXML
    private Button reload_data;

    /**
     * Displays the HTML built by checkData and getDuplicity, wrapped by showCheckResult.
     */
    @FXML
    private WebView check_result;

    /**
     * A raw TableView: each item is an ObservableList of strings, one per result-set column, in
     * column order.
     */
    @FXML
    private TableView table_input;

    /**
     * Disabled until checkData finds no bad rows, and disabled again after a successful
     * separation.
     */
    @FXML
    private Button separate_data;

    /**
     * Enabled only while the last check found duplicate groups.
     */
    @FXML
    private Button delete_duplicity;

    /**
     * The injected controllers are reloaded by handleSeparateData, each right after its model has
     * built and filled its table.
     */
    @Inject
    private TaxonController tc;

    @Inject
    private CollectorController cc;

    @Inject
    private ProjectController pc;

    @Inject
    private SourceController sc;

    @Inject
    private NamedPlaceController npc;

    @Inject
    private PhytochorionController phc;

    @Inject
    private CoordaccuracyController cac;

    @Inject
    private CoordsourceController csc;

    /**
     * The helpers and models below are Spring beans assigned in initialize, so they are null until
     * initialize has run.
     */
    private ErrorLog errlog;

    private Messages msg;

    private InputImportModel iim;

    /**
     * Replaced as a whole by loadData and set as the table's items, so a table row position
     * indexes straight into this list. saveChangeValue relies on that.
     */
    private ObservableList<ObservableList> data;

    /**
     * Maps a column header to its 0-based position in a row list. put replaces the index of an
     * existing header, so after a reload each header points at its latest position.
     */
    private Map<String, Integer> columnsNames = new HashMap<>();

    private TaxonModel tm;

    private CollectorModel cm;

    private ProjectModel pm;

    private SourceModel sm;

    private NamedPlaceModel npm;

    private PhytochorionModel phm;

    private CoordaccuracyModel cam;

    private CoordsourceModel csm;

    private DbUtils du;

    private Utils utils;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // A new Spring context is built from config/Beans.xml on the classpath. Beans are looked
        // up by name and cast, so a missing bean or a mismatched type throws here and stops
        // initialization.
        ApplicationContext context = new ClassPathXmlApplicationContext("config/Beans.xml");

        this.errlog = (ErrorLog) context.getBean("errorLog");

        this.msg = (Messages) context.getBean("messages");

        this.iim = (InputImportModel) context.getBean("inputImportModel");

        this.tm = (TaxonModel) context.getBean("taxonModel");

        this.cm = (CollectorModel) context.getBean("collectorModel");

        this.pm = (ProjectModel) context.getBean("projectModel");

        this.sm = (SourceModel) context.getBean("sourceModel");

        this.npm = (NamedPlaceModel) context.getBean("namedPlaceModel");

        this.phm = (PhytochorionModel) context.getBean("phytochorionModel");

        this.cam = (CoordaccuracyModel) context.getBean("coordaccuracyModel");

        this.csm = (CoordsourceModel) context.getBean("coordsourceModel");

        this.du = (DbUtils) context.getBean("dbUtils");

        this.utils = (Utils) context.getBean("utils");

        Tooltip tooltip = new Tooltip();
        tooltip.setText("Zobrazení dat");
        reload_data.setTooltip(tooltip);

        tooltip = new Tooltip();
        tooltip.setText("Kontrola dat");
        check_data.setTooltip(tooltip);

        // This tooltip is attached to separate_data further down, next to the code that disables
        // that button.
        Tooltip separateTooltip = new Tooltip();
        separateTooltip.setText("Rozdělení dat");

        tooltip = new Tooltip();
        tooltip.setText("Smazání duplicitních řádků");
        delete_duplicity.setTooltip(tooltip);

        // When createTable creates INPUT, the handleReload call below finds the table and builds
        // its columns even on a fresh database.
        if (!du.tableExist("INPUT")) {
            iim.createTable();
        }

        separate_data.setTooltip(separateTooltip);
        // Both action buttons start disabled; only checkData turns them on, depending on its
        // result.
        separate_data.setDisable(true);

        delete_duplicity.setDisable(true);

        // The table is loaded first, then the result pane is given the empty HTML frame from
        // showCheckResult.
        handleReload();
        showCheckResult("");

    }

    @FXML
    public void handleReload() {
        // Columns must be rebuilt before loadData, because each cell factory reads its value by
        // the index captured when the column was built. Without INPUT nothing happens and the
        // current columns and items stay as they are.
        if (du.tableExist("INPUT")) {
            setTableColumns();
            loadData();
        }
    }

    @FXML
    public void handleDeleteDuplicity() {
        // On the worker thread, the duplicates are deleted first and the data is then checked
        // again. updateMessage carries checkData's HTML back, and the succeeded handler reads it
        // with getMessage; the returned string is not read.
        final Task task = new Task() {
            @Override
            protected Object call() throws Exception {
                iim.deleteDuplicity();
                updateMessage(checkData());
                return "Gone";
            }
        };
        // The cursor is changed on the JavaFX thread, before the task and in its handler.
        Stage stage = (Stage) check_data.getScene().getWindow();
        stage.getScene().setCursor(Cursor.WAIT);
        new Thread(task).start();
        task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent t) {
                stage.getScene().setCursor(Cursor.DEFAULT);
                // Reloading before showing the report makes the table match the rows left after
                // deletion.
                handleReload();
                showCheckResult(task.getMessage().toString());
            }
        });
    }

    @FXML
    public void handleCheckData() {

        // Task for check
        final Task task = new Task() {
            @Override
            protected Object call() throws Exception {
                updateMessage(checkData());
                return "Gone";
            }
        };
        // The cursor is changed on the JavaFX thread, before the task and in its handler.
        Stage stage = (Stage) check_data.getScene().getWindow();
        stage.getScene().setCursor(Cursor.WAIT);
        new Thread(task).start();
        task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent t) {
                stage.getScene().setCursor(Cursor.DEFAULT);
                // The table is reloaded before the report is shown, so the rows on screen are the
                // ones the report describes.
                handleReload();
                showCheckResult(task.getMessage().toString());
            }
        });

    }

    /**
     * Rebuilds every column from the labels in INPUT's result-set metadata. JDBC numbers columns
     * from 1 while row lists count from 0, so the label at JDBC index 1 becomes column 0 and its
     * cells show row.get(0). A SQLException is logged and shown, and the columns built so far are
     * kept.
     */
    private void setTableColumns() {

        ResultSet input = iim.getData();

        table_input.getColumns().clear();

        List<String> columnsName = new ArrayList<>();

        try {

            ResultSetMetaData rsMetaData = input.getMetaData();
            int numberOfColumns = 0;

            // numberOfColumns is raised before use, so it runs 1..getColumnCount(), the range JDBC
            // accepts.
            while (numberOfColumns < rsMetaData.getColumnCount()) {
                numberOfColumns++;
                columnsName.add(rsMetaData.getColumnLabel(numberOfColumns));
            }

            int columnIndex = 0;

            for (final String header : columnsName) {
                // The loop index is copied into a final local so the anonymous cell factory can
                // capture it.
                final int column = columnIndex;
                TableColumn col = new TableColumn(header);

                col.setCellValueFactory(
                        new Callback<TableColumn.CellDataFeatures<ObservableList, String>, ObservableValue<String>>() {
                    @Override
                    public ObservableValue<String> call(TableColumn.CellDataFeatures<ObservableList, String> param) {
                        // Cells never receive null here, because loadData stores "" for any blank
                        // database value.
                        return new SimpleStringProperty(param.getValue().get(column).toString());
                    }
                });

                // The ID column is marked read-only; saveChangeValue uses the first column's value
                // as the key when it writes an edit.
                if (header.equals("ID_INPUT")) {
                    col.getStyleClass().add("columnid");
                    col.setEditable(false);
                }

                if (header.equals("Datum 1")) {
                    col.getStyleClass().add("noedit");
                    col.setEditable(false);
                }

                if (header.equals("DATUM 1")) {
                    col.getStyleClass().add("noedit");
                    col.setEditable(false);
                }

                if (header.equals("ZEMĚPISNÁ ŠÍŘKA")) {
                    col.getStyleClass().add("noedit");
                    col.setEditable(false);
                }

                if (header.equals("ZEMĚPISNÁ DÉLKA")) {
                    col.getStyleClass().add("noedit");
                    col.setEditable(false);
                }

                if (header.equals("VZDÁLENOST LOKALITY OD SÍDLA")) {
                    col.getStyleClass().add("noedit");
                    col.setEditable(false);
                }

                // This else pairs only with the DATUM 2 test. Every other header, including those
                // marked non-editable above, gets a text-field cell and the commit handler, and
                // their setEditable(false) is what blocks editing there.
                if (header.equals("DATUM 2")) {
                    col.getStyleClass().add("noedit");
                    col.setEditable(false);
                } else {
                    col.setCellFactory(TextFieldTableCell.forTableColumn());
                    col.setOnEditCommit(
                            new EventHandler<TableColumn.CellEditEvent<ObservableList, String>>() {
                        @Override
                        public void handle(TableColumn.CellEditEvent<ObservableList, String> t) {
                            saveChangeValue(t);
                        }
                    }
                    );
                }
                // The recorded index is the column's position in the row list, which
                // saveChangeValue uses to place an edited value.
                columnsNames.put(header, columnIndex);
                table_input.getColumns().addAll(col);
                columnIndex++;
            }

        } catch (SQLException ex) {
            String message = "Nezdařilo se nastavit sloupce pro tabulku input";
            errlog.logErr(ExceptionUtils.getStackTrace(ex), message);
            String err[] = ExceptionUtils.getRootCauseStackTrace(ex);
            msg.showErr(err[0] + err[1], message);
        }

    }

    /**
     * Writes the new value into the in-memory row at the edited column's index and then into the
     * database. The database write happens only when checkValue accepts the value. On rejection a
     * warning is shown, but the row list still holds the new text until the next reload. Element 0
     * of the row is passed as the record key.
     */
    private void saveChangeValue(TableColumn.CellEditEvent event) {
        ObservableList row = data.get(event.getTablePosition().getRow());
        row.set(columnsNames.get(event.getTableColumn().getText()), event.getNewValue());
        data.set(event.getTablePosition().getRow(), row);
        if (checkValue(event.getTableColumn().getText(), event.getNewValue().toString())) {
            iim.saveValue(row.get(0).toString(), event.getNewValue().toString(), event.getTableColumn().getText());
        } else {
            msg.showWarn(null, "Nesprávný formát");
        }
    }

    /**
     * Finds the SQL type of the edited column in INPUT. The header is turned into a column name by
     * iim.getColumnName and upper-cased, and du looks up its type. DOUBLE values must pass
     * utils.isDouble and DATE values utils.isDate. Any other type accepts any text.
     */
    private boolean checkValue(String columnName, String value) {
        boolean result = false;
        switch (du.getColumnType("INPUT", iim.getColumnName(columnName).toUpperCase())) {
            case "DOUBLE":
                result = utils.isDouble(value);
                break;
            case "DATE":
                result = utils.isDate(value);
                break;
            default:
                result = true;
        }
        return result;
    }

    /**
     * Reads the whole INPUT result set into a new data list and shows it. The row count comes from
     * last() and getRow(), so getData must return a scrollable result set. With 3 rows, last()
     * lands on row 3, getRow() gives 3, and the loop reads 3 rows, calling next() after each. An
     * empty set gives 0 and an empty table.
     */
    public void loadData() {

        ResultSet input = iim.getData();

        try {
            ResultSetMetaData rsMetaData = input.getMetaData();

            input.last();
            int numberOfRows = input.getRow();
            // Back to the first row
            input.first();

            data = FXCollections.observableArrayList();

            // Loop through rows
            for (int a = 0; a < numberOfRows; a++) {
                //Iterate Row
                ObservableList row = FXCollections.observableArrayList();
                // JDBC column indices start at 1, so the loop runs 1..getColumnCount() and fills
                // list positions 0..n-1.
                for (int i = 1; i <= rsMetaData.getColumnCount(); i++) {
                    // StringUtils.isBlank is true for null, empty and whitespace-only values, so
                    // all three are shown as "".
                    if (StringUtils.isBlank(input.getString(i))) {
                        row.add("");
                    } else {
                        row.add(input.getString(i));
                    }
                }
                data.add(row);
                input.next();
            }

            table_input.setItems(data);

        } catch (SQLException ex) {
            ex.printStackTrace();

            String message = "Nezdařilo se získání dat z tabulky input";
            errlog.logErr(ExceptionUtils.getStackTrace(ex), message);
            String err[] = ExceptionUtils.getRootCauseStackTrace(ex);
            msg.showErr(err[0] + err[1], message);
        }
    }

    /**
     * Builds an HTML report with one paragraph per row that has errors, counting errors per row
     * and in total. Each row's messages are joined with "; " by addDelim. For example, a row
     * missing both SÍDLO and LOKALITA ends with err 2 and message "chybí zadané <b>SÍDLO</b>;
     * chybí zapsaná <b>LOKALITA</b>". The method runs on a worker thread, so every node change
     * goes through Platform.runLater.
     */
    public String checkData() {

        ResultSet input = iim.getData();
        String message = "";
        String checkMsg = "";
        int errCount = 0;
        int badRow = 0;
        int err = 0;
        try {
            //   Go to the last line to get number of rows
            input.last();
            // The same last()/getRow() count as in loadData. An empty set gives 0 rows, no
            // paragraphs, and the no-errors branch below.
            int numberOfRows = input.getRow();
            input.first();

            checkMsg = "<div style='font-family:sans-serif;font-size:12px'>";

            for (int a = 0; a < numberOfRows; a++) {

                // The report names rows by their ID_INPUT value, not by loop position.
                int idInput = input.getInt("ID_INPUT");

                // TAXON -----------------------------------------------------------------------
                // TAXON - check if not blank
                if (StringUtils.isBlank(input.getString("TAXON"))) {
                    // This is the first check, so it assigns instead of appending; message is
                    // always empty here because it is reset at the end of every pass.
                    message = " chybí zadný <b>TAXON</b>";
                    err++;
                }

                // ORIGINALTAXON -----------------------------------------------------------------------
                // LENGTH
                String originaltaxon = input.getString("ORIGINALTAXON");
                if (!StringUtils.isBlank(originaltaxon)) {

                    if (originaltaxon.length() > 100) {
                        message += addDelim(message) + "<b>ORIGINÁLNÍ JMÉNO TAXONU</b> je delší než 100 znaků";
                        err++;
                    }
                }

                // ABBREV -----------------------------------------------------------------------
                // LENGTH
                String abbrev = input.getString("ABBREV");
                if (!StringUtils.isBlank(abbrev)) {
                    if (abbrev.length() > 10) {
                        message += addDelim(message) + "zkratka <b>PŘESNOST URČENÍ</b> je delší než 10 znaků";
                        err++;
                    }

                }

                // AREA -----------------------------------------------------------------------
                // LENGTH
                String area = input.getString("AREA");

                if (!StringUtils.isBlank(area)) {
                    if (area.length() > 75) {
                        message += addDelim(message) + "<b>OBLAST</b> je delší než 50 znaků";
                        err++;
                    }

                }

                // NAMED PLACE-----------------------------------------------------------------------
                // CHECK IF NOTNULL
                if (StringUtils.isBlank(input.getString("NAMEDPLACE"))) {
                    message += addDelim(message) + "chybí zadané <b>SÍDLO</b>";
                    err++;
                }

                // NET MAP AREA -----------------------------------------------------------------------
                // LENGTH
                String netmaparea = input.getString("NETMAPAREA");
                if (!StringUtils.isBlank(netmaparea)) {
                    if (netmaparea.length() > 7) {
                        message += addDelim(message) + "hodnota pro pole <b>KVADRANT</b> je delší než 7 znaků";
                        err++;
                    }
                }

                // LOCALITY -----------------------------------------------------------------------
                // CHECK IF NOTNULL
                String locality = input.getString("LOCALITY");
                if (StringUtils.isBlank(locality)) {
                    message += addDelim(message) + "chybí zapsaná <b>LOKALITA</b>";
                    err++;

                } else // LENGTH
                {
                    if (locality.length() > 500) {
                        message += addDelim(message) + "<b>LOKALITA</b> je delší než 500 znaků";
                        err++;
                    }
                }

                // LONGITUDEORIG -----------------------------------------------------------------------
                // CHECK IF NOTNULL
                String longitudeorig = input.getString("LONGITUDEORIG");
                if (StringUtils.isBlank(longitudeorig)) {
                    message += addDelim(message) + "chybí <b>ZEMĚPISNÁ DÉLKA</b>";
                    err++;
                } // FORMAT
                else if (utils.transformLongitude(longitudeorig) == null) {
                    message += addDelim(message) + "<b>ZEMĚPISNÁ DÉLKA</b> není desetinné číslo nebo nemá tvar např. 14:21:32.445E";
                    err++;
                }

                // LATITUDEORIG -----------------------------------------------------------------------
                // CHECK IF NOTNULL
                String latitudeorig = input.getString("LATITUDEORIG");
                if (StringUtils.isBlank(latitudeorig)) {
                    message += addDelim(message) + "chybí <b>ZEMĚPISNÁ ŠÍŘKA</b>";
                    err++;
                } else // FORMAT
                {
                    if (utils.transformLatitude(latitudeorig) == null) {
                        message += addDelim(message) + "<b>ZEMĚPISNÁ ŠÍŘKA</b> není desetinné číslo nebo nemá tvar STUPNĚ:MINUTY:VTEŘINY";
                        err++;
                    }
                }

                // COORDACCURACY -----------------------------------------------------------------------
                // CHECK IF NOTNULL
                String coordaccuracy = input.getString("COORDACCURACY");
                if (StringUtils.isBlank(coordaccuracy)) {
                    message += addDelim(message) + "chybí <b>PŘESNOST SOUŘADNIC</b>";
                    err++;
                }

                // COORDSOURCE -----------------------------------------------------------------------
                // CHECK IF NOTNULL
                String coordsource = input.getString("COORDSOURCE");
                if (StringUtils.isBlank(coordsource)) {
                    message += addDelim(message) + "chybí <b>ZDROJ SOUŘADNIC</b>";
                    err++;
                }

                // ALTITUDE -----------------------------------------------------------------------
                // FORMAT
                String altitude = input.getString("ALTITUDE");
                if (!StringUtils.isBlank(altitude)) {
                    if (!utils.isInteger(altitude)) {
                        message += addDelim(message) + "<b>NADMOŘSKÁ VÝŠKA</b> není celé číslo";
                        err++;
                    }
                }

                // BIOTOPE -----------------------------------------------------------------------
                // LENGTH
                String biotope = input.getString("BIOTOPE");
                if (!StringUtils.isBlank(biotope)) {
                    if (biotope.length() > 100) {
                        message += addDelim(message) + "<b>BIOTOP</b> je delší než 100 znaků";
                        err++;
                    }
                }

                // ABUND -----------------------------------------------------------------------
                // LENGTH
                String abund = input.getString("ABUND");
                if (!StringUtils.isBlank(abund)) {
                    if (abund.length() > 100) {
                        message += addDelim(message) + "<b>POČETNOST</b> je delší než 100 znaků";
                        err++;
                    }
                }

                // LOCALITYNOTE -----------------------------------------------------------------------
                // LENGTH
                String localitynote = input.getString("LOCALITYNOTE");
                if (!StringUtils.isBlank(localitynote)) {
                    if (localitynote.length() > 255) {
                        message += addDelim(message) + "<b>POZNÁMKA K LOKALITĚ</b> je delší než 255 znaků";
                        err++;
                    }
                }

                // OCCURENCENOTE -----------------------------------------------------------------------
                // LENGTH
                String occurencenote = input.getString("OCCURENCENOTE");
                if (!StringUtils.isBlank(occurencenote)) {
                    if (occurencenote.length() > 255) {
                        message += addDelim(message) + "<b>POZNÁMKA K NÁLEZU</b> je delší než 255 znaků";
                        err++;
                    }
                }

                // DATE 1 -----------------------------------------------------------------------
                // CHECK IF NOTNULL
                String date1orig = input.getString("DATE1ORIG");
                if (StringUtils.isBlank(date1orig)) {
                    message += addDelim(message) + "Chybí zapsané <b>DATUM 1</b>";
                    err++;
                } else // FORMAT
                {
                    // A date is rejected when utils.transformDate gives a blank result;
                    // setComputedValue stores that same result in date1.
                    if (StringUtils.isBlank(utils.transformDate(date1orig))) {
                        message += addDelim(message) + "<b>DATUM 1</b> není ve formátu DD. MM. RRRR, DD.MM.RRRR, RRRR-MM-DD, RRRR-MM, RRRR nebo s.d.";
                        err++;
                    }
                }

                // DATE 2 -----------------------------------------------------------------------
                String date2orig = input.getString("DATE2ORIG");
                // DATUM 2 is optional: only a non-blank value is checked for format.
                if (!StringUtils.isBlank(date2orig)) // FORMAT
                {
                    if (StringUtils.isBlank(utils.transformDate(date2orig))) {
                        message += addDelim(message) + "<b>DATUM 2</b> není ve formátu DD. MM. RRRR, DD.MM.RRRR, RRRR-MM-DD, RRRR-MM, RRRR nebo s.d.";
                        err++;
                    }
                }

                // COLLECTOR -----------------------------------------------------------------------
                // CHECK IF NOTNULL
                String collectors = input.getString("COLLECTORS");
                if (StringUtils.isBlank(collectors)) {
                    message += addDelim(message) + "chybí zapsaní <b>NÁLEZCI</b>";
                    err++;
                }

                // HERBARIUM -----------------------------------------------------------------------
                // LENGTH
                String herbarium = input.getString("HERBARIUM");
                if (!StringUtils.isBlank(herbarium)) {
                    if (herbarium.length() > 255) {
                        message += addDelim(message) + "<b>HERBÁŘ</b> je delší než 255 znaků";
                        err++;
                    }
                }

                // SOURCE -----------------------------------------------------------------------
                // CHECK IF NOTNULL
                String source = input.getString("SOURCE");
                if (StringUtils.isBlank(source)) {
                    message += addDelim(message) + "chybí zapsaný <b>ZDROJ</b>";
                    err++;
                }

                // PROJECT -----------------------------------------------------------------------
                // CHECK IF NOTNULL
                String project = input.getString("PROJECT");
                if (StringUtils.isBlank(project)) {
                    message += addDelim(message) + "chybí zapsaný <b>PROJEKT</b>";
                    err++;
                }

                // NEGATIVE -----------------------------------------------------------------------
                // CHECK IF NOTNULL
                String negative = input.getString("NEGATIVE");
                if (StringUtils.isBlank(negative)) {
                    message += addDelim(message) + "chybí zapsaný <b>NEGATIVNÍ NÁLEZ</b>";
                    err++;
                }

                // DETERMINATED -----------------------------------------------------------------------
                // LENGTH
                String determinated = input.getString("DETERMINATED");
                if (!StringUtils.isBlank(determinated)) {
                    if (determinated.length() > 100) {
                        message += addDelim(message) + "<b>DETERMINOVAL</b> je delší než 100 znaků";
                        err++;
                    }
                }

                // REVISED -----------------------------------------------------------------------
                // LENGTH
                String revised = input.getString("REVISED");
                if (!StringUtils.isBlank(revised)) {
                    if (revised.length() > 100) {
                        message += addDelim(message) + "<b>REVIDOVAL</b> je delší než 100 znaků";
                        err++;
                    }
                }

                // SCHEDA COUNT -----------------------------------------------------------------------
                // FORMAT
                String schedacount = input.getString("SCHEDACOUNT");
                if (!StringUtils.isBlank(schedacount)) {
                    if (!utils.isInteger(schedacount)) {
                        message += addDelim(message) + "<b>POČET SCHED/HERBÁŘOVÝCH LISTŮ</b> není celé číslo";
                        err++;
                    }
                }

                // err is per row and is reset below; errCount sums it over all rows for the
                // summary line.
                errCount += err;

                // A row counts as bad when it has any message at all.
                if (!StringUtils.isBlank(message)) {
                    badRow++;

                    checkMsg += "<p style='color:red'>Nalezeno <span style ='font-weight:bold'>" + String.valueOf(err) + "</span> chyb na řádku č. <span style ='font-weight:bold'>" + String.valueOf(idInput) + "</span></p>";
                    checkMsg += "<p>";
                    checkMsg += "<span style='font-weight:bold'>Řádek <span style='color:red'>" + String.valueOf(idInput) + "</span></span>, " + message + "<br />";
                    checkMsg += "</p>";
                }

                // message and err are reset for the next row, and the cursor moves on. After the
                // last row, next() leaves the cursor past the end.
                message = "";
                input.next();
                err = 0;

            }

            // Get duplicity
            String duplicity = getDuplicity();
            // With no bad rows, separation is enabled and table editing is switched off until
            // setTableEditable turns it back on. The computed columns are then written.
            // setComputedValue runs on this worker thread right after the UI change is queued, so
            // it may finish before or after that change.
            if (badRow == 0) {
                checkMsg += "<span style = 'color:green; font-weight:bold'>" + "Nebyly nalezeny žádné chyby" + "</span>";
                checkMsg += duplicity;
                // The check runs on a worker thread; the nodes are changed on the JavaFX thread.
                Platform.runLater(() -> {
                    separate_data.setDisable(false);
                    if (duplicity.length() > 0) {
                        delete_duplicity.setDisable(false);
                    } else {
                        delete_duplicity.setDisable(true);
                    }
                    table_input.setEditable(false);
                });
                setComputedValue();
            } else {
                // The summary is put in front of checkMsg, which already starts with the styled
                // div opened above, so the total appears first and the div is closed after the
                // duplicate section.
                checkMsg = "<p style='font-family:sans-serif;color:red;font-size:14px'>Nalezeno celkem <span style ='font-weight:bold'>" + String.valueOf(errCount) + "</span> chyb na <span style ='font-weight:bold'>" + String.valueOf(badRow) + "</span> řádcích</p>" + checkMsg;
                checkMsg += duplicity;
                // With errors present, separation stays disabled; only the delete button's state
                // depends on duplicates.
                Platform.runLater(() -> {
                    separate_data.setDisable(true);

                    if (duplicity.length() > 0) {
                        delete_duplicity.setDisable(false);
                    } else {
                        delete_duplicity.setDisable(true);
                    }
                });
            }

            checkMsg += "</div>";

        } catch (Exception ex) {

            String m = "Nezdařilo se zkontrolovat data z tabulky input";
            errlog.logErr(ExceptionUtils.getStackTrace(ex), m);
            String errTrace[] = ExceptionUtils.getRootCauseStackTrace(ex);
            Platform.runLater(() -> msg.showErr(errTrace[0] + errTrace[1], m));

        }

        return checkMsg;
    }

    /**
     * Walks an updatable copy of INPUT from the start and writes the parsed longitude, latitude,
     * date1 and, when date2orig is not null, date2. Each row is saved with updateRow. It is called
     * only after a check with no bad rows, so the required original values have already passed the
     * same transforms. JDBC matches column labels regardless of case, so these lower-case names
     * match the upper-case ones used in checkData.
     */
    private void setComputedValue() {
        ResultSet input = iim.getUpdatableData();
        try {

            while (input.next()) {

                // Transform coordinates and dates
                input.updateDouble("longitude", utils.transformLongitude(input.getString("longitudeorig")));
                input.updateDouble("latitude", utils.transformLatitude(input.getString("latitudeorig")));
                input.updateString("date1", utils.transformDate(input.getString("date1orig")));
                if (input.getString("date2orig") != null) {
                    input.updateString("date2", utils.transformDate(input.getString("date2orig")));
                }
                input.updateRow();
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            String message = "Nezdařilo se transformovat souřadnice a datumy";
            errlog.logErr(ExceptionUtils.getStackTrace(ex), message);
            String err[] = ExceptionUtils.getRootCauseStackTrace(ex);
            Platform.runLater(() -> msg.showErr(err[0] + err[1], message));
        }
    }

    private void showCheckResult(String result) {

        // The fragment is wrapped in the HTML header and footer from utils, so callers pass only
        // body content; an empty string gives an empty page.
        check_result.getEngine().loadContent(utils.getHtmlHeader() + result + utils.getHtmlFoot());
        check_result.getEngine().reload();
    }

    /**
     * Gives "; " when s already holds text and "" otherwise, so the first message in a row has no
     * leading separator. For example, addDelim("") is "" and addDelim("chybí…") is "; ".
     */
    private String addDelim(String s) {
        String delim = "";
        if (!StringUtils.isBlank(s)) {
            delim = "; ";
        }
        return delim;
    }

    /**
     * task.run() is called directly, so the whole sequence runs synchronously on the calling
     * thread, and no separate worker thread is started. For each of the eight models the target
     * table is created, filled by importData, and then the matching controller reloads its view,
     * in that order. An exception from call ends the sequence, and the task hands it to the
     * onFailed handler registered before run.
     */
    @FXML
    public void handleSeparateData() {

        final Task task = new Task() {
            @Override
            protected Object call() throws Exception {
                Stage stage = (Stage) separate_data.getScene().getWindow();
                stage.getScene().setCursor(Cursor.WAIT);
                try {
                    // Separate taxa
                    tm.createTable();
                    tm.importData();
                    tc.handleReload();

                    // Separate collectors
                    cm.createTable();
                    cm.importData();
                    cc.handleReload();

                    // Separate projects
                    pm.createTable();
                    pm.importData();
                    pc.handleReload();

                    // Separate sources
                    sm.createTable();
                    sm.importData();
                    sc.handleReload();

                    // Separate named places
                    npm.createTable();
                    npm.importData();
                    npc.handleReload();

                    // Separate phytochorions
                    phm.createTable();
                    phm.importData();
                    phc.handleReload();

                    // Separate coordaccuracies
                    cam.createTable();
                    cam.importData();
                    cac.handleReload();
                    // Separate coordsources
                    csm.createTable();
                    csm.importData();
                    csc.handleReload();

                    // This is reached only when every import and reload above has finished without
                    // throwing.
                    separate_data.setDisable(true);
                } finally {
                    // The finally block resets the cursor even when a step throws.
                    stage.getScene().setCursor(Cursor.DEFAULT);
                }

                return null;
            }
        };

        task.setOnFailed(event -> {
            String message = "Nezdařilo se rozdělit data do tabulek";
            errlog.logErr(ExceptionUtils.getStackTrace(task.getException()), message);
            String[] err = ExceptionUtils.getRootCauseStackTrace(task.getException());
            msg.showErr(err[0] + err[1], message);
        });
        task.run();
    }

    /**
     * Re-enables editing after a clean checkData has switched it off.
     */
    public void setTableEditable() {
        table_input.setEditable(true);
    }

    /**
     * Turns iim.getDuplicity's result into HTML: one paragraph per duplicate group, with the
     * group's count from column 1 and its field values. The number of groups comes from last() and
     * getRow(). With none, it returns "" and checkData keeps the delete button disabled. Field
     * values are HTML-escaped before they are put into the markup. A SQLException is passed on to
     * checkData's handler.
     */
    private String getDuplicity() throws SQLException {
        ResultSet input = iim.getDuplicity();
        input.last();
        int numberOfRows = input.getRow();
        String message = "";

        if (numberOfRows > 0) {
            input.first();
            message = "<div>";
            message += "<p style='color:black;font-size:14px'>Celkový počet duplicitních záznamů: <span style='font-weight:bold'>" + numberOfRows + "</span></p>";

            // The cursor starts on the first group, and next() after each paragraph moves to the
            // following one; the loop runs exactly numberOfRows times.
            for (int a = 0; a < numberOfRows; a++) {
                message += "<p>";
                message += "<span style='font-weight:bold'> Počet duplicit:</span> &nbsp;" + input.getInt(1) + "<br />";
                message += "<span style='font-weight:bold'> Taxon:</span> &nbsp;" + StringEscapeUtils.escapeHtml(input.getString("taxon")) + "<br />";
                message += "<span style='font-weight:bold'> Lokalita:</span> &nbsp;" + StringEscapeUtils.escapeHtml(input.getString("locality")) + "<br />";
                message += "<span style='font-weight:bold'> Zeměpisná šířka:</span> &nbsp;" + StringEscapeUtils.escapeHtml(input.getString("latitudeorig")) + "<br />";
                message += "<span style='font-weight:bold'> Zeměpisná délka:</span> &nbsp;" + StringEscapeUtils.escapeHtml(input.getString("longitudeorig")) + "<br />";
                message += "<span style='font-weight:bold'> Poznámka k lokalitě:</span> &nbsp;" + StringEscapeUtils.escapeHtml(input.getString("localitynote")) + "<br />";
                message += "<span style='font-weight:bold'> Nálezci:</span> &nbsp;" + StringEscapeUtils.escapeHtml(input.getString("collectors")) + "<br />";
                message += "<span style='font-weight:bold'> Datum 1:</span> &nbsp;" + StringEscapeUtils.escapeHtml(input.getString("date1orig")) + "<br />";
                message += "<span style='font-weight:bold'> Datum 2:</span> &nbsp;" + StringEscapeUtils.escapeHtml(input.getString("date2orig")) + "<br />";
                message += "<span style='font-weight:bold'> Poznámka k nálezu:</span> &nbsp;" + StringEscapeUtils.escapeHtml(input.getString("occurencenote")) + "<br />";
                message += "<span style='font-weight:bold'> Poznámka na schedě:</span> &nbsp;" + StringEscapeUtils.escapeHtml(input.getString("schedanote")) + "<br />";
                message += "</p>";
                input.next();
            }
            message += "</div>";
        }
        return message;
    }

}
