/*
 * Shows a four-page image guide in a ViewPager and leaves it for MainActivity in two ways: a tap
 * on the last page's confirm button, or a leftward swipe of more than 100 px on the last page.
 * Both paths first write Candy.appVersionCode under splash/version with spWrite. The touch
 * listener compares the x of ACTION_DOWN with each ACTION_MOVE, and relies on currentPosition,
 * which the page listener keeps current.
 */
package com.android.travelorange.business

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.android.travelorange.spWrite
import com.android.travelorange.startActivity
import com.android.travelorange.business.home.MainActivity
import com.bumptech.glide.Glide
import com.garbelor.guide.question.R

class SplashActivity : BaseActivity() {

    /**
     * Index of the selected page, updated in onPageSelected and compared with the adapter's last
     * index in the touch check.
     */
    var currentPosition = 0 // 滑到当前的view
    private var beforeX = 0f //按下时X值
    private var beforeY = 0f //按下时Y值
    private var afterX = 0f //移动时X值
    private var afterY = 0f //移动时Y值
    var splashAdapter = SplashAdapter()

    /**
     * Cleared on the first qualifying move so further ACTION_MOVE events in the same gesture do
     * not launch MainActivity again.
     */
    var isIntent = true

    override fun onCreate(savedInstanceState: Bundle?) {
        setSwipeBack(false)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_activity)

        findViewById<ViewPager>(R.id.vPager).apply {
            adapter = splashAdapter
            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {
                }

                override fun onPageSelected(arg0: Int) {
                    currentPosition = arg0
                }

                override fun onPageScrollStateChanged(arg0: Int) {
                }
            })
            setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_MOVE -> {
                        afterX = event.x
                        afterY = event.y
                        // Example: on index 3 of 4 pages, down at x 500 and a move to x 380 gives
                        // 120 > 100, which launches; swipes on earlier pages or rightward swipes
                        // only page the pager.
                        if (currentPosition == splashAdapter.count - 1 && beforeX - afterX > 100 && isIntent) {
                            isIntent = false
                            spWrite("splash","version",Candy.appVersionCode)
                            val intent = Intent(this@SplashActivity, MainActivity::class.java)
                            startActivity(intent)
                            finish()
                        }
                    }
                    MotionEvent.ACTION_DOWN -> {
                        beforeX = event.x
                        beforeY = event.y
                    }
                }
                // Returning false leaves the event to the ViewPager, so normal paging still works
                // alongside the swipe check.
                false
            }
        }


    }


    class SplashAdapter : PagerAdapter() {

        private val imageResIds = ArrayList<Int>().apply {
            add(R.mipmap.splash_001)
            add(R.mipmap.splash_002)
            add(R.mipmap.splash_003)
            add(R.mipmap.splash_004)
        }

        override fun isViewFromObject(arg0: View, arg1: Any): Boolean {
            // instantiateItem returns the page view itself, so reference identity is the match.
            return arg0 === arg1
        }

        override fun getCount(): Int {
            return imageResIds.size
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)

        }

        @SuppressLint("InflateParams")
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Inflated without a parent because addView below attaches it to the container.
            val view = LayoutInflater.from(container.context).inflate(R.layout.splash_layout, null)
            val iPicture = view.findViewById<ImageView>(R.id.vSplash)
            Glide.with(view.context).load(imageResIds[position]).into(iPicture)
            val iConfirm = view.findViewById<ImageView>(R.id.iConfirm)
            // Only the final page, index size - 1, shows the confirm button.
            if (position >= imageResIds.size - 1) {
                iConfirm.visibility = View.VISIBLE
                iConfirm.setOnClickListener {
                    // Writes the same preference as the swipe path, then opens MainActivity
                    // through the view's startActivity helper.
                    iConfirm.spWrite("splash", "version", Candy.appVersionCode)
                    iConfirm.startActivity(MainActivity::class.java, emptyMap(), true)
                }
            } else {
                iConfirm.visibility = View.GONE
            }
            container.addView(view)

            return view
        }

    }


}
