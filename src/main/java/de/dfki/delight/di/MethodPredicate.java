/*
 * Guava predicates over reflective methods, held as enum constants so each one is a shared
 * singleton. Six constants each test one property: an annotation, a void return, a parameter
 * count, or the public modifier. The two VALID constants combine four of these to check that a
 * lifecycle method is annotated, public, void and parameterless.
 */
package de.dfki.delight.di;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

/**
 * Predicates for methods
 */
public enum MethodPredicate implements Predicate<Method> {

    ANNOTATED_WITH_POSTCONSTRUCT {
        @Override
        public boolean apply(Method method) {
            return method.isAnnotationPresent(PostConstruct.class);
        }
    },

    ANNOTATED_WITH_PREDESTROY {
        @Override
        public boolean apply(Method method) {
            return method.isAnnotationPresent(PreDestroy.class);
        }
    },

    VOID {
        @Override
        public boolean apply(Method method) {
            // Compares with the primitive void type, so a method returning the boxed Void class
            // does not match.
            return Void.TYPE.equals(method.getReturnType());
        }
    },

    PARAMETER_ONE {
        @Override
        public boolean apply(Method method) {
            // Only the declared parameter count is checked, so a single varargs parameter also
            // matches.
            return method.getParameterTypes().length == 1;
        }
    },

    IS_PARAMETERLESS {
        @Override
        public boolean apply(Method method) {
            return method.getParameterTypes().length == 0;
        }
    },

    PUBLIC {
        @Override
        public boolean apply(Method method) {
            // Only the method's own modifiers are checked, not whether its declaring class is
            // public.
            return Modifier.isPublic(method.getModifiers());
        }
    },

    VALID_POSTCONSTRUCT {
        @Override
        public boolean apply(Method method) {
            // Predicates.and tests in the order given and stops at the first false, so a method
            // without the annotation is rejected first.
            return Predicates.and(
            		ANNOTATED_WITH_POSTCONSTRUCT,VOID,IS_PARAMETERLESS,PUBLIC)
                    .apply(method);
        }
    },

    VALID_PREDESTROY {
        @Override
        public boolean apply(Method method) {
            return Predicates.and(
            		ANNOTATED_WITH_PREDESTROY,VOID,IS_PARAMETERLESS,PUBLIC)
                    .apply(method);
        }
    },

}
