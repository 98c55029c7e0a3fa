/*
 * Controller for the collector tab. It splits a row's collector text into a second table, lets the
 * user map each part to a known collector, and writes the joined result back to the upper row and
 * to the database. initialize pulls its services from a Spring context, wires the combo and table
 * handlers, and loads the upper table through the inherited setTableColumns and loadData. Typing
 * more than two characters in the combo starts a background lookup through RestModel, and its
 * results refill the combo on the JavaFX thread. A double click or handleDecompCollectors fills
 * the lower table from the selected upper row. saveCollector maps one lower row, and
 * saveCollectors joins the lower rows, saves them and empties the lower table.
 */
package org.renralor.vratickaimport3;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

import org.renralor.model.CollectorModel;
import org.renralor.model.RestModel;
import org.renralor.utils.DbUtils;
import org.renralor.utils.ErrorLog;
import org.renralor.utils.Messages;
import org.renralor.utils.Utils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Controller for tab Collector. Collector is a person who find the fossil.
 * 
 */
@Singleton
public class CollectorController extends BaseController {

    @FXML
    private Button reload_collector_data;
    @FXML
    private Button clear_collector;
    @FXML
    private Button save_collectors;
    @FXML
    private Button decomp_collectors;
    @FXML
    private Button delete_collectors;
    @FXML
    private Button delete_collector;
    @FXML
    private Button add_collector;
    @FXML
    private Button save_collector;
    @FXML
    private TableView table_collectors;
    @FXML
    private ComboBox collector_delim;

    @Inject
    WWWBrowserController wbc;

    /**
     * Rows of the lower table, each [original text, mapped name, code]; null when no split is
     * shown, which the save methods check.
     */
    private ObservableList<ObservableList> dataCollectors;
    // Index of the upper row that dataCollectors was split from.
    private int collectorsRow;
    private Map<String, Integer> columnsNames2;
    /**
     * Source of the collector lists used by the combo lookup.
     */
    private RestModel rm;

    public CollectorController() {
        super();
        this.columnsNames2 = new HashMap<String, Integer>();
    }

    /* (non-Javadoc)
     * @see org.renralor.vratickaimport3.BaseController#initialize(java.net.URL, java.util.ResourceBundle)
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // A new Spring context is built on each initialize, and every service below comes from its
        // beans.
        ApplicationContext context = new ClassPathXmlApplicationContext("config/Beans.xml");
        errlog = (ErrorLog) context.getBean("errorLog");
        msg = (Messages) context.getBean("messages");

        // model is the CollectorModel, so the inherited loadData, save, delete and clearData work
        // on collector data.
        model = (CollectorModel) context.getBean("collectorModel");
        rm = (RestModel) context.getBean("restModel");
        du = (DbUtils) context.getBean("dbUtils");
        utils = (Utils) context.getBean("utils");
        utils.setUp();

        // Initialize state of buttons
        if (!du.tableExist("COLLECTOR")) {
            // Without a COLLECTOR table the reload button stays disabled, and handleReload does
            // nothing.
            reload_collector_data.setDisable(true);
        }

        // Tooltips
        Tooltip reload_collector_tooltip = new Tooltip();
        reload_collector_tooltip.setText("Zobrazení dat");
        reload_collector_data.setTooltip(reload_collector_tooltip);
        Tooltip delete_collectors_tooltip = new Tooltip();
        delete_collectors_tooltip.setText("Zrušení přiřazení nálezců");
        clear_collector.setTooltip(delete_collectors_tooltip);
        Tooltip save_collectors_tooltip = new Tooltip();
        save_collectors_tooltip.setText("Načíst nálezce");
        save_collectors.setTooltip(save_collectors_tooltip);
        Tooltip decomp_collectors_tooltip = new Tooltip();
        decomp_collectors_tooltip.setText("Přiřadit nálezce");
        decomp_collectors.setTooltip(decomp_collectors_tooltip);
        Tooltip delete_collectors2_tooltip = new Tooltip();
        delete_collectors2_tooltip.setText("Smazat přiřazení nálezců");
        delete_collectors.setTooltip(delete_collectors2_tooltip);
        Tooltip delete_collector_tooltip = new Tooltip();
        delete_collector_tooltip.setText("Smazat nálezce");
        delete_collector.setTooltip(delete_collector_tooltip);
        Tooltip add_collector_tooltip = new Tooltip();
        add_collector_tooltip.setText("Nový nálezce");
        add_collector.setTooltip(add_collector_tooltip);
        Tooltip save_collector_tooltip = new Tooltip();
        save_collector_tooltip.setText("Přiřadit nálezce");
        save_collector.setTooltip(save_collector_tooltip);

        combo_value.setOnKeyReleased(new EventHandler<KeyEvent>() {

            public void handle(KeyEvent event) {
                // Query collectors only when more than two characters are typed
                if (combo_value.getEditor().getText().length() > 2) {
                    // Arrow keys and Enter return without a query, so moving through or accepting
                    // a suggestion does not refill the list.
                    if (!event.getCode().isArrowKey()) {
                        if (event.getCode() == KeyCode.ENTER) {
                        	return;
                        } 
                        comboCollectorThread(combo_value.getEditor().getText());
                    }
                }
            }
        });

        combo_value.getEditor().focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                // selectAll is deferred with runLater so it runs after the focus change has been
                // processed, leaving the whole text selected.
                Platform.runLater(combo_value.getEditor()::selectAll);
            }
        });
        table_data.setOnMouseClicked(new EventHandler<MouseEvent>() {

            public void handle(MouseEvent event) {
                if (event.getButton().equals(MouseButton.PRIMARY)) {
                    // Double-clicking a row splits it into the lower table, as
                    // handleDecompCollectors does but without its warnings.
                    if (event.getClickCount() == 2 && !table_data.getSelectionModel().getSelectedCells().isEmpty()) {
                        setCollectors();
                    }
                }
            }
        });
        // Called last, so the table is filled once the handlers and tooltips are in place.
        handleReload();
    }

    /**
     * Open browser page for adding a new collector
     * @param event
     */
    @FXML
    public void handleAdd(ActionEvent event) {
        // The path is passed unchanged to WWWBrowserController.load through the inherited add.
        add("person/editremote");
    }

