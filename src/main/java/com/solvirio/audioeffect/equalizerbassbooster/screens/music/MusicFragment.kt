/*
 * Shows the device's songs in a list, tracks which one the music service is playing, and drives a
 * bar visualizer and the way to the equalizer screen. The host activity is captured in onAttach
 * and supplies the music service. The fragment copies the service's song list, current song id,
 * play state and audio session id into the adapter. Songs are scanned only after storage
 * permission is granted, either when the view is created or in the permission result. The
 * visualizer is bound only when recording permission is granted and a session id other than 0
 * exists.
 */
package com.solvirio.audioeffect.equalizerbassbooster.screens.music

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvirio.audioeffect.equalizerbassbooster.R
import com.solvirio.audioeffect.equalizerbassbooster.models.SongModel
import com.solvirio.audioeffect.equalizerbassbooster.screens.main.MainActivity
import com.solvirio.audioeffect.equalizerbassbooster.services.MusicService
import com.solvirio.audioeffect.equalizerbassbooster.utils.Constants
import com.solvirio.audioeffect.equalizerbassbooster.utils.PermissionUtil
import com.solvirio.audioeffect.equalizerbassbooster.utils.generate.SongDataGenerate
import com.solvirio.audioeffect.equalizerbassbooster.widgets.text.TextViewMedium
import com.solvirio.audioeffect.equalizerbassbooster.widgets.visualizer.BarVisualizer
import com.znitenda.A
import com.znitenda.ZAndroidSDK

class MusicFragment : Fragment() {

    /**
     * Set only in onAttach when the host is a MainActivity; every method below dereferences it
     * with !!, so any other host would throw.
     */
    private var activity: MainActivity? = null
    /**
     * After a scan, this same list object is handed to the service; when the service already has
     * songs, this field is replaced by the service's list, so both share one list.
     */
    private var songList: ArrayList<SongModel> = ArrayList()

