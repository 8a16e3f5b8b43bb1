/*
 * Queries the device media store for music tracks sorted by title and hands each one to a listener
 * as a SongModel, one callback per row. For each track it also runs a second query on that track's
 * genre entries and reads the genre name before building the model. Callers implement
 * GenerateSongListener and receive every song synchronously on the calling thread while the query
 * is still running.
 */
package com.solvirio.audioeffect.equalizerbassbooster.utils.generate

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import com.solvirio.audioeffect.equalizerbassbooster.models.SongModel

object SongDataGenerate {

    fun generateSongList(context: Context, listener: GenerateSongListener){
        val musicCursor =
            context.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null,
                MediaStore.Audio.Media.IS_MUSIC + "!= 0",
                null,
                MediaStore.Audio.Media.TITLE + " ASC"
            )
        // A null cursor or an empty result sends no callbacks, and the cursor is still closed
        // below.
        if (musicCursor != null && musicCursor.moveToFirst()) {
            //get columns
            val titleColumn: Int = musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE)
            val idColumn: Int = musicCursor.getColumnIndex(MediaStore.Audio.Media._ID)
            val artistColumn: Int = musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)
            val durationColumn: Int = musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION)
            val dataColumn: Int = musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA)
            val albumColumn: Int = musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)
            val albumIDColumn: Int = musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)
            //add songs to list
            do {
                val thisId = musicCursor.getLong(idColumn)
                Log.e("IDMusic", thisId.toString())
                val thisTitle = musicCursor.getString(titleColumn)
                val thisArtist = musicCursor.getString(artistColumn)
                // MediaStore stores the duration in milliseconds.
                val thisDuration = musicCursor.getInt(durationColumn)
                val thisData = musicCursor.getString(dataColumn)
                val thisAlbum = musicCursor.getString(albumColumn)
                val thisAlbumId: Long = musicCursor.getLong(albumIDColumn)

                val genreUri: Uri =
                    MediaStore.Audio.Genres.getContentUriForAudioId("external", thisId.toInt())
                val genreCursor = context.getContentResolver().query(
                    genreUri, genresProjection, null,
                    null, null
                )
                val genreIdColumn: Int = genreCursor!!.getColumnIndex(MediaStore.Audio.Genres._ID)
                val genreNameColumn: Int = genreCursor.getColumnIndex(MediaStore.Audio.Genres.NAME)
                var genre: String
                // Steps through genre rows until one has a non-empty name or the rows run out; for
                // a track with no genre rows, nothing is read.
                if (genreCursor.moveToFirst()) {
                    do {
                        Log.e("First", "true")
                        val genreId: Int = genreCursor.getInt(genreIdColumn)
                        Log.e("First", genreId.toString())
                        genre = genreCursor.getString(genreNameColumn)
                        Log.e("First", genre)
                    } while (genreCursor.moveToNext() && genre == "")
                }
                genreCursor.close()
                // One callback per track, issued while the music cursor is still open.
                listener.onSongGenerated(
                    SongModel(thisId, thisTitle, thisArtist, thisData, thisDuration, thisAlbumId, thisAlbum))
            } while (musicCursor.moveToNext())
        }
        musicCursor?.close()
    }

    /**
     * Columns for the per-track genre query; column indices are looked up by name, so their order
     * here does not matter.
     */
    private val genresProjection = arrayOf(
        MediaStore.Audio.Genres.NAME,
        MediaStore.Audio.Genres._ID
    )
    /**
     * Receives each song as soon as its row is read, in title order.
     */
    interface GenerateSongListener {
        fun onSongGenerated(song: SongModel)
    }
}
