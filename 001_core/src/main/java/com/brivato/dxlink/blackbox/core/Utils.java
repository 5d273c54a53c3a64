/*
 * Handles the framing on stdin and stdout. Each message is a header block ending in an empty line
 * that holds a Content-Length, followed by exactly that many protobuf bytes. readInputData returns
 * the payload, or null at end of input. parseProbeRequest returns null for malformed bytes, and
 * sendProbeReply writes a reply in the same framing.
 */
package com.brivato.dxlink.blackbox.core;

import cloudprober.probes.external.CloudproberProbesExternal;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {
    private static final Logger log = LoggerFactory.getLogger(Utils.class);

    public static byte[] readInputData(InputStream stream) throws IOException {
        // Read header bytes until double newline.
        ByteArrayOutputStream headerBuf = new ByteArrayOutputStream();
        // prev starts at -1, so the first byte alone can never complete the blank-line terminator.
        int prev = -1;
        int curr;
        while ((curr = stream.read()) != -1) {
            headerBuf.write(curr);
            if (prev == '\n' && curr == '\n') {
                break;
            }
            prev = curr;
        }

        // The buffer is empty only if the stream ended before any byte arrived, which the caller
        // treats as no more requests.
        if (headerBuf.size() == 0) {
            return null;
        }

        String headers = headerBuf.toString(StandardCharsets.UTF_8);

        // Parse Content-Length.
        int idx = headers.toLowerCase().indexOf("content-length:");
        if (idx == -1) {
            throw new IOException("Missing Content-Length header: " + headers);
        }
        // The value runs from the colon after the match to the end of the line, or to the end of
        // the headers. For example, "Content-Length: 12\n\n" gives "12" after trimming.
        int colonIdx = headers.indexOf(':', idx);
        int endIdx = headers.indexOf('\n', colonIdx);
        if (endIdx == -1) {
            endIdx = headers.length();
        }
        String lenStr = headers.substring(colonIdx + 1, endIdx).trim();
        int contentLength;
        try {
            contentLength = Integer.parseInt(lenStr);
        } catch (NumberFormatException e) {
            throw new IOException("Invalid Content-Length value: " + lenStr, e);
        }

        // Read the protobuf payload.
        byte[] protobuf = new byte[contentLength];
        int read = 0;
        // One read may return fewer bytes than requested, so this loops until the declared length
        // is filled.
        while (read < contentLength) {
            int r = stream.read(protobuf, read, contentLength - read);
            if (r == -1) {
                throw new IOException("Unexpected EOF while reading protobuf payload " +
                        "(expected " + contentLength + " bytes, got " + read + ")");
            }
            read += r;
        }

        return protobuf;
    }

    public static CloudproberProbesExternal.ProbeRequest parseProbeRequest(byte[] protobufData) {
        try {
            return CloudproberProbesExternal.ProbeRequest.parseFrom(protobufData);
        } catch (InvalidProtocolBufferException e) {
            log.error("Protocol Buffer parsing failed: {}", e.getMessage());
            // A null return makes the request provider return an invalid request, which the run
            // loop skips.
            return null;
        }
    }

    /**
     * Writes one framed reply. Synchronized because the result and error sinks each buffer on their
     * own over the same stream, so replies sent by both at once must not interleave.
     */
    public static synchronized void sendProbeReply(CloudproberProbesExternal.ProbeReply reply, BufferedOutputStream stdout) throws IOException {
        byte[] replyBytes = reply.toByteArray();
        String httpHeaders = "Content-Length: " + replyBytes.length + "\n\n";
        stdout.write(httpHeaders.getBytes());
        stdout.write(replyBytes);
        // Flushing sends each reply at once instead of leaving it in the caller's buffer.
        stdout.flush();
    }
}
