/*
 * Bare view holder that only wraps the given item view.
 */
package com.android.travelorange.view.recyclerview

import android.support.v7.widget.RecyclerView
import android.view.View

class NoneViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
