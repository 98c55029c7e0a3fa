/*
 * Drives a JavaFX screen that assigns looked-up named places to the rows of an inherited table and
 * measures how far each place lies from its localities. Typing in the combo box fetches matching
 * places from the REST model on a worker thread and fills the list on the FX thread. Saving copies
 * the chosen name, key and coordinates into the selected row, stores distances through the import
 * model and persists the row through the inherited model. Rows are read by position: column 1
 * holds the place name used for every lookup, and columns 2 to 6 hold the assigned name, key, two
 * coordinates and maximum distance.
 */
package org.renralor.vratickaimport3;

import com.google.inject.Singleton;

import java.io.IOException;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TablePosition;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.renralor.model.InputImportModel;
import org.renralor.model.NamedPlaceModel;
import org.renralor.model.RestModel;
import org.renralor.utils.DbUtils;
import org.renralor.utils.ErrorLog;
import org.renralor.utils.Messages;
import org.renralor.utils.Utils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

@Singleton
public class NamedPlaceController extends BaseController {
    @FXML private ProgressIndicator indicator_map_place;
    @FXML private Button reload_data;
    @FXML private Button map_places;
    @FXML private Button clear_places;
    @FXML private Button save_place;
    @FXML private Button delete_place;
    @FXML private Button add_place;
    @FXML private Button decomp_place;
    /**
     * Renders statistics as HTML, always wrapped in the utils header and footer, with a reload
     * after each loadContent.
     */
    @FXML private WebView www_analyze;
    
    /**
     * Same bean name as model, kept under its concrete type for the background mapping calls
     * isRunning, reset, setParams and start.
     */
    private NamedPlaceModel npm;
    /**
     * Source of place suggestions for the combo box, also handed to the mapping run; openDecomp
     * replaces it with a bean from a fresh context.
     */
    private RestModel rm;
    /**
     * Import model behind every distance query and write: coordinates by place, distance analysis,
     * and saving or nulling distances.
     */
    private InputImportModel iim;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Each initialize builds its own Spring context from config/Beans.xml and fills the
        // inherited fields (errlog, msg, model, utils, du) here, so they are set before
        // handleReload runs at the end.
        ApplicationContext context = new ClassPathXmlApplicationContext("config/Beans.xml");
        errlog = (ErrorLog) context.getBean("errorLog");
        msg = (Messages) context.getBean("messages");
        npm = (NamedPlaceModel) context.getBean("namedPlaceModel");
        model = (NamedPlaceModel) context.getBean("namedPlaceModel");
        utils = (Utils) context.getBean("utils");
        du = (DbUtils) context.getBean("dbUtils");
        rm = (RestModel) context.getBean("restModel");
        iim = (InputImportModel) context.getBean("inputImportModel");
        
        // Without the NAMEDPLACE table the reload button is disabled; handleReload checks the same
        // condition, so the table also stays empty.
        if (!du.tableExist("NAMEDPLACE")) reload_data.setDisable(true);
        
        // Vyhledání sídel při psaní do výběrového seznamu
        combo_value.setOnKeyReleased(event -> {
            // Searching starts at two typed characters; arrow keys and Enter are skipped so moving
            // through or confirming the list does not start a new lookup. Each qualifying key
            // release starts its own lookup thread.
            if (combo_value.getEditor().getText().length() > 1 
                    && !event.getCode().isArrowKey() && event.getCode() != KeyCode.ENTER) {
                comboThread(combo_value.getEditor().getText());
            }
        });
        
