package com.syvonix.lib.applet.media.video;

import com.syvonix.lib.applet.media.video.IPlayer;

// PlayerService's binder: one player per (pageId, playerId); heartBeat keeps the service alive.
interface IPlayerService {
    IPlayer getPlayer(int pageId, String playerId);
    void heartBeat();
}
