/*
 * Binds a list of preset names to RecyclerView rows and reports row clicks by position through a
 * listener, which the owner must set before any row is clicked. Each row shows
 * presetList[position] in its name TextView.
 */
package com.solvirio.audioeffect.equalizerbassbooster.screens.equalizer

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solvirio.audioeffect.equalizerbassbooster.R

class PresetAdapter(var context: Context, var presetList: ArrayList<String>) :
    RecyclerView.Adapter<PresetAdapter.PresetViewHolder>() {

  var listener: PresetAdapterListener? = null

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PresetViewHolder {
    val view = LayoutInflater.from(context).inflate(R.layout.item_preset, parent, false)
    return PresetViewHolder(view)
  }

  override fun getItemCount() = presetList.size

  /**
   * The click handler reads holder.adapterPosition when the click happens, not the position passed
   * at bind time, so the index follows the row if items moved after binding.
   */
  override fun onBindViewHolder(holder: PresetViewHolder, position: Int) {
    holder.itemView.findViewById<TextView>(R.id.tv_preset_name).text = presetList[position]
    holder.itemView.setOnClickListener {
      listener!!.onClickItem(holder.adapterPosition)
    }
  }

  class PresetViewHolder(view: View) : RecyclerView.ViewHolder(view)


  /**
   * Callback for row clicks; the position indexes presetList, so 0 means the first preset name.
   */
  interface PresetAdapterListener {
    fun onClickItem(position: Int)
  }
}
