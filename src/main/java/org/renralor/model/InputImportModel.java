/*
 * Loads imported tabular rows into an H2 table named input, then answers the queries and makes the
 * updates that later import steps need on that table. A caller injects the error log, message sink
 * and database, calls createTable to rebuild the table, passes the source headers, rows and field
 * tree to setParams, and starts the JavaFX Service. The service's task writes one table row per
 * source row and reports progress as it goes. The other methods read back rows still lacking a
 * guid or saved collectors, write identifiers onto matching rows, compute distances to a named
 * place and remove duplicate records. Each database call fetches its own connection from H2db, and
 * SQL failures are either logged and shown through Messages or thrown to the caller.
 */
package org.renralor.model;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.control.TreeItem;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.renralor.db.H2db;
import org.renralor.utils.ErrorLog;
import org.renralor.utils.Messages;

/**
 * Třída pro převod importovaných dat do databáze (tabulka input).
 *
 */
public class InputImportModel extends Service<String> {

    private ErrorLog errlog;
    private Messages msg;
    private H2db db;
    /**
     * Source column headers in source order; a header's position is the index used to read that
     * column's cell out of each row in data.
     */
    private List<String> columnsList;
    /**
     * Imported rows; each inner array is one source row whose cells line up by position with
     * columnsList.
     */
    private Object[][] data;
    /**
     * Raw list of TreeItem branches, one per target field, in the fixed order that the insert
     * task's getValue indices 0 to 27 expect; each branch's children are either source column
     * labels or quoted literal texts.
     */
    private List treeList;

    /**
     * These three setters must run before any database method: those methods dereference db, and
     * their catch blocks report through errlog and msg.
     */
    public void setErrorLog(ErrorLog errlog) {
        this.errlog = errlog;
    }

    public void setMessages(Messages msg) {
        this.msg = msg;
    }

    public void setH2db(H2db db) {
        this.db = db;
    }

    /**
     * Vytvoří v db tabulku "input".
     */
    public void createTable() {
        // Dropping the table first means every call discards all rows from any earlier import,
        // together with the ids and distances written onto them.
        String sqlDrop = "DROP TABLE IF EXISTS input";
        // The defaults matter later: negative starts as '0', schedacount as '1' and
        // collectors_saved as false, which getNotImportedCollectors filters on, while guid stays
        // NULL until setOccurenceId fills it. The insert task never writes the double columns
        // latitude, longitude and distance.
        String sqlCreate = "CREATE TABLE input(id_input bigint auto_increment "
                + "primary key,taxon varchar(1000),taxonid varchar(100),originaltaxon varchar(1000),abbrev varchar(1000),"
                + "area  varchar(1000),phytochorion varchar(1000),namedplace "
                + "varchar(1000),netmaparea varchar(1000),locality varchar(1000),"
                + "localityid varchar(100),latitudeorig  varchar(1000),longitudeorig varchar(1000),"
                + "latitude  double,longitude double,distance double,coordaccuracy  varchar(1000),coordsource "
                + "varchar(100),altitude  varchar(1000),biotope  varchar(1000),"
                + "abund  varchar(1000),localitynote  varchar(1000),occurencenote "
                + "varchar(1000),schedanote varchar(1000),date1 VARCHAR(10),date2 VARCHAR(10),date1orig varchar(1000),"
                + "date2orig varchar(1000),collectors  varchar(1000),"
                + "herbarium varchar(1000),source  varchar(1000),sourceid  varchar(100),project "
                + "varchar(1000),projectid varchar(100),negative varchar (1000) DEFAULT '0',schedacount varchar (3) DEFAULT '1',"
                + "determinated varchar (1000),guid varchar (100),collectorsid  varchar(1000),revised varchar (1000),importid INT,collectors_saved boolean DEFAULT false)";
        Connection conn = db.getConn();
        try {
            Statement stm = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            stm.execute(sqlDrop);
            stm.execute(sqlCreate);
            conn.close();
        } catch (SQLException e) {
            String message = "Nezdařilo se smazání a opětovné vytvoření tabulky input";
            // The full stack trace goes to the error log, while the dialog shows only the first
            // two lines of the root cause's stack trace, its header line and first stack line;
            // every catch block below follows this same pattern.
            errlog.logErr(ExceptionUtils.getStackTrace(e), message);
            String[] rootCause = ExceptionUtils.getRootCauseStackTrace(e);
            msg.showErr(rootCause[0] + rootCause[1], message);
        }
        // closeConn is reached on both paths, including when an SQLException skipped conn.close
        // above.
        db.closeConn();

    }

    /**
     * Stores the three references without copying, so the caller must not change them while the
     * service runs; createTask reads these fields when the task starts.
     */
    public void setParams(List<String> columnsList, Object[][] table, List treeList) {
        this.data = table;
        this.columnsList = columnsList;
        this.treeList = treeList;
    }

    /**
     * Vytvoří mapu názvů podřízených položek stromu na indexy sloupců v seznamu.
     */
    private Map getMap(List<String> columnsList, List branchs) {
        Map retmap = new HashMap();
        for (Object tree : branchs) {
            TreeItem treeItem = (TreeItem) tree;
            if (!treeItem.getChildren().isEmpty()) {
                ObservableList pos = treeItem.getChildren();
                for (Object o : pos) {
                    TreeItem treeItem2 = (TreeItem) o;
                    retmap.put(treeItem2.getValue().toString().substring(4), getId(columnsList, treeItem2.getValue().toString().substring(4)));
                }
            }

        }
        return retmap;
    }

