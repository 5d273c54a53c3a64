package com.brivato.dxlink.blackbox.core;

import com.brivato.dxlink.blackbox.core.metrics.DxLinkBlackboxMetric;

import java.util.List;

/**
 * Represents the result of a probe operation.
 */
public sealed interface DxLinkBlackboxProbeResult permits DxLinkBlackboxProbeResult.Success, DxLinkBlackboxProbeResult.Error {

    /**
     * Represents a successful probe.
     *
     * @param metrics the list of metrics collected during the probe
     */
    record Success(List<DxLinkBlackboxMetric> metrics) implements DxLinkBlackboxProbeResult {
    }

    /**
     * Represents a failed probe.
     *
     * @param message the error message describing the failure
     */
    record Error(String message) implements DxLinkBlackboxProbeResult {

    }
}
