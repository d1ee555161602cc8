/*
 * Declares the example service. Most of its methods echo back a single argument named
 * "value2bounce", covering primitives, boxed values, arrays, lists, beans and streams. The @Named
 * annotations give each parameter its name. ExampleServiceTestBase calls these methods through its
 * api field and compares each result with the value it sent.
 */
package de.dfki.delight.example;

import de.dfki.delight.annotation.Documentation;
import de.dfki.delight.annotation.HideValueLogs;
import de.dfki.delight.annotation.InjectRequest;
import de.dfki.delight.annotation.Polymorph;

import java.io.InputStream;
import java.util.List;

import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ExampleServiceInterface {

	@Documentation("Herr Kommissar aus dem Interface :)")
	public void allesKlar();

	void checkErrorLog4HiddenPasswort(@Named("username") String username,
			@Named("password2hide") @HideValueLogs String password2hide)
			throws Exception;

	TestPojo bounce(@Named("value2bounce") TestPojo value2bounce);

	TestPojo[] bounceArray(@Named("value2bounce") TestPojo[] value2bounce);

	@Documentation("Leafs interface implementations of passed parameters or returned values untouched")
	@Polymorph
	List<TestPojo> bounceBeanList(
			@Named("value2bounce") @Polymorph List<TestPojo> value2bounce);

	byte bounceByte(@Named("value2bounce") byte value2bounce);

	byte[] bounceByteArray(@Named("value2bounce") byte[] value2bounce);

	char bounceChar(@Named("value2bounce") char value2bounce);

	double bounceDouble(@Named("value2bounce") double value2bounce);

	float bounceFloat(@Named("value2bounce") float value2bounce);

	float[] bounceFloatArray(@Named("value2bounce") float[] value2bounce);

	Float bounceFloatObj(@Named("value2bounce") Float value2bounce);

	InputStream bounceInputStream(@Named("value2bounce") InputStream value2bounce);

	int bounceInt(@Named("value2bounce") int value2bounce);

	long bounceLong(@Named("value2bounce") long value2bounce);

	short bounceShort(@Named("value2bounce") short value2bounce);

	String bounceString(@Named("value2bounce") String value2bounce);

	String[] bounceStringArray(@Named("value2bounce") String[] value2bounce);

	List<String> bounceStringList(
			@Named("value2bounce") List<String> value2bounce);

	/**
	 * Demonstrates a complex return value. Umlaut oe '&ouml;' in javadoc
	 */
	@Documentation("Demonstrates a complex return value. Umlaut oe '\u00f6' in javadoc")
	TestPojo hello();

	/**
	 * Overloads the no-argument hello; the test base expects the reply to contain both the servlet
	 * context path and the given message.
	 */
	String hello(@Named("message") String message);

	byte[] primitiveTypes(int[] integerArray,
			short[] shortArray);

	public void unsichtbar();

	String withHttpServletParam(String text, @InjectRequest HttpServletRequest request,
			int number, @InjectRequest HttpServletResponse response);

	public void zebrah();
}
