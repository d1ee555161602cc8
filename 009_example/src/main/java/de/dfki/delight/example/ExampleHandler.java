/*
 * Implements ExampleServiceInterface as a test service. Most bounce methods return their argument
 * unchanged, covering primitives, boxed values, arrays, lists, beans and streams. A servlet
 * context arrives through the injected setter, and hello(String) reads it, so injection must
 * happen before that call. The init and destroy lifecycle hooks only log. Documentation
 * annotations attach descriptions to some methods or set hide=true on one.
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

/**
 * this class implements the {@link ExampleServiceInterface} and acts as a handler for it.
 * 
 */
public class ExampleHandler implements ExampleServiceInterface {
	static final Logger LOG = LoggerFactory.getLogger(ExampleHandler.class);
	/**
	 * Set only by setServletContext, and null until injection runs.
	 */
	private ServletContext mServletContext;

	public void allesKlar() {
	}

	public TestPojo bounce(TestPojo value2bounce) {
		// Returns the very reference it received, so null comes back as null and the bean is not
		// copied.
		return value2bounce;
	}

	public TestPojo[] bounceArray(TestPojo[] value2bounce) {
		return value2bounce;
	}

	public List<TestPojo> bounceBeanList(List<TestPojo> value2bounce) {
		return value2bounce;
	}

	public byte bounceByte(byte value2bounce) {
		return value2bounce;
	}

	public byte[] bounceByteArray(@Named("value2bounce") byte[] value2bounce) {
		return value2bounce;
	}

	public char bounceChar(char value2bounce) {
		return value2bounce;
	}

	public double bounceDouble(double value2bounce) {
		return value2bounce;
	}

	public float bounceFloat(float value2bounce) {
		return value2bounce;
	}

	public float[] bounceFloatArray(float[] value2bounce) {
		return value2bounce;
	}

	public Float bounceFloatObj(Float value2bounce) {
		return value2bounce;
	}

	/**
	 * The stream is handed back unread; nothing here reads or closes it.
	 */
	public InputStream bounceInputStream(InputStream value2bounce) {
		return value2bounce;
	}

	public int bounceInt(int value2bounce) {
		return value2bounce;
	}

	public long bounceLong(long value2bounce) {
		return value2bounce;
	}

	public short bounceShort(short value2bounce) {
		return value2bounce;
	}

	public String bounceString(String value2bounce) {
		return value2bounce;
	}

	public String[] bounceStringArray(String[] value2bounce) {
		return value2bounce;
	}

	public List<String> bounceStringList(List<String> value2bounce) {
		return value2bounce;
	}

	@PreDestroy
	public void destroy() {
		// Runs through @PreDestroy before the instance is discarded; it only logs.
		LOG.info("destroy()");
	}

	@Documentation("Demonstrates a complex return value. Umlaut oe '" + (char) 246 + "' in javadoc")
	public TestPojo hello() {
		return new TestPojo(23, "hello");
	}

	@Documentation("Just sends back a given message string")
	public String hello(String message) {
		// ServletContext.getRealPath may return null when the webapp has no file-system path,
		// which yields "running on 'null'".
		String webappLocation = mServletContext.getRealPath("/");
		return "running on '" + webappLocation + "' and got message: '" + message + "'";
	}

	@PostConstruct
	public void init() {
		// Runs through @PostConstruct after construction; it only logs.
		LOG.info("init()");
	}

	public byte[] primitiveTypes(int[] integerArray, short[] shortArray) {
		// Only the lengths are printed to standard output, or a null note for each missing array,
		// and the result is null on every path.
		if(integerArray == null) System.out.println("integerArray null"); else System.out.println(integerArray.length);
		if(shortArray == null) System.out.println("shortArray null"); else System.out.println(shortArray.length);

		return null;
	}

	@Inject
	void setServletContext(ServletContext ctxt) {
		// Must be called before hello(String), which dereferences the stored context.
		mServletContext = ctxt;
	}

	@Documentation(hide=true)
	public void unsichtbar() {
	}

	public String withHttpServletParam(String dummy1,@InjectRequest HttpServletRequest req, int iDummy2,@InjectRequest HttpServletResponse resp) {
		// Only req and resp are used; dummy1 and iDummy2 are ignored, and resp appears only
		// through its toString().
		return "request URL:" + req.getRequestURI() + " with response Object " + resp.toString();
	}

	public void zebrah() {
	}
	
	
	public void checkErrorLog4HiddenPasswort(String username, String password2hide) throws Exception {
		// Always throws, whatever the arguments, so every call ends in an exception.
		throw new Exception("This exception is to force an error log, for testing purposes. This is not an error.");
	}
	
	/// THIS METHOD DOES NOT OVERRIDE ANYTHING (it overrides nothing in superclass, it override nothing in interface - cause its signature is completely getting from heaven),
	// THUS IS MUST BE NOT BE COVERED AS REMOTE SERVICE
	public void i_am_not_overriding_any_method_so_i_am_actually_a_local_method() {
		
	}
}
