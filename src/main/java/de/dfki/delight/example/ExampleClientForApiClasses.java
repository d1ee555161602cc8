package de.dfki.delight.example;

import de.dfki.delight.Delight;
import de.dfki.delight.DelightConfigFinder;
import de.dfki.delight.DelightException;

public class ExampleClientForApiClasses {

  /**
   * Calls the handler registered under "abstract", showing that a proxy can be built from an
   * abstract class as well as from an interface.
   */
  public static void main(String[] args) throws DelightException {
    // -----------------------------------------------
    // configure the client: load the config from a default location
    Delight delight = new Delight(DelightConfigFinder.getDefaultConfig());
    // -----------------------------------------------
    // obtain an example client instance
    AbstractInterface client = delight

        .connectingTo("http://localhost:8080/example-delight-webapp/delight")
        .usingApi("abstract", AbstractInterface.class);
    // -----------------------------------------------
    // call the client - communicates with the server
    client.doSomething("something");
  }

}
