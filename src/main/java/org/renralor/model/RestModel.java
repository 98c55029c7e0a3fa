/*
 * Client for the application's REST server: GET requests are built as URLs from
 * Utils.getServerPath plus a service path and query parameters, and POST requests send JSON bodies
 * to named service endpoints. Each request chooses one of three transports from ProxySingleton:
 * direct when no proxy host is set, proxy without credentials when the host is set but the user is
 * null, and proxy with credentials otherwise. Lookup methods go through getJSON and getJSON2,
 * which turn a JSON array into rows of id, name and optional coordinates; POSTs go through
 * sendPost and getRestItem into a RestItem. setErrorLog and setUtils must be called first, and
 * each request creates and closes its own HttpClient.
 */
package org.renralor.model;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.renralor.utils.ErrorLog;
import org.renralor.utils.LoginSingleton;
import org.renralor.utils.ProxySingleton;
import org.renralor.utils.Utils;
import org.json.JSONArray;
import org.json.JSONObject;

/*****************************************************************************
*
* RestModel.java
* --------------
* REST service client
*
*******************************************************************************/
public class RestModel {

    /**
     * Receives stack traces of failures that are logged here instead of being thrown.
     */
    private ErrorLog errlog;
    /**
     * Shared login state; its name and password are added as user/password to most lookups and to
     * the countimported body.
     */
    private LoginSingleton ls = LoginSingleton.getInstance();
    /**
     * Shared proxy state; it is read again on every request, so proxy changes apply to the next
     * call.
     */
    private ProxySingleton ps = ProxySingleton.getInstance();
    /**
     * Supplies the server path, host, port, protocol and partial path used to build every request.
     */
    private Utils utils; 
    
    public void setErrorLog(ErrorLog er) {
        this.errlog = er;
    }
    
    public void setUtils(Utils utils) {
        this.utils = utils;
    }
    
    /**
     * Returns the trimmed "theme" value from service/theme, or null when getJsonGet produced no
     * body (HTTP 204 or a logged failure).
     */
    public String getTheme() throws IOException {
        String theme = null;
        CloseableHttpClient httpClient = HttpClientBuilder.create().build();

        URIBuilder builder = new URIBuilder();
        builder.setPath(utils.getServerPath()+"service/theme");
        
        String jsonString = getJsonGet(builder);
        if (jsonString == null) {
            httpClient.close();
            return theme;
        }
        JSONObject jsonObj = new JSONObject(jsonString);
        // getString throws JSONException when the key is missing; it is not caught here and
        // reaches the caller.
        theme = jsonObj.getString("theme");
        
        // Close the HttpClient
        httpClient.close();
        
        return theme.trim();
    }
    
    /**
     * Sends login and password as query parameters to service/login and copies the server's status
     * and message into a LoginItem; with no response body only the fixed connection message is set
     * and status stays at its default.
     */
    public LoginItem login(String login, String password) throws IOException {
        LoginItem loginitem = new LoginItem();
        URIBuilder builder = new URIBuilder();
        builder.setPath(utils.getServerPath()+"service/login")
               .setParameter("user",login)
               .setParameter("password",password);
        String jsonString = getJsonGet(builder);
        if (jsonString == null) {
            loginitem.setMessage("Nelze se připojit k serveru. Zkontrolujte připojení, popř. nastavení proxy serveru");
            return loginitem;
        }
        JSONObject jsonObj = new JSONObject(jsonString);
        loginitem.setStatus(jsonObj.getBoolean("status"));
        loginitem.setMessage(jsonObj.getString("message"));
        return loginitem;
    }
    
    /**
     * The filter text is sent under parameter "sample" (or "name" for the *2 variants) together
     * with the logged-in user's name and password.
     */
    public ArrayList<String[]> getNamedPlaces(String filter) {
        return getJSON(filter,"service/namedplace","sample",ls.getName(),ls.getPassword());
    }
    
    public ArrayList<String[]> getPhytochorion(String filter) {
        // Phytochorion and taxon lookups use the overload without credentials, so only the filter
        // parameter is sent.
        return getJSON(filter,"service/phytochorion","sample");
    }
    
    public ArrayList<String[]> getNamedPlaces2(String filter) {
        return getJSON(filter,"service/namedplace2","name",ls.getName(),ls.getPassword());
    }
    