    /**
     * Scans the whole list and keeps the last match, so duplicate headers resolve to the later
     * position. Example: ["a","b","a"] with "a" gives 2. A name that is not found gives 0, which
     * cannot be told apart from a match on the first column.
     */
    private Integer getId(List<String> columnsList, String whatId) {
        Integer retInt = 0;
        Integer i = 0;
        for (String string : columnsList) {
            if (string.equals(whatId)) {
                retInt = i;
            }
            i++;
        }
        return retInt;
    }
    
    /**
     * Returns a scrollable read-only result whose Czech aliases serve as display headers;
     * getColumnName's keys are these aliases in upper case. The connection is left open because
     * the returned ResultSet reads through it, and null comes back after a logged failure.
     */
    public ResultSet getData() {
        String query = "SELECT id_input, taxon, originaltaxon AS `Originální jméno taxonu`, "
                + "abbrev AS `Přesnost určení`, area AS `Oblast`, phytochorion AS `Fytochorion`, namedplace "
                + "AS `Sídlo`, netmaparea AS `Kvadrant`, locality AS `Lokalita`, latitudeorig AS `Originální zeměpisná šířka`,"
                + " latitude AS `Zeměpisná šířka`, longitudeorig AS `Originální zeměpisná délka`, "
                + "longitude AS `Zeměpisná délka`, distance AS `Vzdálenost lokality od sídla`, coordaccuracy AS `Přesnost souřadnic`, "
                + "coordsource AS `Zdroj souřadnic`,altitude AS `Nadmořská výška`, biotope AS `Biotop`, abund AS `Početnost`,"
                + " localitynote AS `Poznámka k lokalitě`, occurencenote AS `Poznámka k nálezu`, schedanote AS  `Poznámka na "
                + "schedě`, schedacount AS `Počet sched/listů`, date1orig AS `Originální datum 1`, date1 AS `Datum 1`, date2orig "
                + "AS `Originální datum 2`, date2 AS `Datum 2`, collectors AS `Nálezci`, "
                + "herbarium AS `Herbář`, source AS `Zdroj`, project AS `Projekt`,negative AS `Negativní nález`, determinated  "
                + "AS `Determinoval`, revised AS `Revidoval`"
                + " FROM input;";
        Connection conn = db.getConn();
        try {
            Statement stm = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ResultSet rs = stm.executeQuery(query);
            return rs;
        } catch (SQLException e) {
            String message = "Nezdařilo se získání dat z tabulky input";
            errlog.logErr(ExceptionUtils.getStackTrace(e), message);
            String[] rootCause = ExceptionUtils.getRootCauseStackTrace(e);
            msg.showErr(rootCause[0] + rootCause[1], message);
        }
        return null;
    }

    /**
     * Selects rows with no guid, which are the rows setOccurenceId has not yet marked; errors are
     * thrown rather than logged.
     */
    public ResultSet getNotImportedOccurence() throws SQLException {
        String query = "SELECT * FROM input WHERE guid IS NULL;";
        Connection conn = db.getConn();

        Statement stm = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = stm.executeQuery(query);
        return rs;
    }

    /**
     * Relies on the false default from createTable; setIsCollectorsImported sets the flag to true,
     * which drops a row from this result.
     */
    public ResultSet getNotImportedCollectors() throws SQLException {
        String query = "SELECT * FROM input WHERE collectors_saved = false;";
        Connection conn = db.getConn();
        Statement stm = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = stm.executeQuery(query);
        return rs;
    }

    /**
     * Scroll-sensitive and updatable, so a caller can read each original coordinate or date text
     * and write its parsed value into the same row in place; id_input is selected to identify each
     * row. Returns null after a logged failure.
     */
    public ResultSet getUpdatableData() {
        String query = "SELECT id_input,  latitudeorig , latitude, longitudeorig , longitude, date1 , date1orig ,  date2orig , date2  FROM input;";
        Connection conn = db.getConn();
        try {
            Statement stm = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            ResultSet rs = stm.executeQuery(query);
            return rs;
        } catch (SQLException e) {
            String message = "Nezdařilo se získání dat z tabulky input";
            errlog.logErr(ExceptionUtils.getStackTrace(e), message);
            String[] rootCause = ExceptionUtils.getRootCauseStackTrace(e);
            msg.showErr(rootCause[0] + rootCause[1], message);
        }
        return null;

    }

    /**
     * A column name cannot be bound as a parameter, so the display header is turned into a real
     * column name and concatenated, while the value and the id are bound. Example: saveValue("15",
     * "Praha", "SÍDLO") runs UPDATE INPUT SET namedplace = ? WHERE ID_INPUT = ? with Praha and 15.
     * An unknown header yields null, the statement fails and the catch block reports it.
     */
    public void saveValue(String index, String value, String column) {
        String colName = getColumnName(column);
        Connection conn = db.getConn();
        String query = "UPDATE INPUT SET " + colName + " = ? WHERE ID_INPUT = ?";

        try {
            PreparedStatement pst = conn.prepareStatement(query);
            pst.setString(1, value);
            pst.setString(2, index);
            pst.execute();
            conn.close();
        } catch (SQLException e) {
            String message = "Nezdařilo se uložit novou hodnotu do tabulky input";
            errlog.logErr(ExceptionUtils.getStackTrace(e), message);
            String[] rootCause = ExceptionUtils.getRootCauseStackTrace(e);
            msg.showErr(rootCause[0] + rootCause[1], message);
        }
    }

