/*
 * Builds HK2 service locators and fills them from the given Binders. Each method creates a
 * locator, applies every binder to one dynamic configuration and commits it before returning the
 * locator. The child variant passes a parent, so services not bound in the child are looked up in
 * the parent.
 */
package de.dfki.delight.server.util;

import java.util.Arrays;

import org.glassfish.hk2.api.DynamicConfiguration;
import org.glassfish.hk2.api.DynamicConfigurationService;
import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.api.ServiceLocatorFactory;
import org.glassfish.hk2.utilities.Binder;

public class DIUtils
{
	public static ServiceLocator createServiceLocator(Object ownerToken, Binder... bindings)
	{
		final ServiceLocatorFactory factory = ServiceLocatorFactory.getInstance();
		// The locator name is the owner's identity hash as text; for example, a token whose hash
		// is 12345 yields the name "12345".
		final ServiceLocator locator = factory.create(String.valueOf(System.identityHashCode(ownerToken)));
		final DynamicConfigurationService dcs = locator.getService(DynamicConfigurationService.class);
		// Bindings take effect only when this configuration is committed; if the bindings array is
		// null, the commit runs with nothing added.
		DynamicConfiguration config = dcs.createDynamicConfiguration();
		// apply custom configuration
		if (bindings != null)
			Arrays.asList(bindings).forEach(b -> b.bind(config));
		// commit
		config.commit();
		return locator;
	}


	public static ServiceLocator createChildServiceLocator(Object ownerToken, ServiceLocator parent, Binder... bindings)
	{
		final ServiceLocatorFactory factory = ServiceLocatorFactory.getInstance();
		final ServiceLocator childLocator = factory.create(String.valueOf(System.identityHashCode(ownerToken)), parent);
		final DynamicConfigurationService dcs = childLocator.getService(DynamicConfigurationService.class);
		DynamicConfiguration config = dcs.createDynamicConfiguration();
		// apply custom configuration
		if (bindings != null)
			Arrays.asList(bindings).forEach(b -> b.bind(config));
		// commit
		config.commit();
		return childLocator;
	}
}
