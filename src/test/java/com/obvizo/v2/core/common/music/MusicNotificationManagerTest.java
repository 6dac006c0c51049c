/*
 * Runs MusicService under Robolectric with fake tracks and checks the notification it posts as id
 * 103. ShadowMediaPlayer makes every source last 1000 ms and become ready 100 ms after it is asked
 * for, and the tests advance the main looper clock to drive preparation, completion and the posted
 * session calls. Buttons are pressed by sending the notification's own PendingIntents. The section
 * ids rely on the bundled settings: the tests expect sections 1 and 2 to show only a stop button,
 * section 1 to drop the stream on stop, and section 4 to show no notification.
 */
package com.obvizo.v2.core.common.music;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;

import com.obvizo.lover2.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MusicNotificationManagerTest {

    /**
     * These must equal the actions carried by the notification buttons, because buttons() and
     * press() find buttons by action.
     */
    private static final String PREV = "com.obvizo.lover2.prev";
    private static final String PLAY = "com.obvizo.lover2.play";
    private static final String PAUSE = "com.obvizo.lover2.pause";
    private static final String STOP = "com.obvizo.lover2.stop";
    private static final String NEXT = "com.obvizo.lover2.next";

    /**
     * Holds the shadow of the most recently created player; each service creates its own, so after
     * a second start this follows the new service.
     */
    private ShadowMediaPlayer mPlayer;

    @Before
    public void setUp() {
        // Every track lasts a second and is ready 100 ms after it is asked for.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 100));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayer = shadow);
    }

    /**
     * The item id goes into "__UNFORMATTED_ID__", and the link uses it; a null art value leaves
     * the track without a large thumbnail.
     */
    private static MediaMetadataCompat track(String item, String section, String art) {
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, section)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Song " + item)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Artist " + item)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, "audio/" + item)
                .putString("__SECTION_ID__", section)
                .putString("__PLAYLIST_ID__", "playlist")
                .putString("__UNFORMATTED_ID__", item)
                .putString("__LARGE_THUMBNAIL__", art)
                .build();
    }

    private static ServiceController<MusicService> start(int index, MediaMetadataCompat... tracks) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicService.class)
                .putParcelableArrayListExtra(MusicService.EXTRA_TRACKS, new ArrayList<>(Arrays.asList(tracks)))
                .putExtra(MusicService.EXTRA_INDEX, index);
        // startCommand reaches onStartCommand, which calls play() and prepareAsync; the 100 ms
        // wait lets preparation finish, so onPrepared has started playback and shown the
        // notification.
        ServiceController<MusicService> service =
                Robolectric.buildService(MusicService.class, intent).create().startCommand(0, 1);
        wait(100);
        return service;
    }

    private static void wait(int millis) {
        // Advancing the main looper runs everything posted within that span, including player
        // events and the session calls that the buttons post.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Notification shown() {
        // Null while nothing with id 103 is posted.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getNotification(103);
    }

    private static Intent intentOf(PendingIntent pendingIntent) {
        return shadowOf(pendingIntent).getSavedIntent();
    }

    private static List<String> buttons() {
        // Action names in the order the buttons appear.
        return Arrays.stream(shown().actions).map(action -> intentOf(action.actionIntent).getAction())
                .collect(Collectors.toList());
    }

    /** Presses the shown notification's button, and lets the next track get ready. */
    private static void press(String button) throws Exception {
        // A button that is not shown gives index -1, and the array access then fails the test.
        shown().actions[buttons().indexOf(button)].actionIntent.send();
        wait(100);
    }

    private static int largeIconWidth() {
        return shown().getLargeIcon().getBitmap().getWidth();
    }

    private static String title() {
        return shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void playingShowsTheTrackInTheForeground() {
        MusicService service = start(0, track("34", "3", null)).get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(103, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Song 34", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Artist 34", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_audiotrack_white_24dp, notification.getSmallIcon().getResId());
        // 48 is the width of the app icon and 24 the width of the track icon, so the widths tell
        // the two images apart.
        assertEquals(48, notification.getLargeIcon().getBitmap().getWidth()); // the app icon
        Intent open = intentOf(notification.contentIntent);
        assertEquals(SplashscreenActivity.class.getName(), open.getComponent().getClassName());
        // The link is the scheme followed by the section taken from "__SECTION_ID__" ("3") and the
        // item taken from "__UNFORMATTED_ID__" ("34").
        assertEquals("lover2://#!section=3&item=34", open.getData().toString());
    }

    @Test
    public void largeArtIsTheTrackIconUntilTheArtIsCached() throws Exception {
        // The art URL points at the app icon itself, so a loaded image is 48 wide.
        String art = new File("src/main/res/drawable/icon.png").toURI().toString();
        start(0, track("1", "3", art));
        assertEquals(24, largeIconWidth());

        // The download runs on a real background thread, so this polls for up to 200 × 10 ms, two
        // seconds, until the cache holds the image.
        for (int i = 0; i < 200 && AlbumArtCache.getInstance().getBigImage(art) == null; i++) {
            Thread.sleep(10);
        }
        // Pausing makes the notification rebuild, and this time it finds the cached art.
        press(PAUSE);
        assertEquals(48, largeIconWidth());
    }

    @Test
    public void linkIsEmptyWhenTheItemIdIsMissing() {
        start(0, track(null, "3", null));
        assertEquals("", intentOf(shown().contentIntent).getData().toString());
    }

    @Test
    public void buttonsFollowTheSession() throws Exception {
        // Starting at index 1 of three offers both skips; the compact view shows only index 1, the
        // pause button.
        start(1, track("a", "3", null), track("b", "3", null), track("c", "3", null));
        assertEquals(List.of(PREV, PAUSE, NEXT), buttons());
        assertArrayEquals(new int[] {1}, shown().extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
        assertTrue(shown().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));

        press(PAUSE);
        assertEquals(List.of(PREV, PLAY, NEXT), buttons());
        assertFalse(shown().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));

        // Index 2 is the last track, so next is no longer offered.
        press(NEXT);
        assertEquals(List.of(PREV, PAUSE), buttons());
    }

    @Test
    public void buttonsControlPlayback() throws Exception {
        start(0, track("a", "3", null), track("b", "3", null));
        // Index 0 offers no previous button, so pause moves to position 0.
        assertEquals(List.of(PAUSE, NEXT), buttons());
        assertArrayEquals(new int[] {0}, shown().extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));

        press(PAUSE);
        assertEquals(ShadowMediaPlayer.State.PAUSED, mPlayer.getState());
        // The track was already prepared, so play resumes the same source instead of preparing it
        // again.
        press(PLAY);
        assertEquals(ShadowMediaPlayer.State.STARTED, mPlayer.getState());
        assertEquals(DataSource.toDataSource("audio/a"), mPlayer.getDataSource());

        press(NEXT);
        assertEquals(DataSource.toDataSource("audio/b"), mPlayer.getDataSource());
        assertEquals("Song b", title());
        press(PREV);
        assertEquals(DataSource.toDataSource("audio/a"), mPlayer.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, mPlayer.getState());
    }

    @Test
    public void liveStopStopsOrResetsTheStreamBySection() throws Exception {
        // Section 2 shows only stop and no chronometer, and stop leaves the player stopped.
        ServiceController<MusicService> live = start(0, track("a", "2", null));
        assertEquals(List.of(STOP), buttons());
        assertFalse(shown().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        press(STOP);
        assertEquals(ShadowMediaPlayer.State.STOPPED, mPlayer.getState());
        // The first service is destroyed, so its notification and receiver are gone before the
        // second one starts.
        live.destroy();

        start(0, track("b", "1", null));
        press(STOP);
        // Idle, not stopped, shows that section 1's stop went through the reset action.
        assertEquals(ShadowMediaPlayer.State.IDLE, mPlayer.getState());
    }

    @Test
    public void notificationFollowsTheSession() {
        MusicService service = start(0, track("a", "3", null), track("b", "3", null)).get();

        // Track a is ready at 100 ms and ends at 1100 ms. Track b then needs 100 ms more, so the
        // state is buffering and the middle button is play.
        wait(1000); // a ends; b is asked for and not ready yet
        assertEquals("Song b", title());
        assertEquals(List.of(PREV, PLAY), buttons());

        // Track b is ready 100 ms later and plays for 1000 ms. At its end no track remains, so the
        // service leaves the foreground while the last title stays.
        wait(1100); // b is played to its end: the service stops
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("Song b", title());
    }

    @Test
    public void sectionWithoutNotificationPlayerShowsNone() {
        // Playback runs normally, but the service never enters the foreground.
        MusicService service = start(0, track("a", "4", null)).get();
        assertEquals(ShadowMediaPlayer.State.STARTED, mPlayer.getState());
        assertNull(shown());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void stoppingTheServiceRemovesTheNotification() {
        ServiceController<MusicService> controller = start(0, track("a", "3", null));
        assertNotNull(shown());
        // Destroying the service runs onDestroy, which removes the notification, leaves the
        // foreground and unregisters the receiver.
        controller.destroy();

        assertNull(shown());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.broadcastReceiver instanceof MusicNotificationManager));
    }
}
