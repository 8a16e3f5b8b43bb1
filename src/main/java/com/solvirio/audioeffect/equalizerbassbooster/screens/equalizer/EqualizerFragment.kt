/*
 * Drives the equalizer screen for the music service that MainActivity holds: five band seek bars,
 * a bass-boost knob, a volume knob, a preset popup and a bottom sheet with the current song and
 * the song list. onAttach stores the activity, onCreate builds the time formatter and the song
 * adapter, and onViewCreated wires the screen up. It registers a listener with the service,
 * creates the audio effects, fills the controls, attaches listeners, registers a volume broadcast
 * receiver and starts a 500 ms refresher. User input flows through the listener objects to the
 * service, AudioManager and AppPreferences, and service events come back through
 * musicServiceListener. The volume knob, its touch listener and the receiver share the
 * crollerVolumeFromUser flag.
 */
package com.solvirio.audioeffect.equalizerbassbooster.screens.equalizer

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Toast
import android.widget.ToggleButton

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.gson.Gson
import com.solvirio.audioeffect.equalizerbassbooster.R
import com.solvirio.audioeffect.equalizerbassbooster.models.SongModel
import com.solvirio.audioeffect.equalizerbassbooster.popups.PresetPopup
import com.solvirio.audioeffect.equalizerbassbooster.screens.main.MainActivity
import com.solvirio.audioeffect.equalizerbassbooster.screens.music.SongAdapter
import com.solvirio.audioeffect.equalizerbassbooster.services.MusicService
import com.solvirio.audioeffect.equalizerbassbooster.utils.AppPreferences
import com.solvirio.audioeffect.equalizerbassbooster.utils.helper.ImageHelper
import com.solvirio.audioeffect.equalizerbassbooster.widgets.croller.Croller
import com.solvirio.audioeffect.equalizerbassbooster.widgets.croller.OnCrollerChangeListener
import com.solvirio.audioeffect.equalizerbassbooster.widgets.text.TextViewLight
import com.solvirio.audioeffect.equalizerbassbooster.widgets.text.TextViewLightItalic
import com.solvirio.audioeffect.equalizerbassbooster.widgets.text.TextViewMedium
import com.znitenda.A

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/**
 * Must be hosted by MainActivity, and that activity's musicService must exist before onCreate
 * runs, because nearly every method dereferences both with !!.
 */