    /**
     * The map is rebuilt on each call, and the lookup is exact and case-sensitive against
     * upper-case keys; any other text returns null. ZDROJ and ZDROJ SOUŘADNIC are separate keys
     * mapping to source and coordsource.
     */
    public String getColumnName(String columnName) {
        Map map = null;
        map = new HashMap();
        map.put("TAXON", "taxon");
        map.put("ORIGINÁLNÍ JMÉNO TAXONU", "originaltaxon");
        map.put("PŘESNOST URČENÍ", "abbrev");
        map.put("OBLAST", "area");
        map.put("FYTOCHORION", "phytochorion");
        map.put("SÍDLO", "namedplace");
        map.put("KVADRANT", "netmaparea");
        map.put("LOKALITA", "locality");
        map.put("ZEMĚPISNÁ ŠÍŘKA", "latitude");
        map.put("ZEMĚPISNÁ DÉLKA", "longitude");
        map.put("ORIGINÁLNÍ ZEMĚPISNÁ ŠÍŘKA", "latitudeorig");
        map.put("ORIGINÁLNÍ ZEMĚPISNÁ DÉLKA", "longitudeorig");
        map.put("PŘESNOST SOUŘADNIC", "coordaccuracy");
        map.put("ZDROJ SOUŘADNIC", "coordsource");
        map.put("NADMOŘSKÁ VÝŠKA", "altitude");
        map.put("BIOTOP", "biotope");
        map.put("POČETNOST", "abund");
        map.put("POZNÁMKA K LOKALITĚ", "localitynote");
        map.put("POZNÁMKA K NÁLEZU", "occurencenote");
        map.put("DATUM 1", "date1");
        map.put("DATUM 2", "date2");
        map.put("ORIGINÁLNÍ DATUM 1", "date1orig");
        map.put("ORIGINÁLNÍ DATUM 2", "date2orig");
        map.put("NÁLEZCI", "collectors");
        map.put("HERBÁŘ", "herbarium");
        map.put("ZDROJ", "source");
        map.put("PROJEKT", "project");
        map.put("NEGATIVNÍ NÁLEZ", "negative");
        map.put("DETERMINOVAL", "determinated");
        map.put("REVIDOVAL", "revised");
        map.put("POZNÁMKA NA SCHEDĚ", "schedanote");
        map.put("POČET SCHED/LISTŮ", "schedacount");
        return (String) map.get(columnName);
    }

