package com.syvonix.lib.applet.media.video;

import com.syvonix.lib.applet.media.video.StorageConfig;

// One video player of a page, hosted by PlayerService.
interface IPlayer {
    void setStorageConfig(in StorageConfig config);
    void release();
}
