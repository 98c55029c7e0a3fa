/*
 * Shows pages in an FXML-injected WebView, either from the application server or from
 * OpenStreetMap. initialize takes the server base path from a Spring "utils" bean and the
 * credentials from LoginSingleton, so it must run before any load call.
 */
package org.renralor.vratickaimport3;

import com.google.inject.Singleton;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.renralor.utils.LoginSingleton;
import org.renralor.utils.Utils;
import org.springframework.context.support.ClassPathXmlApplicationContext;

@Singleton
public class WWWBrowserController implements Initializable{
    @FXML
    private WebView www_content;
    
    private LoginSingleton ls;
    private Utils u;

     
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(new String[] {"config/Beans.xml"});
        ls = LoginSingleton.getInstance();
        u = (Utils) context.getBean("utils");   
        // Only the Utils reference is kept once the context closes.
        context.close();
    }
    
    public void load(String url) {
        WebEngine e = www_content.getEngine();
        try {
            // The url is appended straight after the server path and must carry no query string of
            // its own, since "?" follows it.
            e.load(u.getServerPath() +  url + "?password=" + URLEncoder.encode(ls.getPassword(), "UTF-8") + "&login=" + URLEncoder.encode(ls.getName(), "UTF-8")+ "&source=remote");
        } catch (UnsupportedEncodingException ex) {
            // On failure the page is not loaded; UTF-8 is always supported, so this branch is not
            // expected to run.
            Logger.getLogger(WWWBrowserController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public void loadNamedPlace(String url, Double lat, Double lon) {
        WebEngine e = www_content.getEngine();
        try {
            // lat and lon go in unencoded; a null becomes the text "null".
            e.load(u.getServerPath() +  url + "?password=" + URLEncoder.encode(ls.getPassword(), "UTF-8") + "&login=" + URLEncoder.encode(ls.getName(), "UTF-8") + "&lat=" + lat + "&long=" + lon + "&source=remote");
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(WWWBrowserController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Takes longitude first, the reverse of loadNamedPlace.
     */
    public void loadMap(Double lon, Double lat) {
        WebEngine e = www_content.getEngine();
        // With lon 14.42 and lat 50.08 this gives ?mlat=50.08&mlon=14.42#map=14/50.08/14.42, zoom
        // 14 centred on the marker.
        String url = "https://www.openstreetmap.org/" + "?mlat=" + lat.toString() +"&mlon=" + lon.toString() + "#map=14/" + lat.toString() + "/" + lon.toString();
         
        e.setJavaScriptEnabled(true);
        e.load(url);
        
    }
    
}
