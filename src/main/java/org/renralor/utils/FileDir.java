package org.renralor.utils;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;

public class FileDir 
{
    String strpath = System.getProperty("user.home")+File.separator+".vratickaimport"; 
    
    /** 
     *
     * Metoda ověří zda existuje adresář app v adresáři uživatele
     * 
     * @return boolean ano nebo ne
     * 
     * 
     */
    public boolean isAppDir()
    {
        boolean isdir = false;
        
        if(Files.exists(FileSystems.getDefault().getPath(strpath), new LinkOption[]{LinkOption.NOFOLLOW_LINKS}))
        {
            isdir = true;
        }
        
        return isdir;
    }
    
    /**
     *
     * Založí adresář v adresáři uživatele 
     * 
     * @return boolean ano nebo ne
     * 
     * 
     */
    public boolean createAppDir()
    {
        File dir = new File(strpath);
        return dir.mkdirs();
    }
    
    
    /**
     *
     * Vrátí adresu k adresáři v adresáři uživatele
     * 
     * @return String adresa adresáře
     * 
     * 
     */
    public String getAppDirPath()
    {
        return strpath;
    }
    
}
