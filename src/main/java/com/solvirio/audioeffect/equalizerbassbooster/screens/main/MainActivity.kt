/*
 * Hosts the navigation graph and keeps a connection to MusicService. onCreate both starts the
 * service, which keeps it running after the binding ends, and binds to it. When the binder
 * arrives, the activity stores the service and navigates from the splash screen to the music
 * screen. musicService stays null until that connection completes.
 */
package com.solvirio.audioeffect.equalizerbassbooster.screens.main

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.Navigation

import com.solvirio.audioeffect.equalizerbassbooster.R
import com.solvirio.audioeffect.equalizerbassbooster.services.MusicService
import com.solvirio.audioeffect.equalizerbassbooster.utils.Constants

class MainActivity : AppCompatActivity() {

  var musicService: MusicService? = null
  /**
   * True only between a completed connection and the next unbind or disconnect.
   */
  private var isBinded = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)

        Log.e("ACTIVITY_MAIN", "onStart")
        val intent = Intent(this, MusicService::class.java)
        intent.action = Constants.IntentAction.ACTION_START_SERVICE
        startService(intent)
        bindService(intent, musicServiceConnection, Context.BIND_AUTO_CREATE)
  }

  override fun onStart() {
    super.onStart()
  }

  override fun onStop() {
    // unbindService runs only after onServiceConnected has set the flag, and clearing the flag
    // keeps a later onStop from unbinding a second time.
    if (isBinded) {
      unbindService(musicServiceConnection)
      isBinded = false
    }
    super.onStop()
  }

  private val musicServiceConnection = object : ServiceConnection {
    override fun onServiceDisconnected(name: ComponentName?) {
      isBinded = false
    }

    // Navigation happens here rather than in onCreate, so the music screen opens only once
    // musicService is non-null.
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
      musicService = (service as MusicService.MusicBinder).getService()

      //after register succesfull service, then redirect to music_fragment
      val navController = Navigation.findNavController(this@MainActivity, R.id.nav_main_fragment)
      navController.navigate(R.id.action_splash_fragment_to_music_fragment)
      isBinded = true
    }
  }

}
