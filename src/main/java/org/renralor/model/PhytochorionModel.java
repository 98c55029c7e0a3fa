package org.renralor.model;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Modelová třída provádějící mapování fytochorionů na ty na serveru
 */

public class PhytochorionModel extends MapTableModel implements IMapTable {

    /**
     * Konstruktor
     */
    
    public PhytochorionModel() {
        // Name of the H2 table behind every inherited query; it is concatenated into the SQL.
        this.table = "phytochorion";
    }

    /**
     * Metoda pro získání mapovaných a naimportovaných dat z tabulky.
     * @return vrací ResultSet s daty z tabulky
     */
    
    @Override
    public ResultSet getData() {
        Connection conn = db.getConn();
        try {
            Statement statement = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            // Scroll-insensitive so callers can move freely. Columns 1 to 3 are the original, the
            // mapped name and the mapped id, which are the indexes createTask reads and writes.
            ResultSet rs = statement.executeQuery("SELECT id,orig AS `Fytochorion`, mapname AS `Mapovaný fytochorion`, mapids AS `Kód mapovaného fytochorionu` FROM phytochorion");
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
            // NULL and empty names are left out, so every imported row has text to look up on the
            // server.
            stmt.execute("INSERT INTO " + table + " (orig) SELECT DISTINCT phytochorion from input WHERE phytochorion IS NOT NULL AND LENGTH(phytochorion) > 0");
        } catch (SQLException ex) {
            String text = "Nezdařil se import jedinečných taxonů do tabulky " + table;
            errlog.logErr(ExceptionUtils.getStackTrace(ex), text);
            String[] msgs = ExceptionUtils.getRootCauseStackTrace(ex);
            msg.showErr(msgs[0] + msgs[1], text);
        }
    }

    /**
     * Metoda pro získání mapovaných fytochorionů ze serveru.
     * @param orig název fytochorionu v databázi
     * @return ArrayList poli zmapovaných fytochorionů ze serveru.
     * Každý prvek ArrayListu obsahuje 1 mapovaný fytochorion.
     */
        
    @Override
    protected ArrayList getRest(String orig) {
        // Each returned element is a String array with the server id at index 0 and the name at
        // index 1, as createTask reads it.
        return rm.getPhytochorion(orig);
    }

    /**
     * Metoda pro uložení záznamu do databáze
     * @param values Metoda očekává naplnění hodnot následovně:
     * values[0] - originalname záznamu
     * values[1] - mapname záznamu
     * values[2] - mapid záznamu
     * @see MapTableModel pro více info
     */
    
    @Override
    public void save(String[] values) {
        // Keeps the three-value layout of the base class unchanged.
        super.save(values);
    }

}
