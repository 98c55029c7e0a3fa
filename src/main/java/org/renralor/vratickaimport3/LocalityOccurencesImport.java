/*
 * Runs as a JavaFX background service that uploads locality rows, each with its occurrence
 * records, to a remote service, and then checks the server's counts against the local ones. The
 * caller hands in the model objects through the setters first, because the task reads them without
 * null checks. call() walks the rows from lm.getLocality(), gathers each row's occurrences from
 * iim, saves them through rm, and writes the returned id back through lm and iim. The first failed
 * save ends the run with an HTML report as the task's value, a count mismatch fails the task, and
 * a cancel yields null.
 */
package org.renralor.vratickaimport3;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.ExecutionException;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.renralor.db.H2db;
import org.renralor.model.CoordaccuracyModel;
import org.renralor.model.CoordsourceModel;
import org.renralor.model.InputImportModel;
import org.renralor.model.LocalityModel;
import org.renralor.model.LocalityOccurencesItem;
import org.renralor.model.NamedPlaceModel;
import org.renralor.model.OccurenceItem;
import org.renralor.model.PhytochorionModel;
import org.renralor.model.RestItem;
import org.renralor.model.RestModel;
import org.renralor.utils.LoginSingleton;
import org.renralor.utils.Utils;

/**
 * The task's value is "Completed" on success, an HTML error report when a save fails, or null when
 * the run is cancelled between steps.
 */
public class LocalityOccurencesImport extends Service <String> {

    /**
     * Models the task uses; all but the login singleton come from the setters and must be set
     * before the service starts.
     */
    private LocalityModel lm;
    private PhytochorionModel pm;
    private NamedPlaceModel npm;
    private CoordaccuracyModel cam;
    private CoordsourceModel csm;
    private RestModel rm;
    private LoginSingleton ls;
    private InputImportModel iim;
    private Utils utils;
    private H2db db;
    
    /**
     * Takes the login singleton that LoginController fills after a successful login; its name and
     * password go with every save request.
     */
    public LocalityOccurencesImport(){
        this.ls=LoginSingleton.getInstance();
    }
    
    public void setLocalityModel(LocalityModel lm) {
        this.lm = lm;
    }

    public void setRestModel(RestModel rm){
        this.rm=rm;
    }
    
    public void setPhytochorionModel(PhytochorionModel pm){
        this.pm=pm;
    }
    
    public void setNamedplaceModel(NamedPlaceModel npm){
        this.npm=npm;
    }
    public void setCoordaccuracyModel(CoordaccuracyModel cam){
        this.cam=cam;
    }
    public void setCoordsourceModel(CoordsourceModel csm){
        this.csm=csm;
    }
    
    public void setInputImportModel(InputImportModel iim){
        this.iim=iim;
    }
    
    public void setUtils(Utils utils){      
        this.utils=utils;
    }
    
    public void setH2db(H2db db){
        this.db=db;
    }
    
