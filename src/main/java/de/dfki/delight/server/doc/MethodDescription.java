/*
 * Describes one handler method for documentation: its handler and method names, parameter and
 * return type descriptions, and free text. All values are set by the constructor and only read
 * back through getters.
 */
package de.dfki.delight.server.doc;

import java.util.List;

public class MethodDescription
{
	private String handlerName;
	private String methodName;
	private List<ParameterDescription> parameters;
	private ReturnTypeDescription returnType;
	private String descriptionText;


	public MethodDescription(String handlerName, String methodName, List<ParameterDescription> parameters, ReturnTypeDescription returnType, String descriptionText)
	{
		this.handlerName = handlerName;
		this.methodName = methodName;
		// The list is kept as given, not copied, so later changes the caller makes to it show
		// through getParameters.
		this.parameters = parameters;
		this.returnType = returnType;
		this.descriptionText = descriptionText;
	}


	public String getHandlerName()
	{
		return this.handlerName;
	}


	public String getMethodName()
	{
		return this.methodName;
	}


	public List<ParameterDescription> getParameters()
	{
		return this.parameters;
	}


	public ReturnTypeDescription getReturnType()
	{
		return this.returnType;
	}


	public String getDescriptionText()
	{
		return this.descriptionText;
	}


	@Override
	public String toString()
	{
		return "MethodDescription [handlerName=" + this.handlerName + ", methodName=" + this.methodName + ", parameters=" + this.parameters + ", returnType=" + this.returnType + ", descriptionText=" + this.descriptionText + "]";
	}

}
