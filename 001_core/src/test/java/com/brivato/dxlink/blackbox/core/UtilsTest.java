/*
 * Tests the frame helpers in Utils. Each readInputData call reads one "\nContent-Length: N\n\n"
 * header and returns the N bytes that follow, or null once the input has ended. A malformed header
 * or a payload cut short is expected to throw IOException. sendProbeReply writes a reply that
 * readInputData can read back unchanged.
 */
package com.brivato.dxlink.blackbox.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cloudprober.probes.external.CloudproberProbesExternal.ProbeReply;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class UtilsTest {

    static InputStream input(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void readsFramesAsCloudproberWritesThemOneByOneUntilTheEnd() throws IOException {
        // Two frames back to back; the second ends the stream with no trailing newline.
        InputStream frames = input("\nContent-Length: 5\n\nhello\nContent-Length: 3\n\nabc");

        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), Utils.readInputData(frames));
        assertArrayEquals("abc".getBytes(StandardCharsets.UTF_8), Utils.readInputData(frames));
        // Null marks a clean end of input; CloudproberStandIn's reply loop stops on it.
        assertNull(Utils.readInputData(frames));
    }

    @Test
    void rejectsAFrameWithoutContentLengthOrWithAPayloadCutShort() {
        // The first input has a header but no Content-Length; the second promises 10 bytes but
        // carries only 5.
        assertThrows(IOException.class, () -> Utils.readInputData(input("\nX-Other: 5\n\nhello")));
        assertThrows(IOException.class, () -> Utils.readInputData(input("\nContent-Length: 10\n\nhello")));
    }

    @Test
    void aSentReplyReadsBackAsTheSameReply() throws IOException {
        ProbeReply reply = ProbeReply.newBuilder().setRequestId(7).setPayload("up 1.0").build();
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // The buffer is never flushed here, so the check below passes only if sendProbeReply
        // pushes the bytes out itself.
        Utils.sendProbeReply(reply, new BufferedOutputStream(out));

        assertEquals(reply, ProbeReply.parseFrom(Utils.readInputData(new ByteArrayInputStream(out.toByteArray()))));
    }
}
