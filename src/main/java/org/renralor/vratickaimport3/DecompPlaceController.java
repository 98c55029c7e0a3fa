/*
 * Shows an editable table of rows for one named place and writes the edited names back. A caller
 * passes the parent controller through setNamedPlaceController and then calls initData, which
 * builds columns from the model's result-set labels and fills data with string rows. Cell edits
 * are written into data through columnsNames, which maps header text to column index. handleUpdate
 * refuses to save if any row has a blank column 1. Otherwise it saves one triple per row, disables
 * the save button and tells the parent to reload. handleMap opens a browser window at the
 * coordinates of the selected row.
 */
package org.renralor.vratickaimport3;

import java.io.IOException;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.renralor.model.DecompPlaceModel;
import org.renralor.utils.ErrorLog;
import org.renralor.utils.Messages;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * FXML Controller class
 *
 */
public class DecompPlaceController implements Initializable {

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        final ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(new String[]{"config/Beans.xml"});  
        errlog = (ErrorLog) context.getBean("errorLog");
        msg = (Messages)context.getBean("messages");
        model = (DecompPlaceModel)context.getBean("decompPlaceModel");
        // The context can be closed here because the beans it produced stay referenced by the
        // fields above.
        context.close();
        // The save button is re-enabled on each initialization, and handleUpdate disables it again
        // after a save.
        decompplace_save.setDisable(false);
    }    
    
    @FXML
    public void handleUpdate() {
        // All rows are checked before anything is built, so a single blank value stops the whole
        // save.
        for (ObservableList<String> row: data) {
            if (StringUtils.isBlank(row.get(1))) {
                msg.showWarn("Nejsou doplněna všechna nová jména", "Nutno doplnit všechna nová jména i v případě, že jsou stejná jako stará");
                return;
            }
        }
        // Each triple is ordered column 1, column 0, column 2. For example, a row ["A", "B", "L"]
        // becomes {"B", "A", "L"}.
        String[][] params = new String[data.size()][3];
        int counter = 0;
        for (ObservableList<String> row: data) {
            params[counter][0] = row.get(1).toString();
            params[counter][1] = row.get(0).toString();
            params[counter][2] = row.get(2).toString();
            counter++;
        }
        model.save(params);
        decompplace_save.setDisable(true);
        // npc must already have been set through setNamedPlaceController, or this call throws
        // NullPointerException.
        npc.handleReload();
    }

    @FXML
    public void handleMap() {
        // Only the first selected cell counts. Its row index selects the row in data.
        final ObservableList<TablePosition> selectedCells = table_data.getSelectionModel().getSelectedCells();
        if (selectedCells.isEmpty()) {
            msg.showWarn("Nemáte vybranou lokalitu, kterou chcete zobrazit na mapě", "Vyberte ji v tabulce");
            return;
        }
        TablePosition position = selectedCells.get(0);
        ObservableList<String> selectedRow = data.get(position.getRow());
        final String namedPlace = selectedRow.get(1).toString();
        final String locality = selectedRow.get(2).toString();
        // getCoord leaves the first entry null when the look-up returns no result set or when a
        // coordinate is blank.
        Double[] coords = getCoord(namedPlace, locality);
        // A failed look-up or blank coordinates have already been reported, and there is nothing
        // to show.
        if (coords[0] == null) {
            return;
        }
        showMap(coords[0], coords[1]);
    }
    
    private void showMap(Double longitude, Double latitude) {
        FXMLLoader loader;
        try {
            // The controller is only available after load() has run, so loadMap is called between
            // load() and show().
            loader = new FXMLLoader(getClass().getResource("/fxml/WWWBrowser.fxml"));
            Stage stage = new Stage(StageStyle.DECORATED);
            stage.setScene(new Scene(loader.load()));
            WWWBrowserController window = loader.getController();
            window.loadMap(longitude, latitude);
            stage.show();
        } catch (IOException ex) {
            String message = "Nezdařilo se otevřít okno s vestavěným WWW prohlížečem";
            errlog.logErr(ExceptionUtils.getStackTrace(ex), message);
            // The dialog shows the first two lines of the root-cause trace, while the full trace
            // goes to the error log.
            String[] errRoot = ExceptionUtils.getRootCauseStackTrace(ex);
            msg.showErr(errRoot[0] + errRoot[1], message);
        }
    }
    
    /**
     * Columns are built first, then rows. Each step runs its own model.getData query.
     */
    public void initData(String namedPlace) {
        setTableColumns(namedPlace);
        loadData(namedPlace);
    }
    
    public void setNamedPlaceController(NamedPlaceController parentController) {
        npc = parentController;
    }

    private void loadData(String namedPlace) {
        ResultSet rs = model.getData(namedPlace);
        try {
            ResultSetMetaData rsmd = rs.getMetaData();            
            // Moving to the last row and reading its number gives the row count, which needs a
            // scrollable result set. With 0 rows, getRow returns 0 and the loop does not run.
            rs.last();
            int count = rs.getRow();
            rs.first();
            data = FXCollections.observableArrayList();
            for (int i = 0; i < count; i++) { 
                ObservableList<String> row = FXCollections.observableArrayList();
                for (int col = 1; col <= rsmd.getColumnCount(); col++) {
                    // Blank values, including null, are stored as "". The cell value factory calls
                    // toString on every value and would fail on null.
                    if (StringUtils.isBlank(rs.getString(col))) {
                        row.add("");
                    } else {
                        row.add(rs.getString(col));
                    }
                }
                data.add(row);
                rs.next();
            } 
            table_data.setItems(data);
        } catch (SQLException ex) {
            ex.printStackTrace();
            String message = "Nezdařilo se získání dat z tabulky";
            errlog.logErr(ExceptionUtils.getStackTrace(ex), message);
            String[] errRoot = ExceptionUtils.getRootCauseStackTrace(ex);
            msg.showErr(errRoot[0] + errRoot[1], message);
        } finally {
            // The connection is closed in finally, so it is released even when reading fails.
            close(rs);
        }
    }
    
    private Double[] getCoord(String namedPlace, String locality) {
        Double[] coords = new Double[2];
        ResultSet rs = model.getCoordsLoc(namedPlace, locality);
        if (rs == null) {
            return coords;
        }
        try {
            // The count is taken only to warn when more than one coordinate row exists. The first
            // row always supplies the values.
            rs.last();
            int count = rs.getRow();
            rs.beforeFirst();
            rs.first();
            coords[0] = rs.getObject("LONGITUDE", Double.class);
            coords[1] = rs.getObject("LATITUDE", Double.class);
            // Both coordinates must be present. A fresh all-null array makes handleMap stop
            // without opening a map.
            if (coords[0] == null || coords[1] == null) {
                msg.showWarn("Lokalita nemá vyplněné souřadnice", "Na mapě ji nelze zobrazit");
                return new Double[2];
            }
            // For example, with 3 rows the message reports 3 and only the first pair is shown.
            if (count > 1) {
                msg.showInfo("K lokalitě se vztahuje " + count + " jedinečných souřadnic. Ns mapě bude zobrazena jen jedna z nich", "Více jedinečných souřadnic k lokalitě");
            }
        } catch (SQLException ex) {
            String message = "Chyba v v seznamu souřadnic lokality";
            errlog.logErr(ExceptionUtils.getStackTrace(ex), message);
            String[] errRoot = ExceptionUtils.getRootCauseStackTrace(ex);
            msg.showErr(errRoot[0] + errRoot[1], message);
        } finally {
            close(rs);
        }
        return coords;
    }

    /**
     * Closes a result set of the model together with its statement and connection.
     */
    private void close(ResultSet rs) {
        try {
            if (rs != null) {
                // A failure to close is only logged and never shown to the user. A null result set
                // is skipped.
                rs.getStatement().getConnection().close();
            }
        } catch (SQLException ex) {
            errlog.logErr(ExceptionUtils.getStackTrace(ex), "Nezdařilo se uzavřít dotaz");
        }
    }
    
    private void setTableColumns(String namedPlace) {
        ResultSet rs = model.getData(namedPlace);
        table_data.setEditable(true);
        table_data.getColumns().clear();
        List<String> columns = new ArrayList<String>();
        try {
            ResultSetMetaData rsmd = rs.getMetaData();
            // The ++i turns the 0-based loop counter into JDBC's 1-based column indexes, so three
            // columns read labels 1, 2 and 3.
            for (int i = 0; i < rsmd.getColumnCount(); ) {
                columns.add(rsmd.getColumnLabel(++i));
            }
            int id = 0; 
            for (final String columnName: columns) {
                // A final copy is needed because the anonymous factory captures it. The third
                // column, index 2, reads row.get(2).
                final int index = id; 
                TableColumn col = new TableColumn(columnName);
                col.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ObservableList, String>, ObservableValue<String>>() {
                    @Override
                    public ObservableValue<String> call(TableColumn.CellDataFeatures<ObservableList, String> data) {
                        return new SimpleStringProperty(data.getValue().get(index).toString());
                    }
                });
                if (columnName.equals("Staré jméno"))
                    col.setEditable(false); 
                if (columnName.equals("Nové jméno"))
                    col.setEditable(true);  
                // The else belongs only to this if. Every column except "Lokalita", including
                // "Staré jméno", gets a text-field cell and a commit handler.
                if (columnName.equals("Lokalita"))
                    col.setEditable(false); 
                else {
                    col.setCellFactory(TextFieldTableCell.forTableColumn());
                    col.setOnEditCommit(new EventHandler<CellEditEvent>() {
                        @Override
                        public void handle(CellEditEvent t) {
                            saveChangeValue(t);
                        }
                    });
                }
                // columnsNames maps each header label to its position, and saveChangeValue uses it
                // to locate the cell. The map is not cleared, so a later call with the same label
                // overwrites the old entry.
                columnsNames.put(columnName, id++);
                table_data.getColumns().addAll(col);
            }
        } catch (SQLException ex) {
            String message = "Nezdařilo se nastavit sloupce pro tabulku sídel";
            errlog.logErr(ExceptionUtils.getStackTrace(ex), message);
            String[] errRoot = ExceptionUtils.getRootCauseStackTrace(ex);
            msg.showErr(errRoot[0] + errRoot[1], message);
        } finally {
            close(rs);
        }
    }
    
    /**
     * The header text of the edited column must match a key in columnsNames, otherwise get returns
     * null and unboxing it fails. An edit in row 2 of the column stored as 1 sets data[2][1].
     */
    private void saveChangeValue(CellEditEvent t) {
        ObservableList<String> changingRow = data.get(t.getTablePosition().getRow());
        changingRow.set(columnsNames.get(t.getTableColumn().getText()), (String)t.getNewValue());
        data.set(t.getTablePosition().getRow(), changingRow);
    }
    
    @FXML
    private TableView table_data;
    @FXML
    private Button decompplace_save;
    @FXML
    private Button decompplace_map;
    @FXML
    private WebView www_analyze;

    /**
     * Set by setNamedPlaceController and reloaded after each successful save.
     */
    private NamedPlaceController npc;
    private DecompPlaceModel model;
    private Messages msg;
    private ErrorLog errlog;
    /**
     * Header label to column index, filled by setTableColumns.
     */
    protected Map<String, Integer> columnsNames = new HashMap<String, Integer>();
    
    /**
     * One list of strings per result row, in result-set column order. It is null until initData
     * has run.
     */
    private ObservableList<ObservableList> data;
}
