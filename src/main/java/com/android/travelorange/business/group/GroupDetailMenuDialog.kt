/*
 * Builds a bottom-anchored action sheet for a single group, with rows for creating a template,
 * editing, deleting, ending the group, viewing member locations, itinerary notices, safety notices
 * and itinerary votes. The Builder gathers a context and a GroupInfo into a Params holder, and
 * create() reads them to choose the theme, inflate the layout and attach one click listener per
 * row. Most rows dismiss the sheet, log an analytics event tagged with the operation and the group
 * detail page, then open a screen with the group id or the group as JSON. Delete and finish ask
 * for confirmation before calling the server, and location checks the group's current state on the
 * server before it navigates.
 */
package com.android.travelorange.business.group

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.android.travelorange.App
import com.android.travelorange.Bus
import com.android.travelorange.analyticsOnEvent
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.GroupInfo
import com.android.travelorange.api.resp.TemplateGroupInfo
import com.android.travelorange.asyncTask
import com.android.travelorange.business.message.chat.MsgTextImageMessage
import com.android.travelorange.postEvent
import com.android.travelorange.startActivity
import com.android.travelorange.toJson
import com.android.travelorange.toast
import com.android.travelorange.view.AlertDialog
import com.garbelor.guide.question.R
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

/**
 * 团编辑删除
 */
class GroupDetailMenuDialog private constructor(context: Context, theme: Int) : Dialog(context, theme) {

    /**
     * Settings shared by Builder and create(). hasShadow selects the dialog theme, and canCancel
     * controls both back-key cancelling and outside-touch cancelling.
     */
    internal class Params {
        internal var hasShadow = true
        internal var canCancel = true
        lateinit var mContext: Context
        /**
         * lateinit, so setGroupInfo must run before create(). Otherwise create() throws
         * UninitializedPropertyAccessException when it reads groupOwner.
         */
        lateinit var groupInfo: GroupInfo
    }

    /**
     * Each Builder owns one Params instance. The click listeners read p.groupInfo when they are
     * clicked, not when the dialog is created, so calling setGroupInfo again on the same builder
     * changes what an existing dialog's rows act on.
     */
    class Builder(context: Context) {
        internal val p = Params()

        init {
            p.mContext = context
        }

        fun setCancelable(cancelable: Boolean): Builder {
            p.canCancel = cancelable
            return this
        }

        fun setGroupInfo(groupInfo: GroupInfo): Builder {
            p.groupInfo = groupInfo
            return this
        }

