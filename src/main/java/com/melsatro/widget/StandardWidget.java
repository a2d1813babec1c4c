/*
 * Home-screen widget that shows the current song's title, artist and album art, together with
 * previous, play/pause and next buttons. Intents for ACTION_UPDATE_WIDGET_METADATA or
 * ACTION_UPDATE_WIDGET_STATE set the update field and then call onUpdate, which rebuilds the
 * RemoteViews and refreshes only the part that was asked for. Song and playback state are read
 * from Preferences, album art loads asynchronously through Glide, and metadata refreshes reach the
 * widget only from Glide's callbacks. Button taps send PendingIntents to MusicService, and a tap
 * on the art opens MainActivity.
 */
package com.melsatro.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.melsatro.Constant;
import com.melsatro.R;
import com.melsatro.activity.MainActivity;
import com.melsatro.model.Song;
import com.melsatro.preferences.Preferences;
import com.melsatro.service.MusicService;
import com.melsatro.utils.MusicPlayerUtils;

public class StandardWidget extends AppWidgetProvider {

    /**
     * Values of the update field; any other value, such as the default 0, makes onUpdate refresh
     * both state and metadata.
     */
    private static final short UPDATE_METADATA = 1;
    private static final short UPDATE_STATE = 2;

    /**
     * Separate request codes for the three service PendingIntents, so each button gets its own
     * PendingIntent.
     */
    private static final short REQUEST_NEXT_ACTION = 11;
    private static final short REQUEST_PREV_ACTION = 12;
    private static final short REQUEST_PLAY_PAUSE_ACTION = 13;

    private String TAG = "StandardWidget";
    /**
     * Set by onReceive just before it calls onUpdate; when onUpdate runs while the field still
     * holds 0, both parts are refreshed.
     */
    private short update;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        Log.d(TAG, "onUpdate");

        final ComponentName myWidget = new ComponentName(context, StandardWidget.class);
        final ComponentName serviceName = new ComponentName(context, MusicService.class);

