/*
 * Declares the Retrofit service for the app's backend. Each method maps one relative POST path to
 * a call whose typed response arrives as an RxJava 2 Observable. Methods that take arguments are
 * form-encoded, so each argument becomes one key=value pair in the request body under its @Field
 * name; methods with no arguments post an empty body. Paths have no leading slash and resolve
 * against the base URL of the Retrofit instance that builds this interface. That instance also
 * needs an RxJava 2 call adapter and a converter for the response classes, and each subscription
 * to a returned Observable sends a fresh request.
 */
package com.android.travelorange.api

import com.android.travelorange.api.resp.ArenaInfo
import com.android.travelorange.api.resp.ArenaRankInfo
import com.android.travelorange.api.resp.ArenaWeeklyChallengerInfo
import com.android.travelorange.api.resp.ArenaWeeklyChampionInfo
import com.android.travelorange.api.resp.BalanceLogInfo
import com.android.travelorange.api.resp.BankCardInfo
import com.android.travelorange.api.resp.BankCardInfoResp
import com.android.travelorange.api.resp.BannerInfo
import com.android.travelorange.api.resp.BonusLogInfo
import com.android.travelorange.api.resp.CertificateCarInfo
import com.android.travelorange.api.resp.CityAndScenicSpotInfo
import com.android.travelorange.api.resp.CityInfo
import com.android.travelorange.api.resp.CommentsInfo
import com.android.travelorange.api.resp.CommunityInfo
import com.android.travelorange.api.resp.ConfigInfo
import com.android.travelorange.api.resp.ContentInfo
import com.android.travelorange.api.resp.DemandConcernInfo
import com.android.travelorange.api.resp.DemandInfo
import com.android.travelorange.api.resp.DemandSearchAssistInfo
import com.android.travelorange.api.resp.DestinationInfo
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.EvaluationInfo
import com.android.travelorange.api.resp.FansInfo
import com.android.travelorange.api.resp.GroupInfo
import com.android.travelorange.api.resp.GuideArrangeInfo
import com.android.travelorange.api.resp.GuideArrangeInfo2Active
import com.android.travelorange.api.resp.GuideFilterLevelInfo
import com.android.travelorange.api.resp.GuideFilterTimeInfo
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.api.resp.GuideLearnRankInfo
import com.android.travelorange.api.resp.GuideTypeInfo
import com.android.travelorange.api.resp.HasPayPasswordInfo
import com.android.travelorange.api.resp.HomeFindInfo
import com.android.travelorange.api.resp.HomeMarqueeInfo
import com.android.travelorange.api.resp.InstructionInfo
import com.android.travelorange.api.resp.IntegralInfo
import com.android.travelorange.api.resp.LiveGroupInfo
import com.android.travelorange.api.resp.LiveScenicSpotInfo
import com.android.travelorange.api.resp.MemberTouristGrayInfo
import com.android.travelorange.api.resp.MsgAllInfo
import com.android.travelorange.api.resp.MsgBalanceInfo
import com.android.travelorange.api.resp.MsgCommunityInfo
import com.android.travelorange.api.resp.MsgConcernInfo
import com.android.travelorange.api.resp.MsgContentInfo
import com.android.travelorange.api.resp.MsgContentInfoCreateResp
import com.android.travelorange.api.resp.MsgContentMemberInfo
import com.android.travelorange.api.resp.MsgContentTxtTemplateInfo
import com.android.travelorange.api.resp.MsgDemandInfo
import com.android.travelorange.api.resp.MsgEvaInfo
import com.android.travelorange.api.resp.MsgGroupUpdateInfo
import com.android.travelorange.api.resp.MsgOrderInfo
import com.android.travelorange.api.resp.MsgSysInfo
import com.android.travelorange.api.resp.MsgTipDemandInfo
import com.android.travelorange.api.resp.MsgVoteMemberInfo
import com.android.travelorange.api.resp.OrderInfo
import com.android.travelorange.api.resp.PhoneAreaInfo
import com.android.travelorange.api.resp.PictureUploadTokenInfo
import com.android.travelorange.api.resp.PositionConstInfo
import com.android.travelorange.api.resp.PositionInfo
import com.android.travelorange.api.resp.QuestionActiveConfigInfo
import com.android.travelorange.api.resp.QuestionActiveInfo
import com.android.travelorange.api.resp.QuestionArenaCreateConfigInfo
import com.android.travelorange.api.resp.QuestionArenaCreateFrontInfo
import com.android.travelorange.api.resp.QuestionArenaResultInfo
import com.android.travelorange.api.resp.QuestionHomeInfo
import com.android.travelorange.api.resp.QuestionInfo
import com.android.travelorange.api.resp.QuestionMarqueeInfo
import com.android.travelorange.api.resp.QuestionMsgAllInfo
import com.android.travelorange.api.resp.QuestionMsgArenaInfo
import com.android.travelorange.api.resp.QuestionMsgSysInfo
import com.android.travelorange.api.resp.QuestionPrizeInfo
import com.android.travelorange.api.resp.RaffleMemberInfo
import com.android.travelorange.api.resp.RaffleResultInfo
import com.android.travelorange.api.resp.RaffleSettingsInfo
import com.android.travelorange.api.resp.RaffleStateInfo
import com.android.travelorange.api.resp.ReplyInfo
import com.android.travelorange.api.resp.ScenicSpotInfo
import com.android.travelorange.api.resp.ScenicSpotsInfoForQuery
import com.android.travelorange.api.resp.SearchKeyInfo
import com.android.travelorange.api.resp.SelfKnowledgeInfo
import com.android.travelorange.api.resp.StayInfo
import com.android.travelorange.api.resp.TaInfo
import com.android.travelorange.api.resp.TemplateGroupInfo
import com.android.travelorange.api.resp.TemplateTagInfo
import com.android.travelorange.api.resp.TemplateTripInfo
import com.android.travelorange.api.resp.ThemeInfo
import com.android.travelorange.api.resp.TripInfo
import com.android.travelorange.api.resp.UserInfo
import com.android.travelorange.api.resp.VersionInfo
import com.android.travelorange.api.resp.VoteInfo
import com.android.travelorange.api.resp.WxScenicSpotInfo
import com.android.travelorange.api.resp.WxScenicSpotStatInfo

