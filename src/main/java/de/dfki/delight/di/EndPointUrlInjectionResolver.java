/*
 * Lets HK2 fill injection points marked with EndPointUrl, using the String that is bound under the
 * name EndPointUrl and held by this singleton.
 */
package de.dfki.delight.di;

import de.dfki.delight.annotation.EndPointUrl;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.glassfish.hk2.api.Injectee;
import org.glassfish.hk2.api.InjectionResolver;
import org.glassfish.hk2.api.ServiceHandle;

@Singleton
public class EndPointUrlInjectionResolver implements InjectionResolver<EndPointUrl> {

    @Inject
    @Named("EndPointUrl")
    private String value;

    @Override
    public Object resolve(Injectee injectee, ServiceHandle<?> handle) {
        // Only String injection points receive the value; any other required type gets null.
        if (String.class == injectee.getRequiredType()) {
            return value;
        }
        return null;
    }

    /**
     * Returning true allows the annotation on constructor parameters; the next method does the
     * same for method parameters.
     */
    @Override
    public boolean isConstructorParameterIndicator() {
        return true;
    }

    @Override
    public boolean isMethodParameterIndicator() {
        return true;
    }
}
