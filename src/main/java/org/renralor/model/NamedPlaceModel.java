/*
 * Maps each distinct named place from the imported input table to a matching place on the server
 * and stores the match, its coordinates and a distance figure in the namedplace table. The order
 * of use is createTable, importData to fill the orig column, then getData to load rows for the
 * view. The background task then walks those rows, asks the server through getRest, and on a
 * single match updates the row, records distances through the import model and persists the result
 * with save. The db, messages, error log, RestModel, data and import model references must all be
 * set before the task runs.
 */
package org.renralor.model;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Modelová třída provádějící mapování jedinečných jmen lokalit
 * 
 */

public class NamedPlaceModel extends MapTableModel {

    /**
     * Used by the task to write distances and read their analysis; if it is not set before the
     * service starts, the first single match throws NullPointerException.
     */
    private InputImportModel iim;
    
    /**
     * 
     * @param iim objekt pro práci s importovanými daty
     */
    
    public void setInputImportModel(InputImportModel iim) {
        this.iim = iim;
    }



    /**
     * Konstruktor
     */
    
    public NamedPlaceModel() {
        // Table name used by every query here and by inherited methods such as getUnmapped, findId
        // and isAnalyzed.
        this.table = "namedplace";
    }

    /**
     * Metoda pro smazání a opětovné vytvoření tabulky v databázi.
     */

    
    @Override    
    public void createTable() {
        Connection conn = db.getConn();
        try (conn) {
            Statement stmt = conn.createStatement();
            stmt.execute("DROP TABLE IF EXISTS  " + table + ";");
            // Dropping first discards any earlier mapping results; the recreated table adds the
            // longitude, latitude and maxdistance columns that save fills.
            stmt.execute("CREATE TABLE " + table + "(id int auto_increment primary key,orig varchar(500),mapids varchar(255),mapname varchar(500),longitude double,latitude double,maxdistance double)");
        } catch (SQLException ex) {
            String text = "Nezdařilo se smazání a opětovné vytvoření tabulky " + table;
            errlog.logErr(ExceptionUtils.getStackTrace(ex), text);
            String[] msgs = ExceptionUtils.getRootCauseStackTrace(ex);
            msg.showErr(msgs[0] + msgs[1], text);
        }
    }
    

    /**
     * Metoda pro získání mapovaných a naimportovaných dat z tabulky.
     * @return vrací ResultSet s daty z tabulky
     */
    
    @Override
    public ResultSet getData() {
        Connection conn = db.getConn();
        try {
            // A scroll-insensitive, read-only cursor lets callers move back and forth over the
            // rows; the connection stays open here because closing it would also close the
            // returned ResultSet.
            Statement statement = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            ResultSet rs = statement.executeQuery("SELECT id, orig AS `Nejbližší sídlo`, mapname AS `Mapované sídlo`, mapids AS `Kód mapovaného sídla`, latitude AS `Zeměpisná šířka`, longitude AS `Zeměpisná délka`, maxdistance AS `Maximální vzdálenost` FROM namedplace");
            return rs;
        } catch (SQLException ex) {
            String text = "Nezdařilo se načtení dat z tabulky " + table;
            errlog.logErr(ExceptionUtils.getStackTrace(ex), text);
            String[] msgs = ExceptionUtils.getRootCauseStackTrace(ex);
            msg.showErr(msgs[0] + msgs[1], text);
        }
        return null;
    } 

    /**
     * Metoda pro naplnění tabulek v databázi. Bez parametrů, slouží k provedení SQL dotazu.
     * @see InputImportModel
     */
    
    @Override
    public void importData() {
        Connection conn = db.getConn();
        try (conn) {
            Statement stmt = conn.createStatement();
            // DISTINCT leaves one row per place name with the mapping columns null; a NULL
            // namedplace in the input also yields one row, with a null orig.
            stmt.execute("INSERT INTO " + table + " (orig) SELECT DISTINCT namedplace from input");
        } catch (SQLException ex) {
            String text = "Nezdařil se import jedinečných sídel do tabulky " + table;
            errlog.logErr(ExceptionUtils.getStackTrace(ex), text);
            String[] msgs = ExceptionUtils.getRootCauseStackTrace(ex);
            msg.showErr(msgs[0] + msgs[1], text);
        }
    }

