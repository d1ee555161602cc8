/*
 * Calls every public, void, parameterless @PreDestroy method of an object and logs failures
 * instead of propagating them.
 */
package de.dfki.delight.di;

import com.google.common.collect.Collections2;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerformPreDestroy {
    static Logger LOG = LoggerFactory.getLogger(PerformPreDestroy.class);

    public static void performPreDestroy(Object instance) {
        // getMethods includes inherited public methods, so those run too, in no defined order.
        for (Method preDestroyMethod : Collections2.filter(Arrays.asList(instance.getClass().getMethods()), MethodPredicate.VALID_PREDESTROY)) {
            try {
                preDestroyMethod.invoke(instance);
            } catch (Exception e) {
                // The loop continues after a failure, so the remaining methods still run.
                LOG.warn("Execution of @PreDestroy method failed: ", e);
            }
        }
    }

}
