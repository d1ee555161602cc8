/*
 * Chooses how a call result is written to the HTTP response. createFrom picks one of three
 * WritableEntity subclasses from the result's API representation class. Each subclass passes its
 * content type to the base constructor and writes the body in writeBody.
 */
package de.dfki.delight.server;

import de.dfki.delight.common.ParameterValue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

public class WritableEntityFactory {

	public static final Charset UTF_8 = Charset.forName("utf-8");

	/**
	 * Writes the value's toString as UTF-8 bytes under a plain-text content type.
	 */
	public static class LiteralEntity extends WritableEntity {

		public LiteralEntity(ParameterValue v) {
			super("text/plain; charset=utf-8", v);
		}

		@Override
		public void writeBody(OutputStream os) throws Exception {
			os.write(getEntity().getValue().toString().getBytes(UTF_8));
		}
	}

	public static class StreamEntity extends WritableEntity {

		public StreamEntity(ParameterValue v) {
			super("application/octet-stream", v);
		}

		@Override
		public void writeBody(OutputStream os) throws Exception {
			// The result stream is copied as raw bytes, then closed.
			try (InputStream inputStream = getEntity().getValueAsStream()) {
				IOUtils.copy(inputStream, os);
			}
		}
	}

	/**
	 * Writes the value's toString as UTF-8 bytes, like LiteralEntity; only the declared content
	 * type differs.
	 */
	public static class JsonEntity extends WritableEntity {

		public JsonEntity(ParameterValue v) {
			super("application/json; charset=utf-8", v);
		}

		@Override
		public void writeBody(OutputStream os) throws Exception {
			os.write(getEntity().getValue().toString().getBytes(UTF_8));
		}
	}

	/**
	 * The checks run in order: literal types first, then InputStream and its subclasses, and every
	 * other class falls through to JSON.
	 */
	public static WritableEntity createFrom(ParameterValue v) {
		// Example: Integer or int gives a LiteralEntity, FileInputStream a StreamEntity, and List
		// a JsonEntity. void is sent as a literal as well.
		Class<?> apiRepClass = v.getParameterInfo().getApiRepresentationClass();
		if (apiRepClass.equals(void.class) || apiRepClass.equals(String.class)
				|| apiRepClass.equals(Short.TYPE) || apiRepClass.equals(Short.class)
				|| apiRepClass.equals(Integer.TYPE) || apiRepClass.equals(Integer.class)
				|| apiRepClass.equals(Long.TYPE) || apiRepClass.equals(Long.class)
				|| apiRepClass.equals(Float.TYPE) || apiRepClass.equals(Float.class)
				|| apiRepClass.equals(Double.TYPE) || apiRepClass.equals(Double.class)
				|| apiRepClass.equals(Character.TYPE) || apiRepClass.equals(Character.class)
				|| apiRepClass.equals(Byte.TYPE) || apiRepClass.equals(Byte.class)
				|| apiRepClass.equals(Boolean.TYPE) || apiRepClass.equals(Boolean.class)) {
			return new LiteralEntity(v);
		} else if (InputStream.class.isAssignableFrom(apiRepClass)) {
			return new StreamEntity(v);
		} else {
			return new JsonEntity(v);
		}
	}

}