        @SuppressLint("InflateParams")
        fun create(): GroupDetailMenuDialog {
            // With hasShadow left at its default of true, the shadowed no-title theme is used.
            // Otherwise the no-shadow variant is used.
            val dialog = GroupDetailMenuDialog(p.mContext, if (p.hasShadow) R.style.Theme_Light_NoTitle_Dialog else R.style.Theme_Light_NoTitle_NoShadow_Dialog)

            // Full width, content height, gravity at the bottom and zero decor padding make the
            // sheet run edge to edge along the bottom of the screen. The rising animation matches
            // that position.
            dialog.window?.run {
                setWindowAnimations(R.style.Animation_Bottom_Rising)
                decorView.setPadding(0, 0, 0, 0)
                val lp = attributes
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                attributes = lp
                setGravity(Gravity.BOTTOM)
            }

            // Inflating with a null root drops the layout root's own layout params, so the window
            // attributes set above decide the sheet's size.
            val view = LayoutInflater.from(p.mContext).inflate(R.layout.group_detail_menu_dialog, null)

            val layTemplate = view.findViewById<View>(R.id.layTemplate)
            val layEdit = view.findViewById<View>(R.id.layEdit)
            val layDel = view.findViewById<View>(R.id.layDel)
            // The delete row is shown only when the group owner equals the current user's id. A
            // null owner hides it. INVISIBLE keeps the row's space, so the other rows do not move
            // whether or not it shows.
            val groupOwner = p.groupInfo.groupOwner
            val currentUser = App.get().currentUser
            // Requires a logged-in user. If currentUser is null, the non-null assertion throws
            // before any view is wired.
            val userId = currentUser!!.userId
            if (groupOwner == null || groupOwner != userId) {
                layDel.visibility = View.INVISIBLE
            } else {
                layDel.visibility = View.VISIBLE
            }
            val layFinish = view.findViewById<View>(R.id.layFinish)
            val layLocation = view.findViewById<View>(R.id.layLocation)
            val layNotification = view.findViewById<View>(R.id.layNotification)
            val laySafetyNotice = view.findViewById<View>(R.id.laySafetyNotice)
            val layVote = view.findViewById<View>(R.id.layVote)
            val vClose = view.findViewById<View>(R.id.vClose)

            // Ripple backgrounds are set only on API 21 and above. Older devices keep the
            // background defined in the layout. The same check is repeated for each row.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                layTemplate.setBackgroundResource(R.drawable.b_black_ripple)
            }
            layTemplate.setOnClickListener {
                // The sheet closes before navigation, so it is not left open behind the new
                // screen.
                dialog.dismiss()
                layTemplate.analyticsOnEvent(
                    "main_group_operating_id",
                    arrayOf("operating", "fromPageName"),
                    arrayOf("生成模板", "团详情")
                )
                // The group is converted into a TemplateGroupInfo and passed as JSON under
                // "groupTemplateInfo". The edit row instead passes the unconverted GroupInfo under
                // "groupInfo".
                layTemplate.startActivity(GroupTemplateCreateActivity::class.java, mapOf("groupTemplateInfo" to layTemplate.toJson(TemplateGroupInfo().convertBy(p.groupInfo))))
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                layEdit.setBackgroundResource(R.drawable.b_black_ripple)
            }
            layEdit.setOnClickListener {
                dialog.dismiss()
                layEdit.analyticsOnEvent(
                    "main_group_operating_id",
                    arrayOf("operating", "fromPageName"),
                    arrayOf("编辑团", "团详情")
                )
                layEdit.startActivity(GroupEditActivity::class.java, mapOf("groupInfo" to layEdit.toJson(p.groupInfo)))
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                layDel.setBackgroundResource(R.drawable.b_black_ripple)
            }
            layDel.setOnClickListener {
                dialog.dismiss()
                layDel.analyticsOnEvent(
                    "main_group_operating_id",
                    arrayOf("operating", "fromPageName"),
                    arrayOf("删除团", "团详情")
                )
                // The confirmation runs inside a Runnable given to asyncTask. The row's context
                // must be an RxAppCompatActivity, because the cast throws ClassCastException for
                // any other context.
                layDel.asyncTask(Runnable {
                    (layDel.context as RxAppCompatActivity).let {
                        // Inside the button lambdas, the parameter named dialog is the
                        // confirmation dialog, not the sheet, so dialog.dismiss() there closes
                        // only the confirmation. Cancel only dismisses and sends no request.
                        AlertDialog.Builder(it)
                            .setMessage("你是否确认删除团？")
                            .setPositiveButton("确定") { dialog, which ->
                                dialog.dismiss()
                                // On success, GROUP_INFO_CHANGED is posted first so that listeners
                                // refresh their data. Then FINISH is posted with the simple name
                                // of GroupDetailActivity attached. The sneaker UI shows the
                                // "deleting" message while the request runs and the "deleted"
                                // message when it is done.
                                layDel.requester().deleteGroup(p.groupInfo.groupId).requestSchedulers()
                                        .attach(layDel.context)
                                        .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                            override fun onSuccess(o: EmptyEntity) {
                                                postEvent(Bus.GROUP_INFO_CHANGED)
                                                postEvent(Bus.FINISH, GroupDetailActivity::class.java.simpleName)
                                            }
                                        }.ui(ReqUi().sneaker(layDel.context as RxAppCompatActivity, "正在删除该团", "该团已删除")))
                            }
                            .setNegativeButton("取消") { dialog, which -> dialog.dismiss() }
                            .create()
                            .show()
                    }
                })
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                layFinish.setBackgroundResource(R.drawable.b_black_ripple)
            }
            layFinish.setOnClickListener {
                dialog.dismiss()
                layFinish.analyticsOnEvent(
                    "main_group_operating_id",
                    arrayOf("operating", "fromPageName"),
                    arrayOf("结束团", "团详情")
                )
                layFinish.asyncTask(Runnable {
                    (layFinish.context as RxAppCompatActivity).let {
                        AlertDialog.Builder(it)
                            .setMessage("你是否确认结束团？")
                            .setPositiveButton("确定") { dialog, which ->
                                dialog.dismiss()
                                // Ending the group follows the same confirm-then-request flow as
                                // delete, but on success it posts only GROUP_INFO_CHANGED and no
                                // FINISH event. Here attach comes before requestSchedulers, which
                                // is the reverse of the delete chain.
                                layFinish.requester().finishGroup(p.groupInfo.groupId)
                                        .attach(layFinish.context)
                                        .requestSchedulers()
                                        .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                            override fun onSuccess(o: EmptyEntity) {
                                                postEvent(Bus.GROUP_INFO_CHANGED)
                                            }
                                        }.ui(ReqUi().sneaker(layFinish.context as RxAppCompatActivity, "正在结束该团", "该团已结束")))
                            }
                            .setNegativeButton("取消") { dialog, which -> dialog.dismiss() }
                            .create()
                            .show()
                    }
                })
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                layLocation.setBackgroundResource(R.drawable.b_black_ripple)
            }
            layLocation.setOnClickListener {
                layLocation.analyticsOnEvent(
                    "main_group_operating_id",
                    arrayOf("operating", "fromPageName"),
                    arrayOf("查看定位", "团详情")
                )
                // Fresh group data is fetched from the server instead of relying on p.groupInfo,
                // so the current state decides whether location is allowed. Errors are reported
                // through the toast2 request UI.
                layLocation.requester()
                        .queryGroupInfo(p.groupInfo.groupId)
                        .requestSchedulers()
                        .attach(layLocation)
                        .subscribe(object : SimpleObserver<GroupInfo, GroupInfo>() {
                            override fun onSuccess(o: GroupInfo) {
                                val gi = o.groupInfo
                                // The sheet is dismissed only when the fetched group is in
                                // progress. Otherwise a toast says that only ongoing groups
                                // support location, and the sheet stays open. The response carries
                                // the group in its nested groupInfo property.
                                if (gi.isGoingGroup) {
                                    dialog.dismiss()
                                    layLocation.startActivity(GroupMapMemberPositionActivity::class.java, mapOf("groupId" to p.groupInfo.groupId))
                                } else {
                                    toast("仅进行中的团支持定位功能")
                                }
                            }
                        }.ui(ReqUi().toast2()))
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                layNotification.setBackgroundResource(R.drawable.b_black_ripple)
            }
            layNotification.setOnClickListener {
                dialog.dismiss()
                layNotification.analyticsOnEvent(
                    "main_group_operating_id",
                    arrayOf("operating", "fromPageName"),
                    arrayOf("行程通知", "团详情")
                )
                // The notification row and the safety row open the same list activity. They differ
                // only in contentType, which is TYPE_REMIND here and TYPE_SAFETY below, passed as
                // a string next to the group id.
                layNotification.startActivity(
                    GroupMsg1ListActivity::class.java,
                    mapOf("contentType" to MsgTextImageMessage.TYPE_REMIND.toString(),
                    "groupId" to p.groupInfo.groupId))
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                laySafetyNotice.setBackgroundResource(R.drawable.b_black_ripple)
            }
            laySafetyNotice.setOnClickListener {
                dialog.dismiss()
                laySafetyNotice.analyticsOnEvent(
                    "main_group_operating_id",
                    arrayOf("operating", "fromPageName"),
                    arrayOf("安全提醒", "团详情")
                )
                laySafetyNotice.startActivity(
                    GroupMsg1ListActivity::class.java,
                    mapOf("contentType" to MsgTextImageMessage.TYPE_SAFETY.toString(),
                    "groupId" to p.groupInfo.groupId))
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                layVote.setBackgroundResource(R.drawable.b_black_ripple)
            }
            layVote.setOnClickListener {
                dialog.dismiss()
                layVote.analyticsOnEvent(
                    "main_group_operating_id",
                    arrayOf("operating", "fromPageName"),
                    arrayOf("调整行程", "团详情")
                )
                // Only the group id is passed. The vote list screen works from that id alone.
                layVote.startActivity(GroupMsgVoteListActivity::class.java, mapOf("groupId" to p.groupInfo.groupId))
            }

            vClose.setOnClickListener {
                dialog.dismiss()
                //无分析
            }
            dialog.setContentView(view)
            // The single canCancel flag sets both outside-touch cancelling and back-key
            // cancelling, so the two cannot be configured separately through this builder.
            dialog.setCanceledOnTouchOutside(p.canCancel)
            dialog.setCancelable(p.canCancel)
            return dialog
        }
    }
}
