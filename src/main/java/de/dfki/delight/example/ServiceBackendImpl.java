/*
 * Example backend returning a sentence that contains the given number.
 */
package de.dfki.delight.example;

public class ServiceBackendImpl implements ServiceBackendApi {

	@Override
	public String explain(int answer) {
		return "The answer is " + answer;
	}
}