        // Označení textu ve výběrovém seznamu při získání fokusu
        combo_value.getEditor().focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                // Selecting all on focus lets the next keystroke replace the previous search text.
                Platform.runLater(combo_value.getEditor()::selectAll);
            }
        });
        
        // Dvojklik na řádku tabulky zobrazí statistiku sídla
        table_data.setOnMouseClicked(new EventHandler<javafx.scene.input.MouseEvent>() {
            @Override
            public void handle(javafx.scene.input.MouseEvent event) {
                if (event.getButton().equals(MouseButton.PRIMARY)) {
                    // Only a primary double-click with a selected cell counts; the first selected
                    // cell decides the row, and that row's column 1 place name drives the
                    // per-place statistics.
                    if (event.getClickCount() == 2 && !table_data.getSelectionModel().getSelectedCells().isEmpty()) {
                        //Získam si vlastní objekt řádku
                        TablePosition tablePosition = (TablePosition) table_data.getSelectionModel().getSelectedCells().get(0);
                        ObservableList row = data.get(tablePosition.getRow());

                        getStatistic(row.get(1).toString());
                    }
                }
            }
        });
        
        Tooltip tip;
        tip = new Tooltip();
        tip.setText("Zobrazení dat");
        reload_data.setTooltip(tip);
        
        tip = new Tooltip();
        tip.setText("Zrušení přiřazení sídel");
        clear_places.setTooltip(tip);
        
        tip = new Tooltip();
        tip.setText("Namapování sídel");
        map_places.setTooltip(tip);
        
        tip = new Tooltip();
        tip.setText("Přiřazení sídla");
        save_place.setTooltip(tip);
        
        tip = new Tooltip();
        tip.setText("Smazat přiřazení sídla");
        delete_place.setTooltip(tip);
        
        tip = new Tooltip();
        tip.setText("Nové sídlo");
        add_place.setTooltip(tip);
        
        tip = new Tooltip();
        tip.setText("Lokality k sídlu");
        decomp_place.setTooltip(tip);
        
        // Starts with an empty page in the web view before any statistics exist.
        showResult("");
        handleReload();
    }
    
    @FXML
    public void handleReload() {
        // Columns are set up before the rows are loaded; nothing happens when the NAMEDPLACE table
        // is absent.
        if (du.tableExist("NAMEDPLACE")) {
            setTableColumns();
            loadData();
        }
    }
    
    @FXML
    public void handleMap() {
        // A mapping still running is left to finish.
        if (npm.isRunning()) {
            return;
        }
        // Clears the statistics page so results from an earlier place do not remain visible during
        // the run.
        www_analyze.getEngine().loadContent(utils.getHtmlHeader() 
                + utils.getHtmlFoot());
        www_analyze.getEngine().reload();
        
        // On failure the full stack trace goes to the error log and the first two lines of the
        // root-cause trace are shown to the user; every error handler below follows the same
        // pattern.
        npm.setOnFailed(event-> {
            Throwable err = npm.getException();
            String err_msg = "Chyba mapování sídel";
            errlog.logErr(ExceptionUtils.getStackTrace(err), err_msg);
            String[] errors = ExceptionUtils.getRootCauseStackTrace(err);
            msg.showErr(errors[0]+errors[1], err_msg);
        });

        // Rebinding on each run replaces the earlier binding of the indicator.
        indicator_map_place.progressProperty().bind(npm.progressProperty());
        npm.reset();
        // The mapping works on the rows currently held in data, with rm as its lookup source.
        npm.setParams(data, rm);
        npm.start();
        
        // Změna stavu vlákna; setOnSucceeded replaces the handler of an earlier run.
        npm.setOnSucceeded(event -> {
            // Only a result equal to "Completed" shows statistics, and then for all places, since
            // a null name selects the overall analysis.
            if (npm.getValue().equals("Completed")) {
                getStatistic(null);
            }
        });
    }
    
    @FXML
    public void handleClear() {
        clearData();
    }
    
    @FXML
    public void handleSave() {
        save();
    }
    
    @FXML
    public void handleDelete() {
        delete();
    }
    
    @FXML
    public void handleAdd(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/WWWBrowser.fxml"));
            
            //Získam si vlastní objekt označeného řádku
            ObservableList dataRow;
            ObservableList selectedCells = table_data.getSelectionModel().getSelectedCells();

            Stage stage = new Stage(StageStyle.DECORATED);
            stage.setScene(new Scene(loader.load()));

            WWWBrowserController controller = loader.getController();
            // With a selected row, the two coordinates found for its column 1 place are passed in
            // order to loadNamedPlace; with no selection, the edit page opens without coordinates.
            if (!selectedCells.isEmpty()) {
                TablePosition tablePosition = (TablePosition) selectedCells.get(0);
                dataRow = data.get(tablePosition.getRow());
                // Souřadnice nalezené lokality
                Double[] coordinates = iim.getCoordslocalityByPlace(dataRow.get(1).toString());
                controller.loadNamedPlace("namedplace/editremote", coordinates[0], coordinates[1]);
            } else {
                controller.load("namedplace/editremote");
            }
            stage.show();
        } catch (IOException ioe) {
            String err_msg = "Nezdařilo se otevřít okno s vestavěným WWW prohlížečem";
            errlog.logErr(ExceptionUtils.getStackTrace(ioe), err_msg);    
            String[] errors = ExceptionUtils.getRootCauseStackTrace(ioe);
            msg.showErr(errors[0]+errors[1], err_msg);
        }
    }

    @FXML
    public void handleDecompPlace(ActionEvent event) {
        //Získam si vlastní objekt označeného řádku
        ObservableList dataRow;
        ObservableList selectedCells = table_data.getSelectionModel().getSelectedCells();
        
        // With nothing selected, the user is warned and no window opens.
        if (selectedCells.isEmpty()) {
            msg.showWarn("Nemáte vybrané sídlo, které chcete analyzovat.", 
                    "Vyberte ho v tabulce");    
            return;
        } else {
            TablePosition tablePosition = (TablePosition) selectedCells.get(0);
            dataRow = data.get(tablePosition.getRow());
            openDecomp(dataRow.get(1).toString());
        }
    }
    
    private void openDecomp(String place) {
        try {
            // A fresh Spring context supplies the theme and the server path and is closed once
            // both beans are taken; this also replaces the rm and utils fields of this controller.
            ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("config/Beans.xml");
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/DecompPlace.fxml"));
            Stage stage = new Stage(StageStyle.DECORATED); 
            
            rm = (RestModel) context.getBean("restModel");
            String theme = rm.getTheme();
            utils = (Utils) context.getBean("utils");
            context.close();
            String server = utils.getServerPath();
            // The theme stylesheet is loaded from the server; for example, theme "green" with
            // server path S gives S + "css/green.css". It is added after the bundled Styles.css.
            String css = server+"css/"+theme+".css";
            
            Scene scene = new Scene(loader.load());
            scene.getStylesheets().add("/styles/Styles.css");
            scene.getStylesheets().add(css);
            
            stage.setScene(scene);
            stage.setTitle("Vratička import");
            stage.getIcons().add(new Image("/images/favicon.png"));

            // The decomposition controller receives the place first and then a reference back to
            // this controller.
            DecompPlaceController controller = loader.getController();
            controller.initData(place);
            controller.setNamedPlaceController(this);

            stage.show();
        } catch (IOException ioe) {
            String err_msg = "Nezdařilo se otevřít okno s analýzou sídla";
            errlog.logErr(ExceptionUtils.getStackTrace(ioe), err_msg);   
            String[] errors = ExceptionUtils.getRootCauseStackTrace(ioe);
            msg.showErr(errors[0]+errors[1], err_msg);
        }
    }
    
    @Override
    public void save() {
        // Kontrola vyplnění výběrového seznamu
        Object value = null;
        value = combo_value.getValue();
        if (value == null) {
            msg.showWarn("Nemáte zadanou hodnotu, kterou chcete přiřadit", 
                    "Zadejte ji ve výběrovém seznamu");
            return;
        }
        
        //Získam si vlastní objekt označeného řádku
        ObservableList dataRow;
        ObservableList selectedCells = table_data.getSelectionModel().getSelectedCells();
        if (selectedCells.isEmpty()) {
            msg.showWarn("Nemáte vybraný řádek, ke kterému chcete přiřadit hodnotu.", 
                    "Vyberte ho v tabulce");    
            return;
        }
        if (utils.getKey(value.toString(), comboData) == null) {
            msg.showWarn("Zapsaná hodnota ve výběrovém seznamu není platná", 
                    "Vyberte jí znova");
            return;
        }
        TablePosition tablePosition = (TablePosition) selectedCells.get(0);
        dataRow = data.get(tablePosition.getRow());
        dataRow.set(2, value.toString());
        dataRow.set(3, utils.getKey(value.toString(), comboData));
        // getCoords returns place[2] and place[3]. Column 4 gets the second and column 5 the
        // first, while saveDistance below receives the first as longitude and the second as
        // latitude.
        String[] coords = getCoords(value.toString(), comboData);
        dataRow.set(4, coords[1]);
        dataRow.set(5, coords[0]);
        
        // Maximální vzdálenost sídla
        ResultSet rs = iim.getDistanceAnalyse(dataRow.get(1).toString());
        try {
            rs.first();
            dataRow.set(6, Double.toString(rs.getDouble("max")));
        } catch (SQLException se) {
            String err_msg = "Nezdařilo se načíst maximální vzdálenost";
            errlog.logErr(ExceptionUtils.getStackTrace(se), err_msg);
            String[] errors = ExceptionUtils.getRootCauseStackTrace(se);
            msg.showErr(errors[0]+errors[1], err_msg);
        }

        // Uložím data do modelu
        String[] values = new String[6];
        values[0] = dataRow.get(1).toString();
        values[1] = value.toString();
        values[2] = utils.getKey(value.toString(), comboData);
        values[3] = coords[0];
        values[4] = coords[1];
        // Distances are stored and statistics shown before this call returns, so the maximum read
        // next already reflects the new coordinates.
        saveDistance(dataRow.get(1).toString(), coords[0], coords[1]);
        // Maximální vzdálenost
        rs = iim.getDistanceAnalyse(dataRow.get(1).toString());
        try {
            rs.first();
            values[5] = Double.toString(rs.getDouble("max"));
            dataRow.set(6, Double.toString(rs.getDouble("max")));
        } catch (SQLException se) {
            String err_msg = "Nezdařilo se otevřít okno s analýzou sídla";
            errlog.logErr(ExceptionUtils.getStackTrace(se), err_msg);    
            String[] errors = ExceptionUtils.getRootCauseStackTrace(se);
            msg.showErr(errors[0]+errors[1], err_msg);
        }

        //Uložím změny v tabulce
        data.set(tablePosition.getRow(), dataRow);
        // The model persists the assignment only after the table row has been updated.
        model.save(values);
    }
    
    @Override
    protected void clearData() {
        // The worker thread only posts the work to the FX thread, so the whole loop, every model
        // save and the distance clearing all run there.
        new Thread(() -> {
            Platform.runLater(new Runnable() {
                @Override public void run() {
                    Stage stage = (Stage) save_place.getScene().getWindow();
                    stage.getScene().setCursor(Cursor.WAIT);
                
                    String[] values = new String[6];
                    // With no data loaded there is nothing to clear, and the cursor is reset
                    // before returning.
                    if (data == null) {
                        msg.showWarn("Není co mazat", "Načtěte data do tabulky tlačítkem \n\"Zobrazení dat\"");
                        stage.getScene().setCursor(Cursor.DEFAULT);
                        return;
                    }
                    // Every row keeps only its place name: columns 2 to 6 are blanked and the
                    // model receives the name followed by five nulls. The same values array is
                    // refilled on each pass.
                    for (int i = 0; i < data.size(); i++) {           
                        ObservableList row = data.get(i);       
                        values[0] = row.get(1).toString();
                        values[1] = null;
                        values[2] = null;
                        values[3] = null;
                        values[4] = null;
                        values[5] = null;
                        row.set(2, "");
                        row.set(3, "");
                        row.set(4, "");
                        row.set(5, "");
                        row.set(6, "");

                        //Uložím změny v tabulce
                        data.set(i, row);
                        model.save(values);
                    }
                    // Mazání vzdáleností
                    iim.saveNullDistance();
                    stage.getScene().setCursor(Cursor.DEFAULT);
                }
            });
        }).start();
    }
    
    
    @Override
    protected void delete() {
        //Získam si vlastní objekt označeného řádku
        ObservableList dataRow;
        ObservableList selectedCells = table_data.getSelectionModel().getSelectedCells();
        // With no selection, the user is warned and nothing changes.
        if (selectedCells.isEmpty()) {
            msg.showWarn("Nemáte vybrané, co chcete pročistit", "Vyberte v tabulce, co chcete smazat");
            return;
        }
        TablePosition tablePosition = (TablePosition) selectedCells.get(0);
        dataRow = data.get(tablePosition.getRow());
        dataRow.set(2, "");
        dataRow.set(3, "");
        dataRow.set(4, "");
        dataRow.set(5, "");
        dataRow.set(6, "");

        //Uložím změny v tabulce
        data.set(tablePosition.getRow(), dataRow);
        String[] values = new String[6];
        values[0] = dataRow.get(1).toString();
        values[1] = null;
        values[2] = null;
        values[3] = null;
        values[4] = null;
        values[5] = null;
        // Uses the same shape as clearData but for one row: the name followed by five nulls.
        model.save(values);
        
        // Mazání vzdálenosti sídla
        iim.saveNullDistance(dataRow.get(1).toString());
    }
    
    /**
     * Získá a zobrazí seznam sídel dle zadané hodnoty
     * 
     * @param name
     */
    private void comboThread(String name) {
        // The place lookup runs on this thread; only the list update runs on the FX thread.
        new Thread(() -> {
            // Získám nalezená sídla
            ArrayList result = rm.getNamedPlaces(name);
            Platform.runLater(new Runnable() {
                @Override public void run() {
                    combo(result);
                }
            });
        }).start();
    }
    
    @Override
    protected void combo(ArrayList res) {
        String text;
        text = combo_value.getEditor().getText();
            
        // The new result replaces comboData, so later save checks and coordinate lookups use only
        // the latest suggestions; each entry is a String array whose index 1 is the displayed
        // name.
        comboData = res;
        
        list = FXCollections.observableArrayList();
        
        for (int i = 0; i < comboData.size(); i++) {
            String[] place = (String[]) comboData.get(i);
            list.add(place[1]);
        };
        
        // The typed text is captured before the list is replaced and the popup opened, then
        // written back with the caret at the end so typing continues where it left off.
        combo_value.setItems(list);
        combo_value.show();
        combo_value.getEditor().setText(text);
        
        combo_value.getEditor().end();
    }
    
    /**
     * Uloží vzdálenosti sídla a zobrazí jeho statistiku
     * 
     * @param place_name
     * @param longitude
     * @param latitude
     */
    private void saveDistance(String place_name, String longitude, String latitude) {
        // run() executes call on the current thread, not in the background. Distances are saved
        // and statistics shown before this method returns. An exception thrown in call is shown
        // once the Task has reported its failure.
        Task task = new Task() {
            @Override
            protected Object call() throws Exception {
                // The cursor shows WAIT while distances are saved and is restored in finally, even
                // when saving throws.
                Stage stage = (Stage) save_place.getScene().getWindow();
                stage.getScene().setCursor(Cursor.WAIT);
                
                try {
                    iim.saveDistances(place_name, longitude, latitude);
                    // Statistics for the same place are shown right after its distances are saved.
                    getStatistic(place_name);
                } finally {
                    stage.getScene().setCursor(Cursor.DEFAULT);
                }
                return null;
            }
        };
        task.setOnFailed(event -> {
            String err_msg = "Nezdařilo se uložit vzdálenosti sídla";
            errlog.logErr(ExceptionUtils.getStackTrace(task.getException()), err_msg);
            String[] errors = ExceptionUtils.getRootCauseStackTrace(task.getException());
            msg.showErr(errors[0]+errors[1], err_msg);
        });
        task.run();
    }
    
    /**
     * Zobrazí statistiku
     * @param place_name
     */
    private void getStatistic(String place_name) {
        ResultSet rs;
        // A null name selects the overall analysis, as after a completed mapping; any other value
        // selects the analysis of that one place.
        if (place_name != null) {
            rs = iim.getDistanceAnalyse(place_name);
        } else {
            rs = iim.getDistanceAnalyse();
        }
        try {
            // Only the first row of the result is read, for its min and max columns.
            rs.first();
            // Each distance is coloured by getColor; for example, a min of 2.5 shows green and a
            // max of 12.0 shows OrangeRed.
            String value = "<div style='font-family:sans-serif;font-size:12px'>"
            + "Minimální vzdálenost sídla od lokality: "
                    + "<span style='color:" + getColor(rs.getDouble("min")) 
                            +"'>" + rs.getDouble("min") + "</span> km<br />"
            + "Maximální vzdálenost sídla od lokality: "
                    + "<span style='color:" + getColor(rs.getDouble("max")) 
                            +"'>" + rs.getDouble("max") + "</span> km<br />"
                + "</div>";

            www_analyze.getEngine().loadContent(utils.getHtmlHeader() + value 
                + utils.getHtmlFoot());
            www_analyze.getEngine().reload();
        } catch (SQLException se) {
            String err_msg = "Chyba při zobrazování statistiky";
            errlog.logErr(ExceptionUtils.getStackTrace(se), err_msg);   
            String[] errors = ExceptionUtils.getRootCauseStackTrace(se);
            msg.showErr(errors[0]+errors[1], err_msg);
        } 
    }
    
    /**
     * Vrací barvu písma podle vzdálenosti
     * 
     * @param num
     * @return 
     */
    private String getColor(double num) {
        // Each range includes its lower bound and excludes its upper: below 3 green, 3 up to 5
        // YELLOWGREEN, 5 up to 10 Yellow, 10 up to 15 OrangeRed, and 15 or more Red. So 3.0 gives
        // YELLOWGREEN and 15.0 gives Red. Negative values fall under green, and NaN fails every
        // comparison and stays black.
        String color = "black";
        if (num < 3.0) color = "green";
        if (num < 5.0 && num >= 3.0) color = "YELLOWGREEN";
        if (num < 10.0 && num >= 5.0) color = "Yellow ";
        if (num < 15.0 && num >= 10.0) color = "OrangeRed";
        if (num >= 15.0) color = "Red";
        
        return color;
    }
    
    /**
     * Zobrazí výsledek analýzy v okně
     * 
     * @param result
     */
    private void showResult(String result) {
        // Used at startup with an empty string to show a blank page.
        www_analyze.getEngine().loadContent(utils.getHtmlHeader() 
            + result + utils.getHtmlFoot());
        www_analyze.getEngine().reload();
    }
    
    /**
     * Scans every entry with no early exit, so the last entry whose index 1 equals value wins;
     * with no match both slots stay null. For example, entries {k,"A","x1","y1"} and
     * {k,"A","x2","y2"} give ["x2","y2"].
     */
    private String[] getCoords(String value, ArrayList places) {
        String[] out = new String[2];
        for (int i = 0; i < places.size(); i++) {
            String[] place = (String[]) places.get(i);
            if (value.equals(place[1])) {
                out[0] = place[2];
                out[1] = place[3];
            }
        };
        
        return out;
    }
}
