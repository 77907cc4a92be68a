/*
 * Renders a day's dining form, three meals each with three exclusive options and a remark, and
 * keeps it in two-way sync with one TripDailyEntity. Clicks and typing write straight into the
 * bound entity's dinners object, while set() copies the stored codes and remarks back into the
 * views. The entity must be bound through set() before any click, keystroke or bus event, because
 * every handler reads the lateinit field. While attached to a window the view listens on the
 * default EventBus, and a template import for the same group date rebinds it to the imported
 * entity.
 */
package com.android.travelorange.business.trip

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.hideSoftKeyboard
import com.garbelor.guide.question.R

import kotlin.jvm.JvmOverloads

import kotlinx.android.synthetic.main.trip_create_dining.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TripCreateDiningLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * Every handler mutates this entity's dinners in place; reading it before set() has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var ti: TripDailyEntity

    init {
        LayoutInflater.from(context).inflate(R.layout.trip_create_dining, this)

        // Touching the scroll area hides the soft keyboard; returning false leaves the touch
        // unconsumed so the scroll view still scrolls.
        layScroll.setOnTouchListener { v, event ->
            hideSoftKeyboard(this@TripCreateDiningLayout)
            false
        }

        // Meal codes: 1 = oneself, 2 = buffet, 3 = group
        vBreakfastOneself.setOnClickListener {
            // Each handler checks its own box and clears the other two of the same meal, so only
            // one option per meal shows as chosen, then stores that option's code; tapping
            // breakfast buffet, for example, leaves only vBreakfastBuffet checked and sets
            // breakfast to 2.
            vBreakfastOneself.isChecked = true
            vBreakfastBuffet.isChecked = false
            vBreakfastGroup.isChecked = false
            ti.dinners.breakfast = 1
        }
        vBreakfastBuffet.setOnClickListener {
            vBreakfastOneself.isChecked = false
            vBreakfastBuffet.isChecked = true
            vBreakfastGroup.isChecked = false
            ti.dinners.breakfast = 2
        }
        vBreakfastGroup.setOnClickListener {
            vBreakfastOneself.isChecked = false
            vBreakfastBuffet.isChecked = false
            vBreakfastGroup.isChecked = true
            ti.dinners.breakfast = 3
        }

        // Lunch follows the same pattern as breakfast and writes to the lunch code.
        vLunchOneself.setOnClickListener {
            vLunchOneself.isChecked = true
            vLunchBuffet.isChecked = false
            vLunchGroup.isChecked = false
            ti.dinners.lunch = 1
        }
        vLunchBuffet.setOnClickListener {
            vLunchOneself.isChecked = false
            vLunchBuffet.isChecked = true
            vLunchGroup.isChecked = false
            ti.dinners.lunch = 2
        }
        vLunchGroup.setOnClickListener {
            vLunchOneself.isChecked = false
            vLunchBuffet.isChecked = false
            vLunchGroup.isChecked = true
            ti.dinners.lunch = 3
        }

        // Dinner follows the same pattern and writes to the dinner code.
        vDinnerOneself.setOnClickListener {
            vDinnerOneself.isChecked = true
            vDinnerBuffet.isChecked = false
            vDinnerGroup.isChecked = false
            ti.dinners.dinner = 1
        }
        vDinnerBuffet.setOnClickListener {
            vDinnerOneself.isChecked = false
            vDinnerBuffet.isChecked = true
            vDinnerGroup.isChecked = false
            ti.dinners.dinner = 2
        }
        vDinnerGroup.setOnClickListener {
            vDinnerOneself.isChecked = false
            vDinnerBuffet.isChecked = false
            vDinnerGroup.isChecked = true
            ti.dinners.dinner = 3
        }

        vBreakfastRemark.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // The whole field text is read rather than the changed slice, so the stored remark
            // always equals what is shown, including after the field is cleared.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                ti.dinners.breakfastDesc = vBreakfastRemark.text.toString()
            }
        })

        vLunchRemark.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                ti.dinners.lunchDesc = vLunchRemark.text.toString()
            }
        })

        vDinnerRemark.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                ti.dinners.dinnerDesc = vDinnerRemark.text.toString()
            }
        })
    }

    fun set(data: TripDailyEntity) {
        // This must run before the setText calls below, because those calls fire the remark
        // watchers, which write into ti; with ti already pointing at data, they only write the
        // same text back.
        ti = data
        data.dinners.run {
            // A code outside 1 to 3 matches no branch, so the three boxes keep whatever state an
            // earlier binding or click left them in.
            when (breakfast) {
                1 -> {
                    vBreakfastOneself.isChecked = true
                    vBreakfastBuffet.isChecked = false
                    vBreakfastGroup.isChecked = false
                }
                2 -> {
                    vBreakfastOneself.isChecked = false
                    vBreakfastBuffet.isChecked = true
                    vBreakfastGroup.isChecked = false
                }
                3 -> {
                    vBreakfastOneself.isChecked = false
                    vBreakfastBuffet.isChecked = false
                    vBreakfastGroup.isChecked = true
                }
            }
            when (lunch) {
                1 -> {
                    vLunchOneself.isChecked = true
                    vLunchBuffet.isChecked = false
                    vLunchGroup.isChecked = false
                }
                2 -> {
                    vLunchOneself.isChecked = false
                    vLunchBuffet.isChecked = true
                    vLunchGroup.isChecked = false
                }
                3 -> {
                    vLunchOneself.isChecked = false
                    vLunchBuffet.isChecked = false
                    vLunchGroup.isChecked = true
                }
            }
            when (dinner) {
                1 -> {
                    vDinnerOneself.isChecked = true
                    vDinnerBuffet.isChecked = false
                    vDinnerGroup.isChecked = false
                }
                2 -> {
                    vDinnerOneself.isChecked = false
                    vDinnerBuffet.isChecked = true
                    vDinnerGroup.isChecked = false
                }
                3 -> {
                    vDinnerOneself.isChecked = false
                    vDinnerBuffet.isChecked = false
                    vDinnerGroup.isChecked = true
                }
            }

            // Remarks are restored after the codes, and each setText triggers the matching
            // onTextChanged above.
            vBreakfastRemark.setText(breakfastDesc)
            vLunchRemark.setText(lunchDesc)
            vDinnerRemark.setText(dinnerDesc)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registering on attach and unregistering on detach means the view only receives bus
        // events while it is in a window.
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
    }

    /**
     * MAIN thread mode delivers the event on the UI thread, which set() needs because it changes
     * views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleBusEvent(event: BusEvent) {
        when (event.act) {
            Bus.TRIP_TEMPLATE_IMPORT -> {
                // Reads the bound entity, so an import arriving before set() has run throws as
                // well.
                val curInfo = ti
                // The cast throws ClassCastException if obj is not a TripDailyEntity.
                val newInfo = event.obj as TripDailyEntity
                // Only an import whose groupDate equals the bound day's is applied, so each day's
                // layout ignores templates meant for other days.
                if (newInfo.groupDate == curInfo.groupDate) {
                    ti = newInfo
                    set(newInfo)
                }
            }
        }
    }
}
