/*
 * Throwable that reports a named property as missing; because it extends Throwable directly, catch
 * blocks for Exception do not catch it.
 */
package com.garrotor.advert.mraid;

public class MissingPropertyException extends Throwable {
    private static final long serialVersionUID = 1795291514767759005L;

    private final String propertyName;

    public MissingPropertyException(String propertyName) {
        this.propertyName = propertyName;
    }

    @Override
    public String getMessage() {
        return "Missing property: " + propertyName;
    }

}
