/*
 * Lets the user map columns of an input table, or typed literal values, onto a fixed tree of
 * database target fields, and then runs a background import that fills an input table from the CSV
 * data. setListTableColumns must run before the add and delete handlers, because it creates
 * listColumns, the unmapped input column names, and columnsSortedAsc, the sorted view that
 * table_columns shows. Each mapping is a child TreeItem under its target field, with text made of
 * four spaces and the column name or a single-quoted literal. checkImport enables the import
 * button once every required field has a mapping. A successful import reloads the loaded-data view
 * and recreates and reloads each lookup table.
 */
package org.renralor.vratickaimport3;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.renralor.model.CollectorModel;
import org.renralor.model.CoordaccuracyModel;
import org.renralor.model.CoordsourceModel;
import org.renralor.model.InputImportModel;
import org.renralor.model.NamedPlaceModel;
import org.renralor.model.ProjectModel;
import org.renralor.model.SourceModel;
import org.renralor.model.TaxonModel;
import org.renralor.utils.ErrorLog;
import org.renralor.utils.Messages;
import org.renralor.utils.Utils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * One instance per Guice injector, so the mapping state in these fields lasts as long as that
 * injector.
 */
@Singleton
public class ColumnMappingController implements Initializable {
     
    /**
     * Disabled together with input_column_add and input_column_del when the input table has
     * duplicate column names.
     */
    @FXML
    public Button input_column_reload;
    
    @FXML
    public Button input_column_add;
    
    @FXML
    public Button input_column_del;
      
    /**
     * Disabled by checkImport while any required target field has no mapping.
     */
    @FXML
    public Button input_import;
    
    /**
     * Shows columnsSortedAsc, so its selected index is a position in the sorted view, not in
     * listColumns.
     */
    @FXML
    public ListView table_columns;
    
    /**
     * Top-level items are target fields, and items one level below are mappings, so the tree is
     * never deeper than two levels under the hidden root.
     */
    @FXML
    private TreeView database_columns;
          
    /**
     * Literal used by handleInputColumnAdd when no input column is selected.
     */
    @FXML
    private TextField input_value;
    
    @FXML
    private ProgressIndicator input_progress;
    
    @Inject
    LoadedDataController ldc;
    
    /**
     * Supplies table_data for the FXML reload and datacsv for the import.
     */
    @Inject
    InputDataController idc;
    
    @Inject
    TaxonController tc;
    
    @Inject
    CollectorController cc;
    
    @Inject
    NamedPlaceController npc;
    
    @Inject
    SourceController sc;
    
    @Inject
    ProjectController pc;
    
    @Inject
    CoordsourceController csc;
    
    @Inject
    CoordaccuracyController cac;
    
    private ErrorLog errlog;
    private Messages msg;
    /**
     * Backing list that add and delete change; columnsSortedAsc follows its changes.
     */
    private ObservableList<String> listColumns;
    private SortedList<String> columnsSortedAsc;
    /**
     * Every header text in table order, duplicates included; it is passed unsorted to the import.
     */
    private List<String> columns;
    private Utils utils;
    private InputImportModel iim;
    private TaxonModel tm;
    private CollectorModel cm;
    private NamedPlaceModel npm;
    private SourceModel sm;
    private ProjectModel pm;
    private CoordsourceModel csm;
    private CoordaccuracyModel cam;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
                     
        // The beans below are fetched from a context built from config/Beans.xml when this
        // controller initializes.
        ApplicationContext context = new ClassPathXmlApplicationContext(new String[]{"config/Beans.xml"});
        
        errlog = (ErrorLog) context.getBean("errorLog");
        utils = (Utils) context.getBean("utils");
        iim = (InputImportModel) context.getBean("inputImportModel");
        tm = (TaxonModel) context.getBean("taxonModel");
        cm = (CollectorModel) context.getBean("collectorModel");        
        sm = (SourceModel) context.getBean("sourceModel");
        pm = (ProjectModel) context.getBean("projectModel");
        npm = (NamedPlaceModel) context.getBean("namedPlaceModel");
        csm = (CoordsourceModel) context.getBean("coordsourceModel");
        cam = (CoordaccuracyModel) context.getBean("coordaccuracyModel");
        msg = (Messages) context.getBean("messages");
              
        
        Tooltip reloadTip = new Tooltip();
        reloadTip.setText("Znovu načísts sloupce");
        input_column_reload.setTooltip(reloadTip);                     
                        
