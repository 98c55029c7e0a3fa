/*
 * Lets a named place in the imported input table be renamed per locality, and keeps the NAMEDPLACE
 * mapping table in step. getData lists the localities of one place with its name in both an old
 * and a new column, so the new one can be edited. getCoordsLoc lists the coordinates for one place
 * and locality, and save writes the edited names back. All three take a connection from H2db, so
 * setH2db, setErrorLog and setMessages must be called first. Errors are printed, logged and shown,
 * and the query methods then return null.
 */
package org.renralor.model;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.renralor.db.H2db;
import org.renralor.utils.ErrorLog;
import org.renralor.utils.Messages;

public class DecompPlaceModel {

    protected ErrorLog errlog;
    protected Messages msg;    
    protected H2db db;
    private InputImportModel iim;

    public void setErrorLog(ErrorLog errlog) {
        this.errlog = errlog;
    }
    
    public void setMessages(Messages msg) {
        this.msg = msg;
    }      

    public void setH2db(H2db db) {
        this.db = db;
    }

    public void setInputImportModel(InputImportModel iim) {
        this.iim = iim;
    }

    public ResultSet getData(String namedPlace) {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        Connection conn = db.getConn();
        try {
           // A null name skips the query and returns null, the same result a failure gives.
           if (namedPlace != null) {
            // The same column is selected twice under two headers; DISTINCT then yields one row
            // per locality of that place.
            stmt = conn.prepareStatement("SELECT DISTINCT NAMEDPLACE AS \"Staré jméno\", " +
                    "NAMEDPLACE AS \"Nové jméno\", " +
                    "LOCALITY AS \"Lokalita\" FROM input WHERE NAMEDPLACE =?",
                           ResultSet.TYPE_SCROLL_INSENSITIVE,
                           ResultSet.CONCUR_READ_ONLY);
           stmt.setString(1,namedPlace);
           stmt.execute();
           // The ResultSet is returned with the connection left open, since closing the connection
           // would close it.
           rs = stmt.executeQuery();
        }
            
        } catch (SQLException ex) {
            ex.printStackTrace();
            String where = "Nezdařilo se načtení dat z tabulky";
            errlog.logErr(ExceptionUtils.getStackTrace(ex), where);
            String[] msgs = ExceptionUtils.getRootCauseStackTrace(ex);
            msg.showErr(msgs[0] + msgs[1], where);
            return null;
        }
        return rs;
    }

    /**
     * Each row is {new name, old name, locality}. All updates share one transaction that is
     * committed only after the mapping table is changed; closing the connection on a failure
     * rolls it back. data must hold at least one row.
     */
    public void save(String[][] data) {

        Connection conn = db.getConn();
        try (conn) {
            conn.setAutoCommit(false);
            PreparedStatement stmt = conn.prepareStatement("UPDATE INPUT SET"
                    + " NAMEDPLACE = ? WHERE NAMEDPLACE = ? AND LOCALITY = ?");
                // Each row renames only the input rows that have its old name and its locality:
                // {"B","X","L2"} sets NAMEDPLACE to B where it was X at locality L2.
                for (int i=0;i<data.length;i++) {
                    stmt.setString(1, data[i][0]);
                    stmt.setString(2, data[i][1]);                    
                    stmt.setString(3, data[i][2]);
                    stmt.executeUpdate();
                }
                // Only the first row's old name is removed from the mapping table; rows built from
                // a single getData call all share that old name.
                stmt = conn.prepareStatement("DELETE FROM NAMEDPLACE WHERE ORIG = ?");
                stmt.setString(1, data[0][1]);
                stmt.executeUpdate();
                
                stmt = conn.prepareStatement("INSERT INTO NAMEDPLACE(ORIG) VALUES(?)");
                
                // Each distinct new name is then inserted once: rows {A,X,L1}, {B,X,L2}, {A,X,L3}
                // delete X and insert A and B.
                ArrayList list = getNewPlaces(data);
                for (int i=0;i<list.size();i++) {
                    stmt.setString(1, list.get(i).toString());
                    stmt.executeUpdate();
                }
                conn.commit();
                
        } catch (SQLException ex) {
            ex.printStackTrace();
            String where = "Nezdařilo se uložení dat";
            errlog.logErr(ExceptionUtils.getStackTrace(ex), where);
            String[] msgs = ExceptionUtils.getRootCauseStackTrace(ex);
            msg.showErr(msgs[0] + msgs[1], where);
        
        }

    }
    
    /**
     * Collects the new names in first-seen order without duplicates, calling isInList once per
     * row, so the work grows with the square of the row count.
     */
    private ArrayList getNewPlaces(String [] [] data) {
        
        ArrayList list = new ArrayList(0);
        
        for (int i=0;i<data.length;i++) {
            if (!isInList(list,data[i][0])) {
                list.add(data[i][0]);
            }
        }
        
        return list;
        
    }
    
    /**
     * Compares each element to item with equals; a null list gives false, and the scan continues
     * past a match.
     */
    private boolean isInList(ArrayList list,String item){
        boolean exists=false;
        if (list!=null) {
            for (int i=0;i<list.size();i++) {
                if (list.get(i).equals(item)) {
                    exists=true;
                }
            }
        }
        return exists;
    }    
    
    public ResultSet getCoordsLoc(String namedPlace, String locality) {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        Connection conn = db.getConn();
        try {
           // Only namedPlace is checked for null; a null locality is bound as SQL NULL, and "=
           // NULL" matches no row.
           if (namedPlace != null) {
            // Returns distinct latitude and longitude pairs, so three input rows with the same
            // pair give one result row.
            stmt = conn.prepareStatement("SELECT DISTINCT " +
                    " LATITUDE, LONGITUDE FROM input " +
                    "WHERE NAMEDPLACE =? AND LOCALITY = ?",
                           ResultSet.TYPE_SCROLL_INSENSITIVE,
                           ResultSet.CONCUR_READ_ONLY);
           stmt.setString(1,namedPlace);
           stmt.setString(2,locality);
           stmt.execute();
           rs = stmt.executeQuery();
        }
            
        } catch (SQLException ex) {
            ex.printStackTrace();
            String where = "Nezdařilo se načtení dat z tabulky";
            errlog.logErr(ExceptionUtils.getStackTrace(ex), where);
            String[] msgs = ExceptionUtils.getRootCauseStackTrace(ex);
            msg.showErr(msgs[0] + msgs[1], where);
            return null;
        }
        return rs;        
        
    }

}
