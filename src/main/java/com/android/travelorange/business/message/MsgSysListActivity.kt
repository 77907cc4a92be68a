/*
 * Shows a read-only list of system messages, fetched from the server page by page, along with
 * bottom menus for help pages, agreements and support contacts. onCreate wires the clicks, the
 * pull-down frame and the list, then starts two requests: one for a dial number and one for the
 * first page of messages. Each page's entries become text chat messages from a fixed system
 * sender. The first page replaces the adapter's list, and later pages are passed to it as history.
 * Scrolling to the top asks for another page until a short page sets fetchOver, and currentIndex
 * carries the offset between requests.
 */
package com.android.travelorange.business.message

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.android.travelorange.Linker
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.ConfigInfo
import com.android.travelorange.api.resp.MsgSysInfo
import com.android.travelorange.anim
import com.android.travelorange.asyncTask
import com.android.travelorange.logd
import com.android.travelorange.loge
import com.android.travelorange.startActivity
import com.android.travelorange.business.WebActivity
import com.android.travelorange.business.message.chat.ChatAnimator
import com.android.travelorange.business.message.chat.ConversationAdapter1
import com.android.travelorange.business.profile.FeedbackActivity
import com.android.travelorange.utils.PtrHeaderHelper
import com.android.travelorange.view.recyclerview.ScrollHelper
import com.garbelor.guide.question.R

import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import io.rong.imlib.model.Message
import io.rong.message.TextMessage

import java.util.Collections

import kotlinx.android.synthetic.main.msg_sys_list_activity.*

class MsgSysListActivity : BaseActivity() {

    // Set once in onCreate before any request starts; the message callback reads it, so it must
    // exist before requestQueryMsgSystemList is first called.
    private lateinit var msgSysListAdapter: ConversationAdapter1

