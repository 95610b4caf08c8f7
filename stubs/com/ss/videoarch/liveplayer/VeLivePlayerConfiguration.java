/* Stand-in for the ByteDance live player SDK (not served): the player's configuration, kept as given. */
package com.ss.videoarch.liveplayer;

public class VeLivePlayerConfiguration {
}
