/*
 * Models the current user's quiz profile from the API, together with level tables and
 * score-to-level lookups. The response body nests the profile under data.userInfo, which extraReal
 * returns. load and saveOrUpdate store the object with toJson and read it back with fromJson, in
 * the "question" preference under a key built from Candy.obtainOperateUid(), so both calls must
 * run under the same uid to see the same record. Each lvX function finds the level index for a
 * score, and its StartExp and NextExp partners use that index to return the bounds of the current
 * level band, as for a progress bar.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.api.ApiEntity
import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.Candy
import com.garbelor.guide.question.R
import com.garbelor.guide.question.fromJson
import com.garbelor.guide.question.spReadString
import com.garbelor.guide.question.spWrite
import com.garbelor.guide.question.toJson

/**
 * 用户信息中的智库字段
 */
class SelfKnowledgeInfo : ApiEntity() {

    /**
     * Display arrays run parallel to the score arrays, so a level index from lvArena or the other
     * lookups selects the matching title and icon.
     */
    companion object {
        //竞技场等级描述
        val LvArenaDisplay = arrayOf("白身", "童生", "秀才", "举人", "贡生", "进士", "庶吉士", "翰林", "侍读学士", "掌院学士", "礼部侍郎", "礼部尚书", "大学士", "太保", "太傅", "太师")
        /**
         * Icons for the 16 arena levels, the same length as LvArenaDisplay and LvArenaValue, so
         * any lvArena result (0..15) is a valid index.
         */
        val LvArenaDisplay2 = arrayOf<Int>(R.mipmap.question_arena_lv_1, R.mipmap.question_arena_lv_2, R.mipmap.question_arena_lv_3, R.mipmap.question_arena_lv_4, R.mipmap.question_arena_lv_5, R.mipmap.question_arena_lv_6, R.mipmap.question_arena_lv_7, R.mipmap.question_arena_lv_8, R.mipmap.question_arena_lv_9, R.mipmap.question_arena_lv_10, R.mipmap.question_arena_lv_11, R.mipmap.question_arena_lv_12, R.mipmap.question_arena_lv_13, R.mipmap.question_arena_lv_14, R.mipmap.question_arena_lv_15, R.mipmap.question_arena_lv_16)
        //竞技场等级分数
        val LvArenaValue = intArrayOf(0, 5, 15, 30, 50, 75, 105, 140, 180, 225, 275, 330, 390, 455, 525, 600)
        //导游修习等级字符串
        val LvGuideLearnDisplay = arrayOf("初出茅庐", "通文达艺", "通儒达士", "博闻多识", "学识渊博", "出口成章", "博学多才", "才华横溢", "博古通今", "学贯中西", "博览群书", "满腹经纶", "学富五车", "智周万物", "腹载五车", "才高八斗", "读书破万卷")
        /**
         * Holds 17 icons, the same length as LvGuideLearnDisplay, LvLaws, LvAbility, LvArea and
         * LvTotal.
         */
        val LvGuideLearnDisplay2 = arrayOf<Int>(R.mipmap.question_title_lv_1,R.mipmap.question_title_lv_2,R.mipmap.question_title_lv_3,R.mipmap.question_title_lv_4,R.mipmap.question_title_lv_5,R.mipmap.question_title_lv_6,R.mipmap.question_title_lv_7,R.mipmap.question_title_lv_8,R.mipmap.question_title_lv_9,R.mipmap.question_title_lv_10,R.mipmap.question_title_lv_11,R.mipmap.question_title_lv_12,R.mipmap.question_title_lv_13,R.mipmap.question_title_lv_14,R.mipmap.question_title_lv_15,R.mipmap.question_title_lv_16,R.mipmap.question_title_lv_17)
        //政务等级分数
        val LvLaws = intArrayOf(0, 50, 100, 200, 350, 550, 800, 1100, 1450, 1850, 2300, 2850, 3350, 3950, 4600, 5300, 6050)
        //才能等级分数
        val LvAbility = intArrayOf(0, 40, 80, 160, 280, 440, 640, 880, 1160, 1480, 1840, 2280, 2680, 3160, 3680, 4240, 4840)
        //地理等级分数
        val LvArea = intArrayOf(0, 10, 20, 40, 70, 110, 160, 220, 290, 370, 460, 560, 670, 790, 920, 1060,  1210)
        //总等级分数
        val LvTotal = intArrayOf(0, 100, 200, 400, 700, 1100, 1600, 2200, 2900, 3700, 4600, 5600, 6700, 7900, 9200, 10600,  12100)

        /**
         * Returns null when nothing is stored, and also when parsing fails, after printing the
         * stack trace.
         */
        fun load(): SelfKnowledgeInfo? {
            val selfQuestionInfo = "question".spReadString("selfInfo_${Candy.obtainOperateUid()}")
            return if (selfQuestionInfo.isEmpty()) null
            else try { selfQuestionInfo.fromJson(SelfKnowledgeInfo::class.java) } catch (parseErr: Exception) { parseErr.printStackTrace(); null}
        }

        /** 竞技等级 */
        fun lvArena(challengerScore: Int): Int {
            var lv = 0
            val length = LvArenaValue.size
            // The thresholds ascend, so the last index whose value is at most the score is the
            // level. For example, 40 passes 0, 5, 15 and 30 but not 50, giving 3. A negative score
            // stays at 0, and 600 or more gives 15.
            for (i in 0 until length) { if (challengerScore >= LvArenaValue[i]) lv = i }
            return lv
        }

        /**
         * 竞技修习等级开始的经验值
         * @param challengerScore 用户竞技分数
         */
        fun lvArenaStartExp(challengerScore: Int): Int {
            // Lower bound of the current band, for example 40 → level 3 → 30.
            val currentLv = lvArena(challengerScore)
            return LvArenaValue[currentLv]
        }

        //下一等级的经验值
        fun lvArenaNextExp(challengerScore: Int): Int {
            val currentLv = lvArena(challengerScore)
            // At the top level there is no next threshold, so this returns 0. For example, 600 →
            // level 15, and 16 is not < 16, so the result is 0.
            return if (currentLv + 1 < LvArenaValue.size) LvArenaValue[currentLv + 1] else 0
        }

        /** 政务等级 */
        fun lvLaws(policyScore: Int): Int {
            var lv = 0
            val length = LvLaws.size
            // Uses the same scan as lvArena over LvLaws, for example 360 → 4 (threshold 350).
            for (i in 0 until length) { if (policyScore >= LvLaws[i]) lv = i }
            return lv
        }

        /**
         * 政务等级经验条内容
         * @param policyScore 用户政务经验值
         */
        fun lvLawsStartExp(policyScore: Int): Int {
            val currentLv = lvLaws(policyScore)
            return LvLaws[currentLv]
        }

        //下一等级的经验值
        fun lvLawsNextExp(policyScore: Int): Int {
            val currentLv = lvLaws(policyScore)
            // Returns 0 once the top level (16) is reached.
            return if (currentLv + 1 < LvLaws.size) LvLaws[currentLv + 1] else 0
        }

        /** 才能等级 */
        fun lvAbility(abilityScore: Int): Int {
            var lv = 0
            val length = LvAbility.size
            // For example, 300 → 4 (threshold 280).
            for (i in 0 until length) { if (abilityScore >= LvAbility[i]) lv = i }
            return lv
        }

        /**
         * 才能等级经验条内容
         * @param abilityScore 用户才能经验值
         */
        fun lvAbilityStartExp(abilityScore: Int): Int {
            val currentLv = lvAbility(abilityScore)
            return LvAbility[currentLv]
        }

        //下一等级的经验值
        fun lvAbilityNextExp(abilityScore: Int): Int {
            val currentLv = lvAbility(abilityScore)
            // Returns 0 at level 16, since LvAbility has no further entry.
            return if (currentLv + 1 < LvAbility.size) LvAbility[currentLv + 1] else 0
        }

        /** 地理等级 */
        fun lvArea(destinationScore: Int): Int {
            var lv = 0
            val length = LvArea.size
            // For example, 75 → 4 (threshold 70).
            for (i in 0 until length) { if (destinationScore >= LvArea[i]) lv = i }
            return lv
        }

        /**
         * 地理等级经验条内容
         * @param destinationScore 用户地理经验值
         */
        fun lvAreaStartExp(destinationScore: Int): Int {
            val currentLv = lvArea(destinationScore)
            return LvArea[currentLv]
        }

        //下一等级的经验值
        fun lvAreaNextExp(destinationScore: Int): Int {
            val currentLv = lvArea(destinationScore)
            // Returns 0 at level 16, since LvArea has no further entry.
            return if (currentLv + 1 < LvArea.size) LvArea[currentLv + 1] else 0
        }
    }

