/*
 * Supplies the splash screen's view from fragment_splash and keeps a reference to the host when
 * that host is a MainActivity.
 */
package com.solvirio.audioeffect.equalizerbassbooster.screens.splash

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.solvirio.audioeffect.equalizerbassbooster.R
import com.solvirio.audioeffect.equalizerbassbooster.screens.main.MainActivity

class SplashFragment : Fragment() {

    companion object {
        @SuppressLint("InlinedApi")
        private var arrayPermission = listOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ).toTypedArray()
    }

    /**
     * Stays null when the fragment is attached to any host other than MainActivity.
     */
    private var activity: MainActivity? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_splash, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is MainActivity) {
            activity = context
        }
    }
}
