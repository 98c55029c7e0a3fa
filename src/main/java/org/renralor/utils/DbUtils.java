/*
 * Answers schema questions through JDBC DatabaseMetaData: tableExist reports whether any table
 * matches a name, and getColumnType returns a column's type name after first calling tableExist.
 * Each method gets its connection from db.getConn and calls db.closeConn before returning, so
 * getColumnType works with a second connection after tableExist has closed its own. SQL failures
 * are logged and shown, and callers then see false or null instead of an exception.
 */
package org.renralor.utils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.renralor.db.H2db;

public class DbUtils 
{
    private H2db db;
    private ErrorLog errlog;
    private Messages msg;

    
    public void setErrorLog(ErrorLog errlog) 
    {
    	this.errlog  = errlog;
    }
    
    public void setMessages(Messages msg) 
    {
    	this.msg = msg;
    }
    
    
    public void setH2db(H2db db)
    {
        this.db = db;
    }
    
    public boolean tableExist(String table)
    {
        boolean retval = false;
        Connection conn = db.getConn();
        
        try {
            DatabaseMetaData meta = conn.getMetaData();
            // Null catalog, schema and type arguments match any; the table argument is a JDBC name
            // pattern, so % or _ in it act as wildcards.
            ResultSet res = meta.getTables(null, null, table, null);
            // One matching row is enough for true; an exception also leaves false.
            if(res.next())
            {
                retval = true;
            }
        } catch (SQLException ex) {
            String msgtxt = "Nezdařilo se získat informace o tabulce "+table;
            errlog.logErr(ExceptionUtils.getStackTrace(ex), msgtxt);
            String[] msgarr = ExceptionUtils.getRootCauseStackTrace(ex);
            msg.showErr(msgarr[0]+msgarr[1], msgtxt);
        }
        
        db.closeConn();
        return retval;
    }
    
    public String getColumnType(String table, String column)
    {
        String retval = null;
        
        // A missing table shows an error dialog with a null header and returns null without
        // opening a connection.
        if(!tableExist(table))
        {
            String msgtxt = "Tabulka "+table+" nebyla nalezena";
            msg.showErr(null, msgtxt);

            return retval;
        }        
        
        Connection conn = db.getConn();
        
        try {
            DatabaseMetaData meta = conn.getMetaData();
            // The column argument is also a name pattern, so it can match several rows.
            ResultSet res = meta.getColumns(null, null, table, column);
            res.beforeFirst();
            // If the pattern matches several columns, the loop keeps the type of the last one; no
            // match leaves null.
            while(res.next())
            {
                // Column 6 of the getColumns result is TYPE_NAME in JDBC.
                retval = res.getString(6); //název datového typu
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            String msgtxt = "Nezdařilo se získat informace o tabulce "+table;
            errlog.logErr(ExceptionUtils.getStackTrace(ex), msgtxt);
            String[] msgarr = ExceptionUtils.getRootCauseStackTrace(ex);
            msg.showErr(msgarr[0]+msgarr[1], msgtxt);
        }
        
        // Runs on both the success and the error path.
        db.closeConn();
        
        return retval;
    }
    
    
}
