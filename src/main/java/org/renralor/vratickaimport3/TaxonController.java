/*
 * Drives the taxon screen, where imported taxon names are matched to server taxa. initialize
 * fetches its collaborators from a Spring context, prepares Utils, sets tooltips and combo search,
 * and loads the table when a TAXON table exists. Map runs the taxon model as a background worker.
 * Repair runs a Task that normalizes every imported taxon name, saves the results through
 * InputImportModel, rebuilds the taxon table from them and then reloads the view. Map and repair
 * share one progress indicator, which follows whichever worker was started last.
 */
package org.renralor.vratickaimport3;

import com.google.inject.Singleton;

import java.net.URL;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.renralor.model.InputImportModel;
import org.renralor.model.RestModel;
import org.renralor.model.TaxonModel;
import org.renralor.utils.DbUtils;
import org.renralor.utils.ErrorLog;
import org.renralor.utils.Messages;
import org.renralor.utils.Utils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

@Singleton
public class TaxonController extends BaseController {
	
	@FXML	
	public Button reload_taxon_data ;
	@FXML
    private Button save_taxon ;
	@FXML
    private Button delete_taxon ;
	@FXML
    private Button map_taxons ;
	@FXML
    private Button clear_taxons ;
	@FXML
    private ProgressIndicator indicator_map_taxons ;
	@FXML
	private Button repair_taxons ;
	
	/**
	 * Runs the mapping and rebuilds the taxon table after a repair. It is fetched by the same bean
	 * name as the inherited model field.
	 */
	private TaxonModel tm ;
	
	private RestModel rm ;
	
	/**
	 * Supplies the raw imported taxon rows and stores the repaired names.
	 */
	private InputImportModel iim ;
	
	@Override
	public void initialize(URL url, ResourceBundle bundle) {
		ApplicationContext context = new ClassPathXmlApplicationContext(new String[] {"config/Beans.xml"}) ;
		this.errlog = (ErrorLog) context.getBean("errorLog") ;
		this.msg = (Messages) context.getBean("messages") ;
		this.tm = (TaxonModel) context.getBean("taxonModel") ;
		this.rm = (RestModel) context.getBean("restModel") ;
		this.iim = (InputImportModel) context.getBean("inputImportModel");
		
		this.model = (TaxonModel) context.getBean("taxonModel") ;
		this.du = (DbUtils) context.getBean("dbUtils") ;
		this.utils = (Utils) context.getBean("utils") ;
		// Utils is set up here, before the table check and the first load.
		this.utils.setUp() ;

		if (du.tableExist("TAXON") == false) {
			this.reload_taxon_data.setDisable(true) ;
		}
		
		Tooltip t = new Tooltip() ;
		t.setText("Zobrazení dat") ;
		this.reload_taxon_data.setTooltip(t) ;
		
		t = new Tooltip() ;
		t.setText("Přiřazení taxonu") ;
		this.save_taxon.setTooltip(t) ;
		
		t = new Tooltip() ;
		t.setText("Zrušení přiřazení taxonu") ;
		this.delete_taxon.setTooltip(t) ;
		
		t = new Tooltip() ;
		t.setText("Namapování taxonů") ;
		this.map_taxons.setTooltip(t) ;
		
		t = new Tooltip() ;
		t.setText("Zrušení namapování taxonů") ;
		this.clear_taxons.setTooltip(t) ;
		
		t = new Tooltip() ;
		t.setText("Oprava názvů taxonů") ;
		this.repair_taxons.setTooltip(t) ;
		
		this.combo_value.setOnKeyReleased(new EventHandler<KeyEvent>() {
			
			@Override
			public void handle(KeyEvent event) {
				// Taxon search needs at least five characters, more than the other screens. For
				// example, "Rosa" does not search, but "Rosa " does.
				if (combo_value.getEditor().getText().length() > 4 && !event.getCode().isArrowKey() && event.getCode() != KeyCode.ENTER) {
					comboThread(combo_value.getEditor().getText()) ;
				}
			}
		}) ;
		this.combo_value.getEditor().focusedProperty().addListener((observable, oldValue, focused) -> {
			if (focused) {
				Platform.runLater(combo_value.getEditor()::selectAll);
			}
		});
		
		this.handleReload() ;
	}
	
	public void handleReload() {
		if (du.tableExist("TAXON") == true) {
			this.setTableColumns() ;
			this.loadData() ;
		}
	}

	@FXML
	public void handleSave() {
        this.save() ;
	}
	