    /**
     * Provede převod dat do db (tabulka input).
     */
    @Override
    protected Task<String> createTask() {

        // The Service calls createTask on each start, so every run builds a fresh task that reads
        // the current columnsList, data and treeList, and call runs off the FX thread.
        return new Task<String>() {
            @Override
            protected String call() throws Exception {
                // This connection is the resource of the try-with-resources below, so it is closed
                // when the loop ends or throws.
                Connection conn = db.getConn();
                // Twenty-nine placeholders. Tree branches 0 to 22 fill placeholders 1 to 23,
                // branch 23 (negative) fills 24, branches 24 and 25 fill 25 and 26, placeholder 27
                // is importid, and branches 26 and 27 fill schedacount and schedanote. treeList
                // therefore needs at least 28 branches in this order.
                String query = "INSERT INTO input (taxon, originaltaxon, abbrev, area, phytochorion, namedplace, "
                        + "netmaparea, locality, latitudeorig, longitudeorig, "
                        + "coordaccuracy, coordsource, altitude, biotope, abund, localitynote,"
                        + " occurencenote, date1orig, date2orig, collectors, herbarium, source, project, negative, determinated, revised, importid, schedacount, schedanote) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

                // Built once per run; getValue's column lookups depend on it holding every child
                // label.
                Map retmap = getMap(columnsList, treeList);
                try (conn; PreparedStatement pst = conn.prepareStatement(query)) {
                    int progress = 0;
                    int rowCount = data.length;
                    // nextInt(10000000) gives 0 to 9,999,999, and this single value tags every row
                    // inserted in this run.
                    Integer importId = Math.abs(new Random().nextInt(10000000));
                    // Each element of data is one source row, even though the loop variable is
                    // named column.
                    for (Object[] column : data) {
                        // A row whose own value is blank is stored as "0".
                        String negativeVal = "0";
                        // isBlank treats null and whitespace-only text alike. A NULL bound
                        // explicitly would override the column's DEFAULT '0', so the fallback is
                        // written out here.
                        if (!StringUtils.isBlank(getValue(column, treeList, 23, retmap))) {
                            negativeVal = getValue(column, treeList, 23, retmap);
                        }
                        // getValue returns null for a field with no mapped children, so unmapped
                        // fields are stored as SQL NULL rather than empty text.
                        pst.setString(1, getValue(column, treeList, 0, retmap));
                        pst.setString(2, getValue(column, treeList, 1, retmap));
                        pst.setString(3, getValue(column, treeList, 2, retmap));
                        pst.setString(4, getValue(column, treeList, 3, retmap));
                        pst.setString(5, getValue(column, treeList, 4, retmap));
                        pst.setString(6, getValue(column, treeList, 5, retmap));
                        pst.setString(7, getValue(column, treeList, 6, retmap));
                        pst.setString(8, getValue(column, treeList, 7, retmap));
                        pst.setString(9, getValue(column, treeList, 8, retmap));
                        pst.setString(10, getValue(column, treeList, 9, retmap));
                        pst.setString(11, getValue(column, treeList, 10, retmap));
                        pst.setString(12, getValue(column, treeList, 11, retmap));
                        pst.setString(13, getValue(column, treeList, 12, retmap));
                        pst.setString(14, getValue(column, treeList, 13, retmap));
                        pst.setString(15, getValue(column, treeList, 14, retmap));
                        pst.setString(16, getValue(column, treeList, 15, retmap));
                        pst.setString(17, getValue(column, treeList, 16, retmap));
                        pst.setString(18, getValue(column, treeList, 17, retmap));
                        pst.setString(19, getValue(column, treeList, 18, retmap));
                        pst.setString(20, getValue(column, treeList, 19, retmap));
                        pst.setString(21, getValue(column, treeList, 20, retmap));
                        pst.setString(22, getValue(column, treeList, 21, retmap));
                        pst.setString(23, getValue(column, treeList, 22, retmap));
                        pst.setString(24, negativeVal);
                        pst.setString(25, getValue(column, treeList, 24, retmap));
                        pst.setString(26, getValue(column, treeList, 25, retmap));
                        // The placeholder numbers and the tree indices part ways here: importid
                        // takes placeholder 27, so tree indices 26 and 27 bind to 28 and 29.
                        pst.setInt(27, importId);
                        pst.setString(28, getValue(column, treeList, 26, retmap));
                        pst.setString(29, getValue(column, treeList, 27, retmap));
                        // Each row is executed on its own without batching, and progress is
                        // reported after it. Example: after 250 of 1000 rows, updateProgress
                        // reports 0.25. An empty data array inserts nothing and still returns
                        // Completed.
                        pst.execute();
                        progress++;
                        updateProgress(progress, rowCount);
                    }
                }

                // This text becomes the Service's value when the task succeeds.
                return "Completed";
            }

            // Joins the contributions of all children of branch whichCol with "; ". A child whose
            // trimmed label is wrapped in single quotes contributes the text between them, and any
            // other child contributes the row cell at its mapped index. Example: children 'CZ' and
            // a column whose cell is Brno give "CZ; Brno". A null cell is appended as the text
            // null by Java string concatenation.
            private String getValue(Object[] column, List branchs, int whichCol, Map retmap) {
                String finallyVal = "";
                TreeItem treeItem = (TreeItem) branchs.get(whichCol);
                if (!treeItem.getChildren().isEmpty()) {
                    List childs = treeItem.getChildren();
                    // Needs at least one character between the quotes, so '' is not taken as a
                    // literal and goes to the column lookup instead.
                    Pattern p = Pattern.compile("^'.+'$");
                    for (Object o : childs) {
                        TreeItem treeItem2 = (TreeItem) o;
                        if (finallyVal.length() > 0) {
                            finallyVal = finallyVal + "; ";
                        }
                        Matcher m = p.matcher(treeItem2.getValue().toString().trim());
                        if (m.matches()) {
                            String value = treeItem2.getValue().toString().trim();
                            finallyVal = finallyVal + value.substring(1, treeItem2.getValue().toString().trim().length() - 1);
                        } else {
                            // retmap was built from the same treeList with the same four-character
                            // cut, so the key is present and the unboxed index is not null.
                            finallyVal = finallyVal + column[(int) retmap.get(treeItem2.getValue().toString().substring(4))];
                        }
                    }

                } //prevede prazdne retezce na null!!
                String retString = null;
                if (finallyVal.length() == 0) {
                    retString = null;
                } else {
                    // The emptiness test comes before the trim, so a result made only of spaces is
                    // stored as empty text, not null; the negative check above catches that case
                    // with isBlank.
                    retString = finallyVal.trim();
                }

                return retString;
            }
        };
    }

    /**
     * Throws on failure instead of logging; once a row is flagged it drops out of
     * getNotImportedCollectors.
     */
    public void setIsCollectorsImported(int id) throws SQLException {
        Connection conn = db.getConn();
        PreparedStatement stm = conn.prepareStatement("UPDATE input SET collectors_saved = true WHERE id_input = ?");
        stm.setInt(1, id);
        stm.execute();
        conn.close();
    }

    /**
     * These four setters each update every row whose text equals the given name, so one call
     * assigns the id to all rows sharing that taxon, source, project or collectors. A null name
     * matches no row, since = never matches NULL.
     */
    public void setTaxonId(String taxon, String taxon_id) {
        setColumn("input", "taxonid", taxon_id, "taxon", taxon);
    }

    public void setSourceId(String source, String source_id) {
        setColumn("input", "sourceid", source_id, "source", source);
    }

    public void setProjectId(String project, String project_id) {
        setColumn("input", "projectid", project_id, "project", project);
    }

    public void setCollectorsId(String collectors, String collectors_id) {
        setColumn("input", "collectorsid", collectors_id, "collectors", collectors);
    }

