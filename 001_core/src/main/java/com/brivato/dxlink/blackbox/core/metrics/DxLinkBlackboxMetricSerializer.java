package com.brivato.dxlink.blackbox.core.metrics;

import java.util.List;

/**
 * Interface for serializing metrics.
 */
public interface DxLinkBlackboxMetricSerializer<T> {
    /**
     * Serializes a list of metrics.
     *
     * @param dxLinkBlackboxMetrics The list of metrics to serialize.
     * @return The serialized metrics.
     */
    T serialize(List<DxLinkBlackboxMetric> dxLinkBlackboxMetrics);
}