import io.reactivex.Observable

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ApiService {
    // 登录 密码 验证码
    @FormUrlEncoded
    @POST("account/login")
    fun login(@Field("platformId") platformId: String, @Field("loginType") type: String, @Field("password") password: String?, @Field("smsCode") code: String?, @Field("platform") platform: Int, @Field("userType") userType: Int): Observable<GuideInfo>

    /**
     * Takes no password or code, only openId, userName and userType, yet yields the same GuideInfo
     * type as login, register and accountBindingTel.
     */
    @FormUrlEncoded
    @POST("account/wxLogin")
    fun loginWx(@Field("openId") openId: String, @Field("userName") userName: String, @Field("userType") userType: Int): Observable<GuideInfo>

    /**
     * fillInvitationCode is the only nullable field, so a null leaves it out of the body.
     * password, smsCode and areaCode are always sent, even when empty.
     */
    @FormUrlEncoded
    @POST("account/register")
    fun register(@Field("platformId") platformId: String, @Field("password") password: String, @Field("smsCode") code: String, @Field("fillInvitationCode") fillInvitationCode: String?, @Field("client") client: Int, @Field("userType") userType: Int, @Field("areaCode") areaCode: String): Observable<GuideInfo>

    /**
     * Carries the same openId, userName and userType trio as loginWx, plus telephone, areaCode and
     * smsCode. The Kotlin parameter tel is sent under the key telephone, and name under userName.
     */
    @FormUrlEncoded
    @POST("account/userBindingTelephone")
    fun accountBindingTel(@Field("openId") openId: String, @Field("telephone") tel: String, @Field("areaCode") areaCode: String, @Field("smsCode") code: String, @Field("userType") userType: Int, @Field("userName") name: String): Observable<GuideInfo>

    /**
     * Five fields are posted, including the one-letter key s, which is passed through unchanged;
     * the reply body is read into EmptyEntity.
     */
    @FormUrlEncoded
    @POST("smsCode/getMobileCode")
    fun queryVerificationCode(@Field("s") s: String, @Field("areaCode") areaCode: String, @Field("mobile") mobile: String, @Field("type") type: Int, @Field("userType") userType: Int): Observable<EmptyEntity>

    /**
     * Identifies the account by platformId and userType and posts the new password together with
     * smsCode in one form body.
     */
    @FormUrlEncoded
    @POST("account/changePassword")
    fun resetPassword(@Field("platformId") platformId: String, @Field("userType") userType: Int, @Field("password") password: String, @Field("smsCode") code: String): Observable<EmptyEntity>

    /**
     * Posts the code under the key code, whereas login, register, resetPassword and
     * accountBindingTel send theirs under smsCode.
     */
    @FormUrlEncoded
    @POST("smsCode/validateCode")
    fun assertVerifyCodeRight(@Field("mobile") mobile: String, @Field("code") code: String, @Field("type") type: Int): Observable<EmptyEntity>

    // 登录日志
    @FormUrlEncoded
    @POST("account/setLoginLog")
    fun guideLoginLog(@Field("userId") userId: Long, @Field("userType") userType: Int = 2, @Field("clientType") clientType: Int = 1): Observable<EmptyEntity>

    @POST("client/logout")
    fun logout(): Observable<EmptyEntity>

    /**
     * Like logout, it sends an empty POST body, so no account identifier is part of this call's
     * arguments.
     */
    @POST("account/unRegisterUser")
    fun accountUnregister(): Observable<EmptyEntity>

    // 用户设置
    @FormUrlEncoded
    @POST("client/setUserSetup")
    fun changeUserSettingsConfig(@Field("setupType") settingsType: Int, @Field("content") content: String): Observable<EmptyEntity>

    /**
     * Empty-body request whose DemandSearchAssistInfo result is parsed by the converter configured
     * on the Retrofit instance.
     */
    @POST("client/getBeInterestedList")
    fun demandSearchAssist(): Observable<DemandSearchAssistInfo>

    // 个人中心 个人信息编辑
    @FormUrlEncoded
    @POST("guide/modGuideObj")
    fun editPersonInfo(@Field("modData") modData: String): Observable<EmptyEntity>

    /**
     * startIndex and num are sent exactly as given; queryBonusLog below posts the identical pair
     * and differs only in path and result type.
     */
    @FormUrlEncoded
    @POST("client/getUserBalanceLog")
    fun queryBalanceLog(@Field("startIndex") startIndex: Int, @Field("num") num: Int): Observable<BalanceLogInfo>

    /**
     * Same paging pair as queryBalanceLog; the two return BalanceLogInfo and BonusLogInfo
     * respectively.
     */
    @FormUrlEncoded
    @POST("client/getUserBonusLog")
    fun queryBonusLog(@Field("startIndex") startIndex: Int, @Field("num") num: Int): Observable<BonusLogInfo>

    /**
     * content is free text, so spaces, & and = are escaped by form encoding and decode back to the
     * original text on the server side.
     */
    @FormUrlEncoded
    @POST("client/userFeedback")
    fun feedback(@Field("content") content: String): Observable<EmptyEntity>

    /**
     * groupId is a String here and in the other group calls, while most other ids in this
     * interface are Long; the reply is read as RaffleStateInfo.
     */
    @FormUrlEncoded
    @POST("guide/getGroupGuide")
    fun isRaffleEnable(@Field("groupId") groupId: String): Observable<RaffleStateInfo>

    /**
     * Returns EvaluationInfo, the result type shared with clientUserEvaluationList,
     * queryTaEvaluationInfo and the evaluation lists further down.
     */
    @FormUrlEncoded
    @POST("evaluation/getEvaluationInfo")
    fun queryEvaluationInfo(@Field("id") id: Long): Observable<EvaluationInfo>

    /**
     * userId and userType are posted together with the paging pair, and the result reuses
     * EvaluationInfo.
     */
    @FormUrlEncoded
    @POST("client/getUserEvaList")
    fun clientUserEvaluationList(@Field("startIndex") startIndex: Int, @Field("num") num: Int, @Field("userId") userId: Long, @Field("userType") userType: Int): Observable<EvaluationInfo>

    /**
     * Parameter-less like queryGuideFilterTimeList below; neither sends any fields.
     */
    @POST("client/getGrade")
    fun queryGuideFilterLevelList(): Observable<GuideFilterLevelInfo>

    /**
     * Returns GuideFilterTimeInfo from an empty request body.
     */
    @POST("client/getTourTime")
    fun queryGuideFilterTimeList(): Observable<GuideFilterTimeInfo>

    /**
     * Shares GuideLearnRankInfo as its result type with queryGuideLearnPercentList; only the path
     * differs between the two.
     */
    @FormUrlEncoded
    @POST("question/getQuestionTrainRanking")
    fun queryGuideLearnRankList(@Field("startIndex") startIndex: Int, @Field("num") num: Int): Observable<GuideLearnRankInfo>

    /**
     * Has an identical signature to queryGuideLearnRankList apart from the path, so mixing the two
     * up still compiles.
     */
    @FormUrlEncoded
    @POST("question/getQuestionTrainSpeed")
    fun queryGuideLearnPercentList(@Field("startIndex") startIndex: Int, @Field("num") num: Int): Observable<GuideLearnRankInfo>

    /**
     * The single type field is posted as a decimal string; for example, 3 becomes type=3.
     */
    @FormUrlEncoded
    @POST("client/getConfigData")
    fun queryConfigData(@Field("type") type: Int): Observable<ConfigInfo>


    /**
     * Empty-body call returning BankCardInfo, while bindBankCard below returns the separate
     * BankCardInfoResp type.
     */
    @POST("guide/getBankInfo")
    fun queryBankCardInfo(): Observable<BankCardInfo>

    /**
     * amount is a Float written in its toString form, so 12.5f is sent as amount=12.5. payPassword
     * and cashType follow in the same body.
     */
    @FormUrlEncoded
    @POST("guide/createCashOrder")
    fun withdraw(@Field("amount") amount: Float, @Field("payPassword") payPassword: String, @Field("cashType") cashType: Int): Observable<EmptyEntity>

    @FormUrlEncoded
    @POST("guide/userBindingBank")
    fun bindBankCard(@Field("card_no") cardNo: String, @Field("mobile") mobile: String, @Field("realName") realName: String, @Field("idcard_number") idcardNo: String): Observable<BankCardInfoResp>

    /**
     * Sends only card_no, the same key bindBankCard uses for the card number.
     */
    @FormUrlEncoded
    @POST("guide/unBundlingBank")
    fun unbindBankCard(@Field("card_no") cardNo: String): Observable<EmptyEntity>

    /**
     * Returns IntegralInfo; no fields are posted.
     */
    @POST("guide/getGuideIntegral")
    fun queryIntegralInfo(): Observable<IntegralInfo>

    /**
     * order_no is a String key shared with refundOrder, queryOrderInfo and dealOrder; the reason
     * text goes under cancelReason.
     */
    @FormUrlEncoded
    @POST("guide/guideCancelOrder")
    fun cancelOrder(@Field("order_no") orderNo: String, @Field("cancelReason") reason: String): Observable<EmptyEntity>

    /**
     * Same shape as cancelOrder, but the text field is named refundReason.
     */
    @FormUrlEncoded
    @POST("guide/guideApplyRefund")
    fun refundOrder(@Field("order_no") orderNo: String, @Field("refundReason") reason: String): Observable<EmptyEntity>

    /**
     * status is posted alongside the paging pair; queryOrderInfo below returns the same OrderInfo
     * type for a single order_no.
     */
    @FormUrlEncoded
    @POST("order/getOrderList")
    fun queryOrderList(@Field("startIndex") startIndex: Int, @Field("num") num: Int, @Field("status") status: Int): Observable<OrderInfo>

    /**
     * Looks the order up by its String number rather than by a numeric id.
     */
    @FormUrlEncoded
    @POST("order/getOrderInfo")
    fun queryOrderInfo(@Field("order_no") orderNo: String): Observable<OrderInfo>

    /**
     * dealType is sent under the key type, and reason under refuseReason. reason is non-null, so
     * callers must pass a string even when no refusal text applies.
     */
    @FormUrlEncoded
    @POST("guide/guideAgreeOrRefuseOrder")
    fun dealOrder(@Field("order_no") orderNo: String, @Field("type") dealType: Int, @Field("refuseReason") reason: String): Observable<EmptyEntity>

    // 消息数量汇总接口
    @POST("message/getMessageList")
    fun queryMessageAllInfo(): Observable<MsgAllInfo>

    // 余额变动消息列表接口
    @FormUrlEncoded
    @POST("message/getBalanceMessageList")
    fun queryMsgBalanceList(@Field("startIndex") startIndex: Int, @Field("num") num: Int): Observable<MsgBalanceInfo>

    // 系统消息列表接口
    @FormUrlEncoded
    @POST("message/getSystemMessageList")
    fun queryMsgSystemList(@Field("startIndex") startIndex: Int, @Field("num") num: Int): Observable<MsgSysInfo>

    // 关注消息列表接口
    @FormUrlEncoded
    @POST("message/getFocusMessageList")
    fun queryMsgConcernList(@Field("startIndex") startIndex: Int, @Field("num") num: Int): Observable<MsgConcernInfo>

    // 订单消息列表接口
    @FormUrlEncoded
    @POST("message/getOrderMessageList")
    fun queryMsgOrderList(@Field("startIndex") startIndex: Int, @Field("num") num: Int): Observable<MsgOrderInfo>

    // 评价消息列表接口
    @FormUrlEncoded
    @POST("message/getEvaluationMessageList")
    fun queryMsgEvaluationList(@Field("startIndex") startIndex: Int, @Field("num") num: Int): Observable<MsgEvaInfo>

    // 社区消息列表接口
    @FormUrlEncoded
    @POST("message/getCommunityMessageList")
    fun queryMsgCommunityList(@Field("startIndex") startIndex: Int, @Field("num") num: Int): Observable<MsgCommunityInfo>

    // 需求消息列表接口
    @FormUrlEncoded
    @POST("message/getDemandMessageList")
    fun queryMsgDemandList(@Field("startIndex") startIndex: Int, @Field("num") num: Int): Observable<MsgDemandInfo>

    // 团更新消息列表接口
    @FormUrlEncoded
    @POST("message/getGroupUpdateMessageList")
    fun queryGroupUpdateMessageList(@Field("startIndex") startIndex: Int, @Field("num") num: Int): Observable<MsgGroupUpdateInfo>

    // 擂台消息列表接口
    @FormUrlEncoded
    @POST("message/getArenaMessageList")
    fun queryQuestionMsgArenaList(@Field("startIndex") startIndex: Int, @Field("num") num: Int): Observable<QuestionMsgArenaInfo>

    // 擂台系统消息列表接口
    @FormUrlEncoded
    @POST("message/getArenaSystemMessageList")
    fun queryQuestionMsgSysList(@Field("startIndex") startIndex: Int, @Field("num") num: Int): Observable<QuestionMsgSysInfo>

    /**
     * userId is a Long posted in decimal form, and the converter parses the reply into
     * SelfKnowledgeInfo.
     */
    @FormUrlEncoded
    @POST("client/getGuideRecordInfo")
    fun querySelfKnowledgeInfo(@Field("userId") userId: Long): Observable<SelfKnowledgeInfo>

    // 提醒 tab列表接口
    @FormUrlEncoded
    @POST("message/getSignUpDemandMessageList")
    fun tipMessageList(@Field("startIndex") startIndex: Int, @Field("num") num: Int, @Field("type") type: Int): Observable<MsgTipDemandInfo>

    // 提醒 tab列表接口
    @FormUrlEncoded
    @POST("message/getArrangeMessageList")
    fun tipMessageList2(@Field("startIndex") startIndex: Int = 0, @Field("num") num: Int = 120, @Field("type") type: String = ""): Observable<MsgTipDemandInfo>


    /**
     * Single-guide lookup returning GuideInfo, the same type the guide list calls return.
     */
    @FormUrlEncoded
    @POST("client/getGuideInfo")
    fun queryGuideInfo(@Field("userId") userId: Long): Observable<GuideInfo>

    /**
     * Every filter after num is nullable, and Retrofit drops null fields, so only the filters that
     * are set get sent. For example, passing gender = 1 with nulls elsewhere posts only
     * startIndex, num and gender. freeStartTime and freeEndTime are Long values sent as decimals.
     */
    @FormUrlEncoded
    @POST("client/getGuideList")
    fun queryGuideListByFilter(@Field("startIndex") startIndex: Int, @Field("num") num: Int, @Field("isRecommend") recommend: Int?, @Field("gender") gender: Int?, @Field("grade") grade: Int?, @Field("tourTime") tourTime: Int?, @Field("hasLegally") hasLegally: Int?, @Field("language") language: String?, @Field("region") region: String?, @Field("freeStartTime") freeStartTime: Long?, @Field("freeEndTime") freeEndTime: Long?, @Field("isCarStatus") isCarStatus: Int?, @Field("sortType") sortType: Int?): Observable<GuideInfo>

    /**
     * Posts to the same path as queryGuideListByFilter, but replaces the filter fields with a
     * non-null keyword.
     */
    @FormUrlEncoded
    @POST("client/getGuideList")
    fun queryGuideListBySearch(@Field("startIndex") startIndex: Int, @Field("num") num: Int, @Field("keyword") keyword: String): Observable<GuideInfo>

    /**
     * typeId is nullable; a null leaves the field out and posts only the paging pair.
     */
    @FormUrlEncoded
    @POST("client/getGuideListWithType")
    fun queryGuideListByType(@Field("startIndex") startIndex: Int, @Field("num") num: Int, @Field("typeId") typeId: Long?): Observable<GuideInfo>

    /**
     * countryId defaults to 7 and num to Int.MAX_VALUE. A Kotlin call that passes only a keyword
     * therefore posts countryId=7, startIndex=0 and num=2147483647.
     */
    @FormUrlEncoded
    @POST("client/getWxProvinceList")
    fun locationProvinceList(@Field("keyword") keyword: String, @Field("countryId") countryId: Int = 7, @Field("startIndex") startIndex: Int = 0, @Field("num") num: Int = Int.MAX_VALUE): Observable<CityInfo>

    /**
     * isHot defaults to an empty string, which is still posted as the key isHot with no value,
     * unlike a null, which drops the key. num again defaults to 2147483647.
     */
    @FormUrlEncoded
    @POST("client/getWxCityList")
    fun locationCityList(@Field("keyword") keyword: String, @Field("provinceId") provinceId: Long, @Field("isHot") isHot: String = "", @Field("startIndex") startIndex: Int = 0, @Field("num") num: Int = Int.MAX_VALUE): Observable<CityInfo>

    /**
     * Unlike locationCityList, startIndex and num have no defaults here. Because isHot has a
     * default and comes before them, Kotlin callers must either name startIndex and num or pass
     * isHot positionally.
     */
    @FormUrlEncoded
    @POST("client/getWxSightList")
    fun locationScenicSpotList(@Field("keyword") keyword: String, @Field("cityId") cityId: Long, @Field("isHot") isHot: String = "", @Field("startIndex") startIndex: Int, @Field("num") num: Int): Observable<WxScenicSpotInfo>

    /**
     * Returns WxScenicSpotStatInfo, whereas the neighbouring scenic spot lists return
     * WxScenicSpotInfo.
     */
    @POST("guide/getGuideSightList")
    fun locationSelfScenicSpot(): Observable<WxScenicSpotStatInfo>

    /**
     * Filters by cityId only; no paging fields are sent.
     */
    @FormUrlEncoded
    @POST("guide/getSelectSightList")
    fun locationMyScenicSpotList(@Field("cityId") cityId: Long): Observable<WxScenicSpotInfo>

    /**
     * The add, delete and update calls below all post the same sightId and lv pair and differ only
     * in path.
     */
    @FormUrlEncoded
    @POST("guide/addGuideSight")
    fun locationScenicSpotLvAdd(@Field("sightId") sightId: Long, @Field("lv") lv: Int): Observable<EmptyEntity>

    /**
     * Has the same body as locationScenicSpotLvAdd; lv is sent on removal too, because the
     * signature requires it.
     */
    @FormUrlEncoded
    @POST("guide/delGuideSight")
    fun locationScenicSpotLvDel(@Field("sightId") sightId: Long, @Field("lv") lv: Int): Observable<EmptyEntity>

    /**
     * The third call in the sightId and lv trio, again reading its reply into EmptyEntity.
     */
    @FormUrlEncoded
    @POST("guide/modGuideSight")
    fun locationScenicSpotLvUpdate(@Field("sightId") sightId: Long, @Field("lv") lv: Int): Observable<EmptyEntity>

    /**
     * The key OPType is case-sensitive on the wire; the Kotlin parameter type is the value posted
     * under it.
     */
    @FormUrlEncoded
    @POST("client/focusOP")
    fun concernGuide(@Field("guideId") guideId: Long, @Field("OPType") type: Int): Observable<EmptyEntity>

    /**
     * Returns GuideInfo like the other guide lists, so this list reuses that parser.
     */
    @FormUrlEncoded
    @POST("client/getFocusList")
    fun queryConcernList(@Field("startIndex") startIndex: Int, @Field("num") num: Int): Observable<GuideInfo>

    /**
     * Returns FansInfo for the requested startIndex and num.
     */
    @FormUrlEncoded
    @POST("guide/getFocusMyList")
    fun queryFansList(@Field("startIndex") startIndex: Int, @Field("num") num: Int): Observable<FansInfo>


    // 自添加日期详情接口
    @FormUrlEncoded
    @POST("client/getGuideArrangeTimeInfo")
    fun guideArrangeInfo(@Field("id") id: Long): Observable<GuideArrangeInfo>

    // 自添加日期列表接口
    @FormUrlEncoded
    @POST("client/getGuideArrangeTime")
    fun guideArrangeList(@Field("startIndex") startIndex: Int, @Field("num") num: Int, @Field("userId") userId: Long): Observable<GuideArrangeInfo>

    // 删除自添加日期接口
    @FormUrlEncoded
    @POST("client/delGuideArrangeTime")
    fun guideArrangeDel(@Field("id") id: Long): Observable<EmptyEntity>

    // 日历显示接口
    @FormUrlEncoded
    @POST("client/getGuideArrangeTimeCalender")
    fun guideArrangeCalendar(@Field("startIndex") startIndex: Int, @Field("num") num: Int, @Field("userId") userId: Long, @Field("startTime") startTime: Long, @Field("endTime") endTime: Long): Observable<GuideArrangeInfo2Active>

    // 动态显示接口
    @FormUrlEncoded
    @POST("client/getGuideArrangeTimeDynamic")
    fun guideArrangeActive(@Field("startIndex") startIndex: Int, @Field("num") num: Int, @Field("userId") userId: Long): Observable<GuideArrangeInfo2Active>

    // 分享奖励接口
    @FormUrlEncoded
    @POST("client/wxShareBegGroup")
    fun guideArrangeShareReward(@Field("id") id: Long): Observable<EmptyEntity>

    // 设置自添加忙碌日期接口
    @FormUrlEncoded
    @POST("guide/setGuideArrangeBusynessTime")
    fun guideArrangeSetBusy(@Field("startTime") startTime: Long, @Field("endTime") endTime: Long, @Field("remarks") remarks: String): Observable<EmptyEntity>

    // 设置自添加空闲日期接口
    @FormUrlEncoded
    @POST("guide/setGuideArrangeFreeTime")
    fun guideArrangeSetFree(@Field("startTime") startTime: Long, @Field("endTime") endTime: Long, @Field("isTelephone") isTelephone: Int, @Field("remarks") remarks: String): Observable<EmptyEntity>


    // 关注用户接口
    @FormUrlEncoded
    @POST("client/focusOPUser")
    fun focus(@Field("OPType") type: Int, @Field("coverFocusId") coverFocusId: Long, @Field("coverFocusType") coverFocusType: Int): Observable<EmptyEntity>

    // 导游认证接口
    @FormUrlEncoded
    @POST("guide/guideCertificate")
    fun certificate(@Field("realName") name: String, @Field("identityNum") num: String, @Field("tourStartTime") time: Long, @Field("legallyNumber") legallyNumber: String, @Field("legallyLanguages") legallyLanguages: String, @Field("legallyPhotos") legallyPhotos: String, @Field("legallyTime") legallyTime: Long, @Field("other") other: String, @Field("birthday") birthday: Long): Observable<EmptyEntity>

    // 车辆信息认证接口
    @FormUrlEncoded
    @POST("guide/carCertificate1")
    fun certificateCar(@Field("status") status: Int, @Field("modData") modData: String): Observable<EmptyEntity>

    /**
     * Parameter-less; returns CertificateCarInfo, whereas certificateCar itself returns
     * EmptyEntity.
     */
    @POST("client/getCarType")
    fun queryCertificateCarType(): Observable<CertificateCarInfo>


    // 需求列表
    @FormUrlEncoded
    @POST("demand/getDemandList")
    fun queryDemandList(@Field("startIndex") startIndex: Int, @Field("num") num: Int, @Field("isRecommend") recommend: Int?, @Field("groupNature") groupNature: Int?, @Field("guideGender") guideGender: Int?, @Field("orderFood") orderFood: Int?, @Field("guideLv") guideLv: Int?, @Field("orderByType") orderByType: Int?): Observable<DemandInfo>

    // 举报需求接口
    @FormUrlEncoded
    @POST("guide/guideReportDemand")
    fun demandReport(@Field("demandId") demandId: Long, @Field("content") content: String): Observable<EmptyEntity>

    /**
     * Takes the same demandId and content pair as demandReport, so the two differ only in path.
     */
    @FormUrlEncoded
    @POST("guide/setNotInterestedDemand")
    fun demandNotCare(@Field("demandId") demandId: Long, @Field("content") content: String): Observable<EmptyEntity>

    /**
     * type is an Int flag posted as given next to demandId.
     */
    @FormUrlEncoded
    @POST("guide/guideCollectionDemand")
    fun concernDemand(@Field("demandId") demandId: Long, @Field("type") type: Int): Observable<EmptyEntity>

    /**
     * Returns DemandInfo, the result type shared with queryDemandList and the Wx demand calls
     * below.
     */
    @FormUrlEncoded
    @POST("demand/getDemandInfo")
    fun queryDemandInfo(@Field("demandId") demandId: Long): Observable<DemandInfo>

    /**
     * Both groupId and platformId are Strings; the group is identified the same way as in the
     * member and invite calls below.
     */
    @FormUrlEncoded
    @POST("guide/transferGroup")
    fun groupAssign(@Field("groupId") groupId: String, @Field("platformId") platformId: String): Observable<EmptyEntity>

    /**
     * visitorIds is a single String sent under the key visitor; how several ids are joined into it
     * is up to the caller.
     */
    @FormUrlEncoded
    @POST("guide/guideDelGroupVisitor")
    fun deleteGroupMemberTourist(@Field("groupId") groupId: String, @Field("visitor") visitorIds: String): Observable<EmptyEntity>

    /**
     * Mirrors deleteGroupMemberTourist, with the key guide instead of visitor.
     */
    @FormUrlEncoded
    @POST("guide/guideDelGroupGuide")
    fun deleteGroupMemberGuide(@Field("groupId") groupId: String, @Field("guide") guideIds: String): Observable<EmptyEntity>

    /**
     * inviteGuide and inviteTourist both post their id string under the same key invites; only the
     * path differs between them.
     */
    @FormUrlEncoded
    @POST("guide/inviteGuide")
    fun inviteGuide(@Field("groupId") groupId: String, @Field("invites") guideIds: String): Observable<EmptyEntity>

    /**
     * Same body as inviteGuide, with the Kotlin name visitorIds feeding the invites key.
     */
    @FormUrlEncoded
    @POST("guide/inviteVisitor")
    fun inviteTourist(@Field("groupId") groupId: String, @Field("invites") visitorIds: String): Observable<EmptyEntity>

    /**
     * content is sent under postDescStr rather than content, and title is required as a non-null
     * String.
     */
    @FormUrlEncoded
    @POST("guide/publishPost")
    fun guidePublishPost(@Field("communityId") communityId: Long, @Field("title") title: String, @Field("postDescStr") content: String): Observable<EmptyEntity>

    /**
     * Returns DemandConcernInfo rather than the DemandInfo used by the demand lists.
     */
    @FormUrlEncoded
    @POST("guide/guideCollectionList")
    fun queryDemandConcernList(@Field("startIndex") startIndex: Int, @Field("num") num: Int): Observable<DemandConcernInfo>

    /**
     * agreeStatus is posted under the key type, alongside applyId.
     */
    @FormUrlEncoded
    @POST("guide/guideAgreeOrRefuseApply")
    fun dealGroupApply(@Field("applyId") applyId: Long, @Field("type") agreeStatus: Int): Observable<EmptyEntity>

    /**
     * Same shape as dealGroupApply, but keyed by transferId.
     */
    @FormUrlEncoded
    @POST("guide/guideAgreeOrRefuseTransfer")
    fun dealGroupTransfer(@Field("transferId") transferId: Long, @Field("type") agreeStatus: Int): Observable<EmptyEntity>

    // 首页发现列表
    @POST("client/getHomeFindList")
    fun queryHomeFindList(): Observable<HomeFindInfo>

    /**
     * Paged list returning CommunityInfo, like the other community queries that follow.
     */
    @FormUrlEncoded
    @POST("client/getCommunityFocusList")
    fun queryHomeFindFocusList(@Field("startIndex") startIndex: Int, @Field("num") num: Int): Observable<CommunityInfo>

    /**
     * Both paging fields have defaults, so a bare call posts startIndex=0 and num=2147483647.
     */
    @FormUrlEncoded
    @POST("client/getTypeCommunityList")
    fun queryHomeSecondFindList(@Field("startIndex") startIndex: Int = 0, @Field("num") num: Int = Int.MAX_VALUE): Observable<CommunityInfo>

    /**
     * typeId has no default here; queryCommunityForArticleCreate posts to the same path with
     * typeId defaulting to 2.
     */
    @FormUrlEncoded
    @POST("client/getCommunityList")
    fun queryCommunityList(@Field("startIndex") startIndex: Int, @Field("num") num: Int, @Field("typeId") typeId: Int): Observable<CommunityInfo>

    /**
     * A preset of queryCommunityList: called with no arguments, it posts startIndex=0,
     * num=2147483647 and typeId=2 to client/getCommunityList.
     */
    @FormUrlEncoded
    @POST("client/getCommunityList")
    fun queryCommunityForArticleCreate(@Field("startIndex") startIndex: Int = 0, @Field("num") num: Int = Int.MAX_VALUE, @Field("typeId") typeId: Int = 2): Observable<CommunityInfo>

    /**
     * Single-community lookup keyed by a Long communityId.
     */
    @FormUrlEncoded
    @POST("client/getCommunityInfo")
    fun queryCommunityInfo(@Field("communityId") communityId: Long): Observable<CommunityInfo>


    // 消息跑马灯接口
    @FormUrlEncoded
    @POST("client/getGuideAppMessageList")
    fun homeMarqueeList(@Field("startIndex") startIndex: Int = 0, @Field("num") num: Int = 120): Observable<HomeMarqueeInfo>


    /**
     * All eleven optional filters are nullable Strings, and Retrofit drops null fields, so only
     * the filters given reach the server. The key keyWord is camel-cased, unlike keyword
     * elsewhere, and appStatus is filled from the parameter st.
     */
    @FormUrlEncoded
    @POST("demand/getWXDemandList")
    fun demandGetWxDemandList(@Field("startIndex") startIndex: Int, @Field("num") num: Int, @Field("keyWord") keyword: String?, @Field("type") type: String?, @Field("appStatus") st: String?, @Field("departure") departure: String?, @Field("endLocation") endLocation: String?, @Field("groupNature") groupNature: String?, @Field("groupType") groupType: String?, @Field("guideCost") guideCost: String?, @Field("guideLanguage") guideLanguage: String?, @Field("guideAge") guideAge: String?, @Field("orderByType") ordByType: String?): Observable<DemandInfo>

    /**
     * Only the paging pair is posted; the result uses the DemandInfo parser shared with the other
     * demand lists.
     */
    @FormUrlEncoded
    @POST("guide/getBrowseDemandList")
    fun demandGetWxDemandListByHistory(@Field("startIndex") startIndex: Int, @Field("num") num: Int): Observable<DemandInfo>

    /**
     * Returns DemandInfo like queryDemandInfo, but from a different path, so the two calls cannot
     * stand in for each other.
     */
    @FormUrlEncoded
    @POST("demand/getWXDemandInfo")
    fun demandGetWxDemandInfo(@Field("demandId") demandId: Long): Observable<DemandInfo>

    /**
     * demandId comes first here, before the paging pair.
     */
    @FormUrlEncoded
    @POST("demand/getSimilarityWXDemandList")
    fun demandGetWxDemandInfoSimilar(@Field("demandId") demandId: Long, @Field("startIndex") startIndex: Int, @Field("num") num: Int): Observable<DemandInfo>

    /**
     * place is a non-null String; taListByPlace below posts the same key to its own path.
     */
    @FormUrlEncoded
    @POST("demand/getDemandListByPlace")
    fun demandGetWxDemandListByPlace(@Field("startIndex") startIndex: Int, @Field("num") num: Int, @Field("place") place: String): Observable<DemandInfo>


    /**
     * flag is sent under the key type; applyWxDemand below posts the same two fields to a
     * different path.
     */
    @FormUrlEncoded
    @POST("guide/guideSignUpDemand")
    fun applyDemand(@Field("demandId") demandId: Long, @Field("type") flag: Int): Observable<EmptyEntity>

    /**
     * Same body as applyDemand, with flag again mapped to type.
     */
    @FormUrlEncoded
    @POST("guide/guideWXSignUpDemand")
    fun applyWxDemand(@Field("demandId") demandId: Long, @Field("type") flag: Int): Observable<EmptyEntity>

    // 分享需求奖励接口
    @FormUrlEncoded
    @POST("client/wxShareDemand")
    fun wxDemandShareReward(@Field("demandId") demandId: Long): Observable<EmptyEntity>

    /**
     * status and appStatus default to empty strings, which are still posted as keys with no value
     * rather than being dropped.
     */
    @FormUrlEncoded
    @POST("demand/getTADemandList")
    fun taWxDemandList(@Field("startIndex") startIndex: Int, @Field("num") num: Int, @Field("userId") userId: Long, @Field("status") status: String = "", @Field("appStatus") appStatus: String = ""): Observable<DemandInfo>

    /**
     * Returns TaInfo, the same type taInfo returns for a single userId.
     */
    @FormUrlEncoded
    @POST("client/getTAListByPlace")
    fun taListByPlace(@Field("startIndex") startIndex: Int, @Field("num") num: Int, @Field("place") place: String): Observable<TaInfo>

    /**
     * userId is posted as a decimal Long, and the reply is parsed as UserInfo.
     */
    @FormUrlEncoded
    @POST("client/getUserInfo")
    fun queryUserInfo(@Field("userId") userId: Long): Observable<UserInfo>

    // 群聊相关接口
    @FormUrlEncoded
    @POST("client/getUserChatGroupList")
    fun queryUserChatGroupList(@Field("groupIds") groupIds: String): Observable<GroupInfo>

    /**
     * month is a Long posted in its decimal form; the server decides how to read it.
     */
    @FormUrlEncoded
    @POST("group/getThisMonthGroupTime")
    fun queryGroupInfoByMonth(@Field("month") month: Long): Observable<GroupInfo>

    /**
     * seasonType is posted under the key type, alongside guideId and the paging fields.
     */
    @FormUrlEncoded
    @POST("client/getGroupListWithGuideId")
    fun queryGroupList(@Field("startIndex") startIndex: Int, @Field("num") num: Int, @Field("guideId") guideId: Long, @Field("type") seasonType: Int): Observable<GroupInfo>

    /**
     * Returns GroupInfo even though it posts only guideId, the same type the group lookups use.
     */
    @FormUrlEncoded
    @POST("client/getGuideFreeTime")
    fun queryFreeTime(@Field("guideId") guideId: Long): Observable<GroupInfo>

    /**
     * groupId is a String here, matching the other group calls.
     */
    @FormUrlEncoded
    @POST("group/getGroupInfo")
    fun queryGroupInfo(@Field("groupId") groupId: String): Observable<GroupInfo>

    /**
     * queryTripImage further down posts to this same path with the same fields and result type.
     */
    @FormUrlEncoded
    @POST("travel/getTravelListWithGroupId")
    fun queryTrip(@Field("groupId") groupId: String, @Field("travelType") type: Int): Observable<ScenicSpotsInfoForQuery>

    /**
     * Posts commentId and sortType with paging and returns ReplyInfo, as querySubjectReplyInfo and
     * createSubComments do.
     */
    @FormUrlEncoded
    @POST("reply/getReplyList")
    fun querySubCommentsList(@Field("startIndex") startIndex: Int, @Field("num") num: Int, @Field("commentId") commentId: Long, @Field("sortType") sortType: Int): Observable<ReplyInfo>

    /**
     * The Kotlin name commentsId is sent under the key id.
     */
    @FormUrlEncoded
    @POST("comment/getCommentInfo")
    fun querySubjectCommentsInfo(@Field("id") commentsId: Long): Observable<CommentsInfo>

    /**
     * replyId likewise goes under the key id.
     */
    @FormUrlEncoded
    @POST("reply/getReplyInfo")
    fun querySubjectReplyInfo(@Field("id") replyId: Long): Observable<ReplyInfo>

    /**
     * startIndex and num are nullable here, so passing null omits them and posts only themeId.
     */
    @FormUrlEncoded
    @POST("client/getContentList")
    fun querySubjectContentList(@Field("startIndex") startIndex: Int?, @Field("num") num: Int?, @Field("themeId") themeId: Long): Observable<ContentInfo>

    /**
     * Single content lookup by a Long contentId.
     */
    @FormUrlEncoded
    @POST("client/getContentInfo")
    fun querySubjectContentInfo(@Field("contentId") contentId: Long): Observable<ContentInfo>

    /**
     * Paged theme list scoped by communityId.
     */
    @FormUrlEncoded
    @POST("client/getThemeList")
    fun queryThemeList(@Field("startIndex") startIndex: Int, @Field("num") num: Int, @Field("communityId") communityId: Long): Observable<ThemeInfo>

    /**
     * Theme detail keyed by a Long themeId, returning the same ThemeInfo as the list.
     */
    @FormUrlEncoded
    @POST("client/getThemeInfo")
    fun queryThemeInfo(@Field("themeId") themeId: Long): Observable<ThemeInfo>

    /**
     * keyword is required and non-null; type and orderByType are always posted as decimals.
     */
    @FormUrlEncoded
    @POST("client/getContentORThemeList")
    fun communityHomeList(@Field("startIndex") startIndex: Int, @Field("num") num: Int, @Field("keyword") keyword: String, @Field("type") type: Int, @Field("orderByType") orderByType: Int): Observable<ContentInfo>

    /**
     * Uses the same OPType key as concernGuide, here paired with communityId.
     */
    @FormUrlEncoded
    @POST("client/focusOPCommunity")
    fun concernCommunity(@Field("communityId") communityId: Long, @Field("OPType") type: Int): Observable<EmptyEntity>

    /**
     * Posts only prizeId; the reply body is read into EmptyEntity.
     */
    @FormUrlEncoded
    @POST("guide/guideExchangePrize")
    fun questionPrizeChanceDown(@Field("prizeId") prizeId: Long): Observable<EmptyEntity>

    // 搜索
    @FormUrlEncoded
    @POST("client/getSearchKeyword")
    fun querySearchHotKeyword(@Field("type") type: Int, @Field("keyword") keyword: String): Observable<SearchKeyInfo>

    // 问答

    @FormUrlEncoded
    @POST("question/getRandomQuestionList")
    fun queryRandomQuestionList(@Field("num") num: Int, @Field("type") type: Int): Observable<QuestionInfo>

    /**
     * The Kotlin parameter st is posted under the key type.
     */
    @FormUrlEncoded
    @POST("answer/getAnswerActivityList")
    fun queryQuestionActiveList(@Field("startIndex") startIndex: Int, @Field("num") num: Int, @Field("type") st: Int): Observable<QuestionActiveInfo>

    /**
     * Detail fetch by activityId, returning the same QuestionActiveInfo type as the list call.
     */
    @FormUrlEncoded
    @POST("answer/getAnswerActivityInfo")
    fun queryQuestionActivityInfo(@Field("activityId") activityId: Long): Observable<QuestionActiveInfo>

    /**
     * Takes no fields, so it carries no form annotation.
     */
    @POST("answer/getAnswerConfig")
    fun queryQuestionActiveConfig(): Observable<QuestionActiveConfigInfo>

    /**
     * A call carrying only activityId; several activity calls below share this one-field shape.
     */
    @FormUrlEncoded
    @POST("guide/bespeakAnswerActivity")
    fun questionBookActiveTheme(@Field("activityId") activityId: Long): Observable<EmptyEntity>

    /**
     * shareQuestionActiveThemeRewards and questionShareActivityFront post the same activityId
     * field to client/shareActivity and client/shareActivityFront respectively.
     */
    @FormUrlEncoded
    @POST("client/shareActivity")
    fun shareQuestionActiveThemeRewards(@Field("activityId") activityId: Long): Observable<EmptyEntity>

    @FormUrlEncoded
    @POST("client/shareActivityFront")
    fun questionShareActivityFront(@Field("activityId") activityId: Long): Observable<EmptyEntity>

    /**
     * Another call carrying only activityId, with its reply read into EmptyEntity.
     */
    @FormUrlEncoded
    @POST("guide/challengerActivityDeductNum")
    fun challengerActiveThemeFront(@Field("activityId") activityId: Long): Observable<EmptyEntity>

    /**
     * accuracy and answerTime are Floats written via toString, so 0.85f becomes 0.85. question is
     * one String value escaped by form encoding.
     */
    @FormUrlEncoded
    @POST("guide/challengerArenaMatchActivity")
    fun challengeActiveQuestions(@Field("activityId") activityId: Long, @Field("score") score: Int, @Field("accuracy") accuracy: Float, @Field("answerTime") answerTime: Float, @Field("question") question: String): Observable<QuestionArenaResultInfo>

    /**
     * startTime and endTime are Long values posted alongside activityId and the paging pair.
     */
    @FormUrlEncoded
    @POST("arena/getArenaMatchActivityList")
    fun queryActiveQuestionsRankList(@Field("startIndex") startIndex: Int, @Field("num") num: Int, @Field("activityId") activityId: Long, @Field("startTime") startTime: Long, @Field("endTime") endTime: Long): Observable<ArenaRankInfo>

    /**
     * hard is a Long here, while createArena below posts the key hardId.
     */
    @FormUrlEncoded
    @POST("question/getHardQuestionList")
    fun queryRandomQuestionArenaList(@Field("num") num: Int, @Field("hard") hard: Long): Observable<QuestionInfo>

    /**
     * No paging; only activityId is posted.
     */
    @FormUrlEncoded
    @POST("question/getActivityQuestionList")
    fun queryQuestionListForActivity(@Field("activityId") activityId: Long): Observable<QuestionInfo>

    /**
     * question is sent as a single form value, however long the String is.
     */
    @FormUrlEncoded
    @POST("guide/guideAnswer")
    fun uploadGuideAnswer(@Field("type") type: Int, @Field("question") question: String): Observable<EmptyEntity>

    /**
     * content comes first and the Int type second, each under its own name.
     */
    @FormUrlEncoded
    @POST("guide/reportAnswer")
    fun questionReportAnswer(@Field("content") content: String, @Field("type") type: Int): Observable<EmptyEntity>

    /**
     * Posts five numeric fields: userId and praiseId are Longs, the rest Ints, all sent as
     * decimals.
     */
    @FormUrlEncoded
    @POST("guide/answerPraise")
    fun praiseQuestionRank(@Field("userId") userId: Long, @Field("userType") userType: Int, @Field("praiseId") praiseId: Long, @Field("praiseType") praiseType: Int, @Field("type") type: Int): Observable<EmptyEntity>

    /**
     * Sends no fields; the reply is read into EmptyEntity.
     */
    @POST("guide/guideJoinQuestion")
    fun signQuestion(): Observable<EmptyEntity>

    /**
     * groupId is a String paired with paging; queryRaffleResultList shares this exact shape.
     */
    @FormUrlEncoded
    @POST("guide/getLuckDrawList")
    fun queryRaffleMemberList(@Field("startIndex") startIndex: Int, @Field("num") num: Int, @Field("groupId") groupId: String): Observable<RaffleMemberInfo>

    /**
     * Same fields as queryRaffleMemberList, returning RaffleResultInfo instead.
     */
    @FormUrlEncoded
    @POST("guide/getLuckDrawLog")
    fun queryRaffleResultList(@Field("startIndex") startIndex: Int, @Field("num") num: Int, @Field("groupId") groupId: String): Observable<RaffleResultInfo>

    /**
     * Posts only groupId and returns RaffleSettingsInfo.
     */
    @FormUrlEncoded
    @POST("client/getPrizeList")
    fun queryRaffleSettingsItem(@Field("groupId") groupId: String): Observable<RaffleSettingsInfo>

    /**
     * The prize data is one String under the key prize, and theme is sent as activityName.
     */
    @FormUrlEncoded
    @POST("guide/publishLuckDraw")
    fun createRaffle(@Field("groupId") groupId: String, @Field("prize") item: String, @Field("activityName") theme: String): Observable<EmptyEntity>

    /**
     * voteId and optionId are both required Longs, posted with paging.
     */
    @FormUrlEncoded
    @POST("vote/getVoteWithVisitor")
    fun queryMsgVoteMemberSelectList(@Field("startIndex") startIndex: Int, @Field("num") num: Int, @Field("voteId") voteId: Long, @Field("optionId") optionId: Long): Observable<MsgVoteMemberInfo>


    // 评价
    @FormUrlEncoded
    @POST("guide/guideEvaluationDemand")
    fun taEvaluation(@Field("demandId") demandId: Long, @Field("score") score: Int, @Field("evaUserId") userId: Long, @Field("evaUserType") userType: Int, @Field("content") content: String, @Field("label") labelArrayString: String): Observable<EmptyEntity>

    /**
     * Single userId lookup returning TaInfo.
     */
    @FormUrlEncoded
    @POST("client/getWxTravelAgencyInfo")
    fun taInfo(@Field("userId") userId: Long): Observable<TaInfo>

    /**
     * orderId is posted under the key id.
     */
    @FormUrlEncoded
    @POST("evaluation/getEvaluationOrderInfo")
    fun queryTaEvaluationInfo(@Field("id") orderId: Long): Observable<EvaluationInfo>

    /**
     * Kotlin callers get a deprecation warning here. The replacement, queryTaEvaluationList2,
     * posts userId instead of guideId and sends no type field.
     */
    @Deprecated(message = "use queryTaEvaluationList2 小程序需求，和订单需求合并的新列表")
    @FormUrlEncoded
    @POST("evaluation/getGuideEvaluationOrderList")
    fun queryTaEvaluationList(@Field("startIndex") startIndex: Int, @Field("num") num: Int, @Field("guideId") userId: Long, @Field("type") type: Int): Observable<EvaluationInfo>

    /**
     * Posts only three fields, with userId under its own name.
     */
    @FormUrlEncoded
    @POST("evaluation/getEvaOrderOrWxListNew")
    fun queryTaEvaluationList2(@Field("startIndex") startIndex: Int, @Field("num") num: Int, @Field("userId") userId: Long): Observable<EvaluationInfo>

    /**
     * Posts guideId and type like the deprecated queryTaEvaluationList, but to a different path.
     */
    @FormUrlEncoded
    @POST("evaluation/getGuideEvaluationListNew")
    fun queryTouristEvaluationList(@Field("startIndex") startIndex: Int, @Field("num") num: Int, @Field("guideId") guideId: Long, @Field("type") type: Int): Observable<EvaluationInfo>

    // 模板

    @FormUrlEncoded
    @POST("guide/getGroupMouldList")
    fun queryGroupTemplateList(@Field("startIndex") startIndex: Int, @Field("num") num: Int): Observable<TemplateGroupInfo>

    /**
     * type is sent under the key mouldType.
     */
    @FormUrlEncoded
    @POST("client/getMouldLabelList")
    fun queryTemplateTags(@Field("mouldType") type: Int): Observable<TemplateTagInfo>

    /**
     * Takes seven required Strings; destinationInfo, carryInfo and label each travel as a single
     * form value. The reply is parsed as GroupInfo, as with createGroup.
     */
    @FormUrlEncoded
    @POST("group/addGroupMould")
    fun createGroupTemplate(@Field("groupIcon") groupIcon: String, @Field("groupName") groupName: String, @Field("startLocation") startLocation: String, @Field("endLocation") endLocation: String, @Field("destinationInfo") destinationInfo: String, @Field("carryInfo") carryInfo: String, @Field("label") label: String): Observable<GroupInfo>

    /**
     * Lookup by a Long id, returning the same TemplateGroupInfo type as the list call.
     */
    @FormUrlEncoded
    @POST("client/getGroupMouldInfo")
    fun queryGroupTemplateInfo(@Field("id") id: Long): Observable<TemplateGroupInfo>

    /**
     * Paged list returning TemplateTripInfo.
     */
    @FormUrlEncoded
    @POST("guide/getTravelMouldList")
    fun queryTripTemplateList(@Field("startIndex") startIndex: Int, @Field("num") num: Int): Observable<TemplateTripInfo>

    /**
     * groupMouldId is a String here, though queryGroupTemplateInfo takes a Long id; the String is
     * sent as given. image goes under travelImage.
     */
    @FormUrlEncoded
    @POST("travel/addTravelMould")
    fun createTripTemplate(@Field("groupMouldId") id: String, @Field("travelType") type: Int, @Field("travelName") travelName: String, @Field("vehicles") vehicles: String, @Field("scenicSpots") scenicSpots: String, @Field("dinners") dinners: String, @Field("hotels") hotels: String, @Field("isFreeStyle") isFreeStyle: Int, @Field("travelImage") image: String, @Field("label") label: String): Observable<EmptyEntity>

    /**
     * Lookup by a Long id, returning TemplateTripInfo like the list.
     */
    @FormUrlEncoded
    @POST("travel/getTravelMouldInfo")
    fun queryTripTemplateInfo(@Field("id") id: Long): Observable<TemplateTripInfo>

    /**
     * Same path, fields and result type as queryTrip.
     */
    @FormUrlEncoded
    @POST("travel/getTravelListWithGroupId")
    fun queryTripImage(@Field("groupId") groupId: String, @Field("travelType") type: Int): Observable<ScenicSpotsInfoForQuery>

    /**
     * groupDate is a Long and isFreeStyle an Int; the four list Strings are each sent as a single
     * form value.
     */
    @FormUrlEncoded
    @POST("travel/createTravel")
    fun createTrip(@Field("groupId") groupId: String, @Field("vehicles") vehicles: String, @Field("scenicSpots") scenicSpots: String, @Field("dinners") dinners: String, @Field("hotels") hotels: String, @Field("groupDate") groupDate: Long, @Field("isFreeStyle") isFreeStyle: Int): Observable<EmptyEntity>

    /**
     * imageUrlList is one String sent under travelImage, and the call returns TripInfo.
     */
    @FormUrlEncoded
    @POST("travel/createImageTravel")
    fun createTripImage(@Field("groupId") groupId: String, @Field("travelImage") imageUrlList: String): Observable<TripInfo>

    /**
     * editTrip and editTripImage share this path but send different field sets. This one sends the
     * four lists and isFreeStyle, while editTripImage sends travelImage.
     */
    @FormUrlEncoded
    @POST("travel/modTravelInfo")
    fun editTrip(@Field("travelId") travelId: Long, @Field("travelType") type: Int, @Field("vehicles") vehicles: String, @Field("scenicSpots") scenicSpots: String, @Field("dinners") dinners: String, @Field("hotels") hotels: String, @Field("isFreeStyle") isFreeStyle: Int): Observable<EmptyEntity>

    /**
     * Returns TripInfo, unlike editTrip, which returns EmptyEntity.
     */
    @FormUrlEncoded
    @POST("travel/modTravelInfo")
    fun editTripImage(@Field("travelId") tripId: Long, @Field("travelType") travelType: Int, @Field("travelImage") imageUrlList: String): Observable<TripInfo>

    /**
     * Posts a String groupId plus an Int type.
     */
    @FormUrlEncoded
    @POST("position/getPosition")
    fun queryPositionList(@Field("groupId") groupId: String, @Field("type") type: Int): Observable<PositionInfo>

    /**
     * Parameter-less; returns PositionConstInfo.
     */
    @POST("position/getPositionTime")
    fun queryPositionConst(): Observable<PositionConstInfo>

    /**
     * All positions travel in one String under the key position.
     */
    @FormUrlEncoded
    @POST("position/reportPos")
    fun uploadPosition(@Field("position") positions: String): Observable<EmptyEntity>

    /**
     * Posts only the String groupId.
     */
    @FormUrlEncoded
    @POST("group/delGroup")
    fun deleteGroup(@Field("groupId") groupId: String): Observable<EmptyEntity>

    /**
     * Returns GuideInfo, as queryGroupMemberTouristList does.
     */
    @FormUrlEncoded
    @POST("group/getGroupGuideList")
    fun queryGroupMemberGuideList(@Field("groupId") groupId: String): Observable<GuideInfo>

    /**
     * Returns MemberTouristGrayInfo, a different type from the other two member lists.
     */
    @FormUrlEncoded
    @POST("group/getGroupVisitorNotList")
    fun queryGroupMemberTouristGrayList(@Field("groupId") groupId: String): Observable<MemberTouristGrayInfo>

    @FormUrlEncoded
    @POST("group/getGroupVisitorList")
    fun queryGroupMemberTouristList(@Field("groupId") groupId: String): Observable<GuideInfo>

    /**
     * groupId is the only nullable field, so a null omits it. seasonType is sent under travelType
     * and guideIds under guides, and all three times are Long values.
     */
    @FormUrlEncoded
    @POST("guide/createGroup")
    fun createGroup(@Field("groupIcon") groupIcon: String, @Field("groupName") groupName: String, @Field("startTime") startTime: Long, @Field("endTime") endTime: Long, @Field("meetingTime") meetingTime: Long, @Field("startLocation") startLocation: String, @Field("endLocation") endLocation: String, @Field("contacts") contacts: String, @Field("guides") guideIds: String, @Field("destinationInfo") destinationInfo: String, @Field("carryInfo") carryInfo: String, @Field("travelType") seasonType: Int, @Field("groupId") groupId: String?): Observable<GroupInfo>

    /**
     * Unlike createGroup, this call has no start, end or travelType fields, and groupId is
     * required.
     */
    @FormUrlEncoded
    @POST("group/modGroupInfo")
    fun editGroupInfo(@Field("groupIcon") groupIcon: String, @Field("groupName") groupName: String, @Field("meetingTime") meetingTime: Long, @Field("startLocation") startLocation: String, @Field("endLocation") endLocation: String, @Field("contacts") contacts: String, @Field("guides") guideIds: String, @Field("destinationInfo") destinationInfo: String, @Field("carryInfo") carryInfo: String, @Field("groupId") groupId: String): Observable<GroupInfo>

    /**
     * Posts only groupId, and the reply is read into EmptyEntity.
     */
    @FormUrlEncoded
    @POST("group/guideEndGroup")
    fun finishGroup(@Field("groupId") groupId: String): Observable<EmptyEntity>


    /**
     * queryType is posted under the key noticeType.
     */
    @FormUrlEncoded
    @POST("notice/getNoticeList")
    fun queryMsgContentList(@Field("startIndex") startIndex: Int, @Field("num") num: Int, @Field("noticeType") queryType: Int, @Field("groupId") groupId: String): Observable<MsgContentInfo>

    /**
     * Notice lookup by a Long id.
     */
    @FormUrlEncoded
    @POST("notice/getNoticeInfo")
    fun queryMsgContentInfo(@Field("id") id: Long): Observable<MsgContentInfo>

    /**
     * Uses the same noticeType key as queryMsgContentList, but without groupId.
     */
    @FormUrlEncoded
    @POST("notice/getNoticeMouldList")
    fun queryMsgContentTemplateList(@Field("startIndex") startIndex: Int, @Field("num") num: Int, @Field("noticeType") queryType: Int): Observable<MsgContentTxtTemplateInfo>

    /**
     * Paged vote list for a String groupId.
     */
    @FormUrlEncoded
    @POST("vote/getVoteList")
    fun queryMsgVoteList(@Field("startIndex") startIndex: Int, @Field("num") num: Int, @Field("groupId") groupId: String): Observable<VoteInfo>

    @FormUrlEncoded
    @POST("notice/getNoticeRelationVisitor")
    fun queryMsgContentMemberList(@Field("id") id: Long): Observable<MsgContentMemberInfo>

    /**
     * type is a String here, unlike the Int type fields elsewhere.
     */
    @FormUrlEncoded
    @POST("vote/getVoteUserList")
    fun queryMsgVoteMemberList(@Field("startIndex") startIndex: Int, @Field("num") num: Int, @Field("voteId") voteId: Long, @Field("type") type: String): Observable<MsgVoteMemberInfo>

    @FormUrlEncoded
    @POST("vote/getVoteInfo")
    fun queryMsgVoteInfo(@Field("voteId") voteId: Long): Observable<VoteInfo>

    /**
     * publishTime is a Long, the parameter queryType is posted under user, and photo goes under
     * noticePics.
     */
    @FormUrlEncoded
    @POST("notice/publishNotice")
    fun createMsgContent(@Field("groupId") groupId: String, @Field("noticeType") noticeType: Int, @Field("noticeContent") content: String, @Field("noticePics") photo: String, @Field("publishTime") time: Long, @Field("user") queryType: String): Observable<MsgContentInfoCreateResp>

    /**
     * option and pics are single String values, and queryType again maps to the key user; the call
     * returns VoteInfo.
     */
    @FormUrlEncoded
    @POST("vote/publishVote")
    fun createMsgVote(@Field("groupId") groupId: String, @Field("theme") theme: String, @Field("option") option: String, @Field("voteType") type: Int, @Field("endTime") endTime: Long, @Field("pics") pics: String, @Field("user") queryType: String): Observable<VoteInfo>

    /**
     * Returns QuestionMarqueeInfo and posts no fields.
     */
    @POST("guide/getMessageList")
    fun queryQuestionEventMessage(): Observable<QuestionMarqueeInfo>

    /**
     * Paged prize list returning QuestionPrizeInfo.
     */
    @FormUrlEncoded
    @POST("guide/getAnswerUserPrizeList")
    fun queryQuestionPrizeList(@Field("startIndex") startIndex: Int, @Field("num") num: Int): Observable<QuestionPrizeInfo>

    /**
     * orangeMoney is an Int posted as a decimal.
     */
    @FormUrlEncoded
    @POST("guide/guideIntegralExchangeOrangeMoney")
    fun questionExchangeMoney(@Field("orangeMoney") orangeMoney: Int): Observable<EmptyEntity>

    @POST("message/getAnswerMessageList")
    fun queryQuestionMessageListState(): Observable<QuestionMsgAllInfo>

    /**
     * Paged call returning QuestionArenaCreateConfigInfo.
     */
    @FormUrlEncoded
    @POST("question/getQuestionHardList")
    fun queryQuestionArenaCreateConfig(@Field("startIndex") startIndex: Int, @Field("num") num: Int): Observable<QuestionArenaCreateConfigInfo>

    /**
     * Posts questionNum, orangeMoney and arenaNum; createArena below repeats all three along with
     * its other fields.
     */
    @FormUrlEncoded
    @POST("guide/guideCreateArenaFront")
    fun questionCreateArenaFront(@Field("questionNum") questionNum: Int, @Field("orangeMoney") orangeMoney: Int, @Field("arenaNum") arenaNum: Int): Observable<QuestionArenaCreateFrontInfo>

    /**
     * hardId is a Long, accuracy and answerTime are Floats written via toString, and comment,
     * slogan and question are Strings escaped by form encoding.
     */
    @FormUrlEncoded
    @POST("guide/guideCreateArena")
    fun createArena(@Field("hardId") hardId: Long, @Field("questionNum") questionNum: Int, @Field("orangeMoney") orangeMoney: Int, @Field("arenaNum") arenaNum: Int, @Field("score") score: Int, @Field("accuracy") accuracy: Float, @Field("answerTime") answerTime: Float, @Field("comment") comment: String, @Field("slogan") slogan: String, @Field("question") question: String): Observable<EmptyEntity>

    @POST("answer/getHomeList")
    fun queryQuestionHomeList(): Observable<QuestionHomeInfo>

    /**
     * type and praiseType are separate Int keys, posted with arenaId.
     */
    @FormUrlEncoded
    @POST("guide/guideArenaPraise")
    fun praiseArena(@Field("arenaId") arenaId: Long, @Field("type") type: Int, @Field("praiseType") praiseType: Int): Observable<EmptyEntity>

    /**
     * Posts only arenaId.
     */
    @FormUrlEncoded
    @POST("guide/challengerArenaFront")
    fun challengerArenaFront(@Field("arenaId") arenaId: Long): Observable<EmptyEntity>

    /**
     * Uses the same score, accuracy, answerTime and question fields as challengeActiveQuestions,
     * but is keyed by arenaId and reads its reply into EmptyEntity.
     */
    @FormUrlEncoded
    @POST("guide/challengerArena")
    fun challengerArena(@Field("arenaId") arenaId: Long, @Field("score") score: Int, @Field("accuracy") accuracy: Float, @Field("answerTime") answerTime: Float, @Field("question") question: String): Observable<EmptyEntity>

    /**
     * frontId is a Long and is the only field posted.
     */
    @FormUrlEncoded
    @POST("guide/giveUpArena")
    fun questionArenaGiveUp(@Field("frontId") frontId: Long): Observable<EmptyEntity>

    /**
     * Posts the paging pair plus an Int type, returning ArenaInfo.
     */
    @FormUrlEncoded
    @POST("guide/getGuideArenaList")
    fun queryMyArenaList(@Field("startIndex") startIndex: Int, @Field("num") num: Int, @Field("type") type: Int): Observable<ArenaInfo>

    /**
     * startTime and endTime are Longs; queryArenaChampionList takes the identical fields.
     */
    @FormUrlEncoded
    @POST("arena/getChallengerArenaList")
    fun queryArenaChallengerList(@Field("startIndex") startIndex: Int, @Field("num") num: Int, @Field("startTime") startTime: Long, @Field("endTime") endTime: Long): Observable<ArenaWeeklyChallengerInfo>

    @FormUrlEncoded
    @POST("arena/getChallengerList")
    fun queryArenaChampionList(@Field("startIndex") startIndex: Int, @Field("num") num: Int, @Field("startTime") startTime: Long, @Field("endTime") endTime: Long): Observable<ArenaWeeklyChampionInfo>

    /**
     * Arena detail keyed by a Long arenaId.
     */
    @FormUrlEncoded
    @POST("arena/getArenaInfo")
    fun queryArenaInfo(@Field("arenaId") arenaId: Long): Observable<ArenaInfo>

    /**
     * exchangeType is sent under the key isEnd, and challengeType under isChallenge.
     */
    @FormUrlEncoded
    @POST("arena/getArenaList")
    fun queryArenaList(@Field("startIndex") startIndex: Int, @Field("num") num: Int, @Field("isEnd") exchangeType: Int, @Field("isChallenge") challengeType: Int): Observable<ArenaInfo>

    @FormUrlEncoded
    @POST("guide/getGuideChallengeArenaList")
    fun queryMyChallengeList(@Field("startIndex") startIndex: Int, @Field("num") num: Int, @Field("type") type: Int): Observable<ArenaInfo>

    /**
     * Sends an empty body and reads the reply into EmptyEntity.
     */
    @POST("client/sharePersonalCard")
    fun questionShareCard(): Observable<EmptyEntity>

    /**
     * Returns VersionInfo and posts no fields.
     */
    @POST("client/getVersion")
    fun queryVersion(): Observable<VersionInfo>

    /**
     * shareContent and studyContent post the same contentId field to different paths.
     */
    @FormUrlEncoded
    @POST("client/shareContent")
    fun shareContent(@Field("contentId") contentId: Long): Observable<EmptyEntity>

    @FormUrlEncoded
    @POST("client/setContentByStudy")
    fun studyContent(@Field("contentId") contentId: Long): Observable<EmptyEntity>

    /**
     * content is a single String value.
     */
    @FormUrlEncoded
    @POST("client/setShareLog")
    fun shareRewards(@Field("content") content: String): Observable<EmptyEntity>

    @POST("client/sign")
    fun sign(): Observable<EmptyEntity>

    /**
     * client and version are both Ints, posted as decimals.
     */
    @FormUrlEncoded
    @POST("client/getAreaCode")
    fun queryPhoneAreaCode(@Field("client") client: Int, @Field("version") version: Int): Observable<PhoneAreaInfo>

    @POST("client/getGuideType")
    fun queryGuideType(): Observable<GuideTypeInfo>

    /**
     * Returns PictureUploadTokenInfo from an empty body.
     */
    @POST("client/getUploadToken")
    fun queryUploadToken(): Observable<PictureUploadTokenInfo>

    /**
     * queryCityListByKeyword below posts a keyword to a different path and returns the same
     * CityInfo type.
     */
    @POST("client/getCityList")
    fun queryCityList(): Observable<CityInfo>

    @FormUrlEncoded
    @POST("client/getCityListWithKeyword")
    fun queryCityListByKeyword(@Field("keyword") keyword: String): Observable<CityInfo>

    /**
     * Returns CityAndScenicSpotInfo for the given keyword.
     */
    @FormUrlEncoded
    @POST("client/getSightsListWithKeyword")
    fun queryCityAndScenicSpotListByKeyword(@Field("keyword") keyword: String): Observable<CityAndScenicSpotInfo>

    /**
     * Returns ScenicSpotInfo, the same type queryScenicSpotInfo yields for a single sight.
     */
    @FormUrlEncoded
    @POST("client/getSightsListWithCityId")
    fun queryScenicSpotListByCityId(@Field("cityId") cityId: Long): Observable<ScenicSpotInfo>

    @FormUrlEncoded
    @POST("client/getInstructions")
    fun queryInstructions(@Field("type") type: Int): Observable<InstructionInfo>

    /**
     * Posts only cityId and returns DestinationInfo.
     */
    @FormUrlEncoded
    @POST("client/getDestinationInfoWithCityId")
    fun queryDestinationInfoByCityId(@Field("cityId") cityId: Long): Observable<DestinationInfo>

    /**
     * hotelName comes before the paging pair.
     */
    @FormUrlEncoded
    @POST("client/getHotelList")
    fun queryHotelList(@Field("hotelName") hotelName: String, @Field("startIndex") startIndex: Int, @Field("num") num: Int): Observable<StayInfo>

    // 讲解相关接口
    @FormUrlEncoded
    @POST("speech/customizeSights/createSights")
    fun liveCreateCustomSight(@Field("cityId") cityId: Long, @Field("cityName") cityName: String, @Field("sightName") sightName: String, @Field("sightImage") sightImage: String, @Field("description") description: String, @Field("longitude") longitude: String, @Field("latitude") latitude: String): Observable<LiveScenicSpotInfo>

    /**
     * sightsInfo and liveInfo are each a single String value; the call returns LiveGroupInfo.
     */
    @FormUrlEncoded
    @POST("speech/guide/createGroup")
    fun liveCreateGroup(@Field("groupName") groupName: String, @Field("endLocation") endLocation: String, @Field("sightsInfo") sightsInfo: String, @Field("liveInfo") liveInfo: String): Observable<LiveGroupInfo>

    /**
     * Uses the same sightsInfo and liveInfo keys as liveCreateGroup, plus travelName and cityName.
     */
    @FormUrlEncoded
    @POST("speech/TravelMould/createTravelMould")
    fun liveCreateTripTemplate(@Field("sightsInfo") sightsInfo: String, @Field("travelName") travelName: String, @Field("cityName") cityName: String, @Field("liveInfo") liveInfo: String): Observable<EmptyEntity>

    // 话题模块

    @FormUrlEncoded
    @POST("comment/commentContent")
    fun createComments(@Field("contentId") contentId: Long, @Field("content") content: String, @Field("image") image: String): Observable<CommentsInfo>

    /**
     * Paged comment list for a Long contentId.
     */
    @FormUrlEncoded
    @POST("comment/getCommentList")
    fun queryCommentsList(@Field("startIndex") startIndex: Int, @Field("num") num: Int, @Field("contentId") contentId: Long): Observable<CommentsInfo>

    /**
     * No paging; only contentId is posted.
     */
    @FormUrlEncoded
    @POST("comment/getHotCommentList")
    fun queryCommentsHotList(@Field("contentId") contentId: Long): Observable<CommentsInfo>

    /**
     * commentsInfoId is sent under the key commentId.
     */
    @FormUrlEncoded
    @POST("comment/commentPraise")
    fun praiseComments(@Field("commentId") commentsInfoId: Long, @Field("type") type: Int): Observable<EmptyEntity>

    /**
     * The Kotlin commentId is sent under the key id, next to replyType, content and image.
     */
    @FormUrlEncoded
    @POST("reply/replyComment")
    fun createSubComments(@Field("replyType") replyType: Int, @Field("id") commentId: Long, @Field("content") content: String, @Field("image") image: String): Observable<ReplyInfo>

    /**
     * Posts replyId and an Int type.
     */
    @FormUrlEncoded
    @POST("reply/replyPraise")
    fun praiseSubComments(@Field("replyId") replyId: Long, @Field("type") type: Int): Observable<EmptyEntity>

    /**
     * topicId is posted under the key contentId.
     */
    @FormUrlEncoded
    @POST("client/praiseContent")
    fun praiseContent(@Field("contentId") topicId: Long, @Field("type") type: Int): Observable<EmptyEntity>


    /**
     * password is sent under the key payPassword.
     */
    @FormUrlEncoded
    @POST("client/setPayPassword")
    fun setPayPassword(@Field("payPassword") password: String): Observable<EmptyEntity>

    /**
     * Returns HasPayPasswordInfo and posts no fields.
     */
    @POST("client/getPayPasswordStateWithUserId")
    fun hasPayPassword(): Observable<HasPayPasswordInfo>

    /**
     * smsCode, platformId and payPassword are all required Strings.
     */
    @FormUrlEncoded
    @POST("client/changePayPassword")
    fun resetPayPassword(@Field("smsCode") smsCode: String, @Field("platformId") platformId: String, @Field("payPassword") payPassword: String): Observable<EmptyEntity>

    /**
     * scenicSpotId is posted under the key sightsId.
     */
    @FormUrlEncoded
    @POST("client/getSightsInfoWithSightsId")
    fun queryScenicSpotInfo(@Field("sightsId") scenicSpotId: Long): Observable<ScenicSpotInfo>

    /**
     * type is posted under the key userType.
     */
    @FormUrlEncoded
    @POST("client/getBanner")
    fun queryBanner(@Field("userType") type: Int): Observable<BannerInfo>
}
