/*
 * Controller for the coordinate-accuracy lookup view; it uses the errlog, msg, model, utils, du,
 * comboData, list and combo_value fields inherited from BaseController. During initialize it
 * fetches beans, sets tooltips, fills the combo with five fixed accuracy levels, and then loads
 * data only if the COORDACCURACY table exists. The clear, save and delete handlers pass straight
 * to inherited methods that work on the model set here.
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

import org.renralor.model.CoordaccuracyModel;
import org.renralor.utils.DbUtils;
import org.renralor.utils.ErrorLog;
import org.renralor.utils.Messages;
import org.renralor.utils.Utils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * One instance per Guice injector, and ColumnMappingController injects it to call handleReload
 * after an import.
 */
@Singleton
public class CoordaccuracyController extends BaseController {
    
    @FXML
    private Button reload_data;
    
    @FXML
    private Button clear_coordaccuracy;
    
    @FXML
    private Button save_coordaccuracy;
    
    @FXML
    private Button delete_coordaccuracy;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        ApplicationContext context = new ClassPathXmlApplicationContext(new String[]{"config/Beans.xml"});
        
        errlog = (ErrorLog) context.getBean("errorLog");
        msg = (Messages) context.getBean("messages");
        // The inherited clearData, save and delete methods act on whatever model is stored here.
        model = (CoordaccuracyModel) context.getBean("coordaccuracyModel");
        utils = (Utils) context.getBean("utils");
        du =(DbUtils) context.getBean("dbUtils");
        
        Tooltip reloadTip = new Tooltip();
        reloadTip.setText("Zobrazení dat");
        reload_data.setTooltip(reloadTip);
        
        Tooltip clearTip = new Tooltip();
        clearTip.setText("Zrušení namapování");
        clear_coordaccuracy.setTooltip(clearTip);
        
        Tooltip saveTip = new Tooltip();
        saveTip.setText("Přiřazení přesnosti souřadnic");
        save_coordaccuracy.setTooltip(saveTip); 
        
        Tooltip delTip = new Tooltip();
        delTip.setText("Zrušení mapování přesnosti souřadnic");
        delete_coordaccuracy.setTooltip(delTip); 
        
        // The combo is filled before the first data load.
        combo();
        
        handleReload();
        
    }
       
    @FXML
    public void handleReload() {
    
        // Before an import has created the table this does nothing, so the view stays empty
        // instead of querying a missing table.
        if (du.tableExist("COORDACCURACY")) {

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
     * The combo shows only label s[1], but list and comboData keep the same order, so combo index
     * i matches comboData entry i, for example index 3, "Kilometry", pairs with code "1000".
     */
    private void combo() {
    
        comboData = getComboValue();
        
        list = FXCollections.observableArrayList();
        
        for(int i = 0; i < comboData.size(); i++) {
            
            String[] s = (String[]) comboData.get(i);
            list.add(s[1]);
            
        }
        
        combo_value.setItems(list);
        
    }
    
    /**
     * Each entry holds a code and a label, and the codes rise by factors of ten from 1 to 10000;
     * changing their order changes which code each combo index maps to.
     */
    private ArrayList<String[]> getComboValue() {
    
        ArrayList<String[]> data = new ArrayList<>();
        
        data.add(new String[]{"1", "Metry"});
        data.add(new String[]{"10", "Desítky metrů"});
        data.add(new String[]{"100", "Stovky metrů"});
        data.add(new String[]{"1000", "Kilometry"});
        data.add(new String[]{"10000", "Desítky kilometrů"});
        
        
        return data;
    
    }
    
   
}
