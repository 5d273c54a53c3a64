/*
 * Tests that the input-stream request provider reads one Cloudprober-framed ProbeRequest and turns
 * it into a DxLinkBlackboxProbeRequest holding the request id, the time limit and an option map.
 * The read helper wraps a payload in a frame and hands it to a new provider, so each call reads
 * exactly one frame. The tests also pin down which requests count as valid and how typed option
 * lookups fall back to defaults.
 */
package com.brivato.dxlink.blackbox.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cloudprober.probes.external.CloudproberProbesExternal.ProbeRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DxLinkBlackboxInputStreamRequestProviderTest {

    static DxLinkBlackboxProbeRequest read(byte[] payload) throws Exception {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // Same header that CloudproberStandIn.send writes; N is the payload length in bytes, not
        // characters.
        frame.write(("\nContent-Length: " + payload.length + "\n\n").getBytes(StandardCharsets.US_ASCII));
        frame.write(payload);
        return new DxLinkBlackboxInputStreamRequestProvider(new ByteArrayInputStream(frame.toByteArray()))
                .getProbeRequest();
    }

    @Test
    void turnsAFramedRequestIntoIdTimeLimitAndOptions() throws Exception {
        ProbeRequest.Builder request = ProbeRequest.newBuilder().setRequestId(3).setTimeLimit(2500);
        request.addOptionsBuilder().setName("target").setValue("ws://localhost:1/");
        // "abc" cannot be read as a number, which sets up the fallback checked below.
        request.addOptionsBuilder().setName("handshake_timeout").setValue("abc");

        DxLinkBlackboxProbeRequest probeRequest = read(request.build().toByteArray());

        assertEquals(new DxLinkBlackboxProbeRequest(3, 2500,
                Map.of("target", "ws://localhost:1/", "handshake_timeout", "abc")), probeRequest);
        assertTrue(probeRequest.isValid());
        assertEquals("ws://localhost:1/", probeRequest.getTarget());
        // The option is present but does not parse, so the expected result is the given default of
        // 1000 rather than an exception.
        assertEquals(1000, probeRequest.getOption("handshake_timeout", 1000));
    }

    @Test
    void anUnparseablePayloadARepeatedOptionOrARequestWithoutOptionsIsNotValid() throws Exception {
        // These bytes do not parse as a ProbeRequest; the provider is expected to return an
        // invalid request instead of throwing.
        assertFalse(read(new byte[] {(byte) 0xff, 1, 2}).isValid());

        ProbeRequest.Builder repeated = ProbeRequest.newBuilder().setRequestId(5).setTimeLimit(1000);
        repeated.addOptionsBuilder().setName("target").setValue("ws://localhost:1/");
        // The same option name given twice makes the whole request invalid, so the map never has
        // to choose one value.
        repeated.addOptionsBuilder().setName("target").setValue("ws://localhost:2/");
        assertFalse(read(repeated.build().toByteArray()).isValid());

        DxLinkBlackboxProbeRequest noOptions =
                read(ProbeRequest.newBuilder().setRequestId(4).setTimeLimit(1000).build().toByteArray());
        assertFalse(noOptions.isValid());
        // With no target option, getTarget throws rather than returning null.
        assertThrows(IllegalArgumentException.class, noOptions::getTarget);
    }
}
