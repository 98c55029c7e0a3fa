package org.renralor.utils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;

import org.apache.commons.lang.exception.ExceptionUtils;

public class Utils {

    private ErrorLog errlog;
    private Messages msg;

    public void setUp() {
    }

    public void setMessages(Messages msg) {
        this.msg = msg;
    }

    public void setErrorLog(ErrorLog errlog) {
        this.errlog = errlog;
    }

    /**
     * provádí - žádá o získání cesty k serveru
     *
     * @return str - cesta k serveru
     */
    public String getServerPath() {
        String str = "";
        try {
            BasicService basicService = (BasicService) ServiceManager.lookup("javax.jnlp.BasicService");
            String s1 = basicService.getCodeBase().toString();
            // With no /applets/ in the code base, indexOf gives -1 and the result is an empty
            // string. Example: a code base ending in /x/applets/ yields the part ending in /x/.
            int index = s1.indexOf("/applets/");
            str = s1.substring(0, index + 1);
        } catch (UnavailableServiceException ue) {
            // BasicService is not available, we may be running in an
            // applet, or as a local app, etc
            str = "http://192.168.122.115/vraticka/www/";
        } catch (Exception e) {
            String message = "Ziskani cesty k serveru, Utils.utils";
            errlog.logErr(ExceptionUtils.getStackTrace(e), message);
            // Shows the first two lines of the root cause trace; errlog and msg must be set before
            // any failure reaches here, and the method then returns an empty string.
            String s[] = ExceptionUtils.getRootCauseStackTrace(e);
            msg.showErr(s[0] + s[1], message);
        }
        return str;
    }

    /**
     * provádí - žádá o získání portu serveru
     *
     * @return port - port serveru
     */
    public int getServerPort() {
        int port = 0;
        try {
            BasicService basicService = (BasicService) ServiceManager.lookup("javax.jnlp.BasicService");
            URL uj = basicService.getCodeBase();
            // The port written in the code base, else the protocol's default (80 for http, 443
            // for https). On failure the result stays 0.
            port = uj.getPort() != -1 ? uj.getPort() : uj.getDefaultPort();
        } catch (UnavailableServiceException ue) {
            // BasicService is not available, we may be running in an
            // applet, or as a local app, etc
            port = 80;
        } catch (Exception e) {
            String message = "Ziskani portu serveru, Utils.utils";
            errlog.logErr(ExceptionUtils.getStackTrace(e), message);
            String s[] = ExceptionUtils.getRootCauseStackTrace(e);
            msg.showErr(s[0] + s[1], message);
        }
        return port;
    }

    /**
     * provádí - žádá o získání nazvu serveru
     *
     * @return host - nazev serveru
     */
    public String getServerHost() {
        // Stays null when the lookup fails with anything other than an unavailable service.
        String host = null;
        try {
            BasicService basicService = (BasicService) ServiceManager.lookup("javax.jnlp.BasicService");
            URL uj = basicService.getCodeBase();
            host = uj.getHost();
        } catch (UnavailableServiceException ue) {
            // BasicService is not available, we may be running in an
            // applet, or as a local app, etc
            host = "192.168.122.115";
        } catch (Exception e) {
            String message = "Ziskani nazvu serveru, Utils.getServerHost";
            errlog.logErr(ExceptionUtils.getStackTrace(e), message);
            String s[] = ExceptionUtils.getRootCauseStackTrace(e);
            msg.showErr(s[0] + s[1], message);
        }
        return host;
    }

    /**
     * <code>getServerPartPath</code> - functions returns partial server path,
     * i.e. the code base path up to the "/applets/" part.
     * <p>
     * @return a <code>String</code> value
     */
    public String getServerPartPath() {
        String str = null;
        try {
            BasicService basicService = (BasicService) ServiceManager.lookup("javax.jnlp.BasicService");
            // getPath drops protocol and host, so only the path up to and including the slash
            // before /applets/ is returned.
            String s1 = basicService.getCodeBase().getPath();
            int index = s1.indexOf("/applets/");
            str = s1.substring(0, index + 1);
        } catch (UnavailableServiceException ue) {
            // BasicService is not available, we may be running in an
            // applet, or as a local app, etc
            str = "vraticka/www/";
        } catch (Exception e) {
            String message = "Ziskani cesty, Utils.getServerPath3";
            errlog.logErr(ExceptionUtils.getStackTrace(e), message);
            String s[] = ExceptionUtils.getRootCauseStackTrace(e);
            msg.showErr(s[0] + s[1], message);
        }
        return str;
    }

