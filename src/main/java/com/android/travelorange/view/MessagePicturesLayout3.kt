/*
 * Shows up to three square thumbnails from a list of URLs. It picks one of three rows in the
 * inflated layout by list size and loads each image with center crop and a gray placeholder. When
 * there are more than three URLs, the third image gets a "+n" label giving the count of hidden
 * pictures. set() can be called again with a new list, since each non-empty call resets which row
 * is visible.
 */
package com.android.travelorange.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.android.travelorange.asImageInto
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.imagecropper.SquareImageView
import com.garbelor.guide.question.R

/**
 * 最多显示三张图片, 多出的以数量显示
 */
class MessagePicturesLayout3(context: Context, attrs: AttributeSet?): LinearLayout(context, attrs) {
    init {
        LayoutInflater.from(context).inflate(R.layout.message_pictures_layout, this)
    }

    @Suppress("ConvertToStringTemplate")
    fun set(urlList: List<String>) {
        // An empty list hides the whole view and leaves the rows and images as they were.
        visibility = if (urlList.isEmpty()) GONE else VISIBLE
        // Each branch shows one of layCount1, layCount2 and layCount3 and hides the other two, so
        // a row from an earlier call never stays visible.
        if (urlList.size == 1) {
            findViewById<LinearLayout>(R.id.layCount1).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layCount2).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layCount3).visibility = View.GONE
            urlList[0].asImageInto(findViewById<SquareImageView>(R.id.vImage11), GlideOptions.CenterCrop, R.drawable.b_gray_e3e3e3_shape)
        } else if (urlList.size == 2) {
            findViewById<LinearLayout>(R.id.layCount1).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layCount2).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layCount3).visibility = View.GONE
            urlList[0].asImageInto(findViewById<SquareImageView>(R.id.vImage21), GlideOptions.CenterCrop, R.drawable.b_gray_e3e3e3_shape)
            urlList[1].asImageInto(findViewById<SquareImageView>(R.id.vImage22), GlideOptions.CenterCrop, R.drawable.b_gray_e3e3e3_shape)
        } else if (urlList.size >= 3) {
            findViewById<LinearLayout>(R.id.layCount1).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layCount2).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layCount3).visibility = View.VISIBLE
            urlList[0].asImageInto(findViewById<SquareImageView>(R.id.vImage31), GlideOptions.CenterCrop, R.drawable.b_gray_e3e3e3_shape)
            urlList[1].asImageInto(findViewById<SquareImageView>(R.id.vImage32), GlideOptions.CenterCrop, R.drawable.b_gray_e3e3e3_shape)
            urlList[2].asImageInto(findViewById<SquareImageView>(R.id.vImage33), GlideOptions.CenterCrop, R.drawable.b_gray_e3e3e3_shape)
            // Only the third row has the overflow label. Five URLs give "+2", while exactly three
            // hide the label.
            if (urlList.size > 3) {
                findViewById<TextView>(R.id.vText33).text = "+" + (urlList.size - 3)
                findViewById<TextView>(R.id.vText33).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.vText33).visibility = View.GONE
            }
        }
    }
}
