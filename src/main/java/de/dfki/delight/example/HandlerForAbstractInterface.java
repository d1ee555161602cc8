/*
 * Implements AbstractInterface's doSomething by logging the call; the text argument is ignored.
 */
package de.dfki.delight.example;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandlerForAbstractInterface extends AbstractInterface {
	
	private static final Logger LOG = LoggerFactory.getLogger(HandlerForAbstractInterface.class);

	@Override
	public void doSomething(String text) {
		LOG.info("called doSomething()");
	}
}