	@FXML
	public void handleDelete() {
        this.delete() ;
	}

	private void comboThread(final String s) {
		// The server is asked on this thread; only the list update runs on the FX thread.
		Thread t = new Thread(() -> {
			ArrayList result = rm.getTaxons(s) ;
			Platform.runLater(new Runnable() {
				public void run() {
					combo(result) ;
				}
			}) ;
		}) ;
		t.start() ;
	}
	
	@FXML
	public void handleMap() {
		// A mapping still running is left to finish.
		if (tm.isRunning()) {
			return ;
		}
		tm.setOnFailed(event->{
			Throwable thr = tm.getException() ;
			String title = "Chyba mapování taxonů" ;
			errlog.logErr(ExceptionUtils.getStackTrace(thr), title);
			String[] msgs = ExceptionUtils.getRootCauseStackTrace(thr) ;
			msg.showErr(title, msgs[0] + msgs[1]);
		});
		// The indicator's earlier binding, possibly to a repair task, is replaced by this worker's
		// progress.
		indicator_map_taxons.progressProperty().bind(tm.progressProperty());
		tm.reset() ;
		tm.setParams(this.data, this.rm) ;		
		tm.start() ;
	}
	
	@FXML
	public void handleClear() {
		clearData() ;
	}
	
	@FXML
	public void handleRepair() {
		Task<String> repair = new Task<String>() {
			@Override
			protected String call() throws Exception {
				ResultSet taxrs = iim.getTaxon() ;
				try {
					// Moving to the last row and reading its number gives the row count, so the
					// result set must be scrollable. With no rows getRow returns 0, the loop does
					// not run and no progress is reported.
					taxrs.last() ;
					int totalProgress = taxrs.getRow() ;
					int pos = 0 ;
					taxrs.beforeFirst() ;
				
					while(taxrs.next()) {
						String t = taxrs.getString("taxon") ;
						t = utils.delMoreSpace(t) ;
						t = utils.rewriteHybridMarker(t) ;
						// The normalized name is saved for the row first, with null as the third
						// argument.
						iim.saveTaxon(t, taxrs.getInt("id_input"), null) ;
						String[] cfParts = utils.prepareCf(t) ;
						// When prepareCf yields a first part, that part is saved again for the
						// same row along with the second part.
						if (cfParts[0] != null) {
							iim.saveTaxon(cfParts[0], taxrs.getInt("id_input"), cfParts[1]) ;
						}
						// Progress is reported before pos is incremented. With 200 rows it goes
						// from 0/200 to 199/200.
						updateProgress(pos, totalProgress) ;
						pos++ ;
					}
					// The table is rebuilt and re-imported inside the try, after every row is
					// saved and while the connection is still open.
					tm.createTable() ;
					tm.importData() ;
				} finally {
					// The connection behind the result set is closed whether the loop succeeds or
					// throws. A throw still reaches the failure handler.
					taxrs.getStatement().getConnection().close() ;
				}
			    return "Success";
			}
		};
		// The button and the cursor are changed on the FX thread, here and in the handlers.
		repair_taxons.setDisable(true);
		Stage mainStage = (Stage) repair_taxons.getScene().getWindow();
		mainStage.getScene().setCursor(Cursor.WAIT) ;
		// Binding and the handlers are set after start. This still works because state changes
		// reach the task on the FX thread, and this method holds that thread until it returns.
		new Thread(repair).start();
		indicator_map_taxons.progressProperty().bind(repair.progressProperty());
		// On success the cursor and the button are restored, and the table is reloaded to show the
		// repaired names.
		repair.setOnSucceeded(new EventHandler<WorkerStateEvent>() {

			@Override
			public void handle(WorkerStateEvent event) {
				mainStage.getScene().setCursor(Cursor.DEFAULT) ;
				repair_taxons.setDisable(false);
				handleReload() ;
			}
		});
		// On failure the cursor and the button are restored, the full trace is logged, and the
		// first two root-cause trace entries are shown.
		repair.setOnFailed(event -> {
			mainStage.getScene().setCursor(Cursor.DEFAULT) ;
			repair_taxons.setDisable(false);
			Throwable thr = repair.getException() ;
			String title = "Chyba opravy taxonů" ;
			errlog.logErr(ExceptionUtils.getStackTrace(thr), title);
			String[] msgs = ExceptionUtils.getRootCauseStackTrace(thr) ;
			msg.showErr(msgs[0] + msgs[1], title);
		});
	}
	
}
