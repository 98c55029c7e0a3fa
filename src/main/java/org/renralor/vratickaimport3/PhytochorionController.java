/*
 * Drives a JavaFX screen that assigns phytochorions to the rows of an inherited table. Typing at
 * least four characters fetches matching phytochorions from the REST model on a worker thread, and
 * the inherited combo method fills the list on the FX thread. Mapping runs the phytochorion model
 * in the background over the loaded rows, with progress shown in an indicator. Saving, deleting
 * and clearing are delegated to base-class methods, since this class defines none of them.
 */
package org.renralor.vratickaimport3;

import com.google.inject.Singleton;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.renralor.model.PhytochorionModel;
import org.renralor.model.RestModel;
import org.renralor.utils.DbUtils;
import org.renralor.utils.ErrorLog;
import org.renralor.utils.Messages;
import org.renralor.utils.Utils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

@Singleton
public class PhytochorionController extends BaseController {
    @FXML private ProgressIndicator indicator_map_phytochorion;
    @FXML private Button reload_data;
    @FXML private Button map_phytochorions;
    @FXML private Button clear_phytochorions;
    @FXML private Button save_phytochorion;
    @FXML private Button delete_phytochorion;
    
    /**
     * Same bean name as model, kept under its concrete type for the mapping calls.
     */
    private PhytochorionModel phm;
    private RestModel rm;
    
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // A fresh Spring context per initialize fills the inherited fields before handleReload
        // uses them at the end.
        ApplicationContext context = new ClassPathXmlApplicationContext("config/Beans.xml");
        errlog = (ErrorLog) context.getBean("errorLog");
        msg = (Messages) context.getBean("messages");
        utils = (Utils) context.getBean("utils");
        du = (DbUtils) context.getBean("dbUtils");
        rm = (RestModel) context.getBean("restModel");
        phm = (PhytochorionModel) context.getBean("phytochorionModel");
        model = (PhytochorionModel) context.getBean("phytochorionModel");
        
        // Without the PHYTOCHORION table the reload button is disabled; handleReload checks the
        // same condition and loads nothing.
        if (!du.tableExist("PHYTOCHORION")) reload_data.setDisable(true);
        
        // Vyhledání fytochorionů při psaní do výběrového seznamu
        combo_value.setOnKeyReleased(event -> {
            // Lookup starts from four typed characters; arrow keys and Enter are skipped so moving
            // through or confirming the list does not start another search.
            if (combo_value.getEditor().getText().length() > 3 && !event.getCode().isArrowKey() && event.getCode() != KeyCode.ENTER) {
                comboThread(combo_value.getEditor().getText());
            }
        });
        
        // Označení textu ve výběrovém seznamu při získání fokusu
        combo_value.getEditor().focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                // Selecting all on focus lets the next keystroke replace the old search text.
                Platform.runLater(combo_value.getEditor()::selectAll);
            }
        });
        
        Tooltip tip;
        tip = new Tooltip();
        tip.setText("Zobrazení dat");
        reload_data.setTooltip(tip);
        
        tip = new Tooltip();
        tip.setText("Namapování fytochorionů");
        map_phytochorions.setTooltip(tip);
        
        tip = new Tooltip();
        tip.setText("Zrušení namapování fytochorionů");
        clear_phytochorions.setTooltip(tip);
        
        tip = new Tooltip();
        tip.setText("Přiřazení fytochorionu");
        save_phytochorion.setTooltip(tip);
        
        tip = new Tooltip();
        tip.setText("Zrušení mapování fytochorionu");
        delete_phytochorion.setTooltip(tip);
        
        handleReload();
    }
    
    @FXML
    public void handleReload() {
        if (du.tableExist("PHYTOCHORION")) {
            setTableColumns();
            loadData();
        }
    }
    
    @FXML
    public void handleMap() {
        // A mapping still running is left to finish.
        if (phm.isRunning()) {
            return;
        }
        // Failures are logged with the full stack trace, and the first two lines of the root-cause
        // trace are shown; no success handler is set here.
        phm.setOnFailed(event-> {
            Throwable err = phm.getException();
            String err_msg = "Chyba mapování fytochorionů";
            errlog.logErr(ExceptionUtils.getStackTrace(err), err_msg);
            String[] errors = ExceptionUtils.getRootCauseStackTrace(err);
            msg.showErr(errors[0]+errors[1], err_msg);
        });
        // The indicator binding is renewed on each run, and the model receives the currently
        // loaded rows with rm as its lookup source.
        indicator_map_phytochorion.progressProperty().bind(phm.progressProperty());
        phm.reset();
        phm.setParams(data, rm);
        phm.start();
    }
    
    @FXML
    public void handleClear() {
        // clearData, save and delete are not defined in this class and resolve to BaseController.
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
    
    /**
     * Získá a zobrazí seznam fytochorionů dle zadané hodnoty
     * 
     * @param name
     */
    private void comboThread(String name) {
        // The lookup runs on this thread; only the inherited combo update runs on the FX thread.
        new Thread(() -> {
            // Získám nalezené fytochoriony
            ArrayList result = rm.getPhytochorion(name);
            Platform.runLater(new Runnable() {
                @Override public void run() {
                    // combo is the inherited implementation, since this class does not override
                    // it.
                    combo(result);
                }
            });
        }).start();
    }
}
