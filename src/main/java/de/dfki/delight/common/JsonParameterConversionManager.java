/*
 * Converts parameter values between their Java form and the text or stream that crosses HTTP,
 * using Gson for anything that is not a literal. Outgoing values are turned into transport form
 * one by one, and incoming values go the other way by their parameter's declared class and generic
 * type. Incoming values that all carry known names are first put into the signature's order.
 * Otherwise the inherited pairing by position is used.
 */
package de.dfki.delight.common;

import com.google.gson.Gson;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * JSON over HTTP representation: strings and primitives travel as their text, streams as they
 * are, every other value as JSON of its declared (generic) type.
 */
public class JsonParameterConversionManager extends AbstractParameterConversionManager {

	/**
	 * Lookup is by exact declared class, so any type not in this list, arrays of these included,
	 * is sent as JSON.
	 */
	private static final List<Class<?>> LITERAL_CLASSES = Arrays.asList(void.class, Void.class, String.class,
			short.class, Short.class, int.class, Integer.class, long.class, Long.class, float.class, Float.class,
			double.class, Double.class, char.class, Character.class, byte.class, Byte.class, boolean.class,
			Boolean.class);

	private final Gson gson = new Gson();

	/**
	 * When every transport value names a parameter of the signature, the values are converted in
	 * the signature's order, each by the parameter of its name; otherwise they are paired by
	 * position.
	 */
	@Override
	public List<Object> convertMethodParametersToApiRepresentation(MethodSignature sig,
			List<ParameterValue> parametersInTransportRepresentation) throws Exception {
		// The copy is sorted, so the caller's list keeps its own order.
		List<ParameterValue> values = new ArrayList<>(parametersInTransportRepresentation);
		// A single unnamed value or unknown name sends every value to positional pairing.
		if (!values.stream().allMatch(pv -> pv.getParameterName() != null && sig.getParameterInfoByName(pv.getParameterName()) != null)) {
			return super.convertMethodParametersToApiRepresentation(sig, parametersInTransportRepresentation);
		}
		// The sort key is the parameter's index in the signature. For example, values named b then
		// a, for a signature (a, b), come out as a then b.
		values.sort(Comparator.comparingInt(pv -> sig.getParameterInfos().indexOf(sig.getParameterInfoByName(pv.getParameterName()))));
		List<Object> params = new LinkedList<Object>();
		for (ParameterValue pv : values) {
			params.add(convertToApiRepresentation(sig.getParameterInfoByName(pv.getParameterName()), pv));
		}
		return params;
	}

	@Override
	public ParameterValue convertToTransportRepresentation(ParameterInfo parameterInfo, Object valueInApiRepresentation) {
		if (valueInApiRepresentation instanceof InputStream) {
			return new ParameterValue(parameterInfo, valueInApiRepresentation);
		}
		// The parameter's declared class decides this, not the runtime class of the value, and a
		// null literal travels as an empty string.
		if (LITERAL_CLASSES.contains(parameterInfo.getApiRepresentationClass())) {
			return new ParameterValue(parameterInfo, valueInApiRepresentation == null ? "" : valueInApiRepresentation.toString());
		}
		// Serializing with the generic type keeps the element types of lists and maps, e.g.
		// List<Foo> rather than a raw list.
		return new ParameterValue(parameterInfo, gson.toJson(valueInApiRepresentation, typeOf(parameterInfo)));
	}

	@Override
	public Object convertToApiRepresentation(ParameterInfo parameterInfo, ParameterValue valueInTransportRepresentation) {
		Class<?> cls = parameterInfo.getApiRepresentationClass();
		Object value = valueInTransportRepresentation.getValue();
		// A stream is read whole as UTF-8 and closed here, unless the parameter wants the stream
		// itself. A read failure becomes an IllegalArgumentException that names the parameter.
		if (value instanceof InputStream && !InputStream.class.equals(cls)) {
			try (InputStream is = (InputStream) value) {
				value = IOUtils.toString(is, StandardCharsets.UTF_8);
			} catch (Exception e) {
				throw new IllegalArgumentException("Could not read parameter " + parameterInfo.getParameterName(), e);
			}
		}
		// Values that are neither text nor streams are taken as already in API form and pass
		// unchanged.
		if (!(value instanceof String)) {
			return value;
		}
		String text = (String) value;
		if (String.class.equals(cls)) {
			return text;
		}
		if (char.class.equals(cls) || Character.class.equals(cls)) {
			// Only the first character counts; an empty text gives null.
			return text.isEmpty() ? null : text.charAt(0);
		}
		if (InputStream.class.equals(cls)) {
			return IOUtils.toInputStream(text, StandardCharsets.UTF_8);
		}
		// Everything else, numbers and booleans included, is parsed by Gson, so the text "42"
		// becomes 42 for an int parameter.
		return gson.fromJson(text, typeOf(parameterInfo));
	}

	/**
	 * Prefers the recorded generic type, e.g. List<String>, and falls back to the raw class where
	 * none was recorded.
	 */
	private static Type typeOf(ParameterInfo parameterInfo) {
		Type type = parameterInfo.getApiRepresentationType();
		return type != null ? type : parameterInfo.getApiRepresentationClass();
	}
}
