/*
 * Builds a media-style notification for a Unity audio player and passes its button presses back
 * into shared playback state. Every change goes through createNotification: play, pause, seek,
 * skip or a call from Unity. It replaces the media session, sets duration and playback state, and
 * posts the notification under one fixed id. Button taps reach NotificationActionService, which
 * rebroadcasts them to broadcastReceiver, and broadcastReceiver dispatches them to the play, pause
 * and skip handlers. All state lives in companion fields, and Unity polls getStateChanged,
 * synchronizeUnityPlayState and synchronizeAudioSource to mirror changes made from the
 * notification.
 */
package com.cyroto.edu

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.media.app.NotificationCompat.MediaStyle
import com.unity3d.player.UnityPlayer
import kotlin.UninitializedPropertyAccessException
import kotlin.jvm.JvmStatic

class CreateNotification {

    /**
     * Attached to each new session so that system media controls drive the same handlers as the
     * notification buttons: skip next and previous become 10-second jumps, and play and pause go
     * to onTrackPlay and onTrackPause.
     */
    class CustomSeektoCallback: MediaSessionCompat.Callback() {
        override fun onSeekTo(pos: Long) {
            super.onSeekTo(pos)
            // A seek is always shown as playing, because true is passed whatever the previous
            // state was.
            createNotification(true, pos)
            println("KOTLIN ONSEEKTO");
            // Set after the notification is rebuilt. Unity reads and clears it through
            // getStateChanged.
            stateChangedFromNotification = true;

        }

        override fun onSkipToNext() {
            super.onSkipToNext()
            CreateNotification.onFastForward();
        }

        override fun onSkipToPrevious() {
            super.onSkipToPrevious()
            onFastRewind();
        }

        override fun onPlay() {
            super.onPlay()
            onTrackPlay()
        }
        override fun onPause() {
            super.onPause()
            onTrackPause()
        }
    }

