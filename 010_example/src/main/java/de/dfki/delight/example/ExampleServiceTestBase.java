/*
 * Tests that send fixed values through a shared service client and check that each comes back
 * unchanged. The static api field must be assigned before any test runs. Most tests call one
 * bounce method with a literal value and compare the result to the input, either field by field,
 * by value, or element by element in order. The cases cover primitives, a boxed float, strings,
 * arrays and lists of beans and strings, a byte stream read from a classpath resource, and a void
 * call that takes primitive arrays.
 */
package de.dfki.delight.example;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public abstract class ExampleServiceTestBase {
    /**
     * Shared by all tests and never assigned in this class; code in the same package, such as a
     * subclass's setup, must set it before the tests run, or every test fails with a
     * NullPointerException.
     */
    static ExampleServiceInterface api;

    @Test
    public void testBounce() {
        TestPojo beanValue2bounce = new TestPojo(123, "321");
        TestPojo bounced = api.bounce(beanValue2bounce);
        // Compares the fields one by one, so this check does not depend on how TestPojo.equals is
        // defined.
        assertEquals(beanValue2bounce.getNumber() ,
                bounced.getNumber());
        assertEquals(beanValue2bounce.getString() ,
                bounced.getString());
    }

    @Test
    public void testBounceArray() {
        TestPojo beanValue2bounce1 = new TestPojo(1111, "1!!!");
        TestPojo beanValue2bounce2 = new TestPojo(222, "2!!!");
        TestPojo[] value2bounce = new TestPojo[]{beanValue2bounce1, beanValue2bounce2};
        TestPojo[] bounceArray = api.bounceArray(value2bounce);
        //test for number and string values
        assertTrue(bounceArray[0].equals(beanValue2bounce1) && bounceArray[1].equals(beanValue2bounce2));
        assertEquals(2, bounceArray.length);
        assertEquals(beanValue2bounce1, bounceArray[0]);
        assertEquals(beanValue2bounce2, bounceArray[1]);
    }

    @Test
    public void testBounceBeanList() {
        TestPojo beanValue2bounce1 = new TestPojo(1111, "1!!!");
        TestPojo beanValue2bounce2 = new TestPojo(222, "2!!!");
        // Elements are checked by index below, so the service must keep the list order.
        List<TestPojo> value2bounce = new LinkedList<>();
        value2bounce.add(beanValue2bounce1);
        value2bounce.add(beanValue2bounce2);
        List<TestPojo> bounceBeanList = api.bounceBeanList(value2bounce);
        assertEquals(2, bounceBeanList.size());
        assertEquals(beanValue2bounce1, bounceBeanList.get(0));
        assertEquals(beanValue2bounce2, bounceBeanList.get(1));
    }

    @Test
    public void testBounceByte() {
        // Byte.valueOf("5") gives a Byte that unboxes to the value 5.
        byte myByte = Byte.valueOf("5");
        byte bounceByte = api.bounceByte(myByte);
        assertEquals(myByte, bounceByte);
    }

    @Test
    public void testBounceChar() {
        // This is the char with code 7, a control character, not the digit '7'.
        char value2bounce = 7;
        char bounceChar = api.bounceChar(value2bounce);
        assertEquals(value2bounce, bounceChar);
    }

    @Test
    public void testBounceDouble() {
        double value2bounce = 7;
        double bounceDouble = api.bounceDouble(value2bounce);
        // A delta of 0 requires exact equality; 7 is exactly representable as a double, so only a
        // lossless round trip passes.
        assertEquals(value2bounce, bounceDouble, 0);
    }

    @Test
    public void testBounceFloat() {
        float value2bounce = 7;
        float bounced = api.bounceFloat(value2bounce);
        assertEquals(value2bounce, bounced, 0);
    }

    @Test
    public void testBounceFloatArray() {
        float[] value2bounce = new float[]{7, 4, 3, 2};
        float[] bounced = api.bounceFloatArray(value2bounce);
        // Arrays.equals checks the length and then each element in order, so a reordered or
        // truncated result fails.
        assertTrue(Arrays.equals(value2bounce, bounced));
    }

    @Test
    public void testBounceFloatObj() {
        Float value2bounce = 7f;
        Float bounced = api.bounceFloatObj(value2bounce);
        // With boxed values assertEquals uses Float.equals, so a null result fails.
        assertEquals(value2bounce, bounced);
    }

    @Test
    public void testBounceInt() {
        int value2bounce = 7;
        int bounced = api.bounceInt(value2bounce);
        assertEquals(value2bounce, bounced);
    }

    @Test
    public void testBounceLong() {
        long value2bounce = 7;
        long bounced = api.bounceLong(value2bounce);
        assertEquals(value2bounce, bounced);
    }

    @Test
    public void testBounceShort() {
        short value2bounce = 7;
        short bounced = api.bounceShort(value2bounce);
        assertEquals(value2bounce, bounced);
    }

    @Test
    public void testBounceString() {
        String value2bounce = "bla";
        String bounced = api.bounceString(value2bounce);
        assertEquals(value2bounce, bounced);
    }

    @Test
    public void testBounceStringArray() {
        String[] value2bounce = new String[]{"7ffesa", "awe4f", "uztr3f", "zuilkl2f"};
        String[] bounced = api.bounceStringArray(value2bounce);
        assertArrayEquals(value2bounce, bounced);
    }

    @Test
    public void testBounceStringList() {
        LinkedList<String> value2bounce = new LinkedList<>();
        value2bounce.add("hgtr7f");
        value2bounce.add("wt4retf");
        value2bounce.add("kiu3f");
        value2bounce.add("zul2f");
        List<String> bounced = api.bounceStringList(value2bounce);
        // List.equals compares elements in order regardless of the List implementation, so the
        // service may return any List type.
        assertEquals(value2bounce, bounced);
    }

    @Test
    public void testBounceStream() throws Exception {
        //read the test resource
        byte[] resourceBytes;
        // The resource name is resolved relative to this class's package; if it is missing, the
        // stream is null and IOUtils.toByteArray throws.
        try (InputStream inputStream = ExampleServiceTestBase.class.getResourceAsStream("binary_resource")) {
            resourceBytes = IOUtils.toByteArray(inputStream);

            //service call
            InputStream resultStream = null;
            byte[] resultBytes;
            // Sends a copy built from the bytes already read, because the resource stream has been
            // consumed and the original bytes are still needed for the comparison.
            try (InputStream paramStream = new ByteArrayInputStream(resourceBytes)) {
                resultStream = api.bounceInputStream(paramStream);
                // The result is read fully before paramStream is closed at the end of this block.
                resultBytes = IOUtils.toByteArray(resultStream);
            }
            //test result
            assertArrayEquals(resourceBytes, resultBytes);
        }
    }


    @Test
    public void primitiveArrays() throws Exception {
        // Nothing is returned, so this test passes as long as the call throws nothing.
        int[] integerArray = new int[]{74};
        short[] shortArray = new short[]{1, 2, 9};
        //void call
        api.primitiveTypes(integerArray, shortArray);
    }


}
