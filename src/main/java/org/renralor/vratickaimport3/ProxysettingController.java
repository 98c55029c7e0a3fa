/*
 * Edits the proxy settings (host, port, user, password) held in a shared ProxySingleton.
 * initialize fills the fields from the singleton. Test copies the fields into the singleton and
 * treats a non-null theme from the REST model as a working connection. Save validates the
 * combination of fields, copies them into the singleton, saves them through ProxyModel, closes
 * this window and opens the login window with the server's theme stylesheet. Both actions write to
 * the singleton before the server is contacted.
 */
package org.renralor.vratickaimport3;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.stage.Stage;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.renralor.model.ProxyModel;
import org.renralor.model.RestModel;
import org.renralor.utils.DepInjectionModule;
import org.renralor.utils.ErrorLog;
import org.renralor.utils.FXMLControllersLoader;
import org.renralor.utils.LoginSingleton;
import org.renralor.utils.Messages;
import org.renralor.utils.ProxySingleton;
import org.renralor.utils.Utils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ProxysettingController implements Initializable {

	@FXML
	private TextField host ;
	@FXML
	private TextField port ;
	@FXML
	private TextField user ;
	@FXML
	private PasswordField password ;
	@FXML
	private Button savesettings ;
	@FXML
	private Button testnet ;

	private RestModel rm ;

	private Utils utils ;
	
	private Messages msg ;
	
	private ErrorLog errlog ;
	
	/**
	 * Process-wide holder of the proxy values. initialize reads it, and both test and save
	 * overwrite it.
	 */
	private ProxySingleton ps ;
	
	/**
	 * Saves the settings. It receives the field texts as typed, not the normalized singleton
	 * values.
	 */
	private ProxyModel pm ;
	
	@Override
	public void initialize(URL url, ResourceBundle bundle) {
		ApplicationContext context = new ClassPathXmlApplicationContext(new String[] {"config/Beans.xml"}) ;
		this.rm = (RestModel) context.getBean("restModel") ;
		this.utils = (Utils) context.getBean("utils") ;
		this.errlog = (ErrorLog) context.getBean("errorLog") ;
		this.msg = (Messages) context.getBean("messages") ;
		this.ps = ProxySingleton.getInstance() ;
		this.pm = (ProxyModel) context.getBean("proxyModel") ;
		
		Tooltip t = new Tooltip() ;
		t.setText("Uložit konfiguraci") ;
		this.savesettings.setTooltip(t) ;
		
		t = new Tooltip() ;
		t.setText("Test spojení") ;
		this.testnet.setTooltip(t) ;
		
		this.host.setText(this.ps.getHost()) ;
		// Only a positive port is displayed, so the -1 that setProxySingleton stores for an empty
		// port shows as an empty field.
		if (this.ps.getPort() > 0) this.port.setText(String.valueOf(this.ps.getPort())) ;
		else this.port.setText("") ;
		// User and password are filled only when non-empty, so the fields keep their FXML defaults
		// otherwise.
		if (this.ps.getUser() != null && this.ps.getUser().length() > 0) {
			this.user.setText(this.ps.getUser()) ;
		}
		if (this.ps.getPassword() != null && this.ps.getPassword().length() > 0) {
			this.password.setText(this.ps.getPassword()) ;
		}
	}

	@FXML
	public void handleTest() {
		try {
			// The singleton is updated before the request. A non-integer port shows a warning and
			// ends the test without contacting the server.
			if (!this.setProxySingleton()) {
				return ;
			}
			// A null theme is reported as a connection failure. An IOException is logged in full
			// and shown as the first two root-cause trace entries.
			if (this.rm.getTheme() != null) {
				this.msg.showInfo("Test spojení","Test spojení proběhl v pořádku") ;
			}else {
				this.msg.showWarn("Test spojení","Nelze se spojit se serverem") ;
			}
		} catch (IOException ex) {
			String title = "IOException, ProxysettingsController.handleTest" ;
			this.errlog.logErr(ExceptionUtils.getStackTrace(ex), title) ;
			String[] msgs = ExceptionUtils.getRootCauseStackTrace(ex) ;
			this.msg.showErr(msgs[0] + msgs[1], title) ;
		}
	}

	@FXML
	public void handleSave() {
		// The checks run in order and the first failure warns and returns. For example, port "80a"
		// stops here, before any user, password or host check.
		if (this.port.getText().length() > 0 && !utils.isInteger(this.port.getText())) {
			this.msg.showWarn("", "Zadaný port není celé číslo");
			return  ;
		}
		if (this.user.getText() != null && this.password.getText() == null) {
			this.msg.showWarn("Prázdné heslo", "Zadejte heslo");
			return ;
		}
		if (this.user.getText() == null && this.password.getText() != null) {
			this.msg.showWarn("","Zadejte jméno");
			return ;
		}
		// The two empty branches let a save pass when both credentials are null or a host is
		// given. Otherwise a non-empty user or password without a host warns. For example, host ""
		// with user "bob" asks for the proxy server.
		if (this.user.getText() == null && this.password.getText() == null) {
		}else if (this.host.getText() != null && this.host.getText().length() > 0) {
		}else if (this.user.getText().length() > 0 || this.password.getText().length() > 0) {
			this.msg.showWarn("","Zadejte proxy server");
			return ;
		}
		// A host with an empty port is rejected, so a saved host always comes with a port.
		if (this.host.getText() != null && this.host.getText().length() > 0
				&& (this.port.getText() == null || this.port.getText().length() == 0)) {
			this.msg.showWarn("","Zadejte port");
			return ;
		}
		if (this.host.getText() == null && this.port.getText() != null && this.port.getText().length() > 0) {
			this.msg.showWarn("","Zadejte proxy server");
			return ;
		}
		// The result is not checked because a non-empty, non-integer port has already returned
		// above, and that is the only case in which setProxySingleton returns false.
		this.setProxySingleton() ;
		this.pm.setConfig(host.getText(), port.getText(), user.getText(), password.getText());
		// The settings window is closed before the login window is opened.
		Stage stage = (Stage) this.savesettings.getScene().getWindow() ;
		stage.close() ;

		this.showLogin() ;
	}

	/**
	 * Copies the fields into ProxySingleton. Null or empty text becomes null, and an empty port
	 * becomes -1. A non-integer port shows a warning and returns false early, leaving user and
	 * password at their previous values.
	 */
	private boolean setProxySingleton() {
		if (this.host.getText() != null) {
			if (this.host.getText().length() > 0) this.ps.setHost(this.host.getText()) ;
			else this.ps.setHost(null) ;
		}else {
			this.ps.setHost(null) ;
		}
		if (this.port.getText() != null) {
			if (this.port.getText().length() > 0) {
				if (this.utils.isInteger(this.port.getText())) this.ps.setPort(Integer.parseInt(this.port.getText())) ;
				else {
					this.msg.showWarn("Chybný formát čísla", "Číslo portu není celé číslo") ;
					return false ;
				}
			}else this.ps.setPort(-1) ;
		}else {
			this.ps.setPort(-1) ;
		}
		if (this.user.getText() != null) {
			if (this.user.getText().length() > 0) this.ps.setUser(this.user.getText()) ;
			else this.ps.setUser(null) ;
		}else {
			this.ps.setUser(null) ;
		}
		if (this.password.getText() != null) {
			if (this.password.getText() != null) {
				if (this.password.getText().length() > 0) this.ps.setPassword(this.password.getText()) ;
				else this.ps.setPassword(null) ;
			}else {
				this.ps.setPassword(null) ;
			}
		}else {
			this.ps.setPassword(null) ;
		}
		return true ;
	}
	
	private void showLogin() {
		try {
			// Each call builds a new Guice injector and passes it to the loader together with the
			// JavaFX builder factory.
			Injector injector = Guice.createInjector(new DepInjectionModule()) ;
			FXMLControllersLoader loader = new FXMLControllersLoader(getClass().getResource("/fxml/Login.fxml"), null, new JavaFXBuilderFactory(), injector)  ;
			Parent root = loader.load() ;
			Scene scene = new Scene(root) ;
			Stage stage = new Stage() ;
			String theme = this.rm.getTheme() ;
			// The theme name comes from the server through the proxy just saved. For example,
			// theme "dark" gives the server path followed by "css/dark.css". It is added after the
			// base stylesheet.
			String themes = this.utils.getServerPath() + "css/" + theme + ".css" ;
			scene.getStylesheets().add("/styles/Styles.css");
			scene.getStylesheets().add(themes);
			stage.setTitle("Vratička import") ;
			stage.setScene(scene) ;
			LoginSingleton.getInstance() ;
			stage.show() ;
		}catch(IOException ex) {
			String title = "IOException, ProxysettingsController.showLogin" ;
			this.errlog.logErr(ExceptionUtils.getStackTrace(ex), title) ;
			String[] msgs = ExceptionUtils.getRootCauseStackTrace(ex) ;
			this.msg.showErr(msgs[0] + msgs[1], title) ;
		}
	}
}
