/*
 * Defines the single source of a config builder, whose result is built on demand.
 */
package de.dfki.delight;

public interface ConfigProvider {
    DelightConfigBuilder getConfigBuilder();

    default DelightConfig getConfig() {
        return getConfigBuilder().build();
    }
}
