/*
 * Opens connections to an embedded H2 database stored as "temp" in the application directory given
 * by FileDir, and closes the most recent one. setFileDir, setErrorLog and setMessages must be
 * called before getConn, because the path and the error reporting depend on them. Errors are
 * reported rather than thrown. A failed getConn therefore returns whatever connection conn already
 * held, which is null on the first call.
 */
package org.renralor.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.h2.jdbc.JdbcSQLException;
import org.renralor.utils.ErrorLog;
import org.renralor.utils.FileDir;
import org.renralor.utils.Messages;

public class H2db {

    private Connection conn;
    private Statement stmt;

    private FileDir filedir;    
    private ErrorLog errlog;
    private Messages msg;    

    public void setFileDir(FileDir filedir) {
        this.filedir=filedir;
    }

    public void setErrorLog(ErrorLog errlog) {
        this.errlog = errlog;
    } 
    
    public void setMessages(Messages msg) {
        this.msg = msg;
    }    
    public Connection getConn() {
        try {
            // The database path is the application directory, the platform file separator and
            // "temp" joined together.
            String path=filedir.getAppDirPath()+System.getProperty("file.separator")+"temp";
            // Loads the H2 driver class so DriverManager can find it; a missing driver goes to the
            // ClassNotFoundException branch.
            Class.forName("org.h2.Driver");
            // Every call opens its own connection and overwrites conn, so closeConn closes only the
            // connection from the latest call; closing a connection ends its database session.
            conn = DriverManager.getConnection("jdbc:h2:" + path, "sa", "");

        } catch (JdbcSQLException e) {
            // JdbcSQLException must be caught before the general SQLException branch because it is
            // a subclass; its message tells the user the database is probably open in another
            // instance or program.
            String where = "Databáze H2 je pravděpodobně používána. \nPro odstranění problému zavřete jiné instance tohoto programu a nebo programy, které jsou na ní připojené, H2.H2.getConn";
            errlog.logErr(ExceptionUtils.getStackTrace(e), where);
            String[] msgs = ExceptionUtils.getRootCauseStackTrace(e);
            msg.showErr(msgs[0] + msgs[1], where);
            
        } catch (SQLException | ClassNotFoundException e) {
            String where = "Chyba modulu pro import dat z mdb souboru do databáze H2, H2.getConn";
            errlog.logErr(ExceptionUtils.getStackTrace(e), where);
            String[] msgs = ExceptionUtils.getRootCauseStackTrace(e);
            msg.showErr(msgs[0] + msgs[1], where);             
        }
        
        return conn;
    }
    
    public void closeConn() {
        try {
            // Closes only the connection held in conn; if getConn never succeeded, conn is null
            // and the resulting exception is reported by the catch below.
            conn.close();
        } catch (Exception e) {
            String where = "Chyba uzavření spojení s H2 databází, H2.closeConn";
            errlog.logErr(ExceptionUtils.getStackTrace(e), where);
            String[] msgs = ExceptionUtils.getRootCauseStackTrace(e);
            msg.showErr(msgs[0] + msgs[1], where);            
        }
    } 

}
