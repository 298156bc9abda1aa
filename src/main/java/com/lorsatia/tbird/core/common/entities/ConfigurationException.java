/*
 * Checked exception carrying only a message about a configuration problem.
 */
package com.lorsatia.tbird.core.common.entities;

public final class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }
}
