/*
 * Describes a method's return type as a type name plus a polymorph flag, set once by a
 * constructor.
 */
package de.dfki.delight.server.doc;

public class ReturnTypeDescription
{
	private String type;
	private boolean isPolymorph;


	/**
	 * Defaults the polymorph flag to false.
	 */
	public ReturnTypeDescription(String type)
	{
		this(type, false);
	}


	public ReturnTypeDescription(String type, boolean isPolymorph)
	{
		this.type = type;
		this.isPolymorph = isPolymorph;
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
		return "ReturnTypeDescription [type=" + this.type + ", isPolymorph=" + this.isPolymorph + "]";
	}
}
