/*
 * Guice module that declares no bindings of its own.
 */
package org.renralor.utils;

import com.google.inject.AbstractModule;

public class DepInjectionModule extends AbstractModule {

    @Override
    protected void configure() 
    {
    }
    
}
