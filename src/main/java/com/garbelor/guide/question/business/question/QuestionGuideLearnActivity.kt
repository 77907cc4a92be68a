/*
 * Runs a quiz screen for one question type. Batches of random questions are fetched into a queue
 * whose head is the question on screen. Each question's options are trimmed to four and shuffled,
 * and each tap grades the chosen option, colours the result, updates the right and wrong streaks
 * and stores the answer locally. A correct answer adds one experience point and redraws the level
 * bar from the per-type level tables. When fewer than three questions remain after advancing,
 * another batch is fetched and stored answers are uploaded. On stop, the experience is written
 * into the matching training entry and persisted, and a refresh event is posted.
 */
package com.garbelor.guide.question.business.question

import android.os.Bundle
import android.view.View

import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.BaseActivity
import com.garbelor.guide.question.Bus
import com.garbelor.guide.question.R
import com.garbelor.guide.question.anim
import com.garbelor.guide.question.api.ApiServiceImpl
import com.garbelor.guide.question.api.SimpleObserver
import com.garbelor.guide.question.api.SimpleObserverImpl
import com.garbelor.guide.question.api.resp.EmptyEntity
import com.garbelor.guide.question.api.resp.QuestionInfo
import com.garbelor.guide.question.api.resp.SelfKnowledgeInfo
import com.garbelor.guide.question.api.resp.SelfKnowledgeInfo.Companion.lvAbility
import com.garbelor.guide.question.api.resp.SelfKnowledgeInfo.Companion.lvAbilityNextExp
import com.garbelor.guide.question.api.resp.SelfKnowledgeInfo.Companion.lvAbilityStartExp
import com.garbelor.guide.question.api.resp.SelfKnowledgeInfo.Companion.lvArea
import com.garbelor.guide.question.api.resp.SelfKnowledgeInfo.Companion.lvAreaNextExp
import com.garbelor.guide.question.api.resp.SelfKnowledgeInfo.Companion.lvAreaStartExp
import com.garbelor.guide.question.api.resp.SelfKnowledgeInfo.Companion.lvGuideLearnDisplay
import com.garbelor.guide.question.api.resp.SelfKnowledgeInfo.Companion.lvGuideLearnDisplay2
import com.garbelor.guide.question.api.resp.SelfKnowledgeInfo.Companion.lvLaws
import com.garbelor.guide.question.api.resp.SelfKnowledgeInfo.Companion.lvLawsNextExp
import com.garbelor.guide.question.api.resp.SelfKnowledgeInfo.Companion.lvLawsStartExp
import com.garbelor.guide.question.asImageInto
import com.garbelor.guide.question.compatGetColor
import com.garbelor.guide.question.compatGetDrawable
import com.garbelor.guide.question.dbUser
import com.garbelor.guide.question.db.QuestionAnswerInfo
import com.garbelor.guide.question.db.QuestionAnswerInfoDao
import com.garbelor.guide.question.fromJson
import com.garbelor.guide.question.logd
import com.garbelor.guide.question.playSound
import com.garbelor.guide.question.postDelayedInLifecycle
import com.garbelor.guide.question.postEvent
import com.garbelor.guide.question.toJson
import com.garbelor.guide.question.utils.GlideOptions

import kotlinx.android.synthetic.main.question_guide_learn_activity.*

import java.util.Collections
import java.util.LinkedList
import java.util.Random

/**
 * Holds the session state: the question queue, the two streak counters, and the experience total,
 * which is seeded from the intent, updated locally and written back in onStop.
 */
class QuestionGuideLearnActivity : BaseActivity() {

    /**
     * In Kotlin 0xFF2A4ABB is a Long literal because it exceeds Int.MAX_VALUE; toInt yields the
     * signed ARGB int that setTextColor expects.
     */
    private val normalTextColor = 0xFF2A4ABB.toInt()

    private lateinit var selfKnowledgeInfo: SelfKnowledgeInfo
    private lateinit var title: String

    /**
     * Index 0 is the question being shown, and it is removed only when the user advances in
     * toNextQuestion; a LinkedList keeps removeAt(0) cheap.
     */
    private val questionList: MutableList<QuestionInfo> = LinkedList()

