/*
 * Keeps one shared record of the audio client's layout status, the player status and the current
 * stream info, created the first time getInstance is called. Layout status moves between Idle,
 * Buffering and Playing through buffer, play and stop. Player status is switched separately by
 * playerPause and playerResume, so the two can disagree, for example a Playing layout with a Pause
 * player.
 */
package hk.org.brareto.onthego.model.media;

import hk.org.brareto.onthego.controller.service.BackgroundAudioService;

/**
 * Singleton holding the last layout status, player status and stream info of the audio playback.
 */
public class AudioState {

    /**
     * Null until the first getInstance call, which creates it; later calls return the same object.
     */
    private static AudioState mInstance;

    private ClientLayoutStatus mLayoutStatus;
    private MediaPlayerStatus mPlayerStatus;
    private BackgroundAudioService.StreamInfo mStreamInfo;

    private AudioState() {
        init();
    }

    public static AudioState getInstance() {
        if (mInstance == null) {
            mInstance = new AudioState();
        }

        return mInstance;
    }

    /**
     * Starting state: Idle layout, Pause player and no stream.
     */
    private void init() {
        mLayoutStatus = ClientLayoutStatus.Idle;
        mPlayerStatus = MediaPlayerStatus.Pause;
        mStreamInfo = null;
    }

    public void buffer() {
        mLayoutStatus = ClientLayoutStatus.Buffering;
    }

    public ClientLayoutStatus getLastLayoutStatus() {
        return mLayoutStatus;
    }

    public MediaPlayerStatus getLastPlayerStatus() {
        return mPlayerStatus;
    }

    public BackgroundAudioService.StreamInfo getStreamInfo() {
        return mStreamInfo;
    }

    public void play() {
        mLayoutStatus = ClientLayoutStatus.Playing;
    }

    public void playerPause() {
        mPlayerStatus = MediaPlayerStatus.Pause;
    }

    public void playerResume() {
        mPlayerStatus = MediaPlayerStatus.Playing;
    }

    /**
     * Stores the reference as given; null clears the stream info.
     */
    public void setStreamInfo(BackgroundAudioService.StreamInfo streamInfo) {
        mStreamInfo = streamInfo;
    }

    public void stop() {
        mLayoutStatus = ClientLayoutStatus.Idle;
    }

    public enum ClientLayoutStatus {
        Idle,
        Buffering,
        Playing
    }

    public enum MediaPlayerStatus {
        Pause,
        Playing
    }
}