        Tooltip addTip = new Tooltip();
        addTip.setText("Přiřadit sloupec");
        input_column_add.setTooltip(addTip); 
        
        Tooltip delTip = new Tooltip();
        delTip.setText("Odebrat přiřazení sloupce");
        input_column_del.setTooltip(delTip); 
        
        // checkImport is not called here, so input_import keeps its FXML disabled state until a
        // reload or a mapping change.
        setDatabaseColumns();
        
        Tooltip importTip = new Tooltip();
        importTip.setText("Import dat do pomocné tabulky");
        input_import.setTooltip(importTip); 
        
    }
    
    /**
     * The labels here must match the case labels in getImageFragmentName and
     * getMappedImageFragmentName, and the root label is compared against in the add and delete
     * handlers. The emblem-important icon marks columns that must be mapped before import, and
     * emblem-new marks optional ones.
     */
    private void setDatabaseColumns() {
                        
        // This label is the sentinel that the add and delete handlers compare against to tell a
        // field from a mapping, and setShowRoot(false) hides it.
        TreeItem root = new TreeItem("Databázové sloupce");
        root.setExpanded(true);
        
        TreeItem taxon = new TreeItem("Taxon",new ImageView(new Image(getClass().getResourceAsStream("/images/emblem-important.png"))));      
        root.getChildren().add(taxon);
        
        TreeItem nameOrig = new TreeItem("Originální jméno taxonu",new ImageView(new Image(getClass().getResourceAsStream("/images/emblem-new.png"))));      
        root.getChildren().add(nameOrig);
        
        TreeItem determAccuracy = new TreeItem("Přesnost určení",new ImageView(new Image(getClass().getResourceAsStream("/images/emblem-new.png"))));      
        root.getChildren().add(determAccuracy);
        
        TreeItem area = new TreeItem("Oblast",new ImageView(new Image(getClass().getResourceAsStream("/images/emblem-new.png"))));      
        root.getChildren().add(area);
        
        TreeItem phytoch = new TreeItem("Fytochorion",new ImageView(new Image(getClass().getResourceAsStream("/images/emblem-new.png"))));      
        root.getChildren().add(phytoch);
        
        TreeItem namedPlace = new TreeItem("Sídlo",new ImageView(new Image(getClass().getResourceAsStream("/images/emblem-important.png"))));      
        root.getChildren().add(namedPlace);
        
        TreeItem quadrant = new TreeItem("Kvadrant",new ImageView(new Image(getClass().getResourceAsStream("/images/emblem-new.png"))));      
        root.getChildren().add(quadrant);
        
        TreeItem locality = new TreeItem("Lokalita",new ImageView(new Image(getClass().getResourceAsStream("/images/emblem-important.png"))));      
        root.getChildren().add(locality);
        
        TreeItem latitude = new TreeItem("Zeměpisná šířka",new ImageView(new Image(getClass().getResourceAsStream("/images/emblem-important.png"))));      
        root.getChildren().add(latitude);
        
        TreeItem longitude = new TreeItem("Zeměpisná délka",new ImageView(new Image(getClass().getResourceAsStream("/images/emblem-important.png"))));      
        root.getChildren().add(longitude);
        
        TreeItem coordAccuracy = new TreeItem("Přesnost souřadnic",new ImageView(new Image(getClass().getResourceAsStream("/images/emblem-important.png"))));      
        root.getChildren().add(coordAccuracy);
        
        TreeItem coordSource = new TreeItem("Zdroj souřadnic",new ImageView(new Image(getClass().getResourceAsStream("/images/emblem-important.png"))));      
        root.getChildren().add(coordSource);
        
        TreeItem height = new TreeItem("Nadmořská výška",new ImageView(new Image(getClass().getResourceAsStream("/images/emblem-new.png"))));      
        root.getChildren().add(height);
        
        TreeItem habitat = new TreeItem("Biotop",new ImageView(new Image(getClass().getResourceAsStream("/images/emblem-new.png"))));      
        root.getChildren().add(habitat);
        
        TreeItem amount = new TreeItem("Početnost",new ImageView(new Image(getClass().getResourceAsStream("/images/emblem-new.png"))));      
        root.getChildren().add(amount);
        
        TreeItem place_note = new TreeItem("Poznámka k lokalitě",new ImageView(new Image(getClass().getResourceAsStream("/images/emblem-new.png"))));      
        root.getChildren().add(place_note);
        
        TreeItem finding_note = new TreeItem("Poznámka k nálezu",new ImageView(new Image(getClass().getResourceAsStream("/images/emblem-new.png"))));      
        root.getChildren().add(finding_note);
        
        TreeItem date1 = new TreeItem("Datum1",new ImageView(new Image(getClass().getResourceAsStream("/images/emblem-important.png"))));      
        root.getChildren().add(date1);
        
        TreeItem date2 = new TreeItem("Datum2",new ImageView(new Image(getClass().getResourceAsStream("/images/emblem-new.png"))));      
        root.getChildren().add(date2);
        
        TreeItem collector = new TreeItem("Nálezci",new ImageView(new Image(getClass().getResourceAsStream("/images/emblem-important.png"))));      
        root.getChildren().add(collector);
        
        TreeItem herbarium = new TreeItem("Herbář",new ImageView(new Image(getClass().getResourceAsStream("/images/emblem-new.png"))));      
        root.getChildren().add(herbarium);
        
        TreeItem source = new TreeItem("Zdroj",new ImageView(new Image(getClass().getResourceAsStream("/images/emblem-important.png"))));      
        root.getChildren().add(source);
        
        TreeItem project = new TreeItem("Projekt",new ImageView(new Image(getClass().getResourceAsStream("/images/emblem-important.png"))));      
        root.getChildren().add(project);
           
        TreeItem negative = new TreeItem("Negativní nález",new ImageView(new Image(getClass().getResourceAsStream("/images/emblem-new.png"))));      
        root.getChildren().add(negative);
        
        TreeItem determinator = new TreeItem("Determinoval",new ImageView(new Image(getClass().getResourceAsStream("/images/emblem-new.png"))));      
        root.getChildren().add(determinator);
        
        TreeItem verificator = new TreeItem("Revidoval",new ImageView(new Image(getClass().getResourceAsStream("/images/emblem-new.png"))));      
        root.getChildren().add(verificator); 
        
        TreeItem amount_hs = new TreeItem("Počet sched/herbářových listů",new ImageView(new Image(getClass().getResourceAsStream("/images/emblem-new.png"))));      
        root.getChildren().add(amount_hs);
        
        TreeItem sched_note = new TreeItem("Poznámka na schedě",new ImageView(new Image(getClass().getResourceAsStream("/images/emblem-new.png"))));      
        root.getChildren().add(sched_note);
        

        database_columns.setRoot(root);
        database_columns.setShowRoot(false);
                  
    }
    
    /**
     * Rebuilding the tree drops every mapping, and setListTableColumns puts every column back in
     * the list, so a reload starts the mapping over.
     */
    @FXML
    private void handleInputColumnsReload() {
                        
        database_columns.setRoot(null);
        setDatabaseColumns();
        setListTableColumns(idc.table_data);
        checkImport();
         
    }
    
    /**
     * Same as the FXML reload, but it reads columns from the table the caller passes instead of
     * idc.table_data.
     */
    public <T> void handleInputColumnsReload(TableView<T> table) {
               
        database_columns.setRoot(null);
        setDatabaseColumns();
        setListTableColumns(table);
        checkImport();
         
    }
    
    @FXML
    private void handleInputColumnAdd() {
                        
        int index = table_columns.getSelectionModel().getSelectedIndex();
        TreeItem<String> selector = (TreeItem<String>) database_columns.getSelectionModel().getSelectedItem();
        
         // A warning is shown only when both sources are empty; when a column is selected and text
         // is typed, the column wins below.
         if (index == -1 && input_value.getText().length() == 0) {
             
            msg.showWarn("Nemáte označený vstupní sloupec nebo vstupní hodnotu","");
            return;
            
        } 
        
        if (selector == null) {
            
           msg.showWarn("Nemáte označený databázový sloupec", "");
            return;
            
        } else {
             
           // If a mapping is selected, move up to its field so the new mapping becomes a sibling
           // and not a third level.
           if (selector.getParent().getValue() != "Databázové sloupce") {
               
               selector = selector.getParent();
               
           } 
        
        }
                
        String value_col;
               
        if (index == -1) {
            
            // The quotes mark a literal, so typing abc stores 'abc', which the delete handler's
            // pattern recognises and returns to the text field.
            value_col = "'" + input_value.getText() + "'";
            input_value.setText("");
            
        } else {
        
            // The index is read from the sorted view, then the name is removed from the backing
            // list so it leaves the list view.
            value_col = columnsSortedAsc.get(index);
            listColumns.removeAll(value_col);
        
        }
        
              
        // Clearing and setting the items again makes the list view rebind to the sorted view after
        // the change.
        table_columns.setItems(null);
        table_columns.setItems(columnsSortedAsc);
       
        // The four-space prefix is exactly what the delete handler strips with substring(4).
        selector.getChildren().add(new TreeItem<>("    " + value_col));
        String image_path = selector.getValue().toString();
        selector.setExpanded(true);
        
        // A field with a mapping gets its mapped icon, for example "Taxon" becomes
        // /images/emblem-default.png, while an optional field such as "Biotop" keeps emblem-new.
        image_path = "/images/emblem-" + getMappedImageFragmentName(image_path) + ".png";
        selector.setGraphic(new ImageView(new Image(getClass().getResourceAsStream(image_path))));
        
        checkImport();
        
    }
    
    @FXML
    private void handleInputColumnDel() {
    
         TreeItem<String> selector = (TreeItem<String>) database_columns.getSelectionModel().getSelectedItem();
         
         // Only a mapping item can be removed; the field-level case falls through to the last
         // warning.
         if (selector == null) {
            
           msg.showWarn("Nemáte označený databázový sloupec", "");
            return;
            
        } else if (selector.getParent().getValue() != "Databázové sloupce") { 
            
            // The field name is taken before removal so its unmapped icon can be restored.
            String selector_name = selector.getParent().getValue().toString().trim();

            TreeItem parent = selector.getParent();
            parent.getChildren().remove(selector);
            
            // The icon is restored only when the last mapping goes, for example removing the only
            // child of "Lokalita" brings back emblem-important.
            if (parent.getChildren().isEmpty()) {
                
                parent.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/emblem-" + getImageFragmentName(selector_name) + ".png"))));
            
            }
            
            String selected_value = selector.getValue().toString().substring(4);
            
            // Matches a value wrapped in single quotes with at least one character between them;
            // anything else is treated as an input column name.
            Pattern pattern = Pattern.compile("^'.+'$");
            Matcher matcher = pattern.matcher(selected_value.trim());
            
            if (!matcher.matches()) {
                
                // A column name goes back into the backing list and reappears in sorted position.
                listColumns.add(selector.getValue().toString().substring(4));
                table_columns.setItems(null);
                table_columns.setItems(columnsSortedAsc);
                
            } else {
                
                // Strips the prefix and then the quotes, so "    'abc'" gives abc, which replaces
                // any text already in the field.
                input_value.setText(selector.getValue().toString().substring(4).substring(1, selector.getValue().toString().substring(4).length() - 1));
                
            }
            
            
            checkImport();
            
        } else {
            
            // The selection is a top-level field, so the user is asked to pick one of its
            // mappings.
            msg.showWarn("Nemáte označený databázový sloupec", "Označte položku o úroveň níže");
                        
        }           
    
    }
    
    @FXML
    private void handleInputValue() {
    
        // With no list selection, the add handler takes the literal branch because the index is
        // -1.
        table_columns.getSelectionModel().clearSelection();
    
    }
    
    @FXML
    private void handleInputImport() {
    
        // An import still running is left to finish, with its table.
        if (iim.isRunning()) {
            return;
        }
        // The target table is created before any parameters are set or the task starts.
        iim.createTable();
        
        // The full stack trace goes to the error log, and only the first two lines of the
        // root-cause trace are shown to the user.
        iim.setOnFailed(e -> {
            Throwable ex = iim.getException();
            
            String msgText = "Chyba importu do tabulky input";
            String stackExc = ExceptionUtils.getStackTrace(ex);        
            errlog.logErr(stackExc, msgText);

            String[] stack = ExceptionUtils.getRootCauseStackTrace(ex);   

            msg.showErr(stack[0] + stack[1], msgText);
            
        });
        
        // Gets the header list, the CSV data and the live field items, so the mappings are read
        // from the tree as it is at this point.
        iim.setParams(columns, idc.datacsv, database_columns.getRoot().getChildren());
        input_progress.progressProperty().bind(iim.progressProperty());
        // Reset comes before start so a worker that has already run can be started again.
        iim.reset();
        
        // On success, each lookup table is created before its controller reloads, because those
        // reloads read data only when the table exists, as CoordaccuracyController.handleReload
        // checks.
        iim.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent t) {
                                
                ldc.loadData();
                
                tm.createTable();
                tc.handleReload();

                cm.createTable();
                cc.handleReload();

                npm.createTable();
                npc.handleReload();

                pm.createTable();
                pc.handleReload();

                sm.createTable();
                sc.handleReload();

                cam.createTable();
                cac.handleReload();

                csm.createTable();
                csc.handleReload();

            }
        });
        
        iim.start();
        
        // Runs as soon as the task starts, without waiting for it to finish.
        ldc.setTableEditable();
        
    }
    
    /**
     * Returns the icon fragment for a field with no mapping; checkImport also uses it to decide
     * which fields are required, so a required label must appear here.
     */
    private String getImageFragmentName(String value) {
        
        String str;
        
        switch (value) {
            case "Taxon":
                str = "important";
                break;
            case "Stát":
                str = "important";
                break;
            case "Sídlo":
                str = "important";
                break;
             case "Lokalita":
                str = "important";
                break;
             case "Zeměpisná šířka":
                str = "important";
                break;
             case "Zeměpisná délka":
                str = "important";
                break;
             case "Přesnost souřadnic":
                str = "important";
                break;
              case "Zdroj souřadnic":
                str = "important";
                break;
             case "Datum1":
                str = "important";
                break;
             case "Nálezci":
                str = "important";
                break;
             case "Zdroj":
                str = "important";
                break;
             case "Projekt":
                str = "important";
                break;
            default:
                str ="new";
                break;
        }
        
        return str;
    
    }
    
     /**
      * Returns the icon fragment for a field with a mapping: "default" for required labels and
      * "new" otherwise; "Fytochorion" falls into "new" just like the default case.
      */
     private String getMappedImageFragmentName(String value) {
        
        String str;
        
        switch (value) {
            case "Taxon":
                str = "default";
                break;
            case "Stát":
                str = "default";
                break;
            case "Fytochorion":
                str = "new";
                break;    
            case "Sídlo":
                str = "default";
                break;
             case "Lokalita":
                str = "default";
                break;
             case "Zeměpisná šířka":
                str = "default";
                break;
             case "Zeměpisná délka":
                str = "default";
                break;
             case "Přesnost souřadnic":
                str = "default";
                break;
              case "Zdroj souřadnic":
                str = "default";
                break;
             case "Datum1":
                str = "default";
                break;
             case "Nálezci":
                str = "default";
                break;
             case "Zdroj":
                str = "default";
                break;
             case "Projekt":
                str = "default";
                break;
            default:
                str ="new";
                break;
        }
        
        return str;
    
    }
    
    /**
     * Requires database_columns to have a root, so setDatabaseColumns must already have run.
     */
    private void checkImport() {
    
        ObservableList<TreeItem> datacolumns = (ObservableList<TreeItem>) database_columns.getRoot().getChildren();
        
        for (TreeItem data_column : datacolumns) {
        
            // The loop stops at the first required field with no children; the button is enabled
            // only when none is found.
            if (getImageFragmentName(data_column.getValue().toString()) == "important" && data_column.getChildren().isEmpty()) {
            
                input_import.setDisable(true);
                return;
            
            }
        
        } 
        
        input_import.setDisable(false);
    
    } 
    
    /**
     * Reads the header texts of any table and resets the column list, so mappings made before this
     * call no longer match the list.
     */
    public <T> void setListTableColumns(TableView<T> table) {
    
        columns = new ArrayList<>();
        
        table.getColumns().stream().forEach((tc) -> {
            columns.add(((TableColumn) tc).getText());
        });
        
        
        
        List duplicit = utils.getDuplicitInList(columns);
        
        String dupList = new String();
        
        
        // If the duplicates found were A and B, the warning body reads "A; B", and the add, delete
        // and reload buttons stay disabled until a table without duplicates is loaded.
        if (!duplicit.isEmpty()) {
            
            
            for (Object o : duplicit) {
              
                if (dupList.length() > 0) {
                
                    dupList += "; ";
                
                }
                
                dupList += o.toString();
                
            }
            
            msg.showWarn("Duplicitní sloupce", dupList);
            
            input_column_add.setDisable(true);
            input_column_del.setDisable(true);
            input_column_reload.setDisable(true);
            
        } else {
            
            input_column_add.setDisable(false);
            input_column_del.setDisable(false);
            input_column_reload.setDisable(false);
            
        }
                
        // The list is filled even when duplicates were found, but the disabled buttons keep it
        // from being mapped.
        listColumns = FXCollections.observableArrayList(columns);              
        // Natural String order compares UTF-16 code units, so "Autor", "Datum" and "abc" appear in
        // that order, with capitals before lowercase.
        columnsSortedAsc = new SortedList(listColumns).sorted(Comparator.naturalOrder());
        table_columns.setItems(columnsSortedAsc);
    
    }
    
}
