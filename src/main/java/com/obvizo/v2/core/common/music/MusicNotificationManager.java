/*
 * Builds and maintains the foreground media notification for MusicService, and turns taps on its
 * buttons back into media-session transport commands. The constructor binds a
 * MediaControllerCompat to the service's session token and prepares one package-scoped broadcast
 * PendingIntent per button. startNotification reads the controller's current metadata and playback
 * state, builds the notification, registers the controller callback and this receiver, and puts
 * the service in the foreground under id 103. The callback mCb rebuilds and reposts the
 * notification when metadata or state changes, and rebinds the controller when the session is
 * destroyed. Button broadcasts arrive in onReceive, and stopNotification undoes the registration
 * and foreground state.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.obvizo.lover2.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

/**
 * Acts as its own broadcast receiver: it is registered dynamically in startNotification with the
 * button actions, so the notification's PendingIntents are delivered back to onReceive.
 */
public class MusicNotificationManager extends BroadcastReceiver {

    private MusicService mMusicService;

    private PendingIntent mPlayIntent;
    private PendingIntent mPauseIntent;
    private PendingIntent mStopIntent;
    private PendingIntent mPreviousIntent;
    private PendingIntent mNextIntent;

    private MediaSessionCompat.Token mSessionToken;
    private MediaControllerCompat mController;
    private MediaControllerCompat.TransportControls mTransportControls;
    private MediaMetadataCompat mMetadata;
    private PlaybackStateCompat mPlaybackState;

    private NotificationManagerCompat mNotificationManager;

    private final int mNotificationColor;

    /**
     * Gates registration in startNotification, unregistration in stopNotification, callback
     * registration in updateSessionToken, and the early return in setNotificationPlaybackState.
     */
    private boolean mNotificationDisplayed;
    /**
     * Set by createNotification from the section type; a live section gets a stop button instead
     * of pause, and no chronometer.
     */
    private boolean mIsLiveStream;

    /**
     * Both are refreshed from the metadata on every createNotification; mSectionId drives the stop
     * behaviour in onReceive, and mPlaylistId is compared in startNotification.
     */
    private String mPlaylistId;
    private String mSectionId;

