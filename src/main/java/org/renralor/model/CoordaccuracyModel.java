/*
 * Fills the coordaccuracy mapping table from the distinct coordaccuracy values of the input table,
 * and reads it back under display column names. It relies on MapTableModel for db, errlog, msg and
 * table. Filtering through getRest is not available here and throws UnsupportedOperationException.
 */
package org.renralor.model;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.commons.lang.exception.ExceptionUtils;

public class CoordaccuracyModel extends MapTableModel {

    public CoordaccuracyModel() {
        super();
        this.table = "coordaccuracy";
    }

    @Override
    public ResultSet getData() {
        ResultSet rs = null;
        Connection conn = db.getConn();
        try {
            // Scrollable, read-only result; conn is left open because the returned ResultSet
            // depends on it.
            Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // The aliases become the column headers shown to the user for orig, mapname and
            // mapids.
            rs = stmt.executeQuery("SELECT id,orig AS `Přesnost souřadnic`, mapname AS `Mapovaná přesnost souřadnic`, mapids AS `Kód mapované přesnosti souřadnic` FROM " + table);            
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
            // DISTINCT gives one row per different input value: input values 10, 10, 100 insert
            // two rows.
            conn.createStatement().execute("INSERT INTO " + table + " (orig) SELECT DISTINCT coordaccuracy from input");
            // The connection is closed whether or not the insert succeeds.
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
