/*
 * Shows modal information, error and warning alerts under one window title. Each blocks in
 * showAndWait until the user closes it, so calls must come from the JavaFX application thread.
 */
package org.renralor.utils;

import javafx.scene.control.Alert;

public class Messages 
{
    /**
     * A void method, not a constructor, and it does nothing.
     */
    public void Message(){}
    
    public void showInfo(String header, String text)
    {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Vratička - import dat");
        // Callers pass a short header and the longer text as content.
        alert.setHeaderText(header);
        alert.setContentText(text);
        alert.showAndWait();
    }
    
    public void showErr(String header, String text)
    {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Vratička - import dat");
        alert.setHeaderText(header);
        alert.setContentText(text);
        alert.showAndWait();   
    }
    
    public void showWarn(String header, String text)
    {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Vratička - import dat");
        alert.setHeaderText(header);
        alert.setContentText(text);
        alert.showAndWait();   
    }
}
