/*
 * Builds a reply that carries only the request id and an error message, then writes it in
 * Content-Length framing to its own buffer over the wrapped stream, holding that buffer's lock.
 */
package com.brivato.dxlink.blackbox.core;

import cloudprober.probes.external.CloudproberProbesExternal;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintStream;

class DxLinkBlackboxOutputStreamErrorSink implements DxLinkBlackboxErrorSink {
    private final BufferedOutputStream out;

    public DxLinkBlackboxOutputStreamErrorSink(PrintStream out) {
        // This buffer is separate from the result sink's. Utils.sendProbeReply flushes after each
        // reply, so no bytes stay in it.
        this.out = new BufferedOutputStream(out);
    }

    @Override
    public void accept(int requestId, String errorMessage) {
        // Exceptions may carry no message; protobuf setters reject null.
        var unsuccessfulReply = CloudproberProbesExternal.ProbeReply.newBuilder()
                .setRequestId(requestId)
                .setErrorMessage(errorMessage != null ? errorMessage : "")
                .build();
        // Send to stdout with HTTP-like header.
        try {
            synchronized (out) {
                Utils.sendProbeReply(unsuccessfulReply, out);
            }
        } catch (IOException e) {
            // accept declares no checked exceptions, so a failed write is rethrown unchecked to
            // the caller.
            throw new RuntimeException("Failed to send error probe reply", e);
        }
    }
}