    // Turns true once a page returns fewer entries than Candy.FETCH_SIZE; after that, scrolling to
    // the top no longer requests more.
    private var fetchOver = false
    // Dial number from the config request. It stays null until that request succeeds, so the call
    // button does nothing before then.
    private var tel: String? = null
    // Offset sent with each message request. Zero means the first page, whose result replaces the
    // list; any other value makes the result history.
    private var currentIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        setAnalyticsPageName("消息(小秘书)")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.msg_sys_list_activity)

        // 帮助
        vFAQCreateGroup.setOnClickListener {
            // Each of these buttons opens WebActivity with a title, a URL from Linker and share
            // given as the string form of false.
            startActivity(
                WebActivity::class.java,
                mapOf(
                    "title" to "创建团",
                    "url" to Linker.groupCreate,
                    "share" to false.toString()
                )
            )
        }
        vFAQCreateTemplate.setOnClickListener {
            startActivity(
                WebActivity::class.java,
                mapOf(
                    "title" to "创建模板",
                    "url" to Linker.groupTemplate,
                    "share" to false.toString()
                )
            )
        }
        // 协议
        vAgreementAccount.setOnClickListener {
            startActivity(
                WebActivity::class.java,
                mapOf(
                    "title" to "用户协议",
                    "url" to Linker.ruleUser,
                    "share" to false.toString()
                )
            )
        }
        vAgreementOrder.setOnClickListener {
            startActivity(
                WebActivity::class.java,
                mapOf(
                    "title" to "订单协议",
                    "url" to Linker.ruleOrder,
                    "share" to false.toString()
                )
            )
        }
        vAgreementWithdraw.setOnClickListener {
            startActivity(
                WebActivity::class.java,
                mapOf(
                    "title" to "提现规则",
                    "url" to Linker.ruleCash,
                    "share" to false.toString()
                )
            )
        }

        // 客服
        vHelpFeedback.setOnClickListener {
            startActivity(FeedbackActivity::class.java)
        }
        vHelpCall.setOnClickListener {
            if (tel != null) {
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call itself.
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$tel"))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
        }

        layRefresh.apply {
            PtrHeaderHelper.initBlank(context, this)
            setPtrHandler(object : PtrHandler {
                override fun onRefreshBegin(frame: PtrFrameLayout?) {
                    // A pull only ends the refresh state at once and reloads nothing, so new pages
                    // come only from scrolling to the top.
                    if (isRefreshing) refreshComplete()
                }

                override fun checkCanDoRefresh(
                    frame: PtrFrameLayout?,
                    content: View?,
                    header: View?
                ): Boolean {
                    // Checks vRecycler rather than the content view passed in, so a pull can start
                    // only when the list is scrolled to its top.
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, vRecycler, header)
                }
            })
            // Touching the list area closes any open menu
            setOnTouchListener { _, event ->
                animMenuStateChanged(false, false, false)
                // Inside apply, super still refers to the activity, so the activity's own
                // onTouchEvent result decides whether this touch is consumed.
                super.onTouchEvent(event)
            }
        }

        vRecycler.apply {
            itemAnimator = ChatAnimator()
            layoutManager = LinearLayoutManager(context)

            msgSysListAdapter =
                    ConversationAdapter1()
            adapter = msgSysListAdapter

            // Touching the list area closes any open menu
            setOnTouchListener { _, event ->
                animMenuStateChanged(false, false, false)
                super.onTouchEvent(event)
            }
        }

        ScrollHelper.init1(
            vRecycler,
            vRecycler.layoutManager as LinearLayoutManager,
            object : ScrollHelper.OnScrollStateChangedListener2() {

                override fun onScrollToTop() {
                    if (fetchOver) {
                        loge(this, "onScrollToTop fetchOver true")
                    } else {
                        loge(this, "onScrollToTop  to getHistory messages  ~~~~~~")
                        this@MsgSysListActivity.asyncTask(
                            Runnable {
                                // Runs through asyncTask. The offset has to be set before the
                                // request, because the request reads currentIndex when it builds
                                // the call.
                                currentIndex = msgSysListAdapter.itemCount - 1
                                requestQueryMsgSystemList()
                            }
                        )
                    }
                }
            }
        )

        // Each header button passes true only for its own menu; animMenuStateChanged decides
        // whether that opens or closes it.
        vFAQ.setOnClickListener { animMenuStateChanged(true, false, false) }
        vAgreement.setOnClickListener { animMenuStateChanged(false, true, false) }
        vHelp.setOnClickListener { animMenuStateChanged(false, false, true) }

        // The two requests are independent; the tel result only feeds the call button.
        requestQueryTel()
        requestQueryMsgSystemList()
    }

    private fun requestQueryTel() {
        requestSchedulers(requester().queryConfigData(1))
            .attach(this)
            .subscribe(object : SimpleObserver<List<ConfigInfo>, ConfigInfo>() {

                override fun onSuccess(t: List<ConfigInfo>) {
                    val info = t.firstOrNull { it.type == 1 }
                    tel = info?.content
                }
            })
    }

    fun requestQueryMsgSystemList() {
        requestSchedulers(requester().queryMsgSystemList(currentIndex, Candy.FETCH_SIZE))
            .attach(this)
            .subscribe(object : SimpleObserver<List<MsgSysInfo>, MsgSysInfo>() {

                override fun onSuccess(t: List<MsgSysInfo>) {
                    // Reverses the server's list in place, so messages reach the adapter in the
                    // opposite order; t.size, used below, is unaffected.
                    Collections.reverse(t)
                    val msgList = mutableListOf<Message>()
                    t.forEach {
                        // Only message types 1 and 2 become rows. Every other type is dropped here
                        // but still counts toward t.size.
                        if (it.messageType != 1 && it.messageType != 2) {
                            return@forEach
                        }
                        msgList.add(
                            Message.obtain(
                                "",
                                null,
                                TextMessage.obtain(it.content)
                            ).apply {
                                objectName =
                                        ConversationAdapter1.Item.TYPE_TEXT
                                senderUserId =
                                        ConversationAdapter1.Item.SENDER_ID_SYS
                                // Both times are the server's createTime multiplied by 1000; a
                                // createTime of 90 gives 90000.
                                sentTime = it.createTime * 1000
                                receivedTime = it.createTime * 1000
                            }
                        )
                    }
                    if (currentIndex == 0) {
                        // The first page replaces whatever the adapter held, then the list jumps
                        // to its last row.
                        msgSysListAdapter.set(msgList)
                        vRecycler.scrollToPosition(msgSysListAdapter.itemCount - 1)
                    } else {
                        // Later pages go to addHistory instead of replacing the list.
                        msgSysListAdapter.addHistory(msgList)
                    }
                    // This counts every message the server sent. With a page size of 20, a full page
                    // that holds 3 skipped types still gives 20, so it is not taken as the last page.
                    fetchOver = t.size < Candy.FETCH_SIZE
                    // 加入真正数据, 删除loading view
                    if (fetchOver) {
                        // Only a short page removes the loading row, so it stays in place while
                        // more pages may still come.
                        msgSysListAdapter.notifyUILoadingRemove()
                    }
                }
            }.ui(ReqUi().pull(layRefresh).fadeIn(vRecycler)))
    }


    // A menu slides in only when its flag is true and it is not already visible; in every other
    // case it slides out unless it is already invisible. So tapping vAgreement while its menu is
    // showing takes the else branch and closes it, and passing all false closes both menus.
    private fun animMenuStateChanged(faq: Boolean, agreement: Boolean, help: Boolean) {
        logd(this, "faq[$faq] agreement[$agreement] help[$help]")
        if (agreement && layAgreement.visibility != View.VISIBLE) {
            layAgreement.anim(R.anim.slide_in_bottom, View.VISIBLE)
        } else if (layAgreement.visibility != View.INVISIBLE) {
            layAgreement.anim(R.anim.slide_out_bottom, View.INVISIBLE)
        }

        if (help && layHelp.visibility != View.VISIBLE) {
            layHelp.anim(R.anim.slide_in_bottom, View.VISIBLE)
        } else if (layHelp.visibility != View.INVISIBLE) {
            layHelp.anim(R.anim.slide_out_bottom, View.INVISIBLE)
        }
    }
}
