package org.renralor.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ErrorLog 
{
    private FileDir filedir;
    
    public void setFileDir(FileDir filedir) 
    {
        this.filedir = filedir;
        if(!filedir.isAppDir())
        {
            filedir.createAppDir();
        }
    }
    
    
    /**
     *
     * Metoda vytvoří log soubor pro případ že je potřeba uložit informaci o chybě do logu
     * 
     * @param stktrace výpis zásobníkové stopy 
     * @param msgtxt nastavit kromě samotné výjimky i vlastní hlášku pro logovací účely
     * 
     * 
     * 
     */
    public void logErr(String stktrace, String msgtxt)
    {
        String strmsg = null;
        
        String pathLOG = filedir.getAppDirPath()+File.separator+"vratickaimport-error.log";
        try {
            File logfile = new File(pathLOG);
            logfile.createNewFile();
            
            try (PrintWriter log = new PrintWriter(new FileWriter(pathLOG, true))) {
                DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                Date date = new Date();
                
                strmsg = dateFormat.format(date)+" "+msgtxt;
                log.println(strmsg);
                log.println(stktrace);
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            System.exit(0);
        }
    }
    
    
}
