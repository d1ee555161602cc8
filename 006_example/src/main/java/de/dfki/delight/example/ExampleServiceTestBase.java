/*
 * Abstract JUnit suite that calls each method of ExampleServiceInterface through the static api
 * reference and checks what comes back. Most tests send a known value, bean, array, list or stream
 * and assert that the result equals it. The rest check a derived byte encoding, the message prefix
 * of a thrown exception, a reply that must contain the context path, and a non-null result when
 * the servlet arguments are null. Both static fields are read by the tests but never assigned
 * here, so a subclass or setup step must fill them before any test runs.
 */
package de.dfki.delight.example;

import de.dfki.delight.DelightException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.IOUtils;
import org.junit.Assert;
import org.junit.Test;

public abstract class ExampleServiceTestBase {
    /**
     * Every test dereferences this reference, so if it is null each test fails with a
     * NullPointerException.
     */
    static ExampleServiceInterface api;
    /**
     * Only useServletContext reads this value, and a null value makes its contains check throw.
     */
    static String contextPath;

    @Test
    public void testBounce() {
        TestPojo beanValue2bounce = new TestPojo(123, "321");

        TestPojo bounced = api.bounce(beanValue2bounce);

        // Fields are compared one by one, so this test does not depend on TestPojo.equals.
        Assert.assertEquals(beanValue2bounce.getNumber(), bounced.getNumber());
        Assert.assertEquals(beanValue2bounce.getString(), bounced.getString());
    }

    @Test
    public void testBounceArray() {
        TestPojo beanValue2bounce1 = new TestPojo(1111, "1!!!");
        TestPojo beanValue2bounce2 = new TestPojo(222, "2!!!");

        TestPojo[] value2bounce = {beanValue2bounce1, beanValue2bounce2};
        TestPojo[] bounceArray = api.bounceArray(value2bounce);

        // This and the assertions below use TestPojo.equals, so they check only what that method
        // compares. The length check comes after indexing, so a shorter result fails with an index
        // exception first.
        Assert.assertTrue(bounceArray[0].equals(beanValue2bounce1) && bounceArray[1].equals(beanValue2bounce2));
        Assert.assertEquals(2, bounceArray.length);
        Assert.assertEquals(beanValue2bounce1, bounceArray[0]);
        Assert.assertEquals(beanValue2bounce2, bounceArray[1]);
    }

    @Test
    public void testBounceBeanList() {
        TestPojo beanValue2bounce1 = new TestPojo(1111, "1!!!");
        TestPojo beanValue2bounce2 = new TestPojo(222, "2!!!");

        List<TestPojo> value2bounce = new LinkedList<>();
        value2bounce.add(beanValue2bounce1);
        value2bounce.add(beanValue2bounce2);

        List<TestPojo> bounceBeanList = api.bounceBeanList(value2bounce);
        // Positions are checked, so the list must keep its order as well as its contents.
        Assert.assertEquals(2, bounceBeanList.size());
        Assert.assertEquals(beanValue2bounce1, bounceBeanList.get(0));
        Assert.assertEquals(beanValue2bounce2, bounceBeanList.get(1));
    }

    @Test
    public void testBounceByte() {
        // Byte.valueOf parses the text to the boxed value 5, which is unboxed into the primitive.
        byte myByte = Byte.valueOf("5");
        byte bounceByte = api.bounceByte(myByte);
        Assert.assertEquals(myByte, bounceByte);
    }

    @Test
    public void bounceByteArray() {
        // Both sides of the comparison hold the same bytes, so the platform default charset does
        // not affect the outcome.
        byte[] byteArray = "somestring".getBytes();
        byte[] bounced = api.bounceByteArray(byteArray);
        Assert.assertArrayEquals(byteArray, bounced);
    }

    @Test
    public void testBounceChar() {
        // Value 7 is a non-printing control character, so the round trip must not drop or alter
        // it.
        char value2bounce = 7;
        char bounceChar = api.bounceChar(value2bounce);
        Assert.assertEquals(value2bounce, bounceChar);
    }

    @Test
    public void testBounceDouble() {
        double value2bounce = 7;
        double bounceDouble = api.bounceDouble(value2bounce);
        // A delta of 0 demands exact equality, and 7 is exactly representable, so the test allows
        // no rounding.
        Assert.assertEquals(value2bounce, bounceDouble, 0);
    }

    @Test
    public void testBounceFloat() {
        float value2bounce = 7;
        float bounced = api.bounceFloat(value2bounce);
        Assert.assertEquals(value2bounce, bounced, 0);
    }

    @Test
    public void testBounceFloatArray() {
        float[] value2bounce = {7, 4, 3, 2};
        float[] bounced = api.bounceFloatArray(value2bounce);
        Assert.assertTrue(Arrays.equals(value2bounce, bounced));
    }