    public ArrayList<String[]> getSources(String filter) {
        return getJSON(filter,"service/source","sample",ls.getName(),ls.getPassword());
    }
    
    public ArrayList<String[]> getCollectors(String filter) {
        return getJSON(filter,"service/collector","sample",ls.getName(),ls.getPassword());
    }
    
    public ArrayList<String[]> getProjects(String filter) {
        return getJSON(filter,"service/project","sample",ls.getName(),ls.getPassword());
    }
    
    public ArrayList<String[]> getTaxons(String filter) {
        return getJSON(filter,"service/taxon","sample");
    }
    
    public ArrayList<String[]> getTaxons2(String filter) {
        return getJSON(filter,"service/taxon2","name");
    } 

    /**
     * Catches every exception, including JSON parse errors and the NullPointerException from
     * getJSON2 on a missing body, logs it and returns an empty list, so the result is never null.
     */
    private ArrayList<String[]> getJSON(String filter, String path, String filter_id) {
        ArrayList<String[]> alist = new ArrayList<>();
        URIBuilder builder;
        try {
            builder = new URIBuilder();
            builder.setPath(utils.getServerPath()+path)
                   .setParameter(filter_id,filter);
            alist = getJSON2(builder); 
        } catch (Exception ex) {
            errlog.logErr(ExceptionUtils.getStackTrace(ex),"Exception, RestModel.getJSON");
        }
        return alist;
    }
    
    /**
     * Same as the three-argument overload but adds user and password query parameters;
     * setParameter replaces any parameter of the same name.
     */
    private ArrayList<String[]> getJSON(String filter, String path, String filter_id, String login, String password) {
        ArrayList<String[]> alist = new ArrayList<>();
        URIBuilder builder;
        try {
            builder = new URIBuilder();
            builder.setPath(utils.getServerPath()+path)
                   .setParameter(filter_id,filter)
                   .setParameter("user",login)
                   .setParameter("password",password);
            alist = getJSON2(builder);
        } catch (Exception ex) {
            errlog.logErr(ExceptionUtils.getStackTrace(ex),"Exception, RestModel.getJSON");
        }
        return alist;
    }
    
    private ArrayList<String[]> getJSON2(URIBuilder builder) {
        ArrayList<String[]> alist = new ArrayList<>();
        String[] strs;
        JSONObject jsonObj2;
        
        // Null when the server answered 204 or the request failed; jsonString.length() then
        // throws, and getJSON turns that into an empty list.
        String jsonString = getJsonGet(builder);
        
        // Any body of 21 characters or fewer counts as no data; a longer body must be a JSON array
        // or JSONArray throws, which getJSON also logs.
        if (jsonString.length() > 21) { // jednoducha kontrola pro odpoved nebo odpoved typu "status":"No elements in db"
            JSONArray jsonArr = new JSONArray(jsonString);
            for (int i = 0; i < jsonArr.length(); i++) {
                jsonObj2 = jsonArr.getJSONObject(i);
                // Every row has four slots: id, name, and longitude and latitude, which stay null
                // unless filled below.
                strs = new String[4];
                strs[0] = jsonObj2.getString("id");
                strs[1] = jsonObj2.getString("name");
                // Coordinates are read only when the object has exactly four keys; for example
                // {"id":"7","name":"X","longitude":14.42,"latitude":50.08} gives
                // ["7","X","14.42","50.08"], while an object with only id and name leaves slots 2
                // and 3 null.
                if (jsonObj2.length() == 4) {
                    strs[2] = Double.toString(jsonObj2.getDouble("longitude"));
                    strs[3] = Double.toString(jsonObj2.getDouble("latitude"));
                }
                alist.add(strs);
            }
        }
        return alist;
    }

    public RestItem saveLocalityOccurences(LocalityOccurencesItem l) throws IOException {
        // getJsonString serializes the locality with all its occurrences and also writes a masked
        // copy to the JSON log before the POST.
        return sendPost(getJsonString(l),"localityoccurences");
    }

    public RestItem getCountImported(int importid) throws IOException {
        // With importid 5 the body is {"user":"<name>","password":"<password>","importid":5};
        // importid goes in as a number, and the name and password are inserted without escaping.
        return sendPost("{\"user\":\""+ls.getName()+"\",\"password\":\""+ls.getPassword()+"\",\"importid\":"+importid+"}","countimported");
    }

