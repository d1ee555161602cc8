package de.dfki.delight.feature;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a handler method whose EventStream return value is served or consumed as server-sent
 * events.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SSE {
    /* timeout before trying to automatically reconnect (in seconds) */
    int autoReconnect() default 10;
}
