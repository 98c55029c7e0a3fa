/*
 * Declares what a mapping-table model offers: creating its table, importing, reading and saving
 * mappings, and receiving table data together with a RestModel.
 */
package org.renralor.model;

import java.sql.ResultSet;

import javafx.collections.ObservableList;

public interface IMapTable {

    public void createTable();
    public void save(String[] mapList);
    public ResultSet getData();
    public void importData();
    public void setParams(ObservableList<ObservableList> data,RestModel rm);
    
}
