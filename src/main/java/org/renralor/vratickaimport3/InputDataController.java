/*
 * Loads a CSV file into table_data and passes the table to the column mapping controller. After a
 * file is chosen, loadData sets up Csv with the path and the current delimiter, text wrapper,
 * charset and header choices. It then creates one column per column name and fills the rows as
 * string lists. The raw rows stay in the public datacsv array. Reload parses the same path again
 * with the current settings, and configure disables four of the mapping controller's buttons.
 */
package org.renralor.vratickaimport3;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.renralor.db.Csv;
import org.renralor.utils.Configurable;
import org.renralor.utils.ErrorLog;
import org.renralor.utils.Messages;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * FXML Controller class
 *
 */
@Singleton
public class InputDataController implements Initializable, Configurable {

    /**
     * Public because it is handed to cmc.handleInputColumnsReload after each load.
     */
    @FXML
    public TableView table_data;
    @FXML
    private ComboBox charset, column_delimiter, text_wrapper;
    @FXML
    private Button file_open;
    @FXML
    private Button reload;
    @FXML
    private CheckBox table_header;
    @Inject
    ColumnMappingController cmc;
    private ErrorLog errlog;
    private Csv csvdata;
    private Messages msg;
    private String path;
    private ObservableList<ObservableList> data;
    /**
     * Holds the rows returned by the last readData call and is replaced on every load.
     */
    public Object[][] datacsv;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Each call builds its own Spring context and takes the Csv reader, error log and message
        // helper from it.
        ApplicationContext context = new ClassPathXmlApplicationContext("config/Beans.xml");
        errlog = (ErrorLog) context.getBean("errorLog");
        csvdata = (Csv) context.getBean("csv");
        msg = (Messages) context.getBean("messages");

        Tooltip btooltip = new Tooltip();
        btooltip.setText("Otevřít tabulku");
        file_open.setTooltip(btooltip);

        btooltip = new Tooltip();
        btooltip.setText("Znovu načíst tabulku");
        reload.setTooltip(btooltip);

        table_header.setSelected(true);

        // Reload stays disabled until a file path exists.
        reload.setDisable(true);

    }

    // Configurable
    @Override
    public void configure() {
        // Turns off the add, delete, reload and import buttons of the column mapping controller.
        cmc.input_column_add.setDisable(true);
        cmc.input_column_del.setDisable(true);
        cmc.input_column_reload.setDisable(true);
        cmc.input_import.setDisable(true);
    }

    // otevřít soubor s daty
    @FXML
    private void handleOpenFileButtonAction(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Oteřít");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("CSV", "*.csv"),
                new FileChooser.ExtensionFilter("Všechny soubory", "*.*")
        );
        // showOpenDialog returns null when the dialog is cancelled, in which case nothing changes.
        File load_file = fileChooser.showOpenDialog(new Stage());
        try {
            if (load_file != null) {

                path = load_file.getAbsolutePath();
                Scene s = file_open.getScene();
                s.setCursor(Cursor.WAIT);

                // The new thread only posts the work back to the JavaFX thread. The handler
                // returns first, so the WAIT cursor is applied before loadData and the column
                // reload run.
                new Thread(() -> Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        loadData();
                        cmc.handleInputColumnsReload(table_data);
                        s.setCursor(Cursor.DEFAULT);
                    }
                })).start();
                // Reload is enabled as soon as the load is queued, before it finishes.
                reload.setDisable(false);
            }
        } catch (Exception ex) {
            String location = "Chyba programu";
            errlog.logErr(ExceptionUtils.getStackTrace(ex), location);
            String[] exception = ExceptionUtils.getRootCauseStackTrace(ex);
            msg.showErr(exception[0] + exception[1], location);
        }

    }

    // načtení dat
    private void loadData() {

        // Old columns are removed first, so a reload replaces the columns instead of adding more.
        table_data.getColumns().clear();

        try {
            // If a combo box has no selected value, getValue returns null and toString throws. The
            // catch below logs that error and shows it.
            csvdata.setUp(path, getDelimiter(column_delimiter.getValue().toString()), text_wrapper.getValue().toString(), charset.getValue().toString(), table_header.selectedProperty().getValue());

            String[] columns = csvdata.getColumns();

            int count = 0;
            for (final String columnName : columns) {
                // j is a per-column copy of count, so the n-th column's cell factory reads element
                // n of each row.
                final int j = count;
                TableColumn col = new TableColumn(columnName);
                col.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ObservableList, String>, ObservableValue<String>>() {
                    @Override
                    public ObservableValue<String> call(TableColumn.CellDataFeatures<ObservableList, String> param) {
                        return new SimpleStringProperty(param.getValue().get(j).toString());
                    }
                });

                table_data.getColumns().addAll(col);
                count = count + 1;
            }
            data = FXCollections.observableArrayList();
            datacsv = csvdata.readData();
            for (Object[] csvRow : datacsv) {
                ObservableList<String> row = FXCollections.observableArrayList();
                for (Object value : csvRow) {
                    row.add(value.toString());
                }
                data.add(row);
            }

            table_data.setItems(data);
        } catch (Exception ex) {
            String location = "Chyba programu";
            errlog.logErr(ExceptionUtils.getStackTrace(ex), location);
            String[] exception = ExceptionUtils.getRootCauseStackTrace(ex);
            msg.showErr(exception[0] + exception[1], location);
        }
    }

    /**
     * Maps the delimiter choice to the separator string: "mezera" gives a space, "TAB" a tab
     * character, and any other item is used as typed, for example ";".
     */
    private String getDelimiter(String item) {
        String delimiter = "";
        switch (item) {
            case "mezera":
                delimiter = " ";
                break;
            case "TAB":
                delimiter = "\t";
                break;
            default:
                delimiter = item;
                break;
        }
        return delimiter;
    }

    // znovu načíst soubor s daty
    @FXML
    private void handleReloadButtonAction(ActionEvent event) {
        // Uses the stored path with the current combo box and checkbox values, so changing the
        // charset and then reloading parses the file again with the new charset.
        Scene s = reload.getScene();
        s.setCursor(Cursor.WAIT);

        new Thread(() -> Platform.runLater(new Runnable() {
            @Override
            public void run() {
                loadData();
                cmc.handleInputColumnsReload(table_data);
                s.setCursor(Cursor.DEFAULT);
            }
        })).start();
    }
}
