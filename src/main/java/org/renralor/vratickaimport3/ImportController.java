/*
 * Drives the import step of the application. handleCheck runs a background Task that reads the
 * unmapped counts and analyzed flags of seven mapping models. If every count is zero and every
 * flag is set, the task rebuilds the localities table, writes mapped ids through the input import
 * model and enables the import button. handleImport restarts the LocalityOccurencesImport service
 * loi, binds its progress and title to the view, and handles its result. The button states enforce
 * the order check, then import, with cancel enabled only while an import may be running. The
 * models come from a Spring context built in initialize.
 */
package org.renralor.vratickaimport3;

import com.google.inject.Inject;

import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.codehaus.plexus.personality.plexus.lifecycle.phase.Initializable;
import org.codehaus.plexus.personality.plexus.lifecycle.phase.InitializationException;
import org.renralor.model.CollectorModel;
import org.renralor.model.CoordaccuracyModel;
import org.renralor.model.CoordsourceModel;
import org.renralor.model.InputImportModel;
import org.renralor.model.LocalityModel;
import org.renralor.model.NamedPlaceModel;
import org.renralor.model.PhytochorionModel;
import org.renralor.model.ProjectModel;
import org.renralor.model.SourceModel;
import org.renralor.model.TaxonModel;
import org.renralor.utils.ErrorLog;
import org.renralor.utils.Messages;
import org.renralor.utils.Utils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * FXML Controller class
 *
 */
public class ImportController implements Initializable {

    @FXML
    private WebView wwwcheck;
    @FXML
    private Button import_import;
    @FXML
    private Button import_check;
    @FXML
    private Button import_cancel;
    @FXML
    private Label label_import;
    @FXML
    private ProgressIndicator indicator_map_import;
    /**
     * Injected view controllers, refreshed by reloadTables after a successful import.
     */
    @Inject
    LoadedDataController ldc;
    @Inject
    TaxonController tc;
    @Inject
    CollectorController cc;
    @Inject
    CoordaccuracyController cac;
    @Inject
    CoordsourceController csc;
    @Inject
    NamedPlaceController npc;
    @Inject
    PhytochorionController phc;
    @Inject
    ProjectController prc;
    @Inject
    SourceController sc;
    private ErrorLog errlog;
    private Messages msg;
    private TaxonModel tm;
    private ProjectModel pm;
    private SourceModel sm;
    private NamedPlaceModel npm;
    private CollectorModel cm;
    private CoordsourceModel csm;
    private CoordaccuracyModel cam;
    private LocalityOccurencesImport loi;
    private PhytochorionModel phm;
    private InputImportModel iim;
    private LocalityModel lm;
    private Utils utils;
    /**
     * Set by the check task on its worker thread and read by the task's onSucceeded handler on the
     * JavaFX thread.
     */
    private String html;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize() throws InitializationException {
        // Each call builds a new Spring context from config/Beans.xml and looks up every model and
        // helper by bean name.
        ApplicationContext context = new ClassPathXmlApplicationContext("config/Beans.xml");
        errlog = (ErrorLog) context.getBean("errorLog");
        msg = (Messages) context.getBean("messages");
        tm = (TaxonModel) context.getBean("taxonModel");
        pm = (ProjectModel) context.getBean("projectModel");
        sm = (SourceModel) context.getBean("sourceModel");
        npm = (NamedPlaceModel) context.getBean("namedPlaceModel");
        cm = (CollectorModel) context.getBean("collectorModel");
        csm = (CoordsourceModel) context.getBean("coordsourceModel");
        cam = (CoordaccuracyModel) context.getBean("coordaccuracyModel");
        loi = (LocalityOccurencesImport) context.getBean("localityoccurencesImport");
        iim = (InputImportModel) context.getBean("inputImportModel");
        phm = (PhytochorionModel) context.getBean("phytochorionModel");
        lm = (LocalityModel) context.getBean("localityModel");
        utils = (Utils) context.getBean("utils");

        // Import and cancel stay disabled until a check passes, so handleCheck must run before
        // handleImport.
        import_import.setDisable(true);
        import_cancel.setDisable(true);

        // prevod vypisu hlaseni do HTML
        wwwcheck.getEngine().loadContent(utils.getHtmlHeader() + utils.getHtmlFoot());
        wwwcheck.getEngine().reload();
    }

