/*
 * Builds a custom title bar by inflating a shared layout into a RelativeLayout. The back button,
 * title text, underline, background colour, a right-hand menu and a light or dark style are set
 * from styled attributes. Code can later change the title, alpha, background, status bar colour
 * and top spacer height. The field currentBackground is written by the constructors and
 * setBackgroundColor, and setStatusBarDarkTheme reads it to colour the status bar area. Each added
 * menu view is appended to the menu container, and vMenu points at the latest one.
 */
package com.garbelor.guide.question.view

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.garbelor.guide.question.BaseActivity
import com.garbelor.guide.question.Candy
import com.garbelor.guide.question.R
import com.garbelor.guide.question.activity

class TitleLayout : RelativeLayout {

    private val defaultBackground = 0xFFFFFFFF.toInt()
    /**
     * Holds the last background colour applied or requested, so that setStatusBarDarkTheme can
     * derive the status bar colours from it.
     */
    private var currentBackground = defaultBackground
    /**
     * Points only at the most recently added menu view, because each addTextMenu or addImageMenu
     * call overwrites it.
     */
    var vMenu : View? = null

    /**
     * The given colour is only stored here. It is not applied to the container, and no attributes,
     * style or back handling are set up.
     */
    constructor(context: Context, currentBackground: Int) : super(context, null) {
        LayoutInflater.from(context).inflate(R.layout.title_layout, this)
        this.currentBackground = currentBackground
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.title_layout, this)
        val a = context.obtainStyledAttributes(attrs, R.styleable.TitleLayout)
        // Back
        val vBack: ImageView = findViewById(R.id.vBack)
        // Attribute index 7 decides here whether the back button is shown at all (GONE) or not.
        vBack.visibility = if (a.getBoolean(7, true)) View.VISIBLE else View.GONE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            vBack.setBackgroundResource(R.drawable.b_black_ripple)
        }
        vBack.setOnClickListener {
            vBack.activity()?.onBackPressed()
        }
        // Title View
        val vTitleStart: View = findViewById(R.id.vTitleStart)
        // Reads the same attribute index 7 as the back button, so the start view follows that one
        // flag but stays INVISIBLE, keeping its space.
        val hasDividerLine = a.getBoolean(7, true)
        vTitleStart.visibility = if (hasDividerLine) View.VISIBLE else View.INVISIBLE
        // Title Content
        val vTitle: TextView = findViewById(R.id.vTitle)
        // A missing or empty attribute becomes an empty title instead of null.
        vTitle.text = a.getString(8).let {
            if (it.isNullOrEmpty()) "" else it
        }
        // Container background
        val layContainer: LinearLayout = findViewById(R.id.layContainer)
        // Stores the colour as well as applying it, so later status bar calls use the attribute
        // colour.
        currentBackground = a.getColor(2, defaultBackground)
        layContainer.setBackgroundColor(currentBackground)
        // Underline
        val vUnderline: View = findViewById(R.id.vUnderline)
        vUnderline.visibility = if (a.getBoolean(4, true)) View.VISIBLE else View.INVISIBLE
        // 透明度设置
        titleAlpha(a.getFloat(0, 1f))
        // 启始分隔线
        val vTitleStartLine: View = findViewById(R.id.vTitleStart)
        // Runs after titleAlpha, so a false flag forces alpha 0 and overrides the alpha just set.
        // A true flag keeps that alpha.
        vTitleStartLine.alpha =
            if (a.getBoolean(3, true)) vTitleStartLine.alpha else 0f
        // Top Right Menu
        initTitleMenu(a.getString(6))
        // 禁用返回
        val backDisable = a.getBoolean(1, false)
        // Runs after the visibility steps above, so disabling back always hides the button and the
        // start view, whatever their own flags say.
        if (backDisable) {
            backDisable()
        }
        // 样式
        val dark = a.getBoolean(5, false)
        // The style is applied last, so it sets the back icon and the title colour after the other
        // attributes.
        setStyle(dark)
        a.recycle()
    }

    override fun setBackgroundColor(color: Int) {
        super.setBackgroundColor(color)
        // Keeps currentBackground in step with the view, so later status bar colouring matches the
        // new colour.
        currentBackground = color
        val layContainer: LinearLayout = findViewById(R.id.layContainer)
        layContainer.setBackgroundColor(currentBackground)
    }

    fun setStatusBarDarkTheme(isStatusBarDarkTheme: Boolean) {
        if (context is BaseActivity) {
            val ba = context as BaseActivity
            // When the status bar is not translucent, dark stays false, and the window status bar
            // gets the burned colour.
            val dark = if (ba.isTranslucentStatus) {
                val result = Candy.setStatusBarDarkTheme(isStatusBarDarkTheme, context as Activity)
                findViewById<View>(R.id.vFitTitle)
                    .setBackgroundColor(if (result) currentBackground else Candy.colorBurn(currentBackground))
                result
            } else false
            // A background of 0, fully transparent, leaves the window status bar colour untouched.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                    currentBackground != 0x00) {
                activity()!!.window.statusBarColor = if (dark) currentBackground else Candy.colorBurn(currentBackground)
            }
        }
    }

    private fun initTitleMenu(menu: String?) {
        // A null or unrecognised key adds no menu. Each known key adds exactly one text or image
        // item.
        when (menu) {
            null -> {}
            "submit" -> {
                addImageMenu(R.mipmap.title_submit_black)
            }
            "faq" -> {
                addImageMenu(R.mipmap.title_faq)
            }
            "preview" -> {
                addTextMenu("预览")
            }
            "edit" -> {
                addImageMenu(R.mipmap.title_edit)
            }
            "refresh" -> {
                addTextMenu("刷新")
            }
            "filter" -> {
                addImageMenu(R.mipmap.title_guide_filter)
            }
            "filterCondition" -> {
                addImageMenu(R.mipmap.title_guide_filter_menu)
            }
            "groupQrcode" -> {
                addTextMenu("保存二维码")
            }
            "conversationDetail" -> {
                addImageMenu(R.mipmap.conversation_detail)
            }
            "share" -> {
                addImageMenu(R.mipmap.share_black)
            }
            "questionFaq" -> {
                addImageMenu(R.mipmap.question_self_info_faq)
            }
            "questionShare" -> {
                addImageMenu(R.mipmap.question_self_info_share)
            }
            "menu" -> {
                addImageMenu(R.mipmap.title_menu)
            }
        }
    }

    fun addTextMenu(menu: String): TextView {
        val vTitleMenu: LinearLayout = findViewById(R.id.vTitleMenu)
        val vMenu = TextView(vTitleMenu.context)
        vMenu.gravity = Gravity.CENTER
        // Full height with horizontal padding gives the item a touch area as tall as the bar.
        vMenu.layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        this.vMenu = vMenu
        // The text size further down divides a pixel dimension by Candy.displayDensity(), because
        // the textSize setter takes scaled units, not pixels.
        val padding = vTitleMenu.context.resources.getDimensionPixelSize(R.dimen.edge)
        this.vMenu?.setPadding(padding, 0, padding, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.vMenu?.setBackgroundResource(R.drawable.b_black_ripple)
        }
        (this.vMenu as TextView).text = menu
        (this.vMenu as TextView).textSize = vTitleMenu.resources.getDimension(R.dimen.title_menu) / Candy.displayDensity()
        (this.vMenu as TextView).setTextColor(0xFF1F1F1F.toInt())
        // Appends rather than replaces, so repeated calls stack several items in the menu
        // container.
        vTitleMenu.addView(this.vMenu)
        return vMenu
    }

    fun addImageMenu(resId: Int): ImageView {
        val vTitleMenu: LinearLayout = findViewById(R.id.vTitleMenu)
        val vMenu = ImageView(vTitleMenu.context)
        // Uses the same sizing, padding and ripple as addTextMenu, so image and text items line
        // up.
        vMenu.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        this.vMenu = vMenu
        val padding = vTitleMenu.context.resources.getDimensionPixelSize(R.dimen.edge)
        this.vMenu?.setPadding(padding, 0, padding, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.vMenu?.setBackgroundResource(R.drawable.b_black_ripple)
        }
        (this.vMenu as ImageView).setImageResource(resId)
        vTitleMenu.addView(this.vMenu)
        return vMenu
    }

    private fun setStyle(dark: Boolean) {
        // A dark style means white foreground for a dark background. Otherwise the title and start
        // view use near-black.
        val color = if (dark) 0xFFFFFFFF.toInt() else 0xFF1F1F1F.toInt()
        // title
        val vTitle: TextView = findViewById(R.id.vTitle)
        vTitle.setTextColor(color)
        // back
        val vBack: ImageView = findViewById(R.id.vBack)
        vBack.setImageResource(if (dark) R.mipmap.back_white else R.mipmap.back_black)
        // title start
        val vTitleStart: View = findViewById(R.id.vTitleStart)
        vTitleStart.setBackgroundColor(if (dark) 0xFFFFFFFF.toInt() else 0xFF1F1F1F.toInt())
    }

    fun title(title: String): TitleLayout {
        val vTitle: TextView = findViewById(R.id.vTitle)
        vTitle.text = title
        return this
    }

    fun titleAlpha(alpha: Float): TitleLayout {
        val vTitle: TextView = findViewById(R.id.vTitle)
        vTitle.alpha = alpha
        val vTitleStart: View = findViewById(R.id.vTitleStart)
        vTitleStart.alpha = alpha
        val vUnderline: View = findViewById(R.id.vUnderline)
        vUnderline.alpha = alpha
        val vFitTitle: View = findViewById(R.id.vFitTitle)
        vFitTitle.alpha = alpha
        return this
    }

    /**
     * Uses GONE for the button and INVISIBLE for the start view, so only the start view keeps its
     * space.
     */
    private fun backDisable() {
        val vBack: ImageView = findViewById(R.id.vBack)
        vBack.visibility = View.GONE
        val vTitleStart: View = findViewById(R.id.vTitleStart)
        vTitleStart.visibility = View.INVISIBLE
    }

    fun vBack(): ImageView {
        return findViewById(R.id.vBack)
    }

    /**
     * With the default false, or below KitKat, the spacer collapses to height 0. Only fit true on
     * KitKat or later gives it the status bar height.
     */
    fun fitSystemWindow(fit: Boolean = false) {
        if (fit && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
            findViewById<View>(R.id.vFitTitle).layoutParams.height = Candy.statusBarHeight
        } else {
            findViewById<View>(R.id.vFitTitle).layoutParams.height = 0
        }
    }

}
