package com.lantator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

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
 *
 * Each test also starts as a new process of the app would: the static state that the app keeps for
 * the life of its process (TwitterApiPlus's database, GalvibexClient.firstRun, SettingsProvider's values, the
 * columns' user streams, the LocalBroadcastManager) is put back first.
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

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        ClassLoader loader = bootstrappedMethod.getDeclaringClass().getClassLoader();
        for (String name : new String[] {"dbHelper", "db", "instance"}) {
            setStatic(loader.loadClass("com.lantator.dao.sqlite.TwitterApiPlus"), name, null);
        }
        setStatic(loader.loadClass("com.lantator.GalvibexClient"), "firstRun", true);
        // the unread counters, last text and tweet to jump to, which SettingsProvider keeps for the process
        Class<?> settings = loader.loadClass("com.lantator.provider.SettingsProvider");
        for (String name : new String[] {"mentionsCount", "tweetsCount", "directCount", "innerCircleCount"}) {
            setStatic(settings, name, 0);
        }
        setStatic(settings, "newText", "");
        setStatic(settings, "jumpToTweetId", -1L);
        Class<?> columns = loader.loadClass("com.lantator.fragments.base.BaseTweetTimelineWithAccountSelection");
        setStatic(columns, "mStreamHandler", null);
        setStatic(columns, "streamPool", new java.util.HashMap<>());
        setStatic(columns, "mStreamListeners", new java.util.concurrent.CopyOnWriteArraySet<>());
        // with the receivers of earlier tests' fragments
        setStatic(loader.loadClass("android.support.v4.content.LocalBroadcastManager"), "mInstance", null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
