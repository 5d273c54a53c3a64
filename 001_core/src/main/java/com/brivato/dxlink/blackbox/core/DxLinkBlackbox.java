package com.brivato.dxlink.blackbox.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * dxLink Blackbox reads probe requests from standard input, runs a probe for each valid request
 * and writes the replies to standard output.
 * <p>
 * To use it, implement {@link com.brivato.dxlink.blackbox.core.DxLinkBlackboxProberFactory}, which receives
 * a {@link DxLinkBlackboxProbeRequest} and returns a probe that is executed to get the metrics
 * reported to the monitoring system.
 */
public final class DxLinkBlackbox {
    private static final Logger log = LoggerFactory.getLogger(DxLinkBlackbox.class);

    private static final DxLinkBlackboxRequestProvider REQUEST_PROVIDER =
            new DxLinkBlackboxInputStreamRequestProvider(System.in);
    private static final DxLinkBlackboxResultSink RESULT_SINK =
            new DxLinkBlackboxOutputStreamResultSink(System.out);
    private static final DxLinkBlackboxErrorSink ERROR_SINK =
            new DxLinkBlackboxOutputStreamErrorSink(System.out);

    private static final ExecutorService EXECUTOR_SERVICE = Executors.newVirtualThreadPerTaskExecutor();


    /**
     * Main entry point to Blackbox functionality.
     * <p>
     * Create and launch the Blackbox process where the given handler will serve probes.
     *
     * @param proberFactory the function that convert {@link DxLinkBlackboxProbeRequest request} to probe.
     */
    public static void run(DxLinkBlackboxProberFactory proberFactory) {
        // Holds the request being handled so the outer catch can send an error reply for it. It is
        // cleared before each read, so a failed read is not reported against an answered request.
        DxLinkBlackboxProbeRequest lastRequest = null;
        try {
            while (true) {
                lastRequest = null;
                lastRequest = REQUEST_PROVIDER.getProbeRequest();

                // A null request means the input stream has ended.
                if (lastRequest == null) {
                    log.info("No more ProbeRequests. Exiting.");
                    return;
                }

                // Unparseable requests and requests with no options get no reply; the loop moves
                // on to the next one.
                if (!lastRequest.isValid()) {
                    log.info("Failed to read ProbeRequest.");
                    continue;
                }

                // Runs on the reading thread, so an exception here goes to the outer catch and
                // ends the loop.
                DxLinkBlackboxProber prober = proberFactory.createProbe(lastRequest);
                // The lambda needs an effectively final copy because lastRequest is reassigned on
                // every pass.
                DxLinkBlackboxProbeRequest finalLastRequest = lastRequest;
                // Each probe runs on its own virtual thread, so replies can leave in any order;
                // the request id pairs each reply with its request.
                EXECUTOR_SERVICE.execute(() -> {
                    try {
                        RESULT_SINK.accept(finalLastRequest.requestId(), prober.probe());
                    } catch (Exception e) {
                        log.error("Error while processing probe request: {}", finalLastRequest, e);
                        // The exception message may be null; the error sink replaces null with an
                        // empty string.
                        ERROR_SINK.accept(finalLastRequest.requestId(), e.getMessage());
                    }
                });
            }
        } catch (Exception e) {
            // Some kind of error occurred outside the prober.
            log.error("Error while running Prober Application", e);
            if (lastRequest != null) {
                ERROR_SINK.accept(lastRequest.requestId(), e.getMessage());
            }
        } finally {
            // Stops accepting new tasks and waits for the probes already submitted, so their replies
            // are sent before the program exits.
            EXECUTOR_SERVICE.close();
        }
    }
}
