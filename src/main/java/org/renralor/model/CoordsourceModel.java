/*
 * Fills the coordsource mapping table from the distinct coordsource values of the input table, and
 * reads it back under display column names. It uses db, errlog, msg and table from MapTableModel.
 * Filtering through getRest is not available and throws UnsupportedOperationException.
 */
package org.renralor.model;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import javafx.collections.ObservableList;

import org.apache.commons.lang.exception.ExceptionUtils;

public class CoordsourceModel extends MapTableModel {

    private ObservableList<ObservableList> data;

    public CoordsourceModel() {
        super();
        this.table = "coordsource";
    }

    @Override
    public ResultSet getData() {
        ResultSet rs = null;
        Connection conn = db.getConn();
        try {
            // Scrollable, read-only result; conn is not closed because the returned ResultSet
            // needs it open.
            Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            rs = stmt.executeQuery("SELECT id,orig AS `Zdroj souřadnic`, mapname AS `Mapovaný zdroj souřadnic`, mapids AS `Kód mapovaného zdroje souřadnic` FROM " + table);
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
            // DISTINCT inserts one row per different coordsource value: input values GPS, GPS, map
            // add two rows; try-with-resources then closes conn.
            conn.createStatement().execute("INSERT INTO " + table + " (orig) SELECT DISTINCT coordsource from input");
        } catch (SQLException e) {
            String where = "Nezdařil se import jedinečných taxonů do tabulky " + table;
            errlog.logErr(ExceptionUtils.getStackTrace(e), where);
            String[] msgs = ExceptionUtils.getRootCauseStackTrace(e);
            msg.showErr(msgs[0] + msgs[1], where);            
        }
    }

    @Override
    protected ArrayList getRest(String filter) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
