/*
 * Runs a practice quiz for one question type. It fetches batches of ten random questions into a
 * queue whose head is the question on screen, and trims and shuffles each question's options to at
 * most four. Each answer is kept locally as a pending record, and right answers also add
 * experience to a level bar. Tapping an option grades it, disables the options and enables the
 * next button after a delay. The next button drops the head and refetches when fewer than three
 * questions remain. Pending records of the current type are uploaded when the queue runs low and
 * in onStop, which also writes the experience back into the saved profile.
 */
package com.android.travelorange.business.question

import android.graphics.Color
import android.os.Bundle
import android.view.View
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.anim
import com.android.travelorange.asImageInto
import com.android.travelorange.asyncTask
import com.android.travelorange.compatGetColor
import com.android.travelorange.compatGetDrawable
import com.android.travelorange.currUser
import com.android.travelorange.fromJson
import com.android.travelorange.logd
import com.android.travelorange.loge
import com.android.travelorange.playSound
import com.android.travelorange.postEvent
import com.android.travelorange.spReadString
import com.android.travelorange.spWrite
import com.android.travelorange.toJson
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.QAInfo
import com.android.travelorange.api.resp.QuestionInfo
import com.android.travelorange.api.resp.SelfKnowledgeInfo
import com.android.travelorange.utils.GlideOptions
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.qa_guide_learn_activity.*
import java.util.LinkedList
import java.util.Random

class QaGuideLearnActivity : BaseActivity() {

    /**
     * Count of consecutive wrong answers; a right answer resets it to zero, and it is reported
     * once it reaches five.
     */
    private var errCombo = 0

    /**
     * Count of consecutive right answers; a wrong answer resets it, and it is reported from three
     * upward.
     */
    private var rightCombo = 0

    /**
     * Experience for this question type, seeded from the launching intent, raised by one per right
     * answer in refreshSelfInfo and saved back in onStop.
     */
    private var currentExp = 0

    /**
     * Question type 1, 2 or 3; it picks the level table, the trainAnswer entry that receives the
     * score and which pending answers get uploaded. Other values show level 0 as full and store no
     * score.
     */
    private var type: Int = 0

    private lateinit var typeName: String

    private lateinit var title: String

    /**
     * Queue of fetched questions; its first element is the question being shown and answered, and
     * toNextQuestion removes it.
     */
    private val questionList = LinkedList<QuestionInfo>()

    /**
     * Number shown in the question header, counting questions shown in this session; it is not an
     * index into questionList.
     */
    private var currentQuestionIndex = 0

    /**
     * The hex literal is a Long in Kotlin because it exceeds Int.MAX_VALUE, so toInt() is needed
     * to get the Int form setTextColor takes.
     */
    private val normalTextColor = 0xFF2A4ABB.toInt()