    /**
     * Table and column names are concatenated because identifiers cannot be bound; its four
     * callers pass fixed literals for them.
     */
    private void setColumn(String table, String toColumn, String toValue, String whereteColumn, String whereValue) {
        Connection conn = db.getConn();
        String query = "UPDATE " + table + " SET " + toColumn + " = ? WHERE " + whereteColumn + " = ?";
        try {
            PreparedStatement stm = conn.prepareStatement(query);
            stm.setString(1, toValue);
            stm.setString(2, whereValue);
            stm.execute();
            conn.close();
        } catch (SQLException e) {
            String message = "Nezdařilo se aktualizovat sloupec " + toColumn + " v tabulce " + table;
            errlog.logErr(ExceptionUtils.getStackTrace(e), message);
            String[] rootCause = ExceptionUtils.getRootCauseStackTrace(e);
            msg.showErr(rootCause[0] + rootCause[1], message);
        }
    }

    /**
     * Once guid is set the row no longer appears in getNotImportedOccurence; errors are thrown to
     * the caller.
     */
    public void setOccurenceId(String occurenceId, int id) throws SQLException {
        Connection conn = db.getConn();
        PreparedStatement stm = conn.prepareStatement("UPDATE input SET guid = ? WHERE id_input = ?");
        stm.setString(1, occurenceId);
        stm.setInt(2, id);
        stm.execute();
        conn.close();
    }

    /**
     * Writes the locality id onto every row matching all eleven locality attributes, with a null
     * attribute matched by IS NULL. Example: locality Brno with namedPlace null builds locality =
     * ? AND namedplace IS NULL AND longitude = ?, binding id at 1, Brno at 2 and longitude at 3.
     * Longitude and latitude are compared with exact double equality, so they must equal the
     * stored values.
     */
    public void setLocalityIdOcc(String localityId, String localityName, double longitude, double latitude,
            String namedPlace, String nmstGridName, String phytochoronGridName, String nmapCvtvName,
            String coordAccuracy, String coordSource, String altitude, String localitynote) throws SQLException {
        Connection conn = db.getConn();
        String queryPart1 = "UPDATE input SET localityid = ?";
        String secondPart = " WHERE locality " + getValue(localityName) + " AND namedplace " + getValue(namedPlace)
                + " AND longitude = ? AND latitude = ?"
                + " AND area " + getValue(nmstGridName) + " AND phytochorion " + getValue(phytochoronGridName) + " AND netmaparea "
                + getValue(nmapCvtvName) + " AND coordaccuracy " + getValue(coordAccuracy) + " AND coordsource " + getValue(coordSource)
                + " AND altitude  " + getValue(altitude) + " AND  localitynote  " + getValue(localitynote);
        String query = queryPart1 + secondPart;
        PreparedStatement stm = conn.prepareStatement(query);
        stm.setString(1, localityId);
        // Placeholder 1 is the SET value, so the WHERE bindings begin at 2; each bindValue call
        // must come in the same order as its getValue in the WHERE text.
        int i = 2;
        i = bindValue(stm, i, localityName);
        i = bindValue(stm, i, namedPlace);
        stm.setDouble(i++, longitude);
        stm.setDouble(i++, latitude);
        i = bindValue(stm, i, nmstGridName);
        i = bindValue(stm, i, phytochoronGridName);
        i = bindValue(stm, i, nmapCvtvName);
        i = bindValue(stm, i, coordAccuracy);
        i = bindValue(stm, i, coordSource);
        i = bindValue(stm, i, altitude);
        // The returned index is not needed because no placeholder follows.
        bindValue(stm, i, localitynote);
        stm.execute();
        conn.close();
    }

    /**
     * Computes great-circle distance by the spherical law of cosines: the arc in degrees times
     * 111.045 km per degree, rounded to three decimals. Example: place at 50.0, 14.0 and row at
     * 50.0, 15.0 gives about 71.38. Rows with NULL coordinates get a NULL distance. Non-numeric
     * coordinate text throws NumberFormatException, which the SQLException handler does not catch.
     */
    public void saveDistances(String namedPlace, String longitude, String latitude) {
        String query = "UPDATE input SET distance = ROUND(111.045* DEGREES(ACOS(COS(RADIANS(?)) * "
                + "COS(RADIANS(latitude)) * COS(RADIANS(?) - RADIANS(longitude)) + SIN(RADIANS(?)) * "
                + "SIN(RADIANS(latitude)))),3) WHERE namedplace = ?;";
        Connection conn = db.getConn();
        try {
            PreparedStatement stm = conn.prepareStatement(query);
            // Latitude is bound twice, at placeholders 1 and 3, and longitude once at 2, matching
            // the order of the formula.
            stm.setDouble(1, Double.parseDouble(latitude));
            stm.setDouble(2, Double.parseDouble(longitude));
            stm.setDouble(3, Double.parseDouble(latitude));
            stm.setString(4, namedPlace);
            stm.execute();
            conn.close();
        } catch (SQLException e) {
            String message = "Nezdařilo se uložit vzdálenost mezi sídlem a lokalitou";
            errlog.logErr(ExceptionUtils.getStackTrace(e), message);
            String[] rootCause = ExceptionUtils.getRootCauseStackTrace(e);
            msg.showErr(rootCause[0] + rootCause[1], message);
        }

    }

