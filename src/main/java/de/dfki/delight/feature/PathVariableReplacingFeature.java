package de.dfki.delight.feature;

import de.dfki.delight.DelightConfig;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Base class for features that involve path variables, e.g. &quot;/delight/feature.shiro/{contextPath}/&quot;.
 * </p>
 */
public abstract class PathVariableReplacingFeature implements BackendFeature {
	private static final Logger LOG = LoggerFactory.getLogger(PathVariableReplacingFeature.class);
	
	private DelightConfig config;
	
	private String[] processedPaths;
	
	/**
	 * @param config set injected config
	 */
	@Inject
	protected void setConfig(DelightConfig config) {
		this.config = config;
	}
	
	/**
	 * @return the config to use for this feature
	 */
	public DelightConfig getConfig() {
		return this.config;
	}
	
	/**
	 * replaces variables such as '{contextpath}' with the matching value from the Delight config.<br>
	 * try to replace 'contextpath' first, then '&lt;feature id&gt;.contextpath'
	 */
	@Override
	public String[] paths() {
		// The result is computed once and then reused, so later config changes are not picked up
		// and concurrent first calls may each compute it.
		if (processedPaths != null) {
			return processedPaths;
		}
		
		final String[] rawPaths = BackendFeature.super.paths();
		if (rawPaths == null) {
			return null;
		}
		
		// The greedy groups make each pass replace the last {...} in the path; the loop repeats
		// until none is left. For "/{a}/{b}" the {b} is replaced first, then the {a}. Replaced
		// text moves to the done suffix, so it is never searched again.
		final Pattern pattern = Pattern.compile("(.*)\\{(.+)\\}(.*)");
		
		final ArrayList<String> processed = new ArrayList<>(rawPaths.length);
		for (String path : rawPaths) {
			String done = "";
			for (;;) {
				final Matcher matcher = pattern.matcher(path);
				if (!matcher.matches()) {
					break;
				}
				
				final String varName = matcher.group(2);
				// The global option wins over the feature-scoped option "<id>.<name>". A
				// non-String option value throws ClassCastException.
				String replacement = getConfig().getOption(varName);
				if (replacement == null) {
					replacement = getConfig().getOption(id() + "." + varName);
					if (replacement == null) {
						// The placeholder "??name" keeps a recognizable path when the option is
						// missing.
						replacement = "??" + varName;
						LOG.warn("Option '{}' was not set in config", varName);
					}
				}
				
				// The value is taken literally: '$', '\\' and braces in it have no special meaning.
				done = replacement + matcher.group(3) + done;
				path = matcher.group(1);
			}
			processed.add(path + done);
		}
		
		processedPaths = processed.toArray(new String[0]);
		return processedPaths;
	}
	
	@Override
	public String toString() {
		return "Feature " + id();
	}
}
