/*
 * Stand-in for Android's media session service (the system service behind MediaSessionManager),
 * which Robolectric lacks. The app never uses this class: it is reached only through the shadow
 * ShadowSessionManager, which the start and the tests register.
 */
package com.melsatro.host;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaSession;
import android.media.session.ParcelableListBinder;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.view.KeyEvent;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * One record per framework MediaSession, as the real service keeps. The session talks to it
 * through an ISession and every MediaController made from the session's token through an
 * ISessionController (both are proxies of the framework's binder interfaces, called in process).
 * The record keeps what the session sets (metadata, playback state, queue, queue title, extras),
 * answers the controllers' getters with it, calls each registered controller callback when it
 * changes, and passes the controllers' commands and transport calls to the session's callback
 * stub, as the real service does across processes.
 */
public class MediaSessionService {

    /**
     * Called by ShadowSessionManager.createSession: a new record for the session whose callback
     * stub is cbStub. Returns the ISession the session keeps; its getController() gives the
     * ISessionController the session's token carries.
     */
    public static ISession createSession(String packageName, ISessionCallback cbStub, String tag, Bundle sessionInfo) {
        return new Record(packageName, cbStub, tag, sessionInfo).session;
    }

    private static class Record {
        private final String packageName;
        private final ISessionCallback cbStub;
        private final String tag;
        private final Bundle sessionInfo;
        private final Binder sessionBinder = new Binder();
        private final Binder controllerBinder = new Binder();
        final ISession session;
        final ISessionController controller;

        private final List<ISessionControllerCallback> callbacks = new ArrayList<>();
        private MediaMetadata metadata;
        private PlaybackState playbackState;
        private List<MediaSession.QueueItem> queue;
        private CharSequence queueTitle;
        private Bundle extras;
        private int ratingType;
        private long flags;
        private PendingIntent launchPendingIntent;

        Record(String packageName, ISessionCallback cbStub, String tag, Bundle sessionInfo) {
            this.packageName = packageName;
            this.cbStub = cbStub;
            this.tag = tag;
            this.sessionInfo = sessionInfo;
            session = (ISession) Proxy.newProxyInstance(ISession.class.getClassLoader(),
                    new Class<?>[]{ISession.class}, new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            return onSessionCall(proxy, method, args);
                        }
                    });
            controller = (ISessionController) Proxy.newProxyInstance(ISessionController.class.getClassLoader(),
                    new Class<?>[]{ISessionController.class}, new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            return onControllerCall(proxy, method, args);
                        }
                    });
            // A token read back from a parcel finds the controller through the binder.
            controllerBinder.attachInterface(controller, ISessionController.Stub.DESCRIPTOR);
        }

        /**
         * The session side: what MediaSession sends to the service.
         */
        private Object onSessionCall(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            switch (name) {
                case "getController":
                    return controller;
                case "setMetadata":
                    metadata = (MediaMetadata) args[0];
                    notifyControllers("onMetadataChanged", metadata);
                    return null;
                case "setPlaybackState":
                    playbackState = (PlaybackState) args[0];
                    notifyControllers("onPlaybackStateChanged", playbackState);
                    return null;
                case "resetQueue":
                    queue = null;
                    notifyControllers("onQueueChanged", (Object) null);
                    return null;
                case "getBinderForSetQueue":
                    // MediaSession.setQueue sends the list through this binder in chunks.
                    return new ParcelableListBinder<MediaSession.QueueItem>(MediaSession.QueueItem.class,
                            new Consumer<List<MediaSession.QueueItem>>() {
                                @Override
                                public void accept(List<MediaSession.QueueItem> list) {
                                    queue = new ArrayList<>(list);
                                    notifyControllers("onQueueChanged", new ParceledListSlice<>(queue));
                                }
                            });
                case "setQueueTitle":
                    queueTitle = (CharSequence) args[0];
                    notifyControllers("onQueueTitleChanged", queueTitle);
                    return null;
                case "setExtras":
                    extras = (Bundle) args[0];
                    notifyControllers("onExtrasChanged", extras);
                    return null;
                case "sendEvent":
                    notifyControllers("onEvent", args[0], args[1]);
                    return null;
                case "setRatingType":
                    ratingType = (Integer) args[0];
                    return null;
                case "setFlags":
                    flags = (Integer) args[0];
                    return null;
                case "setLaunchPendingIntent":
                    launchPendingIntent = (PendingIntent) args[0];
                    return null;
                case "destroySession":
                    notifyControllers("onSessionDestroyed");
                    callbacks.clear();
                    return null;
                default:
                    // setActive, setMediaButtonReceiver, volume settings: nothing to keep.
                    return common(proxy, method, args, sessionBinder);
            }
        }

        /**
         * The controller side: what a MediaController asks of the service.
         */
        private Object onControllerCall(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            switch (name) {
                case "registerCallback":
                    callbacks.add((ISessionControllerCallback) args[1]);
                    return null;
                case "unregisterCallback":
                    IBinder gone = ((ISessionControllerCallback) args[0]).asBinder();
                    for (int i = callbacks.size() - 1; i >= 0; i--) {
                        if (callbacks.get(i).asBinder() == gone) callbacks.remove(i);
                    }
                    return null;
                case "getMetadata":
                    return metadata;
                case "getPlaybackState":
                    return playbackState;
                case "getQueue":
                    return queue == null ? null : new ParceledListSlice<>(queue);
                case "getQueueTitle":
                    return queueTitle;
                case "getExtras":
                    return extras;
                case "getRatingType":
                    return ratingType;
                case "getFlags":
                    return flags;
                case "getPackageName":
                    return packageName;
                case "getTag":
                    return tag;
                case "getSessionInfo":
                    return sessionInfo;
                case "getLaunchPendingIntent":
                    return launchPendingIntent;
                case "sendMediaButton":
                    Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    intent.putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]);
                    toSession("onMediaButtonFromController", (String) args[0], intent);
                    return true;
                case "sendCommand":
                    toSession("onCommand", args);
                    return null;
                case "skipToQueueItem":
                    toSession("onSkipToTrack", args);
                    return null;
                case "sendCustomAction":
                    toSession("onCustomAction", args);
                    return null;
                case "prepare": case "prepareFromMediaId": case "prepareFromSearch": case "prepareFromUri":
                case "play": case "playFromMediaId": case "playFromSearch": case "playFromUri":
                case "pause": case "stop": case "next": case "previous": case "fastForward": case "rewind":
                case "seekTo": case "rate": case "setPlaybackSpeed":
                    // Transport calls: play -> onPlay, seekTo -> onSeekTo, ...
                    toSession("on" + Character.toUpperCase(name.charAt(0)) + name.substring(1), args);
                    return null;
                default:
                    // Volume calls and getVolumeAttributes: no volume handling here.
                    return common(proxy, method, args, controllerBinder);
            }
        }

        /**
         * Calls the session's callback stub with the controller's arguments, the caller's package
         * first and this process's pid and uid after it, as the service does.
         */
        private void toSession(String stubMethod, Object... controllerArgs) {
            Object[] args = new Object[controllerArgs.length + 2];
            args[0] = controllerArgs[0];
            args[1] = Process.myPid();
            args[2] = Process.myUid();
            System.arraycopy(controllerArgs, 1, args, 3, controllerArgs.length - 1);
            for (Method m : ISessionCallback.class.getMethods()) {
                if (m.getName().equals(stubMethod) && m.getParameterTypes().length == args.length) {
                    call(m, cbStub, args);
                    return;
                }
            }
            throw new IllegalStateException("No session callback " + stubMethod);
        }

        /**
         * Calls every registered controller callback (a copy of the list: a callback may
         * unregister while called).
         */
        private void notifyControllers(String callbackMethod, Object... args) {
            Method target = null;
            for (Method m : ISessionControllerCallback.class.getMethods()) {
                if (m.getName().equals(callbackMethod)) target = m;
            }
            for (ISessionControllerCallback cb : new ArrayList<>(callbacks)) {
                call(target, cb, args);
            }
        }

        private static void call(Method m, Object target, Object[] args) {
            try {
                m.invoke(target, args);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * asBinder and Object's methods; any other call gets the default value of its type.
         */
        private Object common(Object proxy, Method method, Object[] args, Binder binder) {
            switch (method.getName()) {
                case "asBinder":
                    return binder;
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return "MediaSessionService record " + tag;
            }
            Class<?> type = method.getReturnType();
            if (type == boolean.class) return false;
            if (type == int.class) return 0;
            if (type == long.class) return 0L;
            if (type == float.class) return 0f;
            return null;
        }
    }
}
