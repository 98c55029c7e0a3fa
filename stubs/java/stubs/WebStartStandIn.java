/*
 * Stand-in for Java Web Start, which launched the program and tells it its code base through
 * javax.jnlp.BasicService (utils/Utils reads the server's address from it). The code base is the
 * system property jnlp.codebase, read at each call, by default the server stand-in on this
 * machine. main sets this stub and starts the program.
 */
package stubs;

import java.net.MalformedURLException;
import java.net.URL;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.jnlp.ServiceManagerStub;
import javax.jnlp.UnavailableServiceException;

import org.renralor.vratickaimport3.MainApp;

public class WebStartStandIn implements ServiceManagerStub, BasicService {

    public static final String CODEBASE = "jnlp.codebase";
    public static final String DEFAULT_CODEBASE = "http://127.0.0.1:8080/www/applets/";

    @Override
    public Object lookup(String name) throws UnavailableServiceException {
        if (!"javax.jnlp.BasicService".equals(name)) {
            throw new UnavailableServiceException(name);
        }
        return this;
    }

    @Override
    public String[] getServiceNames() {
        return new String[]{"javax.jnlp.BasicService"};
    }

    @Override
    public URL getCodeBase() {
        try {
            return new URL(System.getProperty(CODEBASE, DEFAULT_CODEBASE));
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean isOffline() {
        return false;
    }

    @Override
    public boolean showDocument(URL url) {
        return false;
    }

    @Override
    public boolean isWebBrowserSupported() {
        return false;
    }

    public static void main(String[] args) {
        ServiceManager.setServiceManagerStub(new WebStartStandIn());
        MainApp.main(args);
    }
}
