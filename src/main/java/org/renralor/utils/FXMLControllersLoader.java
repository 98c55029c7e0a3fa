/*
 * Loads an FXML file with controllers built by a Guice injector, so their dependencies are
 * injected. Each controller created is recorded, and once loading finishes, every recorded
 * controller implementing Configurable gets configure called, after FXML fields are filled.
 */
package org.renralor.utils;

import com.google.inject.Injector;

import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.fxml.FXMLLoader;
import javafx.util.BuilderFactory;

public class FXMLControllersLoader extends FXMLLoader
{

    /**
     * Only added to, never cleared, so a second load on this loader configures earlier controllers
     * again.
     */
    final Set<Object> controllers = new HashSet<>();

    public FXMLControllersLoader(final URL url, final ResourceBundle res, final BuilderFactory builderFactory, final Injector injector) {
        super(url, res, builderFactory);
        this.setControllerFactory(m -> {
            // m is the controller class named in the FXML.
            final Object controller = injector.getInstance(m);
            if (controller != null) {
                controllers.add(controller);
            }
            return controller;
        });
    }

    @Override
    public <T> T load() throws IOException {
        final T nodes = super.load();

        // Runs after super.load, when FXML fields are injected and initialize has run.
        controllers.stream()
                .filter(c -> c instanceof Configurable)
                .forEach(c -> ((Configurable) c).configure());

        return nodes;
    }
    
    
}