    private var type: Int = 0
    private var typeName: String = ""
    /**
     * Incremented by every initNextQuestion call, so it counts displayed screens, including a
     * blank one shown while the queue is empty.
     */
    private var currentQuestionIndex: Int = 0
    /**
     * Each counter is reset to 0 by an answer of the opposite kind, so at most one of rightCombo
     * and errCombo is non-zero.
     */
    private var rightCombo: Int = 0
    private var errCombo: Int = 0
    /**
     * Experience for the selected type; raised by one per correct answer and saved into
     * SelfKnowledgeInfo in onStop.
     */
    private var currentExp: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate so the value is already set while the base class's
        // onCreate runs.
        analyticsPageName = "备考答题的答题界面"
        super.onCreate(savedInstanceState)
        setContentView(R.layout.question_guide_learn_activity)

        title = intent.getStringExtra("title")
        layTitle?.title(title)
        layTitle?.vBack()?.setImageResource(R.mipmap.back_white)

        // These extras arrive as strings; type and currentExp must be numeric or toInt throws
        // NumberFormatException.
        type = intent.getStringExtra("type").toInt()
        typeName = intent.getStringExtra("typeName")
        currentExp = intent.getStringExtra("currentExp").toInt()

        // load() must return a stored profile here; a null result throws at the !! operator.
        selfKnowledgeInfo = SelfKnowledgeInfo.load()!!
        selfKnowledgeInfo.icon.asImageInto(vAvatar, GlideOptions.Circle)
        vDisplayName.text = selfKnowledgeInfo.displayName()

        // Each option row passes its position 0 to 3, which indexes the current question's
        // shuffled answer list.
        layResultA.setOnClickListener { refreshUIGuideAnswerAndSaveToDB(0) }
        layResultB.setOnClickListener { refreshUIGuideAnswerAndSaveToDB(1) }
        layResultC.setOnClickListener { refreshUIGuideAnswerAndSaveToDB(2) }
        layResultD.setOnClickListener { refreshUIGuideAnswerAndSaveToDB(3) }

        layNext1.setOnClickListener { toNextQuestion() }

        // Draws the level bar from the initial experience before any question has loaded.
        refreshSelfInfo()

