/*
 * Holds a user's quiz profile as parsed from an API response, keeps a JSON copy of it per
 * operating user through spReadString and spWrite, and turns scores into levels. The companion
 * maps a score to a level index with ascending threshold tables, and the StartExp and NextExp
 * helpers give the bounds of that level. load and saveOrUpdate use the same "question" store and a
 * key built from Candy.obtainOperateUid(), so a profile is read back only under the uid it was
 * saved with. extraReal unwraps data.userInfo, so both lateinit fields must be filled by parsing
 * before it is called.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.BaseEntity
import com.android.travelorange.Candy
import com.android.travelorange.api.ApiEntity
import com.android.travelorange.fromJson
import com.android.travelorange.spReadString
import com.android.travelorange.spWrite
import com.android.travelorange.toJson
import com.garbelor.guide.question.R

class SelfKnowledgeInfo : ApiEntity() {

  companion object {
    /**
     * Returns null both when nothing is stored for the current uid and when the stored JSON fails
     * to parse; in the second case the stack trace is printed.
     */
    fun load(): SelfKnowledgeInfo? {
      val selfQuestionInfo = spReadString("question", "selfInfo_" + Candy.obtainOperateUid())
      return if (selfQuestionInfo.length == 0) null else
        try {
          fromJson(selfQuestionInfo, SelfKnowledgeInfo::class.java)
        } catch (parseErr: Exception) {
          parseErr.printStackTrace()
          null
        }
    }

    /**
     * Folds over every index and keeps the last one whose threshold is at most the score; because
     * the table ascends, that is the level. For example, 450 passes 0, 100, 200 and 400 but not
     * 700, giving 3. A negative score never passes and stays at 0.
     */
    fun lvTotal(totalScore: Int):Int {
      return  (0 until lvTotal.size).fold(0){ lv, item -> if (totalScore >= lvTotal[item]) item else lv}
    }

    /**
     * Same fold over lvArenaValue: a score of 20 passes 0, 5 and 15 but not 30, so the level is 2.
     */
    fun lvArena(challengerScore: Int):Int  {
      return ( 0 until lvArenaValue.size).fold(0){ lv, item -> if (challengerScore >= lvArenaValue[item]) item else lv}
    }

    val lvArenaDisplay = arrayOf("白身","童生","秀才", "举人", "贡生", "进士","庶吉士","翰林","侍读学士","掌院学士","礼部侍郎","礼部尚书","大学士","太保","太傅","太师")
    val lvArenaDisplay2 = arrayOf(R.mipmap.question_arena_lv_1,R.mipmap.question_arena_lv_2,R.mipmap.question_arena_lv_3,R.mipmap.question_arena_lv_4,
        R.mipmap.question_arena_lv_5,R.mipmap.question_arena_lv_6,R.mipmap.question_arena_lv_7,R.mipmap.question_arena_lv_8,R.mipmap.question_arena_lv_9,
        R.mipmap.question_arena_lv_10,R.mipmap.question_arena_lv_11,R.mipmap.question_arena_lv_12,R.mipmap.question_arena_lv_13,R.mipmap.question_arena_lv_14,
        R.mipmap.question_arena_lv_15,R.mipmap.question_arena_lv_16)
    /**
     * Sixteen ascending thresholds, the same count as lvArenaDisplay and lvArenaDisplay2, so any
     * index from lvArena is in range for both.
     */
    val lvArenaValue = intArrayOf(0, 5, 15, 30, 50, 75, 105, 140, 180, 225, 275, 330, 390, 455, 525, 600)

    /**
     * Score at which the current arena level began; for 20 that is lvArenaValue[2] = 15.
     */
    fun lvArenaStartExp(challengerScore: Int):Int  = lvArenaValue[lvArena(challengerScore)]

    /**
     * Gives 0 rather than a threshold once the top level is reached, so a score of 600 or more
     * yields 0; callers must treat 0 as having no next level.
     */
    fun lvArenaNextExp(challengerScore: Int):Int  {
      val currentLv = lvArena(challengerScore)
      return if (currentLv + 1 < lvArenaValue.size) lvArenaValue[currentLv + 1] else 0
    }

    /**
     * A call lvLaws(x) reaches this function, while lvLaws[i] indexes the array of the same name.
     */
    fun lvLaws(policyScore: Int):Int  =
      ( 0 until lvLaws.size).fold(0){lv, item ->  if (policyScore >= lvLaws[item]) item else lv}

    fun lvLawsStartExp(policyScore: Int):Int  = lvLaws[lvLaws(policyScore)]

    fun lvLawsNextExp(policyScore: Int):Int  {
      val currentLv = lvLaws(policyScore)
      return if (currentLv + 1 < lvLaws.size) lvLaws[currentLv + 1] else 0
    }

    val lvGuideLearnDisplay = arrayOf("初出茅庐","通文达艺","通儒达士","博闻多识","学识渊博","出口成章","博学多才","才华横溢","博古通今","学贯中西","博览群书","满腹经纶","学富五车","智周万物","腹载五车","才高八斗","读书破万卷")
    val lvGuideLearnDisplay2 = arrayOf(R.mipmap.question_title_lv_1,R.mipmap.question_title_lv_2,R.mipmap.question_title_lv_3,R.mipmap.question_title_lv_4,
        R.mipmap.question_title_lv_5,R.mipmap.question_title_lv_6,R.mipmap.question_title_lv_7,R.mipmap.question_title_lv_8,R.mipmap.question_title_lv_9,
        R.mipmap.question_title_lv_10,R.mipmap.question_title_lv_11,R.mipmap.question_title_lv_12,R.mipmap.question_title_lv_13,R.mipmap.question_title_lv_14,
        R.mipmap.question_title_lv_15,R.mipmap.question_title_lv_16,R.mipmap.question_title_lv_17)
    val lvLaws = intArrayOf(0, 50, 100, 200, 350, 550, 800, 1100, 1450, 1850, 2300, 2850, 3350, 3950, 4600, 5300, 6050)

    /**
     * Same threshold fold over lvAbility; 100 passes 0, 40 and 80, giving level 2.
     */
    fun lvAbility(abilityScore: Int):Int  =
      ( 0 until lvAbility.size).fold(0){lv, item -> if (abilityScore >= lvAbility[item]) item else lv}
    val lvAbility = intArrayOf(0, 40, 80, 160, 280, 440, 640, 880, 1160, 1480, 1840, 2280, 2680, 3160, 3680, 4240, 4840)

    fun lvAbilityStartExp(abilityScore: Int):Int  = lvAbility[lvAbility(abilityScore)]

    fun lvAbilityNextExp(abilityScore: Int):Int  {
      val currentLv = lvAbility(abilityScore)
      return if (currentLv + 1 < lvAbility.size) lvAbility[currentLv + 1] else 0
    }

    /**
     * Same threshold fold over lvArea; 45 passes 0, 10, 20 and 40, giving level 3.
     */
    fun lvArea(destinationScore: Int):Int  =
      ( 0 until lvArea.size).fold(0){lv, item -> if (destinationScore >= lvArea[item]) item else lv}
    val lvArea = intArrayOf(0, 10, 20, 40, 70, 110, 160, 220, 290, 370, 460, 560, 670, 790, 920, 1060, 1210)

    fun lvAreaStartExp(destinationScore: Int):Int  = lvArea[lvArea(destinationScore)]

    fun lvAreaNextExp(destinationScore: Int):Int  {
      val currentLv = lvArea(destinationScore)
      return if (currentLv + 1 < lvArea.size) lvArea[currentLv + 1] else 0
    }
    val lvTotal = intArrayOf(0, 100, 200, 400, 700, 1100, 1600, 2200, 2900, 3700, 4600, 5600, 6700, 7900, 9200, 10600, 12100)
  }

  /**
   * Reading data or its userInfo before they are assigned throws, because both are lateinit.
   */
  @Throws(Exception::class)
  override fun extraReal(): Any = data.userInfo

  lateinit var data: SelfKnowledgeInfo
  lateinit var userInfo: SelfKnowledgeInfo

  /**用户id*/
  var userId: Long = 0
  /**昵称*/
  var nickName: String? = null
  /**用户类别(0 家民   1 游客)*/
  var userType: Int = 0
  /**头像*/
  var icon: String? = null
  /**真实name*/
  var realName: String? = null
  /**认证状态 0未认证   1审核中   2已认证   3未通过*/
  var status: Int? = null
  /**知识币数*/
  var orangeMoney: Int = 0
  /**挑战者积分*/
  var challengerScore: Int = 0
  /**答对题目数*/
  var correctScore: Int = 0
  var arenaNum: Int = 0
  var arenaTotalNum: Int = 0
  var challengeNum: Int = 0
  var challengeTotalNum: Int = 0
  /**模拟答题的回答*/
  var trainAnswer: MutableList<ArenaAnswer>? = null
  /**进攻(判断题数量)*/
  var attack: Int = 0
  /**防御(选择题数量)*/
  var defense: Int = 0
  /**活力(连续答对数)*/
  var active: Int = 0
  /**敏捷(竞技答题平均用时)*/
  var agile: Int = 0
  /**命中(点赞数:家伙选手)*/
  var hit: Int = 0
  /**最难单题(最难单题)*/
  var hardList: List<HardInfo>? = null

  /**
   * Serializes this whole object, the nested data and userInfo included if set, under the key that
   * load reads.
   */
  fun saveOrUpdate() = spWrite("question", "selfInfo_" + Candy.obtainOperateUid(), toJson(this))

  /**
   *
   * @param lengthLimit <= 0 即代表不限制长度
   * @return 通过当前信息其中的真实户名、昵称判断最终展示时而使用的名称
   */
  @JvmOverloads
  fun displayName(lengthLimit: Int = -1): String? {
    // A non-empty realName wins; a null or empty realName falls back to nickName, which may itself
    // be null.
    var displayName = if (null !== realName) (if (realName!!.isNotEmpty()) realName else nickName) else nickName
    // The result can be up to lengthLimit plus two characters long: with a limit of 3, "Abcdef"
    // becomes "Abc..".
    if (lengthLimit > 0 && displayName != null && displayName.length > lengthLimit) displayName = "${displayName.substring(0, lengthLimit)}.."
    return displayName
  }

  /** 模拟答题回答题目的详情   */
  class ArenaAnswer : BaseEntity() {
    /** 题目ID  */
    var id: Long = 0

    /**
     * 题目名称
     */
    var name: String? = null

    /**
     * 题目描述
     */
    var desc: String? = null

    /**
     * 称号
     */
    var title: String? = null

    /**
     * 题目图片
     */
    var image: String? = null

    /**
     * 估 分
     */
    var guideScore: GuideScore? = null

  }

  class GuideScore : BaseEntity() {
    /** 题目类型  */
    var questionType: Long? = null

    var score: Int = 0
  }

  /** 最难单题  */
  class HardInfo : BaseEntity() {
    /** 题目ID  */
    var id: Long = 0

    /**
     * 题目名称
     */
    var name: String? = null

    /**
     * 题目难度
     */
    var questionHardNum: Int = 0

  }
}
