/*
 * Holds one call request as a handler name, method name and parameter list, fixed at construction
 * and read through getters.
 */
package de.dfki.delight.transport;

import de.dfki.delight.common.ParameterValue;

import java.util.Collections;
import java.util.List;

public class MethodCall {

    private String                 handlerName;
    private String                 methodName;
    private List<ParameterValue>   methodParameters;

    public MethodCall(String handlerName, String methodName, List<ParameterValue> methodParameters) {
        this.handlerName = handlerName;
        this.methodName = methodName;
        // The list reference is kept as passed, so caller changes to it still show through the
        // getter.
        this.methodParameters = methodParameters;
    }

    public String getHandlerName() {
        return this.handlerName;
    }

    public String getMethodName() {
        return this.methodName;
    }

    public List<ParameterValue> getMethodParameters() {
        // Returns a read-only view, so callers cannot add or remove parameters through it.
        return Collections.unmodifiableList(this.methodParameters);
    }

    @Override
    public String toString() {
        return "MethodCall [handlerName=" + this.handlerName + ", methodName=" + this.methodName + ", methodParameters=" + this.methodParameters + "]";
    }

}
