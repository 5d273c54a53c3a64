/*
 * Builds the prober that is run for each valid request.
 */
package com.brivato.dxlink.blackbox.core;

public interface DxLinkBlackboxProberFactory {
    DxLinkBlackboxProber createProbe(DxLinkBlackboxProbeRequest request);
}