    public String getServerProtocol() {
        String protocol = null;
        try {
            BasicService basicService = (BasicService) ServiceManager.lookup("javax.jnlp.BasicService");
            URL uj = basicService.getCodeBase();
            protocol = uj.getProtocol();
        } catch (UnavailableServiceException ue) {
            // BasicService is not available, we may be running in an
            // applet, or as a local app, etc
            protocol = "http";
        } catch (Exception e) {
            String message = "Ziskani portu serveru, Utils.utils";
            errlog.logErr(ExceptionUtils.getStackTrace(e), message);
            String s[] = ExceptionUtils.getRootCauseStackTrace(e);
            msg.showErr(s[0] + s[1], message);
        }
        return protocol;
    }

    /**
     * Elements are compared by toString, so different objects with equal text count as duplicates.
     * Each duplicated text is returned once, as a String, in order of first occurrence. The nested
     * scan is quadratic in list size, and a null element throws.
     */
    public List getDuplicitInList(List l) {
        List list = new ArrayList();
        for (Iterator p = l.iterator(); p.hasNext();) {
            Object obj = p.next();
            int j = 0;
            for (Iterator p2 = l.iterator(); p2.hasNext();) {
                Object obj2 = p2.next();
                if (obj2.toString().equals(obj.toString())) {
                    j++;
                }
            }
            if (j > 1 && !list.contains(obj.toString())) {
                list.add(obj.toString());
            }
        }
        return list;
    }

    /**
     * Koltroluje zda je field integer a nebo ne
     *
     * @param  - String hodnota k testovani
     * @return boolean - true pokud je int
     */
    public boolean isInteger(String s) {
        boolean result = false;
        // Only an optional minus and digits; length is not limited.
        String patternStr = "^-?[0-9]+$";
        Pattern pattern;
        Matcher matcher;
        pattern = Pattern.compile(patternStr);
        matcher = pattern.matcher(s);
        if (matcher.matches()) {
            result = true;
        }
        return result;
    }

    /**
     * Koltroluje zda je field double
     *
     * @param  - String hodnota k testovani
     * @return boolean - true pokud je double
     */
    public boolean isDouble(String s) {
        // Also accepts surrounding control and space characters, NaN, Infinity, hexadecimal with a
        // p exponent and an f or d suffix; a decimal comma is not accepted.
        return Pattern.compile("[\\x00-\\x20]*[+-]?(NaN|Infinity|((((\\p{Digit}+)(\\.)?((\\p{Digit}+)?)([eE][+-]?(\\p{Digit}+))?)|(\\.((\\p{Digit}+))([eE][+-]?(\\p{Digit}+))?)|(((0[xX](\\p{XDigit}+)(\\.)?)|(0[xX](\\p{XDigit}+)?(\\.)(\\p{XDigit}+)))[pP][+-]?(\\p{Digit}+)))[fFdD]?))[\\x00-\\x20]*").matcher(s).matches();
    }

    /**
     * Koltroluje zda je field date
     *
     * @param  - String hodnota k testovani
     * @return boolean - true pokud je date
     */
    public boolean isDate(String s) {
        // Shape only: month and day values are not range checked, and a 00 day passes so that
        // padded dates from transformDate are accepted.
        boolean result = false;
        //typicky format: 1000-01-00
        String patternStr = "^[1,2][8,9,0,1,2][0-9]{2}-[0,1]?[0-9]-[0-3]?[0-9]$";
        Pattern pattern;
        Matcher matcher;
        pattern = Pattern.compile(patternStr);
        matcher = pattern.matcher(s);
        if (matcher.matches()) {
            result = true;
        }
        return result;
    }

    /**
     * Převede latitude na formát 00.0000
     *
     * @param p, String of latitude
     * @return Double number, or null if not recognized or out of range
     */
    public Double transformLatitude(String p) {
        Double number = transformCoord(p);
        if (number == null) {
            return null;
        } else if (number < -90 || number > 90) {
            return null;
        } else {
            return (number);
        }
    }

    /**
     * Převede longitude na formát 00.0000
     *
     * @param p, String of longitude
     * @return Double number, or null if not recognized or out of range
     */
    public Double transformLongitude(String p) {
        Double number = transformCoord(p);
        if (number == null) {
            return null;
        } else if (number < -180 || number > 180) {
            return null;
        } else {
            return (number);
        }
    }

