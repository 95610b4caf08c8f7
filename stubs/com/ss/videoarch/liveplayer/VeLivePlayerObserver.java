/* Stand-in for the ByteDance live player SDK (not served): what a player tells its observer. */
package com.ss.videoarch.liveplayer;

public interface VeLivePlayerObserver {
    void onPlayStateChange(VeLivePlayer player, VeLivePlayerDef.VeLivePlayerStatus status);
}
