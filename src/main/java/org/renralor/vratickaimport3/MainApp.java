/*
 * Starts the application: it loads Spring beans from config/Beans.xml, prepares the utilities,
 * copies saved proxy settings into the proxy singleton, and then fetches the theme name. A theme
 * means the server answered, so the login window opens with that theme. Without one, the proxy
 * settings form opens with a warning so the user can fix the connection. Closing the primary
 * window ends the whole JVM.
 */
package org.renralor.vratickaimport3;

import java.io.IOException;
import java.util.HashMap;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.renralor.model.ProxyModel;
import org.renralor.model.RestModel;
import org.renralor.utils.ErrorLog;
import org.renralor.utils.Messages;
import org.renralor.utils.ProxySingleton;
import org.renralor.utils.SettingSingleton;
import org.renralor.utils.Utils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class MainApp extends Application {
    
    private ErrorLog errlog;
    /**
     * Kept as a field for setProxy, which reads the proxy model bean from it.
     */
    ApplicationContext context ;
    private Messages msg;
    
    @Override
    public void start(Stage stage) throws Exception {
        this.context = new ClassPathXmlApplicationContext("config/Beans.xml"); 
        this.errlog  = (ErrorLog)context.getBean("errorLog");
        this.msg = (Messages)context.getBean("messages");
        Utils utils= (Utils)context.getBean("utils");
        // setUp runs before getServerPath is read, and the proxy is set before the theme request,
        // so the proxy singleton is already filled when the theme is fetched.
        utils.setUp();
        setProxy();
        RestModel rm= (RestModel)context.getBean("restModel");
        String theme=rm.getTheme();
        String url=utils.getServerPath() + "css/"+theme+".css";
        SettingSingleton setting=SettingSingleton.getInstance();
        // The full theme URL is shared through the settings singleton.
        setting.setUrlTheme(url);
        stage.getIcons().add(new Image("/images/favicon.png"));       
        stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                // System.exit also stops any non-JavaFX threads still running.
                Platform.exit();
                System.exit(0);
            }
        });   
        if(theme!=null){
            showLogin(stage,url);    
        }else{
            showProxyConfig(stage);
            msg.showWarn("Nelze s připojit k serveru "+utils.getServerPath()+". Zkuste nastavit proxy server",
                "Chyba připojení");
        }
    }
    
    /**
     * Host, user and password each become null when missing or empty, and port becomes -1. A
     * non-numeric port makes parseInt throw out of start.
     */
    private void setProxy(){
        ProxyModel pm= (ProxyModel)context.getBean("proxyModel");
        HashMap<String,String> config =pm.getConfig();
        ProxySingleton proxy=ProxySingleton.getInstance();
        if(config.get("host")!=null){
            if(config.get("host").length() >0){
                proxy.setHost(config.get("host"));
            }else{
                proxy.setHost(null);
            }
        }else{
            proxy.setHost(null);
        }
        if(config.get("port")!=null){
            if(config.get("port").length() >0){
                proxy.setPort(Integer.parseInt(config.get("port")));
            }else{
                proxy.setPort(-1);
            }
        }else{
            proxy.setPort(-1);
        }
        
        if(config.get("user")!=null){
            if(config.get("user").length() >0){
                proxy.setUser(config.get("user"));
            }else{
                proxy.setUser(null);
            }
        }else{
            proxy.setUser(null);
        }
        if(config.get("password")!=null){
            if(config.get("password").length() >0){
                proxy.setPassword(config.get("password"));
            }else{
                proxy.setPassword(null);
            }
        }else{
            proxy.setPassword(null);
        }
    }
    
    private void showLogin(Stage primaryStage,String url){
        try {
            // Loaded with a plain FXMLLoader, so JavaFX creates LoginController rather than Guice.
            Parent root = FXMLLoader.load(getClass().getResource("/fxml/Login.fxml"));
            Scene prevScene = new Scene(root);
            prevScene.getStylesheets().add("/styles/Styles.css");
            prevScene.getStylesheets().add(url);
            primaryStage.setTitle("Vratička import");
            primaryStage.setScene(prevScene);
            primaryStage.show();   
        } catch (IOException ex) {
            errlog.logErr(ExceptionUtils.getStackTrace(ex),"Main.showLogin");  
        }
    }
    
    private void showProxyConfig(Stage primaryStage){
        try {
            Parent root = FXMLLoader.load(getClass().getResource("/fxml/Proxysetting.fxml"));
            Scene prevScene = new Scene(root);
            // Only the bundled stylesheet is added, because this path runs when no theme was
            // received.
            prevScene.getStylesheets().add("/styles/Styles.css");
            primaryStage.setTitle("Vratička import");
            primaryStage.setScene(prevScene);
            primaryStage.show();   
        } catch (IOException ex) {
            errlog.logErr(ExceptionUtils.getStackTrace(ex),"Main.showProxyConfig");  
        }
    }
    
    public static void main(String[] args) {
        launch(args);
    }
}