class EqualizerFragment : Fragment() {
    /**
     * Set only in onAttach, and only when the host is a MainActivity; otherwise it stays null and
     * the first !! use throws.
     */
    private var activity: MainActivity? = null
    /**
     * Index i in this list is the band id passed to updateEqualizer and the slot filled from
     * levels[i] when a preset is shown.
     */
    private var seekBarBands = ArrayList<SeekBar>()
    /**
     * Created on the first showPresetPopup call and reused afterwards.
     */
    private var presetPopup: PresetPopup? = null
    private var audioManager: AudioManager? = null
    /**
     * Assigned in setActionView; the view_blur click reads it, so that click must not be possible
     * before setActionView runs.
     */
    private var sheetBehavior: BottomSheetBehavior<*>? = null
    private var songAdapter: SongAdapter? = null
    /**
     * Taken from the service in onCreate; the adapter shows it, and onChangeSong searches it by
     * song id to find the highlighted row.
     */
    private var songList: ArrayList<SongModel>? = null
    /**
     * Formats millisecond values as minutes and seconds, for example 125000 becomes "02:05".
     */
    private var sdf: SimpleDateFormat? = null
    /**
     * Created in setUpThreadSongTime and cleared in onDestroy, which therefore needs onViewCreated
     * to have reached the refresher.
     */
    private var handler: Handler? = null
    /**
     * True only while a finger is on the volume knob, set by volumeTouchListener. Only drags made in
     * that window change the system volume, and the volume broadcast leaves the knob alone during
     * them.
     */
    private var crollerVolumeFromUser = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.e("EQUALIZER_FRAGMENT", "onCreateView")
        return inflater.inflate(R.layout.fragment_equalizer, container, false)
    }

    /**
     * The order matters. If createEqualizer throws, the enable preference is turned off before
     * setUpUI reads it, so the switch comes up off. The preset, the switch and the knob values are
     * all set before setActionView attaches listeners, so those first values reach neither the
     * service nor AudioManager.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity!!.musicService!!.musicServiceListener = musicServiceListener

        try {
            // Any failure here disables the equalizer preference, which also blocks band edits and
            // the preset popup.
            activity!!.musicService!!.createEqualizer()
        } catch (e: Exception) {
            AppPreferences.isEqualizerEnable = false
        }

        try {
            // A failure is ignored; the bass knob still shows the saved level.
            activity!!.musicService!!.createBassBooster()
        } catch (e: Exception) {
        }

        setUpUI()
        // Requires the service to have a current song; a null one throws here.
        setUpBottomSheet(activity!!.musicService!!.currentSong!!)
        setOnClickView()
        setActionView()

        // Registered only after the volume knob has its max and current value, so a broadcast
        // always finds a set-up knob.
        receiveDataFromSystem()

        setUpThreadSongTime()
        Log.e("EQUALIZER_FRAGMENT","onViewCreated")
    }

    override fun onPause() {
        Log.e("EQUALIZER_FRAGMENT", "onPause")
        super.onPause()
    }

    override fun onDestroy() {
        Log.e("EQUALIZER_FRAGMENT", "onDestroy")
        // Removes the pending self-reposting refresh, which otherwise would keep running every 500
        // ms after the fragment is gone.
        handler!!.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    @SuppressLint("SimpleDateFormat")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // activity is already set here because onAttach runs before onCreate.
        audioManager = activity!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        sdf = SimpleDateFormat("mm:ss")
        // Durations are not times of day, so the zone's offset must not shift them.
        sdf!!.timeZone = TimeZone.getTimeZone("UTC")
        songList = activity!!.musicService!!.songList
        songAdapter = SongAdapter(activity!!, songList!!)
        songAdapter!!.isEqualizer = true
        try {
            // Marks the playing row. indexOfFirst gives -1 if the current song is not in the list,
            // and an exception, such as a null current song, leaves indexSongPlay as it was.
            songAdapter!!.indexSongPlay = songList!!.indexOfFirst { it.id == activity!!.musicService!!.currentSong!!.id }
        } catch (e: Exception) {
        }

        // Routes taps on song rows to songAdapterListener.
        songAdapter!!.listener = songAdapterListener

        Log.e("EQUALIZER_FRAGMENT","onCreate")
    }

    /**
     * Listens for the system volume-change broadcast; the registration is undone in onDestroyView.
     */
    private fun receiveDataFromSystem() {
        val filter = IntentFilter()
        filter.addAction("android.media.VOLUME_CHANGED_ACTION")
        activity!!.registerReceiver(receiver, filter)
    }

    private fun setUpUI() {
        // The order of this list gives the band index: seek_bar_1 is band 0 and seek_bar_5 is band
        // 4. It must be filled before the preset is applied below, and holds only this view's bars.
        seekBarBands.clear()
        seekBarBands.add(requireView().findViewById(R.id.seek_bar_1))
        seekBarBands.add(requireView().findViewById(R.id.seek_bar_2))
        seekBarBands.add(requireView().findViewById(R.id.seek_bar_3))
        seekBarBands.add(requireView().findViewById(R.id.seek_bar_4))
        seekBarBands.add(requireView().findViewById(R.id.seek_bar_5))

        // Shows the service's current preset through the same path a popup tap takes, so the bars
        // and the preset label match it. Any exception, such as an index with no name, leaves the
        // defaults.
        try {
            presetAdapterListener.onClickItem(activity!!.musicService!!.currentPreset)
        } catch (e: Exception) {
        }

        requireView().findViewById<ToggleButton>(R.id.switch_equalizer).isChecked =
            AppPreferences.isEqualizerEnable
        requireView().findViewById<Croller>(R.id.croller_bass_booster).progress =
            AppPreferences.bassBoostLevel
        // The max is set before the progress, so the current step, for example 7 of 15, is applied
        // against the stream's own range.
        requireView().findViewById<Croller>(R.id.croller_volume).max =
            audioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        requireView().findViewById<Croller>(R.id.croller_volume).progress =
            audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)
    }

    // Refreshes the song position every 500 ms while a song is playing.
    private fun setUpThreadSongTime() {
        // Handler() binds to the looper of the thread that creates it, which is the main thread
        // here.
        handler = Handler()
        // The new thread runs only the first pass. Its postDelayed queues this runnable on the
        // main-thread handler, so every later pass runs on the main thread, once per 500 ms.
        Thread(object : Runnable {
            override fun run() {
                // The repost happens before the playing check, so polling continues while paused
                // and resumes updating as soon as playback restarts.
                handler!!.postDelayed(this, 500)
                if (activity!!.musicService!!.isPlaying) {
                    activity!!.runOnUiThread(Runnable {
                        try {
                            requireView().findViewById<TextViewLightItalic>(R.id.tv_current_time).text =
                                sdf!!.format(Date(activity!!.musicService!!.currentSongTime.toLong()))
                            requireView().findViewById<SeekBar>(R.id.seek_bar_song)
                                .progress = activity!!.musicService!!.currentSongTime
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    })
                }
            }
        }).start()
    }

    /**
     * All three clicks, and the player buttons below, go to the single onClickListener, which
     * branches on view id.
     */
    private fun setOnClickView() {
        requireView().findViewById<AppCompatImageView>(R.id.img_back).setOnClickListener(onClickListener)
        requireView().findViewById<View>(R.id.view_preset).setOnClickListener(onClickListener)
        requireView().findViewById<View>(R.id.view_blur).setOnClickListener(onClickListener)
    }

    private fun setActionView() {
        // Every band bar shares the one change listener. The touch listener consumes touches while
        // the equalizer is off, so the bars cannot be dragged then.
        for (bandSeekBar in seekBarBands) {
            bandSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener)
            bandSeekBar.setOnTouchListener(bandTouchListener)
        }
        requireView().findViewById<ToggleButton>(R.id.switch_equalizer).setOnCheckedChangeListener(object  : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // A session id of 0 is treated as no playback yet.
                if (activity!!.musicService!!.audioSessionId != 0) {
                    activity!!.musicService!!.enabledEqualizer(isChecked)
                    AppPreferences.isEqualizerEnable = isChecked
                    changeStatusEqualizerText(isChecked)
                } else {
                    if (isChecked) {
                        Toast.makeText(activity!!, R.string.please_play_a_song_to_enable_equalizer, Toast.LENGTH_SHORT).show()
                        // Turning the switch back off calls this listener again with false; that
                        // pass does nothing, because the session check fails and isChecked is
                        // false.
                        requireView().findViewById<ToggleButton>(R.id.switch_equalizer).isChecked = false
                    }
                }
            }

        })

        requireView().findViewById<Croller>(R.id.croller_bass_booster)
            .setOnCrollerChangeListener(onCrollerChangeListener)
        requireView().findViewById<Croller>(R.id.croller_volume).setOnCrollerChangeListener(onCrollerChangeListener)
        requireView().findViewById<Croller>(R.id.croller_volume).setOnTouchListener(volumeTouchListener)
        requireView().findViewById<SeekBar>(R.id.seek_bar_song).setOnSeekBarChangeListener(onSeekBarChangeListener)
        requireView().findViewById<AppCompatImageView>(R.id.img_play_pause).setOnClickListener(onClickListener)
        requireView().findViewById<AppCompatImageView>(R.id.img_next).setOnClickListener(onClickListener)
        requireView().findViewById<AppCompatImageView>(R.id.img_prev).setOnClickListener(onClickListener)

        sheetBehavior = BottomSheetBehavior.from(requireView().findViewById<LinearLayout>(R.id.bottom_sheet))
        sheetBehavior!!.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }

            @SuppressLint("SwitchIntDef")
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Only the expanded and collapsed states change the blur view; dragging and
                // settling leave it as it was.
                when (newState) {
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        requireView().findViewById<View>(R.id.view_blur).visibility =
                            View.VISIBLE
                    }
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        requireView().findViewById<View>(R.id.view_blur).visibility = View.GONE
                    }
                }
            }
        })
    }

    /**
     * Colours all five band labels and all five frequency labels blue when the equalizer is on and
     * gray when it is off.
     */
    private fun changeStatusEqualizerText(isChecked: Boolean) {
        if (isChecked) {
            requireView().findViewById<TextViewLight>(R.id.tv_band_1)
                .setTextColor(resources.getColor(R.color.colorBlueStart))
            requireView().findViewById<TextViewLight>(R.id.tv_band_2)
                .setTextColor(resources.getColor(R.color.colorBlueStart))
            requireView().findViewById<TextViewLight>(R.id.tv_band_3)
                .setTextColor(resources.getColor(R.color.colorBlueStart))
            requireView().findViewById<TextViewLight>(R.id.tv_band_4)
                .setTextColor(resources.getColor(R.color.colorBlueStart))
            requireView().findViewById<TextViewLight>(R.id.tv_band_5)
                .setTextColor(resources.getColor(R.color.colorBlueStart))
            requireView().findViewById<TextViewLight>(R.id.tv_freq_1)
                .setTextColor(resources.getColor(R.color.colorBlueStart))
            requireView().findViewById<TextViewLight>(R.id.tv_freq_2)
                .setTextColor(resources.getColor(R.color.colorBlueStart))
            requireView().findViewById<TextViewLight>(R.id.tv_freq_3)
                .setTextColor(resources.getColor(R.color.colorBlueStart))
            requireView().findViewById<TextViewLight>(R.id.tv_freq_4)
                .setTextColor(resources.getColor(R.color.colorBlueStart))
            requireView().findViewById<TextViewLight>(R.id.tv_freq_5)
                .setTextColor(resources.getColor(R.color.colorBlueStart))
        } else {
            requireView().findViewById<TextViewLight>(R.id.tv_band_1)
                .setTextColor(resources.getColor(R.color.colorGray))
            requireView().findViewById<TextViewLight>(R.id.tv_band_2)
                .setTextColor(resources.getColor(R.color.colorGray))
            requireView().findViewById<TextViewLight>(R.id.tv_band_3)
                .setTextColor(resources.getColor(R.color.colorGray))
            requireView().findViewById<TextViewLight>(R.id.tv_band_4)
                .setTextColor(resources.getColor(R.color.colorGray))
            requireView().findViewById<TextViewLight>(R.id.tv_band_5)
                .setTextColor(resources.getColor(R.color.colorGray))
            requireView().findViewById<TextViewLight>(R.id.tv_freq_1)
                .setTextColor(resources.getColor(R.color.colorGray))
            requireView().findViewById<TextViewLight>(R.id.tv_freq_2)
                .setTextColor(resources.getColor(R.color.colorGray))
            requireView().findViewById<TextViewLight>(R.id.tv_freq_3)
                .setTextColor(resources.getColor(R.color.colorGray))
            requireView().findViewById<TextViewLight>(R.id.tv_freq_4)
                .setTextColor(resources.getColor(R.color.colorGray))
            requireView().findViewById<TextViewLight>(R.id.tv_freq_5)
                .setTextColor(resources.getColor(R.color.colorGray))
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Log.e("EQUALIZER_FRAGMENT","onAttach")
        // For any other host, activity stays null.
        if (context is MainActivity) {
            activity = context
        }
    }

    /**
     * Dismisses the popup so it does not stay on screen after the view is gone. The instance
     * itself is kept for reuse. The volume receiver and the service listener, set up with the
     * view, stop with it.
     */
    override fun onDestroyView() {
        Log.e("EQUALIZER_FRAGMENT", "onDestroyView")
        // Throws if the receiver was never registered, which happens when onViewCreated failed
        // before registering it. The error is ignored so the rest can still be released.
        try {
            activity!!.unregisterReceiver(receiver)
        } catch (e: Exception) {
        }
        // Clears the listener only if it is still this fragment's, so a listener registered since
        // by another screen stays in place.
        if (activity!!.musicService!!.musicServiceListener == musicServiceListener) {
            activity!!.musicService!!.musicServiceListener = null
        }
        if (presetPopup != null) {
            if (presetPopup!!.isShowing) {
                presetPopup!!.dismiss()
            }
        }
        super.onDestroyView()
    }

    /**
     * Acts as a toggle. The first call builds the popup with the service's preset names and shows
     * it, and later calls dismiss it if shown or show it again if not. The popup is anchored under
     * view_preset with a vertical offset of _6sdp. Nothing opens while the equalizer is disabled;
     * a toast explains why.
     */
    private fun showPresetPopup() {
        if (AppPreferences.isEqualizerEnable) {
            if (presetPopup == null) {
                presetPopup = PresetPopup(requireContext(),
                    activity!!.musicService!!.presetNames,
                    presetAdapterListener
                )
                presetPopup!!.showAsDropDown(requireView().findViewById(R.id.view_preset), 0,
                    resources.getDimensionPixelOffset(R.dimen._6sdp))
            } else {
                if (presetPopup!!.isShowing) {
                    presetPopup!!.dismiss()
                } else {
                    presetPopup!!.showAsDropDown(requireView().findViewById(R.id.view_preset), 0,
                        resources.getDimensionPixelOffset(R.dimen._6sdp))
                }
            }
        } else {
            Toast.makeText(activity!!, R.string.please_enable_equalizer_to_change_preset, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Fills the bottom sheet with the given song and attaches the song list. onChangeSong repeats
     * most of these steps for later songs.
     */
    private fun setUpBottomSheet(song: SongModel) {
        Glide.with(activity!!)
            .load(ImageHelper.getImageUri(activity!!, song.albumID))
            .error(R.drawable.ic_song_default)
            .into(requireView().findViewById<AppCompatImageView>(R.id.img_song))
        requireView().findViewById<TextViewMedium>(R.id.tv_song_name).text = song.title
        // Selection is set on the title view, which a TextView needs before a marquee will scroll.
        requireView().findViewById<TextViewMedium>(R.id.tv_song_name).isSelected = true
        requireView().findViewById<TextViewLightItalic>(R.id.tv_song_artist).text = song.artist
        requireView().findViewById<SeekBar>(R.id.seek_bar_song).max = song.time
        requireView().findViewById<TextViewLightItalic>(R.id.tv_total_time).text =
            sdf!!.format(Date(song.time.toLong()))
        if (activity!!.musicService!!.isPlaying) {
            requireView().findViewById<AppCompatImageView>(R.id.img_play_pause)
                .setImageResource(R.drawable.ic_pause)
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.img_play_pause)
                .setImageResource(R.drawable.ic_play)
        }

        requireView().findViewById<RecyclerView>(R.id.rv_song).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rv_song).layoutManager =
            LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.rv_song).adapter = songAdapter
        // Scrolls the list to the row marked as playing in onCreate.
        requireView().findViewById<RecyclerView>(R.id.rv_song)
            .smoothScrollToPosition(songAdapter!!.indexSongPlay)
    }

    /**
     * Handles both a popup tap and the preset restore in setUpUI. It asks the service for the
     * preset's levels and moves bar i to levels[i], so the service must return at most five
     * levels. These progress changes are not from the user, so seekBarEqualizerChange does not
     * pass them to updateEqualizer.
     */
    private val presetAdapterListener = object : PresetAdapter.PresetAdapterListener {
        override fun onClickItem(position: Int) {
            if (presetPopup != null) {
                presetPopup!!.dismiss()
            }
            val levels = activity!!.musicService!!.getLevelBandByPreset(position)
            for (i in levels.indices) {
                // setProgress with animation exists only from API 24 (N); older versions jump to
                // the value.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    seekBarBands[i].setProgress(levels[i], true)
                } else {
                    seekBarBands[i].progress = levels[i]
                }
            }
            requireView().findViewById<TextViewLightItalic>(R.id.tv_preset_name).text = activity!!.musicService!!.presetNames[position]

            A.f(activity)
        }
    }

    /**
     * One listener serves the five band bars and the song bar, and it sends each change to its
     * handler by view id.
     */
    private val onSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            when (seekBar!!.id) {
                R.id.seek_bar_1,
                R.id.seek_bar_2,
                R.id.seek_bar_3,
                R.id.seek_bar_4,
                R.id.seek_bar_5 -> {
                    seekBarEqualizerChange(seekBar, progress, fromUser)
                }
                R.id.seek_bar_song -> {
                    seekBarSongChange(progress, fromUser)
                }
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {}
        override fun onStopTrackingTouch(seekBar: SeekBar?) {}
    }

    /**
     * Acts only on user drags with the equalizer enabled. The band index is the position of the
     * moved bar in seekBarBands; for example, seek_bar_3 gives 2. If a preset list exists, the
     * screen switches to preset 0 and shows its name. It also saves all five bar values as a JSON
     * array, such as [5,3,0,3,5], in customPreset, so a manual edit is stored as that preset.
     */
    private fun seekBarEqualizerChange(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser && AppPreferences.isEqualizerEnable) {
            var bandId = 0
            var i = 0
            for (bandSeekBar in seekBarBands) {
                if (seekBar.id == bandSeekBar.id) {
                    bandId = i
                }
                i++
            }

            Log.e("BANDID", bandId.toString())

            activity!!.musicService!!.updateEqualizer(bandId.toShort(), progress)
            if (activity!!.musicService!!.presetNames.isNotEmpty()) {
                activity!!.musicService!!.currentPreset = 0
                requireView().findViewById<TextViewLightItalic>(R.id.tv_preset_name)
                    .text = activity!!.musicService!!.presetNames[0]
                val listProgress = ArrayList<Int>()
                for (bandSeekBar in seekBarBands) {
                    listProgress.add(bandSeekBar.progress)
                }
                AppPreferences.customPreset = Gson().toJson(listProgress)
                activity!!.musicService!!.getLevelBandByPreset(0)
            }
        }
    }

    /**
     * Only user drags seek. The refresher's programmatic progress updates arrive with fromUser
     * false, so they never seek playback back to itself.
     */
    private fun seekBarSongChange(progress: Int, fromUser: Boolean) {
        if (fromUser) {
            activity!!.musicService!!.seekTo(progress)
        }
    }

    private val onCrollerChangeListener = object : OnCrollerChangeListener {
        // Bass-boost changes are saved and applied on every step. Volume changes reach the stream
        // only while the knob is being touched, so a progress change set by the receiver is not
        // written back to AudioManager. Flag 0 means no system volume panel is requested.
        override fun onProgressChanged(croller: Croller?, progress: Int) {
            when (croller!!.id) {
                R.id.croller_bass_booster -> {
                    AppPreferences.bassBoostLevel = progress
                    activity!!.musicService!!.updateBassBooster(progress)
                }
                R.id.croller_volume -> {
                    Log.e("CROLLER",crollerVolumeFromUser.toString())
                    if (crollerVolumeFromUser) {
                        audioManager!!.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
                    }
                }
            }
        }

        override fun onStartTrackingTouch(croller: Croller?) {}
        override fun onStopTrackingTouch(croller: Croller?) {}
    }

    /**
     * Receives playback events from the service and updates this view. It is unset in
     * onDestroyView, and requireView would throw if an event arrived with no view.
     */
    private val musicServiceListener = object : MusicService.MusicServiceListener {
        override fun onPlay() {
            requireView().findViewById<AppCompatImageView>(R.id.img_play_pause).setImageResource(R.drawable.ic_pause)
        }

        override fun onPause() {
            requireView().findViewById<AppCompatImageView>(R.id.img_play_pause).setImageResource(R.drawable.ic_play)
        }

        override fun onChangeSong(song: SongModel, playing: Boolean) {
            Glide.with(activity!!)
                .load(ImageHelper.getImageUri(activity!!, song.albumID))
                .error(R.drawable.ic_song_default)
                .into(requireView().findViewById<AppCompatImageView>(R.id.img_song))
            requireView().findViewById<TextViewMedium>(R.id.tv_song_name).text = song.title
            requireView().findViewById<TextViewLightItalic>(R.id.tv_song_artist).text = song.artist
            requireView().findViewById<SeekBar>(R.id.seek_bar_song).max = song.time
            requireView().findViewById<TextViewLightItalic>(R.id.tv_total_time).text =
                sdf!!.format(Date(song.time.toLong()))

            if (playing) {
                requireView().findViewById<AppCompatImageView>(R.id.img_play_pause)
                    .setImageResource(R.drawable.ic_pause)
            } else {
                requireView().findViewById<AppCompatImageView>(R.id.img_play_pause)
                    .setImageResource(R.drawable.ic_play)
            }

            // If the new song is not in songList, the index is -1 and no row is marked.
            songAdapter!!.indexSongPlay = songList!!.indexOfFirst { it.id == song.id }
            songAdapter!!.notifyDataSetChanged()
            requireView().findViewById<RecyclerView>(R.id.rv_song)
                .smoothScrollToPosition(songAdapter!!.indexSongPlay)
        }
    }

    /**
     * The flag turns on with the finger going down and off on up or cancel. Returning false lets
     * the Croller still handle the drag itself, and because this listener runs before the view's
     * own touch handling, the flag is set before that drag's first progress change.
     */
    private val volumeTouchListener = object : View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            if (v!!.id == R.id.croller_volume) {
                when (event!!.action) {
                    MotionEvent.ACTION_DOWN -> {
                        crollerVolumeFromUser = true
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        crollerVolumeFromUser = false
                    }
                }
            }
            return false
        }
    }

    private val songAdapterListener = object : SongAdapter.SongListener {
        // The adapter's position is passed to the service as the song to load; the screen is
        // updated later through onChangeSong.
        override fun onClickSong(position: Int) {
            activity!!.musicService!!.setSongData(position)
        }

        override fun onPlayPause(isPlay: Boolean) {
        }
    }

    /**
     * Moves the volume knob to the stream's current level when the volume changes from elsewhere,
     * such as the hardware keys. The broadcast that follows the fragment's own setStreamVolume is
     * skipped, because the flag is still set during the drag.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent!!.action) {
                "android.media.VOLUME_CHANGED_ACTION" -> {
                    if (!crollerVolumeFromUser) {
                        requireView().findViewById<Croller>(R.id.croller_volume).progress =
                            audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)
                    }
                }
            }
        }
    }

    // Band seek bars swallow touches while the equalizer is disabled.
    private val bandTouchListener = object : View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            return !AppPreferences.isEqualizerEnable
        }
    }

    /**
     * Play/pause does not change its own icon here; only musicServiceListener's onPlay and
     * onPause, and a song change, set it. Next and previous pass the current playing state to
     * changeSong.
     */
    private val onClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            when (v!!.id) {
                R.id.view_blur -> {
                    sheetBehavior!!.state = BottomSheetBehavior.STATE_COLLAPSED
                }
                R.id.img_back -> {
                    activity!!.onBackPressed()
                }
                R.id.view_preset -> {
                    showPresetPopup()
                }
                R.id.img_next -> {
                    activity!!.musicService!!.changeSong(true, activity!!.musicService!!.isPlaying)
                }
                R.id.img_prev -> {
                    activity!!.musicService!!.changeSong(false, activity!!.musicService!!.isPlaying)
                }
                R.id.img_play_pause -> {
                    if (activity!!.musicService!!.isPlaying) {
                        activity!!.musicService!!.pauseMusic()
                    } else {
                        activity!!.musicService!!.playMusic()
                    }
                }
            }
        }
    }
}
