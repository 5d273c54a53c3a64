package com.brivato.dxlink.blackbox.core;

/**
 * Simple interface for executing probes.
 * <p>
 * The {@link #probe} method performs the check and returns either the collected metrics
 * or an error as a {@link DxLinkBlackboxProbeResult}.
 */
public interface DxLinkBlackboxProber {
    /**
     * Runs on a virtual thread; any exception it throws becomes an error reply.
     */
    DxLinkBlackboxProbeResult probe();
}
