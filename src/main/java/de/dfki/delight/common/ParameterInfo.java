/*
 * Describes one parameter or return value of an analysed method: its erased class, its generic
 * type, an optional name and its annotations. hasAnnotation matches annotation types exactly, and
 * isInjectedHttpServletParameter combines that check with a test for a servlet request or response
 * class.
 */
package de.dfki.delight.common;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ParameterInfo
{
    private Class<?> mApiRepresentationClass;
    private String mParameterName;
    private Type mApiRepresentationType;
    private Annotation[] mParamAnnotation;

    public Type getApiRepresentationType()
    {
        return mApiRepresentationType;
    }

    public void setApiRepresentationType(Type apiRepresentationType)
    {
        this.mApiRepresentationType = apiRepresentationType;
    }

    public Class<?> getApiRepresentationClass()
    {
        return mApiRepresentationClass;
    }

    public void setApiRepresentationClass(Class<?> apiRepresentationClass)
    {
        mApiRepresentationClass = apiRepresentationClass;
    }

    public String getParameterName()
    {
        return mParameterName;
    }

    public void setParameterName(String parameterName)
    {
        this.mParameterName = parameterName;
    }

    public Annotation[] getParameterAnnotations()
    {
        return mParamAnnotation;
    }

    public void setParameterAnnotation(Annotation[] paramAnnotation)
    {
        this.mParamAnnotation = paramAnnotation;
    }
    
    public <T extends Annotation> boolean hasAnnotation(Class<T> anno)
    {
        // Usable only after setParameterAnnotation; the analyzer sets annotations for parameters
        // but not for the return description, and iterating a null array throws.
        for (Annotation a : getParameterAnnotations())
        {
            if (a.annotationType().equals(anno))
            {
                return true;
            }
        }
        
        return false;
    }

    public <T extends Annotation> boolean isInjectedHttpServletParameter(Class<T> injectAnno)
    {
        if ( ! hasAnnotation(injectAnno))

        {
            return false;
        }
        
        // Passes only when the class is HttpServletRequest, HttpServletResponse or a subtype of
        // either; the marker annotation alone is not enough, so a String parameter carrying it
        // yields false.
        if ( ! HttpServletRequest.class.isAssignableFrom(getApiRepresentationClass())
          && ! HttpServletResponse.class.isAssignableFrom(getApiRepresentationClass()))
        {
            return false;
        }
        
        return true;

    }


}
