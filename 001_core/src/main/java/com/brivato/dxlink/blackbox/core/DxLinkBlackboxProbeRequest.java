package com.brivato.dxlink.blackbox.core;

import java.util.Map;

/**
 * Request to perform a probe.
 *
 * @param requestId identifier of the request
 * @param timeLimit the time limit within which the prober must return the result
 * @param options   a {@link Map} options
 */
public record DxLinkBlackboxProbeRequest(int requestId, int timeLimit, Map<String, String> options) {

    /**
     * Uses the key "target" to get the target option
     */
    private static final String TARGET_OPTION_KEY = "target";

    public String getTarget() {
        if (options.containsKey(TARGET_OPTION_KEY)) {
            return options.get(TARGET_OPTION_KEY);
        }
        // Callers get an exception, not null, when no target is given.
        throw new IllegalArgumentException("Target option is required");
    }

    public String getOption(String key) {
        return options.get(key);
    }

    /**
     * Returns the default when the option is absent or not a decimal int; for example, "abc" or
     * "1.5" both give defaultValue.
     */
    public int getOption(String key, int defaultValue) {
        String value = options.get(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean isValid() {
        // -1 marks a payload that could not be parsed or that repeats an option name; a request with
        // no options is also treated as invalid.
        return options != null && !options.isEmpty() && requestId != -1 && timeLimit != -1;
    }
}