    /**
     * Převede latitude i longitude na formát 00.0000
     *
     * @param p, String of longitude/latitude
     * @return d, Double number, or null if the format is not recognized
     */
    private Double transformCoord(String p) {
        // Later patterns are tested after earlier ones, so when a string matches several, the last
        // matching branch decides the result. Null means no pattern matched; a null p throws.
        Double d = null;
        p = p.replace(" ", "");
        if (Pattern.compile("^[0-1]?[0-9]{1,2}:[0-5]?[0-9]:[0-5]?[0-9][.,][0-9]*[N,S,E,W]?$").matcher(p).matches()) {
            d = transformCoord1(p);
        }
        if (Pattern.compile("^[-]?[0-3]?[0-9]{1,2}[.,][0-9]*[N,S,E,W]?$").matcher(p).matches()) {
            d = transformCoord2(p);
        }
        if (Pattern.compile("^[0-1]?[0-9]{1,2}°[0-5]?[0-9][',′,’][0-5]?[0-9][.,][0-9]*(''|[\",'',″])[N,S,E,W]?$").matcher(p).matches()) {
            //49°48′34.540″, 15°23′19.190″
            d = transformCoord3(p);
        }
        if (Pattern.compile("^[N,S,E,W][0-3]?[0-9]{1,2}°[0-5]?[0-9]{1,2}[.,][0-9]*[',′,’]$").matcher(p).matches()) {
            //N49°49.60’, N49°49,1’
            d = transformCoord4(p);
        }
        if (Pattern.compile("^[0-1]?[0-9]{1,2}:[0-5]?[0-9]:[0-5]?[0-9][N,S,E,W]$").matcher(p).matches()) {
            d = transformCoord1(p);
        }
        if (Pattern.compile("^[0-1]?[0-9]{1,2}:[0-5]?[0-9]:[0-5]?[0-9]$").matcher(p).matches()) {
            d = transformCoord1(p);
        }
        if (Pattern.compile("^[0-1]?[0-9]{1,2}:[0-5][0-9]:[0-5][0-9][.,][0-9]*$").matcher(p).matches()) {
            //19:07:04.6, 14:54:01,3
            d = transformCoord1(p);
        }
        if (Pattern.compile("^[0-1]?[0-9]{1,2}°[0-5]?[0-9][',′,’][0-5]?[0-9](''|[\",'',″])[N,S,E,W]?$").matcher(p).matches()) {
            //49°49’58″
            d = transformCoord3(p);
        }
        return (d);
    }

    private double transformCoord1(String p) {
        // Sign comes only from an S or W suffix. Example: 49:48:34.5N gives 49 + 48/60 + 34.5/3600
        // ≈ 49.8096.
        Double mod = 1.0;
        if (p.endsWith("S") || p.endsWith("W")) {
            mod = -1.0;
            p = p.substring(0, p.length() - 1);
        }
        if (p.endsWith("N") || p.endsWith("E")) {
            p = p.substring(0, p.length() - 1);
        }
        p = p.replace(",", ".");
        String[] vratka = p.split(":");
        Double d = Double.parseDouble(vratka[0]);
        Double m = Double.parseDouble(vratka[1]);
        m = m / 60;
        Double s = Double.parseDouble(vratka[2]);
        s = s / 3600;
        d = d + m + s;
        d = d * mod;
        return (d);
    }

    private Double transformCoord2(String p) {
        // A leading minus and an S or W suffix each flip the sign, so -49,5S gives 49.5.
        Double mod = 1.0;
        if (p.startsWith("-")) {
            mod = mod * (-1.0);
            p = p.substring(1, p.length());
        }
        if (p.endsWith("S") || p.endsWith("W")) {
            mod = mod * (-1.0);
            p = p.substring(0, p.length() - 1);
        }
        if (p.endsWith("N") || p.endsWith("E")) {
            p = p.substring(0, p.length() - 1);
        }
        p = p.replace(",", ".");
        Double d = Double.parseDouble(p);
        d = d * mod;
        return (d);
    }

