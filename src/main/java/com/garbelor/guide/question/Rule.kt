/*
 * Holds the app's fixed web addresses and one share text as constants, reachable without an
 * instance through the companion object. Each private lateinit field is assigned once in the
 * companion's init block, and an upper-case read-only property hands it out. The functions instead
 * build a new address on every call by appending an id or the current user's invitation code. The
 * companion is initialized before any of its members can be read, so no getter meets an unassigned
 * lateinit field.
 */
package com.garbelor.guide.question

/**
 * Open, with no members of its own; every value sits in the companion object.
 */
open class Rule {

    companion object {

        /**
         * These backing fields are private, so callers can only read them through the getters
         * below.
         */
        private lateinit var group: String
        private lateinit var template: String
        private lateinit var user: String
        private lateinit var order: String
        private lateinit var audit: String
        private lateinit var cash: String
        private lateinit var reward: String
        private lateinit var balance: String
        private lateinit var integral: String
        private lateinit var shareContent: String
        private lateinit var appLogo: String
        private lateinit var demandLogo: String
        private lateinit var raffle: String
        private lateinit var questionGuideLearnLvRule: String
        private lateinit var questionArenaLvRule: String
        private lateinit var tnAvatar: String

        val GROUP get() = group
        val TEMPLATE get() = template
        val USER get() = user
        val ORDER get() = order
        val AUDIT get() = audit
        val CASH get() = cash
        val REWARD get() = reward
        val BALANCE get() = balance
        val INTEGRAL get() = integral
        /**
         * Reads the current user from App on each call, so the result follows whoever is signed in
         * at that moment. With no current user the ?. call yields null, and the address ends in
         * the text null.
         */
        fun appShare() = "http://share.sample-app.example/share-app/orange-invite.html?code=${App.get().getCurrentUser()?.myInvitationCode}"
        val SHARE_CONTENT get() = shareContent
        val APP_LOGO get() = appLogo
        val DEMAND_LOGO get() = demandLogo
        val RAFFLE get() = raffle
        fun subjectTextImage(contentId: Long) = "https://share.sample-app.example/share-community/text.php?id=$contentId"
        fun subjectVideo(contentId: Long) = "https://share.sample-app.example/share-community/video.php?id=$contentId"
        /**
         * Unlike its neighbours, this takes a nullable id, so a null id is appended as the text
         * null.
         */
        fun subjectPost(contentId: Long?) = "https://visitor.sample-app.example/share-post/post.php?contentId=$contentId"
        val QUESTION_GUIDE_LEARN_LV_RULE get() = questionGuideLearnLvRule
        val QUESTION_ARENA_LV_RULE get() = questionArenaLvRule
        fun demandShareUrl(demandId: Long) = "https://share.sample-app.example/share-demand/index.html#!/info?demandId=$demandId"
        fun questionActiveThemeShareUrl(activityId: Long) = "https://share.sample-app.example/share-business/index.html?activityId=$activityId"
        fun questionSelfChartUrl(userId: Long) = "https://share.sample-app.example/share-echarts/index.html?userId=$userId"
        fun questionSelfCardUrl(userId: Long) = "https://share.sample-app.example/share-mycard/index.html?userId=$userId"
        val tnAvatarUrl get() = tnAvatar

        /**
         * Runs once, when the companion is first initialized, and fills every field above. A field
         * added without an assignment here would throw on its first read.
         */
        init {
            group = "http://clause.sample-app.example/OrangeClause/group.html"
            template = "http://clause.sample-app.example/OrangeClause/model.html"
            user = "http://clause.sample-app.example/OrangeClause/user.html"
            order = "http://clause.sample-app.example/OrangeClause/order.html"
            audit = "http://clause.sample-app.example/OrangeClause/approve.html"
            cash = "http://clause.sample-app.example/OrangeClause/cash.html"
            reward = "http://clause.sample-app.example/OrangeClause/reward.html"
            balance = "http://clause.sample-app.example/OrangeClause/balance.html"
            integral = "http://clause.sample-app.example/OrangeClause/integral.html"
            shareContent = "抢好团，带好团，收入提升30%，伴个桔子助力导游实现梦想！还没加入？你就OUT啦！"
            appLogo = "https://share.sample-app.example/image/app_logo.png"
            demandLogo = "https://share.sample-app.example/image/demand_logo.png"
            raffle = "http://clause.sample-app.example/OrangeClause/raffle.html"
            questionGuideLearnLvRule = "https://clause.sample-app.example/OrangeClause/training-title-rule.html"
            questionArenaLvRule = "https://clause.sample-app.example/OrangeClause/training-level-rule.html"
            tnAvatar = "https://share.sample-app.example/image/tuniu_b.png"
        }

    }

}
