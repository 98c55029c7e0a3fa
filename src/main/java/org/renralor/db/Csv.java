/*
 * Reads a delimited text file into arrays of string rows. setUp must be called before any read. It
 * stores the path and the header flag, and turns the separator and charset names shown to the user
 * into the characters and the Java charset name that getReader passes to opencsv. readData and
 * readDataSample each read the file twice: once to count records, then again to fill an array of
 * exactly that size. getColumns yields header names or generated ones. Failures go to the ErrorLog
 * and are shown through Messages, so both setters must run first, and callers get a placeholder
 * array instead of an exception.
 */
package org.renralor.db;

import au.com.bytecode.opencsv.CSVReader;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.renralor.utils.ErrorLog;
import org.renralor.utils.Messages;

public class Csv implements Serializable {

    private String locPath;
    private char[] charColSep; // Oddlovac sloupcu
    private char[] charStrSep; // Oddlovac textovych poli
    /**
     * Java charset name produced by getCharset; null when the display name is not one of its four
     * known choices.
     */
    private String locCharset;
    private boolean locHeader; // boolean obsahuje txt soubor hlavickuzaznamu
    private ErrorLog errlog;
    private Messages msg;
/*
   Do tridy Csv z modelu se predavaji text promenne do metody setUp a zde je
   transformovano na znaky, nebo pripadne znakovou sadu
   
   */
    public void setUp(String locPath, String colSepName, String strSepName, String charsetName, boolean locHeader) {

        this.locPath = locPath;
        this.locHeader = locHeader;
        
        // getReader uses only the first character of each separator array, so a multi-character
        // entry such as "; " acts as its first character.
        charColSep = getColumnDelimiter(colSepName);
        charStrSep = strSepName.toCharArray();
        locCharset = getCharset(charsetName);

    }
    
    public void setErrorLog(ErrorLog errlog) {
        this.errlog = errlog;
    } 
    
    public void setMessages(Messages msg) {
        this.msg = msg;
    }

    /**
     * Maps the two named choices "mezera" and "TAB" to a space and a tab; any other value is used
     * as typed, e.g. ";" gives {';'}.
     */
    private char[] getColumnDelimiter(String delimiter) {
        switch (delimiter) {
            case "mezera":
                delimiter = " ";
                break;
            case "TAB":
                delimiter = "\t";
                break;
        }
        return delimiter.toCharArray();
    }

    /**
     * Translates a display name to a charset name accepted by InputStreamReader, e.g. "Windows
     * 1250" gives "cp1250"; any other name returns null.
     */
    private String getCharset(String name) {
        String charset = null;
        switch (name) {
            case "Windows 1250":
                charset = "cp1250";
                break;
            case "ISO 8859-2":
                charset = "ISO8859_2";
                break;
            case "UTF 8":
                charset = "UTF8";
                break;
            case "cp852":
                charset = "cp852";
                break;                
        }
        return charset;
    }

    // funkce pro nacitani cely obsah CSV souboru    
    public Object[][] readData() {
        
        CSVReader reader;

        Object[][] filedata = null, content = null;
        
        try {
            reader = getReader();
                      
            // First pass only counts records so the result array can be allocated exactly; the
            // reader is then closed and a new one opened to start again at the top.
            int pocet = 0;
            String[] ret;
            // Zjisti pocet radku v souboru
            while ((ret = reader.readNext()) != null) {
               pocet++;
            }
            reader.close();

            
            reader = getReader();
            // With a header, getReader skips the first line, so both passes see data rows only: a
            // file with a header and 3 records yields a 3-row array.
            filedata = new Object[pocet][];

            int n = 0;
            while ((ret = reader.readNext()) != null) {
                filedata[n] = ret;
                n++;
            }
            reader.close();
            
            content = filedata;
            
        } catch (Exception e) {
            
            // The error result is a 2x2 array whose cell [0][0] holds the stack trace while the
            // other cells stay null, so callers still receive a non-null array.
            content = new Object[2][2];
            content[0][0] = ExceptionUtils.getStackTrace(e);
            String where = "Cteni CSV souboru, DbTxt.readData";
            errlog.logErr(ExceptionUtils.getStackTrace(e), where);
            String[] msgs = ExceptionUtils.getRootCauseStackTrace(e);
            // The user is shown the first two lines of the root-cause stack trace joined together.
            msg.showErr(msgs[0] + msgs[1], where);
        }

        return content;

    }
    // funkce pro nacitani prvnich padesati radku v CSV souboru
    public Object[][] readDataSample() {
               
        CSVReader reader;

        Object[][] filedata = null, content = null;
        
        try {
            reader = getReader();
                      
            int pocet = 0;
            // Vysetreni poctu radku v souboru - zjisti pocet radku v souboru
            while ((reader.readNext()) != null) {
               pocet++;
            }
            reader.close();

            // Caps the sample at 50 rows: 120 records give n = 50, 12 records give n = 12.
            int n = 50; // Pocet radku ktere se maji nacist
            if (pocet <= 50) {
                n = pocet;
            }
            
            reader = getReader();
            filedata = new Object[n][];
            
            // n is at most the number of records counted in the first pass, so each readNext here
            // returns a row.
            for (int i=0;i<n;i++){
                filedata[i] =  reader.readNext();
            }
            reader.close();
            
            content = filedata;
            
        } catch (Exception e) {
            
            // Unlike readData, the error result here is a 1x1 array holding just the text "Error".
            content = new Object[1][1];
            content[0][0] = "Error";
            String where = "Cteni CSV souboru, Csv.readDataSample";
            errlog.logErr(ExceptionUtils.getStackTrace(e), where);
            String[] msgs = ExceptionUtils.getRootCauseStackTrace(e);
            msg.showErr(msgs[0] + msgs[1], where);
            
        }        

        return content;
    }
    
