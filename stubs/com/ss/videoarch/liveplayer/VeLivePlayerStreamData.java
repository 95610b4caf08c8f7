/* Stand-in for the ByteDance live player SDK (not served): the stream data a player plays, kept as given. */
package com.ss.videoarch.liveplayer;

public class VeLivePlayerStreamData {
}
