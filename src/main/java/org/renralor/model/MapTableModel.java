package org.renralor.model;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.renralor.db.H2db;
import org.renralor.utils.ErrorLog;
import org.renralor.utils.Messages;

/**
 * Modelová třída bázující na IMapTable provádějící mapování záznamů 
 * v počítači na jejich odpovídající záznamy na serveru. 
 * Slouží pro mapování projektů a fytohorionů.
 */

public abstract class MapTableModel extends Service<String> implements IMapTable {

    protected ErrorLog errlog;
    protected Messages msg;
    protected H2db db;
    protected RestModel rm;
    protected String table;
    protected ObservableList<ObservableList> data;
    
    /**
     * Metoda pro specifikaci objektů pro psaní chybových hlášek
     * @param errlog objekt pro logování chyb
     */
    public void setErrorLog(ErrorLog errlog) {
        this.errlog = errlog;
    }
    
    /**
     * Metoda pro specifikaci objektů pro info dialogy užvatele
     * @param msg objekt pro dialogy uživatele
     */
    public void setMessages(Messages msg) {
        this.msg = msg;
    }
    
    /**
     * Metoda pro specifikaci objektů pro DB H2
     * @param db objekt databáze H2
     */
    public void setH2db(H2db db) {
        this.db = db;
    }
    
    /**
     * Metoda pro vytvoření tabulky v databázi
     */
    
    @Override
    public void createTable() {
        Connection conn = db.getConn();
        try (conn) {
            Statement stmt = conn.createStatement();
            // Dropping first makes this a full reset. Every earlier mapping in the table is lost,
            // and isAnalyzed reports false until importData fills it again.
            stmt.execute("DROP TABLE IF EXISTS  " + table + ";");
            stmt.execute("CREATE TABLE " + table + "(id int auto_increment primary key,orig varchar(500),mapids varchar(255),mapname varchar(500))");
        } catch (SQLException ex) {
            String text = "Nezdařilo se smazání a opětovné vytvoření tabulky " + table;
            errlog.logErr(ExceptionUtils.getStackTrace(ex), text);
            String[] msgs = ExceptionUtils.getRootCauseStackTrace(ex);
            msg.showErr(msgs[0] + msgs[1], text);
        }
    }
    
    /**
     * Metoda pro uložení záznamu do databáze
     * @param values Metoda očekává naplnění hodnot následovně:
     * values[0] - originalname záznamu
     * values[1] - mapname záznamu
     * values[2] - mapid záznamu
     */
    
    @Override
    public void save(String[] values) {
        Connection conn = db.getConn();
        try (conn) {
            // The table name is concatenated into the SQL, so it must come only from a subclass
            // constructor. Matching on orig updates every row with that name; importData inserts
            // distinct names, so normally just one.
            PreparedStatement stmt = conn.prepareStatement("UPDATE " + table + " SET mapname = ?, mapids = ? WHERE orig = ?;");
            stmt.setString(1, values[1]);
            stmt.setString(2, values[2]);
            stmt.setString(3, values[0]);
            stmt.execute();
        } catch (SQLException ex) {
            String text = "Nezdařilo se uložení";
            errlog.logErr(ExceptionUtils.getStackTrace(ex), text);
            String[] msgs = ExceptionUtils.getRootCauseStackTrace(ex);
            msg.showErr(msgs[0] + msgs[1], text);
        }
    }    

    /**
     * Metoda pro získávání a přijmutí referencí na data a objekt RestModel potřebné
     * k provedení mapování
     * @param data Data potřebná pro mapování
     * @param rm RestModel pro získání mapovaných dat
     */
    
    @Override
    public void setParams(ObservableList<ObservableList> data, RestModel rm) {
        this.data = data;
        this.rm = rm;
    }
    
    /**
     * Metoda pro vytvoření vlákna pro JavaFX paralelní procesy.
     * @return vrací vlákno pro JavaFX ke spuštění
     */

    @Override
    protected Task<String> createTask() {

        return new Task<String>() {
            @Override
            protected String call() throws Exception {
                // Reused for every row. All three slots are overwritten before each save, so no
                // value carries over from an earlier row.
                String[] values = new String[3];
                String[] mapping;
                ArrayList mappedValues;
                if (data != null) {
                    for (int i = 0; i < data.size(); i++) {
                        ObservableList<String> row = data.get(i);
                        // Column 1 of each row holds the original name; columns 2 and 3 receive
                        // the map name and map id.
                        mappedValues = getRest(row.get(1).toString());
                        // Only an unambiguous match is stored. With zero or several server matches
                        // the row is left as is and mapids stays NULL, so getUnmapped counts it.
                        if (mappedValues.size() == 1) {
                            // Each element is a String array with the server id at index 0 and the
                            // name at index 1.
                            mapping = (String[]) mappedValues.get(0);
                            values[0] = row.get(1).toString();
                            values[1] = mapping[1];
                            values[2] = mapping[0];
                            row.set(2, mapping[1]);
                            row.set(3,mapping[0]);
                            // Setting the same row back fires a replace change, so views bound to
                            // the list refresh; it runs on the JavaFX thread that draws them.
                            final int index = i;
                            Platform.runLater(() -> data.set(index, row));
                            save(values);
                        }
                        // Progress advances per row, matched or not; after 3 of 10 rows it is 0.3.
                        updateProgress(i+1, data.size());
                    };
                    
                }
                return "Completed";
            }
        };
    };
    
    /**
     * Metoda pro získání počtu nemapovaných \ nenalezených záznamů v databázi
     * @return int s počtem nemapovaných záznamů
     * @throws SQLException 
     */

    public int getUnmapped() throws SQLException {
        Connection conn = db.getConn();
        int count = -1;
        Statement statement = conn.createStatement();
        // Counts rows still without a server id, including those with no match or an ambiguous
        // one.
        ResultSet rs = statement.executeQuery("SELECT COUNT(*) AS COUNT FROM " + table + " WHERE mapids IS NULL;");
        rs.first();
        count = rs.getInt("count");
        return count;
    }
    
    /**
     * Metoda pro zjištění, zda tabulka byla mapována
     * @return Vrací TRUE, pokud je v tabulce alespoň jeden záznam.
     * @throws SQLException 
     */
        
    public boolean isAnalyzed() throws SQLException {
        Connection conn = db.getConn();
        Statement statement = conn.createStatement();
        ResultSet rs = statement.executeQuery("SELECT COUNT(*) AS COUNT FROM " + table + ";");
        rs.first();
        if (rs.getInt("count") == 0) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Abstraktní metoda pro získání mapovaného dat na serveru
     * @param orig název mapovaného záznamu
     * @return ArrayList objektů, které odpovídají mapovaným záznamům ze serveru.
     * Každý prvek tak bude obsahovat jeden jeden nebo více mapovaných záznamů ze serveru.
     */
    
    abstract protected ArrayList getRest(String orig);
    
    public String findId(String orig) throws SQLException {
        Connection conn = db.getConn();
        String id = null;

        // A null name is never looked up, and the result is then null.
        if (orig != null) {
            PreparedStatement statement = conn.prepareStatement("SELECT mapids AS id FROM " + table + " WHERE orig =?");
            statement.setString(1, orig);
            statement.execute();
            
            ResultSet rs = statement.executeQuery();
            if (rs != null && rs.first()) {
                id = rs.getString("id");
            }
        }
        return id;
    }
    
}