    private var adapter: SongAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onAttach runs before onCreate, so activity is already set here. The adapter starts on
        // the still-empty list and is told about rows as they arrive.
        adapter = SongAdapter(activity!!, songList)
        adapter!!.listener = songListener

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_music, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The service must already be non-null when the view is created; from here on, its
        // playback callbacks reach this fragment.
        activity!!.musicService!!.musicServiceListener = musicServiceListener
        setUpUI()
        setOnClickView()
        // Without read permission the list stays empty until onRequestPermissionsResult; below API
        // 23 nothing is requested here.
        if (PermissionUtil.checkPermission(activity!!, arrayPermissionRead) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(arrayPermissionRead, REQUEST_PERMISSION_READ)
            }

        } else {
            // A scan starts only when neither this fragment nor the service holds songs; otherwise
            // a recreated view reuses the service's list without scanning again.
            if (songList.isEmpty() && activity!!.musicService!!.songList.isEmpty()) {
                generateSongData()
            } else {
                songList = activity!!.musicService!!.songList
                adapter!!.songList = songList
                adapter!!.notifyDataSetChanged()
            }
            ZAndroidSDK.onPermissionGranted(activity)
            ZAndroidSDK.init(activity)
        }
    }

    override fun onResume() {
        super.onResume()
        // indexOfFirst gives -1 when no song matches the service's id, such as before anything has
        // played, and the scroll below is then skipped.
        adapter!!.indexSongPlay = songList.indexOfFirst {
            it.id == activity!!.musicService!!.songId
        }
        adapter!!.isPlay = activity!!.musicService!!.isPlaying
        adapter!!.notifyDataSetChanged()
        if (songList.isNotEmpty() && adapter!!.indexSongPlay != -1) {
            requireView().findViewById<RecyclerView>(R.id.rv_song).smoothScrollToPosition(adapter!!.indexSongPlay)
        }
        // A session id of 0 is treated as no active player, so the visualizer stays unbound.
        if (activity!!.musicService!!.audioSessionId != 0) {
            setAudioSessionIdVisualizer(activity!!.musicService!!.audioSessionId)
        }
    }

    private fun setUpUI() {

        // Setup button visualizer
        if (PermissionUtil.checkPermission(activity!!, arrayPermission) != PackageManager.PERMISSION_GRANTED) {
            // The button is visible only while recording permission is missing, serving as the
            // prompt to request it; once granted, it is hidden.
            requireView().findViewById<TextViewMedium>(R.id.btn_visualizer).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextViewMedium>(R.id.btn_visualizer).visibility = View.GONE

        }

        // Setup View Visualizer
        requireView().findViewById<BarVisualizer>(R.id.bar_visualizer).setColor(resources.getColor(R.color.colorPrimary))

        // Setup List Song
        requireView().findViewById<RecyclerView>(R.id.rv_song).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rv_song).layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.rv_song).adapter = adapter
    }

    private fun setOnClickView() {
        requireView().findViewById<TextViewMedium>(R.id.btn_visualizer).setOnClickListener(onClickListener)
        requireView().findViewById<AppCompatImageView>(R.id.img_equalizer).setOnClickListener(onClickListener)
    }

    /**
     * Rows appear one at a time: the generator's callback publishes each song from the background
     * thread, and onProgressUpdate appends it on the main thread and inserts a single row.
     * doInBackground returns the same songList object, so onPostExecute passes the filled list to
     * the service.
     */
    private fun generateSongData() {
        object : AsyncTask<Void, SongModel, ArrayList<SongModel>>() {
            override fun doInBackground(vararg params: Void): ArrayList<SongModel> {
                SongDataGenerate.generateSongList(
                    activity!!,
                    object : SongDataGenerate.GenerateSongListener {
                        override fun onSongGenerated(song: SongModel) {
                            publishProgress(song)
                        }
                    })
                return songList
            }

            override fun onProgressUpdate(vararg values: SongModel?) {
                super.onProgressUpdate(*values)
                songList.add(values[0]!!)
                adapter!!.notifyItemInserted(songList.size - 1)
            }

            override fun onPostExecute(result: ArrayList<SongModel>?) {
                super.onPostExecute(result)
                // If playback was already running when the scan ends, the playing row is located
                // now that the list is complete, and the visualizer is bound to the current
                // session.
                if (activity!!.musicService!!.isPlaying) {
                    adapter!!.indexSongPlay = songList.indexOfFirst {
                        it.id == activity!!.musicService!!.songId
                    }
                    adapter!!.isPlay = true
                    adapter!!.notifyDataSetChanged()
                    setAudioSessionIdVisualizer(activity!!.musicService!!.audioSessionId)
                }
                // doInBackground always returns songList, which is never null, so the !! holds.
                activity!!.musicService!!.addSongList(result!!)
            }
        }.execute()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is MainActivity) {
            activity = context
        }
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * Binds only when recording permission is granted; the session id is passed through as given,
     * including 0.
     */
    internal fun setAudioSessionIdVisualizer(audioSessionId: Int) {
        if (PermissionUtil.checkPermission(activity!!, arrayPermission) == PackageManager.PERMISSION_GRANTED) {
            // The view is gone when a scan finishes after the user has left this screen.
            if (view?.findViewById<BarVisualizer>(R.id.bar_visualizer) != null) {
                requireView().findViewById<BarVisualizer>(R.id.bar_visualizer).setPlayer(audioSessionId)
            }
        }
    }

    /**
     * For each request code, a grant completes the action that was waiting, while a denial asks
     * again only where the rationale check allows.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        when (requestCode) {
            REQUEST_PERMISSION_VISUALIZER -> {
                // A denial triggers another request for the same permission, unless the user chose
                // not to be asked again, which the system would deny at once, over and over.
                if (PermissionUtil.checkPermission(activity!!, arrayPermission) != PackageManager.PERMISSION_GRANTED) {
                    if (arrayPermission.any { shouldShowRequestPermissionRationale(it) })
                        requestPermissions(arrayPermission, REQUEST_PERMISSION_VISUALIZER)
                } else {
                    requireView().findViewById<TextViewMedium>(R.id.btn_visualizer).visibility = View.GONE
                    // As in onResume, the visualizer is bound only for a non-zero session id.
                    val sessionId = activity!!.musicService!!.audioSessionId
                    if (sessionId != 0) {
                        requireView().findViewById<BarVisualizer>(R.id.bar_visualizer).setPlayer(sessionId)
                    }

                    A.f(activity)
                }

            }
            REQUEST_PERMISSION_READ -> {
                if (PermissionUtil.checkPermission(activity!!, arrayPermissionRead) != PackageManager.PERMISSION_GRANTED) {
                    if (arrayPermissionRead.any { shouldShowRequestPermissionRationale(it) })
                        requestPermissions(arrayPermissionRead, REQUEST_PERMISSION_READ)
                } else {
                    ZAndroidSDK.onPermissionGranted(activity)
                    ZAndroidSDK.init(activity)
                    // The same branch as in onViewCreated, reached here once the user grants
                    // storage access.
                    if (songList.isEmpty() && activity!!.musicService!!.songList.isEmpty()) {
                        generateSongData()
                    } else {
                        songList = activity!!.musicService!!.songList
                        adapter!!.songList = songList
                        adapter!!.notifyDataSetChanged()
                    }
                }


            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }

        }
    }

    /**
     * A song change moves the highlight by matching ids, so a song missing from songList gives -1
     * and no row is highlighted; pause and play only flip the play flag. Each callback redraws the
     * whole list.
     */
    private val musicServiceListener = object : MusicService.MusicServiceListener {
        override fun onChangeSong(song: SongModel, playing: Boolean) {
            adapter!!.indexSongPlay = songList.indexOfFirst {
                it.id == song.id
            }
            adapter!!.notifyDataSetChanged()
        }

        override fun onPause() {
            adapter!!.isPlay = false
            adapter!!.notifyDataSetChanged()
        }

        override fun onPlay() {
            adapter!!.isPlay = true
            adapter!!.notifyDataSetChanged()
        }
    }

    private val onClickListener = View.OnClickListener {
        when (it.id) {
            R.id.btn_visualizer -> {
                // Requests are made only on API 23 and above, where runtime permissions exist;
                // when permission is already held, a tap does nothing.
                if (PermissionUtil.checkPermission(activity!!, arrayPermission) != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(arrayPermission, REQUEST_PERMISSION_VISUALIZER)
                    }
                }
            }
            R.id.img_equalizer -> {
                // The equalizer screen opens only once the service has a current song; until then,
                // a short toast is shown instead.
                if (activity!!.musicService!!.currentSong == null) {
                    Toast.makeText(activity!!, R.string.data_has_not_been_load_yet, Toast.LENGTH_SHORT).show()
                } else {
                    NavHostFragment.findNavController(this@MusicFragment)
                            .navigate(R.id.action_music_fragment_to_equalizerFragment)
                }
            }
        }
    }

    private val songListener = object : SongAdapter.SongListener {
        override fun onClickSong(position: Int) {
            // position is passed straight to the service, so the adapter's rows must be in the same
            // order as the service's list.
            activity!!.musicService!!.setSongData(position)
            // The session id is read after setSongData, so the visualizer follows the newly
            // selected song.
            setAudioSessionIdVisualizer(activity!!.musicService!!.audioSessionId)
        }

        override fun onPlayPause(isPlay: Boolean) {
            // isPlay comes from the adapter and chooses whether the service starts or pauses
            // playback.
            if (isPlay) {
                activity!!.musicService!!.playMusic()
            } else {
                activity!!.musicService!!.pauseMusic()
            }
        }

    }

    companion object {
        private const val REQUEST_PERMISSION_VISUALIZER = Constants.Code.CODE_REQUEST_PERMISSION
        private const val REQUEST_PERMISSION_READ = Constants.Code.CODE_REQUEST_PERMISSION_READ

        /**
         * Recording permission gates the visualizer; the two storage permissions below gate the
         * song scan and are always requested together.
         */
        val arrayPermission = arrayOf(Manifest.permission.RECORD_AUDIO)
        val arrayPermissionRead = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }
}
