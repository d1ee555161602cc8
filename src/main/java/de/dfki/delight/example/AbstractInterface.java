/*
 * Base class whose subclasses must implement one action taking text.
 */
package de.dfki.delight.example;

public abstract class AbstractInterface
{
    public abstract void doSomething(String text);
}
