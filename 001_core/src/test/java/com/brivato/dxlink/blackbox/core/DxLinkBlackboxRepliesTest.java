/*
 * Tests the two output-stream sinks and the Prometheus metric serializer. Each sink writes a
 * framed ProbeReply to a PrintStream over the shared buffer out. sentReply reads back only the
 * first frame in that buffer, so a test must reset the buffer between replies. One test writes
 * from two threads at once and checks that every frame still parses whole.
 */
package com.brivato.dxlink.blackbox.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cloudprober.probes.external.CloudproberProbesExternal.ProbeReply;

import com.brivato.dxlink.blackbox.core.metrics.DxLinkBlackboxMetric;
import com.brivato.dxlink.blackbox.core.metrics.DxLinkBlackboxMetricLabel;
import com.brivato.dxlink.blackbox.core.metrics.DxLinkBlackboxPrometheusMetricSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.Test;

class DxLinkBlackboxRepliesTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * Parses only the first frame in the buffer; any later replies are ignored.
     */
    private ProbeReply sentReply() throws IOException {
        return ProbeReply.parseFrom(Utils.readInputData(new ByteArrayInputStream(out.toByteArray())));
    }

    @Test
    void theResultSinkSendsMetricsAsPrometheusTextAndErrorsAsErrorMessages() throws IOException {
        DxLinkBlackboxOutputStreamResultSink sink = new DxLinkBlackboxOutputStreamResultSink(new PrintStream(out));

        sink.accept(1, new DxLinkBlackboxProbeResult.Success(List.of(new DxLinkBlackboxMetric("up", 1.0))));
        // A Success result goes out as Prometheus text in payload; an Error result only sets
        // error_message.
        assertEquals(ProbeReply.newBuilder().setRequestId(1).setPayload("up 1.0").build(), sentReply());

        // Without the reset, sentReply would parse the first reply again.
        out.reset();
        sink.accept(2, new DxLinkBlackboxProbeResult.Error("refused"));
        assertEquals(ProbeReply.newBuilder().setRequestId(2).setErrorMessage("refused").build(), sentReply());
    }

    @Test
    void theErrorSinkSendsAnEmptyMessageForNull() throws IOException {
        // A null message is expected to become the empty string, so the reply still has an
        // error_message set.
        new DxLinkBlackboxOutputStreamErrorSink(new PrintStream(out)).accept(3, null);

        assertEquals(ProbeReply.newBuilder().setRequestId(3).setErrorMessage("").build(), sentReply());
    }

    @Test
    void repliesSentByBothSinksAtOnceKeepTheirFraming() throws Exception {
        // Pauses before each write, so a reply that reaches the stream in two writes leaves room
        // for the other sink.
        PrintStream stream = new PrintStream(out) {
            @Override
            public void write(byte[] bytes, int offset, int length) {
                // A 1 ms pause before every write gives the other thread time to write in between
                // if a reply is split across writes.
                LockSupport.parkNanos(1_000_000);
                super.write(bytes, offset, length);
            }
        };
        DxLinkBlackboxOutputStreamErrorSink errorSink = new DxLinkBlackboxOutputStreamErrorSink(stream);
        DxLinkBlackboxOutputStreamResultSink resultSink = new DxLinkBlackboxOutputStreamResultSink(stream);
        // "refused " is 8 characters, so each message is 8800 bytes and every reply spans a long
        // payload.
        String message = "refused ".repeat(1100);

        // The error sink sends ids 0 to 49 on this thread while the result sink sends ids 50 to 99
        // on the test thread, giving 100 replies in total.
        Thread errors = Thread.ofPlatform().start(() -> {
            for (int id = 0; id < 50; id++) {
                errorSink.accept(id, message);
            }
        });
        for (int id = 50; id < 100; id++) {
            resultSink.accept(id, new DxLinkBlackboxProbeResult.Error(message));
        }
        errors.join();

        ByteArrayInputStream replies = new ByteArrayInputStream(out.toByteArray());
        // Interleaved bytes would break a Content-Length header or a payload, so one of these 100
        // reads would throw or return a different message.
        for (int i = 0; i < 100; i++) {
            assertEquals(message, ProbeReply.parseFrom(Utils.readInputData(replies)).getErrorMessage());
        }
    }

    @Test
    void thePrometheusSerializerWritesLabelsOnlyWhereAMetricHasThem() {
        DxLinkBlackboxPrometheusMetricSerializer serializer = new DxLinkBlackboxPrometheusMetricSerializer();

        // Labels go in braces as name=value joined by commas; metrics are joined by newlines, with
        // none after the last.
        assertEquals("latency_ms{host=a,port=1} 2.5\nup 1.0", serializer.serialize(List.of(
                new DxLinkBlackboxMetric("latency_ms", 2.5,
                        new DxLinkBlackboxMetricLabel("host", "a"), new DxLinkBlackboxMetricLabel("port", "1")),
                new DxLinkBlackboxMetric("up", 1.0))));
        // An empty metric list yields an empty string, not a lone newline.
        assertEquals("", serializer.serialize(List.of()));
    }
}
