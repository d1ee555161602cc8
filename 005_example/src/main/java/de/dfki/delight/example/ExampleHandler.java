/*
 * Implements ExampleHandlerInterface as the server side of the example. Most methods return their
 * argument unchanged, so a client can check that each type survives the round trip. The
 * ServletContext arrives through the @Inject setter before hello(String) can use it. init and
 * destroy only log the container's lifecycle calls.
 */
package de.dfki.delight.example;

import de.dfki.delight.common.Documentation;
import de.dfki.delight.common.InjectRequest;

import java.io.InputStream;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExampleHandler implements ExampleHandlerInterface {

	/**
	 * The logger is not static, so each handler instance holds its own logger field.
	 */
	Logger LOG = LoggerFactory.getLogger(ExampleHandler.class);
	
	private ServletContext mServletContext;
	
	@Override
	public void allesKlar() {
		
	}

	@Override
	public TestPojo bounce(TestPojo value2bounce) {
		return value2bounce;
	}

	@Override
	public TestPojo[] bounceArray(TestPojo[] value2bounce) {
		return value2bounce;
	}

	@Override
	public List<TestPojo> bounceBeanList(List<TestPojo> value2bounce) {
		return value2bounce;
	}

	@Override
	public byte bounceByte(byte value2bounce) {
		return value2bounce;
	}

	@Override
	public byte[] bounceByteArray(@Named("value2bounce") byte[] value2bounce) {
		return value2bounce;
	}

	@Override
	public char bounceChar(char value2bounce) {
		return value2bounce;
	}

	@Override
	public double bounceDouble(double value2bounce) {
		return value2bounce;
	}

	@Override
	public float bounceFloat(float value2bounce) {
		return value2bounce;
	}

	@Override
	public float[] bounceFloatArray(float[] value2bounce) {
		return value2bounce;
	}

	@Override
	public Float bounceFloatObj(Float value2bounce) {
		return value2bounce;
	}

	@Override
	public InputStream bounceInputStream(InputStream value2bounce) {
		
		// The stream is returned without being read here; ExampleClient copies whatever comes back
		// into a file.
		return value2bounce;
	}

	@Override
	public int bounceInt(int value2bounce) {
		return value2bounce;
	}

	@Override
	public long bounceLong(long value2bounce) {
		return value2bounce;
	}

	@Override
	public short bounceShort(short value2bounce) {
		return value2bounce;
	}

	@Override
	public String bounceString(String value2bounce) {
		
		return value2bounce;
	}

	@Override
	public String[] bounceStringArray(String[] value2bounce) {
		
		return value2bounce;
	}

	@Override
	public List<String> bounceStringList(List<String> value2bounce) {
		return value2bounce;
	}

	@PreDestroy
	public void destroy() {
		LOG.info("destroy()");
	}
	
	@Override
	@Documentation("Demonstrates a complex return value. Umlaut oe 'ö' in javadoc")
	public TestPojo hello() {
		return new TestPojo();
	}

	@Override
	@Documentation("Just sends back a given message string")
	public String hello(final String message) {
		// getRealPath("/") gives the webapp's directory on disk, or null if the container cannot
		// map it. For example, the message "hi" yields running on '<dir>' and got message: 'hi'.
		final String webappLocation = mServletContext.getRealPath("/");
		return "running on '" + webappLocation + "' and got message: '" + message + "'";
	}

	@PostConstruct
	public void init() {
		LOG.info("init()");
	}
	
	@Override
	public byte[] primitiveTypes(int[] integerArray, short[] shortArray) {
		// Only prints each array's length, or that it was null; the method always returns null.
		if (integerArray == null) System.out.println("integerArray null"); else System.out.println("" + integerArray.length);
		if (shortArray == null) System.out.println("shortArray null"); else System.out.println("" + shortArray.length);
		return null;
	}
	
	/**
	 * This setter is package-private. The dispatcher servlet's module binds ServletContext, which
	 * lets this injection be satisfied.
	 */
	@Inject
	void setServletContext(ServletContext ctxt) {
		mServletContext = ctxt;
	}

	@Override
	@Documentation(hide=true)
	public void unsichtbar() {
		
	}

	@Override
	public String withHttpServletParam(String dummy1, @InjectRequest HttpServletRequest req, int iDummy2, @InjectRequest HttpServletResponse resp) {
		
		// req and resp are the parameters marked @InjectRequest. Only the request URI and the
		// response's toString are used; dummy1 and iDummy2 are never read.
		return "request URL:" + req.getRequestURI() + " with response Object " + resp.toString();
	}
	
	@Override
	public void zebrah() {
		
	}

	@Override
	public void checkErrorLog4HiddenPasswort(String username, String password2hide) throws Exception {
		
		// Always throws, whatever the arguments, so every call ends in an error; the interface
		// marks password2hide with @HideValueLogs.
		throw new Exception("This exception is to force an error log, for testing purposes. This is not an error.");
		
	}
}
