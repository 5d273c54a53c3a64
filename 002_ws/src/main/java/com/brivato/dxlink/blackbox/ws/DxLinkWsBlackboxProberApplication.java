package com.brivato.dxlink.blackbox.ws;

import com.brivato.dxlink.blackbox.core.DxLinkBlackbox;
import com.brivato.dxlink.blackbox.core.DxLinkBlackboxProbeRequest;
import com.brivato.dxlink.blackbox.core.DxLinkBlackboxProber;
import com.brivato.dxlink.blackbox.core.DxLinkBlackboxProberFactory;

/**
 * The DxLinkWsBlackboxProberApplication class serves as an application entry point
 * that probes websocket blackbox metrics by leveraging a {@link DxLinkBlackbox}
 * instance. It initializes the probe process through a custom
 * {@link DxLinkBlackboxProberFactory} that creates {@link DxLinkWsProber} instances.
 *
 * This class uses the {@link DxLinkBlackbox#run(DxLinkBlackboxProberFactory)}
 * method to execute probes.
 */
public class DxLinkWsBlackboxProberApplication {
	public static void main(String[] args) {
		// Each call builds a fresh prober. A prober holds one-shot futures and closes its
		// HttpClient when probe() ends, so it cannot serve a second run.
		DxLinkBlackbox.run(new DxLinkBlackboxProberFactory() {
			public DxLinkBlackboxProber createProbe(DxLinkBlackboxProbeRequest request) {
				return new DxLinkWsProber(request);
			}
		});
	}
}
