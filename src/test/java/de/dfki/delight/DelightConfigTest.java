package de.dfki.delight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import de.dfki.delight.common.JsonParameterConversionManager;
import de.dfki.delight.server.JsonOverHttpServletRequestHandler;
import de.dfki.delight.transport.HttpMethodCallSender;

import org.junit.Test;

public class DelightConfigTest {

	@Test
	public void defaultConfigSetsTheJsonOverHttpClasses() throws Exception {
		DelightConfig cfg = DelightConfigFinder.getDefaultConfig();
		assertEquals(JsonOverHttpServletRequestHandler.class, cfg.getServletRequestHandlerClass());
		assertEquals(JsonParameterConversionManager.class, cfg.getParameterConversionManagerClass());
		assertEquals(HttpMethodCallSender.class, cfg.getMethodCallSenderClass());
		assertFalse((boolean) cfg.getOption(JsonOverHttpServletRequestHandler.Option.STRICT_SAME_ORIGIN_POLICY));
	}

	@Test
	public void toBuilderLeavesTheConfigUnchanged() throws Exception {
		DelightConfig cfg = DelightConfigFinder.getDefaultConfigBuilder().setOption("a", "1").build();
		DelightConfig changed = cfg.toBuilder().setOption("a", "2").setOption("b", "3").build();
		assertEquals("1", cfg.getOption("a"));
		assertNull(cfg.getOption("b"));
		assertEquals("2", changed.getOption("a"));
		assertEquals(JsonParameterConversionManager.class, changed.getParameterConversionManagerClass());
	}
}
