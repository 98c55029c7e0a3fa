/*
 * Serves the "taxon" mapping table. getData reads each row's id, original taxon, mapped name and
 * mapped codes under display headings, importData fills the orig column from the distinct taxon
 * values of the input table, and getRest hands a lookup string to rm. The constructor sets the
 * table name used by every query here. SQL failures are logged and shown in a dialog rather than
 * thrown.
 */
package org.renralor.model;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.commons.lang.exception.ExceptionUtils;

public class TaxonModel extends MapTableModel 
{

    public TaxonModel() 
    {
        // Every SQL string below appends this table name, so it must be set before getData or
        // importData is called.
        this.table = "taxon";
    }
    
    
    @Override
    public ResultSet getData()
    {
        Connection conn = db.getConn();
        
        try {
            // The cursor is scrollable and read-only; the connection stays open since the returned
            // result set needs it.
            Statement stat = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ResultSet rs = stat.executeQuery("SELECT id,orig AS `Taxon`, mapname AS `Mapovaný taxon`, mapids AS `Kód mapovaného taxonu` FROM "+ table);
            return rs;
        } catch (SQLException ex) {
            String msgtxt = "Nezdařilo se načtení dat z tabulky " + table;
            errlog.logErr(ExceptionUtils.getStackTrace(ex), msgtxt);
            String[] msgarr = ExceptionUtils.getRootCauseStackTrace(ex);
            msg.showErr(msgarr[0]+msgarr[1], msgtxt);
        }
        
        // Null comes back only after a failed query has been logged and shown, so callers must
        // check for it.
        return null;
    }

    
    @Override
    public void importData()
    {
        Connection conn = db.getConn();
        
        // DISTINCT removes repeats among the input rows of this one insert; existing rows of the
        // table are not compared, so importing twice duplicates them.
        String sql = "INSERT INTO "+ table +" (orig) SELECT DISTINCT taxon from input";
        // Closing the connection here happens whether the insert succeeds or fails.
        try (conn) {
            Statement stat = conn.createStatement();
            stat.execute(sql);
        } catch (SQLException ex) {
            String msgtxt = "Nezdařil se import jedinečných taxonů do tabulky "+table;
            errlog.logErr(ExceptionUtils.getStackTrace(ex), msgtxt);
            String[] msgarr = ExceptionUtils.getRootCauseStackTrace(ex);
            msg.showErr(msgarr[0]+msgarr[1], msgtxt);
        }
    }

    
    @Override
    protected ArrayList getRest(String like)
    {
        // The like string goes to rm.getTaxons2 as it is.
        return rm.getTaxons2(like);
    }
    
}
