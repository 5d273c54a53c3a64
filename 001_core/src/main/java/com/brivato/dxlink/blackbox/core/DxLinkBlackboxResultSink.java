package com.brivato.dxlink.blackbox.core;

/**
 * The interface of accepting results of {@link DxLinkBlackboxProber probes}.
 *
 */
interface DxLinkBlackboxResultSink {
    /**
     * Called concurrently from probe threads; exceptions go to the error sink.
     */
    void accept(int requestId, DxLinkBlackboxProbeResult result);
}
