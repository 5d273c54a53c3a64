package com.brivato.dxlink.blackbox.core;

/**
 * The interface of accepting errors of {@link DxLinkBlackboxProber probes}.
 *
 */
interface DxLinkBlackboxErrorSink {
    /**
     * Called with a request id and a message that may be null.
     */
    void accept(int requestId, String errorMessage);
}