    /**
     * Metoda pro získání mapovaných dat pro jedinečné jméno lokality ze serveru.
     * @param orig zkratka reprezentující název lokality
     * @return ArrayList mapovaných sídel ze serveru
     */
    
    @Override
    protected ArrayList getRest(String orig) {
        return rm.getNamedPlaces2(orig);
    }

    /**
     * Metoda pro uložení záznamu do databáze
     * @param values Metoda očekává naplnění hodnot následovně:
     * values[0] - originalname záznamu
     * values[1] - mapname záznamu
     * values[2] - mapids záznamu
     * values[3] - zeměpisná délka mapovaného sídla
     * values[4] - zeměpisná šířka mapovaného sídla
     * values[5] - maximální naměřená vzdálenost
     */
    
    @Override
    public void save(String[] values) {
        Connection conn = db.getConn();
        try (conn) {
            PreparedStatement stmt = conn.prepareStatement("UPDATE " + table + " SET mapname = ?, mapids = ?, longitude = ?, latitude = ?, maxdistance = ? WHERE orig = ?;");
            stmt.setString(1, values[1]);
            stmt.setString(2, values[2]);
            // The original name fills the WHERE parameter, index 6, so every row holding that orig
            // is updated.
            stmt.setString(6, values[0]);
            
            // Values arrive as text and are parsed, so "14.42" becomes 14.42 and null writes SQL
            // NULL; unparseable text throws NumberFormatException, which the SQLException handler
            // does not catch.
            if (values[3] != null) stmt.setDouble(3, Double.parseDouble(values[3]));
            else stmt.setNull(3, Types.FLOAT);
            if (values[4] != null) stmt.setDouble(4, Double.parseDouble(values[4]));
            else stmt.setNull(4, Types.FLOAT);
            if (values[5] != null) stmt.setDouble(5, Double.parseDouble(values[5]));
            else stmt.setNull(5, Types.FLOAT);
            
            stmt.execute();
        } catch (SQLException ex) {
            String text = "Nezdařilo se uložení";
            errlog.logErr(ExceptionUtils.getStackTrace(ex), text);
            String[] msgs = ExceptionUtils.getRootCauseStackTrace(ex);
            msg.showErr(msgs[0] + msgs[1], text);
        }
    }

    /**
     * Metoda pro vytvoření vlákna pro mapování dat.
     */
    
    @Override
    protected Task<String> createTask() {

        return new Task<String>() {
            @Override
            protected String call() throws Exception {
                String[] values = new String[6];
                String[] mapping;
                ArrayList mappedValues;
                if (data != null) {
                    for (int i = 0; i < data.size(); i++) {
                        ObservableList<String> row = data.get(i);
                        mappedValues = getRest(row.get(1).toString());
                        // Only a single server match is applied; zero or several candidates leave
                        // the row and the table untouched, but progress still advances.
                        if (mappedValues.size() == 1) {
                            mapping = (String[]) mappedValues.get(0);
                            values[0] = row.get(1).toString();
                            values[1] = mapping[1];
                            values[2] = mapping[0];
                            
                            // Adding coordinates and calculating distance to namedplace
                            values[3] = mapping[2];
                            values[4] = mapping[3];
                            
                            // Row columns follow getData's order, so latitude lands in column 4
                            // and longitude in column 5, matching values[4] and values[3].
                            row.set(2, mapping[1]);
                            row.set(3, mapping[0]);
                            row.set(4, mapping[3]);
                            row.set(5, mapping[2]);

                            // Distances for this place are saved first so that the analysis query
                            // can return their maximum in its max column, which fills both row
                            // column 6 and values[5].
                            iim.saveDistances(values[0], values[3], values[4]);
                            ResultSet rs = iim.getDistanceAnalyse(values[0]);
                            rs.first();
                            row.set(6, Double.toString(rs.getDouble("max")));
                            values[5] = Double.toString(rs.getDouble("max"));
                            // Closes the connection behind the analysis result once the maximum
                            // has been read.
                            rs.getStatement().getConnection().close();
                      
                            final int index = i;
                            // The row update runs on the JavaFX thread, while save runs here on
                            // the task thread using the values array that the next match
                            // overwrites.
                            Platform.runLater(() -> data.set(index, row));
                            save(values);
                        }
                        updateProgress(i+1, data.size());
                    };
                }
                return "Completed";
            }
        };
    };
}
