package de.dfki.delight.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the handler of an API type; on a field, method or parameter it injects the name the
 * handler is registered under.
 */
@Target({ ElementType.TYPE, ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface HandlerName {
	// Empty by default, so the annotation can be used without a value.
	String value() default "";
}
