/*
 * Controller for the splash view. Its constructor and initialize do nothing.
 */
package org.renralor.vratickaimport3;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;

public class SplashController implements Initializable {


	public SplashController() {
	}

	@Override
	public void initialize(URL url, ResourceBundle bundle) {
	}
}
