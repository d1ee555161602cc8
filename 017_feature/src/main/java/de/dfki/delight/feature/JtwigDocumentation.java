/*
 * A ContextualizedDocumentation whose processText renders the text as an inline Jtwig template,
 * with the context's values as its model. JTWIG_CFG, which the documentation feature's classpath
 * templates also use, turns on strict rendering and makes the markdown escape engine the default.
 * As a result, inserted values appear literally instead of acting as markdown formatting.
 */
package de.dfki.delight.feature;

import de.dfki.delight.server.doc.ContextualizedDocumentation;

import org.jtwig.JtwigModel;
import org.jtwig.JtwigTemplate;
import org.jtwig.environment.DefaultEnvironmentConfiguration;
import org.jtwig.environment.EnvironmentConfiguration;
import org.jtwig.environment.EnvironmentConfigurationBuilder;
import org.jtwig.escape.EscapeEngine;

public class JtwigDocumentation extends ContextualizedDocumentation {

	// Escapes markdown control characters by prefixing them with a backslash
	private static EscapeEngine MARKDOWN_ESCAPE_ENGINE = new EscapeEngine() {

		// The backslash comes first so that the backslashes added for later characters are not
		// escaped again; "a_b.c" becomes "a\_b\.c".
		String[] REPLACE_CHARS = new String[] { "\\", "`", "*", "_", "{", "}", "[", "]", "(", ")", "#", "+",
				"-", ".", "!" };

		@Override
		public String escape(String input) {
			String out = input;
			for (String c : REPLACE_CHARS) {
				out = out.replace(c, "\\" + c);
			}
			return out;
		}
	};

	public static EnvironmentConfiguration JTWIG_CFG = new EnvironmentConfigurationBuilder(
			new DefaultEnvironmentConfiguration()).render().withStrictMode(true).and().escape()
					.withDefaultEngine("markdown").engines().add("markdown", JtwigDocumentation.MARKDOWN_ESCAPE_ENGINE)
					.and().and().build();

	public JtwigDocumentation(Context context, String text) {
		super(context, text);
	}

	public JtwigDocumentation(String text) {
		super(text);
	}

	@Override
	protected String processText(Context context, String source) {
		JtwigModel model = JtwigModel.newModel(context.asMap());
		JtwigTemplate template = JtwigTemplate.inlineTemplate(source, JTWIG_CFG);
		return template.render(model);
	}

}
