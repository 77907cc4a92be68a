/*
 * Shows a preview of an article made of text and picture cells passed in the intent, then
 * publishes it when the submit button is tapped. onCreate decodes the title, community info and
 * cells, and the submit click gathers the pictures of the picture cells into pictureEntityList.
 * uploadBatch sends each picture that still has a local copy through upload (token query,
 * compress, upload), and only when the batch completes does it call requestPublishPost.
 * requestPublishPost posts the cells with each picture's uploaded address. Upload progress goes to
 * one banner that is reused while it is showing, and two delegate adapters render the title row
 * and one row per cell.
 */
package com.android.travelorange.business.community

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.alibaba.android.vlayout.layout.SingleLayoutHelper
import com.android.travelorange.Bus
import com.android.travelorange.BaseActivity
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.CommunityInfo
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.PictureUploadTokenInfo
import com.android.travelorange.asyncTask
import com.android.travelorange.fromJson
import com.android.travelorange.initialAdapter
import com.android.travelorange.logd
import com.android.travelorange.loge
import com.android.travelorange.postEvent
import com.android.travelorange.toJson
import com.android.travelorange.utils.PictureHelper
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.Sneaker
import com.android.travelorange.view.SpaceItemDecoration
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R
import com.trello.rxlifecycle2.android.ActivityEvent

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.schedulers.Schedulers

import org.reactivestreams.Publisher
import org.reactivestreams.Subscriber
import org.reactivestreams.Subscription

class ArticlePreviewActivity : BaseActivity() {

