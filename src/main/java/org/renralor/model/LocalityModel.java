/*
 * Builds and maintains the localities table from the distinct locality attributes of the imported
 * input table. A typical order is dropTableLocalities, createTableLocalities, then
 * importLocalities. After that, getLocality returns the rows still lacking an idloc, and
 * setLocalityId fills them one at a time. Each method takes a fresh connection from H2db. SQL
 * errors reach the caller as SQLException, except in deleteImportId, which only prints them.
 */
package org.renralor.model;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.renralor.db.H2db;

public class LocalityModel {

    private H2db db;

    public void setH2db(H2db db) {
        this.db = db;
    }

    public void dropTableLocalities() throws SQLException {
        Connection conn = db.getConn();
        // IF EXISTS lets this succeed on a first run with no table; without the drop,
        // createTableLocalities would fail on an existing table.
        conn.createStatement().execute("DROP TABLE IF EXISTS localities;");
        conn.close();
    }

    public void createTableLocalities() throws SQLException {

        // id is generated by auto_increment; columns ending in orig receive the raw input values.
        String sql = "CREATE TABLE localities("
                + "id bigint auto_increment primary key,"
                + "idloc VARCHAR(100),"
                + "area VARCHAR(75),"
                + "phytochorionorig VARCHAR(1000),"
                + "kvadrant VARCHAR(7),"
                + "locality VARCHAR(600),"
                + "altitude SMALLINT,"
                + "longitude double,"
                + "latitude double,"
                + "coordaccuracyorig VARCHAR(1000),"
                + "coordsourceorig VARCHAR(1000),"
                + "note VARCHAR(255),"
                + "namedplaceorig VARCHAR(1000),"
                + "importid INT)";
        
        Connection conn = db.getConn();
        conn.createStatement().execute(sql);
        conn.close();
    }

    public void importLocalities() throws SQLException {
             
        Connection conn = db.getConn();
        // Columns pair up by position: namedplace goes to namedplaceorig, netmaparea to kvadrant
        // and localitynote to note. DISTINCT merges input rows whose thirteen values are all
        // equal, so a locality recorded by several identical rows becomes one row.
        conn.createStatement().execute("INSERT INTO localities "
                + "(idloc, area, phytochorionorig, namedplaceorig, kvadrant, locality, "
                + "latitude, longitude, coordaccuracyorig, coordsourceorig, altitude, "
                + "note, importid) "
                + "SELECT DISTINCT localityid ,area, phytochorion, namedplace, netmaparea, locality, "
                + "latitude, longitude, coordaccuracy, coordsource, altitude, "
                + "localitynote, importid FROM input");
        conn.close();
    }
    
    public void deleteLocalities() throws SQLException {
        Connection conn = db.getConn();
        conn.createStatement().execute("DELETE FROM localities");
        conn.close();
    }
    
    /**
     * Sets idloc on the row with primary key id; an id with no matching row updates nothing.
     */
    public void setLocalityId(String idloc, int id) throws SQLException {
        
        Connection conn = db.getConn();
        PreparedStatement ps = conn.prepareStatement("UPDATE localities SET idloc = ? WHERE id = ?");
        ps.setString(1, idloc);
        ps.setInt(2, id);
        ps.execute();
        conn.close();
    }

    
    /**
     * This method adds a plant/authors pair to the plantauthors table.
     *
     * @param plant
     * @param author
     *
     * @throws SQLException
     */
    public void addCollector(String plant, String author) throws SQLException {

        // The values are bound as parameters, so names containing quotes are stored as given.
        String sql = "INSERT INTO plantauthors (plant,authors) VALUES (?,?)";

        Connection conn = db.getConn();
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setString(1, plant);
        ps.setString(2, author);

        ps.execute();
        conn.close();
    }

    public ResultSet getLocality() throws SQLException {
        Connection conn = db.getConn();
        ResultSet rs = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY).executeQuery("SELECT * FROM localities WHERE idloc IS NULL");
        return rs;
    }

    public int getCount() throws SQLException {
       
        Connection conn = db.getConn();       
        ResultSet rs;
        int count;

        rs = conn.createStatement().executeQuery("SELECT count(*) FROM localities");
        
        // count(*) always returns exactly one row, so the cursor is moved to it before reading
        // column 1; an empty table gives 0.
        rs.first();
        
        count = rs.getInt(1);
                
        return count;
        
    }
    
    public void deleteImportId() {
        Connection conn = db.getConn();
        // Clears importid on every localities row; on failure the exception is printed and not
        // passed on.
        String sql = "UPDATE localities SET importid = null";
        
        try {
            conn.createStatement().execute(sql);
            conn.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
