/*
 * Switches the status-bar icons of the wrapped window between dark and light, and shows or hides
 * the status bar through FLAG_FULLSCREEN. The constructor sets isMiUi once, and
 * resetStatusBarDarkTheme then uses getStatusBarLightMode to pick a route (a reflected extra flag,
 * a reflected meizuFlags field, or the platform light-status-bar flag) and applies the theme
 * through it. Reflection failures are caught, so an unsupported device keeps its current look.
 */
package com.android.travelorange.utils

import android.annotation.SuppressLint
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager

class StatusBarHelper(val window: Window) {

    /**
     * Set only in init and stays false if the property lookup throws.
     */
    private var isMiUi = false

    init {
        try {
            val sysClass = Class.forName("android.os.SystemProperties")
            val getStringMethod = sysClass.getDeclaredMethod("get", String::class.java)
            val verName = getStringMethod.invoke(sysClass, "ro.miui.ui.version.name") as String
            // True only below Android N when the name does not sort before "V6" as a string, e.g.
            // "V8" on API 23 gives true.
            isMiUi = !(verName < "V6" || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @SuppressLint("PrivateApi")
    private fun setMIUIStatusBarDarkMode(darkTheme: Boolean) {
        if (isMiUi) {
            val clazz = this.window.javaClass
            try {
                val layoutParamsCls = Class.forName("android.view.MiuiWindowManager\$LayoutParams")
                val field = layoutParamsCls.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE")
                val extraFlag = field.getInt(layoutParamsCls)
                val setExtraFlagsMethod = clazz.getMethod(
                            "setExtraFlags", Int::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType)
                setExtraFlagsMethod.invoke(this.window, if (darkTheme) extraFlag else 0, extraFlag)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

    }

    /**
     * Returns true only when the bit was written back; false on N or later, for a null window, or
     * on any reflection failure.
     */
    private fun setMeiZuDarkMode(window: Window?, dark: Boolean): Boolean {
        var result = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return result
        }
        if (window != null) {
            try {
                val lp = window.attributes
                val darkFlag = WindowManager.LayoutParams::class.java
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON")
                val meizuFlags = WindowManager.LayoutParams::class.java
                        .getDeclaredField("meizuFlags")
                darkFlag.isAccessible = true
                meizuFlags.isAccessible = true
                val bit = darkFlag.getInt(null)
                var value = meizuFlags.getInt(lp)
                // Sets or clears only that bit, e.g. value 4 and bit 1 give 5 for dark and 4 for
                // light.
                if (dark) {
                    value = value or bit
                } else {
                    value = value and bit.inv()
                }
                meizuFlags.setInt(lp, value)
                // The params take effect only once they are reassigned to the window.
                window.attributes = lp
                result = true
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return result
    }


    /**
     * Returns a route code: 1 for isMiUi, 2 when the meizuFlags write succeeds, 3 on API 23 or
     * later, and 0 otherwise. Routes 2 and 3 already switch to dark icons while probing.
     */
    @SuppressLint("InlinedApi")
    private fun getStatusBarLightMode(): Int {
        var result = 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (isMiUi) {
                result = 1
            } else if (setMeiZuDarkMode(this.window, true)) {
                result = 2
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                result = 3
            }
        }
        return result
    }

    @SuppressLint("InlinedApi")
    fun resetStatusBarDarkTheme(darkTheme: Boolean) {
        // The probe runs again on every call, so routes 2 and 3 first go dark and are then set to
        // darkTheme.
        val type = this.getStatusBarLightMode()
        if (type == 1) {
            this.setMIUIStatusBarDarkMode(darkTheme)
        } else if (type == 2) {
            this.setMeiZuDarkMode(this.window, darkTheme)
        } else if (type == 3) {
            if (darkTheme) {
                this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                // Zero clears every system UI visibility flag, including the layout-fullscreen
                // one.
                this.window.decorView.systemUiVisibility = 0
            }

        }
    }

    fun showStatusBar() {
        this.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    fun hideStatusBar() {
        this.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

}
