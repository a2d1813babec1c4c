/*
 * Stand-in for Android's MediaSessionManager (the client of the media session service), which
 * Robolectric leaves without a service. The app never uses this class: the start and the tests
 * register it as a Robolectric shadow.
 */
package com.melsatro.host;

import android.content.Context;
import android.media.session.ISession;
import android.media.session.ISessionManager;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * Hands every new MediaSession a record of MediaSessionService, so what the session sets reaches
 * the controllers made from its token and what they send reaches the session's callback.
 */
@Implements(MediaSessionManager.class)
public class ShadowSessionManager {

    @RealObject
    private MediaSessionManager realManager;

    private Context context;

    /**
     * As Robolectric's own shadow does: no system service behind the other calls.
     */
    @Implementation
    protected void __constructor__(Context context) {
        this.context = context;
        ManagerReflector reflector = Reflector.reflector(ManagerReflector.class, realManager);
        reflector.setContext(context);
        reflector.setService(ReflectionHelpers.createDeepProxy(ISessionManager.class));
    }

    @Implementation
    protected ISession createSession(MediaSession.CallbackStub cbStub, String tag, Bundle sessionInfo) {
        return MediaSessionService.createSession(context.getPackageName(), cbStub, tag, sessionInfo);
    }

    @ForType(MediaSessionManager.class)
    interface ManagerReflector {
        @Accessor("mContext")
        void setContext(Context context);

        @Accessor("mService")
        void setService(ISessionManager service);
    }
}
