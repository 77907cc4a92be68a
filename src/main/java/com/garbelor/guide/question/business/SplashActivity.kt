/*
 * Shows a four-page image pager before the main screen and leaves it in one of two ways: the user
 * taps the enter button on the final page, or drags left by more than 100 pixels while that page
 * is showing. The page-change listener keeps currentPosition in step with the pager, and the touch
 * listener reads it to know when the last page is up. Both exits record Candy.appVersionCode
 * through spWrite. They start QuestionHomeActivity only if assertCurrentUser returns true, and
 * finish this activity either way.
 */
package com.garbelor.guide.question.business

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.garbelor.guide.question.BaseActivity
import com.garbelor.guide.question.Candy
import com.garbelor.guide.question.R
import com.garbelor.guide.question.assertCurrentUser
import com.garbelor.guide.question.business.question.QuestionHomeActivity
import com.garbelor.guide.question.spWrite
import com.garbelor.guide.question.startActivity

class SplashActivity : BaseActivity() {

    /**
     * The before pair is set on ACTION_DOWN and the after pair on each ACTION_MOVE, so beforeX
     * minus afterX is the leftward drag so far in the current gesture.
     */
    private var beforeX: Float = 0f
    private var beforeY: Float = 0f
    private var afterX: Float = 0f
    private var afterY:Float = 0f

    /**
     * Index of the selected page, set from onPageSelected; the starting value of 0 matches the
     * pager's first page.
     */
    private var currentPosition = 0

    private var splashAdapter = SplashAdapter()
    /**
     * Cleared on the first qualifying drag, so later ACTION_MOVE events of the same gesture do not
     * write again, start a second activity or call finish a second time.
     */
    private var isIntent = true

    override fun onCreate(savedInstanceState: Bundle?) {
        setTranslucentStatus(true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_activity)
        val vPager = findViewById<ViewPager>(R.id.vPager)
        vPager.adapter = splashAdapter

        vPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }
            override fun onPageSelected(position: Int) {
                currentPosition = position
            }
        })

        // Swiping left past the last page leaves the splash screen
        vPager.setOnTouchListener (object:View.OnTouchListener{
            override fun onTouch(v: View, event: MotionEvent): Boolean {

                when (event.action) {

                    MotionEvent.ACTION_DOWN -> {
                        beforeX = event.getX()
                        beforeY = event.getY()
                    }
                    MotionEvent.ACTION_MOVE -> {
                        afterX = event.getX()
                        afterY = event.getY()
                        // With four pages the last index is 3; a drag from x=500 to x=380 gives
                        // 120, which is over 100 and qualifies, while a drag to x=420 gives 80 and
                        // does not, and any rightward drag is negative.
                        if(currentPosition == splashAdapter.count - 1 && beforeX - afterX  > 100 && isIntent){
                            isIntent = false
                            spWrite("splash" , "version" , Candy.appVersionCode)
                            if(vPager.assertCurrentUser()){
                                vPager.startActivity(QuestionHomeActivity::class.java , mapOf())
                            }
                            this@SplashActivity.finish()
                        }
                    }
                }
                // Returning false leaves the event unconsumed, so the ViewPager still receives it
                // and scrolls as usual.
                return false
            }
        })
    }

    /**
     * Declared inner so the enter button's click handler can call finish on the enclosing
     * activity.
     */
    inner class SplashAdapter : PagerAdapter(){
        private val imageUrlList = mutableListOf<Int>()
        init {

            imageUrlList.add(R.mipmap.splash_001)
            imageUrlList.add(R.mipmap.splash_002)
            imageUrlList.add(R.mipmap.splash_003)
            imageUrlList.add(R.mipmap.splash_004)
        }
        /**
         * The key object for each page is the inflated root view that instantiateItem returns, so
         * an identity check is enough.
         */
        override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj
        override fun getCount(): Int = imageUrlList.size

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }
        @SuppressLint("InflateParams")
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Inflated with no parent and attached by addView below; destroyItem later removes
            // this same view.
            val root = LayoutInflater.from(container.context).inflate(R.layout.splash_layout , null)
            val iPicture = root.findViewById<ImageView>(R.id.vSplash)
            Glide.with(root.context).load(imageUrlList[position]).into(iPicture)
            val iConfirm = root.findViewById<ImageView>(R.id.vEnter)
            // Only the last page (index 3 of 4) shows the enter button; the other pages use GONE,
            // so the button takes no space.
            if (position >= imageUrlList.size - 1){
                iConfirm.visibility = View.VISIBLE
                iConfirm.setOnClickListener {
                    spWrite("splash" , "version" , Candy.appVersionCode)
                    if(iConfirm.assertCurrentUser()){
                        iConfirm.startActivity(QuestionHomeActivity::class.java , mapOf())
                    }
                    this@SplashActivity.finish()
                }
            }else{
                iConfirm.visibility = View.GONE
            }
            container.addView(root)
            return root
        }
    }
}