    //49°49’58″
    private Double transformCoord3(String p) {
        Double mod = 1.0;
        // Primes are unified to ' before '' is removed, so a two-apostrophe seconds mark
        // disappears while the single minutes apostrophe stays as the split point; a single
        // apostrophe as the seconds mark is dropped after the direction letter. Example:
        // 49°48′34.540″ becomes 49°48'34.540, giving 49 + 48/60 + 34.54/3600 ≈ 49.8096.
        p = p.replace(",", ".").replace("′", "'").replace("’", "'").replace("\"", "").replace("″", "").replace("''", "");
        if (p.endsWith("S") || p.endsWith("W")) {
            mod = -1.0;
            p = p.substring(0, p.length() - 1);
        }
        if (p.endsWith("N") || p.endsWith("E")) {
            p = p.substring(0, p.length() - 1);
        }
        if (p.endsWith("'")) {
            p = p.substring(0, p.length() - 1);
        }
        Double d = Double.parseDouble(p.substring(0, p.indexOf("°")));//hodnota stupnu
        Double m = Double.parseDouble(p.substring(p.indexOf("°") + 1, p.indexOf("'")));//minuty v hodnotem
        m = m / 60;
        Double s = Double.parseDouble(p.substring(p.indexOf("'") + 1, p.length()));//sekundy v hodnotem
        s = s / 3600;
        d = d + m + s;
        d = d * mod;
        return (d);
    }

    /**
     * Converts a coordinate with leading direction, degrees and decimal minutes
     * to a decimal number
     *
     * @param p, String of coord. with direction, degrees and minutes
     * @return d, numeric value of coord.
     */
    private Double transformCoord4(String p) {
        // Direction is a leading letter here, and minutes are decimal with no seconds. Example:
        // N49°49.60’ gives 49 + 49.60/60 ≈ 49.8267.
        Double mod = 1.0;
        p = p.replace(",", ".");
        p = p.replace("′", "'");
        p = p.replace("’", "'");
        if (p.startsWith("S") || p.startsWith("W")) {
            mod = -1.0;
            p = p.substring(1, p.length());
        }
        if (p.startsWith("N") || p.startsWith("E")) {
            p = p.substring(1, p.length());
        }
        Double d = Double.parseDouble(p.substring(0, p.indexOf("°")));
        Double m = Double.parseDouble(p.substring(p.indexOf("°") + 1, p.indexOf("'")));
        m = m / 60;
        d = d + m;
        d = d * mod;
        return (d);
    }

    /**
     * Převede data do formátu 2000-00-00
     *
     * @param date  - datum ve formě String
     *
     * @return String
     */
    public String transformDate(String date) {
        String s = "";
        if (date != null) {
            // Later patterns override earlier ones; input matching none, or null, yields an empty
            // string.
            if (Pattern.compile("^[1,2][8,9,0,1,2][0-9]{2}-[0,1]?[0-9]-[0-3]?[0-9]$").matcher(date).matches()) {
                s = date;
            }
            //data v jinem formatu
            if (Pattern.compile("^([0-3]?[0-9])\\.\\s?([01]?[0-9])\\.\\s?[12][0-9]{3}$").matcher(date).matches()) {
                s = transformDate1(date);
            }
            if (Pattern.compile("^[1,2][8,9,0,1,2][0-9]{2}$").matcher(date).matches()) {
                // A year alone or a year with a month is padded with 00 parts, which is why isDate
                // accepts a 00 day.
                s = date + "-00-00";
            }
            if (Pattern.compile("^[1,2][8,9,0,1,2][0-9]{2}-[0,1][0-9]$").matcher(date).matches()) {
                s = date + "-00";
            }
            if (Pattern.compile("^s.d.$").matcher(date).matches()) {
                s = "1000-01-01";
            }
        }
        return s;
    }

    /**
     * Expects day. month. year. Example: 5. 3. 2001 gives 2001-03-05.
     */
    private String transformDate1(String datum) {
        datum = datum.replace(" ", "");
        datum = datum.replace(".", "#");
        String vratka[] = datum.split("#");
        String d = vratka[2] + "-" + getCorrectPartDate(vratka[1]) + "-" + getCorrectPartDate(vratka[0]);
        return (d);
    }

    private String getCorrectPartDate(String d) {
        // Pads only single digits; longer parts are returned as given.
        if (d.length() == 1) {
            d = "0" + d;
        }
        return (d);
    }

