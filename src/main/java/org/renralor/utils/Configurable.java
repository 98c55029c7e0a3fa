package org.renralor.utils;

/**
 * Umožňuje objektu zpracovat konfigurační data ještě na objektu před tím než
 * je objekt zpřístupněn aplikaci
 * 
 */
public interface Configurable {
    public void configure();
}
