/*
 * Implements the example service interface mostly with echo methods that return their argument
 * unchanged, plus a few methods that build strings from request data. The servlet context arrives
 * through the injected setter and is read later by hello(String), while init() and destroy() only
 * log when the lifecycle annotations trigger them. The remaining methods are empty, or they fail
 * on purpose to produce an error log.
 */
package de.dfki.delight.example;

import de.dfki.delight.annotation.Documentation;
import de.dfki.delight.annotation.InjectRequest;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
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

public class ExampleHandler implements ExampleServiceInterface {

	static final Logger LOG = LoggerFactory.getLogger(ExampleHandler.class);

	/**
	 * Set only through setServletContext and read only by hello(String), so it must be injected
	 * before that method runs or the dereference there fails.
	 */
	private ServletContext mServletContext;

	@Inject
	void setServletContext(ServletContext ctxt) {
		mServletContext = ctxt;
	}

	@PostConstruct
	public void init() {
		LOG.info("init()");
	}

	public void allesKlar() {
	}

	@Override
	public TestPojo bounce(TestPojo value2bounce) {
		// The echo methods hand back the very reference they received, so the caller gets the same
		// object or array and not a copy.
		return value2bounce;
	}

	@Override
	public TestPojo[] bounceArray(TestPojo[] value2bounce) {
		return value2bounce;
	}

	@Override
	public List<TestPojo> bounceBeanList(List<TestPojo> value2bounce) {
		LOG.info("bounceBeanList(value2bounce={})", value2bounce);
		// Logs the runtime class of the list, which shows the concrete List type it arrived as; a
		// null list would throw here.
		LOG.info("value2bounce={}", value2bounce.getClass());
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
	public TestPojo hello() {
		// Always builds a fresh pojo with the fixed values 23 and "hello".
		return new TestPojo(23, "hello");
	}

	@Override
	@Documentation("Just sends back a given message string. Makes use of injected ServletContext internally")
	public String hello(String message) {
		String webappLocation = mServletContext.getContextPath();
		// With context path "/app" and message "hi", this returns "running with context path
		// '/app' and got message: 'hi'".
		return "running with context path '" + webappLocation + "' and got message: '" + message + "'";

	}

	public byte[] primitiveTypes(int[] integerArray, short[] shortArray) {
		LOG.info("primitiveTypes(integerArray={}, shortArray={})", integerArray, shortArray);
		// Arrays.toString renders a null array as "null", so for {1, 2} and {3} this gives "[1,
		// 2][3]", which is then encoded as UTF-8 bytes.
		final String s = Arrays.toString(integerArray) + Arrays.toString(shortArray);
		return s.getBytes(Charset.forName("utf-8"));
	}

	@Documentation(hide = true)
	public void unsichtbar() {

	}

	@Override
	public String withHttpServletParam(String dummy1, @InjectRequest HttpServletRequest req, int iDummy2, @InjectRequest HttpServletResponse resp) {
		// Only the two @InjectRequest parameters are used; dummy1 and iDummy2 play no part in the
		// result.
		return "request URL:" + req.getRequestURI() + " with response Object " + resp.toString();
	}

	public void zebrah() {

	}

	@Override
	public void checkErrorLog4HiddenPasswort(String username, String password2hide) throws Exception {
		// Throws on every call whatever the arguments are, so the caller always sees an error.
		throw new Exception("This exception is to force an error log, for testing purposes. This is not an error.");
	}

	public void i_am_not_overriding_any_method_so_i_am_actually_a_local_method(){

	}


}