    /**
     * Builds a reader over the file in the configured charset, using the first column-separator
     * and text-separator characters; the trailing 1 makes opencsv skip one line, the header. On an
     * IOException the error is reported and null is returned.
     */
    private CSVReader getReader() {
        
        CSVReader reader = null;
        
        try {
           if (locHeader) {
               reader = new CSVReader(new InputStreamReader(
                       new FileInputStream(locPath),locCharset),charColSep[0],charStrSep[0], 1);
               
           } else {
               reader = new CSVReader(new InputStreamReader(
                       new FileInputStream(locPath),locCharset),charColSep[0],charStrSep[0]);           
           }

        } catch (IOException e) {
            String where = "Cteni CSV souboru, Csv.getReader";
            errlog.logErr(ExceptionUtils.getStackTrace(e), where);
            String[] msgs = ExceptionUtils.getRootCauseStackTrace(e);
            msg.showErr(msgs[0] + msgs[1], where);            
        }
        
        return reader;
        
    }
    
    public String[] getColumns() { // Funkce zjistuje jmena sloupcu z csv souboru. Pokud je csv soubor prazdny, vrati
                                   // neprazdne pole s hodnotou "No data"
        
        CSVReader reader;

        String[] columns;
        String[] header;
        
        try {
            // This counting pass uses opencsv defaults (comma separator, platform charset) and
            // skips no line, so pocet includes the header; only zero versus non-zero matters
            // below.
            reader = new CSVReader(new FileReader(locPath));
                      
            int pocet = 0;
            String[] ret;
            // Zjisti pocet radku v souboru
            while ((ret = reader.readNext()) != null) {
               pocet++;
            }
            reader.close();
            
            if (pocet > 0) {
            
                // Opened without the skip-lines argument so that the first record, which is the
                // header when there is one, is read.
                reader = new CSVReader(new InputStreamReader(
                        new FileInputStream(locPath),locCharset),charColSep[0],charStrSep[0]);
                header = new String[1];
                
                // Runs exactly once, leaving header as the first record of the file.
                for (int i=0;i<1;i++){
                    header =  reader.readNext();
                }
                reader.close();

                if (locHeader) {

                    columns = header;

                } else {

                    // Without a header, names are generated from the width of the first record: a
                    // 3-field first line gives "Sloupec 1", "Sloupec 2", "Sloupec 3".
                    columns = new String[header.length];

                    for (int j=0; header.length>j;j++) {
                        columns[j] = "Sloupec " + (j+1);
                    }
                }
                
            } else {
                
                columns = new String[1];
                columns[0] = "No data";
        
            }
            
        } catch (IOException e) {
            
            // Uses the same "No data" placeholder as an empty file, so callers get a one-column
            // array either way.
            columns = new String[1];
            columns[0] = "No data";
            String where = "Chyba čtení CSV souboru, Csv.readDataSample";
            errlog.logErr(ExceptionUtils.getStackTrace(e), where);
            String[] msgs = ExceptionUtils.getRootCauseStackTrace(e);
            msg.showErr(msgs[0] + msgs[1], where);
            
        }        
        
        return columns;
        
    }   
    
}
