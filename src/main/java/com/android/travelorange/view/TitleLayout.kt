/*
 * A custom title bar that inflates its own layout and configures it from the TitleLayout styled
 * attributes in init. Those attributes set the title text, alpha, background color, whether the
 * underline and separator show, light or dark coloring and an optional preset menu button. Callers
 * can then chain title and titleAlpha, add further text or image menu views to the menu container,
 * and resize the status bar placeholder with fitSystemWindow. currentBackground is shared by init
 * and setBackgroundColor so that the container and the placeholder carry the same color.
 */
package com.android.travelorange.view

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.android.travelorange.Candy
import com.android.travelorange.activity
import com.garbelor.guide.question.R

class TitleLayout(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    /**
     * Holds only the most recently added menu view, because each add call replaces it. It stays
     * null until a menu is added.
     */
    var vMenu: View? = null
    private val defaultBackground = 0xFFFFFFFF.toInt()
    /**
     * Starts as opaque white. It is replaced by the styled color in init and by every
     * setBackgroundColor call.
     */
    private var currentBackground: Int = defaultBackground
    var vLoadingT: ImageView? = null
    var vBack: ImageView? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.title_layout, this)
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.TitleLayout)
        vLoadingT = findViewById(R.id.vLoadingT)

        vBack = findViewById(R.id.vBack)
        // Styled index 6 is read here for the whole bar's visibility and again for the separator.
        // A false value hides the bar entirely but only makes the separator invisible.
        visibility = if (typedArray.getBoolean(6, true)) View.VISIBLE else View.GONE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) setBackgroundResource(R.drawable.b_black_ripple)
        // A tap on any part of the bar that no child consumes calls onBackPressed on activity().
        setOnClickListener { activity().onBackPressed() }

        findViewById<View>(R.id.vSeparate).visibility = if (typedArray.getBoolean(6, true)) View.VISIBLE else View.INVISIBLE

        findViewById<TextView>(R.id.vTitle).apply {
            val realTitle = typedArray.getString(7)
            title(if (realTitle.isNullOrEmpty()) "" else realTitle)
        }

        (findViewById<LinearLayout>(R.id.layContainer)).setBackgroundColor(typedArray.getColor(2, defaultBackground).apply { currentBackground = this })
        findViewById<View>(R.id.vUnderline).visibility = if (typedArray.getBoolean(4, true)) View.VISIBLE else View.INVISIBLE
        titleAlpha(typedArray.getFloat(0, 1F))
        // This overrides the separator alpha that titleAlpha just set. If index 3 is false, the
        // separator gets alpha 0, otherwise it gets the same alpha as index 0.
        findViewById<View>(R.id.vSeparate).alpha = (if (typedArray.getBoolean(3, true)) typedArray.getFloat(0, 1F) else 0F)

        initTitleMenu(typedArray.getString(8))

        // Runs after the separator's visibility was set, so disabling back always leaves the
        // separator invisible.
        if (typedArray.getBoolean(1, false)) backDisable()

        val light = typedArray.getBoolean(5, false)
        // Light true gives a white title, a white separator and the white back icon. False gives
        // 0xFF1F1F1F and the black icon.
        setStyle(light)

        typedArray.recycle()
    }

    /**
     * Repaints the inner container and the status bar placeholder with the same color, so they
     * never keep the styled color once this is called.
     */
    override fun setBackgroundColor(color: Int) {
        super.setBackgroundColor(color)
        currentBackground = color
        findViewById<LinearLayout>(R.id.layContainer).setBackgroundColor(currentBackground)
        findViewById<View>(R.id.vStatusBarPlaceholder).setBackgroundColor(currentBackground)
    }

    /**
     * A null type adds nothing, and so does any string not listed, because the when has no else
     * branch.
     */
    private fun initTitleMenu(type: String?) {
        if (null == type) return
        when (type) {
            "filter" -> addImageMenu(R.mipmap.title_guide_filter)
            "conversationDetail" -> addImageMenu(R.mipmap.conversation_detail)
            "faq" -> addImageMenu(R.mipmap.title_faq)
            "questionFaq" -> addImageMenu(R.mipmap.question_self_info_faq)
            "edit" -> addImageMenu(R.mipmap.title_edit)
            "menu" -> addImageMenu(R.mipmap.title_menu)
            "submit" -> addImageMenu(R.mipmap.title_submit_black)
            "share" -> addImageMenu(R.mipmap.share_black)
            "questionShare" -> addImageMenu(R.mipmap.question_self_info_share)
            "filterCondition" -> addImageMenu(R.mipmap.title_guide_filter_menu)
            "preview" -> addTextMenu("预览")
            "refresh" -> addTextMenu("刷新")
            "groupQrcode" -> addTextMenu("保存二维码")
        }
    }

    fun addTextMenu(menu: String): TextView {
        val menuContainer = findViewById<LinearLayout>(R.id.vTitleMenu)
        // Each call builds a new view and appends it to vTitleMenu, so repeated calls stack menus
        // side by side.
        vMenu = TextView(menuContainer.context).apply {
            gravity = Gravity.CENTER
            layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        }

        val dp12 = menuContainer.context.resources.getDimensionPixelSize(R.dimen.edge)
        vMenu?.setPadding(dp12, 0, dp12, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) vMenu?.setBackgroundResource(R.drawable.b_black_ripple)
        (vMenu as TextView).text = menu
        (vMenu as TextView).setTextSize(menuContainer.resources.getDimension(R.dimen.title_menu) / Candy.displayDensity())
        (vMenu as TextView).setTextColor(0xFF1F1F1F.toInt())
        menuContainer.addView(vMenu)
        return vMenu as TextView
    }

    /**
     * Same flow as addTextMenu, but it shows the drawable resId instead of text.
     */
    fun addImageMenu(resId: Int): ImageView {
        val menuContainer = findViewById<LinearLayout>(R.id.vTitleMenu)
        vMenu = ImageView(menuContainer.context).apply {
            layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        }
        val dp12 = menuContainer.context.resources.getDimensionPixelSize(R.dimen.edge)
        vMenu?.setPadding(dp12, 0, dp12, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) vMenu?.setBackgroundResource(R.drawable.b_black_ripple)
        (vMenu as ImageView).setImageResource(resId)
        menuContainer.addView(vMenu)
        return vMenu as ImageView
    }

    private fun setStyle(light: Boolean) {
        findViewById<TextView>(R.id.vTitle)
            .setTextColor(if (light) 0xFFFFFFFF.toInt() else 0xFF1F1F1F.toInt())
        vBack?.setImageResource(if (light) R.mipmap.back_white else R.mipmap.back_black)
        findViewById<View>(R.id.vSeparate)
            .setBackgroundColor(if (light) 0xFFFFFFFF.toInt() else 0xFF1F1F1F.toInt())
    }

    fun title(title: String): TitleLayout {
        // The title passes through Candy.simpleText with 15 before display. The method returns
        // this for chaining.
        findViewById<TextView>(R.id.vTitle).text = Candy.simpleText(title, 15)
        return this
    }

    /**
     * Fades the title, separator, underline and status bar placeholder. The back icon and the
     * menus keep their alpha.
     */
    fun titleAlpha(alpha: Float): TitleLayout {
        findViewById<View>(R.id.vTitle).setAlpha(alpha)
        findViewById<View>(R.id.vSeparate).setAlpha(alpha)
        findViewById<View>(R.id.vUnderline).setAlpha(alpha)
        findViewById<View>(R.id.vStatusBarPlaceholder).setAlpha(alpha)
        return this
    }

    private fun backDisable() {
        vBack?.visibility = View.GONE
        findViewById<View>(R.id.vSeparate).visibility = View.INVISIBLE
    }

    /**
     * With the default false, or below KitKat, the placeholder height is set to 0. Otherwise it
     * takes Candy.statusBarHeight.
     */
    fun fitSystemWindow(fit: Boolean = false) {
        if (fit && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            findViewById<View>(R.id.vStatusBarPlaceholder).layoutParams.height =Candy.statusBarHeight
        } else {
            findViewById<View>(R.id.vStatusBarPlaceholder).layoutParams.height = 0
        }
    }
}