    @Override
    protected Task <String> createTask() {
        return new Task <String> () {

            @Override
            protected String call() throws Exception {
                String msg=null;
                // Holds the import id of the most recently read row; after the loop it chooses
                // which import the server counts.
                int lastimportid=0;
                updateTitle("Získávání dat");
                ResultSet rs = lm.getLocality();

                updateTitle("Import dat");
                // The rows' connection, with its statement and result set, is closed however the
                // run ends.
                try (Connection connection = rs != null ? rs.getStatement().getConnection() : null) {
                    if (rs != null) {
                        // Moving to the last row and reading its number gives the row count for
                        // progress, and beforeFirst rewinds so the loop sees every row; this needs
                        // a scrollable result set. With 3 rows, progress goes 1/3, 2/3, 3/3.
                        rs.last();
                        int totalItems = rs.getRow();
                        rs.beforeFirst();
                        int i = 0;
                        while (rs.next()){
                            updateProgress(i + 1, totalItems);
                            // Cancellation is checked before and after each remote call, so a
                            // cancel stops the run at the next step and the task's value is null;
                            // rows already processed are not revisited.
                            if (isCancelled()) {
                                    return null;
                            } 
                            lastimportid=rs.getInt("importid");
                            // Collects the occurrence records that belong to this locality,
                            // matched on the row's original locality attributes.
                            OccurenceItem[] occ=iim.getOccurences4locality(rs.getString("locality"),
                                    rs.getDouble("longitude"),
                                    rs.getDouble("latitude"),
                                    rs.getString("namedplaceorig"),
                                    rs.getString("area"),
                                    rs.getString("phytochorionorig"),
                                    rs.getString("kvadrant"),
                                    rs.getString("coordaccuracyorig"),
                                    rs.getString("coordsourceorig"),
                                    rs.getString("altitude"),
                                    rs.getString("note"));
                            if (isCancelled()) {
                                    return null;
                            }
                            // Builds the save request from the row. Coordinates go as strings, and
                            // an SQL NULL reads as 0.0 through getDouble. The models swap the
                            // coordinate source, accuracy, named place and phytochorion names for
                            // ids. The import id and the login credentials travel with the
                            // occurrences.
                            RestItem reti=rm.saveLocalityOccurences(new LocalityOccurencesItem(rs.getString("locality"),
                                    num2string(rs.getDouble("latitude")),num2string(rs.getDouble("longitude")),
                                    num2string(rs.getInt("altitude")),csm.findId(rs.getString("coordsourceorig")),
                                    cam.findId(rs.getString("coordaccuracyorig")),getPhytochorion(rs.getString("phytochorionorig")),
                                    npm.findId(rs.getString("namedplaceorig")),rs.getString("area"),rs.getString("kvadrant"),
                                    rs.getString("note"),Integer.toString(rs.getInt("importid")),ls.getName(),ls.getPassword(),
                                    occ));
                            if (isCancelled()) {
                                    return null;
                            }  
                            // A response without an id means the save failed. The task ends here
                            // and returns an HTML report instead of throwing, so the service
                            // succeeds with that report as its value and no later rows are sent.
                            // The report holds the HTTP code, its decoded text, the locality
                            // fields and every occurrence.
                            if(reti.getMap().get("id")==null){
                                String strmsg="<div style='font-family:sans-serif;font-size:12px;color:red;font-weight: bold;'>"+
                                        utils.decodeHttpCode(reti.getHttpcode())+"</div>"; 
                                strmsg+=""
                                + "<div style='font-family:sans-serif;font-size:12px;color:black'>"
                                + "<span style='font-weight: bold;'>Kod chyby:</span>&nbsp;"+reti.getHttpcode()+"<br />"
                                + "<span style='font-weight: bold;'>Popis chyby:</span>&nbsp;"+utils.decodeHttpCode(reti.getHttpcode())+"<br />"
                                + "<span style='font-weight: bold;'>Lokalita:</span>&nbsp;"+rs.getString("locality") +"<br />"
                                + "<span style='font-weight: bold;'>Zeměpisná šířka:</span>&nbsp;"+num2string(rs.getDouble("latitude"))+"<br />"
                                + "<span style='font-weight: bold;'>Zeměpisná délka:</span>&nbsp;"+num2string(rs.getDouble("longitude"))+"<br />"
                                + "<span style='font-weight: bold;'>Nadmořská výška:</span>&nbsp;"+num2string(rs.getDouble("altitude"))+"<br />"
                                + "<span style='font-weight: bold;'>Zdroj souřadnic:</span>&nbsp;"+csm.findId(rs.getString("coordsourceorig"))+"<br />"
                                + "<span style='font-weight: bold;'>Přesnost souřadnic:</span>&nbsp;"+cam.findId(rs.getString("coordaccuracyorig"))+"<br />"
                                + "<span style='font-weight: bold;'>Kód fytochorionu:</span>&nbsp;"+getPhytochorion(rs.getString("phytochorionorig"))+"<br />"
                                + "<span style='font-weight: bold;'>Kód nejbližšího sídla:</span>&nbsp;"+npm.findId(rs.getString("namedplaceorig"))+"<br />"
                                + "<span style='font-weight: bold;'>Oblast:</span>&nbsp;"+rs.getString("area") +"<br />"
                                + "<span style='font-weight: bold;'>Pole sítového mapování:</span>&nbsp;"+rs.getString("kvadrant")+"<br />"
                                + "<span style='font-weight: bold;'>Poznámka:</span>&nbsp;"+rs.getString("note") +"<br />";                           
                            // Adds one block of labelled fields per occurrence; an empty array
                            // adds nothing.
                            for (int in = 0; in < occ.length; in++) {
                                strmsg+= ""
                                + "<span style='font-weight: bold;'>Taxon:</span>&nbsp;"+occ[in].taxon+"<br />"
                                + "<span style='font-weight: bold;'>Originální jméno taxonu:</span>&nbsp;"+occ[in].originalname+"<br />"
                                + "<span style='font-weight: bold;'>Kvalifikátor určení:</span>&nbsp;"+occ[in].abbrev+"<br />"
                                + "<span style='font-weight: bold;'>Datum 1:</span>&nbsp;"+occ[in].date1+ "<br />"
                                + "<span style='font-weight: bold;'>Datum 2:</span>&nbsp;"+occ[in].date2 +"<br />"
                                + "<span style='font-weight: bold;'>Negativní:</span>&nbsp;"+occ[in].negative+"<br />"
                                + "<span style='font-weight: bold;'>Biotop:</span>&nbsp;"+occ[in].biotope +"<br />"
                                + "<span style='font-weight: bold;'>Nálezci:</span>&nbsp;"+occ[in].collectors+"<br />"
                                + "<span style='font-weight: bold;'>Početnost:</span>&nbsp;"+occ[in].abund +"<br />"
                                + "<span style='font-weight: bold;'>Herbář:</span>&nbsp;"+occ[in].herbarium +"<br />"
                                + "<span style='font-weight: bold;'>Poznámka:</span>&nbsp;"+occ[in].note +"<br />"
                                + "<span style='font-weight: bold;'>Projekt:</span>&nbsp;"+occ[in].project +"<br />"
                                + "<span style='font-weight: bold;'>Zdroj:</span>&nbsp;"+occ[in].source +"<br />"
                                + "<span style='font-weight: bold;'>Status:</span>&nbsp;"+occ[in].status +"<br />"
                                + "<span style='font-weight: bold;'>Determinoval:</span>&nbsp;"+occ[in].authordet +"<br />"
                                + "<span style='font-weight: bold;'>Revidoval:</span>&nbsp;"+occ[in].authorrev +"<br />";
                            }
                            strmsg+="</div>";
                            return strmsg;
                            }
                            // Stores the server id on the local locality row, then the same id on
                            // its occurrences, which are found again by the attributes used to
                            // fetch them.
                            lm.setLocalityId(reti.getMap().get("id"), rs.getInt("id"));
                            if (isCancelled()) {
                                    return null;
                            }  
                            iim.setLocalityIdOcc(reti.getMap().get("id"),rs.getString("locality"),
                                    rs.getDouble("longitude"),
                                    rs.getDouble("latitude"),
                                    rs.getString("namedplaceorig"),
                                    rs.getString("area"),
                                    rs.getString("phytochorionorig"),
                                    rs.getString("kvadrant"),
                                    rs.getString("coordaccuracyorig"),
                                    rs.getString("coordsourceorig"),
                                    rs.getString("altitude"),
                                    rs.getString("note"));
                            updateProgress(i + 1, totalItems);
                            i++;
                        }
                        // After all rows, asks the server how many localities and occurrences it
                        // holds for the last import id and compares them with the local totals.
                        // For example, 10 local localities against 9 imported sets the message and
                        // throws, which fails the task. A missing count key makes parseInt throw
                        // as well.
                        RestItem ret=rm.getCountImported(lastimportid);
                        int importedLocalities=Integer.parseInt(ret.getMap().get("locality"));
                        if(importedLocalities!=lm.getCount() || Integer.parseInt(ret.getMap().get("occurence"))!=iim.getCountData()){
                            msg="Počet originálních lokalit "+lm.getCount()+
                                    " počet importovaných lokalit "+ret.getMap().get("locality")+
                                    "<br />počet originálních nálezů "+iim.getCountData()+
                                    " počet importovaných nálezů "+ret.getMap().get("occurence");
                            updateMessage(msg);
                            throw new ExecutionException(new Throwable("Count is bad"));
                        }
                    }
                }
                // Also reached when getLocality returned null, so having no rows counts as
                // success.
                return "Completed";
            }
        };
    }
    
    /**
     * Boxing lets these take getDouble and getInt results directly; the output is Java's default
     * text, so 48.5 gives "48.5" and 0 gives "0".
     */
    private String num2string(Double number){
        return number.toString();
    }
    
    private String num2string(Integer in){
        return in.toString();
    }
    
    /**
     * A null or empty name maps to null without a lookup; otherwise the phytochorion model
     * resolves the id.
     */
    private String getPhytochorion(String phytochorion) throws SQLException{
        String result=null;
        if(phytochorion!=null && phytochorion.length()>0){
            result=pm.findId(phytochorion);
        }
        return result;
    }

}
