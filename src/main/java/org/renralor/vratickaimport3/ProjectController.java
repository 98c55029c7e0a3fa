/*
 * Drives the project screen, where imported projects are matched to projects on the server.
 * initialize looks up its collaborators in a Spring context, sets up server-side search in the
 * editable combo box, adds tooltips and fills the table. The save, delete and clear buttons call
 * the inherited table methods. The map button runs the project model as a background worker and
 * shows its progress. The add button opens an embedded browser window on a server page. Server
 * searches run on a fresh thread, and their results return to the FX thread through
 * Platform.runLater.
 */
package org.renralor.vratickaimport3;

import com.google.inject.Singleton;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.renralor.model.ProjectModel;
import org.renralor.model.RestModel;
import org.renralor.utils.DbUtils;
import org.renralor.utils.ErrorLog;
import org.renralor.utils.Messages;
import org.renralor.utils.Utils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

@Singleton
public class ProjectController extends BaseController {
	
	@FXML
	private ProgressIndicator indicator_map_project ;
	@FXML
	private Button reload_data ;
	@FXML
	private Button map_projects ;
	@FXML
	private Button clear_projects ;
	@FXML
	private Button save_project ;
	@FXML
	private Button delete_project ;
	@FXML
	private Button add_project ;
	
	/**
	 * Drives handleMap. It is fetched by the same bean name as the inherited model field.
	 */
	private ProjectModel pm ;
	
	private RestModel rm ;
		
	@Override
	public void initialize(URL url, ResourceBundle bundle) {
		// A new Spring context is built on every initialize, and each collaborator is fetched from
		// it by bean name.
		ApplicationContext context = new ClassPathXmlApplicationContext(new String[] {"config/Beans.xml"}) ;
		this.errlog = (ErrorLog) context.getBean("errorLog") ;
		this.msg = (Messages) context.getBean("messages") ;
		this.pm = (ProjectModel) context.getBean("projectModel") ;
		this.model = (ProjectModel) context.getBean("projectModel") ;
		this.utils = (Utils) context.getBean("utils") ;
		this.du = (DbUtils) context.getBean("dbUtils") ;
		this.rm = (RestModel) context.getBean("restModel") ;
		
		// With no PROJECT table there is nothing to show, so reload is disabled. handleReload
		// still checks the table on every call.
		if (du.tableExist("PROJECT") == false) {
			this.reload_data.setDisable(true) ;
		}
		this.combo_value.setOnKeyReleased(new EventHandler<KeyEvent>() {
			
			@Override
			public void handle(KeyEvent event) {
				// A search starts only once the editor holds at least three characters, and not
				// for arrow keys or Enter. For example, typing "abc" searches on the third key
				// release, and each later qualifying key starts its own thread.
				if (combo_value.getEditor().getText().length() > 2 && !event.getCode().isArrowKey() && event.getCode() != KeyCode.ENTER) {
					comboThread(combo_value.getEditor().getText()) ;
				}
			}
		}) ;
		this.combo_value.getEditor().focusedProperty().addListener((observable, oldValue, focused) -> {
			if (focused) {
				// The selection is deferred with runLater so it runs after the current focus
				// change has been processed.
				Platform.runLater(combo_value.getEditor()::selectAll);
			}
		});
		
		Tooltip t = new Tooltip() ;
		t.setText("Zobrazení dat") ;
		this.reload_data.setTooltip(t) ;
		
		t = new Tooltip() ;
		t.setText("Namapování projektů") ;
		this.map_projects.setTooltip(t) ;
		
		t = new Tooltip() ;
		t.setText("Zrušení přiřazení projektů") ;
		this.clear_projects.setTooltip(t) ;
		
		t = new Tooltip() ;
		t.setText("Přiřazení projektu") ;
		this.save_project.setTooltip(t) ;
		
		t = new Tooltip() ;
		t.setText("Zrušení přiřazení projektu") ;
		this.delete_project.setTooltip(t) ;
		
		t = new Tooltip() ;
		t.setText("Nový projekt") ;
		this.add_project.setTooltip(t) ;
		
		// The first load takes the same path as the reload button.
		handleReload() ;
	}

	@FXML	
	public void handleReload() {
		if (du.tableExist("PROJECT") == true) {
			this.setTableColumns() ;
			this.loadData() ;
		}
	}
	
	@FXML	
	public void handleClear() {
		this.clearData() ;
	}
	
	@FXML
	public void handleMap() {
		
		// A mapping still running is left to finish.
		if (pm.isRunning()) {
			return ;
		}
		// Each run replaces the failure handler. The full stack trace goes to the error log, and
		// the dialog shows the first two entries of the root-cause trace.
		this.pm.setOnFailed(event -> {
			Throwable thr = pm.getException() ;
			String title = "Chyba mapování projektů" ;
			this.errlog.logErr(ExceptionUtils.getStackTrace(thr), title);
			String[] msgs = ExceptionUtils.getRootCauseStackTrace(thr) ;
			this.msg.showErr(msgs[0] + msgs[1], title);
		});
		// The indicator is bound before start so it follows the worker's progress from the
		// beginning.
		this.indicator_map_project.progressProperty().bind(pm.progressProperty());
		// reset comes before the new parameters and start, so the worker begins from its initial
		// state. The current table data and the REST model are then handed to it.
		this.pm.reset() ;
		pm.setParams(this.data, this.rm) ;
		pm.start() ;
	}
	
	@FXML	
	public void handleSave() {
		this.save() ;
	}

	@FXML	
	public void handleDelete() {
		this.delete() ;
	}
	
	@FXML	
	public void handleAdd(ActionEvent event) {
		try {
			// The controller exists only after loader.load(), so getController is called after the
			// scene is built. The browser's load call follows, before the window is shown.
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/WWWBrowser.fxml")) ;
			Stage stage = new Stage(StageStyle.DECORATED) ;
			stage.setScene(new Scene(loader.load())) ;
			// WWWBrowser.fxml names WWWBrowserController as its controller.
			WWWBrowserController wwwc = loader.getController() ;
			wwwc.load("project/editremote") ;
			stage.show() ;
		}catch(IOException ex) {
			String title = "Nezdařilo se otevřít okno s vestavěným WWW prohlížečem" ;
			errlog.logErr(ExceptionUtils.getStackTrace(ex), title) ;
			String[] msgs = ExceptionUtils.getRootCauseStackTrace(ex) ;
			msg.showErr(msgs[0] + msgs[1], title) ;
		}
	}
	
	private void comboThread(final String s) {
		// The server is asked on this thread; only the list update runs on the FX thread.
		Thread t = new Thread(() -> {
			// The raw list from the server goes unchanged to the inherited combo method on the FX
			// thread.
			ArrayList result = rm.getProjects(s) ;
			Platform.runLater(new Runnable() {
				public void run() {
					combo(result) ;
				}
			}) ;
		}) ;
		t.start() ;
	}
}
