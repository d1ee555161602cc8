/*
 * Declares the remote API that ExampleHandler implements and ExampleClient calls through a proxy.
 * Most parameters carry @Named, and most bounce methods take and return a single type, covering
 * primitives, a wrapper, arrays, lists, a bean and a stream.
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

public interface ExampleHandlerInterface {

	@Documentation("Herr Kommissar aus dem Interface :)")
	void allesKlar();

	void checkErrorLog4HiddenPasswort(@Named("username") String username, @Named("password2hide") @HideValueLogs String password2hide) throws Exception;

	TestPojo bounce(@Named("value2bounce") TestPojo value2bounce);
	
	TestPojo[] bounceArray(@Named("value2bounce") TestPojo[] value2bounce);

	@Polymorph
	List<TestPojo> bounceBeanList(@Polymorph @Named("value2bounce") List<TestPojo> value2bounce);
	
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
	
	List<String> bounceStringList(@Named("value2bounce") List<String> value2bounce);
	
	TestPojo hello();

	String hello(@Named("message") String message);

	byte[] primitiveTypes(int[] integerArray, short[] shortArray);

	void unsichtbar();
	
	String withHttpServletParam(String dummy1, @InjectRequest HttpServletRequest req, int iDummy2, @InjectRequest HttpServletResponse resp);
	
	/**
	 * Test javadoc first sentence feature
	 */
	void zebrah();
}
