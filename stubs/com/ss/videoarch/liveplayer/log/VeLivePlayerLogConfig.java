/* Stand-in for the ByteDance live player SDK (not served): the player's log configuration. */
package com.ss.videoarch.liveplayer.log;

public class VeLivePlayerLogConfig {
    public enum VeLivePlayerLogLevel { VERBOSE, DEBUG, INFO, WARNING, ERROR, NONE }
}
