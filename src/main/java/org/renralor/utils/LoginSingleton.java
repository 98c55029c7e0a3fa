/*
 * Keeps one name and password for the whole process in a single object that getInstance creates on
 * first use. Every caller shares that object, so a value set once, as TestSupport.start does, is
 * seen by all later readers until it is replaced.
 */
package org.renralor.utils;

public class LoginSingleton 
{
    private static LoginSingleton instance;
    private String name;
    private String password;
    
    
    /**
     * Private, so getInstance is the only way to reach the object.
     */
    private LoginSingleton(){}
 
    public static LoginSingleton getInstance() 
    {
        if(instance == null) 
        {
            instance = new LoginSingleton();
        }
        return instance;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    public String getName()
    {
        return this.name;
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
