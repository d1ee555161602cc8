/*
 * Holds one message from method validation and whether it is lethal. The one-argument constructor
 * makes a non-lethal finding, and neither field changes after construction.
 */
package de.dfki.delight.common;

public class ValidationFinding
{

	private boolean isLethal = false;
	private String text;

	public boolean isLethal()
	{
		return isLethal;
	}

	public String getText()
	{
		return text;
	}

	public ValidationFinding(String txt)
	{
		this(false, txt);
	}

	public ValidationFinding(boolean isLethal, String txt)
	{
		this.isLethal = isLethal;
		this.text = txt;
	}

	@Override
	public String toString()
	{
		return "ValidationFinding [isLethal=" + isLethal + ", text=" + text + "]";
	}
	

}
