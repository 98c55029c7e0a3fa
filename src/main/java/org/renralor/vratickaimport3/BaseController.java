/*
 * Shared logic for the tab controllers: it builds the columns of table_data from the labels of
 * model.getData(), fills the table with rows of strings, and writes row mappings back through
 * model.save. Every row is an ObservableList of strings. Index 1 is passed as the key to save, and
 * indexes 2 and 3 hold the assigned value and its code; save, delete and clearData all rely on
 * that layout. model, errlog, msg and utils must be set before these methods run, as
 * CollectorController does in initialize. combo fills combo_value from comboData, and save later
 * looks the chosen text up in that same comboData to get its code.
 */
package org.renralor.vratickaimport3;

import java.io.IOException;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.renralor.model.IMapTable;
import org.renralor.utils.DbUtils;
import org.renralor.utils.ErrorLog;
import org.renralor.utils.Messages;
import org.renralor.utils.Utils;

/**
 * Base controller with common code used by every controller of the GUI
 * components.
 * 
 */
public abstract class BaseController implements Initializable {
	@FXML
	protected TableView table_data;
	@FXML
	protected ComboBox combo_value;

	/**
	 * Maps each column label to its 0-based position in a row list; it is filled as the columns
	 * are built.
	 */
	protected Map<String, Integer> columnsNames;
	protected ErrorLog errlog;
	protected Messages msg;

	protected IMapTable model;

	/**
	 * Rows shown in table_data; null until loadData first runs, which clearData checks.
	 */
	protected ObservableList<ObservableList> data;
	
	/**
	 * Entries are String[] whose element 1 is the text shown in the combo; utils.getKey maps that
	 * text back to a code.
	 */
	protected ArrayList comboData;

	protected DbUtils du;
	protected Utils utils;
	protected ObservableList list;

	public BaseController() {
		columnsNames = new HashMap<String, Integer>();
	}

	/**
	 * Initializing method.
	 */
	public abstract void initialize(URL url, ResourceBundle rb);