    public MusicNotificationManager(@NonNull MusicService musicService)
            throws RemoteException {

        mMusicService = musicService;
        // Must run before mController is used; here the flag is false, so the controller is
        // created but its callback is not yet registered, and a null service token leaves
        // mController null.
        updateSessionToken();

        // Notification color is grey
        mNotificationColor = Color.DKGRAY;

        mNotificationManager = NotificationManagerCompat.from(mMusicService);

        String pkg = mMusicService.getPackageName();
        // All five intents share request code 100, but their actions differ, so they do not
        // replace each other; FLAG_CANCEL_CURRENT drops any earlier intent with the same action.
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.lover2.pause").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.lover2.play").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.lover2.stop").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.lover2.prev").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.lover2.next").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);

        // We reset the Music Player Service when we create one, to avoid any left over notification
        mNotificationManager.cancelAll();
    }

    public void startNotification(String sectionId, String playlistId) {

        // A section-level setting can suppress the player notification completely, in which case
        // nothing is registered and the service is not put in the foreground.
        if (Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId))
            return;

        // Read directly from the controller, because on the first call the callback is not yet
        // registered to deliver them.
        mMetadata = mController.getMetadata();
        mPlaybackState = mController.getPlaybackState();

        Notification notification = createNotification();

        // mPlaylistId already holds the id that createNotification just read from the metadata, so
        // this compares the caller's playlist with the current track's; playlistId must be
        // non-null or equals throws.
        if (!mNotificationDisplayed || !playlistId.equals(mPlaylistId)) {
            if (notification != null) {
                mController.registerCallback(mCb);
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.obvizo.lover2.next");
                // Only one of stop or pause is registered, chosen by the live flag at registration
                // time.
                filter.addAction(mIsLiveStream ? "com.obvizo.lover2.stop" : "com.obvizo.lover2.pause");
                filter.addAction("com.obvizo.lover2.play");
                filter.addAction("com.obvizo.lover2.prev");
                mMusicService.registerReceiver(this, filter);
            }
        }

        if (notification != null) {
            mNotificationDisplayed = true;
            // Id 103 is shared with the notify calls in mCb and the cancel in stopNotification, so
            // reposts replace this notification.
            mMusicService.startForegroundForMusicService(103, notification);
        }
    }

    public void stopNotification() {
        // Does nothing unless the flag is set; unregisterReceiver throws IllegalArgumentException
        // for a receiver that is not registered, which is swallowed, after cancel has already run.
        if (mNotificationDisplayed) {
            mNotificationDisplayed = false;
            mController.unregisterCallback(mCb);
            mMusicService.stopForegroundForMusicService(true);
            try {
                mNotificationManager.cancel(103);
                mMusicService.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {}
        }
    }

    public void setStarted(boolean started){
        // Changes only the flag, registering or showing nothing; the next startNotification skips
        // registration unless the playlist differs.
        mNotificationDisplayed = started;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if (action == null)
            return;

        switch (action) {
            case "com.obvizo.lover2.pause":
                mTransportControls.pause();
                break;
            case "com.obvizo.lover2.play":
                // Resume playback from the current media
                String mediaId = mMetadata.getDescription().getMediaId();
                mTransportControls.playFromMediaId(mediaId, null);
                break;
            case "com.obvizo.lover2.stop":
                // When the section wants no buffer while stopped, the stream player is reset
                // through a custom action instead of being stopped.
                if (Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId)) {
                    mTransportControls.sendCustomAction("ACTION_RESET", null);
                } else {
                    mTransportControls.stop();
                }
                break;
            case "com.obvizo.lover2.next":
                mTransportControls.skipToNext();
                break;
            case "com.obvizo.lover2.prev":
                mTransportControls.skipToPrevious();
                break;
            default:
                // If we get an unknown command, ignore it.
                break;
        }
    }

    /**
     * Update the state based on a change on the session token. Called either when
     * we are running for the first time or when the media session owned by the
     * mService has been destroyed.
     *
     * @throws RemoteException
     */
    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
        // When the token goes from non-null to null, the callback is unregistered and
        // mSessionToken cleared, while mController and mTransportControls keep the old instances.
        if ((mSessionToken == null && freshToken != null) ||
                (mSessionToken != null && !mSessionToken.equals(freshToken))) {
            if (mController != null) {
                // The callback is detached from the old controller before it is replaced, so the
                // old session's events no longer rebuild the notification.
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mMusicService, mSessionToken);
                mTransportControls = mController.getTransportControls();
                // Re-registers only while a notification is showing, matching the registration
                // done in startNotification.
                if (mNotificationDisplayed) {
                    mController.registerCallback(mCb);
                }
            }
        }
    }

    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        // SINGLE_TOP reuses the splash activity if it is already on top, and the deep link in the
        // data tells it what to open.
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.setData(Uri.parse(createInternalLink(description)));
        return PendingIntent.getActivity(mMusicService, 100, openUI,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * For media id "12" and item id "34" this yields the custom scheme followed by
     * "#!section=12&item=34"; if either is empty the result is "", which parses to an empty Uri.
     */
    private String createInternalLink(MediaDescriptionCompat description) {
        String sectionId = description.getMediaId();
        String itemID = mMetadata.getString("__UNFORMATTED_ID__");
        if (!TextUtils.isEmpty(sectionId) && !TextUtils.isEmpty(itemID)) {
            return String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s", sectionId, itemID);
        }
        return "";
    }

    private Notification createNotification() {
        // Returning null tells every caller to skip posting, which happens until both the metadata
        // and the playback state are known.
        if (mMetadata == null || mPlaybackState == null) {
            return null;
        }

        //We have to get the type of the section
        mSectionId = mMetadata.getString("__SECTION_ID__");
        mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");
        // A missing section id becomes the literal string "null" through String.valueOf before the
        // type lookup.
        final SettingsConstants.ModuleType sectionType = Settings.getGbsettingsSectionsType(String.valueOf(mSectionId));
        mIsLiveStream = sectionType == SettingsConstants.ModuleType.LIVE;

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(mMusicService, "media_channel");
        // This is the position of play/pause in the action list: 0 when no previous button exists,
        // and 1 when previous is added first, e.g. previous, play and next gives 1.
        int playPauseIndex = 0;

        MediaDescriptionCompat description = mMetadata.getDescription();

        String imageUrl = mMetadata.getString("__LARGE_THUMBNAIL__");
        Bitmap notificationAlbumArt;
        // On a cache miss the audiotrack icon is used; with no URL at all, the app icon is used
        // instead.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            notificationAlbumArt = AlbumArtCache.getInstance().getBigImage(imageUrl);
            if (notificationAlbumArt == null) {
                notificationAlbumArt = BitmapFactory.decodeResource(mMusicService.getResources(),
                        R.drawable.ic_audiotrack_white_24dp);
            }
        } else {
            notificationAlbumArt = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.icon);
        }


        // If skip to previous action is enabled
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_previous_white_24dp,
                    mMusicService.getString(R.string.label_previous), mPreviousIntent);
            playPauseIndex = 1;
        }

        // Always added, and always between previous and next, which is what keeps playPauseIndex
        // correct.
        addPlayPauseAction(notificationBuilder);

        // If skip to next action is enabled
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_next_white_24dp,
                    mMusicService.getString(R.string.label_next), mNextIntent);
        }

        notificationBuilder.setColorized(true);

        androidx.media.app.NotificationCompat.MediaStyle mediaStyle =
                new androidx.media.app.NotificationCompat.MediaStyle();

        // The compact view shows only the play/pause button.
        mediaStyle.setShowActionsInCompactView(playPauseIndex);
        mediaStyle.setMediaSession(mSessionToken);
        mediaStyle.setShowCancelButton(true);
        // The cancel button posts a media-button broadcast rather than mStopIntent, so it is not
        // one of the actions this receiver registers for.
        mediaStyle.setCancelButtonIntent(createActionIntent());

        notificationBuilder.setStyle(mediaStyle);
        notificationBuilder.setColor(mNotificationColor);
        notificationBuilder.setSmallIcon(R.drawable.ic_audiotrack_white_24dp);

        // This is required if the notification is to be shown on the lock screen.
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationBuilder.setContentIntent(createContentIntent(description));

        notificationBuilder.setContentTitle(description.getTitle());
        notificationBuilder.setContentText(description.getSubtitle());
        notificationBuilder.setLargeIcon(notificationAlbumArt);

        if (!mIsLiveStream) {
            // display a chronometer
            notificationBuilder.setUsesChronometer(true);
        }

        setNotificationPlaybackState(notificationBuilder);

        return notificationBuilder.build();
    }

    private PendingIntent createActionIntent() {

        Intent actionIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        actionIntent.setPackage(mMusicService.getPackageName());
        // The cancel button sends KEYCODE_MEDIA_STOP as an ACTION_DOWN media-button broadcast.
        actionIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));

        return PendingIntent.getBroadcast(mMusicService, 0, actionIntent, 0);
    }

    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        String label;
        int icon;
        PendingIntent intent;
        // While a live stream plays, the button shows the stop icon and sends mStopIntent, though
        // its label is still the pause string.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = mMusicService.getString(R.string.label_pause);
            //if we are in case of live streaming, display a stop button instead
            icon = mIsLiveStream ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
            intent = mIsLiveStream ? mStopIntent : mPauseIntent;
        } else {
            label = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }

        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {

        // Skips the timing setup and drops foreground without removing the notification; on the
        // first build in startNotification, the flag is still false here.
        if (mPlaybackState == null || !mNotificationDisplayed) {
            mMusicService.stopForegroundForMusicService( /* removeNotification= */ false);
            return;
        }

        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING
                && mPlaybackState.getPosition() >= 0) {

            // Backdating "when" by the position makes the chronometer show elapsed playback, e.g.
            // a position of 30000 ms displays 0:30.
            builder.setWhen(System.currentTimeMillis() - mPlaybackState.getPosition());
            builder.setShowWhen(true);
            if (!mIsLiveStream) {
                builder.setUsesChronometer(true);
            }
        } else {
            builder.setWhen(0);
            builder.setShowWhen(false);
            builder.setUsesChronometer(false);
        }

        // Only a playing notification is ongoing, so a paused one can be swiped away by the user.
        builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);

    }

    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
            // Stored first because createNotification reads mPlaybackState rather than the
            // argument.
            mPlaybackState = state;

            // On STOPPED or NONE the notification is left in place but loses foreground status,
            // and it is not rebuilt.
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED ||
                    state.getState() == PlaybackStateCompat.STATE_NONE) {
                mMusicService.stopForegroundForMusicService( /* removeNotification= */ false);
            } else {
                Notification notification = createNotification();
                if (notification != null) {
                    mNotificationManager.notify(103, notification);
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // New metadata can change the section, playlist and live flag, all of which are
            // re-derived in createNotification.
            mMetadata = metadata;
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(103, notification);
            }
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            try {
                // On failure the old controller and token stay in place.
                updateSessionToken();
            } catch (RemoteException ignored) {}
        }
    };
}
