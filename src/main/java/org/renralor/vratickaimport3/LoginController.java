/*
 * Drives the login window. Pressing Enter in the fields or on the login button signs in against
 * the remote service, and the proxy button swaps this window for the proxy settings form.
 * initialize() pulls the REST model, utilities, message dialogs and error log from Spring before
 * any handler can run. A successful login stores the credentials in the login singleton, which the
 * import service later reads, and opens the main window with controllers created through Guice.
 */
package org.renralor.vratickaimport3;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.renralor.model.LoginItem;
import org.renralor.model.RestModel;
import org.renralor.utils.DepInjectionModule;
import org.renralor.utils.ErrorLog;
import org.renralor.utils.FXMLControllersLoader;
import org.renralor.utils.LoginSingleton;
import org.renralor.utils.Messages;
import org.renralor.utils.Utils;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * FXML Controller class
 */
public class LoginController implements Initializable {
    @FXML
    private TextField name;
    @FXML
    private PasswordField password;
    @FXML
    private Button  login,proxysettings;
    
    private RestModel rm;
    private Utils utils;
    private Messages msg;
    private ErrorLog errlog;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        // Each controller instance builds its own Spring context from config/Beans.xml and closes
        // it once the beans are taken. utils.setUp() runs before any server path is read.
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(new String [ ] { "config/Beans.xml" });
        rm= (RestModel)context.getBean("restModel");
        utils= (Utils)context.getBean("utils");
        errlog  = (ErrorLog)context.getBean("errorLog");
        utils.setUp();
        msg = (Messages)context.getBean("messages");
        context.close();
        // Enter on either text field or on the focused login button triggers the same login as the
        // button; Enter on the proxy button opens the proxy form.
        name.setOnKeyReleased((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER){
                handleLogin();
            }
        });
        password.setOnKeyReleased((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER){
                handleLogin();
            }
        });
        login.setOnKeyReleased((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER){
                handleLogin();
            }
        });
        proxysettings.setOnKeyReleased((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER){
                handleProxy();
            }
        });
        Tooltip tp = new Tooltip();
        tp.setText("Přihlásit");
        login.setTooltip(tp);
        Tooltip tproxy = new Tooltip();
        tproxy.setText("Nastavit proxy server");
        proxysettings.setTooltip(tproxy);
        // Deferred so the focus request runs after the scene is shown, which puts the cursor in
        // the name field.
        Platform.runLater(() -> {name.requestFocus();});
    } 

    /**
     * Sends the typed name and password. A false status shows a warning titled "false" with the
     * server's message and keeps this window open.
     */
    @FXML
    public void handleLogin(){
        try {
            LoginItem reti=rm.login(name.getText(),password.getText());
            if(reti.getStatus()){
                // Each login builds a fresh Guice injector so the controllers in Scene.fxml get
                // their dependencies injected.
                Injector injector = Guice.createInjector(new DepInjectionModule());
                FXMLControllersLoader f = new FXMLControllersLoader(getClass().getResource("/fxml/Scene.fxml"),
                        null,new JavaFXBuilderFactory(),injector);
                Parent root = f.load();
                Scene prevScene = new Scene(root);
                Stage stage = new Stage();
                    
                String urlcss= rm.getTheme();
                // The server theme is added after the bundled stylesheet, so the theme's rules
                // take precedence where both set the same property.
                String url=utils.getServerPath() + "css/"+urlcss+".css";
                prevScene.getStylesheets().add("/styles/Styles.css");
                prevScene.getStylesheets().add(url);    
                stage.setTitle("Vratička import");
                stage.getIcons().add(new Image("/images/favicon.png"));
                stage.setScene(prevScene);
                // The credentials are kept in the shared singleton, where the import service reads
                // them for each save.
                LoginSingleton lg=LoginSingleton.getInstance();
                lg.setName(name.getText());
                lg.setPassword(password.getText());
                // The login window closes only once the main window is built, so a failure
                // leaves it open for another try.
                ((Stage)login.getScene().getWindow()).close();
                stage.show();
            }else{
                msg.showWarn(String.valueOf(reti.getStatus()),reti.getMessage());
            }        
        } catch (Exception ex) {
            msg.showErr("Chyba získání url",ExceptionUtils.getStackTrace(ex));
            ex.printStackTrace();
        }
    }
    
    @FXML
    public void handleProxy() {
        try {
            Injector injector = Guice.createInjector(new DepInjectionModule());
            FXMLControllersLoader f = new FXMLControllersLoader(getClass().getResource("/fxml/Proxysetting.fxml"),
                    null,new JavaFXBuilderFactory(),injector);
            // The login window closes as soon as the proxy form loads, before the theme is
            // fetched.
            Parent root = f.load();
            ((Stage)login.getScene().getWindow()).close();
            Scene prevScene = new Scene(root);
            Stage stage = new Stage();
            
            String urlcss= rm.getTheme();
            String url=utils.getServerPath() + "css/"+urlcss+".css";
            prevScene.getStylesheets().add("/styles/Styles.css");
            prevScene.getStylesheets().add(url);

            stage.setTitle("Vratička import");
            stage.setScene(prevScene);
            stage.show();
        } catch (IOException ex) {
            String err="Chyba programu";
            errlog.logErr(ExceptionUtils.getStackTrace(ex),err);
            String []strex=ExceptionUtils.getRootCauseStackTrace(ex);
            msg.showErr(strex[0]+strex[1],err);
        }    
    }
    
}
