/*
 * Mutable holder for one song's id, title, artist, data path, duration, album id and album name;
 * the init block copies every constructor argument into its property, so each default value is
 * always overwritten.
 */
package com.solvirio.audioeffect.equalizerbassbooster.models

class SongModel(
    id: Long,
    title: String,
    artist: String,
    data: String,
    time: Int,
    albumID: Long,
    album: String,
) {

  var title: String = ""
  var artist: String = ":"
  var data: String = ""
  var album: String = ""
  var id: Long = 0
  var time: Int = 0
  var albumID: Long = 0

  init {
    this.id = id
    this.title = title
    this.artist = artist
    this.data = data
    this.time = time
    this.albumID = albumID
    this.album = album
  }
}
