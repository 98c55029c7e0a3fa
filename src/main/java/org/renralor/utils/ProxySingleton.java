/*
 * Keeps one set of proxy settings for the whole process: host, port, user and password.
 * getInstance creates the object on first use, and plain setters replace each value.
 * ModelRulesTest sets the host and port to route requests through a proxy, and TestSupport.noProxy
 * writes back the starting values.
 */
package org.renralor.utils;

public class ProxySingleton 
{
    private static ProxySingleton instance;
    private String host;
    /**
     * Starts at -1 while the other fields start as null, the same state TestSupport.noProxy
     * restores.
     */
    private int port = -1;
    private String user;
    private String password;
    
    
    private ProxySingleton(){}
 
    /**
     * Creates the object only when no instance exists yet; every later call returns that same
     * object.
     */
    public static ProxySingleton getInstance() 
    {
        if(instance == null) 
        {
            instance = new ProxySingleton();
        }
        return instance;
    }
    
    public void setHost(String host)
    {
        this.host = host;
    }
    
    public String getHost()
    {
        return this.host;
    }
    
    public void setPort(int port)
    {
        this.port = port;
    }
    
    public int getPort()
    {
        return this.port;
    }
    
    public void setUser(String user)
    {
        this.user = user;
    }
    
    public String getUser()
    {
        return this.user;
    }
    
    public void setPassword(String password)
    {
        this.password = password;
    }
    
    public String getPassword()
    {
        return this.password;
    }
}
