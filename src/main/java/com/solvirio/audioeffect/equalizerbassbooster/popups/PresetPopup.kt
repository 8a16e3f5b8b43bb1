/*
 * Shows a list of preset names in a popup window. The constructor inflates the popup layout,
 * builds a PresetAdapter over the given list, passes the caller's listener to it, and attaches the
 * adapter to the layout's RecyclerView. A row click reaches the caller through that listener as a
 * list position.
 */
package com.solvirio.audioeffect.equalizerbassbooster.popups

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.PopupWindow

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvirio.audioeffect.equalizerbassbooster.R
import com.solvirio.audioeffect.equalizerbassbooster.screens.equalizer.PresetAdapter

@SuppressLint("InflateParams")
class PresetPopup(
    var context: Context,
    var presetList: ArrayList<String>,
    var presetListener: PresetAdapter.PresetAdapterListener
) : PopupWindow(context) {

  var adapter: PresetAdapter? = null

  /**
   * setUpAdapter must run before setUpUI, because setUpUI hands the adapter field to the
   * RecyclerView and would otherwise hand it null.
   */
  init {
    contentView = LayoutInflater.from(context).inflate(R.layout.popup_preset, null)
    width = WindowManager.LayoutParams.WRAP_CONTENT
    height = WindowManager.LayoutParams.WRAP_CONTENT
    setUpAdapter()
    setUpUI()

    // The elevation property exists only from API 21, so older devices draw the popup without a
    // shadow.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      elevation = 10f
    }
    // A touch outside the popup dismisses it, and the transparent background keeps the window from
    // drawing anything around the inflated layout.
    isOutsideTouchable = true
    setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

  }

  private fun setUpAdapter() {
    adapter = PresetAdapter(context, presetList)
    adapter!!.listener = presetListener
  }

  private fun setUpUI() {
    contentView.findViewById<RecyclerView>(R.id.rv_preset).setHasFixedSize(true)
    contentView.findViewById<RecyclerView>(R.id.rv_preset).layoutManager = LinearLayoutManager(context)
    contentView.findViewById<RecyclerView>(R.id.rv_preset).adapter = adapter
  }

}
