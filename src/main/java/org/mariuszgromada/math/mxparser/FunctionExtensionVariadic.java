package org.mariuszgromada.math.mxparser;

/**
 * Function extension interface with variadic argument (0-params, 1-params, ... n-params)
 */
public interface FunctionExtensionVariadic {
  /**
   * params may have any length, including zero.
   */
  public double calculate(double... params);
  public FunctionExtensionVariadic clone();
}