    /**
     * Decoded from the "communityInfo" extra; only its id is sent with the publish request.
     */
    private lateinit var ci: CommunityInfo
    private lateinit var title: String
    /**
     * Cells decoded from the "data" extra; both the row adapter and requestPublishPost read this
     * list, and upload changes the same picture objects these cells hold.
     */
    private val articleCells: MutableList<ArticleCells> = mutableListOf()
    /**
     * The banner currently on screen, kept so later messages update it in place instead of
     * stacking a new one.
     */
    private var requestSneaker: Sneaker? = null
    /**
     * Holds the same picture objects as the picture cells, so clearing localUri during upload is
     * also seen by the preview rows and by interceptRemoteRequesting.
     */
    private val pictureEntityList = ArrayList<PictureEntity>()
    private val articlePreviewAdapter: ArticlePreviewAdapter = ArticlePreviewAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.article_preview_activity)

        title = intent.getStringExtra("title")
        ci = fromJson(intent.getStringExtra("communityInfo"), CommunityInfo::class.java)
        // The Uri deserializer is registered so the Uri fields inside each cell's picture are
        // built by it while the cells are read.
        val gson: Gson = GsonBuilder()
                .registerTypeAdapter(Uri::class.java, PictureEntity.UriDeserializer())
                .create()
        articleCells.clear()
        articleCells.addAll(gson.fromJson(intent.getStringExtra("data"), object : TypeToken<List<ArticleCells>>() {}.type))

        findViewById<TextView>(R.id.vSubmit).setOnClickListener {
            pictureEntityList.clear()
            // The list is cleared first so repeated taps do not add the same pictures twice; a
            // picture cell without a picture makes the !! throw.
            articleCells.filter { it.type == 2 }.forEach { it ->
                pictureEntityList.add(it.pic!!)
            }
            uploadBatch(pictureEntityList)
        }

        // The title adapter is listed first, so its single row sits above the cell rows.
        findViewById<RecyclerView>(R.id.vRecycler).initialAdapter(listOf(ArticlePreviewTitleAdapter(), articlePreviewAdapter))
        findViewById<RecyclerView>(R.id.vRecycler).addItemDecoration(SpaceItemDecoration(this)
                .setEdgeSpace(12f).setSpace(12f).setSpaceColor(Color.WHITE))
    }

    /**
     * Only pictures with a localUri are emitted, so with three pictures of which one was already
     * uploaded, two go through upload. If none has a local copy, the flow completes at once and
     * publishing starts straight away.
     */
    private fun uploadBatch(localList: List<PictureEntity>) {
        notifyRequestingMessageChange("正在上传图片资料")
        Flowable.create<PictureEntity>({ s: FlowableEmitter<PictureEntity> ->
            localList.filter { it?.localUri != null }
                    .forEach {
                        s.onNext(it!!)
                    }
            s.onComplete()
        }, BackpressureStrategy.BUFFER)
                .flatMap { pictureInfo -> upload(pictureInfo) }
                .compose(this.bindUntilEvent<PictureEntity>(ActivityEvent.DESTROY))
                .subscribe(object : Subscriber<PictureEntity> {
                    internal lateinit var subscription: Subscription

                    override fun onSubscribe(s: Subscription) {
                        logd("uploadBatch onSubscribe")
                        subscription = s
                        // Asks for one result at first and one more after each result arrives.
                        s.request(1L)
                    }

                    override fun onNext(s: PictureEntity) {
                        logd("uploadBatch onNext $s")
                        subscription.request(1L)
                    }

                    override fun onError(t: Throwable) {
                        loge("uploadBatch onError ${t.message}")
                        // Upload results come from work subscribed on the IO scheduler, so banner
                        // changes are moved to the UI thread.
                        runOnUiThread {
                            notifyRequestingMessageChange("图片上传失败", true, R.mipmap.sneaker_failure, backgroundColor = 0xffff6c6c.toInt(), txtColor = -1)
                        }
                    }

                    override fun onComplete() {
                        logd("uploadBatch onComplete")
                        runOnUiThread {
                            notifyRequestingMessageChange("资料已同步至服务器..", true, R.mipmap.sneaker_success)
                            // Publishing starts only after every emitted picture has finished
                            // uploading; any single failure goes to onError instead, and nothing
                            // is published.
                            requestPublishPost()
                        }
                    }
                })
    }

    /**
     * Wraps one picture's upload: it queries an upload token, compresses the local file, and
     * uploads it with that token. On success it stores the returned address in uri, clears
     * localUri, emits the same object once and completes. A failure in any of the three steps is
     * passed to the subscriber's onError.
     */
    private fun upload(pictureEntity: PictureEntity): Publisher<PictureEntity> {
        return Publisher { it ->
            val uri = pictureEntity.localUri!!
            requester()
                    .queryUploadToken()
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<PictureUploadTokenInfo, PictureUploadTokenInfo>() {
                        override fun onSuccess(d: PictureUploadTokenInfo) {
                            PictureHelper.compress(uri)
                                    .flatMap { compressedUrl -> PictureHelper.upload(compressedUrl, d) }
                                    .subscribeOn(Schedulers.io())
                                    .subscribe({ uploadedUrl ->
                                        pictureEntity.uri = Uri.parse(uploadedUrl)
                                        // Clearing the local copy is what lets
                                        // interceptRemoteRequesting pass and makes the preview
                                        // load the uploaded address.
                                        pictureEntity.localUri = null
                                        it.onNext(pictureEntity)
                                        it.onComplete()
                                    }, { err -> it.onError(err) })
                        }

                        override fun onError(e: Throwable) {
                            // Keeps SimpleObserver's own error handling before the failure is
                            // forwarded to the batch.
                            super.onError(e)
                            it.onError(e)
                        }
                    })
        }
    }

    /**
     * While a banner is showing, its state, icon, colors and auto-dismiss are updated in place.
     * Otherwise a new loading banner is built with only the message and colors, so resultResId and
     * autoDismiss are not applied to a newly created banner.
     */
    private fun notifyRequestingMessageChange(message: String
                                              , autoDismiss: Boolean = false
                                              , @DrawableRes resultResId: Int? = null
                                              , backgroundColor: Int = -1
                                              , txtColor: Int = 0xff1f1f1f.toInt()) {
        // Comparing with true also covers the case where no banner exists yet.
        if (requestSneaker?.isShowing == true) {
            requestSneaker
                    ?.notifyStateChanged(resultResId, message, backgroundColor, txtColor, autoDismiss)
        } else {
            requestSneaker = Sneaker.with(this)
                    .setMessage(message)
                    .setBackgroundColor(backgroundColor)
                    .setContentTextColor(txtColor)
                    .setLoading(true)
                    .create()
            requestSneaker!!.show()
        }
    }

    private fun requestPublishPost() {
        // Refuses to publish while any picture still has only a local copy.
        if (interceptRemoteRequesting()) return

        val submitArticleCells: MutableList<ArticleCellsReq> = mutableListOf()
        // Text cells send their text and picture cells their uploaded address; cells of any other
        // type are left out. For example, a text cell "a" and a picture uploaded to X become (1,
        // "a") and (2, "X").
        articleCells.forEach {
            if(it.type == 1) {
                submitArticleCells.add(ArticleCellsReq(it.type, it.text!!))
            } else if (it.type == 2) {
                submitArticleCells.add(ArticleCellsReq(it.type, it.pic!!.uri.toString()))
            }
        }

        requester().guidePublishPost(ci.id, title, toJson(submitArticleCells))
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                    override fun onSuccess(d: EmptyEntity) {
                        // Closes the article creation screen at once, then posts the events that
                        // close this screen and announce the new article from an async task.
                        postEvent(Bus.FINISH, ArticleCreateActivity::class.java.simpleName)
                        this@ArticlePreviewActivity.asyncTask(Runnable {
                            postEvent(Bus.FINISH, ArticlePreviewActivity::class.java.simpleName)
                            postEvent(Bus.ARTICLE_CREATED, ArticleCreateActivity::class.java.simpleName)
                        })
                    }
                }.ui(ReqUi().sneaker(this, "发布中", "发布成功").disable(findViewById<TextView>(R.id.vSubmit))))
    }

    // true while some picture still has only a local copy
    private fun interceptRemoteRequesting(): Boolean {
        return pictureEntityList.find { it.localUri != null } != null
    }

    /**
     * Renders one row holding the article title.
     */
    inner class ArticlePreviewTitleAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        val layoutHelper = SingleLayoutHelper()

        override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.textview, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh()
        }

        override fun getItemCount() = 1

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vText = itemView.findViewById<TextView>(R.id.vText)

            fun refresh() {
                vText.text = title
            }
        }
    }

    /**
     * Renders one row per entry of articleCells, in list order.
     */
    inner class ArticlePreviewAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        val layoutHelper = LinearLayoutHelper()

        override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

        /**
         * Redraws every row after articleCells has changed.
         */
        fun set() {
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.article_preview_cell, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(articleCells[position], position)
        }

        override fun getItemCount() = articleCells.size

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vImg = itemView.findViewById<ImageView>(R.id.vImg)
            private val vText = itemView.findViewById<TextView>(R.id.vText)
            private lateinit var ac: ArticleCells
            private var pos: Int = 0

            init {
                // Long text cells are cut to six lines in the preview.
                vText.maxLines = 6
            }

            /**
             * Text cells show only the text view and picture cells only the image. A cell of any
             * other type leaves both views as the previous binding of this recycled holder set
             * them.
             */
            fun refresh(articleCells: ArticleCells, position: Int) {
                ac = articleCells
                pos = position
                if (ac.type == 1) {
                    vImg.visibility = View.GONE
                    vText.visibility = View.VISIBLE
                    vText.text = ac.text
                } else if (ac.type == 2) {
                    vImg.visibility = View.VISIBLE
                    vText.visibility = View.GONE

                    // A type 2 cell is expected to always carry a picture; the preview loads its
                    // local copy, or the uploaded address once the local one has been cleared.
                    val pic = ac.pic!!
                    Glide.with(vImg.context)
                            .load(pic.localUri ?: pic.uri)
                            .into(vImg)
                }
            }
        }
    }
}
