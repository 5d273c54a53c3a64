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

import org.junit.jupiter.api.Test;

class DxLinkBlackboxRepliesTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private ProbeReply sentReply() throws IOException {
        return ProbeReply.parseFrom(Utils.readInputData(new ByteArrayInputStream(out.toByteArray())));
    }

    @Test
    void theResultSinkSendsMetricsAsPrometheusTextAndErrorsAsErrorMessages() throws IOException {
        DxLinkBlackboxOutputStreamResultSink sink = new DxLinkBlackboxOutputStreamResultSink(new PrintStream(out));

        sink.accept(1, new DxLinkBlackboxProbeResult.Success(List.of(new DxLinkBlackboxMetric("up", 1.0))));
        assertEquals(ProbeReply.newBuilder().setRequestId(1).setPayload("up 1.0").build(), sentReply());

        out.reset();
        sink.accept(2, new DxLinkBlackboxProbeResult.Error("refused"));
        assertEquals(ProbeReply.newBuilder().setRequestId(2).setErrorMessage("refused").build(), sentReply());
    }

    @Test
    void theErrorSinkSendsAnEmptyMessageForNull() throws IOException {
        new DxLinkBlackboxOutputStreamErrorSink(new PrintStream(out)).accept(3, null);

        assertEquals(ProbeReply.newBuilder().setRequestId(3).setErrorMessage("").build(), sentReply());
    }

    @Test
    void thePrometheusSerializerWritesLabelsOnlyWhereAMetricHasThem() {
        DxLinkBlackboxPrometheusMetricSerializer serializer = new DxLinkBlackboxPrometheusMetricSerializer();

        assertEquals("latency_ms{host=a,port=1} 2.5\nup 1.0", serializer.serialize(List.of(
                new DxLinkBlackboxMetric("latency_ms", 2.5,
                        new DxLinkBlackboxMetricLabel("host", "a"), new DxLinkBlackboxMetricLabel("port", "1")),
                new DxLinkBlackboxMetric("up", 1.0))));
        assertEquals("", serializer.serialize(List.of()));
    }
}
