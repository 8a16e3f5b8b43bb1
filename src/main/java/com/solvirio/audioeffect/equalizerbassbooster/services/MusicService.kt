/*
 * Plays a list of songs with MediaPlayer inside a bound service and attaches Equalizer and
 * BassBoost effects to the player's audio session. Clients bind through MusicBinder, hand in songs
 * with addSongList, then drive playback with setSongData, playMusic, pauseMusic and changeSong.
 * These calls update one shared RemoteViews and re-post a single notification, and
 * MusicServiceListener hears about song changes and play or pause. Buttons in that notification
 * send broadcasts that the service's own receiver turns back into the same play, pause and skip
 * calls. The effect methods read the player's audio session id, so a song must be loaded before
 * they run.
 */
package com.solvirio.audioeffect.equalizerbassbooster.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.solvirio.audioeffect.equalizerbassbooster.R
import com.solvirio.audioeffect.equalizerbassbooster.models.SongModel
import com.solvirio.audioeffect.equalizerbassbooster.screens.main.MainActivity
import com.solvirio.audioeffect.equalizerbassbooster.utils.AppPreferences
import com.solvirio.audioeffect.equalizerbassbooster.utils.Constants.Code.CODE_NOTIFICATION_ID
import com.solvirio.audioeffect.equalizerbassbooster.utils.Constants.IntentAction.ACTION_REMOTE_VIEW_NEXT
import com.solvirio.audioeffect.equalizerbassbooster.utils.Constants.IntentAction.ACTION_REMOTE_VIEW_PAUSE_PLAY
import com.solvirio.audioeffect.equalizerbassbooster.utils.Constants.IntentAction.ACTION_REMOTE_VIEW_PREV
import com.solvirio.audioeffect.equalizerbassbooster.utils.helper.ImageHelper