    /**
     * Profile loaded in onCreate; onStop writes the score into it and saves it.
     */
    private lateinit var selfKnowledgeInfo: SelfKnowledgeInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        setStatusBackgroundColor(Color.TRANSPARENT)
        isStatusBarDarkTheme = false
        setAnalyticsPageName("备考答题的答题界面")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qa_guide_learn_activity)

        title = intent.getStringExtra("title")
        getLayTitle()?.title(title)
        getLayTitle()?.vBack?.setImageResource(R.mipmap.back_white)

        // The extras arrive as strings; type and currentExp must parse as integers, or toInt()
        // throws NumberFormatException and the activity fails to start.
        type = intent.getStringExtra("type").toInt()
        typeName = intent.getStringExtra("typeName")

        currentExp = intent.getStringExtra("currentExp").toInt()

        // load() must return a profile here; a null result throws from the !! operator.
        selfKnowledgeInfo = SelfKnowledgeInfo.load()!!

        selfKnowledgeInfo.icon.asImageInto(vAvatar, GlideOptions.Circle)
        vDisplayName.text = selfKnowledgeInfo.displayName()

        // The four option rows map to indexes 0 to 3 of the current question's answer list, in the
        // order dealAnswer left it in.
        layResultA.setOnClickListener {
            refreshUIGuideAnswerAndSaveToDB(0)
        }

        layResultB.setOnClickListener {
            refreshUIGuideAnswerAndSaveToDB(1)
        }

        layResultC.setOnClickListener {
            refreshUIGuideAnswerAndSaveToDB(2)
        }

        layResultD.setOnClickListener {
            refreshUIGuideAnswerAndSaveToDB(3)
        }

        layNext1.setOnClickListener {
            toNextQuestion()
        }
        // The level bar is drawn before any question arrives, without adding experience; the first
        // fetch then shows question 1.
        refreshSelfInfo()
        requestQuestionListSilently(true)
    }

    /**
     * Fetches ten random questions of the current type and appends them to the queue; firstRequest
     * marks the call made from onCreate.
     */
    private fun requestQuestionListSilently(firstRequest: Boolean = false) {
        requester().queryRandomQuestionList(10, type)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<MutableList<QuestionInfo>, MutableList<QuestionInfo>>() {

                    override fun onSuccess(o: MutableList<QuestionInfo>) {
                        // Results are appended. The first request shows a question and fades in
                        // the content; a later one shows the next question only if the queue had
                        // run empty (the blank screen already counted it), else it just refills.
                        val wasEmpty = questionList.isEmpty()
                        questionList += o
                        if (firstRequest) {
                            initNextQuestion()
                            layContent.anim(R.anim.fade_in, 0)
                        } else if (wasEmpty) {
                            // initNextQuestion raises the counter again, so the number the blank
                            // screen already took is reused: for example 10 drops to 9 and is
                            // shown as 10.
                            currentQuestionIndex--
                            initNextQuestion()
                        }
                    }
                })
    }

    /**
     * Runs after every answer. Because each streak resets the other, at most one branch applies. A
     * streak sends a report on every further answer, so the 3rd, 4th and 5th right answers in a
     * row each send one.
     */
    private fun requestQuestionReportAnswer() {
        when {
            rightCombo >= 3 -> {
                val rightComboDesc = "在${title}答题中简简单单连对${rightCombo}题"

                requester().questionReportAnswer(rightComboDesc, 4)
                        .requestSchedulers()
                        .attach(this)
                        .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {

                            // The response is ignored; nothing on screen depends on the report.
                            override fun onSuccess(o: EmptyEntity) {

                            }
                        })
            }
            errCombo >= 5 -> {
                val errComboDesc = "在${title}答题中很悲催的连错${errCombo}题"

                requester().questionReportAnswer(errComboDesc, 5)
                        .requestSchedulers()
                        .attach(this)
                        .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {

                            override fun onSuccess(o: EmptyEntity) {

                            }
                        })
            }
        }
    }

    /**
     * Raises the header counter and resets all four option rows to the unanswered look (normal
     * background, enabled, hidden, no icon). It then fills them from the queue head. With an empty
     * queue the rows stay hidden and the title blank until a later fetch calls this again.
     */
    private fun initNextQuestion() {
        currentQuestionIndex++
        layNext1.visibility = View.GONE
        vQuestionNum.text = "第${currentQuestionIndex}题 ${typeName}"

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

        val question = questionList.firstOrNull()
        if (question != null) {
            vQuestionTitle.text = question.questionName
            // dealAnswer trims and shuffles the question's own list in place before it is read
            // below, so the option rows and later taps see the same order.
            dealAnswer(question.answer)

            val answers = question.answer

            if (answers != null) {
                // With no options there is nothing to tap, so the next button is the only way
                // forward and is shown right away.
                if (answers.isEmpty()) {
                    // 无答案
                    layNext1.visibility = View.VISIBLE
                }

                // Rows beyond the list size stay hidden, so a two-option question shows only A and
                // B.
                if (answers.size > 0) {
                    layResultA.visibility = View.VISIBLE
                    vResultA.text = answers[0].content
                }
                if (answers.size > 1) {
                    layResultB.visibility = View.VISIBLE
                    vResultB.text = answers[1].content
                }
                if (answers.size > 2) {
                    layResultC.visibility = View.VISIBLE
                    vResultC.text = answers[2].content
                }
                if (answers.size > 3) {
                    layResultD.visibility = View.VISIBLE
                    vResultD.text = answers[3].content
                }
            }
        }
    }

    // 保留正确答案，随机去掉多余选项至最多 4 个，再打乱顺序
    private fun dealAnswer(origin: MutableList<QuestionInfo.Answer>?) {
        // Trimming draws random entries and drops only those whose isAnswer() is not 1, drawing
        // until the size is four; six options with one correct lose two of the five wrong ones.
        if (origin == null || origin.isEmpty()) return

        val rand = Random()
        while (origin.size > 4) {
            val answer = origin[rand.nextInt(origin.size)]
            if (answer.isAnswer() != 1) origin.remove(answer)
        }

        // Five swaps of two random positions; a draw that picks the same position twice leaves the
        // list unchanged for that round.
        for (i in 1..5) {
            val index1 = rand.nextInt(origin.size)
            val index2 = rand.nextInt(origin.size)
            val tmp = origin[index1]
            origin[index1] = origin[index2]
            origin[index2] = tmp
        }
    }

    /**
     * Grades a tap on option index against the queue head. A right answer adds one experience,
     * saves a right record, extends the right streak and marks the row green. A wrong one saves a
     * wrong record, extends the error streak, marks the tapped row red with a shake and marks the
     * correct row green.
     */
    private fun refreshUIGuideAnswerAndSaveToDB(index: Int) {
        val question = questionList.firstOrNull()

        if (question != null) {
            val answers = question.answer
            if (answers != null) {
                // index comes from the clicked row, and only rows for existing options are visible
                // and so clickable, so it stays within the list.
                val ra = answers[index]

                val isAnswerRight = ra.isAnswer() == 1

                if (isAnswerRight) {
                    // 答对了
                    refreshSelfInfo(true)
                    saveUserAnswer(true)
                    // The right streak grows and the error streak is cleared, so
                    // requestQuestionReportAnswer sees only one active streak.
                    rightCombo++
                    vCombo.refresh(rightCombo)
                    errCombo = 0

                    playSound(question, R.raw.answer_right)

                    val drawableRight = question.compatGetDrawable(R.mipmap.question_answer_right)
                    when (index) {
                        0 -> {
                            layResultA.setBackgroundResource(R.drawable.question_answer_green_shape)
                            vResultA.setCompoundDrawables(null, null, drawableRight, null)
                            vResultA.setTextColor(question.compatGetColor(com.keyboard.view.R.color.white))
                        }
                        1 -> {
                            layResultB.setBackgroundResource(R.drawable.question_answer_green_shape)
                            vResultB.setCompoundDrawables(null, null, drawableRight, null)
                            vResultB.setTextColor(question.compatGetColor(com.keyboard.view.R.color.white))
                        }
                        2 -> {
                            layResultC.setBackgroundResource(R.drawable.question_answer_green_shape)
                            vResultC.setCompoundDrawables(null, null, drawableRight, null)
                            vResultC.setTextColor(question.compatGetColor(com.keyboard.view.R.color.white))
                        }
                        3 -> {
                            layResultD.setBackgroundResource(R.drawable.question_answer_green_shape)
                            vResultD.setCompoundDrawables(null, null, drawableRight, null)
                            vResultD.setTextColor(question.compatGetColor(com.keyboard.view.R.color.white))
                        }
                    }
                } else {
                    // 答错了
                    rightCombo = 0
                    errCombo++
                    saveUserAnswer(false)

                    playSound(question, R.raw.answer_wrong)

                    val drawableError = question.compatGetDrawable(R.mipmap.question_answer_error)

                    when (index) {
                        0 -> {
                            layResultA.setBackgroundResource(R.drawable.question_answer_red_shape)
                            vResultA.setCompoundDrawables(null, null, drawableError, null)
                            vResultA.setTextColor(question.compatGetColor(com.keyboard.view.R.color.white))
                            layResultA.anim(R.anim.shake)
                        }
                        1 -> {
                            layResultB.setBackgroundResource(R.drawable.question_answer_red_shape)
                            vResultB.setCompoundDrawables(null, null, drawableError, null)
                            vResultB.setTextColor(question.compatGetColor(com.keyboard.view.R.color.white))
                            layResultB.anim(R.anim.shake)
                        }
                        2 -> {
                            layResultC.setBackgroundResource(R.drawable.question_answer_red_shape)
                            vResultC.setCompoundDrawables(null, null, drawableError, null)
                            vResultC.setTextColor(question.compatGetColor(com.keyboard.view.R.color.white))
                            layResultC.anim(R.anim.shake)
                        }
                        3 -> {
                            layResultD.setBackgroundResource(R.drawable.question_answer_red_shape)
                            vResultD.setCompoundDrawables(null, null, drawableError, null)
                            vResultD.setTextColor(question.compatGetColor(com.keyboard.view.R.color.white))
                            layResultD.anim(R.anim.shake)
                        }
                    }

                    // The correct option is found by its flag and located by position in the same
                    // shuffled list, so the green mark lands on the row where the user sees it. If
                    // no option is flagged correct, only the red row is shown.
                    val rightAnswer = answers.firstOrNull { it.isAnswer() == 1 }
                    if (rightAnswer != null) {
                        val indexOfRightAnswer = answers.indexOf(rightAnswer)
                        val drawableRight = question.compatGetDrawable(R.mipmap.question_answer_right)

                        when (indexOfRightAnswer) {
                            0 -> {
                                layResultA.setBackgroundResource(R.drawable.question_answer_green_shape)
                                vResultA.setCompoundDrawables(null, null, drawableRight, null)
                                vResultA.setTextColor(question.compatGetColor(com.keyboard.view.R.color.white))
                            }
                            1 -> {
                                layResultB.setBackgroundResource(R.drawable.question_answer_green_shape)
                                vResultB.setCompoundDrawables(null, null, drawableRight, null)
                                vResultB.setTextColor(question.compatGetColor(com.keyboard.view.R.color.white))
                            }
                            2 -> {
                                layResultC.setBackgroundResource(R.drawable.question_answer_green_shape)
                                vResultC.setCompoundDrawables(null, null, drawableRight, null)
                                vResultC.setTextColor(question.compatGetColor(com.keyboard.view.R.color.white))
                            }
                            3 -> {
                                layResultD.setBackgroundResource(R.drawable.question_answer_green_shape)
                                vResultD.setCompoundDrawables(null, null, drawableRight, null)
                                vResultD.setTextColor(question.compatGetColor(com.keyboard.view.R.color.white))
                            }
                        }
                    }
                }
            }

            // All rows are disabled so a question is graded and recorded only once;
            // initNextQuestion enables them again.
            layResultA.isEnabled = false
            layResultB.isEnabled = false
            layResultC.isEnabled = false
            layResultD.isEnabled = false

            // Reporting runs after both streak counters were updated above, so the thresholds see
            // this answer.
            requestQuestionReportAnswer()

            // 答题后 1 秒才能进入下一题
            layNext1.isEnabled = false
            asyncTask(this, Runnable {
                layNext1.isEnabled = true
                layNext1.anim(R.anim.fade_in, 0)
            }, 1000L)
        }
    }

    /**
     * Recomputes the level bar from currentExp; plusExp adds one point first. The Triple holds the
     * level, the experience at which it starts and the experience at which the next level starts.
     */
    private fun refreshSelfInfo(plusExp: Boolean = false) {
        if (plusExp) currentExp++

        // currLv 类型-当前等级 startExp
        val (currLv, currLvStartExp, currLvNextExp) = when (type) {
            1 -> Triple(SelfKnowledgeInfo.lvLaws(currentExp)
                    , SelfKnowledgeInfo.lvLawsStartExp(currentExp)
                    , SelfKnowledgeInfo.lvLawsNextExp(currentExp))
            2 -> Triple(SelfKnowledgeInfo.lvAbility(currentExp)
                    , SelfKnowledgeInfo.lvAbilityStartExp(currentExp)
                    , SelfKnowledgeInfo.lvAbilityNextExp(currentExp))
            3 -> Triple(SelfKnowledgeInfo.lvArea(currentExp)
                    , SelfKnowledgeInfo.lvAreaStartExp(currentExp)
                    , SelfKnowledgeInfo.lvAreaNextExp(currentExp))
            else -> Triple(0, 0, 0)
        }

        // A next-level value of 0 marks the top level, so the bar is drawn full and no next label
        // is shown; unknown types also land here at level 0.
        if (currLvNextExp == 0) {
            // 等级满了
            vLvLeftStr.text = SelfKnowledgeInfo.lvGuideLearnDisplay[currLv]
            vLv1.setImageResource(SelfKnowledgeInfo.lvGuideLearnDisplay2[currLv])
            vLvRightStr.text = ""
            vLvCurrentNum.text = currentExp.toString()

            vProgress.max = 1f
            vProgress.progress = 1f
            vProgress.secondaryProgress = 1f
        } else {
            vLvCurrentNum.text = currentExp.toString()

            // Progress is measured within the current level: with start 20, next 50 and currentExp
            // 35, total is 30, current is 15, the label reads 15/30 and the bar is half full.
            val total = currLvNextExp - currLvStartExp
            val current = currentExp - currLvStartExp
            vLvLeftStr.text = SelfKnowledgeInfo.lvGuideLearnDisplay[currLv]
            vLv1.setImageResource(SelfKnowledgeInfo.lvGuideLearnDisplay2[currLv])
            // currLv + 1 is read only in this branch, where a next level exists.
            vLvRightStr.text = SelfKnowledgeInfo.lvGuideLearnDisplay[currLv + 1]
            vLvCurrentNum.text = "$current/$total"

            vProgress.max = total.toFloat()
            vProgress.secondaryProgress = total.toFloat()
            vProgress.progress = current.toFloat()
        }
    }

    /**
     * Stores a record of the queue-head question with the graded result. results keeps the options
     * as JSON in their shuffled order, and tryToUploadAnswerSilently later reads them to find the
     * correct text.
     */
    private fun saveUserAnswer(answerRight: Boolean) {
        val question = questionList.firstOrNull()
        if (question != null) {
            val qai = QAInfo()
            qai.questionId = question.id
            qai.title = question.questionName
            qai.type = question.type
            // results stays unset when the question has no option list, and the upload then sends
            // no content for it.
            if (question.answer != null) {
                qai.results = question.toJson(question.answer)
            }
            qai.answerResult = answerRight
            qai.update = false

            // Pending answers accumulate as a JSON list under a per-user key. A successful upload
            // removes only the records it sent, so later ones stay and records from a failed
            // upload are sent again on the next call.
            val sp = question.spReadString("question", "tmpAnswer#${question.currUser().userId}")
            var tmpList = mutableListOf<QAInfo>()
            if (sp.isNotEmpty()) {
                tmpList = question.fromJson(sp, object : TypeToken<List<QAInfo>>() {}.type)
            }
            tmpList.add(qai)
            question.spWrite("question", "tmpAnswer#${question.currUser().userId}", question.toJson(tmpList))
        }
    }

    /**
     * Moves to the next question. With an empty queue it fetches ten and shows the first once they
     * arrive. Otherwise it drops the answered head and shows the new one; when fewer than three
     * remain it refills the queue and uploads pending answers of this type. Starting from ten, the
     * eighth advance leaves two and triggers both, and each further advance below three triggers
     * them again.
     */
    private fun toNextQuestion() {
        if (questionList.size == 0) {
            requester().queryRandomQuestionList(10, type)
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<MutableList<QuestionInfo>, MutableList<QuestionInfo>>() {

                        // Here the arriving batch is shown directly, with no counter correction,
                        // unlike the silent refill.
                        override fun onSuccess(o: MutableList<QuestionInfo>) {
                            questionList += o
                            initNextQuestion()
                        }
                    })
        } else {
            questionList.removeAt(0)
            initNextQuestion()
            if (questionList.size < 3) {
                requestQuestionListSilently()
                tryToUploadAnswerSilently(type)
            }
        }
    }

    /**
     * Runs on every stop, so experience earned here reaches the saved profile whenever the screen
     * leaves the foreground. It first makes sure trainAnswer has entries with ids 1, 2 and 3. Each
     * missing one is created with a GuideScore of the matching questionType.
     */
    override fun onStop() {
        super.onStop()

        var policy: SelfKnowledgeInfo.ArenaAnswer? = null
        var abilityTrain: SelfKnowledgeInfo.ArenaAnswer? = null
        var destinationTrain: SelfKnowledgeInfo.ArenaAnswer? = null

        selfKnowledgeInfo.apply {
            if (trainAnswer == null) trainAnswer = arrayListOf()

            policy = trainAnswer!!.firstOrNull { it.id == 1L }

            if (policy == null) {
                val newPolicy = SelfKnowledgeInfo.ArenaAnswer()
                newPolicy.name = "政策法规"
                newPolicy.id = 1L
                val gs = SelfKnowledgeInfo.GuideScore()
                gs.questionType = 1
                newPolicy.guideScore = gs
                policy = newPolicy
                trainAnswer!!.add(newPolicy)
            }

            abilityTrain = trainAnswer!!.firstOrNull { it.id == 2L }

            if (abilityTrain == null) {
                val newAbilityTrain = SelfKnowledgeInfo.ArenaAnswer()
                newAbilityTrain.name = "导游能力"
                newAbilityTrain.id = 2L
                val gs = SelfKnowledgeInfo.GuideScore()
                gs.questionType = 2
                newAbilityTrain.guideScore = gs
                abilityTrain = newAbilityTrain
                trainAnswer!!.add(newAbilityTrain)
            }

            destinationTrain = trainAnswer!!.firstOrNull { it.id == 3L }

            if (destinationTrain == null) {
                val newDestinationTrain = SelfKnowledgeInfo.ArenaAnswer()
                newDestinationTrain.name = "目的地知识"
                newDestinationTrain.id = 3L
                val gs = SelfKnowledgeInfo.GuideScore()
                gs.questionType = 3
                newDestinationTrain.guideScore = gs
                destinationTrain = newDestinationTrain
                trainAnswer!!.add(newDestinationTrain)
            }
        }

        // Only the entry for the current type gets currentExp; the other two keep their stored
        // scores, and types outside 1 to 3 write nothing.
        when (type) {
            1 -> policy!!.guideScore!!.score = currentExp
            2 -> abilityTrain!!.guideScore!!.score = currentExp
            3 -> destinationTrain!!.guideScore!!.score = currentExp
        }

        selfKnowledgeInfo.saveOrUpdate()

        postEvent(Bus.QUESTION_SELF_INFO_REFRESH)
        tryToUploadAnswerSilently(type)
    }

    /**
     * Uploads the pending records whose type matches. Each becomes a QuestionAnswerForUpload with
     * isTrue 1 or 0 and content set to the text of the option flagged correct. Records of other
     * types stay stored until a call with their type.
     */
    private fun tryToUploadAnswerSilently(type: Int) {
        logd(this, "tryToUploadAnswerSilently [$type]")
        val sp = spReadString("question", "tmpAnswer#${currUser().userId}")
        var tmpList = mutableListOf<QAInfo>()
        if (sp.isNotEmpty()) {
            tmpList = fromJson(sp, object : TypeToken<List<QAInfo>>() {}.type)
        }
        // Only this type is sent: stored types 1, 2, 1 with type 1 send two records.
        tmpList.removeAll { it.type != type }
        if (tmpList.isNotEmpty()) {
            logd(this, "tryToUploadAnswerSilently [type:$type] real upload size [${tmpList.size}]")
            val uploadList = arrayListOf<QuestionAnswerForUpload>()
            tmpList.forEach {
                val ans = QuestionAnswerForUpload()
                ans.questionId = it.questionId
                ans.isTrue = if (it.answerResult == true) 1 else 0

                if (!it.results.isNullOrEmpty()) {
                    val an = fromJson<MutableList<QuestionInfo.Answer>>(it.results!!,
                            object : TypeToken<List<QuestionInfo.Answer>>() {}.type)

                    val rightAnswer = an.firstOrNull { it.isAnswer() == 1 }
                    if (rightAnswer != null) {
                        // A correct option with null content sends an empty string; with no
                        // flagged option, content keeps its default.
                        ans.content = rightAnswer.content ?: ""
                    }
                }

                uploadList.add(ans)
            }

            requester().uploadGuideAnswer(type, toJson(uploadList))
                    .requestSchedulers()
                    .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {

                        override fun onSuccess(o: EmptyEntity) {
                            // Storage is read again because answers may have been saved while the
                            // upload was in flight. New ones are appended at the end, so the first
                            // tmpList.size matching records are the ones that were sent.
                            val current = spReadString("question", "tmpAnswer#${currUser().userId}")
                            var remaining = mutableListOf<QAInfo>()
                            if (current.isNotEmpty()) {
                                remaining = fromJson(current, object : TypeToken<List<QAInfo>>() {}.type)
                            }
                            val sent = remaining.filter { it.type == type }.take(tmpList.size)
                            spWrite("question", "tmpAnswer#${currUser().userId}",
                                    if (remaining.size > sent.size) toJson(remaining - sent) else "")
                        }
                    })
        } else {
            loge(this, "tryToUploadAnswerSilently nothing need update")
        }
    }

}
