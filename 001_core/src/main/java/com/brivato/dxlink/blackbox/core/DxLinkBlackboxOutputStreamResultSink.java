/*
 * Turns a probe result into a reply for the request id. An error result carries its message, and a
 * success result carries its metrics as a payload built by the Prometheus serializer. Each reply
 * is written in Content-Length framing through Utils.sendProbeReply while the sink holds its
 * buffer's lock, so probe threads finishing together do not interleave bytes in this buffer.
 */
package com.brivato.dxlink.blackbox.core;

import cloudprober.probes.external.CloudproberProbesExternal;

import com.brivato.dxlink.blackbox.core.metrics.DxLinkBlackboxMetric;
import com.brivato.dxlink.blackbox.core.metrics.DxLinkBlackboxMetricSerializer;
import com.brivato.dxlink.blackbox.core.metrics.DxLinkBlackboxPrometheusMetricSerializer;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;

class DxLinkBlackboxOutputStreamResultSink implements DxLinkBlackboxResultSink {
    private final BufferedOutputStream out;

    public DxLinkBlackboxOutputStreamResultSink(PrintStream out) {
        this.out = new BufferedOutputStream(out);
    }

    @Override
    public void accept(int requestId, DxLinkBlackboxProbeResult result) {
        // The switch covers both records the sealed interface permits, so it needs no default
        // branch. If a prober returns null, the switch throws NullPointerException, and the run
        // loop's task catch turns that into an error reply.
        switch (result) {
            case DxLinkBlackboxProbeResult.Error(String errorMessage) -> {
                var unsuccessfulReply = CloudproberProbesExternal.ProbeReply.newBuilder()
                        .setRequestId(requestId)
                        .setErrorMessage(errorMessage)
                        .build();
                // Send to stdout with HTTP-like header.
                try {
                    synchronized (out) {
                        Utils.sendProbeReply(unsuccessfulReply, out);
                    }
                } catch (IOException e) {
                    throw new RuntimeException("Failed to send error probe reply", e);
                }
            }
            case DxLinkBlackboxProbeResult.Success(List<DxLinkBlackboxMetric> metrics) -> {
                // A new serializer is created for each success reply, so no serializer is shared
                // between probe threads.
                DxLinkBlackboxMetricSerializer<String> metricSerializer = new DxLinkBlackboxPrometheusMetricSerializer();
                String payload = metricSerializer.serialize(metrics);
                var successfulReply = CloudproberProbesExternal.ProbeReply.newBuilder()
                        .setRequestId(requestId)
                        .setPayload(payload)
                        .build();
                // Send to stdout with HTTP-like header.
                try {
                    synchronized (out) {
                        Utils.sendProbeReply(successfulReply, out);
                    }
                } catch (IOException e) {
                    // A failed write becomes unchecked here, and the run loop's task catch then
                    // tries to send an error reply instead.
                    throw new RuntimeException("Failed to send success probe reply", e);
                }
            }
        }
    }
}
