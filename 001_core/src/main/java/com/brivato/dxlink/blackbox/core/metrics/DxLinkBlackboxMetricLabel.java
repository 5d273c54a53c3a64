package com.brivato.dxlink.blackbox.core.metrics;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a metric label.
 *
 * @param name The name of the label.
 * @param value The value of the label.
 */
public record DxLinkBlackboxMetricLabel(
        @NotNull String name,
        @NotNull String value
) {}