    /**
     * Connect collectors with person finds the fossil.
     */
    @FXML
    public void handleDecompCollectors() {
        // data is null until loadData has run at least once.
        if (data == null) {
            msg.showWarn("Načtěte nálezce", "Načtěte nálezce do tabulky tlačítkem Zobrazení dat");
            return;
        }
        if (table_data.getSelectionModel().getSelectedCells().isEmpty()) {
            msg.showWarn("Nemáte vybrané přispěvatele, které chcete přiřadit", "Vyberte přispěvatele v horní tabulce");
            return;
        }
        setCollectors();
    }

    @FXML
    public void handleReload() {
        // Columns are built before rows are loaded, so each row list is read by the cell factories
        // of the current columns.
        if (du.tableExist("COLLECTOR")) {
            setTableColumns();
            loadData();
        }
    }

    @FXML
    public void handleSave() {
        saveCollector();
    }

    @FXML
    public void handleDelete() {
        delete();
    }

    @FXML
    public void handleSaveCollectors() {
        saveCollectors();
    }

    @FXML
    public void handleClear() {
        clearData();
    }

    @FXML
    public void handleDeleteCollectors() {
        deleteCollectors();
    }

    /**
     * Clear selected list of collectors
     */
    private void deleteCollectors() {
        // Find position of selected row
        ObservableList selectedCells = table_data.getSelectionModel().getSelectedCells();
        if (selectedCells.isEmpty()) {
            msg.showWarn("Nemáte vybrané přispěvatele, které chcete vyčistit", "Vyberte přispěvatele v horní tabulce");
            return;
        }
        // Only the row of the first selected cell is cleared; the lower table is left as it is.
        TablePosition tabPos = (TablePosition) selectedCells.get(0);
        ObservableList row = data.get(tabPos.getRow());
        // Update row
        row.set(2, "");
        row.set(3, "");
        // Update model
        data.set(tabPos.getRow(), row);
        // Update DB
        String[] values = new String[3];
        values[0] = row.get(1).toString();
        values[1] = null;
        values[2] = null;
        model.save(values);
    }

