package org.renralor.utils;

import gnu.crypto.cipher.CipherFactory;
import gnu.crypto.cipher.IBlockCipher;
import gnu.crypto.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Třída obsahuje metody pro šifrování a dešifrování a využívá GNU Crypto
 *
 */
public class Crypto 
{
    byte key_bytes[] = "PLACEHOLDER_KEY_".getBytes();
    private byte[] key;
    private Messages msg;
    private ErrorLog errlog;
    
    public void setMessages(Messages msg) 
    {
        this.msg = msg;
    }
    
    public void setErrorLog(ErrorLog errlog) 
    {
        this.errlog = errlog;
    }
    
    /**
     * 
     * Zašifruje řetězec
     * 
     * @param texttoencrypt
     * @return zašifrovaný řetězec
     */
    public String encrypt(String texttoencrypt)
    {
        try {
            IBlockCipher cipher = CipherFactory.getInstance("AES"); //vytvoříme instanci šifry
            Map map = new HashMap();
            map.put("gnu.crypto.cipher.block.size", new Integer(16));
            map.put("gnu.crypto.cipher.key.material", key_bytes);
            cipher.init(map); //iniciace pro šifrován obsahem map
            int blSize = cipher.currentBlockSize(); //zjistíme velikost prvku kterým se pracuje
            int paddcount = 0;
            while (0 != texttoencrypt.getBytes().length % blSize)
            { //doplnění textu pro dělitelnost 16
                texttoencrypt = texttoencrypt + "\t";
                ++paddcount;
            }
            texttoencrypt += "\t";

            byte[] in = texttoencrypt.getBytes(); //převedeme text na pole bytů
            byte[] out_in = new byte[in.length]; //vytvoříme pole stejně velké
            
            for (int y = 0; y + blSize < in.length; y = y + blSize) 
            {
                cipher.encryptBlock(in, y, out_in, y);
                
            }

            String retmsg = Base64.encode(out_in);

            return retmsg;
        } catch (InvalidKeyException | IllegalStateException ex) {
                String msgtxt = "Nezdařilo se dekódovat řetězec";
                errlog.logErr(ExceptionUtils.getStackTrace(ex), msgtxt);
                String[] msgarr = ExceptionUtils.getRootCauseStackTrace(ex);
                msg.showErr(msgarr[0]+msgarr[1], msgtxt);
        }
        
        return null;
    }
    
    /**
     * 
     * Dešifruje řetězec
     * 
     * @param texttodecrypt
     * @return dešifrovaný řetězec
     */
    public String decrypt(String texttodecrypt)
    {
        try {
            IBlockCipher cipher = CipherFactory.getInstance("AES"); //vytvoříme instanci šifry
            Map map = new HashMap();
            map.put("gnu.crypto.cipher.block.size", new Integer(16));
            map.put("gnu.crypto.cipher.key.material", key_bytes);
            cipher.init(map); //iniciace pro šifrován obsahem map
            int blSize = cipher.currentBlockSize(); //zjistíme velikost prvku kterým se pracuje
            byte[] out_by = null;
            String strdec = null;

            try {
                out_by = Base64.decode(texttodecrypt);
            } catch (UnsupportedEncodingException ex) {
                Logger.getLogger(Crypto.class.getName()).log(Level.SEVERE, null, ex);
            }
            byte[] out_dec = new byte[out_by.length];
            
            for (int y = 0; y + blSize < out_dec.length; y = y + blSize)
            {
                cipher.decryptBlock(out_by, y, out_dec, y);
            }

            strdec = new String(out_dec);

            // Only the tab padding and the unused last byte are removed, not the text's own spaces.
            return strdec.replaceAll("[\\t\\x00]+$", "");
        } catch (InvalidKeyException | IllegalStateException ex) {
            String msgtxt = "Nezdařilo se zakódovat řetězec";
            errlog.logErr(ExceptionUtils.getStackTrace(ex), msgtxt);
            String[] msgarr = ExceptionUtils.getRootCauseStackTrace(ex);
            msg.showErr(msgarr[0]+msgarr[1], msgtxt);
        }
            
        return null;

    }

}
