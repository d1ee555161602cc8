package de.dfki.delight.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// This annotation is necessary to hide specific data from logging.
// It's possible to annotate methods and parameters. Other annotation
// types are not supported.
@Target(value = { ElementType.PARAMETER, ElementType.METHOD })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface HideValueLogs {
}
