package de.dfki.delight.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to inject the end point URL of a server instance.
 */
@Target({ ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface EndPointUrl {

  // The binding name for the endpoint URL string; the client binds its URL under this name so
  // injection points can look it up.
  public static final String NAME = "EndPointUrl";
}