    public String getKey(String played_value, ArrayList alist) {
        String key = null;
        // Each row is a String[] with the key at 0 and the value at 1. When several rows match,
        // the last one wins; with no match the result is null.
        for (int i = 0; i < alist.size(); i++) {
            String line[] = (String[]) alist.get(i);
            if (played_value.equals(line[1])) {
                key = line[0];
            }
        }
        return (key);
    }

    public String getHtmlHeader() {
        SettingSingleton ss = SettingSingleton.getInstance();
        // Leaves body and the content div open; getHtmlFoot closes them and must follow the
        // content.
        return "<!DOCTYPE html>\n"
                + "<html>\n"
                + "	<head>\n"
                + "		<meta charset=\"utf-8\">"
                + "		<link rel='stylesheet' media='screen,projection,tv' href='" + ss.getUrlTheme() + "'>"
                + "	</head>"
                + "<body><div id='content'>";
    }

    public String getHtmlFoot() {
        return "</div></body></html>";
    }

    /**
     * Codes not listed return null.
     */
    public String decodeHttpCode(int code) {
        switch (code) {
            case 400:
                return "Chybný požadavek. Zkuste spusti znovu import";
            case 401:
                return "Chybí přihlašovací jméno nebo heslo";
            case 402:
                return "Chybí povinné položky";
            case 403:
                return "Chybné přihlašovací jméno nebo heslo";
            case 404:
                return "Adresa nenalezena. Zkontrolujte připojení k síti, popř. nastavení proxy serveru";
            case 405:
                return "Hodnota nějakého parametru není přijateln\u00E1. Zkontrolujte, zda v\u0161echny mapované hodnoty odpov\u00EDdaj\u00ED hodnotám na serveru";
            case 406:
                return "Nějaká hodnota nebyla akceptována";
            case 407:
                return "Proxy server vyžaduje autentizaci";
            case 408:
                return "Vypršel čas pro požadavek";
            case 409:
                return "Nezdařilo se vytvoření lokalit/nálezu/nálezce";
            case 502:
                return "Chyba brány a nebo proxy serveru. Zkuste import znovu. Pokud se opět vyskytne tato chyba, kontaktujte administrátora sítě";
            case 503:
                return "Nedostupná služba. Zkuste import znovu. Pokud se opět vyskytne tato chyba, kontaktujte administrátora sítě";
            default:
        }
        return null;
    }

    /**
     * Metoda vraci vzdalenost mezi dvemi body zadanymi pomoci zemepisne delky
     * a sirky v kilometrech.
     *
     */
public double getDistance(double lat1, double lon1, double lat2, double lon2) {
        // Haversine distance on a sphere of radius R. Example: points one degree of latitude apart
        // on one meridian give about 111.226 km.
        double R = 6372.8; // In kilometers
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(lat1) * Math.cos(lat2);
        double c = 2 * Math.asin(Math.sqrt(a));
        double value = R * c;
        //round to meter
        value = Math.round(value * 1000);
        value = value / 1000;
        return (value);
    }

    public String rewriteHybridMarker(String p) {
        String vratka = p;
        // Each test reads the original p, so when the second matches, its result is returned
        // instead of the first.
        if (Pattern.compile("^.*(\\s)x(\\s).*$").matcher(p).matches()) {
            vratka = p.replaceFirst(" x ", " × ");
        }
        if (Pattern.compile("^.*(\\s)×(\\w).*$").matcher(p).matches()) {
            vratka = p.replaceFirst("×", "× ");
        }
        return (vratka);
    }

    public String delMoreSpace(String s) {
        // Each pass halves a run of spaces, rounding up, so three passes collapse runs of up to
        // eight spaces to one (8 to 4 to 2 to 1); a run of nine ends as two.
        s = s.trim();
        s = s.replace("  ", " ");
        s = s.replace("  ", " ");
        s = s.replace("  ", " ");
        s = s.trim();
        return (s);
    }

    public String[] prepareCf(String p) {
        String vratka[] = new String[2];
        vratka[0] = null;
        vratka[1] = null;
        // Needs whitespace on both sides of cf. Example: Carex cf. nigra gives Carex nigra and
        // cf.; with no match both entries stay null.
        if (Pattern.compile("^.*(\\s)cf.(\\s).*$").matcher(p).matches()) {
            //cf. before name
            vratka[0] = p.replaceFirst(" cf. ", " ");
            vratka[0] = delMoreSpace(vratka[0]);
            vratka[1] = "cf.";
        }
        return (vratka);
    }

}
