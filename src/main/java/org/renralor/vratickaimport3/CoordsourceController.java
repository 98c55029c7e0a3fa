/*
 * Drives a screen for coordinate-source data. On initialization it fetches its collaborators by
 * bean name from a Spring XML context, attaches tooltips to four buttons, fills the combo box with
 * three fixed labels and loads the table. The FXML button handlers forward to reload, clear, save
 * and delete operations. A reload rebuilds the columns and rows only when the database reports a
 * COORDSOURCE table.
 */
package org.renralor.vratickaimport3;

import com.google.inject.Singleton;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;

import org.renralor.model.CoordsourceModel;
import org.renralor.utils.DbUtils;
import org.renralor.utils.ErrorLog;
import org.renralor.utils.Messages;
import org.renralor.utils.Utils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 *
 * FXML Controller class
 *
 */
@Singleton
public class CoordsourceController extends BaseController {

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {  
        // Each bean is looked up by name in config/Beans.xml, and the cast throws
        // ClassCastException if the bean has another type.
        final ApplicationContext context = new ClassPathXmlApplicationContext(new String[]{"config/Beans.xml"});  
        errlog = (ErrorLog) context.getBean("errorLog");
        msg = (Messages)context.getBean("messages");
        model = (CoordsourceModel)context.getBean("coordsourceModel");
        utils = (Utils)context.getBean("utils");
        du = (DbUtils)context.getBean("dbUtils");
        final Tooltip t_reload = new Tooltip();
        t_reload.setText("Zobrazení dat");
        reload_data.setTooltip(t_reload);
        final Tooltip t_clear = new Tooltip();
        t_clear.setText("Zrušení namapování");
        clear_coordsource.setTooltip(t_clear);
        final Tooltip t_save = new Tooltip();
        t_save.setText("Přiřazení přesnosti souřadnic");
        save_coordsource.setTooltip(t_save);
        final Tooltip t_delete = new Tooltip();
        t_delete.setText("Zrušení mapování přesnosti souřadnic");
        delete_coordsource.setTooltip(t_delete);
        // The collaborators must be assigned above before this reload runs, because handleReload
        // calls du straight away.
        combo();
        handleReload();
    }
    
    @FXML
    public void handleReload() {
        // If the table is absent, nothing is reported and the table keeps whatever it showed
        // before.
        if (du.tableExist("COORDSOURCE")) {
            setTableColumns();
            loadData();
        }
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
    
    /**
     * Only the label at index 1 of each pair goes into the visible list, so list position 0 shows
     * the label whose code is "1". The codes stay in comboData at the same positions.
     */
    private void combo() {
        comboData = getComboValue();
        list = FXCollections.observableArrayList();
        for (int i = 0; i < comboData.size(); i++) {
            String[] entry = (String[])comboData.get(i);
            list.add(entry[1]);
        }
        combo_value.setItems(list);
    }
    
    /**
     * Builds a fixed list of {code, label} pairs, with codes "1" to "3".
     */
    private ArrayList<String []> getComboValue() {
        ArrayList<String[]> list = new ArrayList<String[]>();
        list.add(new String[]{"1", "Jiný původ"});
        list.add(new String[]{"2", "Originální souřadnice od autora"});
        list.add(new String[]{"3", "Odečteny z mapy"});
        return list;
    }

    /**
     * FXMLLoader injects these buttons before it calls initialize, which is why initialize can
     * attach tooltips to them.
     */
    @FXML
    private Button reload_data;
    @FXML
    private Button clear_coordsource;
    @FXML
    private Button save_coordsource;
    @FXML
    private Button delete_coordsource;
}
