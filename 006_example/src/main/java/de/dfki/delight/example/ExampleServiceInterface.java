package de.dfki.delight.example;

import de.dfki.delight.DelightException;
import de.dfki.delight.annotation.Documentation;
import de.dfki.delight.annotation.HideValueLogs;
import de.dfki.delight.annotation.InjectRequest;
import de.dfki.delight.annotation.Polymorph;

import java.io.InputStream;
import java.util.List;

import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A few methods to be used as rpc or documentation generation.
 */
public interface ExampleServiceInterface {
    /**
     * Use @Documentation to have a method description displayed in the
     * online-documentation.
     */
    @Documentation("Use @Documentation to have a method description displayed in the online-documentation.")
    public void allesKlar();

    /**
     * <pre>
     * These methods demonstrate java documentation.
     * </pre>
     */
    public void zebrah();

    /**
     * Using @HideValueLogs prevents a value from being displayed in the error
     * logs
     *
     * @param username
     * @param password2hide
     * @throws DelightException
     */
    @Documentation("@HideValueLogs prevents a value from being displayed in the error logs")
    public void hideParameterInErrorLog(@Named("username") String username, @Named("password2hide") @HideValueLogs String password2hide)
            throws DelightException;

    /**
     * Use @InjectRequest to access servlet parameters
     *
     * @param name
     * @param request
     * @param one
     * @param response
     * @return simple example parameter
     */
    public String withHttpServletParam(String name, @InjectRequest HttpServletRequest request, int one, @InjectRequest HttpServletResponse response);

    /**
     * @HideInDocumentation
     */
    public void unsichtbar();

    /**
     * Exception test
     *
     * @throws Exception
     */
    public void throwExecption() throws Exception;

    /**
     * This methods returns a TestPojo which should equal the 'value2bounce'-parameter
     *
     * @param value2bounce
     * @return this return value must equal the value2bounce parameter
     */
    public TestPojo bounce(@Named("value2bounce") TestPojo value2bounce);

    /**
     * Returns an array that should hold the same TestPojo elements in the same order as the
     * argument; the test checks length 2 and element-wise equality.
     */
    public TestPojo[] bounceArray(@Named("value2bounce") TestPojo[] value2bounce);

    /**
     * @Polymorph annotations leave interface implementations of handed over parameters or returned values untouched
     */
    public @Polymorph
    List<TestPojo> bounceBeanList(@Polymorph @Named("value2bounce") List<TestPojo> value2bounce);

    /**
     * The primitive bounce methods each return their argument unchanged, so any difference exposes
     * a conversion error in the transport.
     */
    public byte bounceByte(@Named("value2bounce") byte value2bounce);

    /**
     * The returned byte array must match the argument byte for byte.
     */
    public byte[] bounceByteArray(@Named("value2bounce") byte[] value2bounce);

    public char bounceChar(@Named("value2bounce") char value2bounce);

    public float bounceFloat(@Named("value2bounce") float value2bounce);

    /**
     * The boxed Float variant checks that wrapper types cross the transport the same way as the
     * primitive.
     */
    public Float bounceFloatObj(@Named("value2bounce") Float value2bounce);

    public float[] bounceFloatArray(@Named("value2bounce") float[] value2bounce);

    public double bounceDouble(@Named("value2bounce") double value2bounce);

    /**
     * The returned stream must yield exactly the bytes of the given stream; count is passed
     * alongside, and the test fills it with an arbitrary int.
     */
    public InputStream bounceInputStream(@Named("value2bounce") InputStream stream,
            @Named("count") int count);

    public int bounceInt(@Named("value2bounce") int value2bounce);

    public long bounceLong(@Named("value2bounce") long value2bounce);

    public short bounceShort(@Named("value2bounce") short value2bounce);

    /**
     * The string and it's length is returned. Unexpected length indicates encoding problems, e.g., for umlauts.
     *
     * @param value2bounce
     */
    public @Documentation("The string and it's length is returned. Unexpected length indicates encoding problems, e.g., for umlauts.")
    TestPojo bounceString(@Named("value2bounce") String value2bounce);

    /**
     * Element order must be kept, since the test compares arrays position by position.
     */
    public String[] bounceStringArray(@Named("value2bounce") String[] value2bounce);

    /**
     * The returned list must equal the argument under List.equals, so order and size both count.
     */
    public List<String> bounceStringList(@Named("value2bounce") List<String> value2bounce);

    /**
     * Demonstrates a complex return value. Umlaut oe 'ö' in javadoc
     *
     * @return a bean
     */
    public @Documentation("Demonstrates a complex return value. Umlaut oe '\u00F6' in javadoc")
    TestPojo hello();

    /**
     * The returned text must contain both the servlet context path and the message, which ties
     * this overload to a servlet setup.
     */
    public String hello(@Named("message") String message);

    /**
     * This demonstrates the use of primitive arrays as parameters and (binary) return type.
     *
     * @param ints
     * @param shorts
     */
    public byte[] primitiveTypes(int[] ints, short[] shorts);

}
