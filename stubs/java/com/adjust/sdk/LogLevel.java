// Stand-in for the Adjust SDK's log levels (not rebuilt).
package com.adjust.sdk;

public enum LogLevel {
  /**
   * Adjust defines more levels than VERBOSE.
   */
  VERBOSE
}
