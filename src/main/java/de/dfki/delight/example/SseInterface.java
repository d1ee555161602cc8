/*
 * Declares server-sent-event streams under the handler name sse, each carrying a bean, an enum
 * constant, a list, an array or a list of arrays.
 */
package de.dfki.delight.example;

import de.dfki.delight.annotation.HandlerName;
import de.dfki.delight.feature.EventStream;
import de.dfki.delight.feature.SSE;

import java.util.List;

@HandlerName("sse")
public interface SseInterface {

    @SSE(autoReconnect = 20)
    EventStream<TestPojo> status(String data);

    @SSE
    EventStream<STATE> enum_status();
    
    @SSE
    EventStream<List<String>> generics();
    
    @SSE
    EventStream<List<String[]>> genericsOfArray();

    @SSE
    EventStream<String[]> arrays();

    /**
     * Constants A to E are the values that enum_status can carry.
     */
    enum STATE {
        A, B, C, D, E
    }
}
