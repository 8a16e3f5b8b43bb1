/*
 * Shows a list of SongModel rows in a RecyclerView, each with Glide-loaded album art, title,
 * artist and an mm:ss duration. The adapter holds the display state itself: indexSongPlay marks
 * the highlighted row, isPlay picks its play or pause icon, and isEqualizer switches to another
 * set of backgrounds. A tap on a row or on the play/pause icon updates that state and reports it
 * to the SongListener. It then redraws every row through notifyDataSetChanged.
 */
package com.solvirio.audioeffect.equalizerbassbooster.screens.music

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.solvirio.audioeffect.equalizerbassbooster.R
import com.solvirio.audioeffect.equalizerbassbooster.models.SongModel
import com.solvirio.audioeffect.equalizerbassbooster.utils.helper.ImageHelper
import com.solvirio.audioeffect.equalizerbassbooster.widgets.text.TextViewLightItalic
import com.solvirio.audioeffect.equalizerbassbooster.widgets.text.TextViewMedium
import com.solvirio.audioeffect.equalizerbassbooster.widgets.text.TextViewRegular
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class SongAdapter(var context: Context, var songList: ArrayList<SongModel>) :
    RecyclerView.Adapter<SongAdapter.SongViewHolder>() {

    /**
     * Receives row taps and play/pause taps; it must be set before any tap, since both click
     * handlers dereference it with !!.
     */
    var listener: SongListener? = null
    /**
     * Selects ic_pause when true and ic_play when false on the highlighted row; a row tap always
     * sets it to true.
     */
    var isPlay = false
    /**
     * When true, rows only switch between bg_item_song_selected_2 and bg_item_song_2, and the
     * visibility of the duration and the play icon is left as it was.
     */
    var isEqualizer = false

    /**
     * Formats model.time as minutes and seconds only, so model.time is treated as milliseconds in
     * a Date, in UTC so that the zone's offset does not shift them.
     */
    private var sdf = SimpleDateFormat("mm:ss").apply { timeZone = TimeZone.getTimeZone("UTC") }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SongViewHolder {
        return SongViewHolder(
            LayoutInflater.from(context).inflate(R.layout.item_song, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return songList.size
    }

    /**
     * Adapter position of the highlighted row; -1 matches no position, so no row is highlighted
     * until one is tapped.
     */
    var indexSongPlay = -1

    override fun onBindViewHolder(holder: SongViewHolder, position: Int) {
        val model = songList[position]
        Glide.with(context).load(ImageHelper.getImageUri(context, model.albumID))
            .error(R.drawable.ic_song_default)
            .into(holder.itemView.findViewById<AppCompatImageView>(R.id.img_thumb))
        holder.itemView.findViewById<TextViewMedium>(R.id.tv_song_name).text = model.title
        holder.itemView.findViewById<TextViewLightItalic>(R.id.tv_song_artist).text = model.artist
        // Minutes wrap at 60 with this pattern, so a time of 3,725,000 ms prints as 02:05.
        holder.itemView.findViewById<TextViewRegular>(R.id.tv_duration).text =
            sdf.format(Date(model.time.toLong()))

        // In normal mode the highlighted row replaces its duration with the play/pause icon and
        // every other row shows the duration instead, so a recycled view is reset either way.
        if (indexSongPlay == position) {
            if (!isEqualizer) {
                holder.itemView.setBackgroundResource(R.drawable.bg_item_song_selected)
                holder.itemView.findViewById<TextViewRegular>(R.id.tv_duration).visibility = View.GONE
                holder.itemView.findViewById<AppCompatImageView>(R.id.img_play_pause).visibility =
                    View.VISIBLE
                if (isPlay) {
                    holder.itemView.findViewById<AppCompatImageView>(R.id.img_play_pause)
                        .setImageResource(R.drawable.ic_pause)
                } else {
                    holder.itemView.findViewById<AppCompatImageView>(R.id.img_play_pause)
                        .setImageResource(R.drawable.ic_play)
                }
            } else {
                holder.itemView.setBackgroundResource(R.drawable.bg_item_song_selected_2)
            }


        } else {
            if (!isEqualizer) {
                holder.itemView.setBackgroundResource(R.drawable.bg_item_song)
                holder.itemView.findViewById<TextViewRegular>(R.id.tv_duration).visibility = View.VISIBLE
                holder.itemView.findViewById<AppCompatImageView>(R.id.img_play_pause).visibility =
                    View.GONE
            } else {
                holder.itemView.setBackgroundResource(R.drawable.bg_item_song_2)
            }

        }
        holder.itemView.setOnClickListener {
            indexSongPlay = holder.adapterPosition
            listener!!.onClickSong(holder.adapterPosition)
            isPlay = true
            // Rebinding every row clears the old highlight. If row 1 is highlighted and row 3 is
            // tapped, indexSongPlay becomes 3. Row 1 then rebinds with bg_item_song and its
            // duration, and row 3 shows ic_pause.
            notifyDataSetChanged()

        }
        holder.itemView.findViewById<AppCompatImageView>(R.id.img_play_pause).setOnClickListener {
            isPlay = !isPlay
            listener!!.onPlayPause(isPlay)
            notifyDataSetChanged()
        }
    }

    class SongViewHolder(view: View) : RecyclerView.ViewHolder(view)
    interface SongListener {
        fun onClickSong(position: Int)
        fun onPlayPause(isPlay: Boolean)

    }
}
