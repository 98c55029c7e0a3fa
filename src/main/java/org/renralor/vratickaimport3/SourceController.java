/*
 * Drives the source screen, where imported sources are matched to sources on the server. It
 * follows the same pattern as the project screen. initialize fetches its collaborators from a
 * Spring context, wires server-side search into the editable combo box, sets tooltips and loads
 * the table when a SOURCE table exists. Save, delete, clear and add call the inherited table
 * methods. There is no background mapping step.
 */
package org.renralor.vratickaimport3;

import com.google.inject.Singleton;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.renralor.model.RestModel;
import org.renralor.model.SourceModel;
import org.renralor.utils.DbUtils;
import org.renralor.utils.ErrorLog;
import org.renralor.utils.Messages;
import org.renralor.utils.Utils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

@Singleton
public class SourceController extends BaseController {
	
	@FXML
	private Button reload_data ;
	@FXML
	private Button clear_sources ;
	@FXML
	private Button save_source ;
	@FXML
	private Button delete_source ;
	@FXML
	private Button add_source ;
		
	private RestModel rm ;
	
	@Override
	public void initialize(URL url, ResourceBundle bundle) {
		ApplicationContext context = new ClassPathXmlApplicationContext(new String[] {"config/Beans.xml"}) ;
		this.errlog = (ErrorLog) context.getBean("errorLog") ;
		this.msg = (Messages) context.getBean("messages") ;
		this.model = (SourceModel) context.getBean("sourceModel") ;
		this.utils = (Utils) context.getBean("utils") ;
		this.du = (DbUtils) context.getBean("dbUtils") ;
		this.rm = (RestModel) context.getBean("restModel") ;
		
		// With no SOURCE table there is nothing to show, so reload is disabled. handleReload
		// checks the table again on each call.
		if (du.tableExist("SOURCE") == false) {
			this.reload_data.setDisable(true) ;
		}
		this.combo_value.setOnKeyReleased(new EventHandler<KeyEvent>() {
			
			@Override
			public void handle(KeyEvent event) {
				// A search starts at three or more characters and skips arrow keys and Enter. Each
				// qualifying key release starts its own search thread.
				if (combo_value.getEditor().getText().length() > 2 && !event.getCode().isArrowKey() && event.getCode() != KeyCode.ENTER) {
					comboThread(combo_value.getEditor().getText()) ;
				}
			}
		}) ;
		this.combo_value.getEditor().focusedProperty().addListener((observable, oldValue, focused) -> {
			if (focused) {
				Platform.runLater(combo_value.getEditor()::selectAll);
			}
		});
		
		Tooltip t = new Tooltip() ;
		t.setText("Zobrazení dat") ;
		this.reload_data.setTooltip(t) ;
		
		t = new Tooltip() ;
		t.setText("Zrušení přiřazení zddrojů") ;
		this.clear_sources.setTooltip(t) ;
		
		t = new Tooltip() ;
		t.setText("Přiřazení zdroje") ;
		this.save_source.setTooltip(t) ;
		
		t = new Tooltip() ;
		t.setText("Zrušení přiřazení zdroje") ;
		this.delete_source.setTooltip(t) ;
		
		t = new Tooltip() ;
		t.setText("Nový zdroj") ;
		this.add_source.setTooltip(t) ;
		
		this.handleReload() ;
	}

	@FXML	
	public void handleReload() {
		if (du.tableExist("SOURCE") == true) {
			this.setTableColumns() ;
			this.loadData() ;
		}
	}
	
	@FXML	
	public void handleClear() {
		this.clearData() ;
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
		// Adding goes through the inherited add method, which is given the server page for a new
		// source.
		this.add("source/editremote") ;
	}
	
	private void comboThread(final String s) {
		// The server is asked on this thread; only the list update runs on the FX thread.
		Thread t = new Thread(() -> {
			// The server's match list goes to the inherited combo method on the FX thread.
			ArrayList result = rm.getSources(s) ;
			Platform.runLater(new Runnable() {
				public void run() {
					combo(result) ;
				}
			}) ;
		}) ;
		t.start() ;
		
	}
}
