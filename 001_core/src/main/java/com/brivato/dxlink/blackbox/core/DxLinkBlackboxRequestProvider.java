package com.brivato.dxlink.blackbox.core;

/**
 * The interface for receiving {@link DxLinkBlackboxProbeRequest request}.
 *
 */
interface DxLinkBlackboxRequestProvider {
    /**
     * A null return ends the run loop, and so does a thrown exception.
     */
    DxLinkBlackboxProbeRequest getProbeRequest() throws Exception;
}