    companion object {
        /**
         * Used both by createChannel and by the notification builder, so the posted notification
         * lands in the channel created here.
         */
        const val CHANNEL_ID = "classMediaControls";

        /**
         * A single fixed id means each notify call replaces the existing media notification
         * instead of adding another.
         */
        const val MEDIA_CONTROLS_NOTIFICATION_ID = 100;

        /**
         * These strings are set as intent actions on the button PendingIntents.
         * NotificationActionService copies them into the "actionname" extra, and broadcastReceiver
         * matches on them.
         */
        const val ACTION_TO_MAIN_THREAD = "actiontomainthread";

        const val ACTION_PLAY = "actionplay"
        const val ACTION_FASTFORWARD = "actionfastforward"
        const val ACTION_FASTREWIND = "actionfastrewind"

        const val REQUEST_PERMISSION_POST_NOTIFICATIONS = 1;

        @JvmStatic
        lateinit var notificationManager: NotificationManager

        /**
         * Replaced by a fresh session on every createNotification. Readers check isInitialized
         * first, because it is unset until the first notification is built.
         */
        lateinit var mediaSessionCompat: MediaSessionCompat
        lateinit var notificiation: Notification

        @JvmStatic
        lateinit var trackIntent: Intent;

        @JvmStatic
        var initialized = false
        /**
         * Tracks whether OnClearFromRecentService is running. hideNotification clears it, and the
         * next init restarts the service.
         */
        var serviceStarted = false;
        /**
         * Play state last pushed to the notification. The play button toggles against this value,
         * not against the icon shown.
         */
        var isPlaying = false
        var stateChangedFromNotification = false;
        @JvmStatic
        var appIsInBackground = false;


        /**
         * Position in milliseconds, saved when the app goes to the background and reused to
         * rebuild a paused notification on resume.
         */
        var currentPos: Long = 0

        //init notification environment -> starts receiver + service
        //need to be called, otherwise detection of button clicks on notification won´t work
        fun initNotificationEnvironment(context: Context) {


            // After the first full init, only the service is restarted, and only if it was
            // stopped. The receiver and channel are not registered twice.
            if(initialized){
                //If serviceStarted is true, the service may has not been destroyed yet, so don't call onCreate again.
                if(!serviceStarted) {
                    trackIntent = Intent(context, OnClearFromRecentService::class.java);

                    context.startService(trackIntent);
                    serviceStarted = true;

                    println("KOTLIN - SERVICE STARTED, NO FURTHER INIT REQUIRED");
                }

                return;
            }
            // Below API 26 nothing is set up and initialized stays false, so every later call
            // repeats this check and does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createChannel(context)

                // This is the action NotificationActionService rebroadcasts under, so the receiver
                // only sees relayed button presses.
                val filter = IntentFilter("TRACKS_TRACKS")

                // The registerReceiver overload with an export flag exists from API 33. Older
                // versions use the two-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_EXPORTED);
                }
                else {
                    context.registerReceiver(broadcastReceiver, filter);
                }


                trackIntent = Intent(context, OnClearFromRecentService::class.java);

                context.startService(trackIntent)

                // Both flags are set only after registration and service start, so later calls
                // take the short path above.
                initialized = true;
                serviceStarted = true;


                println("KOTLIN - CHANNEL REGISTERED, RECEIVER REGISTERED, SERVICE STARTED");
            }

        }

        @JvmStatic
        fun GetActualPositionLong(): Long {

            //if medicasessioncompat is initialized, get position (because mediasessioncompat is not initialized in start)
            if(::mediaSessionCompat.isInitialized){
                return mediaSessionCompat.controller?.playbackState?.position ?: 0;
            }
            else return 0;
        }

        @JvmStatic
        fun GetActualPositionFloat(): Float{
            if(::mediaSessionCompat.isInitialized) {
                // Converts milliseconds to seconds for Unity; for example, 12500 ms becomes 12.5f.
                return (mediaSessionCompat.controller?.playbackState?.position?.toFloat() ?: 0f) / 1000;
            }
            else return 0.0f;
        }

        @JvmStatic
        fun createNotification(aIsPlaying: Boolean, aCurrentPos: Long = 0){
            // Uses the application context of Unity's current activity, so the notification does
            // not depend on one activity instance.
            val context: Context? = UnityPlayer.currentActivity.applicationContext


            if(context == null)
            {
                println("Context was null, notification could not be created");
                return;
            }
            //try init notification environment in case it is not initialized
            initNotificationEnvironment(context);

            //media style notification is only created on Android O or higher

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


                // Stored before the Track check, so these fields update even when no notification
                // gets posted.
                isPlaying = aIsPlaying;
                currentPos = aCurrentPos

                val notificationManagerCompat = NotificationManagerCompat.from(context);

                // This detaches the previous session's callback so its events stop reaching this
                // code, and releases that session before the new one replaces it.
                try {
                    //unregister existing callback on mediasessioncompat if its existing (can throw error, because mediasessioncompat is not initialized)
                    mediaSessionCompat.setCallback(null);
                    mediaSessionCompat.release();
                }catch (e: UninitializedPropertyAccessException){
                    println("mediaSessionCompat is not initialized");
                }


                // The new session is created before Track is checked. If Track is not ready, this
                // session stays without metadata, state or callback, and nothing is posted.
                mediaSessionCompat = MediaSessionCompat(context, "CyroToMedia");

                //init values
                if(!Track.isInitialized) {
                    println("Track infos are not initialized");
                    return;
                }

                // The cover is decoded from Track's base64 image and passed as the large icon.
                var picture: Bitmap? = AndroidResourceLoader.processImage(Track.base64Image);

                //Intent for notification actions
                val previousIntent = Intent(context, NotificationActionService::class.java).setAction(
                    ACTION_FASTREWIND);
                // All three PendingIntents use request code 0 but carry different actions, so they
                // remain distinct and do not overwrite one another.
                val prevPendingIntent: PendingIntent = PendingIntent.getBroadcast(context, 0, previousIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                val drawableFastRewind = AndroidResourceLoader.loadResource("android_media_fast_rewind")


                val fastforwardIntent = Intent(context, NotificationActionService::class.java).setAction(
                    ACTION_FASTFORWARD);
                val ffPendingIntent: PendingIntent = PendingIntent.getBroadcast(context, 0, fastforwardIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                val drawableFastForward = AndroidResourceLoader.loadResource("android_media_fast_forward");


                val playIntent = Intent(context, NotificationActionService::class.java).setAction(
                    ACTION_PLAY);
                val playPendingIntent: PendingIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    playIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )


                // The middle button's icon shows what a tap will do: pause while playing, play
                // while paused.
                var playDrawable = 0;

                if (aIsPlaying) {
                    playDrawable = AndroidResourceLoader.loadResource("android_media_pause");
                } else {
                    playDrawable = AndroidResourceLoader.loadResource("android_media_play");
                }

                // Track.duration is multiplied by 1000, so 180 becomes 180000, which sets the
                // range of the system seek bar.
                val trackMetadata = MediaMetadataCompat.Builder()
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, Track.duration*1000) // put the duration in miliseconds
                    .build()

                mediaSessionCompat.setMetadata(trackMetadata);

                var actions: Long;

                // On API 33 and above, the system builds its media controls from these session
                // actions, so all of them are offered. Below that, only seeking is offered while
                // playing and nothing while paused, and the notification's own buttons cover the
                // rest.
                if(aIsPlaying){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                        actions = PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SEEK_TO;
                    }else{
                        actions = PlaybackStateCompat.ACTION_SEEK_TO;
                    }
                    // Speed is 1f while playing and 0f while paused, so the system's progress
                    // display moves only during playback.
                    mediaSessionCompat.setPlaybackState(
                        PlaybackStateCompat.Builder()
                            .setState(
                                PlaybackStateCompat.STATE_PLAYING,
                                aCurrentPos,
                                1f
                            )
                            .setActions(actions)
                            .build()
                    );
                } else{
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                        actions = PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SEEK_TO;
                    }else{
                        actions = 0;
                    }
                    mediaSessionCompat.setPlaybackState(
                        PlaybackStateCompat.Builder()
                            .setState(
                                PlaybackStateCompat.STATE_PAUSED,
                                aCurrentPos,
                                0f
                            )
                            .setActions(actions)
                            .build()
                    );
                }

                // The callback is attached only after metadata and state are set on the fresh
                // session.
                mediaSessionCompat.setCallback(CustomSeektoCallback());
                //create notification

                notificiation =
                    NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(
                            AndroidResourceLoader.loadResource("android_media_music_note")
                        ) //set icon for notification
                        .setContentTitle(Track.title) //set title of notification
                        .setContentText(Track.artist) //set text of the notificaition
                        .setLargeIcon(picture) //set track cover
                        .setOnlyAlertOnce(true) //alert only the first time
                        .setShowWhen(false) //do not show the timestamp
                        .addAction(drawableFastRewind, "Previous", prevPendingIntent) //add previous action
                        .addAction(playDrawable, "Play", playPendingIntent)
                        .addAction(drawableFastForward, "Next", ffPendingIntent)
                        .setStyle(
                            MediaStyle()
                                .setShowActionsInCompactView(0, 1, 2)
                                .setMediaSession(mediaSessionCompat.sessionToken)
                        ) //create the notification as a MediaStyle
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .build()

                println("notification created");

                // Posts when the runtime notification permission is granted. When it is denied on
                // API 33 and above, the notification is built but not shown.
                if(ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED){
                    notificationManagerCompat.notify(MEDIA_CONTROLS_NOTIFICATION_ID, notificiation)
                }else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
                    //below API level 33 no runtime permission is needed to show notifications
                    notificationManagerCompat.notify(MEDIA_CONTROLS_NOTIFICATION_ID, notificiation)
                }

                // When called from a non-main thread that has a Looper, such as one prepared by
                // AttachLooper, a broadcast asks the receiver to rebuild the notification from
                // isPlaying and the stored position. If the calling thread has no Looper, no
                // broadcast is sent.
                val loopr: Looper? = Looper.myLooper();

                val looprMain: Looper? = Looper.getMainLooper();


                if (loopr != null && looprMain != null) {
                    if (loopr.getThread().getId() != looprMain.getThread().getId()) {
                        context.sendBroadcast(Intent(
                            context,
                            NotificationActionService::class.java
                        ).setAction(ACTION_TO_MAIN_THREAD));
                    }
                }
            }
        }

        //Create channel for notification
        fun createChannel(context: Context) {
            // Low importance keeps the channel silent, which suits a media control that updates
            // often.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    "CyroToMediaControl",
                    NotificationManager.IMPORTANCE_LOW
                );

                // Kept so that hideNotification can cancel notifications without a context lookup.
                notificationManager = context.getSystemService(NotificationManager::class.java)!!;

                notificationManager.createNotificationChannel(channel)
            }
        }

        //receives the actions of the notification buttons
        @JvmStatic
        var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {

            // The action arrives as the "actionname" extra set by NotificationActionService. A
            // null or unknown value matches no branch and is ignored.
            override fun onReceive(context: Context?, intent: Intent?) {
                val actionName = intent?.extras?.getString("actionname");

                when (actionName) {
                    ACTION_TO_MAIN_THREAD -> {
                        createNotification(isPlaying, GetActualPositionLong());
                    }
                    ACTION_FASTREWIND -> {
                        onFastRewind();
                    }
                    ACTION_PLAY -> {
                        // Toggles against the stored isPlaying flag.
                        if(isPlaying) onTrackPause()
                        else onTrackPlay()
                    }
                    ACTION_FASTFORWARD -> {
                        onFastForward();
                    }
                }
            }
        }

        //Stop the service and remove the notification
        @JvmStatic fun hideNotification(){
            //avoid problems if hide is called before notification is initialzied
            if(initialized == false)
                return;

            //if service has already been destroyed, it is not needed to destroy it twice
            if(serviceStarted == false)
                return;

            // Before API 26 no service or notification was created, so there is nothing to stop or
            // cancel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                println("KOTLIN - HIDE NOTIFICAITON");

                UnityPlayer.currentActivity.applicationContext.stopService(trackIntent);
                // cancelAll removes every notification this app has posted, not only the media
                // controls.
                notificationManager.cancelAll();
                // Cleared so that the next initNotificationEnvironment call starts the service
                // again.
                serviceStarted = false;
            }


        }

        fun onTrackPlay() {

            // Rebuilds the notification at the position stored in the current session. Without a
            // session, only the flags change.
            if (::mediaSessionCompat.isInitialized) {
                createNotification(
                    true,
                    mediaSessionCompat.controller?.playbackState?.position ?: 0);

            }

            isPlaying = true;

            println("KOTLIN ONTRACKPLAY");
            stateChangedFromNotification = true;
        }

        fun onTrackPause() {
            if (::mediaSessionCompat.isInitialized) {
                createNotification(
                    false,
                    mediaSessionCompat.controller?.playbackState?.position ?: 0
                );
            }

            isPlaying = false;
            println("KOTLIN ONTRACKPAUSE");

            stateChangedFromNotification = true;

        }

        fun onFastForward() {
            // For example, at 170000 ms with Track.duration 180, newPos is 180000, which is not
            // below 180000, so the track is shown paused at 180000. This local isPlaying shadows
            // the field, and createNotification stores it.
            val skipMillis = 1000 * 10; // 10 Sekunden ( 1000 Millisekunden * 10)

            val currentPosition = GetActualPositionLong();

            var newPos = currentPosition + skipMillis;

            var isPlaying =
                newPos < (Track.duration*1000);


            createNotification(
                isPlaying,
                if (isPlaying) newPos else (Track.duration*1000)
            );
            println("KOTLIN FASTFORWARD");
            stateChangedFromNotification = true;


            println(currentPosition);
        }

        fun onFastRewind() {

                val skipMillis = 1000 * 10;
                val currentPosition = GetActualPositionLong();
                var newPos = currentPosition;

                // Clamps at the start: 7000 becomes 0 and 25000 becomes 15000. A rewind is always
                // shown as playing.
                if (newPos <= skipMillis) newPos = 0;
                else newPos -= skipMillis;



            createNotification(true, newPos);
            println("KOTLIN FASTREWIND");
            stateChangedFromNotification = true;

            println(currentPosition);
        }
        //Handles the app going to background
        //Hide notification if the track is paused
        @JvmStatic fun handleNotificationOnPause(){
            // The position is saved before hiding, so handleNotificationOnResume can rebuild a
            // paused notification where it left off.
            appIsInBackground = true;
            if (::mediaSessionCompat.isInitialized) {
                currentPos = mediaSessionCompat.controller?.playbackState?.position ?: 0;
            }
            if(!isPlaying)
                hideNotification();

        }

        //Handles the app returning to foreground
        //If paused, just create a paused notification, in case it was hidden before
        @JvmStatic fun handleNotificationOnResume(){
            appIsInBackground = false;
            // Set even when nothing changed, so Unity re-syncs its play state and position on its
            // next poll.
            stateChangedFromNotification = true;
            if(!isPlaying)
                CreateNotification.createNotification(false, currentPos);
        }

        //get / reset the getStateChanged boolean
        @JvmStatic fun getStateChanged(): Boolean{
            // Works as a one-shot flag: a true result clears it, so each notification-driven
            // change is reported once.
            if(stateChangedFromNotification == false)
                return false;
            else{
                stateChangedFromNotification = false;
                return true;
            }
        }

        @JvmStatic fun synchronizeUnityPlayState(): Boolean{
            return isPlaying;
        }

        @JvmStatic fun synchronizeAudioSource(): Float{
            return GetActualPositionFloat();
        }

        @JvmStatic fun setPlayStateFromUnity(unityPlayState: Boolean){
            // Ignored until the first session exists, so the first notification has to come from
            // another entry point.
            if (::mediaSessionCompat.isInitialized) {
                createNotification(unityPlayState, mediaSessionCompat.controller?.playbackState?.position ?: 0);
            }
        }

        @JvmStatic fun setTimeToPlayFromUnity(unityPlayTime: Float){
            // Seconds become milliseconds before truncation: 12.7f -> 12700 ms. The notification is
            // always shown as playing.
            createNotification(true, (unityPlayTime*1000).toLong());
        }

        @JvmStatic fun AttachLooper() {
            // Gives the calling thread a Looper so that createNotification detects a non-main
            // thread and relays the rebuild. Looper.prepare throws if the thread already has one.
            Looper.prepare();
        }
    }
}
