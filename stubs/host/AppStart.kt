// The app's start under its host, Robolectric (the README's start command): the songs of the file
// named by -Dsongs (stubs/songs.tsv by default) in the media store, the storage permission granted,
// MainActivity launched and MusicService bound; it prints each row that the music screen shows.
package host

import android.widget.TextView
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.solvirio.audioeffect.equalizerbassbooster.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val host = Host()
        host.addSongs(File(System.getProperty("songs", "stubs/songs.tsv")))
        host.grantStorage()
        val activity = host.start()
        check(Navigation.findNavController(activity, R.id.nav_main_fragment).currentDestination?.id == R.id.music_fragment)
        val list = activity.findViewById<RecyclerView>(R.id.rv_song)
        val adapter = list.adapter!!
        for (position in 0 until adapter.itemCount) {
            val row = adapter.createViewHolder(list, adapter.getItemViewType(position))
            adapter.bindViewHolder(row, position)
            println(listOf(R.id.tv_song_name, R.id.tv_song_artist, R.id.tv_duration)
                .joinToString("\t") { row.itemView.findViewById<TextView>(it).text })
        }
    }
}