	/**
	 * Nastaví sloupce podle dat v DB
	 */
	protected void setTableColumns() {
		ResultSet rs = model.getData();
		table_data.getColumns().clear();
		List columns = new ArrayList();
		String colName = "";
		try {
			ResultSetMetaData rsmd = rs.getMetaData();
			// Labels are read with 1-based JDBC indexes (++i) but stored 0-based in columns, so
			// table column j reads element j of a row list.
			for (int i = 0; i < rsmd.getColumnCount();) {
				columns.add(rsmd.getColumnLabel(++i));
			}
			int j = 0;
			for (Iterator it = columns.iterator(); it.hasNext();) {
				colName = (String) it.next();
				final int i = j;
				TableColumn tf = new TableColumn(colName);
				tf.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ObservableList, String>, ObservableValue<String>>() {

					public ObservableValue<String> call(TableColumn.CellDataFeatures<ObservableList, String> param) {
						// loadData stores blank values as "", so toString here always has a value
						// to work on.
						return new SimpleStringProperty(param.getValue().get(i).toString());
					}
				});
				// The ID column gets the columnid style and keeps the default cell; every other
				// column gets an editable text cell.
				if (colName.equals("ID")) {
					tf.getStyleClass().add("columnid");
				} else {
					tf.setCellFactory(TextFieldTableCell.forTableColumn());
				}
				columnsNames.put(colName, j++);
				table_data.getColumns().addAll(tf);
			}
		} catch (SQLException se) {
			String errMsg = "Nezdařilo se nastavit sloupce pro tabulku";
			errlog.logErr(ExceptionUtils.getStackTrace(se), errMsg);
			// Only the first two lines of the root-cause trace are shown to the user; the full
			// trace goes to the error log.
			String[] rootCause = ExceptionUtils.getRootCauseStackTrace(se);
			msg.showErr(rootCause[0] + rootCause[1], errMsg);
		}
	}

	/**
	 * Loads data from table into GUI
	 */
	public void loadData() {
		ResultSet rs = model.getData();
		try {
			ResultSetMetaData rsmd = rs.getMetaData();
			// Counting with last() and getRow() needs a scrollable ResultSet; with no rows
			// getRow() is 0 and the loop below is skipped.
			rs.last();
			int count = rs.getRow();
			rs.first();
			this.data = FXCollections.observableArrayList();                
			for (int i = 0; i < count; i++){
				ObservableList row = FXCollections.observableArrayList();
				for (int j = 1; j <= rsmd.getColumnCount(); j++) {
					// Blank or null values become "", so a NULL column shows as an empty cell
					// instead of reaching the cell factory as null.
					if (StringUtils.isBlank(rs.getString(j))) {
						row.add("");
					} else {
						row.add(rs.getString(j));
					}
				}
				this.data.add(row);
				rs.next();
			}
			table_data.setItems(this.data);
		} catch (SQLException se) {
			se.printStackTrace();
			String errMsg = "Nezdařilo se získání dat z tabulky";
			errlog.logErr(ExceptionUtils.getStackTrace(se), errMsg);
			String[] rootCause = ExceptionUtils.getRootCauseStackTrace(se);
			msg.showErr(rootCause[0] + rootCause[1], errMsg);
		}
	}

	/**
	 * Clear data in GUI and in table.
	 */
	@SuppressWarnings("unchecked")
	protected void clearData() {
		if (data == null) {
			msg.showWarn("Není co mazat", "Načtěte data do tabulky tlačítkem \n\"Zobrazení dat\"");
			return;
		}
		// values[0] is the row's key from index 1, and null in values[1] and values[2] clears the
		// mapping stored for it; model.save is called once per row.
		String[] values = new String[3];
		for (int i=0; i<data.size(); i++) {
			ObservableList row = data.get(i);
			values[0] = row.get(1).toString();
			values[1] = null;
			values[2] = null;
			row.set(2, "");
			row.set(3, "");
			// Setting the row back into data makes the list report a change, so the table redraws
			// the cleared cells.
			data.set(i, row);
			model.save(values);
		}
	}

	/**
	 * Open browser window
	 * @param url URL to be loaded into WWW browser
	 */
	protected void add(String url) {
		try {
			// The controller exists only after loader.load(), so it is fetched after the scene is
			// built and given the url before the stage is shown.
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/WWWBrowser.fxml"));
			Stage stage = new Stage(StageStyle.DECORATED);
			stage.setScene(new Scene(loader.load()));
			WWWBrowserController controller = loader.getController();
			controller.load(url);
			stage.show();
		} catch (IOException e) {
			String errMsg = "Nezdařilo se otevřít okno s vestavěným WWW prohlížečem";
			errlog.logErr(ExceptionUtils.getStackTrace(e), errMsg);
			String[] rootCause = ExceptionUtils.getRootCauseStackTrace(e);
			msg.showErr(rootCause[0] + rootCause[1], errMsg);
		}
	}

	/**
	 * Delete row from table and database
	 */
	protected void delete() {
		// Find position of selected row
		ObservableList selectedCells = table_data.getSelectionModel().getSelectedCells();
		if (selectedCells.isEmpty()) {
			msg.showWarn("Nemáte vybrané, co chcete pročistit", "Vyberte v tabulce, co chcete smazat");
			return;
		}
		// Only the row of the first selected cell is cleared, even when several cells are
		// selected.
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
	 * Update model and DB
	 */
	public void save() {
		Object combovalue = combo_value.getValue();
		if (combovalue == null) {
			msg.showWarn("Nemáte zadanou hodnotu, kterou chcete přiřadit", "Zadejte ji ve výběrovém seznamu");
			return;
		}
		// Find position of selected row
		ObservableList selectedCells = table_data.getSelectionModel().getSelectedCells();
		if (selectedCells.isEmpty()) {
			msg.showWarn("Nemáte vybraný řádek, ke kterému chcete přiřadit hodnotu.", "Vyberte ho v tabulce");
			return;
		}
		// Typed text that matches no entry of comboData gives null here and is rejected.
		if (utils.getKey(combovalue.toString(), comboData) == null) {
			msg.showWarn("Zapsaná hodnota ve výběrovém seznamu není platná", "Vyberte jí znova");
			return;
		}
		TablePosition tabPos = (TablePosition) selectedCells.get(0);
		ObservableList row = data.get(tabPos.getRow());
		// Update row 
		row.set(2, combovalue.toString());
		// Index 2 gets the display text and index 3 its code, the same pair that is written to the
		// database below.
		row.set(3, utils.getKey(combovalue.toString(), comboData));
		// Update model
		data.set(tabPos.getRow(), row);
		// Update DB
		String[] values = new String[3];
		values[0] = row.get(1).toString();
		values[1] = combovalue.toString();
		values[2] = utils.getKey(combovalue.toString(), comboData);
		model.save(values);
	}

	/**
	 * Set ComboBox clear and add items into.
	 * @param combodata Data which will be set into ComboBox
	 */
	@SuppressWarnings("unchecked")
	protected void combo(ArrayList combodata) {
		// The typed text is kept and put back after setItems and show, with the caret at its end,
		// so typing continues where it was.
		String value = combo_value.getEditor().getText();
		comboData = combodata;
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
}