        final AppWidgetManager manager = AppWidgetManager.getInstance(context);

        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_standard);
        // Click handlers are attached on every rebuild, because each call starts from a fresh
        // RemoteViews and a later updateAppWidget replaces the previous one.
        setClickListener(context, remoteViews, serviceName);

        // This branch does not call updateAppWidget itself; the Glide callback inside
        // updateMetadata pushes the views once the art bitmap is ready.
        if (update == UPDATE_METADATA) {
            updateMetadata(context, remoteViews, manager, myWidget);
        } else {
            if (update == UPDATE_STATE) {
                updateState(context, remoteViews);
                manager.updateAppWidget(myWidget, remoteViews);
            } else {
                // State is applied first so that the views pushed later from the metadata callback
                // already carry the right play/pause icon.
                updateState(context, remoteViews);
                updateMetadata(context, remoteViews, manager, myWidget);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        String action = intent.getAction();
        if (action != null) {
            // Every instance of this provider is refreshed, not only the ids that came with the
            // intent.
            ComponentName thisAppWidget = new ComponentName(context.getPackageName(), getClass().getName());
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);

            if (action.equalsIgnoreCase(Constant.ACTION_UPDATE_WIDGET_METADATA)) {
                update = UPDATE_METADATA;
                onUpdate(context, appWidgetManager, appWidgetIds);
            } else if (action.equalsIgnoreCase(Constant.ACTION_UPDATE_WIDGET_STATE)) {
                update = UPDATE_STATE;
                onUpdate(context, appWidgetManager, appWidgetIds);
            }
        } else {
            Log.d(TAG, "onReceive: no action");
        }
        // Always passed on to the base class, which dispatches the standard widget broadcasts,
        // such as the system's periodic update, to onUpdate and the other callbacks.
        super.onReceive(context, intent);

        Log.d(TAG, "onReceive");
    }

    private void updateState(Context context, RemoteViews remoteViews) {
        Log.d(TAG, "update widget state");
        int state = Preferences.getInstance().loadState(context);
        // Only STATE_PLAYING shows the pause icon; paused, stopped and every other stored state
        // show the play icon.
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            remoteViews.setImageViewResource(R.id.imgPlayPause, R.drawable.ic_pause_black_48dp);
        } else {
            remoteViews.setImageViewResource(R.id.imgPlayPause, R.drawable.ic_play_arrow_black_48dp);
        }
    }

    private void updateMetadata(Context context, final RemoteViews remoteViews, final AppWidgetManager manager,
                                final ComponentName myWidget) {
        Log.d(TAG, "update widget metadata");
        Song song = Preferences.getInstance().loadSongObject(context);
        // getDimension returns pixels as a float; it is truncated to an int and used for both
        // width and height of a square bitmap.
        final int imageSize = (int) context.getResources().getDimension(R.dimen.widget_image_size);
        // With no saved song, placeholder title and artist strings and the default artwork are
        // shown.
        if (song == null) {
            remoteViews.setTextViewText(R.id.textTitle, context.getString(R.string.title));
            remoteViews.setTextViewText(R.id.textArtist, context.getString(R.string.artist));

            Glide.with(context)
                    .load(R.drawable.default_art)
                    .asBitmap()
                    .override(imageSize, imageSize)
                    .centerCrop()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            remoteViews.setImageViewBitmap(R.id.imgArt, resource);
                            manager.updateAppWidget(myWidget, remoteViews);
                        }
                    });
        } else {
            remoteViews.setTextViewText(R.id.textTitle, song.getTitle());
            remoteViews.setTextViewText(R.id.textArtist, song.getArtistName());

            // Album art comes from the MediaStore URI for the song's album id; if that load fails,
            // onLoadFailed below loads the default artwork instead, so the widget is still
            // updated.
            Glide.with(context)
                    .loadFromMediaStore(MusicPlayerUtils.getAlbumArtUriFromAlbumId(song.getAlbumId()))
                    .asBitmap()
                    .override(imageSize, imageSize)
                    .centerCrop()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            remoteViews.setImageViewBitmap(R.id.imgArt, resource);
                            manager.updateAppWidget(myWidget, remoteViews);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            super.onLoadFailed(e, errorDrawable);
                            Glide.with(context)
                                    .load(R.drawable.default_art)
                                    .asBitmap()
                                    .override(imageSize, imageSize)
                                    .centerCrop()
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                            remoteViews.setImageViewBitmap(R.id.imgArt, resource);
                                            manager.updateAppWidget(myWidget, remoteViews);
                                        }
                                    });
                        }
                    });
        }
    }

    /**
     * All three button intents target MusicService explicitly and differ only in action; with
     * flags 0, an existing PendingIntent that has the same request code and an equal intent is
     * reused.
     */
    private void setClickListener(Context context, RemoteViews remoteViews, ComponentName serviceName) {
        //Register for the button events
        //Previous event
        Intent intentPrevious = new Intent(context, MusicService.class)
                .setAction(Constant.ACTION_PREVIOUS)
                .setComponent(serviceName);

        remoteViews.setOnClickPendingIntent(R.id.imgPrevious,
                PendingIntent.getService(context, REQUEST_PREV_ACTION, intentPrevious, 0));

        //Play/pause event
        Intent intentPlayPause = new Intent(context, MusicService.class)
                .setAction(Constant.ACTION_PLAY_PAUSE)
                .setComponent(serviceName);

        remoteViews.setOnClickPendingIntent(R.id.imgPlayPause,
                PendingIntent.getService(context, REQUEST_PLAY_PAUSE_ACTION, intentPlayPause, 0));

        //Next event
        Intent intentNext = new Intent(context, MusicService.class)
                .setAction(Constant.ACTION_NEXT)
                .setComponent(serviceName);

        remoteViews.setOnClickPendingIntent(R.id.imgNext,
                PendingIntent.getService(context, REQUEST_NEXT_ACTION, intentNext, 0));

        // Open player
        Intent openInApp = new Intent(context, MainActivity.class);
        // Request code 0 for the activity intent; tapping the album art opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openInApp, 0);
        remoteViews.setOnClickPendingIntent(R.id.imgArt, pendingIntent);
    }

}