    /**
     * COUNT(distance) counts only non-null distances, and MAX and MIN are NULL when none exist;
     * the open connection backs the returned result, which is null after a logged failure.
     */
    public ResultSet getDistanceAnalyse(String namedPlace) {
        String query = "SELECT MAX(distance) AS max, MIN(distance) AS min, COUNT(distance) as count FROM input WHERE namedplace = ?";
        Connection conn = db.getConn();
        try {
            PreparedStatement stm = conn.prepareStatement(query);
            stm.setString(1, namedPlace);
            return stm.executeQuery();
        } catch (SQLException e) {
            String message = "Nezdařilo se získání dat z tabulky input";
            errlog.logErr(ExceptionUtils.getStackTrace(e), message);
            String[] rootCause = ExceptionUtils.getRootCauseStackTrace(e);
            msg.showErr(rootCause[0] + rootCause[1], message);
        }
        return null;
    }

    /**
     * Same figures as the overload above, taken across all named places at once.
     */
    public ResultSet getDistanceAnalyse() {
        String query = "SELECT MAX(distance) AS max, MIN(distance) AS min, COUNT(distance) as count FROM input WHERE distance IS NOT NULL";
        Connection conn = db.getConn();
        Statement stm;
        try {
            stm = conn.createStatement();
            ResultSet rs = stm.executeQuery(query);
            return rs;
        } catch (SQLException e) {
            String message = "Nezdařilo se získání dat z tabulky input";
            errlog.logErr(ExceptionUtils.getStackTrace(e), message);
            String[] rootCause = ExceptionUtils.getRootCauseStackTrace(e);
            msg.showErr(rootCause[0] + rootCause[1], message);
        }
        return null;
    }

    /**
     * Counts the non-null distances recorded for one named place.
     */
    public ResultSet getCountSpecificDistance(String namedPlace) {
        String query = "SELECT COUNT(distance) as count "
                + "FROM input WHERE namedplace = ?";
        Connection conn = db.getConn();
        try {
            PreparedStatement stm = conn.prepareStatement(query);
            stm.setString(1, namedPlace);
            return stm.executeQuery();
        } catch (SQLException e) {
            String message = "Nezdařilo se získání dat z tabulky input";
            errlog.logErr(ExceptionUtils.getStackTrace(e), message);
            String[] rootCause = ExceptionUtils.getRootCauseStackTrace(e);
            msg.showErr(rootCause[0] + rootCause[1], message);
        }
        return null;
    }

    /**
     * Scrollable pairs of row id and taxon; the connection stays open for the result, which is
     * null after a logged failure.
     */
    public ResultSet getTaxon() {
        Connection conn = db.getConn();
        String query = "SELECT id_input, taxon FROM input";
        Statement stm;
        try {
            stm = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ResultSet rs = stm.executeQuery(query);
            return rs;
        } catch (SQLException e) {
            String message = "Nezdařilo se načtení dat z tabulky input";
            errlog.logErr(ExceptionUtils.getStackTrace(e), message);
            String[] rootCause = ExceptionUtils.getRootCauseStackTrace(e);
            msg.showErr(rootCause[0] + rootCause[1], message);
        }
        return null;
    }

    /**
     * Runs as two separate updates, each through saveValue with its own connection. A null abbrev
     * leaves the stored abbrev unchanged, so this method cannot clear it.
     */
    public void saveTaxon(String cor_taxon, int idTaxon, String abbrev) {
        this.saveValue(String.valueOf(idTaxon), cor_taxon, "TAXON");
        if (abbrev != null) {
            this.saveValue(String.valueOf(idTaxon), abbrev, "PŘESNOST URČENÍ");
        }

    }

    /**
     * Clears distances only for rows whose namedplace equals the argument; a null argument matches
     * nothing.
     */
    public void saveNullDistance(String where) {
        Connection conn = db.getConn();
        String query = "UPDATE INPUT SET DISTANCE = NULL WHERE  NAMEDPLACE = ?";
        try {
            PreparedStatement pst = conn.prepareStatement(query);
            pst.setString(1, where);
            pst.execute();
            conn.close();
        } catch (SQLException e) {
            String message = "Nezdařilo se vynulovat vzdálenost lokalit od sídla " + where;
            errlog.logErr(ExceptionUtils.getStackTrace(e), message);
            String[] rootCause = ExceptionUtils.getRootCauseStackTrace(e);
            msg.showErr(rootCause[0] + rootCause[1], message);
        }
    }

    /**
     * Clears the distance of every row in the table.
     */
    public void saveNullDistance() {
        Connection conn = db.getConn();
        String query = "UPDATE INPUT SET DISTANCE = NULL";
        try {
            conn.createStatement().execute(query);
            conn.close();
        } catch (SQLException e) {
            String message = "Nezdařilo se vynulovat vzdálenost lokalit od sídel";
            errlog.logErr(ExceptionUtils.getStackTrace(e), message);
            String[] rootCause = ExceptionUtils.getRootCauseStackTrace(e);
            msg.showErr(rootCause[0] + rootCause[1], message);
        }
    }

