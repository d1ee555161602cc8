package de.dfki.delight.example;

import de.dfki.delight.annotation.HandlerName;

import javax.inject.Inject;

/**
 * This example uses the special @HandlerName injection point to get the name the handler is registered under.
 * It implements ApiWithHandlerName, which exposes that name.
 */
public class ServiceWithPredfinedHandlerName implements ApiWithHandlerName {

	@Inject
	@HandlerName
	protected String handlerName;

	@Override
	public String getHandlerName() {
		return handlerName;
	}
	
	@Override
	public String sendGreetings(){
		// Reads through getHandlerName, so a subclass override changes the greeting; an uninjected
		// name prints as "null".
		return String.format("Handler '%s' is greeting you ", getHandlerName());
	}
	
}
