/*
 * Defines a method annotation, readable through reflection at runtime, that carries optional text
 * and a hide flag.
 */
package de.dfki.delight.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Documentation {
	// Defaults to an empty string when omitted.
	String value() default "";

	boolean hide() default false;
}