    /**
     * Save one or more collectors into table
     */
    @SuppressWarnings("unchecked")
    private void saveCollectors() {
        if (data == null) {
            msg.showWarn("Není kam ukládat", "Načtěte přispěvatele do horní tabulky tlačítkem \n\"Zobrazení dat\"");
            return;
        }
        ObservableList selectedCells = table_data.getSelectionModel().getSelectedCells();
        if (selectedCells.isEmpty()) {
            msg.showWarn("Nemáte vybrané nálezce, které chcete přiřadit", "Vyberte nálezce v horní tabulce");
            return;
        }
        if (dataCollectors == null) {
            msg.showWarn("Není co ukládat", "Načtěte nálezce do spodní tabulky");
            return;
        }
        // The lower-table selection is only checked for presence; every row of dataCollectors is
        // joined, not just the selected one.
        if (table_collectors.getSelectionModel().getSelectedCells().isEmpty()) {
            msg.showWarn("Nemáte vybraného nálezce, kterého chcete přiřadit", "Vyberte nálezce ve spodní tabulce");
            return;
        }
        String[] values = new String[3];
        // Both strings start empty, so the first non-empty part is added without a leading
        // separator.
        values[1] = "";
        values[2] = "";
        // The lower table belongs to the upper row it was split from, whichever row is selected now.
        ObservableList row = data.get(collectorsRow);
        values[0] = row.get(1).toString();
        for (int i = 0; i < dataCollectors.size(); i++) {
            ObservableList rowCollector = dataCollectors.get(i);
            // A # is added only when something is already joined and the current part is
            // non-empty, so empty parts leave no gap: mapped names "A", "", "B" give "A#B". Names
            // and codes are checked separately, so their part counts can differ.
            if ((values[1].length() > 0) && (rowCollector.get(1).toString().length() > 0)) {
                values[1] = values[1] + "#";
            }
            if ((values[2].length() > 0) && (rowCollector.get(2).toString().length() > 0)) {
                values[2] = values[2] + "#";
            }
            values[1] = values[1] + rowCollector.get(1).toString();
            values[2] = values[2] + rowCollector.get(2).toString();
            // The upper row is rewritten on each pass; after the loop it holds the full joined
            // strings.
            row.set(2, values[1]);
            row.set(3, values[2]);
        }
        // Update model
        data.set(collectorsRow, row);
        // Update DB
        model.save(values);
        // Clearing dataCollectors means another save needs a new split first.
        deleteDataCollectors();
    }

    /**
     * Save one collector into table.
     */
    @SuppressWarnings("unchecked")
    private void saveCollector() {
        Object combovalue = combo_value.getValue();
        if (combovalue == null) {
            msg.showWarn("Nemáte vybraného nálezce, kterého chcete přiřadit", "Vyberte nálezce ve výběrovém seznamu");
            return;
        }
        // Text typed into the combo that is not in comboData is rejected, since getKey returns
        // null for it.
        if (utils.getKey(combovalue.toString(), comboData) == null) {
            msg.showWarn("Nemáte řádně vybraného nálezce", "Vyberte nálezce ve výběrovém seznamu");
            return;
        }
        if (dataCollectors == null) {
            msg.showWarn("Není co ukládat", "Načtěte nálezce do spodní tabulky");
            return;
        }
        // Find position of selected row
        ObservableList selectedCells = table_collectors.getSelectionModel().getSelectedCells();
        // With exactly one row in the lower table no selection is needed, and that row is used.
        if (selectedCells.isEmpty() && (dataCollectors.size() > 1)) {
            msg.showWarn("Nemáte vybraného nálezce, kterého chcete přiřadit", "Vyberte nálezce ve spodní tabulce");
            return;
        }
        int row = 0;
        if (dataCollectors.size() == 1) {
            // For a single row, row 0 is selected and focused so the user sees which row got the
            // mapping; row stays 0.
            table_collectors.requestFocus();
            table_collectors.getSelectionModel().select(0);
            table_collectors.getFocusModel().focus(0);            
        } else {
            TablePosition tabPos = (TablePosition) selectedCells.get(0);
            row = tabPos.getRow();
        }

        ObservableList rowCollector = dataCollectors.get(row);
        // Update row
        rowCollector.set(1, combovalue.toString());
        rowCollector.set(2, utils.getKey(combovalue.toString(), comboData));
        // Update model
        dataCollectors.set(row, rowCollector);
    }

