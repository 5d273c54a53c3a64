package com.brivato.dxlink.blackbox.core;

import cloudprober.probes.external.CloudproberProbesExternal;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Reads one framed request from the stream on each call.
 */
class DxLinkBlackboxInputStreamRequestProvider implements DxLinkBlackboxRequestProvider {

    private final InputStream input;

    public DxLinkBlackboxInputStreamRequestProvider(InputStream input) {
        this.input = input;
    }

    @Override
    public DxLinkBlackboxProbeRequest getProbeRequest() throws IOException {
        byte[] protobufData;

        // Read HTTP-like headers and protobuf payload.
        try {
            protobufData = Utils.readInputData(input);
        } catch (IOException e) {
            // Read failures end the run loop; no request id is known, so no reply is sent.
            throw new IOException("Failed to read input data", e);
        }

        // Null only when the stream ended before any header byte.
        if (protobufData == null) {
            return null;
        }

        CloudproberProbesExternal.ProbeRequest request = Utils.parseProbeRequest(protobufData);
        if (request == null) {
            // The -1 values make isValid() false, so bad payloads are skipped rather than ending
            // the loop.
            return new DxLinkBlackboxProbeRequest(-1, -1, null);
        }

        // Convert options to a Map.
        Map<String, String> optionsMap;
        try {
            optionsMap = request.getOptionsList().stream()
                    .collect(Collectors.toMap(
                            CloudproberProbesExternal.ProbeRequest.Option::getName,
                            CloudproberProbesExternal.ProbeRequest.Option::getValue
                    ));
        } catch (IllegalStateException e) {
            // Two options share a name: the request is skipped like an unparseable one.
            return new DxLinkBlackboxProbeRequest(-1, -1, null);
        }

        return new DxLinkBlackboxProbeRequest(
                request.getRequestId(),
                request.getTimeLimit(),
                optionsMap
        );
    }
}
