/*
 * Declares a single call that returns a map from string keys to object values.
 */
package de.dfki.delight.example;

import java.util.Map;

public interface SimpleApi {
     Map<String,Object> valueDump();
}
