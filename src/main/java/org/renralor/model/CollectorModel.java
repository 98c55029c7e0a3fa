/*
 * Copies the distinct collector values of the imported input table into the collector mapping
 * table, and reads that table back for display. It builds on MapTableModel, using its db, errlog,
 * msg, table and rm members, and sets table to "collector" in the constructor.
 */
package org.renralor.model;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import javafx.collections.ObservableList;

import org.apache.commons.lang.exception.ExceptionUtils;

public class CollectorModel extends MapTableModel {

    private ObservableList<ObservableList> data;

    public CollectorModel() {
        table = "collector";
    }

    @Override
    public ResultSet getData() {
        ResultSet rs = null;
        Connection conn = db.getConn();
        try {
            // Scrollable read-only result, so the caller can move back and forth through rows; the
            // connection stays open because closing it would close this ResultSet.
            Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                            ResultSet.CONCUR_READ_ONLY);
            rs = stmt.executeQuery("SELECT id,orig AS `Nálezci`, mapname AS `Mapovaní nálezci`, mapids AS `Kód mapovaných nálezců` FROM collector");
            
        } catch (SQLException e) {
            String where = "Nezdařilo se načtení dat z tabulky " + table;
            errlog.logErr(ExceptionUtils.getStackTrace(e), where);
            String[] msgs = ExceptionUtils.getRootCauseStackTrace(e);
            msg.showErr(msgs[0] + msgs[1], where);            
            return null;
        }
        
        return rs;
    }

    @Override
    public void importData() {
        Connection conn = db.getConn();
        try (conn) {
            // Inserts one orig row per different collectors value in input, e.g. values A, A, B
            // add two rows; try-with-resources closes conn afterwards, on success or failure.
            conn.createStatement().execute(  "INSERT INTO " + table + " (orig) SELECT DISTINCT collectors from input");
        } catch (SQLException e) {
            String where = "Nezdařil se import jedinečných taxonů do tabulky " + table;
            errlog.logErr(ExceptionUtils.getStackTrace(e), where);
            String[] msgs = ExceptionUtils.getRootCauseStackTrace(e);
            msg.showErr(msgs[0] + msgs[1], where);            
        }
    }

   @Override
    protected ArrayList getRest(String filter) {
        // Filtered lookups are delegated to RestModel.getCollectors.
        return rm.getCollectors(filter);
    }
}
