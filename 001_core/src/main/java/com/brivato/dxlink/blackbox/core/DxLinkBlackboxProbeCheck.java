package com.brivato.dxlink.blackbox.core;

/**
 * <p>This interface represent a step that must be verified.</p>

 * <p>If an assertion fails or the step can not be executed due to an unexpected error,
 * an exception can be thrown.
 *
 * @param <T> the type of the result produced by the check.
 */
public interface DxLinkBlackboxProbeCheck<T> {

  /**
   * Declared to throw Throwable, so callers must handle Errors as well as exceptions.
   */
  public T perform() throws Throwable;
}