    /**
     * Uses the same null-aware predicate as setLocalityIdOcc, so it returns exactly the rows that
     * call would update. The row count comes from last() and getRow(), which needs the
     * scroll-insensitive statement, and then beforeFirst rewinds. With no match, getRow gives 0
     * and an empty array is returned.
     */
    public OccurenceItem[] getOccurences4locality(String localityName, double longitude, double latitude,
            String namedPlace, String nmstGridName, String phytochoronGridName, String nmapCvtvName,
            String coordAccuracy, String coordSource, String altitude, String localitynote) throws SQLException {
        String query = "SELECT taxonid, taxon, originaltaxon, abbrev, biotope, abund, occurencenote, "
                + "schedanote, schedacount, date1, date2, collectorsid, herbarium, sourceid, projectid, "
                + "negative, determinated, revised FROM input WHERE locality " + getValue(localityName) + " AND namedplace "
                + getValue(namedPlace) + " AND longitude = ? AND latitude = ?"
                + " AND area " + getValue(nmstGridName) + " AND phytochorion " + getValue(phytochoronGridName) + " AND netmaparea "
                + getValue(nmapCvtvName) + " AND coordaccuracy " + getValue(coordAccuracy) + " AND coordsource " + getValue(coordSource)
                + " AND altitude  " + getValue(altitude) + " AND  localitynote  " + getValue(localitynote);
        Connection conn = db.getConn();
        OccurenceItem[] occurenceItem = null;
        PreparedStatement stm = conn.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        int p = 1;
        p = bindValue(stm, p, localityName);
        p = bindValue(stm, p, namedPlace);
        stm.setDouble(p++, longitude);
        stm.setDouble(p++, latitude);
        p = bindValue(stm, p, nmstGridName);
        p = bindValue(stm, p, phytochoronGridName);
        p = bindValue(stm, p, nmapCvtvName);
        p = bindValue(stm, p, coordAccuracy);
        p = bindValue(stm, p, coordSource);
        p = bindValue(stm, p, altitude);
        bindValue(stm, p, localitynote);

        ResultSet rs = stm.executeQuery();
        rs.last();
        int rows = rs.getRow();
        rs.beforeFirst();
        occurenceItem = new OccurenceItem[rows];
        for (int i = 0; rs.next(); i++) {
            occurenceItem[i] = new OccurenceItem(null, rs.getString("taxonid"), rs.getString("abbrev"),
                    rs.getString("originaltaxon"), rs.getString("taxon"), rs.getString("date1"),
                    rs.getString("date2"), rs.getString("sourceid"), rs.getString("projectid"),
                    rs.getString("occurencenote"), rs.getString("schedanote"), rs.getString("schedacount"),
                    rs.getString("herbarium"), rs.getString("biotope"), rs.getString("abund"),
                    rs.getString("determinated"), rs.getString("revised"), "3", rs.getString("negative"),
                    rs.getString("collectorsid"), null, null);
        }
        conn.close();
        return occurenceItem;
    }

    /**
     * Returns the comparison text for one attribute: IS NULL without a placeholder for null,
     * otherwise " = ?". It must be paired with bindValue in the same order so that the placeholder
     * numbers line up.
     */
    private String getValue(String val) {
        String escapeLocality = null;
        if (val == null) {
            escapeLocality = "IS NULL";
        } else {
            escapeLocality = " = ?";
        }
        return escapeLocality;
    }

    /**
     * Binds only non-null values and returns the next free index. Example: index 3 with null
     * returns 3 and binds nothing; index 3 with x binds x at 3 and returns 4.
     */
    private int bindValue(PreparedStatement stm, int index, String val) throws SQLException {
        if (val == null) {
            return index;
        }
        stm.setString(index, val);
        return index + 1;
    }

    /**
     * Groups on ten text columns and keeps groups of more than one row. GROUP BY puts NULLs
     * together in one group while = never matches NULL, which is why deleteRow uses IS NULL for
     * null fields.
     */
    public ResultSet getDuplicity() {
        String query = "SELECT count(*) AS pocet, taxon, latitudeorig ,  longitudeorig , locality, localitynote "
                + ", occurencenote ,  date1orig , date2orig ,  collectors, schedanote  FROM input "
                + "GROUP BY taxon, latitudeorig ,  longitudeorig , locality, localitynote , occurencenote ,  "
                + "date1orig , date2orig ,  collectors, schedanote HAVING  count(*) > 1";
        Connection conn = db.getConn();
        try {
            Statement stm = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ResultSet rs = stm.executeQuery(query);
            return rs;
        } catch (SQLException e) {
            String message = "Nezdařilo se získání duplicitních dat z tabulky input";
            errlog.logErr(ExceptionUtils.getStackTrace(e), message);
            String[] rootCause = ExceptionUtils.getRootCauseStackTrace(e);
            msg.showErr(rootCause[0] + rootCause[1], message);
        }
        return null;
    }

    /**
     * count(*) always yields exactly one row; try-with-resources closes the connection after it is
     * read.
     */
    public int getCountData() throws SQLException {
        try (Connection conn = db.getConn()) {
            ResultSet rs = conn.createStatement().executeQuery("SELECT count(*) FROM input");
            rs.first();
            return rs.getInt(1);
        }
    }

