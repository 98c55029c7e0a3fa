package org.renralor.model;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Modelová třída provádějící mapování projektů
 */



public class ProjectModel extends MapTableModel {

    /**
     * Konstruktor
     */
    
    public ProjectModel() {
        // Name of the H2 table behind every inherited query; it is concatenated into the SQL.
        this.table = "project";
    }
    
    /**
     * Metoda pro získání mapovaných a naimportovaných dat z tabulky.
     * @return vrací ResultSet s daty z tabulky
     */

    
    @Override
    public ResultSet getData() {
        Connection conn = db.getConn();
        try {
            // Scroll-insensitive so callers can move freely. Columns 1 to 3 are the original, the
            // mapped name and the mapped id, which are the indexes createTask reads and writes.
            Statement statement = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            ResultSet rs = statement.executeQuery("SELECT id,orig AS `Projekt`, mapname AS `Mapovaný projekt`, mapids AS `Kód mapovaného projektu` FROM " + table);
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
     * Metoda pro importování dat do databáze
     */
    
    @Override
    public void importData() {
        Connection conn = db.getConn();
        try (conn) {
            Statement stmt = conn.createStatement();
            // Unlike the phytochorion import there is no NULL or empty filter, so a missing
            // project name becomes a row of its own.
            stmt.execute("INSERT INTO " + table + " (orig) SELECT DISTINCT project from input");
        } catch (SQLException ex) {
            String text = "Nezdařil se import jedinečných taxonů do tabulky " + table;
            errlog.logErr(ExceptionUtils.getStackTrace(ex), text);
            String[] msgs = ExceptionUtils.getRootCauseStackTrace(ex);
            msg.showErr(msgs[0] + msgs[1], text);
        }
    }
    
    /**
     * Metoda pro získání mapovaných projektů ze serveru.
     * @param orig název projektu v databázi
     * @return ArrayList poli zmapovaných projektů ze serveru.
     * Každý prvek ArrayListu obsahuje 1 mapovaný projekt.
     */


    @Override
    protected ArrayList getRest(String orig) {
        // Elements follow the base layout, with the server id at index 0 and the name at index 1.
        return rm.getProjects(orig);
    }
    
}
