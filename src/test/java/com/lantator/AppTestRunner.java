package com.lantator;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * RobolectricTestRunner that leaves org.apache.http.* to the normal class path
 * (httpclient/httpcore/httpmime 4.5 jars).
 *
 * android-all 35 still carries 15 org.apache.http classes (conn.ssl.SSLSocketFactory,
 * conn.scheme.*SocketFactory, params.HttpParams, ...). Robolectric's sandbox class loader
 * prefers android-all for every class it holds, so DefaultHttpClient from httpclient 4.5 got
 * Android's SSLSocketFactory and failed on https with
 * IncompatibleClassChangeError: ... SSLSocketFactory does not implement ... SchemeSocketFactory.
 * The jars must come before android-all on the test class path (see pom.xml).
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
