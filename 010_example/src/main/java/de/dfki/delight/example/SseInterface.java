/*
 * Declares three server-sent event streams: TestPojo status by name, enum states, and string
 * lists.
 */
package de.dfki.delight.example;

import de.dfki.delight.feature.EventStream;
import de.dfki.delight.feature.SSE;

import java.util.List;

public interface SseInterface
{

    enum STATE {A, B, C, D, E}

    @SSE
    EventStream<TestPojo> status(String name);
    
    @SSE
    EventStream<STATE> enum_status();
    
    @SSE
    EventStream<List<String>> generics();
}
