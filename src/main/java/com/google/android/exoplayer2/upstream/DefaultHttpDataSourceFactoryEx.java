package com.google.android.exoplayer2.upstream;

import java.util.HashMap;
import java.util.Map;

public final class DefaultHttpDataSourceFactoryEx implements HttpDataSource.Factory {

    private final String userAgent;
    private final TransferListener<? super DataSource> listener;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;
    /**
     * This is not final because only the cookie constructor assigns it, after delegating.
     * Otherwise it stays null.
     */
    private HashMap<String,String> cookies;

    /**
     * @param userAgent The User-Agent string that should be used.
     */
    public DefaultHttpDataSourceFactoryEx(String userAgent) {
        this(userAgent, null);
    }

    /**
     * @param userAgent The User-Agent string that should be used.
     * @param listener An optional listener.
     */
    public DefaultHttpDataSourceFactoryEx(String userAgent, TransferListener<? super DataSource> listener) {
        this(userAgent, listener, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, false);
    }
	
	/**
     * @param userAgent The User-Agent string that should be used.
     * @param listener An optional listener.
	 * @param cookies The cookies if set should attach to http header.
     */
    public DefaultHttpDataSourceFactoryEx(String userAgent, TransferListener<? super DataSource> listener, HashMap<String,String> cookies) {
		this(userAgent, listener, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, false);
        // The map is stored by reference, so changes made to it later show up in data sources
        // created afterwards.
        this.cookies = cookies;
    }


    /**
     * @param userAgent The User-Agent string that should be used.
     * @param listener An optional listener.
     * @param connectTimeoutMillis The connection timeout that should be used when requesting remote
     *     data, in milliseconds. A timeout of zero is interpreted as an infinite timeout.
     * @param readTimeoutMillis The read timeout that should be used when requesting remote data, in
     *     milliseconds. A timeout of zero is interpreted as an infinite timeout.
     * @param allowCrossProtocolRedirects Whether cross-protocol redirects (i.e. redirects from HTTP
     *     to HTTPS and vice versa) are enabled when fetching remote data.
     */
    public DefaultHttpDataSourceFactoryEx(String userAgent, TransferListener<? super DataSource> listener,
                                        int connectTimeoutMillis, int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.listener = listener;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }


    /**
     * @param name The name of the property.
     * @param value The value of the property.
     */
    @Override
    public void setDefaultRequestProperty(String name, String value) {
        // Do nothing.
    }

    /**
     * @param name The name of the property.
     */
    @Override
    public void clearDefaultRequestProperty(String name) {
        // Do nothing.
    }

    /**
     * Default request properties are never stored, so this and the two setters above have no
     * effect.
     */
    @Override
    public void clearAllDefaultRequestProperties() {
        // Do nothing.
    }

    @Override
    public HttpDataSource.RequestProperties getDefaultRequestProperties() {
        // This null is passed to every new DefaultHttpDataSource as its default request
        // properties.
        return null;
    }

    @Override
    public DefaultHttpDataSource createDataSource() {
        DefaultHttpDataSource source = new DefaultHttpDataSource(userAgent, null, listener,
                connectTimeoutMillis, readTimeoutMillis, allowCrossProtocolRedirects, getDefaultRequestProperties());
        // A null or empty map adds no Cookie header.
        if (null != cookies && !cookies.isEmpty()) {
            String cookieHeader = "";
            // HashMap iteration order is unspecified, so the order of pairs in the header can
            // vary. For example, {a=1, b=2} may become "a=1;b=2" or "b=2;a=1".
            for (Map.Entry<String,String> entry : cookies.entrySet()) {
                if (cookieHeader.length() > 0) {
                    cookieHeader += ";";
                }
                cookieHeader += entry.getKey() + "=" + entry.getValue();
            }
            // This is set per source, so every data source from this factory gets the same Cookie
            // header.
            source.setRequestProperty("Cookie", cookieHeader);
        }

        return source;
    }

}
