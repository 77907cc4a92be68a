/*
 * Shows up to three square picture thumbnails from a list of URLs, choosing one of three prebuilt
 * rows by list size. All images load with center-crop and the same drawable resource. The rows for
 * one, two and three pictures come from the layout inflated at construction. Each call to set
 * switches which row is visible, so a reused view moves cleanly between counts.
 */
package com.garbelor.guide.question.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.garbelor.guide.question.R
import com.garbelor.guide.question.asImageInto
import com.garbelor.guide.question.utils.GlideOptions
import com.garbelor.guide.question.view.imagecropper.SquareImageView

class MessagePicturesLayout3(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs) {

    init {
        LayoutInflater.from(context).inflate(R.layout.message_pictures_layout, this)
    }

    /**
     * An empty list only hides the whole layout and leaves the rows as they were; any non-empty
     * list makes it visible again.
     */
    fun set(urlList: List<String>) {
        visibility = if (urlList.isEmpty()) View.GONE else View.VISIBLE
        if (urlList.size == 1) {
            findViewById<LinearLayout>(R.id.layCount1).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layCount2).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layCount3).visibility = View.GONE
            asImageInto(urlList[0], findViewById<SquareImageView>(R.id.vImage11),
                GlideOptions.CenterCrop, R.drawable.b_gray_e3e3d3_shape)
        }
        else if (urlList.size == 2) {
            findViewById<LinearLayout>(R.id.layCount1).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layCount2).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layCount3).visibility = View.GONE
            asImageInto(urlList[0], findViewById<SquareImageView>(R.id.vImage21),
                GlideOptions.CenterCrop, R.drawable.b_gray_e3e3d3_shape)
            asImageInto(urlList[1], findViewById<SquareImageView>(R.id.vImage22),
                GlideOptions.CenterCrop, R.drawable.b_gray_e3e3d3_shape)
        }
        else if (urlList.size >= 3) {
            findViewById<LinearLayout>(R.id.layCount1).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layCount2).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layCount3).visibility = View.VISIBLE
            asImageInto(urlList[0], findViewById<SquareImageView>(R.id.vImage31),
                GlideOptions.CenterCrop, R.drawable.b_gray_e3e3d3_shape)
            asImageInto(urlList[1], findViewById<SquareImageView>(R.id.vImage32),
                GlideOptions.CenterCrop, R.drawable.b_gray_e3e3d3_shape)
            asImageInto(urlList[2], findViewById<SquareImageView>(R.id.vImage33),
                GlideOptions.CenterCrop, R.drawable.b_gray_e3e3d3_shape)
            // 其余
            if (urlList.size > 3) {
                // For five URLs this shows "+2", the number left over after the three shown.
                findViewById<TextView>(R.id.vText33).text = "+${urlList.size-3}"
                findViewById<TextView>(R.id.vText33).visibility = View.VISIBLE
            }
            else {
                // Hiding the text here clears a count left over from an earlier, longer list.
                findViewById<TextView>(R.id.vText33).visibility = View.GONE
            }
        }
    }
}