    /**
     * Setup collector columns content
     */
    private void setTableCollectorsColumn() {
        table_collectors.getColumns().clear();
        String colName = "";
        List columns = new ArrayList();
        columns.add("Originální nálezce");
        columns.add("Mapovaný nálezce");
        columns.add("Kód");
        // The headers are fixed and none is "ID", so all three columns get editable text cells;
        // their indexes 0 to 2 are also written into the inherited columnsNames map.
        int j = 0;
        for (Iterator it = columns.iterator(); it.hasNext();) {
            colName = (String) it.next();
            final int i = j;
            TableColumn tf = new TableColumn(colName);
            tf.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ObservableList, String>, ObservableValue<String>>() {

                public ObservableValue<String> call(TableColumn.CellDataFeatures<ObservableList, String> param) {
                    return new SimpleStringProperty(param.getValue().get(i).toString());
                }
            });
            if (colName.equals("ID")) {
                tf.getStyleClass().add("columnid");
            } else {
                tf.setCellFactory(TextFieldTableCell.forTableColumn());
            }
            columnsNames.put(colName, j++);
            table_collectors.getColumns().addAll(tf);
        }
    }

    /**
     * Load collectors into bottom table
     */
    private void loadDataCollectors() {
        // Needs a selected cell in the upper table and a value in collector_delim. The row index
        // is kept in collectorsRow, so saveCollectors writes back to this row even if the
        // selection moves.
        TablePosition tabPos = (TablePosition) table_data.getSelectionModel().getSelectedCells().get(0);
        collectorsRow = tabPos.getRow();
        // String.split treats the delimiter as a regular expression; the text "A; B" split on ";"
        // gives "A" and " B", and " B" is trimmed below to "B".
        String[] collectorsList = data.get(tabPos.getRow()).get(1).toString().split(collector_delim.getValue().toString());    	
    	dataCollectors = FXCollections.observableArrayList();
    	for (String collector : collectorsList) {
            ObservableList row = FXCollections.observableArrayList();
            row.add(collector.trim());
            // Mapped name and code start empty and are filled by saveCollector.
            row.add("");
            row.add("");
            dataCollectors.add(row);
        }	
        table_collectors.setItems(dataCollectors);
    }

    /**
     * Delete data from bottom table
     */
    private void deleteDataCollectors() {
        // Both are cleared, so the table shows nothing and later saves warn until a new split is
        // made.
        table_collectors.setItems(null);
        dataCollectors = null;
    }

    /**
     * Runs thread for dropdown combo with All collectors
     * @param filter
     */
    private void comboCollectorThread(final String filter) {
        // rm.getCollectors runs on the new thread; only the combo update is scheduled with
        // runLater on the JavaFX application thread.
        new Thread(() -> {
            // Each qualifying key release starts its own thread, and each result replaces the
            // combo items when its runLater task runs, so the lookup that finishes last sets the
            // list.
            ArrayList collectors = rm.getCollectors(filter);
            Platform.runLater(new Runnable() {

                public void run() {
                    combo(collectors);
                }
            });
        }).start();
    }

    /**
     * Set dropdown combo content with All collectors
     * @param collectors
     */
    @SuppressWarnings("unchecked")
    protected void combo(ArrayList collectors) {
        // Same steps as the inherited combo: entries are String[] showing element 1, and the typed
        // text is restored with the caret at its end.
        String value = combo_value.getEditor().getText();
        comboData = collectors;
        list = FXCollections.observableArrayList();

        for (int i = 0; i < comboData.size(); i++) {
            String[] temp = (String[]) comboData.get(i);
            list.add(temp[1]);
        }
        combo_value.setItems(list);
        combo_value.show();
        combo_value.getEditor().setText(value);
        combo_value.getEditor().end();
    }

    /**
     * Set up and fill the bottom collectors table
     */
    private void setCollectors() {
        // Columns are rebuilt before the rows are loaded, so the new rows are read by fresh column
        // factories.
        setTableCollectorsColumn();
        loadDataCollectors();
    }
}
