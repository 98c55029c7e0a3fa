/*
 * Shares one theme URL string through a lazily created single instance; it stays null until
 * setUrlTheme is called.
 */
package org.renralor.utils;

public class SettingSingleton 
{
    private static SettingSingleton instance;
    private String theme;
    
    
    private SettingSingleton(){}
 
    public static SettingSingleton getInstance() 
    {
        // The first call creates the instance; later calls return it.
        if(instance == null) 
        {
            instance = new SettingSingleton();
        }
        return instance;
    }
    
    public void setUrlTheme(String url)
    {
        this.theme = url;
    }
    
    public String getUrlTheme()
    {
        return this.theme;
    }
}
