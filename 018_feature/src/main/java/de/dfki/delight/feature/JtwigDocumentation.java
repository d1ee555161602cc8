/*
 * A ContextualizedDocumentation whose text is treated as an inline Jtwig template and rendered
 * against the context's variables.
 */
package de.dfki.delight.feature;

import de.dfki.delight.server.doc.ContextualizedDocumentation;

import org.jtwig.JtwigModel;
import org.jtwig.JtwigTemplate;
import org.jtwig.environment.DefaultEnvironmentConfiguration;
import org.jtwig.environment.EnvironmentConfiguration;
import org.jtwig.environment.EnvironmentConfigurationBuilder;

public class JtwigDocumentation extends ContextualizedDocumentation {

  /**
   * Shared by every instance and built once in strict mode, so a template variable missing from
   * the context makes rendering fail.
   */
  private static EnvironmentConfiguration JTWIG_CFG =
      new EnvironmentConfigurationBuilder(new DefaultEnvironmentConfiguration())
          .render().withStrictMode(true).and().build();

  public JtwigDocumentation(Context context, String text) {
    super(context, text);
  }

  public JtwigDocumentation(String text) {
    super(text);
  }

  @Override
  protected String processText(Context context, String source) {

    JtwigModel model = JtwigModel
        .newModel(context.asMap())
    ;
    // The source text itself is compiled as the template, so Jtwig syntax in the documentation is
    // expanded.
    JtwigTemplate template = JtwigTemplate.inlineTemplate(source, JTWIG_CFG);

    return template.render(model);
  }
}
