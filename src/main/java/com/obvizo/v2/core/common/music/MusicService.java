/*
 * Plays a list of tracks through one MediaPlayer and publishes each step to a media session that
 * controllers and the notification follow. A start command supplies the list and a start index,
 * and play() resets the player, sets the new source and prepares it asynchronously. onPrepared
 * then starts playback and shows the notification. Session callbacks map pause, play, stop, skip
 * and the reset action onto the player. mIndex, mTracks and mPrepared are shared by all of these
 * paths, and every state change goes through setState, which recomputes which skip actions the
 * session offers.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;

import com.obvizo.lover2.R;
import com.obvizo.v2.data.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the tracks it is started with and keeps the media session, which MusicNotificationManager
 * mirrors into the notification, up to date.
 */
public class MusicService extends MediaBrowserServiceCompat
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /** The tracks to play, an ArrayList of MediaMetadataCompat. */
    public static final String EXTRA_TRACKS = "com.obvizo.lover2.TRACKS";
    /** The index of the track to start with. */
    public static final String EXTRA_INDEX = "com.obvizo.lover2.INDEX";

    private MediaSessionCompat mSession;
    private MusicNotificationManager mMusicNotificationManager;
    /**
     * One player serves the service's whole life; play() resets it before every new source, and
     * onDestroy releases it.
     */
    private final MediaPlayer mPlayer = new MediaPlayer();

    /**
     * Replaced as a whole by each start command that carries tracks; every index is an index into
     * this list.
     */
    private List<MediaMetadataCompat> mTracks = new ArrayList<>();
    /**
     * Position in mTracks of the track being prepared or played; play() sets it, and setState
     * reads it to decide which skip actions to offer.
     */
    private int mIndex;
    /**
     * True only from onPrepared until the next play, stop or reset, so a play request can resume
     * with start() rather than prepare again.
     */
    private boolean mPrepared;

    @Override
    public void onCreate() {
        super.onCreate();
        // Loads the settings once per process; later calls keep what was already read.
        Settings.load(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android 8 on, and creating one whose id already exists only
            // updates it, so this is repeated on every create.
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    "media_channel", getString(R.string.media_channel), NotificationManager.IMPORTANCE_LOW));
        }

        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);

        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPause() {
                // A pause while the track is still buffering is ignored, so the pending
                // preparation still ends in onPrepared and starts playback.
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                    setState(PlaybackStateCompat.STATE_PAUSED);
                }
            }

            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                // Resume the current track where it paused, or prepare it anew after a stop or reset
                if (mPrepared) {
                    startPlayer();
                } else {
                    play(mIndex);
                }
            }

            @Override
            public void onStop() {
                mPlayer.stop();
                // A stopped MediaPlayer cannot start again without preparing, so mPrepared is
                // cleared and the next play request goes through play(mIndex).
                stopped();
            }

            @Override
            public void onSkipToNext() {
                // Skips past either end do nothing, which matches setState offering only the skip
                // actions that stay in range.
                if (mIndex + 1 < mTracks.size()) {
                    play(mIndex + 1);
                }
            }

            @Override
            public void onSkipToPrevious() {
                if (mIndex > 0) {
                    play(mIndex - 1);
                }
            }

            @Override
            public void onCustomAction(String action, Bundle extras) {
                if ("ACTION_RESET".equals(action)) {
                    // Drops the stream's buffer
                    mPlayer.reset();
                    stopped();
                }
            }
        });
        setSessionToken(mSession.getSessionToken());

        try {
            // A RemoteException is rethrown unchecked, so creating the service fails rather than
            // leaving it without a notification manager.
            mMusicNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ArrayList<MediaMetadataCompat> tracks = intent.getParcelableArrayListExtra(EXTRA_TRACKS);
        // A start that carries no track list leaves the current list and playback unchanged.
        if (tracks != null) {
            mTracks = tracks;
            play(intent.getIntExtra(EXTRA_INDEX, 0));
        }
        // The system does not restart the service after killing it, because the track list arrives
        // only with the start intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The notification is removed before the player and the session it reflects are released.
        mMusicNotificationManager.stopNotification();
        mPlayer.release();
        mSession.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client may connect, and the root it gets has no children, as onLoadChildren sends
        // an empty list.
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId,
                               @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(new ArrayList<>());
    }

    public void startForegroundForMusicService(int id, Notification notification) {
        startForeground(id, notification);
    }

    public void stopForegroundForMusicService(boolean removeNotification) {
        stopForeground(removeNotification);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // mPrepared is set before startPlayer, so a play request that arrives after this resumes
        // instead of preparing again.
        mPrepared = true;
        startPlayer();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // With two tracks, finishing index 0 plays index 1, and finishing index 1 sets the state
        // to stopped.
        if (mIndex + 1 < mTracks.size()) {
            play(mIndex + 1);
        } else {
            stopped();
        }
    }

    private void play(int index) {
        mIndex = index;
        mPrepared = false;
        MediaMetadataCompat track = mTracks.get(index);
        // The metadata changes before preparation, so the session shows the new track while it is
        // still buffering.
        mSession.setMetadata(track);
        // setDataSource is accepted only in the idle state, which reset() restores from any state.
        mPlayer.reset();
        try {
            mPlayer.setDataSource(track.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
            mPlayer.prepareAsync();
            setState(PlaybackStateCompat.STATE_BUFFERING);
        } catch (IOException e) {
            // A source that cannot be set leaves mPrepared false, so the next play request tries
            // the same track again.
            setState(PlaybackStateCompat.STATE_ERROR);
        }
    }

    private void startPlayer() {
        mPlayer.start();
        setState(PlaybackStateCompat.STATE_PLAYING);
        MediaMetadataCompat track = mTracks.get(mIndex);
        // Runs on every start, including a resume after a pause; a key the track does not hold
        // gives null.
        mMusicNotificationManager.startNotification(track.getString("__SECTION_ID__"),
                track.getString("__PLAYLIST_ID__"));
    }

    private void stopped() {
        mPrepared = false;
        setState(PlaybackStateCompat.STATE_STOPPED);
    }

    private void setState(int state) {
        // Play, pause and stop are always offered, and the skips depend on position. With three
        // tracks, index 1 offers both skips and index 2 offers only previous.
        long actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_STOP;
        if (mIndex > 0) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        if (mIndex + 1 < mTracks.size()) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        // The position is read from the player at the time of the change, and playback speed is
        // always reported as 1.
        mSession.setPlaybackState(new PlaybackStateCompat.Builder().setActions(actions)
                .setState(state, mPlayer.getCurrentPosition(), 1f).build());
    }
}
