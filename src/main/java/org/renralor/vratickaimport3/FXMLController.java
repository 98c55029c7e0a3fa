/*
 * Holds no logic of its own. initialize is empty, and FXML injection fills the two
 * nested-controller fields from included documents.
 */
package org.renralor.vratickaimport3;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;

/**
 *
 * FXML Controller class
 *
 */
public class FXMLController implements Initializable {

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }
    
    @FXML
    private ColumnMappingController columnMappingController;
    @FXML
    private InputDataController inputDataController;
}
