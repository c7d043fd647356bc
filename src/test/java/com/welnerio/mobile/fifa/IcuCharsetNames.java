package com.welnerio.mobile.fifa;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.spi.CharsetProvider;
import java.util.Collections;
import java.util.Iterator;

/**
 * The device's part: Android looks charsets up through ICU, which ignores '_' in their names, so
 * MSAL's "UTF_8" is UTF-8 there. The JVM that runs Robolectric gets that name from this provider.
 */
public class IcuCharsetNames extends CharsetProvider {

    @Override
    public Iterator<Charset> charsets() {
        return Collections.emptyIterator();
    }

    @Override
    public Charset charsetForName(String name) {
        return "UTF_8".equalsIgnoreCase(name) ? StandardCharsets.UTF_8 : null;
    }
}
