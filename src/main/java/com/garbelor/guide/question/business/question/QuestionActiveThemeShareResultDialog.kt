/*
 * Builds a bottom-anchored result dialog that shows a rank, score, accuracy and time, picks a
 * banner image from the score ratio, and passes share taps to a callback. The Builder gathers
 * values into Params, and create reads them. setDefaultValue must run before create, because
 * create reads lateinit fields that throw if unset. The dialog cannot be cancelled by back press
 * or outside touch, so it closes only through the close view or through whatever the callback does
 * with the dialog it receives.
 */
package com.garbelor.guide.question.business.question

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.garbelor.guide.question.R
import com.garbelor.guide.question.toPercentDecimal

class QuestionActiveThemeShareResultDialog private constructor(context: Context, themeResId: Int) : Dialog(context, themeResId) {


  private class Params {
    lateinit var mContext: Context            //上下文
    /**
     * Always false, so the dialog ignores back presses and outside touches.
     */
    val canCancel = false                     //是否允许关闭弹窗
    var cb: Callback? = null                  //监听回调
    lateinit var rank: String
    lateinit var score: String
    var accuracy: Float = 0F
    lateinit var time: String
    var num: Int = 0
  }

  interface Callback {

    /**
     * Receives the dialog and either "wechat_circle" or "wechat"; nothing here dismisses on share,
     * so the callback decides that.
     */
    fun onClick(dialog: Dialog, platform: String)
  }


  class Builder(context: Context) {


    private val p = Params().apply {
      mContext = context
    }

    fun setListener(listener: Callback): Builder
    {
      p.cb = listener
      return this
    }

    fun setDefaultValue(rank: String, score: String, accuracy: Float, time: String, num: Int): Builder{
      p.rank = rank
      p.score = score
      p.accuracy = accuracy
      p.time = time
      p.num = num
      return this
    }

    @SuppressLint("InflateParams")
    fun create(): QuestionActiveThemeShareResultDialog {
      val dialog = QuestionActiveThemeShareResultDialog(p.mContext, R.style.Theme_Light_NoTitle_Dialog)

      dialog.window?.let {
        // window
        it.setWindowAnimations(R.style.Animation_Bottom_Rising)
        // Cleared padding plus MATCH_PARENT width lets the content reach both screen edges.
        it.decorView.setPadding(0, 0, 0, 0)
        val lp = it.attributes.apply {
          width = ViewGroup.LayoutParams.MATCH_PARENT
          height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        it.attributes = lp
        it.setGravity(Gravity.BOTTOM)
      }

      // view
      val view = LayoutInflater.from(p.mContext).inflate(R.layout.question_active_theme_share_result_dialog, null).apply {
        findViewById<View>(R.id.vClose).setOnClickListener {
          dialog.dismiss()
        }

        val vText1=findViewById<TextView>(R.id.vText1)
        // Rank must parse as an integer, and this parse sits outside the try below, so a
        // non-numeric rank makes create throw. Rank 1 gets the top-of-board message; any other
        // rank gets the second text.
        vText1.text=
          if(Integer.parseInt(p.rank)==1)
          "恭喜你暂时荣登榜首！奖品触手可及！\n" +
            "分享到微信群额外获得1次挑战机会，\n" +
            "超越自我，刷新成绩，奖品非你莫属！"
          else
            "以你现在的榜单排名，可能要与奖品擦肩而过了，分享到微信群 额外获得1次挑战机会，让他们见识到你真正的实力！"



        val vImage1=findViewById<ImageView>(R.id.vImage1)
        try {
          // Ratio of score to num*200. For example, score 1500 with num 10 gives 0.75 and the
          // 60_80 image. The bounds are strict, so exactly 0.8 falls to 60_80. A non-numeric score
          // is caught and leaves the image as inflated. Num 0 yields Infinity or NaN here rather
          // than an exception.
          val percent=Integer.parseInt(p.score)*1.0/(p.num*200)
            if(percent>0.8){
              Glide.with(vImage1).load(R.mipmap.question_share_80_100).into(vImage1)
            }else if(percent>0.6){
              Glide.with(vImage1).load(R.mipmap.question_share_60_80).into(vImage1)
            }else if(percent>0.4){
              Glide.with(vImage1).load(R.mipmap.question_share_40_60).into(vImage1)
            }else if(percent>0.2){
              Glide.with(vImage1).load(R.mipmap.question_share_20_40).into(vImage1)
            }else{
              Glide.with(vImage1).load(R.mipmap.question_share_0_20).into(vImage1)
            }
        }catch (e:Exception){
          e.printStackTrace()
        }


        val vRank=findViewById<TextView>(R.id.vRank)
        vRank.text=p.rank

        val vScore=findViewById<TextView>(R.id.vScore)
        vScore.text=p.score+"分"


        val vAccuracy=findViewById<TextView>(R.id.vAccuracy)
        vAccuracy.text=""+toPercentDecimal(p.accuracy,1)

        val vTime=findViewById<TextView>(R.id.vTime)
        vTime.text=p.time+"s"

        findViewById<View>(R.id.vWechatCircle).setOnClickListener{
          p.cb?.onClick(dialog,"wechat_circle")
        }

        findViewById<View>(R.id.vWechat).setOnClickListener{
          p.cb?.onClick(dialog,"wechat")
        }

      }
      dialog.setContentView(view)

      // dialog
      dialog.setCanceledOnTouchOutside(p.canCancel)
      dialog.setCancelable(p.canCancel)

      return dialog
    }
  }
}