    /**
     * Response envelope; userInfo is lateinit, so reading it before deserialization fills it
     * throws.
     */
    class Wrapper: BaseEntity() {
        lateinit var userInfo: SelfKnowledgeInfo
    }
    class ArenaAnswer : BaseEntity() {
        var id: Long = 0
        var name: String? = null //导游
        var desc: String? = null //注释
        var title: String? = null //美名
        var image: String? = null
        var guideScore: GuideScore? = null //导游分数
    }

    class GuideScore : BaseEntity() {
        var questionType: Long? = null
        var score: Int =0
        var season:Int? = null
        var isTrain: Int? = null //是否已修习
    }

    class HardInfo : BaseEntity() {
        var id: Long = 0
        var name: String? = null
        var questionHardNum: Int = 0
    }

    /**
     * Throws UninitializedPropertyAccessException if data was never assigned.
     */
    override fun extraReal(): Any = data.userInfo

    lateinit var data: Wrapper
    var userId: Long = 0
    var nickName: String? = null //昵称
    var userType: Int = 0 //用户类型
    var icon: String? = null //头像
    var realName: String? = null //真实姓名
    var status: Int? = null //用户名的禁用状态
    var orangeMoney: Int = 0 //橙币余额
    var challengerLv: Int = 1 //竞技场等级
    var challengerScore: Int = 0 //竞技场积分（经验值）
    var titleLv : String ? = null //职称
    var correctScore: Int = 0 //答对题数
    var isOverQuestion: String? = null //1已做完合格题
    var arenaNum: Int = 0 //竞技场
    var arenaTotalNum: Int = 0 //竞技场
    var challengeNum: Int = 0 //挑战
    var challengeTotalNum: Int = 0 //挑战
    var arenaAnswer: List<ArenaAnswer>? = null // 点赞的导游
    var trainAnswer: List<ArenaAnswer>? = null // 修习的导游
    var isCollerPrize: Int? = null // 1是未领取1首次1级或者2是第2次领取3级，别的情况都不显示按钮
    //-------- 附加属性 -------
    var attack: Int = 0  //攻击
    var defense: Int = 0  //防御
    var active: Int = 0  //活力
    var agile: Int = 0  //灵敏
    var hit: Int = 0  //命中
    var hardList: List<HardInfo>? = null

    /**
     * Overwrites the same key that load reads.
     */
    fun saveOrUpdate() { "question".spWrite("selfInfo_${Candy.obtainOperateUid()}", toJson()) }
    @JvmOverloads
    fun displayName(lengthLimit: Int = -1): String? {
        var displayName = nickName
        // A non-empty realName takes precedence over nickName.
        if (realName != null && realName!!.length > 0) { displayName = realName }
        if (lengthLimit > 0 && displayName != null && displayName.length > lengthLimit) {
            // The result can be longer than the limit, for example "abcdef" with a limit of 4 →
            // "abcd..". A limit of 0 or less disables truncation.
            displayName = displayName.substring(0, lengthLimit) + ".."
        }
        return displayName
    }
}
