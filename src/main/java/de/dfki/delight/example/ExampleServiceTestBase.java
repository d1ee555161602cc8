/*
 * Abstract JUnit 4 suite that checks that each bounce method of ExampleServiceInterface returns
 * what it was sent, plus one stream case, one primitive-array case and one servlet-context case.
 * Subclasses must assign the static api and contextPath before the tests run. Each test makes one
 * call on api and asserts on the result. Because the fields are static, every test in the running
 * subclass shares them.
 */
package de.dfki.delight.example;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Assert;
import org.junit.Test;

public abstract class ExampleServiceTestBase {
	/**
	 * Service under test; every test dereferences it, so it must be non-null before any test runs.
	 */
	static ExampleServiceInterface api;
	/**
	 * Path that useServletContext requires to appear inside the reply of hello(String).
	 */
	static String contextPath;


	@Test
	public void testBounce() {
		final TestPojo beanValue2bounce = new TestPojo(123, "321");
		final TestPojo bounced = api.bounce(beanValue2bounce);
		Assert.assertEquals(beanValue2bounce.getNumber(), bounced.getNumber());
		Assert.assertEquals(beanValue2bounce.getString(), bounced.getString());
	}

	@Test
	public void testBounceArray() {
		final TestPojo beanValue2bounce1 = new TestPojo(1111, "1!!!");
		final TestPojo beanValue2bounce2 = new TestPojo(222, "2!!!");
		final TestPojo[] value2bounce = new TestPojo[] { beanValue2bounce1, beanValue2bounce2 };

		final TestPojo[] bounceArray = api.bounceArray(value2bounce);
		// Compares both elements through TestPojo.equals before the length is checked, so this
		// line reads indexes 0 and 1 first.
		Assert.assertTrue(bounceArray[0].equals(beanValue2bounce1) && bounceArray[1].equals(beanValue2bounce2));
		Assert.assertEquals(2, bounceArray.length);
		Assert.assertEquals(beanValue2bounce1, bounceArray[0]);
		Assert.assertEquals(beanValue2bounce2, bounceArray[1]);
	}

	@Test
	public void testBounceBeanList() {
		final TestPojo beanValue2bounce1 = new TestPojo(1111, "1!!!");
		final TestPojo beanValue2bounce2 = new TestPojo(222, "2!!!");
		final List<TestPojo> value2bounce = new LinkedList<TestPojo>();
		value2bounce.add(beanValue2bounce1);
		value2bounce.add(beanValue2bounce2);

		final List<TestPojo> bounceBeanList = api.bounceBeanList(value2bounce);
		Assert.assertEquals(2, bounceBeanList.size());
		Assert.assertEquals(beanValue2bounce1, bounceBeanList.get(0));
		Assert.assertEquals(beanValue2bounce2, bounceBeanList.get(1));
	}

	@Test
	public void testBounceByte() {
		// Parses "5" into a Byte, which unboxes to the byte value 5.
		byte myByte = new Byte("5");
		final byte bounceByte = api.bounceByte(myByte);
		Assert.assertEquals(myByte, bounceByte);
	}

	@Test
	public void testBounceChar() {
		// Char 7 is a control character, not the digit '7', so the echo must keep the raw code
		// unit.
		char value2bounce = 7;
		final char bounceChar = api.bounceChar(value2bounce);
		Assert.assertEquals(value2bounce, bounceChar);
	}

	@Test
	public void testBounceDouble() {
		double value2bounce = 7;
		final double bounceDouble = api.bounceDouble(value2bounce);
		// A delta of 0.0 demands exact equality, which 7.0 can meet because it is exactly
		// representable.
		Assert.assertEquals(value2bounce, bounceDouble, 0.0);
	}

	@Test
	public void testBounceFloat() {
		float value2bounce = 7;
		final float bounced = api.bounceFloat(value2bounce);
		Assert.assertEquals(value2bounce, bounced, 0.0);
	}
	@Test
	public void testBounceFloatArray() {
		float[] value2bounce = new float[] { 7, 4, 3, 2 };
		final float[] bounced = api.bounceFloatArray(value2bounce);
		// Arrays.equals checks the length and then each element in order.
		Assert.assertTrue(Arrays.equals(value2bounce, bounced));
	}

	@Test
	public void testBounceFloatObj() {
		Float value2bounce = new Float(7);
		final Float bounced = api.bounceFloatObj(value2bounce);
		Assert.assertEquals(value2bounce, bounced);
	}

	@Test
	public void testBounceInt() {
		int value2bounce = 7;
		final int bounced = api.bounceInt(value2bounce);
		Assert.assertEquals(value2bounce, bounced);
	}

	@Test
	public void testBounceLong() {
		long value2bounce = 7;
		final long bounced = api.bounceLong(value2bounce);
		Assert.assertEquals(value2bounce, bounced);
	}

	@Test
	public void testBounceShort() {
		short value2bounce = 7;
		final short bounced = api.bounceShort(value2bounce);
		Assert.assertEquals(value2bounce, bounced);
	}

	@Test
	public void testBounceString() {
		String value2bounce = "bla";
		final String bounced = api.bounceString(value2bounce);
		Assert.assertEquals(value2bounce, bounced);
	}

	@Test
	public void testBounceStringArray() {
		// Splitting on single spaces yields four strings.
		String[] value2bounce = "7ffesa awe4f uztr3f zuilkl2f".split(" ");
		final String[] bounced = api.bounceStringArray(value2bounce);
		Assert.assertArrayEquals(value2bounce, bounced);
	}

	@Test
	public void testBounceStringList() {
		LinkedList<String> value2bounce = new LinkedList<>();
		value2bounce.add("hgtr7f");
		value2bounce.add("wt4retf");
		value2bounce.add("kiu3f");
		value2bounce.add("zul2f");
		final List<String> bounced = api.bounceStringList(value2bounce);
		Assert.assertEquals(value2bounce, bounced);
	}

	@Test
	public void testBounceStream() throws Exception {
		byte[] resourceBytes;
		// Reads the test resource fully into bytes, sends a fresh stream over those bytes and
		// compares them with the bytes of the reply.
		try (InputStream is = ExampleServiceTestBase.class.getResourceAsStream("binary_resource")) {
			resourceBytes = IOUtils.toByteArray(is);
			byte[] resultBytes;
			try (InputStream paramStream = new ByteArrayInputStream(resourceBytes)) {
				InputStream resultStream = api.bounceInputStream(paramStream);
				// The reply is read fully inside the inner try, before paramStream is closed.
				resultBytes = IOUtils.toByteArray(resultStream);
			}
			Assert.assertArrayEquals(resourceBytes, resultBytes);
		}
	}

	@Test
	public void primitiveArrays() throws Exception {
		int[] integerArray = new int[] { 74 };
		short[] shortArray = new short[] { 1, 2, 9 };
		final byte[] primitiveTypes = api.primitiveTypes(integerArray, shortArray);
		// Builds the expected text, for example "[74]" + "[1, 2, 9]" gives "[74][1, 2, 9]", and
		// then compares its UTF-8 bytes with the reply.
		final String s = Arrays.toString(integerArray) + Arrays.toString(shortArray);
		Assert.assertArrayEquals(s.getBytes(Charset.forName("utf-8")),
				primitiveTypes);
	}

	@Test
	public void useServletContext() {
		// Calls the hello(String) overload, whose reply must carry both the context path and the
		// message.
		String response = api.hello("a message");
		Assert.assertTrue("context path expected", response.contains(contextPath));
		Assert.assertTrue("message expected", response.contains("a message"));
	}
}