    // kontrola zda jsou CSV data namapována
    @FXML
    public void handleCheck() {

        // The task body runs on a separate thread, so it touches controls only through
        // Platform.runLater.
        Task task = new Task() {
            @Override
            protected String call() throws Exception {
                int taxon_unmapped = tm.getUnmapped();
                boolean taxon_analyzed = tm.isAnalyzed();

                int project_unmapped = pm.getUnmapped();
                boolean project_analyzed = pm.isAnalyzed();

                int source_unmapped = sm.getUnmapped();
                boolean source_analyzed = sm.isAnalyzed();

                int named_place_unmapped = npm.getUnmapped();
                boolean namedplace_analyzed = npm.isAnalyzed();

                int collector_unmapped = cm.getUnmapped();
                boolean collector_analyzed = cm.isAnalyzed();

                int coordsource_unmapped = csm.getUnmapped();
                boolean coordsource_analyzed = csm.isAnalyzed();

                int coordaccuracy_unmapped = cam.getUnmapped();
                boolean coordaccuracy_analyzed = cam.isAnalyzed();

                // Import is allowed only if all seven counts are 0 and all seven tables are
                // analyzed. For example, taxon_unmapped = 3 takes the else branch: import stays
                // disabled and check is enabled again for another attempt.
                if (taxon_unmapped == 0 && project_unmapped == 0 && source_unmapped == 0 && named_place_unmapped == 0 && collector_unmapped == 0 && coordsource_unmapped == 0 && coordaccuracy_unmapped == 0 && taxon_analyzed && project_analyzed && source_analyzed && namedplace_analyzed && collector_analyzed && coordsource_analyzed && coordaccuracy_analyzed) {
                    // The localities table is rebuilt first, then the mapped ids are written. An
                    // SQLException from either ends the task in FAILED, and onFailed re-enables
                    // the check button.
                    createLocalities();
                    setId();
                    Platform.runLater(() -> {
                        import_import.setDisable(false);
                        import_cancel.setDisable(true);
                    });
                } else {
                    Platform.runLater(() -> {
                        import_import.setDisable(true);
                        import_cancel.setDisable(true);
                        import_check.setDisable(false);
                    });
                }

                // The report is built in both branches and handed to onSucceeded through the html
                // field.
                html = setResultCheck(taxon_unmapped, project_unmapped, source_unmapped, named_place_unmapped, collector_unmapped, coordsource_unmapped, coordaccuracy_unmapped, taxon_analyzed, project_analyzed, source_analyzed, namedplace_analyzed, collector_analyzed, coordsource_analyzed, coordaccuracy_analyzed);

                return "Gone";
            }

        };
        // The nodes are changed on the JavaFX thread only: here, in runLater from the task, and in
        // its handlers. The wait cursor is reset in onSucceeded or onFailed.
        Stage window = (Stage) import_check.getScene().getWindow();
        window.getScene().setCursor(Cursor.WAIT);
        import_check.setDisable(true);
        //start task
        new Thread(task).start();

        // The handlers are attached after the thread starts. This still works because a Task's
        // state changes are applied on the JavaFX thread, which is busy running this method until
        // it returns.
        task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent t) {
                window.getScene().setCursor(Cursor.DEFAULT);
                showHtml(html);
            }
        });

        task.setOnFailed(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent t) {
                String location = "Exception, ImportController.handleCheck";
                errlog.logErr(ExceptionUtils.getStackTrace(task.getException()), location);
                window.getScene().setCursor(Cursor.DEFAULT);
                import_check.setDisable(false);
                // The full stack trace goes to the log, while the dialog shows only the first two
                // lines of the root-cause trace.
                String[] exception = ExceptionUtils.getRootCauseStackTrace(task.getException());
                msg.showErr(exception[0] + exception[1], location);
            }
        });
    }

    // import lokalit a výskytů
    @FXML
    public void handleImport() {
        // During an import only cancel is enabled, so a second import or check cannot start
        // alongside the running service.
        import_check.setDisable(true);
        import_import.setDisable(true);
        import_cancel.setDisable(false);
        importLocalitiesOccurences();
    }

    @FXML
    public void handleCancel() {
        // After cancelling, import is disabled and check enabled, so a new check is needed before
        // importing again.
        if (loi.isRunning()) {
            loi.cancel();
        }
        import_cancel.setDisable(true);
        import_import.setDisable(true);
        import_check.setDisable(false);
    }

    private void importLocalitiesOccurences() {
        // The handler is set on every import and replaces any earlier one. It shows the service
        // message as red HTML and turns "<br />" into newlines for the dialog. It re-enables both
        // check and import, so a retry needs no new check.
        loi.setOnFailed(event -> {
            Throwable exc = loi.getException();
            String err_msg = loi.getMessage();
            loi.cancel();
            wwwcheck.getEngine().loadContent(utils.getHtmlHeader() + "<div style='color:red; font-family:sans-serif'>" + err_msg + "</div>" + utils.getHtmlFoot());
            errlog.logErr(ExceptionUtils.getStackTrace(exc), err_msg);
            import_check.setDisable(false);
            import_import.setDisable(false);
            import_cancel.setDisable(true);
            msg.showErr(err_msg.replace("<br />", "\n"), "Chyba importu");
        });

        // The indicator and label are rebound on each import to the same service's progress and
        // title.
        indicator_map_import.progressProperty().bind(loi.progressProperty());
        label_import.textProperty().bind(loi.titleProperty());

        // Service.restart cancels a running run, resets the service and starts it again, so the
        // same loi can be used for repeated imports.
        loi.restart();

        // setOnSucceeded replaces the handler of an earlier import. FAILED goes to the onFailed
        // handler, and cancelling goes through handleCancel.
        loi.setOnSucceeded(event -> {
            // Only the value "Completed" counts as success. Any other returned string is shown as
            // the HTML error report.
            if (loi.getValue().equals("Completed")) {
                // On success the working tables are recreated before the views reload, so the
                // injected controllers show the emptied data.
                clearDb();
                reloadTables();
                msg.showInfo("Konec importu", "Import byl úspěšný");
                import_check.setDisable(false);
                import_import.setDisable(true);
                import_cancel.setDisable(true);
            } else {
                wwwcheck.getEngine().loadContent(utils.getHtmlHeader() + loi.getValue() + utils.getHtmlFoot());
                loi.cancel();
                import_check.setDisable(false);
                // In this branch cancel stays enabled and import stays disabled.
                import_cancel.setDisable(false);
                lm.deleteImportId();
                iim.deleteLocalityId();
                msg.showErr("Chyba importu lokalit", "Chyba importu");
            }
        });
    }

    /**
     * Builds a div with one line per positive count and one per unanalyzed table. For example,
     * taxon_unmapped = 2 with the collector table not analyzed gives two lines in red. With
     * nothing to report, the div is green and says the import can run.
     */
    private String setResultCheck(int taxon_unmapped, int project_unmapped, int source_unmapped, int named_place_unmapped, int collector_unmapped, int coordsource_unmapped, int coordaccuracy_unmapped, boolean taxon_analyzed, boolean project_analyzed, boolean source_analyzed, boolean namedplace_analyzed, boolean collector_analyzed, boolean coordsource_analyzed, boolean coordaccuracy_analyzed) {
        // The local msg string hides the Messages field of the same name inside this method.
        String msg = "", html;
        if (taxon_unmapped > 0) {
            msg = msg + "Není přiřazeno <b>" + taxon_unmapped + " taxonů</b><br/>";
        }
        if (project_unmapped > 0) {
            msg = msg + "Není přiřazeno <b>" + project_unmapped + " projektů</b><br/>";
        }
        if (source_unmapped > 0) {
            msg = msg + "Není přiřazeno <b>" + source_unmapped + " zdrojů</b><br/>";
        }
        if (named_place_unmapped > 0) {
            msg = msg + "Není přiřazeno <b>" + named_place_unmapped + " sídel</b><br/>";
        }
        if (collector_unmapped > 0) {
            msg = msg + "Není přiřazeno <b>" + collector_unmapped + " nálezců</b><br/>";
        }
        if (coordsource_unmapped > 0) {
            msg = msg + "Není přiřazeno <b>" + coordsource_unmapped + " zdrojů souřadnic</b><br/>";
        }
        if (coordaccuracy_unmapped > 0) {
            msg = msg + "Není přiřazeno <b>" + coordaccuracy_unmapped + " přesností souřadnic</b><br/>";
        }

        if (!taxon_analyzed) {
            msg = msg + "Není zaplněna tabulka <b>taxonů</b><br/>";
        }
        if (!project_analyzed) {
            msg = msg + "Není zaplněna tabulka <b>projektů</b><br/>";
        }
        if (!source_analyzed) {
            msg = msg + "Není zaplněna tabulka <b>zdrojů</b><br/>";
        }
        if (!namedplace_analyzed) {
            msg = msg + "Není zaplněna tabulka <b>sídel</b><br/>";
        }
        if (!collector_analyzed) {
            msg = msg + "Není zaplněna tabulka <b>nálezců</b><br/>";
        }
        if (!coordsource_analyzed) {
            msg = msg + "Není zaplněna tabulka <b>zdrojů souřadnic</b><br/>";
        }
        if (!coordaccuracy_analyzed) {
            msg = msg + "Není zaplněna tabulka <b>přesností souřadnic</b><br/>";
        }

        if (msg.length() == 0) {
            html = "<div style='font-family:sans-serif;font-size:12px;color:green'>";
            msg = "Všechny hodoty jsou namapovány. <b>Import může být proveden</b>";
        } else {
            html = "<div style='font-family:sans-serif;font-size:12px;color:red'>";
        }

        html = html + msg;

        html = html + "</div>";
        return html;
    }

    /**
     * Wraps an HTML fragment in the shared header and footer before loading it into the web view.
     */
    private void showHtml(String html) {
        wwwcheck.getEngine().loadContent(utils.getHtmlHeader() + html + utils.getHtmlFoot());
        wwwcheck.getEngine().reload();

    }

    /**
     * Recreates the tables of nine models and drops the localities table. An SQLException from the
     * drop is logged and shown but not rethrown, so handleImport's success message still follows.
     */
    private void clearDb() {
        iim.createTable();
        tm.createTable();
        cm.createTable();
        sm.createTable();
        npm.createTable();
        pm.createTable();
        phm.createTable();
        csm.createTable();
        cam.createTable();
        try {
            lm.dropTableLocalities();
        } catch (SQLException ex) {
            String location = "Nezdařilo vytvoření tabulky localities";
            errlog.logErr(ExceptionUtils.getStackTrace(ex), location);
            String[] exception = ExceptionUtils.getRootCauseStackTrace(ex);
            msg.showErr(exception[0] + exception[1], location);
        }
    }

    /**
     * Refreshes each injected controller's view once the import has finished and the tables are
     * recreated.
     */
    private void reloadTables() {
        ldc.handleReload();
        tc.handleReload();
        cc.handleReload();
        cac.handleReload();
        csc.handleReload();
        npc.handleReload();
        phc.handleReload();
        prc.handleReload();
        sc.handleReload();
    }

    /**
     * Copies each orig/mapids pair from the taxon, source, project and collector models into the
     * input import model. The finally block closes all four result sets even if a setter throws
     * partway through.
     */
    private void setId() throws SQLException {
        String orig, mapids;
        ResultSet rstaxon = tm.getData();
        ResultSet rssource = sm.getData();
        ResultSet rsproject = pm.getData();
        ResultSet rscollector = cm.getData();

        try {
            while (rstaxon.next()) {
                orig = rstaxon.getString("orig");
                mapids = rstaxon.getString("mapids");
                iim.setTaxonId(orig, mapids);
            }
            while (rssource.next()) {
                orig = rssource.getString("orig");
                mapids = rssource.getString("mapids");
                iim.setSourceId(orig, mapids);
            }
            while (rsproject.next()) {
                orig = rsproject.getString("orig");
                mapids = rsproject.getString("mapids");
                iim.setProjectId(orig, mapids);
            }
            while (rscollector.next()) {
                orig = rscollector.getString("orig");
                mapids = rscollector.getString("mapids");
                iim.setCollectorsId(orig, mapids);
            }
        } finally {
            rstaxon.close();
            rssource.close();
            rsproject.close();
            rscollector.close();
        }
    }

    /**
     * The localities table is dropped, created and filled in that order, so each check starts from
     * a freshly imported table.
     */
    private void createLocalities() throws SQLException {
        lm.dropTableLocalities();
        lm.createTableLocalities();
        lm.importLocalities();
    }

}
