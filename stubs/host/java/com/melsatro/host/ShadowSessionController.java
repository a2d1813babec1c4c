/*
 * Stand-in for nothing of its own: it replaces Robolectric's shadow of Android's
 * android.media.session.MediaController, whose getters answer from fields a test sets, so that
 * the framework's real MediaController asks the media session service stand-in
 * (MediaSessionService) through its session token. The app never uses this class: the start and
 * the tests register it as a Robolectric shadow.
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
