/*
 * Pairs a content type with a ParameterValue and writes both to a servlet response; subclasses
 * decide how the body bytes are produced.
 */
package de.dfki.delight.server;

import de.dfki.delight.common.ParameterValue;

import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

public abstract class WritableEntity {
    private String contentType;
    private ParameterValue entity;

    public WritableEntity(String contentType, ParameterValue v)
    {
        this.contentType = contentType;
        this.entity = v;
    }
    
    public String contentType ()
    {
        return contentType;
    }

    public ParameterValue getEntity()
    {
      return entity;
    }
    
    /**
     * Sets the content type before writing the body, since headers must be set before output
     * reaches the client.
     */
    public void writeTo (HttpServletResponse response) throws Exception
    {
        writeHeader(response);
        writeBody(response.getOutputStream());
    }

    public void writeHeader (HttpServletResponse response) throws Exception
    {
        response.setContentType(contentType());
    }

    public abstract void writeBody (OutputStream outputStream) throws Exception;
}
