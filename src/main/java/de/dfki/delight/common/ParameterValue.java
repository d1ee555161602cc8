/*
 * Wraps one transported argument value together with the optional ParameterInfo describing it,
 * plus a separately set original value. The name comes from the attached description, and
 * getValueAsStream gives typed access to stream payloads.
 */
package de.dfki.delight.common;

import java.io.InputStream;

public class ParameterValue
{
    private ParameterInfo parameterInfo;
    private Object value;
    /**
     * Neither constructor sets this field; it stays null until setOriginalValue is called.
     */
    private Object originalValue;

    public ParameterInfo getParameterInfo()
    {
        return parameterInfo;
    }

    public ParameterValue(Object value)
    {
        this(null, value);
    }

    public ParameterValue(ParameterInfo paramInfo, Object value)
    {
        this.parameterInfo = paramInfo;
        this.value = value;
    }
    
    public String getParameterName()
    {
        ParameterInfo i = getParameterInfo();
        // Values built with the one-argument constructor have no description, so they report no
        // name.
        if (i == null)
        {
            return null;
        }

        return i.getParameterName();
    }

    public Object getValue()
    {
        return value;
    }

    public void setOriginalValue(Object originalValue)
    {
        this.originalValue = originalValue;
    }
    
    public Object getOriginalValue()
    {
        return originalValue;
    }
    
    public InputStream getValueAsStream()
    {
        if (value instanceof InputStream)
        {
            return (InputStream) value;
        }

        throw new RuntimeException("value is not of type InputStream, " + "so you can not get it as InputStream");
    }
    
    @Override
    public String toString() {
        
        // String concatenation renders a null value as the text null.
        return ""+getValue();
    }

}
