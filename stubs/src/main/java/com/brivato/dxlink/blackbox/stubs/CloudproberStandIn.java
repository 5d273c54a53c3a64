/*
 * Stand-in for Cloudprober, for starting the prober here: it is not Cloudprober. It does only
 * Cloudprober's part of the external-probe protocol in server mode, with requests typed by the user.
 */
package com.brivato.dxlink.blackbox.stubs;

import cloudprober.probes.external.CloudproberProbesExternal.ProbeReply;
import cloudprober.probes.external.CloudproberProbesExternal.ProbeRequest;

import com.brivato.dxlink.blackbox.core.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Starts the prober given on the command line as a child process and sends it one framed
 * {@link ProbeRequest} for each line read on stdin, each line holding space-separated {@code name=value}
 * options. Prints each {@link ProbeReply}. At the end of its input it waits for the replies still due, at
 * most the time limit, then closes the prober's stdin.
 * <p>
 * The time limit of the requests, in milliseconds, is the system property {@code timeLimitMs} (default 5000).
 */
public final class CloudproberStandIn {
    private static final Set<Integer> due = new HashSet<>();

    /**
     * Runs the stand-in until the end of its input.
     *
     * @param args the prober's command, for example {@code java -jar dxlink-blackbox-ws-jar-with-dependencies.jar}
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        int timeLimit = Integer.getInteger("timeLimitMs", 5000);
        Process prober = new ProcessBuilder(args).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Thread.ofPlatform().daemon().start(() -> printReplies(prober.getInputStream()));

        OutputStream toProber = prober.getOutputStream();
        BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        int requestId = 0;
        for (String line; (line = lines.readLine()) != null; ) {
            ProbeRequest.Builder request = ProbeRequest.newBuilder().setRequestId(++requestId).setTimeLimit(timeLimit);
            for (String option : line.trim().split("\\s+")) {
                if (!option.isEmpty()) {
                    String[] nameValue = option.split("=", 2);
                    request.addOptionsBuilder().setName(nameValue[0]).setValue(nameValue.length > 1 ? nameValue[1] : "");
                }
            }
            synchronized (due) {
                due.add(requestId);
            }
            send(toProber, request.build());
        }

        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeLimit);
        synchronized (due) {
            long left;
            while (!due.isEmpty() && (left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())) > 0) {
                due.wait(left);
            }
            if (!due.isEmpty()) {
                System.out.println("no reply to " + due);
            }
        }
        toProber.close();
        prober.waitFor();
    }

    /**
     * Writes a request framed as Cloudprober frames it: {@code "\nContent-Length: N\n\n"}, then the N bytes.
     *
     * @param toProber the prober's stdin
     * @param request  the request to send
     */
    public static void send(OutputStream toProber, ProbeRequest request) throws IOException {
        byte[] payload = request.toByteArray();
        toProber.write(("\nContent-Length: " + payload.length + "\n\n").getBytes(StandardCharsets.US_ASCII));
        toProber.write(payload);
        toProber.flush();
    }

    private static void printReplies(InputStream fromProber) {
        try {
            for (byte[] frame; (frame = Utils.readInputData(fromProber)) != null; ) {
                ProbeReply reply = ProbeReply.parseFrom(frame);
                System.out.println(reply.hasErrorMessage()
                        ? "reply " + reply.getRequestId() + " error: " + reply.getErrorMessage()
                        : "reply " + reply.getRequestId() + ":\n" + reply.getPayload());
                synchronized (due) {
                    due.remove(reply.getRequestId());
                    due.notifyAll();
                }
            }
        } catch (IOException e) {
            System.out.println("cannot read the prober's replies: " + e.getMessage());
        }
    }
}
