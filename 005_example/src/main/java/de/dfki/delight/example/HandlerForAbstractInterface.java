/*
 * Implements AbstractInterface with a doSomething that only prints a fixed message to standard
 * output.
 */
package de.dfki.delight.example;

public class HandlerForAbstractInterface extends AbstractInterface {

  /* (non-Javadoc)
   * @see de.dfki.delight.example.AbstractInterface#doSomething()
   */
  @Override
  public void doSomething() {
    System.out.println("doing something ....");
  }
  
}
