/*
 * Describes one method parameter by name, type name as text and a polymorph flag, all fixed by the
 * constructor and read back through getters.
 */
package de.dfki.delight.server.doc;

public class ParameterDescription
{
	private String name;
	private String type;
	private boolean isPolymorph;


	public ParameterDescription(String name, String type, boolean isPolymorph)
	{
		this.name = name;
		this.type = type;
		this.isPolymorph = isPolymorph;
	}


	public String getName()
	{
		return this.name;
	}


	public String getType()
	{
		return this.type;
	}


	public boolean isPolymorph()
	{
		return this.isPolymorph;
	}


	@Override
	public String toString()
	{
		return "ParameterDescription [name=" + this.name + ", type=" + this.type + ", isPolymorph=" + this.isPolymorph + "]";
	}
}
