package com.brivato.dxlink.blackbox.core.metrics;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A class that implements the {@link DxLinkBlackboxMetricSerializer} interface.
 * This class is responsible for serializing metrics to a Prometheus format. It converts a list of
 * {@link DxLinkBlackboxMetric} objects into a string where each metric is represented by its name,
 * its labels (if any), and its value. The labels are formatted as key-value pairs enclosed in curly braces
 * and separated by commas.
 * The serialized metric string is then joined together with newline characters to create a single string
 * that represents all the metrics in a format that can be consumed by Prometheus.
 */
public class DxLinkBlackboxPrometheusMetricSerializer implements DxLinkBlackboxMetricSerializer<String> {

    /**
     * An empty list yields an empty string, and lines are joined with no trailing newline after
     * the last metric.
     */
    @Override
    public String serialize(List<DxLinkBlackboxMetric> metrics) {
        // For example, name "up", label job=a and value 1.0 give "up{job=a} 1.0", while a metric
        // with no labels omits the braces entirely.
        return metrics.stream()
                .map(metric -> metric.name() + (metric.labels().length > 0 ? Arrays.stream(metric.labels())
                        .map(label -> label.name() + "=" + label.value())
                        .collect(Collectors.joining(",", "{", "}")) : "") + " " + metric.value())
                .collect(Collectors.joining("\n"));
    }

}