    /**
     * For each duplicate group, deleteRow removes all but one of its rows, each call on its own
     * connection.
     */
    public void deleteDuplicity() {
        ResultSet rs = this.getDuplicity();
        try {
            while (rs.next()) {
                deleteRow(rs.getString("taxon"), rs.getString("latitudeorig"), rs.getString("longitudeorig"), rs.getString("locality"), rs.getString("localitynote"), rs.getString("occurencenote"), rs.getString("date1orig"), rs.getString("date2orig"), rs.getString("collectors"), rs.getString("schedanote"));
            }
        } catch (SQLException e) {
            String message = "Chyba při mazání duplicit";
            errlog.logErr(ExceptionUtils.getStackTrace(e), message);
            String[] rootCause = ExceptionUtils.getRootCauseStackTrace(e);
            msg.showErr(rootCause[0] + rootCause[1], message);
        }
    }

    /**
     * The same null-aware comparison as getValue(String), here without the leading space; pairs
     * with bindValue in the same order.
     */
    private String getWhereparam(String where) {
        if (where == null) {
            where = "IS NULL";
        } else {
            where = "= ?";
        }
        return where;
    }

    /**
     * Finds every row matching one duplicate group's ten values and deletes all of them except
     * one.
     */
    private void deleteRow(String taxon, String latitudeorig, String longitudeorig, String locality, String localitynote, String occurencenote, String date1orig, String date2orig, String collectors, String schedanote) {
        Connection conn = db.getConn();
        List aList = new ArrayList();
        try (conn) {
            // Created ahead of time for the DELETE statements that follow.
            Statement stm = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            PreparedStatement pst = conn.prepareStatement("SELECT id_input FROM input WHERE taxon "
                    + getWhereparam(taxon) + " AND latitudeorig " + getWhereparam(latitudeorig) + " AND  longitudeorig " + getWhereparam(longitudeorig)
                    + " AND locality " + getWhereparam(locality) + " AND localitynote " + getWhereparam(localitynote) + " AND occurencenote "
                    + getWhereparam(occurencenote) + " AND  date1orig " + getWhereparam(date1orig) + " AND date2orig " + getWhereparam(date2orig)
                    + " AND  collectors " + getWhereparam(collectors) + " AND schedanote " + getWhereparam(schedanote), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            int p = 1;
            p = bindValue(pst, p, taxon);
            p = bindValue(pst, p, latitudeorig);
            p = bindValue(pst, p, longitudeorig);
            p = bindValue(pst, p, locality);
            p = bindValue(pst, p, localitynote);
            p = bindValue(pst, p, occurencenote);
            p = bindValue(pst, p, date1orig);
            p = bindValue(pst, p, date2orig);
            p = bindValue(pst, p, collectors);
            bindValue(pst, p, schedanote);
            ResultSet rs = pst.executeQuery();
            // last() and getRow() give the match count; with zero or one match the loop below
            // collects nothing. Example: three matches make the loop collect the first two ids and
            // keep the third.
            rs.last();
            int size = rs.getRow();
            rs.beforeFirst();
            // the last matching row is kept, all others are deleted
            for (int i = 1; i < size; i++) {
                rs.next();
                aList.add(rs.getInt("id_input"));
            }
            rs.close();
            // Every id is collected and the cursor is closed before any delete runs, so deleting
            // never disturbs the iteration; the ids are integers read from the table.
            for (int i = 0; i < aList.size(); i++) {
                stm.execute("DELETE FROM input WHERE id_input = " + aList.get(i));
            }
        } catch (SQLException e) {
            String message = "Chyba při mazání duplicit";
            errlog.logErr(ExceptionUtils.getStackTrace(e), message);
            String[] rootCause = ExceptionUtils.getRootCauseStackTrace(e);
            msg.showErr(rootCause[0] + rootCause[1], message);
        }
    }

    /**
     * Resets localityid on every row, so setLocalityIdOcc can assign the ids again from scratch.
     */
    public void deleteLocalityId() {
        Connection conn = db.getConn();
        String query = "UPDATE input SET localityid = null";
        try (conn) {
            conn.createStatement().execute(query);
        } catch (SQLException e) {
            String message = "Nezdařilo se smazat kódy lokalit";
            errlog.logErr(ExceptionUtils.getStackTrace(e), message);
            String[] rootCause = ExceptionUtils.getRootCauseStackTrace(e);
            msg.showErr(rootCause[0] + rootCause[1], message);
        }
    }

    /**
     * Returns the coordinates of the first row with this named place as latitude at index 0 and
     * longitude at index 1, which is the reverse of the SELECT order. A NULL coordinate reads as
     * 0.0. With no matching row, first() returns false and getDouble then fails, so the error is
     * reported and an array of two nulls is returned.
     */
    public Double[] getCoordslocalityByPlace(String namedPlace) {
        Connection conn = db.getConn();
        Double[] place = null;
        try (conn) {
            PreparedStatement stm = conn.prepareStatement("SELECT longitude, latitude FROM input WHERE namedplace = ? limit 1");
            stm.setString(1, namedPlace);
            stm.execute();
            ResultSet rs = stm.executeQuery();
            rs.first();
            place = new Double[2];
            place[0] = rs.getDouble("latitude");
            place[1] = rs.getDouble("longitude");

        } catch (SQLException e) {
            e.printStackTrace();
            String message = "Nezdařilo se načtení souřadnic";
            errlog.logErr(ExceptionUtils.getStackTrace(e), message);
            String[] rootCause = ExceptionUtils.getRootCauseStackTrace(e);
            msg.showErr(rootCause[0] + rootCause[1], message);
        }
        return place;

    }

}
