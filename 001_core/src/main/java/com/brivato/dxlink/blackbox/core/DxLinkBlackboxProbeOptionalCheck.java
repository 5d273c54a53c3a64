package com.brivato.dxlink.blackbox.core;

/**
 * <p>This interface represents a step that can be skipped for some reason.</p>
 * By default, a step is disabled, meaning it will be skipped during execution.
 * The next counter part of this interface {@link DxLinkBlackboxProbeCheck DxLinkBlackboxProbeCheck} represent a step that must be executed at any case.
 */
public interface DxLinkBlackboxProbeOptionalCheck {

  /**
   * Indicates whether a step is enabled or disabled.
   *
   * @return true if a step is enabled otherwise false if it should be skipped.
   */
  default public boolean isEnabled() {
    // Returns false unless overridden, so an implementation must override this to be treated as
    // enabled rather than skipped.
    return false;
  }
}