class MusicService : Service() {
    private val gson = Gson()
    /**
     * Bottom and top of the equalizer's band level range, read in createEqualizer; they scale
     * 0–100 progress values to band levels and back, so they stay 0 until createEqualizer has run.
     */
    private var minLevel: Short = 0
    private var maxLevel: Short = 0
    /**
     * Five band values on the 0–100 scale for the custom preset, loaded from or saved to
     * AppPreferences.customPreset as JSON.
     */
    private var customPresets = arrayListOf<Int>()
    /**
     * Playlist order; changeSong wraps around its ends and finds the current song in it by id.
     */
    val songList = arrayListOf<SongModel>()
    /**
     * Many methods dereference this with !!, so it has to be set by setSongData, changeSong or
     * getCurrentSong before playMusic, changeSong or the notification code runs.
     */
    internal var currentSong: SongModel? = null
    var musicServiceListener: MusicServiceListener? = null
    /**
     * Created on the first song load and reused afterwards through reset; null means nothing has
     * been loaded yet.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var notificationManager: NotificationManager? = null
    private var notification: Notification? = null
    /**
     * One RemoteViews serves as both the collapsed and expanded layout, so each later update
     * mutates it and re-notifies the same Notification object.
     */
    private var remoteViews: RemoteViews? = null
    private var builder: NotificationCompat.Builder? = null
    private var equalizer: Equalizer? = null
    private var bassBooster: BassBoost? = null
    /**
     * Index into presetNames: 0 is the custom entry, and 1 onward map to equalizer preset number
     * minus one.
     */
    var currentPreset = 1
    /**
     * Filled by createEqualizer: entry 0 is the custom label, followed by the device presets in
     * their own order.
     */
    var presetNames = arrayListOf<String>()
    var binder = MusicBinder()
    // Songs that failed to load in a row; skipping stops once every song has failed.
    private var failedSongs = 0

    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The receiver listens for exactly the three actions the notification buttons send;
        // onDestroy unregisters it.
        var intentFilter = IntentFilter()
        intentFilter.addAction(ACTION_REMOTE_VIEW_PAUSE_PLAY)
        intentFilter.addAction(ACTION_REMOTE_VIEW_NEXT)
        intentFilter.addAction(ACTION_REMOTE_VIEW_PREV)
        registerReceiver(receiver, intentFilter)
    }

    /**
     * Releases the player and both effects built on its audio session.
     */
    override fun onDestroy() {
        unregisterReceiver(receiver)
        mediaPlayer?.release()
        equalizer?.release()
        bassBooster?.release()
        super.onDestroy()
    }

    /**
     * START_NOT_STICKY means the system does not recreate the service after killing it; the
     * service's life comes from binding.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return Service.START_NOT_STICKY
    }

    override fun onRebind(intent: Intent?) {
        super.onRebind(intent)
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again after
     * all have unbound.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        return true
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    /**
     * Builds the notification from the current song and puts the service in the foreground.
     * currentSong must be set, since setControlRemoteView reads it. setSongData calls this only
     * while notification is still null, so it runs once.
     */
    private fun createNotification() {
        var intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // Tapping the notification body opens MainActivity in a fresh task, clearing whatever task
        // it had.
        var pIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        remoteViews = RemoteViews(baseContext.getPackageName(), R.layout.layout_notification)

        builder = NotificationCompat.Builder(this)
            .setContentIntent(pIntent)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
            .setContent(remoteViews)
            .setAutoCancel(true)
            .setOngoing(false)
            .setOnlyAlertOnce(true)
            .setCustomBigContentView(remoteViews)

        try {
            setControlRemoteView(remoteViews!!)
        } catch (e: Exception) {
            setControlRemoteView(remoteViews!!)
        }
        // From Android O, a notification has to belong to a channel. Every update to this
        // notification uses id CODE_NOTIFICATION_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.app_name)
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel("my_channel_01", name, importance)

            notification = builder!!.setContentTitle("Playing")
                .setContentText("Listen music!!!")
                .setChannelId("my_channel_01").build()
            notificationManager!!.createNotificationChannel(mChannel)

            notificationManager!!.notify(CODE_NOTIFICATION_ID, notification)
        } else {
            notification =
                builder!!.setContentTitle("Playing")
                    .setContentText("Listen music!!!")
                    .setAutoCancel(true)
                    .build()
        }
        notification!!.flags = notification!!.flags or Notification.FLAG_AUTO_CANCEL
        setEventNotify(this.remoteViews!!)
        Log.e("SERVICE_MUSIC", "createNotification")
        // Same id as every notify call, so foreground and updates share one notification.
        startForeground(CODE_NOTIFICATION_ID, notification)
    }

    private fun setControlRemoteView(view: RemoteViews) {
        view.setTextViewText(R.id.tv_song, currentSong!!.title)
        view.setImageViewResource(R.id.btn_play_pause, R.drawable.ic_pause_black)

        var albumArt = ImageHelper.getCoverArt(
            currentSong!!.albumID,
            applicationContext,
            200,
            200,
            R.mipmap.ic_launcher
        )

        // Before createEqualizer has run, presetNames is empty and the stored name is shown;
        // afterwards the label is looked up by AppPreferences.indexPreset.
        val presetName = if (presetNames.isEmpty()) {
            AppPreferences.presetName
        } else {
            presetNames[AppPreferences.indexPreset]
        }
        view.setTextViewText(R.id.tv_equalizer, presetName)
        // Shown as a percentage of 12: a stored level of 6 gives 6 / 12 * 100 = 50%, and 12 gives
        // 100%.
        view.setTextViewText(
            R.id.tv_bass_booster,
            "${(AppPreferences.bassBoostLevel.toFloat() / 12 * 100).toInt()}%"
        )
        view.setImageViewBitmap(R.id.iv_cover_art_2, albumArt)
    }

    /**
     * Wires the play/pause, next and prev buttons to broadcasts that receiver handles. Each
     * broadcast has its own action and request code (0, 1, 2), so the three PendingIntents stay
     * distinct.
     */
    private fun setEventNotify(view: RemoteViews) {
        val pauseIntent = Intent(ACTION_REMOTE_VIEW_PAUSE_PLAY)
        var pausePendingIntent = PendingIntent.getBroadcast(this, 0, pauseIntent, 0)
        builder!!.addAction(
            R.id.btn_play_pause,
            ACTION_REMOTE_VIEW_PAUSE_PLAY,
            pausePendingIntent
        ).setContentIntent(pausePendingIntent)
        view.setOnClickPendingIntent(R.id.btn_play_pause, pausePendingIntent)

        val nextIntent = Intent(ACTION_REMOTE_VIEW_NEXT)
        var nextPendingIntent = PendingIntent.getBroadcast(this, 1, nextIntent, 0)
        builder!!.addAction(
            R.id.btn_play_next,
            ACTION_REMOTE_VIEW_NEXT,
            nextPendingIntent
        ).setContentIntent(nextPendingIntent)
        view.setOnClickPendingIntent(R.id.btn_play_next, nextPendingIntent)

        val prevIntent = Intent(ACTION_REMOTE_VIEW_PREV)
        var prevPendingIntent = PendingIntent.getBroadcast(this, 2, prevIntent, 0)
        builder!!.addAction(
            R.id.btn_play_prev,
            ACTION_REMOTE_VIEW_PREV,
            prevPendingIntent
        ).setContentIntent(prevPendingIntent)
        view.setOnClickPendingIntent(R.id.btn_play_prev, prevPendingIntent)
    }

    /**
     * Next and prev pass on the current playing state, so skipping while paused loads the new song
     * without starting it.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent!!.action) {
                ACTION_REMOTE_VIEW_PAUSE_PLAY -> {
                    if (isPlaying)
                        pauseMusic()
                    else
                        playMusic()
                }
                ACTION_REMOTE_VIEW_PREV -> changeSong(false, isPlaying)
                ACTION_REMOTE_VIEW_NEXT -> changeSong(true, isPlaying)
            }
        }
    }

    /**
     * Loads songList[indexSong] and starts it once preparation finishes, but only if isPlaying is
     * true. indexSong must be a valid position in songList. When a track ends, the completion
     * listener moves to the next song in playing state.
     */
    fun setSongData(indexSong: Int, isPlaying: Boolean = true) {
        currentSong = songList[indexSong]
        AppPreferences.songID = currentSong!!.id
        // The notification is updated before the source is loaded, so it shows the new title even
        // when loading then fails.
        updateNotification(isPlaying)

        // reset returns an existing player to the idle state so setDataSource can be called again.
        if (mediaPlayer != null) {
            mediaPlayer!!.reset()
        } else {
            mediaPlayer = MediaPlayer()
        }

        try {
            mediaPlayer!!.setDataSource(currentSong!!.data)
            mediaPlayer!!.setOnCompletionListener { changeSong(true, true) }
            mediaPlayer!!.setOnPreparedListener {
                if (isPlaying) mediaPlayer!!.start()
            }
            // prepareAsync returns at once, and playback starts later in the prepared listener
            // above.
            mediaPlayer!!.prepareAsync()
            failedSongs = 0
            musicServiceListener?.onChangeSong(currentSong!!, isPlaying)
        } catch (ex: Exception) {
            // If the track can't be loaded, playback skips to the next song in the requested
            // state, until every song in the list has failed.
            if (++failedSongs < songList.size) changeSong(true, isPlaying) else failedSongs = 0
            ex.printStackTrace()
        }
        Log.e("SERVICE_MUSIC", "setSongData")
        // The first song builds the notification. Later songs that play re-enter the foreground
        // with the existing notification, because pauseMusic leaves it.
        if (notification == null) createNotification() else if (isPlaying) {
            startForeground(CODE_NOTIFICATION_ID, notification)
        }
    }

    /**
     * With no player yet, finds the current song's index by id and loads it in playing state
     * instead of resuming. Otherwise it resumes the existing player, switches the button to the
     * pause icon, re-posts the notification and goes back to the foreground.
     */
    fun playMusic() {
        if (mediaPlayer == null) {
            var indexCurrentSong = -1
            for ((index, i) in songList.withIndex()) {
                if (i.id == currentSong!!.id) {
                    indexCurrentSong = index
                    break
                }
            }
            return setSongData(indexCurrentSong)
        }
        mediaPlayer!!.start()
        musicServiceListener?.onPlay()
        remoteViews!!.setImageViewResource(R.id.btn_play_pause, R.drawable.ic_pause_black)
        notificationManager!!.notify(CODE_NOTIFICATION_ID, notification)
        Log.e("SERVICE_MUSIC", "playMusic")
        startForeground(CODE_NOTIFICATION_ID, notification)
    }

    /**
     * Requires a loaded player; stopForeground(false) leaves the notification visible so it can
     * still be used to resume.
     */
    fun pauseMusic() {
        mediaPlayer!!.pause()
        musicServiceListener?.onPause()
        remoteViews!!.setImageViewResource(R.id.btn_play_pause, R.drawable.ic_play_black)
        notificationManager!!.notify(CODE_NOTIFICATION_ID, notification)
        Log.e("SERVICE_MUSIC", "pauseMusic")
        stopForeground(false)
    }

    /**
     * Moves one step through songList with wraparound, then loads the new song the way setSongData
     * does. It sets no completion listener and does not create the notification or call
     * startForeground. With 4 songs, next from index 3 gives 0, previous from 0 gives 3, and next
     * from 1 gives 2.
     */
    fun changeSong(isNext: Boolean, isPlaying: Boolean) {
        var indexCurrentSong = -1
        for ((index, i) in songList.withIndex()) {
            if (i.id == currentSong!!.id) {
                indexCurrentSong = index
                break
            }
        }

        val indexNewSong = if (isNext) {
            // If the current id is not in the list, the index stays -1 and next picks index 0.
            if (indexCurrentSong < songList.size - 1) indexCurrentSong + 1 else 0
        } else {
            if (indexCurrentSong == 0) songList.size - 1 else indexCurrentSong - 1
        }
        currentSong = songList[indexNewSong]
        AppPreferences.songID = currentSong!!.id
        updateNotification(isPlaying)

        if (mediaPlayer != null) {
            mediaPlayer!!.reset()
        } else {
            mediaPlayer = MediaPlayer()
        }

        try {
            mediaPlayer!!.setDataSource(currentSong!!.data)
            mediaPlayer!!.setOnPreparedListener {
                if (isPlaying) mediaPlayer!!.start()
            }
            mediaPlayer!!.prepareAsync()
            failedSongs = 0
            musicServiceListener?.onChangeSong(currentSong!!, isPlaying)
        } catch (ex: Exception) {
            // The counter is shared with setSongData, so failures from both paths add up toward
            // the list size.
            if (++failedSongs < songList.size) changeSong(true, isPlaying) else failedSongs = 0
            ex.printStackTrace()
        }
    }

    /**
     * Does nothing until createNotification has built the notification. After that, it refreshes
     * the title, play/pause icon and cover art on the shared RemoteViews and re-posts them under
     * the same id.
     */
    private fun updateNotification(isPlaying: Boolean) {
        if (notification != null) {
            val songNewName = currentSong!!.title
            remoteViews!!.setTextViewText(R.id.tv_song, songNewName)
            if (isPlaying) {
                remoteViews!!.setImageViewResource(R.id.btn_play_pause, R.drawable.ic_pause_black)
            } else {
                remoteViews!!.setImageViewResource(R.id.btn_play_pause, R.drawable.ic_play_black)
            }
            var albumArt = ImageHelper.getCoverArt(
                currentSong!!.albumID,
                applicationContext,
                200,
                200,
                R.mipmap.ic_launcher
            )
            remoteViews!!.setImageViewBitmap(R.id.iv_cover_art_2, albumArt)
            notificationManager!!.notify(CODE_NOTIFICATION_ID, notification)
        }
    }

    /**
     * Position is in milliseconds, as MediaPlayer.seekTo takes it; a player must exist.
     */
    fun seekTo(progress: Int) {
        mediaPlayer!!.seekTo(progress)
    }

    /**
     * Falls back to the first song when none is selected, so callers need either a selected song
     * or a non-empty list for the !! to pass.
     */
    fun getCurrentSong(): SongModel {
        if (currentSong == null && songList.isNotEmpty()) currentSong =
            songList[0]
        return currentSong!!
    }

    /**
     * Reports 0 when there is no player yet; the effects are built on the real session, so they
     * need a loaded song.
     */
    val audioSessionId: Int get() {
        return if (mediaPlayer != null) mediaPlayer!!.audioSessionId else 0
    }

    /**
     * This getter and the next two return -1, 0 or false while nothing is loaded instead of
     * touching a null player.
     */
    val songId: Long get() {
        return if (currentSong != null) currentSong!!.id else -1
    }

    val currentSongTime: Int get() {
        return if (mediaPlayer != null) mediaPlayer!!.currentPosition else 0
    }

    val isPlaying: Boolean get() {
        return if (mediaPlayer != null) mediaPlayer!!.isPlaying else false
    }

    /*Equalizer Services*/
    @Throws(Exception::class)
    fun createEqualizer() {
        // Created once with priority 0 on the player's session and kept for every later song, so a
        // player must exist on the first call.
        if (equalizer == null) equalizer = Equalizer(0, mediaPlayer!!.audioSessionId)
        if (equalizer != null) {
            equalizer!!.enabled = AppPreferences.isEqualizerEnable

            // bandLevelRange holds the minimum and maximum band level in millibels.
            val levelBand = equalizer!!.bandLevelRange
            minLevel = levelBand[0]
            maxLevel = levelBand[1]

            // The list is rebuilt on each call, so the custom entry stays at index 0 and device
            // preset p sits at index p + 1.
            val numberOfPresets = equalizer!!.numberOfPresets
            presetNames.clear()
            presetNames.add(getString(R.string.custom))
            for (preset in 0 until numberOfPresets)
                presetNames.add(equalizer!!.getPresetName(preset.toShort()))
        }
    }

    fun updateEqualizer(band: Short, progress: Int) {
        if (equalizer != null) {
            // Maps 0–100 linearly onto the range. With a range of -1500..1500, progress 50 gives
            // -1500 + 3000 * 50 / 100 = 0, and progress 0 gives -1500.
            val newLevel = minLevel + (maxLevel - minLevel) * progress / 100
            equalizer!!.setBandLevel(band, newLevel.toShort())
        }
    }

    /**
     * Applies a preset and returns five band values on the 0–100 scale. Numbers 1 to 10 select
     * equalizer preset number minus one and read back its band levels. Any other number is treated
     * as custom, and the saved list is applied band by band. The loops cover bands 0 to 4, and
     * createEqualizer must have run first.
     */
    fun getLevelBandByPreset(preset: Int): IntArray {
        currentPreset = preset

        var listResult = intArrayOf(0, 0, 0, 0, 0)
        if (1 > preset || 10 < preset) {
            // With no custom preset saved yet, five mid values of 50 are stored as JSON.
            if (AppPreferences.customPreset == "") {
                for (i in 0..4)
                    customPresets.add(50)
                AppPreferences.customPreset = gson.toJson(customPresets)
            } else {
                customPresets = gson.fromJson(
                    AppPreferences.customPreset,
                    object : TypeToken<ArrayList<Int>>() {}.type
                )
            }
            for (i in 0..4) {
                listResult[i] = customPresets[i]
                updateEqualizer(i.toShort(), customPresets[i])
            }
        } else {
            equalizer!!.usePreset((preset - 1).toShort())
            for (i in 0..4) {
                val bandLevel = equalizer!!.getBandLevel(i.toShort())
                // This is the inverse of updateEqualizer: with a range of -1500..1500, a level of
                // 300 gives (300 + 1500) * 100 / 3000 = 60.
                listResult[i] = (bandLevel - minLevel) * 100 / (maxLevel - minLevel)
            }
        }
        // The label is looked up by the preset number itself, so 0 gives the custom label and 1 to
        // 10 give the device presets; it then goes onto the notification.
        AppPreferences.presetName = presetNames[preset]
        remoteViews!!.setTextViewText(R.id.tv_equalizer, AppPreferences.presetName)
        notificationManager!!.notify(CODE_NOTIFICATION_ID, notification)
        return listResult
    }

    /**
     * Does nothing until createEqualizer has made the equalizer.
     */
    fun enabledEqualizer(checked: Boolean) {
        if (equalizer != null) {
            // Playback is paused while the effect is switched, then resumed if it was playing.
            val wasPlaying = isPlaying
            pauseMusic()
            equalizer!!.enabled = checked
            if (wasPlaying) playMusic()
        }
    }

    /**
     * Created once on the player's session and always enabled. When
     * AppPreferences.isEqualizerEnable is off, the strength is set to 0, so bass boost is silenced
     * along with the equalizer.
     */
    fun createBassBooster() {
        if (bassBooster == null) {
            bassBooster = BassBoost(0, mediaPlayer!!.audioSessionId)
        }
        bassBooster!!.enabled = true
        if (bassBooster!!.strengthSupported) {
            if (AppPreferences.isEqualizerEnable) {
                val strength = AppPreferences.bassBoostLevel
                val prop = bassBooster!!.properties
                // The Settings object is copied through its string form so its strength can be
                // changed and then written back.
                val finalProp = BassBoost.Settings(prop.toString())
                // A level of 12 gives 12 * 83.333336 = 1000 after truncation, the top of
                // BassBoost's strength range, and 6 gives 500.
                finalProp.strength = (strength * 83.333336f).toInt().toShort()
                bassBooster!!.properties = finalProp
            } else {
                val prop = bassBooster!!.properties
                val finalProp = BassBoost.Settings(prop.toString())
                finalProp.strength = 0
                bassBooster!!.properties = finalProp
            }
        }
    }

    /**
     * Sets the strength from progress the same way createBassBooster does, then refreshes the
     * percentage text. That text reads AppPreferences.bassBoostLevel, not progress, so the caller
     * must store the new level first for the two to match.
     */
    fun updateBassBooster(progress: Int) {
        if (bassBooster != null) {
            val prop = bassBooster!!.properties
            val finalProp = BassBoost.Settings(prop.toString())
            finalProp.strength = (progress * 83.333336f).toInt().toShort()
            bassBooster!!.properties = finalProp
        }
        if (notification != null) {
            remoteViews!!.setTextViewText(
                R.id.tv_bass_booster,
                "${(AppPreferences.bassBoostLevel.toFloat() / 12 * 100).toInt()}%"
            )
            notificationManager!!.notify(CODE_NOTIFICATION_ID, notification)
        }
    }

    /**
     * Only the first non-empty list is taken; later calls are ignored while songList holds songs.
     */
    fun addSongList(songList: ArrayList<SongModel>) {
        if (this.songList.isEmpty()) this.songList.addAll(songList)
    }

    /**
     * Callbacks to the bound client: onChangeSong fires after a new source starts preparing, and
     * onPlay and onPause fire after resume and pause.
     */
    interface MusicServiceListener {
        fun onChangeSong(song: SongModel, playing: Boolean)
        fun onPlay()
        fun onPause()
    }

    /**
     * Returned from onBind so a client in the same process can get the service instance directly.
     */
    inner class MusicBinder : Binder() {
        fun getService(): MusicService = this@MusicService
    }
}