        // 请求题目
        requestQuestionListSilently(true)
    }

    private fun requestQuestionListSilently(firstRequest: Boolean = false) {
        // Appends the fetched batch to the queue. On the first request the head is shown and the
        // content fades in.
        ApiServiceImpl.get().queryRandomQuestionList(this, 10, type, object : SimpleObserver<List<QuestionInfo>, EmptyEntity>() {
            override fun onSuccess(o: List<QuestionInfo>) {
                // A later batch shows the next question only if the queue had run empty (the
                // blank screen already counted it); else it just refills.
                val wasEmpty = questionList.isEmpty()
                questionList.addAll(o)
                if (firstRequest) {
                    initNextQuestion()
                    layContent.anim(R.anim.fade_in, 0)
                } else if (wasEmpty) {
                    // Undoes the increment made when the empty queue was displayed. For example, a
                    // blank screen labelled 第5题 drops to 4 here, and initNextQuestion raises it
                    // back, so the arriving question is still labelled 第5题.
                    currentQuestionIndex--
                    initNextQuestion()
                }
            }
        })
    }

    /**
     * Called after every graded answer, so a streak is reported again on each further hit. Three
     * right in a row report with 4; a fourth right answer reports again with rightCombo 4. Five or
     * more wrong in a row report with 5.
     */
    private fun requestQuestionReportAnswer() {
        if (rightCombo >= 3) {
            // 答对
            val rightComboDesc = StringBuilder().append('在').append(title).append("答题中简简单单连对").append(rightCombo).append('题').toString()
            ApiServiceImpl.get().questionReportAnswer(this, rightComboDesc, 4,
                    SimpleObserverImpl()
            )
        } else if (errCombo >= 5) {
            // 答错
            val errComboDesc = StringBuilder().append('在').append(title).append("答题中很悲催的连错").append(errCombo).append('题').toString()
            ApiServiceImpl.get().questionReportAnswer(this, errComboDesc, 5,
                    SimpleObserverImpl()
            )
        }
    }

    /**
     * 初始化下一题
     */
    private fun initNextQuestion() {
        // Resets all four rows to neutral, enabled and invisible, and clears the title before
        // reading the queue head, so an empty queue leaves a blank screen with only the number
        // updated. dealAnswer reorders the head's list in place before display, so the rows and
        // the list used for grading share positions.
        currentQuestionIndex++

        layNext1.visibility = View.GONE
        vQuestionNum.text = StringBuilder().append('第').append(currentQuestionIndex).append("题 ").append(typeName).toString()

        vQuestionTitle.text = ""

        layResultA.setBackgroundResource(R.drawable.question_answer_normal_shape)
        layResultA.isEnabled = true
        layResultA.visibility = View.INVISIBLE

        layResultB.setBackgroundResource(R.drawable.question_answer_normal_shape)
        layResultB.isEnabled = true
        layResultB.visibility = View.INVISIBLE

        layResultC.setBackgroundResource(R.drawable.question_answer_normal_shape)
        layResultC.isEnabled = true
        layResultC.visibility = View.INVISIBLE

        layResultD.setBackgroundResource(R.drawable.question_answer_normal_shape)
        layResultD.isEnabled = true
        layResultD.visibility = View.INVISIBLE

        vResultA.setTextColor(normalTextColor)
        vResultB.setTextColor(normalTextColor)
        vResultC.setTextColor(normalTextColor)
        vResultD.setTextColor(normalTextColor)

        vResultA.setCompoundDrawables(null, null, null, null)
        vResultB.setCompoundDrawables(null, null, null, null)
        vResultC.setCompoundDrawables(null, null, null, null)
        vResultD.setCompoundDrawables(null, null, null, null)

        questionList.firstOrNull()?.let { question ->
            vQuestionTitle.text = question.questionName
            dealAnswer(question.answer)
            question.answer?.apply {
                // A question with no options has nothing to tap, so the next button is shown at
                // once; with fewer than four options the unused rows stay invisible.
                if (size == 0) {
                    layNext1.visibility = View.VISIBLE
                }
                if (size > 0) {
                    layResultA.visibility = View.VISIBLE
                    vResultA.text = get(0).content
                }
                if (size > 1) {
                    layResultB.visibility = View.VISIBLE
                    vResultB.text = get(1).content
                }
                if (size > 2) {
                    layResultC.visibility = View.VISIBLE
                    vResultC.text = get(2).content
                }
                if (size > 3) {
                    layResultD.visibility = View.VISIBLE
                    vResultD.text = get(3).content
                }
            }
        }
    }

    /**
     * 选项处理，把多余的去掉，把剩余的乱序排列
     */
    private fun dealAnswer(origin: MutableList<QuestionInfo.Answer>?) {
        // Mutates the list in place. While more than four options remain, a random one is removed
        // unless it is marked correct (isAnswer 1). For example, six options with one correct end
        // as that one plus three random wrong ones.
        if (origin != null && origin.isNotEmpty()) {
            val random = Random()
            while (origin.size > 4) {
                val a = origin[random.nextInt(origin.size)]
                if (a.isAnswer()?.toInt() != 1) {
                    origin.remove(a)
                }
            }
            // Five random pair swaps; a swap where a equals b leaves the order unchanged.
            for (i in 1..5) {
                val a = random.nextInt(origin.size)
                val b = random.nextInt(origin.size)
                Collections.swap(origin, a, b)
            }
        }
    }

    /**
     * 刷新UI并且记录本地，仅供引导答题
     */
    private fun refreshUIGuideAnswerAndSaveToDB(flag: Int) {
        // Grades the tapped option against the queue head; nothing happens while the queue is
        // empty.
        questionList.firstOrNull()?.let { question ->
            question.answer?.apply {
                // Rows beyond the list size stay invisible and cannot be tapped, so get(flag) is
                // in range for any visible row.
                val isAnswerRight = get(flag).isAnswer()?.toInt() == 1
                if (isAnswerRight) {
                    // 回答正确
                    refreshSelfInfo(true)
                    // Must run while the answered question is still the queue head, because
                    // saveUserAnswer reads questionList.first and toNextQuestion removes it later.
                    saveUserAnswer(true)
                    rightCombo++
                    vCombo.refresh(rightCombo)
                    errCombo = 0
                    playSound(R.raw.answer_right)
                    val right = compatGetDrawable(R.mipmap.question_answer_right)
                    when (flag) {
                        0 -> {
                            layResultA.setBackgroundResource(R.drawable.question_answer_green_shape)
                            vResultA.setCompoundDrawables(null, null, right, null)
                            vResultA.setTextColor(compatGetColor(R.color.white))
                        }
                        1 -> {
                            layResultB.setBackgroundResource(R.drawable.question_answer_green_shape)
                            vResultB.setCompoundDrawables(null, null, right, null)
                            vResultB.setTextColor(compatGetColor(R.color.white))
                        }
                        2 -> {
                            layResultC.setBackgroundResource(R.drawable.question_answer_green_shape)
                            vResultC.setCompoundDrawables(null, null, right, null)
                            vResultC.setTextColor(compatGetColor(R.color.white))
                        }
                        3 -> {
                            layResultD.setBackgroundResource(R.drawable.question_answer_green_shape)
                            vResultD.setCompoundDrawables(null, null, right, null)
                            vResultD.setTextColor(compatGetColor(R.color.white))
                        }
                    }
                } else {
                    // 回答错误
                    rightCombo = 0
                    // errCombo grows only on wrong answers and is cleared by the next right one,
                    // mirroring rightCombo.
                    errCombo++
                    saveUserAnswer(false)
                    playSound(R.raw.answer_wrong)
                    val error = compatGetDrawable(R.mipmap.question_answer_error)
                    when (flag) {
                        0 -> {
                            layResultA.setBackgroundResource(R.drawable.question_answer_red_shape)
                            vResultA.setCompoundDrawables(null, null, error, null)
                            vResultA.setTextColor(compatGetColor(R.color.white))
                            layResultA.anim(R.anim.shake)
                        }
                        1 -> {
                            layResultB.setBackgroundResource(R.drawable.question_answer_red_shape)
                            vResultB.setCompoundDrawables(null, null, error, null)
                            vResultB.setTextColor(compatGetColor(R.color.white))
                            layResultB.anim(R.anim.shake)
                        }
                        2 -> {
                            layResultC.setBackgroundResource(R.drawable.question_answer_red_shape)
                            vResultC.setCompoundDrawables(null, null, error, null)
                            vResultC.setTextColor(compatGetColor(R.color.white))
                            layResultC.anim(R.anim.shake)
                        }
                        3 -> {
                            layResultD.setBackgroundResource(R.drawable.question_answer_red_shape)
                            vResultD.setCompoundDrawables(null, null, error, null)
                            vResultD.setTextColor(compatGetColor(R.color.white))
                            layResultD.anim(R.anim.shake)
                        }
                    }
                    // After a wrong pick, the first option marked correct is also shown green.
                    // indexOf finds it in the same shuffled list the rows display, so its index
                    // matches a row.
                    question.answer?.firstOrNull { it.isAnswer() == 1 }?.let { rightAnswer ->
                        val rightIndex = indexOf(rightAnswer)
                        val right = compatGetDrawable(R.mipmap.question_answer_right)
                        when (rightIndex) {
                            0 -> {
                                layResultA.setBackgroundResource(R.drawable.question_answer_green_shape)
                                vResultA.setCompoundDrawables(null, null, right, null)
                                vResultA.setTextColor(compatGetColor(R.color.white))
                            }
                            1 -> {
                                layResultB.setBackgroundResource(R.drawable.question_answer_green_shape)
                                vResultB.setCompoundDrawables(null, null, right, null)
                                vResultB.setTextColor(compatGetColor(R.color.white))
                            }
                            2 -> {
                                layResultC.setBackgroundResource(R.drawable.question_answer_green_shape)
                                vResultC.setCompoundDrawables(null, null, right, null)
                                vResultC.setTextColor(compatGetColor(R.color.white))
                            }
                            3 -> {
                                layResultD.setBackgroundResource(R.drawable.question_answer_green_shape)
                                vResultD.setCompoundDrawables(null, null, right, null)
                                vResultD.setTextColor(compatGetColor(R.color.white))
                            }
                        }
                    }
                }
            }

            // Locks all options so the question cannot be graded or saved twice.
            layResultA.isEnabled = false
            layResultB.isEnabled = false
            layResultC.isEnabled = false
            layResultD.isEnabled = false

            // Runs after the streak counters are updated, so the report sees the counts that
            // include this answer.
            requestQuestionReportAnswer()

            // 显示下一个按钮，等待用户点击
            layNext1.isEnabled = false
            // The next button stays disabled and is re-enabled with a fade-in after 1000 ms, so
            // taps on it during the first second after grading do nothing.
            postDelayedInLifecycle(Runnable {
                layNext1.isEnabled = true
                layNext1.anim(R.anim.fade_in, 0)
            }, 1000L)
        }
    }

    /**
     * @param increase 是否经验值增加。刷新经验值，调整升级等操作
     */
    private fun refreshSelfInfo(increase: Boolean = false) {
        // Looks up the level, its starting experience and the next level's threshold for
        // currentExp in the current type's table. Any type outside 1 to 3 leaves all three at 0
        // and so falls into the top-level branch at level 0.
        if (increase) {
            currentExp++
        }
        var currLv = 0
        var currLvStartExp = 0
        var currLvNextExp = 0
        when (type) {
            1 -> {
                currLv = lvLaws(currentExp)
                currLvStartExp = lvLawsStartExp(currentExp)
                currLvNextExp = lvLawsNextExp(currentExp)
            }
            2 -> {
                currLv = lvAbility(currentExp)
                currLvStartExp = lvAbilityStartExp(currentExp)
                currLvNextExp = lvAbilityNextExp(currentExp)
            }
            3 -> {
                currLv = lvArea(currentExp)
                currLvStartExp = lvAreaStartExp(currentExp)
                currLvNextExp = lvAreaNextExp(currentExp)
            }
        }
        // A next threshold of 0 marks the top level: the bar is drawn full and the total
        // experience is shown.
        if (currLvNextExp == 0) {
            // 当前等级最高
            vLvLeftStr.text = lvGuideLearnDisplay[currLv]
            vLv1.setImageResource(lvGuideLearnDisplay2[currLv])
            vLvRightStr.text = ""
            vLvCurrentNum.text = currentExp.toString()
            vProgress.max = 1.0f
            vProgress.progress = 1.0f
            vProgress.secondaryProgress = 1.0f
        } else {
            vLvCurrentNum.text = currentExp.toString()
            // Progress is measured within the current level. Start 10, next 30 and experience 17
            // give space 20 and point 7, so the label reads 7/20 and the bar shows 7 of 20.
            val space = currLvNextExp - currLvStartExp
            val point = currentExp - currLvStartExp
            vLvLeftStr.text = lvGuideLearnDisplay[currLv]
            vLv1.setImageResource(lvGuideLearnDisplay2[currLv])
            // lvGuideLearnDisplay must hold an entry for currLv + 1 whenever a next threshold
            // exists.
            vLvRightStr.text = lvGuideLearnDisplay[currLv + 1]
            vLvCurrentNum.text = "$point/$space"
            vProgress.max = space.toFloat()
            vProgress.secondaryProgress = space.toFloat()
            vProgress.progress = point.toFloat()
        }
    }

    private fun saveUserAnswer(answerRight: Boolean) {
        // Stores the queue head's answer with isUpdate false, which selects it for the next
        // upload. results holds the options as JSON after trimming and shuffling, and
        // tryToUploadAnswerSilently later reads this back to find the correct text. Nothing is
        // saved when dbUser() returns null.
        questionList.firstOrNull()?.let { question ->
            QuestionAnswerInfo().apply {
                questionId = question.id
                title = question.questionName
                type = question.type
                if (question.answer != null) {
                    results = question.answer.toJson()
                }
                answerResult = answerRight
                isUpdate = false
                dbUser()?.let {
                    it.questionAnswerInfoDao.insertOrReplaceInTx(this)
                }
            }
        }
    }

    private fun toNextQuestion() {
        // An empty queue fetches a fresh batch and shows its head; nothing is removed first
        // because nothing is left.
        if (questionList.size == 0) {
            ApiServiceImpl.get().queryRandomQuestionList(this, 10, type, object : SimpleObserver<List<QuestionInfo>, EmptyEntity>() {
                override fun onSuccess(o: List<QuestionInfo>) {
                    questionList.addAll(o)
                    initNextQuestion()
                }
            })
        } else {
            // Drops the answered head, then shows the new one. If this empties the queue, the
            // screen stays blank until the silent refill arrives and its wasEmpty branch fills it.
            questionList.removeAt(0)
            initNextQuestion()

            // With fewer than three questions left, the queue is refilled and stored answers of
            // this type are uploaded; this repeats on each advance while the queue stays short.
            if (questionList.size < 3) {
                requestQuestionListSilently()
                tryToUploadAnswerSilently(type)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Ensures trainAnswer holds entries with ids 1, 2 and 3, creating and appending any that
        // are missing. The second apply binds to the newly built object, so only new entries are
        // added. Existing entries must have a non-null guideScore.
        selfKnowledgeInfo.let { info ->
            info.trainAnswer = info.trainAnswer ?: mutableListOf()
            val policyId = 1L
            val policy = info.trainAnswer!!.find { it.id == policyId } ?: SelfKnowledgeInfo.ArenaAnswer().apply {
                name = "政策法规"
                id = policyId
                guideScore = SelfKnowledgeInfo.GuideScore().apply {
                    questionType = policyId
                }
            }.apply {
                info.trainAnswer!!.add(this)
            }
            val abilityId = 2L
            val ability = info.trainAnswer!!.find { it.id == abilityId } ?: SelfKnowledgeInfo.ArenaAnswer().apply {
                name = "导游能力"
                id = abilityId
                guideScore = SelfKnowledgeInfo.GuideScore().apply {
                    questionType = abilityId
                }
            }.apply {
                info.trainAnswer!!.add(this)
            }
            val destinationId = 3L
            val destination = info.trainAnswer!!.find { it.id == destinationId } ?: SelfKnowledgeInfo.ArenaAnswer().apply {
                name = "目的地知识"
                id = destinationId
                guideScore = SelfKnowledgeInfo.GuideScore().apply {
                    questionType = destinationId
                }
            }.apply {
                info.trainAnswer!!.add(this)
            }
            // Only the entry matching the session type receives currentExp; any other type writes
            // no score.
            when (type) {
                1 -> policy.guideScore!!.score = currentExp
                2 -> ability.guideScore!!.score = currentExp
                3 -> destination.guideScore!!.score = currentExp
            }
            // The profile is persisted before the refresh event is posted.
            info.saveOrUpdate()
        }
        postEvent(Bus.QUESTION_SELF_INFO_REFRESH)
        tryToUploadAnswerSilently(type)
    }

    /**
     * The parameter shadows the field of the same name; both callers pass the session type.
     */
    private fun tryToUploadAnswerSilently(type: Int) {
        logd("tryToUploadAnswerSilently [$type]")
        dbUser()?.apply {
            // Reads only local rows of this type whose isUpdate is false.
            questionAnswerInfoDao.queryBuilder()
                    .where(QuestionAnswerInfoDao.Properties.IsUpdate.eq(false), QuestionAnswerInfoDao.Properties.Type.eq(type))
                    .list()?.let { uploadList ->
                        if (uploadList.isNotEmpty()) {
                            logd("tryToUploadAnswerSilently [type:$type] real upload size [${uploadList.size}]")
                            val requestList = mutableListOf<QuestionAnswerForUpload>()
                            uploadList.forEach { bean ->
                                requestList += QuestionAnswerForUpload().apply {
                                    questionId = bean.questionId
                                    // answerResult is nullable; null counts as wrong (0).
                                    isTrue = if (bean.answerResult != null && bean.answerResult) 1 else 0
                                    bean.results?.takeIf { it.isNotEmpty() }?.let { results ->
                                        val answers: List<QuestionInfo.Answer> = results.fromJson(object : TypeToken<List<QuestionInfo.Answer>>() {}.type)
                                        // content becomes the text of the first option marked
                                        // correct in the stored JSON, or empty when that text is
                                        // null. Rows without stored options leave content at its
                                        // default.
                                        answers.find { it.isAnswer() == 1 }?.let { content = it.content ?: "" }
                                    }
                                }
                            }
                            ApiServiceImpl.get().uploadGuideAnswer(type, requestList.toJson(), object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                override fun onSuccess(o: EmptyEntity) {
                                    // Deletes only the rows read by this query, and only on
                                    // success. Rows inserted after the query, or whose upload
                                    // failed, keep isUpdate false and are picked up by a later
                                    // call.
                                    questionAnswerInfoDao.deleteInTx(uploadList)
                                }
                            })
                        }
                    }
        }
    }

}
