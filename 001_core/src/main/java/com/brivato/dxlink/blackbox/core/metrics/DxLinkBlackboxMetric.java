package com.brivato.dxlink.blackbox.core.metrics;

/**
 * Represents a metric with a name, a value, and optional labels.
 *
 * @param name The name of the metric.
 * @param value The value of the metric.
 * @param labels The labels associated with the metric.
 */
public record DxLinkBlackboxMetric(
        String name,
        Double value,
        DxLinkBlackboxMetricLabel... labels
) {}
