// Stand-in for Android's media session service, which Robolectric leaves out: Robolectric shadows that
// carry a session's metadata to the controllers on its token, and their transport controls to its callback.
package com.obvizo.v2.stubs;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class MediaSessionService {

    private static final Map<MediaSession.Token, SessionShadow> sSessions = new HashMap<>();
    private static final List<ControllerShadow> sControllers = new ArrayList<>();

    @Implements(MediaSession.class)
    public static class SessionShadow extends ShadowMediaSession {
        @RealObject private MediaSession mRealSession;
        private MediaSession.Callback mCallback;
        private Handler mHandler;
        private MediaMetadata mMetadata;

        /**
         * Only this call makes a session visible to its controllers, so before it getMetadata
         * gives null, unlike Android, where a controller reaches its session by token from the
         * start.
         */
        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            mCallback = callback;
            mHandler = handler;
            sSessions.put(mRealSession.getSessionToken(), this);
        }

        /**
         * Callbacks always run on the main looper here, while Android runs each controller
         * callback on the handler it was registered with.
         */
        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            mMetadata = metadata;
            Handler main = new Handler(Looper.getMainLooper());
            for (ControllerShadow controller : sControllers) {
                if (controller.session() == this) {
                    for (MediaController.Callback callback : controller.getCallbacks()) {
                        main.post(() -> callback.onMetadataChanged(metadata));
                    }
                }
            }
        }

        @Resetter
        public static void reset() {
            ShadowMediaSession.reset();
            sSessions.clear();
            sControllers.clear();
        }
    }

    @Implements(MediaController.class)
    public static class ControllerShadow extends ShadowMediaController {
        @RealObject private MediaController mRealController;

        @Override
        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            sControllers.add(this);
        }

        SessionShadow session() {
            return sSessions.get(mRealController.getSessionToken());
        }

        @Override
        @Implementation
        protected MediaMetadata getMetadata() {
            SessionShadow session = session();
            return session == null ? null : session.mMetadata;
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class TransportControlsShadow {
        @RealObject private MediaController.TransportControls mRealControls;

        private void post(Consumer<MediaSession.Callback> call) {
            MediaController controller = ReflectionHelpers.getField(mRealControls, "this$0");
            SessionShadow session = ((ControllerShadow) Shadow.extract(controller)).session();
            session.mHandler.post(() -> call.accept(session.mCallback));
        }

        @Implementation
        protected void pause() {
            post(MediaSession.Callback::onPause);
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            post(callback -> callback.onPlayFromMediaId(mediaId, extras));
        }

        @Implementation
        protected void stop() {
            post(MediaSession.Callback::onStop);
        }

        @Implementation
        protected void skipToNext() {
            post(MediaSession.Callback::onSkipToNext);
        }

        @Implementation
        protected void skipToPrevious() {
            post(MediaSession.Callback::onSkipToPrevious);
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            post(callback -> callback.onCustomAction(action, args));
        }
    }
}
