/*
 * Supplies the fixed web addresses and share text the app hands out: rule and clause pages, share
 * logos and texts, and pages built from an id. Callers use the companion members of Linker. Its
 * getters read the private Fields holder on every access. Its functions build a new string from a
 * fixed prefix and their argument on each call. Nothing in Linker writes to Fields, so the values
 * stay as Fields sets them up.
 */
package com.android.travelorange

/**
 * 统一链接
 */
open class Linker {
    companion object {
        /**
         * Each getter is computed on every read and returns the matching Fields value, so the
         * companion keeps no separate copy that could drift.
         */
        val groupCreate: String
            get() = Fields.groupCreate
        val groupTemplate: String
            get() = Fields.groupTemplate
        val ruleUser: String
            get() = Fields.ruleUser
        val ruleOrder: String
            get() = Fields.ruleOrder
        val ruleAudit: String
            get() = Fields.ruleAudit
        val ruleCash: String
            get() = Fields.ruleCash
        val ruleReward: String
            get() = Fields.ruleReward
        val ruleBalance: String
            get() = Fields.ruleBalance
        val ruleIntegral: String
            get() = Fields.ruleIntegral

        /**
         * Builds the invite link from the current user's invitation code. When no user is set, the
         * safe call yields null, and string templates write null as the text null, so the link
         * ends in code=null rather than failing.
         */
        fun shareAppDownload(): String {
            return "http://media.example/share-app/orange-invite.html?code=${App.get().currentUser?.myInvitationCode}"
        }

        val shareAppDownloadText: String
            get() = Fields.shareAppDownloadText

        val shareAppLogo: String
            get() = Fields.shareAppLogo
        /**
         * Kotlin already gives the shareAppLogo property a JVM getter named getShareAppLogo, so
         * this function would clash with it. JvmName renames it to shareAppLogoOf on the JVM,
         * while Kotlin callers still write getShareAppLogo().
         */
        @JvmName("shareAppLogoOf") fun getShareAppLogo() = shareAppLogo
        val shareDemandLogo: String
            get() = Fields.shareDemandLogo

        val ruleRaffle: String
            get() = Fields.ruleRaffle

        /**
         * The id goes into the query unchanged, so 42 gives text.php?id=42; the video link below
         * follows the same pattern.
         */
        fun communityTextImage(contentId: Long): String {
            return "https://media.example/share-community/text.php?id=${contentId}"
        }

        fun communityVideo(contentId: Long): String {
            return "https://media.example/share-community/video.php?id=${contentId}"
        }

        /**
         * Unlike its neighbours, this takes a nullable id, and a null id is written into the query
         * as the text null.
         */
        fun communityPost(contentId: Long?): String {
            return "https://guest.example/share-post/post.php?contentId=${contentId}"
        }

        val ruleQuestionGuideLearnLv: String
            get() = Fields.ruleQuestionGuideLearnLv
        val ruleQuestionArenaLv: String
            get() = Fields.ruleQuestionArenaLv

        /**
         * The id follows the # fragment marker, so it stays in the page's fragment rather than in
         * the query sent to the server.
         */
        fun shareDemand(demandId: Long): String {
            return "https://media.example/share-demand/index.html#!/info?demandId=${demandId}"
        }

        fun shareQuestionActiveTheme(activityId: Long): String {
            return "https://media.example/share-business/index.html?activityId=${activityId}"
        }

        fun shareQuestionSelfChart(userId: Long): String {
            return "https://media.example/share-echarts/index.html?userId=${userId}"
        }

        fun shareQuestionSelfCard(userId: Long): String {
            return "https://media.example/share-mycard/index.html?userId=${userId}"
        }

        val imageTuNiuAvatar: String
            get() = Fields.imageTuNiuAvatar

        val shareWxAppletCompatUrl: String
            get() = Fields.shareWxAppletCompatUrl
    }

    /**
     * Private to Linker, so only Linker's own code, here the companion getters, can reach these
     * values. As a Kotlin object, it is set up once, on first access.
     */
    private object Fields {
        var groupCreate = "http://terms.example/OrangeClause/group.html"
        var groupTemplate = "http://terms.example/OrangeClause/model.html"
        var ruleUser = "http://terms.example/OrangeClause/user.html"
        var ruleOrder = "http://terms.example/OrangeClause/order.html"
        var ruleAudit = "http://terms.example/OrangeClause/approve.html"
        var ruleCash = "http://terms.example/OrangeClause/cash.html"
        var ruleReward = "http://terms.example/OrangeClause/reward.html"
        var ruleBalance = "http://terms.example/OrangeClause/balance.html"
        var ruleIntegral = "http://terms.example/OrangeClause/integral.html"
        var shareAppDownloadText = "抢好团，带好团，收入提升30%，旅游桔助力导游实现梦想！还没加入？你就OUT啦！"
        var shareAppLogo = "https://media.example/image/app_logo.png"
        var shareDemandLogo = "https://media.example/image/demand_logo.png"
        var ruleRaffle = "http://terms.example/OrangeClause/raffle.html"
        var ruleQuestionGuideLearnLv = "https://terms.example/OrangeClause/training-title-rule.html"
        var ruleQuestionArenaLv = "https://terms.example/OrangeClause/training-level-rule.html"
        var imageTuNiuAvatar = "https://media.example/image/tuniu_b.png"
        var shareWxAppletCompatUrl = "https://media.example/share-demand/unsupport.html"

        /**
         * Property initializers and this block run in textual order, so these assignments are the
         * values the getters finally see. They repeat the initializers above, and a value changed
         * in only one of the two places ends up as this block's value.
         */
        init {
            groupCreate = "http://terms.example/OrangeClause/group.html"
            groupTemplate = "http://terms.example/OrangeClause/model.html"
            ruleUser = "http://terms.example/OrangeClause/user.html"
            ruleOrder = "http://terms.example/OrangeClause/order.html"
            ruleAudit = "http://terms.example/OrangeClause/approve.html"
            ruleCash = "http://terms.example/OrangeClause/cash.html"
            ruleReward = "http://terms.example/OrangeClause/reward.html"
            ruleBalance = "http://terms.example/OrangeClause/balance.html"
            ruleIntegral = "http://terms.example/OrangeClause/integral.html"
            shareAppDownloadText = "抢好团，带好团，收入提升30%，旅游桔助力导游实现梦想！还没加入？你就OUT啦！"
            shareAppLogo = "https://media.example/image/app_logo.png"
            shareDemandLogo = "https://media.example/image/demand_logo.png"
            ruleRaffle = "http://terms.example/OrangeClause/raffle.html"
            ruleQuestionGuideLearnLv =
                "https://terms.example/OrangeClause/training-title-rule.html"
            ruleQuestionArenaLv =
                "https://terms.example/OrangeClause/training-level-rule.html"
            imageTuNiuAvatar = "https://media.example/image/tuniu_b.png"
            shareWxAppletCompatUrl = "https://media.example/share-demand/unsupport.html"
        }
    }
}
