/*
 * Stand-in for the controller side of Android's media session service: it replaces Robolectric's
 * shadow of android.media.session.MediaController (whose getters answer only from fields a test
 * sets) so that the framework's real MediaController asks MediaSessionService through its session
 * token. The app never uses this class: the start and the tests register it as a Robolectric
 * shadow.
 */
package com.melsatro.host;

import android.media.session.MediaController;

import org.robolectric.annotation.Implements;

/**
 * No method of MediaController is replaced.
 */
@Implements(MediaController.class)
public class ShadowSessionController {
}
