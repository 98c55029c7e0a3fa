/*
 * Reads and writes HTTP proxy settings (host, port, optional user and password) as an XML
 * properties file named config.xml in the directory returned by the injected FileDir. All four
 * setters should be called before getConfig or setConfig, because both dereference filedir, crypto
 * and errlog, and setConfig also uses msg on a write error. setConfig writes the keys Host, Port,
 * User and Password, storing an empty string for a missing user or password and encrypting a
 * non-empty password through Crypto. getConfig reads the same keys back, turns an empty user or
 * password into null and decrypts the stored password.
 */
package org.renralor.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.renralor.utils.Crypto;
import org.renralor.utils.ErrorLog;
import org.renralor.utils.FileDir;
import org.renralor.utils.Messages;

/*******************************************************************************
*
* ProxyModel.java
* ---------------
* Get and set HTTP proxy server configration
*
********************************************************************************/
public class ProxyModel {

    /**
     * Supplies the application directory that holds config.xml for both reading and writing.
     */
    private FileDir filedir;
    private ErrorLog errlog;
    private Messages msg;
    /**
     * Encrypts the password in setConfig and decrypts it in getConfig, so config.xml holds only
     * the encrypted form.
     */
    private Crypto crypto;

    public void setFileDir(FileDir filedir) {
        this.filedir = filedir;
    }
    public void setErrorLog(ErrorLog errlog) {
        this.errlog = errlog;
    }
    public void setMessages(Messages msg) {
        this.msg = msg;
    }
    public void setCrypto(Crypto crypto) {
        this.crypto = crypto;
    }

    /*******************************************************************************
    * getConfig
    * ---------
    * Get HTTP proxy server configuration settings, if they are available, from xml config file
    ********************************************************************************/
    public HashMap<String,String> getConfig() {
        // Stays empty when config.xml is absent or fails to load before any key is read, so
        // callers must expect get("host") and the other keys to return null.
        HashMap<String,String> config = new HashMap<>();
        String configFile;
        Properties prop = new Properties();
        // Get HTTP proxy configuration
        configFile = filedir.getAppDirPath() + "/config.xml";
        // isFile is false both for a missing path and for a directory of that name; either way
        // reading is skipped and the empty map is returned.
        if (fileExists(configFile)) {
            try {
                File initialFile = new File(configFile);
                // loadFromXML expects the properties XML format that storeToXML produces in
                // setConfig, so the two methods must keep the same key names.
                prop.loadFromXML(new FileInputStream(initialFile));
                
                // host
                config.put("host", prop.getProperty("Host"));
                
                // port
                config.put("port", prop.getProperty("Port"));
                        
                // user
                if (prop.getProperty("User").length() > 0) {
                    // An empty User means no proxy login: setConfig(..., null, ...) stores User as
                    // "" and this branch turns it back into user = null.
                    config.put("user", prop.getProperty("User"));
                } else {
                    config.put("user", null);
                }
                // password
                if (prop.getProperty("Password").length() > 0) {
                    // The stored value is the Crypto ciphertext; decrypting it here restores the
                    // password that was passed to setConfig.
                    config.put("password", crypto.decrypt(prop.getProperty("Password")));
                } else {
                    config.put("password", null);
                }
                
            } catch (FileNotFoundException e) {
                // Read errors are only logged; the caller still receives whatever the map held
                // when the exception occurred.
                errlog.logErr(ExceptionUtils.getStackTrace(e),"ProxyModel.getConfig");
            } catch (IOException e) {
                errlog.logErr(ExceptionUtils.getStackTrace(e),"ProxyModel.getConfig");
            }
        }
        return config;
    }

    /*******************************************************************************
    * setConfig
    * ---------
    * Set HTTP proxy server configuration
    * @param String host 
    * @param String port 
    * @param String user
    * @param String password 
    ********************************************************************************/
    public void setConfig(String host, String port, String user, String password) {

        // Builds a fresh Properties object, so the file written below contains only these four
        // keys.
        String configFile;
        Properties prop = new Properties();
        
        // host
        prop.setProperty("Host", setEmpty(host));
        
        // port
        prop.setProperty("Port", port);
        
        // user
        if (user != null) {
            prop.setProperty("User", user);
        } else {
            prop.setProperty("User", "");
        }
        
        // password
        if (password != null) {
            // Only a non-empty password is encrypted; null and "" are both stored as "", which
            // getConfig reads back as null.
            if (password.length() > 0) {
                prop.setProperty("Password", crypto.encrypt(password));
            } else {
                prop.setProperty("Password", "");
            }
        } else {
            prop.setProperty("Password", "");
        }

        // HTTP proxy config file
        configFile = filedir.getAppDirPath() + "/config.xml";

        File initialFile = new File(configFile);

        // FileOutputStream replaces any existing config.xml completely; try-with-resources closes
        // the stream even when storeToXML fails.
        try (OutputStream output = new FileOutputStream(initialFile)) {
            prop.storeToXML(output, "Configuration file of VratickaImport");
        } catch (IOException e) {
            String module = "ProxyModel.setConfig";
            errlog.logErr(ExceptionUtils.getStackTrace(e),module);
            // The full trace goes to the error log, while the user dialog shows only the first two
            // root-cause trace lines joined together.
            String[] err = ExceptionUtils.getRootCauseStackTrace(e);
            msg.showErr(err[0] + err[1],module);
        }
    }

    /*******************************************************************************
    * fileExists
    * ----------
    * Check whether the file exists
    * @param String filenamedb - filepath with file name
    ********************************************************************************/
    private boolean fileExists(String filenamedb) {
        // Used by getConfig to decide whether there is any saved configuration to load.
        File file = new File(filenamedb);
        return file.isFile();
    }

    /*******************************************************************************
    * setEmpty
    * --------
    * Set string to empty in case of null
    * @param String s
    ********************************************************************************/
    private String setEmpty(String s) {
        // Guarantees a non-null value for Properties.setProperty, which does not accept null
        // values.
        if (s == null) {
            s = "";
        }
        return s;
    }
}
