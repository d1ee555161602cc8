/*
 * Declares a type-level annotation, kept at runtime so reflection can read it, carrying a required
 * string id.
 */
package de.dfki.delight.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target( { ElementType.TYPE } )
@Retention( RetentionPolicy.RUNTIME )
@Documented
public @interface DelightConfig {
    // Has no default value, so each use of the annotation must supply an id.
    String id();
}