    /**
     * Exactly one of the three mutually exclusive conditions runs. Non-200 statuses thrown as
     * RuntimeException by the proxy variants and their IOExceptions are logged here, so callers
     * receive null for 204, for any error status and for connection failures.
     */
    public String getJsonGet(URIBuilder builder) {
        String jsonStr = null;

        try {

            if (ps.getHost() == null) 
                jsonStr = getJsonGet1(builder);

            if (ps.getHost() != null && ps.getUser() == null) 
                jsonStr = getJsonGet1(builder,ps.getHost(),ps.getPort());

            if (ps.getHost() != null && ps.getUser() != null) 
                jsonStr = getJsonGet1(builder,ps.getHost(),ps.getPort(),ps.getUser(),ps.getPassword());

        } catch (IOException ex) {
            errlog.logErr(ExceptionUtils.getStackTrace(ex),"Exception, RestModel.getResponseGet");
        } catch (RuntimeException ex) {
            errlog.logErr(ExceptionUtils.getStackTrace(ex),"RestModel.getJsonGet");
        }

        return jsonStr;
    }
    // httpclient, proxy with authentication
    private String getJsonGet1(URIBuilder builder, String proxyhost, int proxyport, String login, String password) throws IOException {
        
        String jsonStr = null;
        
        // AuthScope(proxyhost, proxyport) limits these credentials to authentication challenges
        // from the proxy itself.
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        HttpHost proxy = null;
        URI uri;
        
        credsProvider.setCredentials(new AuthScope(proxyhost,proxyport),new UsernamePasswordCredentials(login,password));
        CloseableHttpClient httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();

        try {
            uri = builder.build();
            // The target is rebuilt from the URI so that the request can be routed explicitly
            // through the proxy below; getPort() is -1 when the URL has no explicit port.
            HttpHost target = new HttpHost(uri.getHost(),uri.getPort(),uri.getScheme());
            proxy = new HttpHost(proxyhost,proxyport);
            RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
            HttpGet httpget = new HttpGet(uri);
            httpget.addHeader("Accept", "application/json");
            httpget.setConfig(config);

            // 204 returns null, 404 throws with a message that includes the code and reason
            // phrase, any other non-200 throws "Failed : Http error code", and only 200 reaches
            // the body read.
            CloseableHttpResponse response = httpclient.execute(target, httpget);
            // http code 404, 204, 200
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT) // no content
                return null;
            else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                String errmsg = "Nelze se připojit k serveru. Zkontrolujte připojení, zde nepotřebujete nastvit proxy server" + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase();
                throw new RuntimeException(errmsg);
            } else if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                String errmsg = "Failed : Http error code : " + response.getStatusLine().getStatusCode();
                throw new RuntimeException(errmsg);
            }
        
            jsonStr = EntityUtils.toString(response.getEntity());
            
        } catch (URISyntaxException ex) {
            // A URI that cannot be built is only logged, and the method returns null.
            errlog.logErr(ExceptionUtils.getStackTrace(ex),"RestModel.getJsonGet1");
        } finally { 
            // Runs on every exit, including the early 204 return and the thrown status exceptions.
            httpclient.close();
        }

        return jsonStr;
    }
    
    // httpclient, proxy but no authentication
    private String getJsonGet1(URIBuilder builder, String proxyhost, int proxyport) throws IOException {
        
        String jsonStr = null;
        
        // Default client without credentials; the proxy is applied per request through
        // RequestConfig below.
        CloseableHttpClient httpclient = HttpClients.createDefault();

        URI uri;
        HttpHost proxy;
        
        try {
            uri = builder.build();
            HttpHost target = new HttpHost(uri.getHost(),uri.getPort(),uri.getScheme());
            proxy = new HttpHost(proxyhost,proxyport);
            RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
            HttpGet httpget = new HttpGet(uri);
            httpget.addHeader("Accept", "application/json");
            httpget.setConfig(config);

            // Same status handling as the authenticated proxy variant: 204 gives null, 404 and
            // other non-200 codes throw RuntimeException.
            CloseableHttpResponse response = httpclient.execute(target, httpget);
            // http code 404, 204, 200
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT) // no content
                return null;
            else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                String errmsg = "Nelze se připojit k serveru. Zkontrolujte připojení, zde nepotřebujete nastvit proxy server" + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase();
                throw new RuntimeException(errmsg);
            } else if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                String errmsg = "Failed : Http error code : " + response.getStatusLine().getStatusCode();
                throw new RuntimeException(errmsg);
            }
        
            jsonStr = EntityUtils.toString(response.getEntity());
            
        } catch (URISyntaxException ex) {
            errlog.logErr(ExceptionUtils.getStackTrace(ex),"RestModel.getJsonGet1");
        } finally { 
            httpclient.close();
        }

        return jsonStr;
    }
    
    // httpclient, without proxy
    public String getJsonGet1(URIBuilder builder) throws IOException {
        
        String jsonStr = null;
        
        // Direct connection: no target host and no RequestConfig, so no proxy is used and the
        // client's default timeouts apply.
        CloseableHttpClient httpclient = HttpClients.createDefault();
        URI uri;
        
        try {
            uri = builder.build();
            HttpGet httpget = new HttpGet(uri);
            httpget.addHeader("Accept", "application/json");

            // The 404 message here refers to both the connection and the proxy settings, because
            // no proxy was used.
            CloseableHttpResponse response = httpclient.execute(httpget);
            // http code 404, 204, 200
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT) // no content
                return null;
            else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                String errmsg = "Nelze se připojit k serveru. Zkontrolujte připojení, popř. nastvení proxy server" + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase();
                throw new RuntimeException(errmsg);
            } else if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                String errmsg = "Failed : Http error code : " + response.getStatusLine().getStatusCode();
                throw new RuntimeException(errmsg);
            }
        
            jsonStr = EntityUtils.toString(response.getEntity());
            
        } catch (URISyntaxException | IOException ex) {
            // Unlike the proxy variants, this also catches IOException, so connection failures are
            // logged here and return null instead of reaching getJsonGet's handler.
            errlog.logErr(ExceptionUtils.getStackTrace(ex),"RestModel.getJsonGet1");
        } finally { 
            httpclient.close();
        }
        
        return jsonStr;
    }

    private RestItem sendPost(String jsonString, String servicepath) throws IOException {
        // Stays null only if no branch below matched, which cannot happen because the three
        // conditions cover all cases.
        RestItem item = null;
        
        // Same three-way choice as getJsonGet, but nothing is caught here: IOException and JSON
        // parse errors from getRestItem reach the caller.
        if (ps.getHost() == null) 
            item = sendPost1(jsonString,servicepath); // without proxy
        
        if (ps.getHost() != null && ps.getUser() == null) 
            item = sendPost1(jsonString,servicepath,ps.getHost(),ps.getPort());
        
        if (ps.getHost() != null && ps.getUser() != null) 
            item = sendPost1(jsonString,servicepath,ps.getHost(),ps.getPort(),ps.getUser(),ps.getPassword());
        
        
        return item;
    }
    
    // httpclient, proxy with authentication
    public RestItem sendPost1(String jsonString, String servicepath, String proxyhost, int proxyport, String login, String password) throws IOException {
        CloseableHttpResponse httpResponse = null;
        RestItem restitem;

        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        // Credentials are scoped to the proxy host and port, as in the authenticated GET variant.
        credsProvider.setCredentials(new AuthScope(proxyhost, proxyport),new UsernamePasswordCredentials(login, password));

        CloseableHttpClient httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();

        try {

            // The target host, port and protocol come from Utils rather than from a parsed URI.
            HttpHost target = new HttpHost(utils.getServerHost(), utils.getServerPort(), utils.getServerProtocol());
            HttpHost proxy = new HttpHost(proxyhost, proxyport);
            // Connect timeout is 10000 ms, so establishing the connection waits at most 10
            // seconds; reading the response has no limit set here.
            RequestConfig config = RequestConfig.custom().setProxy(proxy).setConnectTimeout(10000).build();

            // The request path is getServerPath() + "/service/" + servicepath, which differs from
            // the direct variant's "/" + getServerPartPath() + "service/".
            HttpPost httppost = new HttpPost(utils.getServerPath()+"/service/"+servicepath);
            httppost.setEntity(new StringEntity(jsonString,ContentType.APPLICATION_JSON));
            httppost.setConfig(config);

            httpResponse = httpclient.execute(target, httppost);

            // The status code is not checked: every response body is parsed as a JSON object and
            // the code is kept in the RestItem for the caller to inspect.
            restitem = getRestItem(EntityUtils.toString(httpResponse.getEntity()),httpResponse.getStatusLine().getStatusCode());
        } finally {
            httpclient.close();
        }
        
        return restitem;
    }

    // httpclient, proxy but no authentication
    public RestItem sendPost1(String jsonString, String servicepath, String proxyhost, int proxyport) throws IOException {
        CloseableHttpResponse httpResponse = null;
        RestItem restitem;
        // Default client with the proxy set per request; otherwise it follows the authenticated
        // variant.
        CloseableHttpClient httpclient = HttpClients.createDefault();

        try {

            HttpHost target = new HttpHost(utils.getServerHost(), utils.getServerPort(), utils.getServerProtocol());
            HttpHost proxy = new HttpHost(proxyhost,proxyport);
            RequestConfig config = RequestConfig.custom().setProxy(proxy).setConnectTimeout(10000).build();

            HttpPost httppost = new HttpPost(utils.getServerPath()+"/service/"+servicepath);
            httppost.setEntity(new StringEntity(jsonString,ContentType.APPLICATION_JSON));
            httppost.setConfig(config);

            httpResponse = httpclient.execute(target, httppost);

            restitem = getRestItem(EntityUtils.toString(httpResponse.getEntity()),httpResponse.getStatusLine().getStatusCode());
        } finally {
            httpclient.close();
        }

        return restitem;
    }

    // httpclient, without proxy
    private RestItem sendPost1(String jsonString, String servicepath) throws IOException {
        CloseableHttpResponse httpResponse = null;
        RestItem restitem = null;
        CloseableHttpClient httpclient = HttpClients.createDefault();
        
        HttpHost target = new HttpHost(utils.getServerHost(), utils.getServerPort(), utils.getServerProtocol());
        // The path starts with "/" because the host is given separately through the target
        // HttpHost.
        HttpPost httppost = new HttpPost("/"+utils.getServerPartPath()+"service/"+servicepath);
        // Only the connect timeout is set, again 10000 ms.
        RequestConfig config = RequestConfig.custom().setConnectTimeout(10000).build();
        httppost.setEntity(new StringEntity(jsonString,ContentType.APPLICATION_JSON));
        httppost.setConfig(config);

        try {
            httpResponse = httpclient.execute(target, httppost);
            restitem = getRestItem(EntityUtils.toString(httpResponse.getEntity()),httpResponse.getStatusLine().getStatusCode());
        } finally {
            httpclient.close();
        }
        
        return restitem;
    }
    
    /**
     * The raw response is appended to the JSON log before parsing, so it is kept even when parsing
     * fails. Then every top-level key is copied into the map with getString; a body that is not a
     * JSON object throws JSONException.
     */
    private static RestItem getRestItem(String jsonString, int httpcode) throws IOException {
        HashMap<String,String> map = new HashMap<String,String>();
        writeJson(jsonString);
        JSONObject jsonObject = new JSONObject(jsonString);
        Iterator iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            map.put(key,jsonObject.getString(key));
        }
        return new RestItem(map,httpcode);
    }

    private String getJsonString(LocalityOccurencesItem loitem) {

        String jsonstr = "{"+
                            "\"locality\": \""+StringEscapeUtils.escapeJava(loitem.locality)+"\","+
                            "\"coordsource\":\""+loitem.coordsource+"\","+
                            "\"longitude\":\""+loitem.longitude+"\","+
                            "\"latitude\":\""+loitem.latitude+"\","+
                            "\"coordaccuracy\":\""+loitem.coordaccuracy+"\","+
                            "\"namedplace\":\""+loitem.namedplace+"\","+
                            "\"importid\":\""+loitem.importid+"\","+
                            "\"user\":\""+loitem.user+"\","+
                            "\"password\":\""+loitem.password+"\"";

        // Optional locality fields are omitted when null or empty.
        if (loitem.phytochorion != null && !loitem.phytochorion.equals(""))
            jsonstr = jsonstr + ",\"phytochorion\":\"" + loitem.phytochorion + "\"";

        if (loitem.area != null && !loitem.area.equals(""))
            jsonstr = jsonstr + ",\"area\":\"" + StringEscapeUtils.escapeJava(loitem.area) + "\"";

        // Altitude is left out when it is null or "0", so a zero altitude is never sent.
        if (loitem.altitude != null && !loitem.altitude.equals("0"))
            jsonstr = jsonstr + ",\"altitude\":\"" + loitem.altitude + "\"";

        if (loitem.netmaparea != null && !loitem.netmaparea.equals(""))
            jsonstr = jsonstr + ",\"netmaparea\":\"" + StringEscapeUtils.escapeJava(loitem.netmaparea) + "\"";

        if (loitem.note != null && !loitem.note.equals(""))
            jsonstr = jsonstr + ",\"note\":\"" + StringEscapeUtils.escapeJava(loitem.note) + "\"";

        // The occurrences key is always written; an empty list gives "occurences":[].
        jsonstr = jsonstr + ",\"occurences\":[";

        String jsonocc = "";
        for (OccurenceItem o : loitem.occurencesitem) {
            // A comma goes before every object except the first, so two items give [{...},{...}].
            if (jsonocc.length() > 0)
                jsonocc = jsonocc + ",";
            jsonocc = jsonocc + "{";
            jsonocc = jsonocc + "\"taxon\":\""+o.taxon+"\"," +
                                "\"date1\":\""+o.date1+"\"," +
                                "\"source\":\""+o.source+"\"," +
                                "\"project\":\""+o.project+"\"," +
                                "\"collectors\":\""+o.collectors+"\"";

            // note, schedanote and schedacount only need to be non-null, so an empty string is
            // still sent; the later optional fields also require a non-empty value.
            if (o.note != null)
                jsonocc = jsonocc + ",\"note\":\"" + StringEscapeUtils.escapeJava(o.note) + "\"";

            if (o.schedanote != null)
                jsonocc = jsonocc + ",\"schedanote\":\"" + StringEscapeUtils.escapeJava(o.schedanote) + "\"";

            if (o.schedacount != null)
                jsonocc = jsonocc + ",\"schedacount\":\"" + StringEscapeUtils.escapeJava(o.schedacount) + "\"";

            if (o.herbarium != null && !o.herbarium.equals(""))
                jsonocc = jsonocc + ",\"herbarium\":\"" + StringEscapeUtils.escapeJava(o.herbarium) + "\"";

            if (o.originalname != null && !o.originalname.equals(""))
                jsonocc = jsonocc + ",\"originalname\":\"" + StringEscapeUtils.escapeJava(o.originalname) + "\"";

            // Always written: escapeJava(null) returns null, so a missing value goes out as the
            // string "null".
            jsonocc = jsonocc + ",\"originalmappedname\":\"" + StringEscapeUtils.escapeJava(o.originalmappedname) + "\"";

            // The abbrev field is sent under the key determinationqualificator.
            if (o.abbrev != null && !o.abbrev.equals(""))
                jsonocc = jsonocc + ",\"determinationqualificator\":\"" + StringEscapeUtils.escapeJava(o.abbrev) + "\"";

            if (o.abund != null && !o.abund.equals(""))
                jsonocc = jsonocc + ",\"abund\":\"" + StringEscapeUtils.escapeJava(o.abund) + "\"";

            if (o.authorrev != null && !o.authorrev.equals(""))
                jsonocc = jsonocc + ",\"authorrev\":\"" + StringEscapeUtils.escapeJava(o.authorrev) + "\"";

            if (o.authordet != null && !o.authordet.equals(""))
                jsonocc = jsonocc + ",\"authordet\":\"" + StringEscapeUtils.escapeJava(o.authordet) + "\"";

            if (o.negative != null && !o.negative.equals(""))
                jsonocc = jsonocc + ",\"negative\":\"" + o.negative + "\"";

            jsonocc = jsonocc + "}";
        }
        
        jsonstr = jsonstr + jsonocc + "]}";
        
        // the password is masked in the log file
        writeJson(jsonstr.replace("\"password\":\""+loitem.password+"\"", "\"password\":\"***\""));
        
        return jsonstr;
    }
    
    private static void writeJson(String jsonstr) {
        // Appends each JSON string as one line to a log file in a directory under the user's home.
        String path = System.getProperty("user.home")+File.separator+".vratickaimport/vratickaimport-json.log";
        // create log file if not exists
        try {
            // createNewFile does nothing when the file already exists; if the directory is missing
            // it throws, and nothing is logged for that call.
            new File(path).createNewFile();
            // FileWriter in append mode keeps earlier entries.
            try (PrintWriter out = new PrintWriter(new FileWriter(path, true))) {
                out.println(jsonstr);
            }
        } catch (Exception ex) {
            // Logging failures are only printed to standard error and never interrupt the request
            // that called writeJson.
            ex.printStackTrace();
        }
    }
}
