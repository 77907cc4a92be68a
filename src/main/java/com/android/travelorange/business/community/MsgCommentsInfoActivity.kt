/*
 * Shows the detail of one community message in three sections. Section 1 holds the message's own
 * comment or reply. Section 2, for some types, holds the comment or reply it targets. Section 3
 * holds the post it belongs to. onCreate reads the ids from the intent, sets the labels by type,
 * and starts independent requests. Each request's success handler fills only its own section, so
 * responses may arrive in any order. Replies are copied into a CommentsInfo so that setComments1
 * and setComments2 can render comments and replies with the same code.
 */
package com.android.travelorange.business.community

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.android.travelorange.BaseActivity
import com.android.travelorange.anim
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.CommentsInfo
import com.android.travelorange.api.resp.ContentInfo
import com.android.travelorange.api.resp.ReplyInfo
import com.android.travelorange.asImageInto
import com.android.travelorange.compatGetDrawable
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.startActivity
import com.android.travelorange.utils.GlideOptions
import com.garbelor.guide.question.R

class MsgCommentsInfoActivity : BaseActivity() {

    /**
     * Selects the labels and which requests run. Types 1, 2, 3, 4 and 6 are handled. Any other
     * value, including the default 0, sets no labels and loads only the post.
     */
    private var type = 0 // 消息类型
    /**
     * Used for the post query and for the detail button. It stays 0 if the extra is missing, and 0
     * is still sent in the request.
     */
    private var contentId = 0L // 消息主体
    /**
     * Read only by types 2 and 6, as the id of the item shown in section 2.
     */
    private var commentId = 0L // 原始评论
    /**
     * Id of the comment or reply shown in section 1, for types 1, 2, 3, 4 and 6.
     */
    private var messageId = 0L // 消息评论

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.msg_comments_info_activity)

        type = intent.getIntExtra("type",0)
        contentId = intent.getLongExtra("contentId",0)
        commentId = intent.getLongExtra("commentId",0)
        messageId = intent.getLongExtra("messageId",0)

        // Opens the full post, passing contentId under the key "msgContentId".
        findViewById<TextView>(R.id.vDetail).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val map = mapOf("msgContentId" to contentId)
                this@MsgCommentsInfoActivity.startActivity(
                    CommunityPostActivity::class.java,
                    map
                )
            }
        })

        // The post request runs for every type, independent of the comment requests below.
        requester(this@MsgCommentsInfoActivity)
            .querySubjectContentInfo(contentId)
            .requestSchedulers()
            .attach(this)
            .subscribe(object: SimpleObserver<ContentInfo, ContentInfo>() {
                override fun onSuccess(ci: ContentInfo) {
                    // If the post has no user, the avatar, name and level keep their layout state.
                    // Time and title are still filled.
                    var user = ci.contentInfo.userObj
                    if (user != null) {
                        user.icon.asImageInto(
                            findViewById<ImageView>(R.id.vAvatar3),
                            GlideOptions.Circle, R.mipmap.default_avatar_183_test
                        )
                        // Passes 10 here, while the comment sections call displayName() with no
                        // argument.
                        findViewById<TextView>(R.id.vDisplayName3).text = user.displayName(10)
                        findViewById<ImageView>(R.id.vLevel3).setImageResource(user.lvRes())
                    }

                    var content = ci.contentInfo
                    findViewById<TextView>(R.id.vTime3).text = content.createTime.secondsDayTimeInfo("comments")
                    findViewById<TextView>(R.id.vTitle3).text = content.title

                    // The content layout fades in only after the post has loaded.
                    findViewById<LinearLayout>(R.id.layContent).anim(R.anim.fade_in, 0)
                }
            })

        // Types 3 and 4 get the same labels, as do types 2 and 6. vTip2 is set only for 2 and 6,
        // the types that fill section 2.
        when (type) {
            1 -> {
                findViewById<TextView>(R.id.vTip1).text = "评论内容"
                findViewById<TextView>(R.id.vTip3).text = "评论对象-帖子"
            }
            2 -> {
                findViewById<TextView>(R.id.vTip1).text = "评论内容"
                findViewById<TextView>(R.id.vTip2).text = "评论对象"
                findViewById<TextView>(R.id.vTip3).text = "帖子详情"
            }
            3 -> {
                findViewById<TextView>(R.id.vTip1).text = "点赞对象-评论"
                findViewById<TextView>(R.id.vTip3).text = "帖子详情"
            }
            4 -> {
                findViewById<TextView>(R.id.vTip1).text = "点赞对象-评论"
                findViewById<TextView>(R.id.vTip3).text = "帖子详情"
            }
            6 -> {
                findViewById<TextView>(R.id.vTip1).text = "评论内容"
                findViewById<TextView>(R.id.vTip2).text = "评论对象"
                findViewById<TextView>(R.id.vTip3).text = "帖子详情"
            }
        }
        // Section 1: for types 1 and 3, messageId is queried as a comment; for types 2, 4 and 6,
        // it is queried as a reply.
        when (type) {
            1,3 -> {
                requester(this@MsgCommentsInfoActivity)
                    .querySubjectCommentsInfo(messageId)
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<CommentsInfo, CommentsInfo>() {
                        override fun onSuccess(ci: CommentsInfo) {
                            setComments1(ci.commentInfo)
                        }
                    })
            }
            2,4,6 ->{
                requester(this@MsgCommentsInfoActivity)
                    .querySubjectReplyInfo(messageId)
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<ReplyInfo, ReplyInfo>() {
                        override fun onSuccess(ri: ReplyInfo) {
                            // Copies the reply into a CommentsInfo. replyTime goes into
                            // commentTime. Fields not copied keep CommentsInfo's defaults.
                            val commentsInfo = CommentsInfo()
                            commentsInfo.userObj = ri.replyInfo.userObj
                            commentsInfo.commentTime = ri.replyInfo.replyTime
                            commentsInfo.content = ri.replyInfo.content
                            commentsInfo.image = ri.replyInfo.image
                            commentsInfo.praiseNum = ri.replyInfo.praiseNum
                            commentsInfo.isPraise = ri.replyInfo.isPraise
                            setComments1(commentsInfo)
                        }
                    })
            }
        }

        // Section 2 is loaded only for type 2, where the target is a comment, and type 6, where it
        // is a reply. setComments2 is the only code that makes layUser2 visible.
        when (type) {
            2 ->{
                requester(this@MsgCommentsInfoActivity)
                    .querySubjectCommentsInfo(commentId)
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<CommentsInfo, CommentsInfo>() {
                        override fun onSuccess(ci: CommentsInfo) {
                            setComments2(ci.commentInfo)
                        }
                    })
            }
            6 ->{
                requester(this@MsgCommentsInfoActivity)
                    .querySubjectReplyInfo(commentId)
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<ReplyInfo, ReplyInfo>() {
                        override fun onSuccess(ri: ReplyInfo) {
                            // Same reply-to-CommentsInfo copy as for section 1, here for the
                            // target reply.
                            val commentsInfo = CommentsInfo()
                            commentsInfo.userObj = ri.replyInfo.userObj
                            commentsInfo.commentTime = ri.replyInfo.replyTime
                            commentsInfo.content = ri.replyInfo.content
                            commentsInfo.image = ri.replyInfo.image
                            commentsInfo.praiseNum = ri.replyInfo.praiseNum
                            commentsInfo.isPraise = ri.replyInfo.isPraise
                            setComments2(commentsInfo)
                        }
                    })
            }
        }

    }

    /**
     * Fills the section 1 views from a comment, or from a reply copied into one.
     */
    private fun setComments1(ci:CommentsInfo) {
        // With a null user, the avatar and name are left untouched, but the time, text, image and
        // praise count are still set.
        var user = ci.userObj
        if (user != null) {
            user.icon.asImageInto(
                findViewById<ImageView>(R.id.vAvatar1),
                GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval
            )
            findViewById<TextView>(R.id.vDisplayName1).text = user.displayName()
        }

        findViewById<TextView>(R.id.vTime1).text = ci.commentTime.secondsDayTimeInfo("comments")
        findViewById<TextView>(R.id.vCommentsText1).text = ci.content
        // The text view is hidden when content is null or empty, so an emoticon-only comment shows
        // just the image.
        findViewById<TextView>(R.id.vCommentsText1).visibility =
            if (ci.content.isNullOrEmpty()) View.GONE else View.VISIBLE
        // The image field is read as an emoticon tag. For example, "<emot:close>" shows
        // emoticon_close, while null or an unknown tag gives EMOT_EMPTY and hides the image view.
        val resId = EmoticonConverter.obtainResIdByName(ci.image)
        if (resId == EmoticonConverter.EMOT_EMPTY) {
            findViewById<ImageView>(R.id.vCommentsImage1).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.vCommentsImage1).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.vCommentsImage1).setImageResource(resId)
        }

        findViewById<TextView>(R.id.vPraiseCount1).text = ci.praiseNum.toString()
        // The left drawable shows the pressed praise icon when isPraise is true, otherwise the
        // normal one. The count itself is whatever praiseNum the server sent.
        findViewById<TextView>(R.id.vPraiseCount1).setCompoundDrawables(
            ci.compatGetDrawable(
                if (ci.isPraise) {
                    R.mipmap.community_praise_pressed
                } else {
                    R.mipmap.community_praise_normal
                }
            ),
            null,
            null,
            null
        )
    }

    /**
     * Mirror of setComments1 for the section 2 views. It first makes layUser2 visible, since only
     * types 2 and 6 reach here.
     */
    private fun setComments2(ci:CommentsInfo) {
        findViewById<LinearLayout>(R.id.layUser2).visibility = View.VISIBLE
        var user = ci.userObj
        if (user != null) {
            user.icon.asImageInto(
                findViewById<ImageView>(R.id.vAvatar2),
                GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval
            )
            findViewById<TextView>(R.id.vDisplayName2).text = user.displayName()
        }

        findViewById<TextView>(R.id.vTime2).text = ci.commentTime.secondsDayTimeInfo("comments")
        findViewById<TextView>(R.id.vCommentsText2).text = ci.content
        findViewById<TextView>(R.id.vCommentsText2).visibility =
            if (ci.content.isNullOrEmpty()) View.GONE else View.VISIBLE
        val resId = EmoticonConverter.obtainResIdByName(ci.image)
        if (resId == EmoticonConverter.EMOT_EMPTY) {
            findViewById<ImageView>(R.id.vCommentsImage2).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.vCommentsImage2).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.vCommentsImage2).setImageResource(resId)
        }

        findViewById<TextView>(R.id.vPraiseCount2).text = ci.praiseNum.toString()
        findViewById<TextView>(R.id.vPraiseCount2).setCompoundDrawables(
            ci.compatGetDrawable(
                if (ci.isPraise) {
                    R.mipmap.community_praise_pressed
                } else {
                    R.mipmap.community_praise_normal
                }
            ),
            null,
            null,
            null
        )
    }
}
