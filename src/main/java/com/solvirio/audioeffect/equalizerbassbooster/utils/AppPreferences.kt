/*
 * Stores audio and equalizer settings in one private SharedPreferences file, exposed as typed
 * properties that read on each get and write on each set. Each key sits in a Pair with its
 * default, and the getter returns that default until a value is saved, so indexPreset reads 1 and
 * presetName reads "Normal" on first run. init must run before any property is used, because
 * preferences is lateinit and throws UninitializedPropertyAccessException otherwise.
 */
package com.solvirio.audioeffect.equalizerbassbooster.utils

import android.content.Context
import android.content.SharedPreferences

object AppPreferences {
    private lateinit var preferences: SharedPreferences
    private val AUDIO_SESSION_ID = Pair("AUDIO_SESSION_ID", 0)
    private const val NAME = "EqualizerBassBooster"
    private const val MODE = Context.MODE_PRIVATE
    private val IS_EQUALIZER_ENABLE = Pair("IS_EQUALIZER_ENABLE", true)
    private val CUSTOM_PRESET = Pair("CUSTOM_PRESET", "")
    private val BASS_BOOST_LEVEL = Pair("BASS_BOOST_LEVEL", 0)
    private val SONG_ID = Pair("SONG_ID", 0L)
    private val INDEX_PRESET = Pair("INDEX_PRESET", 1)
    private val PRESET_NAME = Pair("PRESET_NAME", "Normal")

    fun init(context: Context) {
        preferences = context.getSharedPreferences(NAME, MODE)
    }

    /**
     * Inside this helper, edit() resolves to the member SharedPreferences.edit(), because members
     * take precedence over extensions, so the helper does not call itself. apply() updates memory
     * at once and writes to disk in the background.
     */
    private inline fun SharedPreferences.edit(operation: (SharedPreferences.Editor) -> Unit) {
        val editor = edit()
        operation(editor)
        editor.apply()
    }

    var audioSessionId: Int
        get() = preferences.getInt(AUDIO_SESSION_ID.first, AUDIO_SESSION_ID.second)
        set(value) {
            preferences.edit {
                it.putInt(AUDIO_SESSION_ID.first, value)
            }
        }
    var isEqualizerEnable: Boolean
        get() = preferences.getBoolean(IS_EQUALIZER_ENABLE.first, IS_EQUALIZER_ENABLE.second)
        set(value) {
            preferences.edit {
                it.putBoolean(IS_EQUALIZER_ENABLE.first, value)
            }
        }

    /**
     * The elvis fallback keeps the property non-null if getString returns null.
     */
    var customPreset: String
        get() = preferences.getString(CUSTOM_PRESET.first, CUSTOM_PRESET.second) ?: CUSTOM_PRESET.second
        set(value) {
            preferences.edit {
                it.putString(CUSTOM_PRESET.first, value)
            }
        }
    var bassBoostLevel: Int
        get() = preferences.getInt(BASS_BOOST_LEVEL.first, BASS_BOOST_LEVEL.second)
        set(value) {
            preferences.edit {
                it.putInt(BASS_BOOST_LEVEL.first, value)
            }
        }
    var songID: Long
        get() = preferences.getLong(SONG_ID.first, SONG_ID.second)
        set(value) {
            preferences.edit {
                it.putLong(SONG_ID.first, value)
            }
        }
    var indexPreset: Int
        get() = preferences.getInt(INDEX_PRESET.first, INDEX_PRESET.second)
        set(value) {
            preferences.edit {
                it.putInt(INDEX_PRESET.first, value)
            }
        }
    var presetName: String
        get() = preferences.getString(PRESET_NAME.first, PRESET_NAME.second) ?: PRESET_NAME.second
        set(value) {
            preferences.edit {
                it.putString(PRESET_NAME.first, value)
            }
        }

}