    @Test
    public void testBounceFloatObj() {
        Float value2bounce = Float.valueOf(7);
        Float bounced = api.bounceFloatObj(value2bounce);
        // This compares the boxed objects with Float.equals, so a null result fails the test.
        Assert.assertEquals(value2bounce, bounced);
    }

    @Test
    public void testBounceInt() {
        int value2bounce = 7;
        int bounced = api.bounceInt(value2bounce);
        Assert.assertEquals(value2bounce, bounced);
    }

    @Test
    public void testBounceLong() {
        long value2bounce = 7;
        long bounced = api.bounceLong(value2bounce);
        Assert.assertEquals(value2bounce, bounced);
    }

    @Test
    public void testBounceShort() {
        short value2bounce = 7;
        short bounced = api.bounceShort(value2bounce);
        Assert.assertEquals(value2bounce, bounced);
    }

    @Test
    public void testBounceString() {
        // The string has seven characters, three of them umlauts, so the returned number must be
        // 7. Any other count shows that the characters changed on the way.
        String value2bounce = "bla_öäü";
        TestPojo bounced = api.bounceString(value2bounce);
        Assert.assertEquals(value2bounce, bounced.getString());
        Assert.assertEquals(value2bounce.length(), bounced.getNumber());
    }

    @Test
    public void testBounceStringArray() {
        String[] value2bounce = {"7ffesa", "awe4f", "uztr3f", "zuilkl2f"};
        String[] bounced = api.bounceStringArray(value2bounce);
        Assert.assertArrayEquals(value2bounce, bounced);
    }

    @Test
    public void testBounceStringList() {
        LinkedList<String> value2bounce = new LinkedList<>();
        value2bounce.add("hgtr7f");
        value2bounce.add("wt4retf");
        value2bounce.add("kiu3f");
        value2bounce.add("zul2f");

        List<String> bounced = api.bounceStringList(value2bounce);
        // List.equals compares the elements in order and ignores the list class, so any returned
        // List type passes.
        Assert.assertEquals(value2bounce, bounced);
    }

    @Test
    public void testBounceStream() throws Exception {
        byte[] resourceBytes = null;
        // Loads binary_resource from beside this class, and IOUtils.toByteArray reads it fully
        // before the copy is sent.
        try (InputStream resourceStream = ExampleServiceTestBase.class.getResourceAsStream("binary_resource")) {
            resourceBytes = IOUtils.toByteArray(resourceStream);

            try (InputStream paramStream = new ByteArrayInputStream(resourceBytes)) {

                // The count is random on each run, yet the assertion still expects the whole
                // resource back, so the result must not depend on count.
                InputStream resultStream = api.bounceInputStream(paramStream, new Random().nextInt());
                byte[] resultBytes = IOUtils.toByteArray(resultStream);
                Assert.assertArrayEquals(resourceBytes, resultBytes);
            }
        }

    }

    @Test
    public void primitiveArrays() throws Exception {
        int[] integerArray = {74};
        short[] shortArray = {1, 2, 9};
        byte[] primitiveTypes = api.primitiveTypes(integerArray, shortArray);
        //use same arrayToString implementation on both sides
        String s = Arrays.toString(integerArray) + Arrays.toString(shortArray);
        // For the arrays above, the expected text is [74][1, 2, 9], encoded as UTF-8 bytes.
        Assert.assertArrayEquals(s.getBytes(Charset.forName("utf-8")), primitiveTypes);
    }

    // needs servlet setup for this test class
    @Test
    public void useServletContext() {
        String response = api.hello("a message");
        Assert.assertTrue("context path expected", response.contains(contextPath));
        Assert.assertTrue("message expected", response.contains("a message"));
    }

    @Test
    public void testException() throws Exception {
        try {
            // The call must throw; the thrown exception is checked for the SERVER_EXCEPTION: prefix.
            api.throwExecption();
            // Assert.fail throws an AssertionError, which is an Error and not an Exception. It
            // escapes the catch below and fails the test instead of reaching the prefix check.
            Assert.fail("exception expected");
        } catch (Exception e) {
            e.printStackTrace();
            // If the exception message is null, startsWith throws and the test fails.
            Assert.assertTrue("not the generated exception", e.getMessage().startsWith("SERVER_EXCEPTION:"));
        }
    }

    /**
     * The test passes only if the call throws DelightException or a subclass of it; a normal
     * return fails it.
     */
    @Test(expected = DelightException.class)
    public void testHiddenParameter() throws Exception {
        api.hideParameterInErrorLog("userX", "the secret password");
    }

    @Test
    public void injectedServletClasses() {
        // servlet objects are passed as null; they are injected on the server side
        String result = api.withHttpServletParam("arg1", null, 2, null);
        // Only a non-null result is required; its content is not checked.
        Assert.assertNotNull(result);
    }

}
