/*
 * Declares the Retrofit contract for the app's HTTP backend. Each method maps to one POST path,
 * resolved against the base URL of the Retrofit instance that creates it, and returns an RxJava 2
 * Observable that emits the parsed response type. Methods marked @FormUrlEncoded send their @Field
 * arguments as an application/x-www-form-urlencoded body; methods without it take no arguments and
 * send an empty POST. The interface holds no state: paging values, ids and pre-built payload
 * strings come from callers and are passed through unchanged. Response types come from the resp
 * and db packages, and EmptyEntity is the declared type for the action-style calls.
 */
package com.garbelor.guide.question.api

import com.garbelor.guide.question.api.resp.ArenaInfo
import com.garbelor.guide.question.api.resp.ArenaRankInfo
import com.garbelor.guide.question.api.resp.ArenaWeeklyChallengerInfo
import com.garbelor.guide.question.api.resp.ArenaWeeklyChampionInfo
import com.garbelor.guide.question.api.resp.BalanceLogInfo
import com.garbelor.guide.question.api.resp.BankCardInfo
import com.garbelor.guide.question.api.resp.BankCardInfoResp
import com.garbelor.guide.question.api.resp.BonusLogInfo
import com.garbelor.guide.question.api.resp.CertificateCarInfo
import com.garbelor.guide.question.api.resp.CityAndScenicSpotInfo
import com.garbelor.guide.question.api.resp.CommentsInfo
import com.garbelor.guide.question.api.resp.ConfigInfo
import com.garbelor.guide.question.api.resp.ContentInfo
import com.garbelor.guide.question.api.resp.DemandConcernInfo
import com.garbelor.guide.question.api.resp.DemandInfo
import com.garbelor.guide.question.api.resp.DestinationInfo
import com.garbelor.guide.question.api.resp.EmptyEntity
import com.garbelor.guide.question.api.resp.EvaluationInfo
import com.garbelor.guide.question.api.resp.FansInfo
import com.garbelor.guide.question.api.resp.GroupInfo
import com.garbelor.guide.question.api.resp.GuideFilterLevelInfo
import com.garbelor.guide.question.api.resp.GuideFilterTimeInfo
import com.garbelor.guide.question.api.resp.GuideKeyInfo
import com.garbelor.guide.question.api.resp.GuideLearnRankInfo
import com.garbelor.guide.question.api.resp.GuideTypeInfo
import com.garbelor.guide.question.api.resp.HasPayPasswordInfo
import com.garbelor.guide.question.api.resp.HomeFindInfo
import com.garbelor.guide.question.api.resp.InstructionInfo
import com.garbelor.guide.question.api.resp.IntegralInfo
import com.garbelor.guide.question.api.resp.MemberTouristGrayInfo
import com.garbelor.guide.question.api.resp.MsgAllInfo
import com.garbelor.guide.question.api.resp.MsgBalanceInfo
import com.garbelor.guide.question.api.resp.MsgCommunityInfo
import com.garbelor.guide.question.api.resp.MsgConcernInfo
import com.garbelor.guide.question.api.resp.MsgContentInfo
import com.garbelor.guide.question.api.resp.MsgContentInfoCreateResp
import com.garbelor.guide.question.api.resp.MsgContentMemberInfo
import com.garbelor.guide.question.api.resp.MsgContentTxtTemplateInfo
import com.garbelor.guide.question.api.resp.MsgDemandInfo
import com.garbelor.guide.question.api.resp.MsgEvaInfo
import com.garbelor.guide.question.api.resp.MsgGroupUpdateInfo
import com.garbelor.guide.question.api.resp.MsgOrderInfo
import com.garbelor.guide.question.api.resp.MsgSysInfo
import com.garbelor.guide.question.api.resp.MsgVoteMemberInfo
import com.garbelor.guide.question.api.resp.OrderInfo
import com.garbelor.guide.question.api.resp.PhoneAreaInfo
import com.garbelor.guide.question.api.resp.PictureUploadTokenInfo
import com.garbelor.guide.question.api.resp.PositionConstInfo
import com.garbelor.guide.question.api.resp.PositionInfo
import com.garbelor.guide.question.api.resp.QuestionActiveConfigInfo
import com.garbelor.guide.question.api.resp.QuestionActiveInfo
import com.garbelor.guide.question.api.resp.QuestionArenaCreateConfigInfo
import com.garbelor.guide.question.api.resp.QuestionArenaCreateFrontInfo
import com.garbelor.guide.question.api.resp.QuestionArenaResultInfo
import com.garbelor.guide.question.api.resp.QuestionHomeInfo
import com.garbelor.guide.question.api.resp.QuestionInfo
import com.garbelor.guide.question.api.resp.QuestionMarqueeInfo
import com.garbelor.guide.question.api.resp.QuestionMsgAllInfo
import com.garbelor.guide.question.api.resp.QuestionMsgArenaInfo
import com.garbelor.guide.question.api.resp.QuestionMsgSysInfo
import com.garbelor.guide.question.api.resp.QuestionPrizeInfo
import com.garbelor.guide.question.api.resp.RaffleMemberInfo
import com.garbelor.guide.question.api.resp.RaffleResultInfo
import com.garbelor.guide.question.api.resp.RaffleSettingsInfo
import com.garbelor.guide.question.api.resp.RaffleStateInfo
import com.garbelor.guide.question.api.resp.ReplyInfo
import com.garbelor.guide.question.api.resp.ScenicSpotInfo
import com.garbelor.guide.question.api.resp.SelfKnowledgeInfo
import com.garbelor.guide.question.api.resp.StayInfo
import com.garbelor.guide.question.api.resp.TemplateGroupInfo
import com.garbelor.guide.question.api.resp.TemplateTagInfo
import com.garbelor.guide.question.api.resp.ThemeInfo
import com.garbelor.guide.question.api.resp.TripInfo
import com.garbelor.guide.question.api.resp.UserInfo
import com.garbelor.guide.question.api.resp.VersionInfo
import com.garbelor.guide.question.api.resp.VoteInfo
import com.garbelor.guide.question.db.BannerInfo
import com.garbelor.guide.question.db.CityInfo
import com.garbelor.guide.question.db.CommunityInfo
import com.garbelor.guide.question.db.PersonInfo

import io.reactivex.Observable

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Retrofit builds the implementation from these annotations, and returning Observable needs an
 * RxJava 2 call adapter on that Retrofit instance. With that adapter the request is issued only
 * when the Observable is subscribed, and each new subscription issues it again.
 */
interface ApiService {

    /* --- client [function start] --- */
    @FormUrlEncoded
    @POST("client/getBanner")
    fun queryBanner(@Field("userType") userType: Int): Observable<BannerInfo>

    @FormUrlEncoded
    @POST("client/getInstructions")
    fun queryInstructions(@Field("type") type: Int): Observable<InstructionInfo>

    @POST("client/getGuideType")
    fun queryGuideType(): Observable<GuideTypeInfo>

    @POST("client/getHomeFindList")
    fun queryHomeFindList(): Observable<HomeFindInfo>

    @FormUrlEncoded
    @POST("client/getGuideListWithType")
    fun queryGuideListByType(
        @Field("startIndex") startIndex: Int,
        @Field("num") number: Int,
        @Field("typeId") typeId: Long?
    ): Observable<PersonInfo>

    /**
     * Posts to the same client/getGuideList path as queryOrangeListByFilter. This variant sends a
     * keyword field and the other sends filter fields, so the two requests differ only in the
     * fields they carry.
     */
    @FormUrlEncoded
    @POST("client/getGuideList")
    fun queryGuideListBySearch(
        @Field("startIndex") startIndex: Int,
        @Field("num") number: Int,
        @Field("keyword") keyword: String
    ): Observable<PersonInfo>

    /**
     * startIndex and num are sent exactly as given. Nothing here checks them, so a negative index
     * or a zero count reaches the server unchanged.
     */
    @FormUrlEncoded
    @POST("client/getUserBonusLog")
    fun queryBonusLog(
        @Field("startIndex") startIndex: Int,
        @Field("num") number: Int
    ): Observable<BonusLogInfo>

    @FormUrlEncoded
    @POST("client/getUserBalanceLog")
    fun queryBalanceLog(
        @Field("startIndex") startIndex: Int,
        @Field("num") number: Int
    ): Observable<BalanceLogInfo>

    /**
     * groupId is a String here, as in the raffle, position and group-chat calls further down,
     * while most other lookups take Long ids.
     */
    @FormUrlEncoded
    @POST("client/getPrizeList")
    fun queryRaffleSettingsItem(@Field("groupId") groupId: String): Observable<RaffleSettingsInfo>

    @FormUrlEncoded
    @POST("client/getConfigData")
    fun queryConfigData(@Field("type") type: Int): Observable<ConfigInfo>

    @POST("client/getCarType")
    fun queryCertificateCarType(): Observable<CertificateCarInfo>

    /**
     * The response is parsed as CityInfo from the db package rather than resp, the same type
     * queryCityListByKeyword returns.
     */
    @POST("client/getCityList")
    fun queryCityList(): Observable<CityInfo>

    @FormUrlEncoded
    @POST("client/getCityListWithKeyword")
    fun queryCityListByKeyword(@Field("keyword") keyword: String): Observable<CityInfo>

    /**
     * keyword is non-null and Retrofit percent-encodes it as a single form value, so spaces or
     * reserved characters in user input do not break the body.
     */
    @FormUrlEncoded
    @POST("client/getSightsListWithKeyword")
    fun queryCityAndScenicSpotListByKeyword(@Field("keyword") keyword: String): Observable<CityAndScenicSpotInfo>

    @FormUrlEncoded
    @POST("client/getSightsListWithCityId")
    fun queryScenicSpotListByCityId(@Field("cityId") cityId: Long): Observable<ScenicSpotInfo>

    /**
     * The parameter order differs from the other paged calls: the keyword comes first and is sent
     * as hotelName, followed by startIndex and num.
     */
    @FormUrlEncoded
    @POST("client/getHotelList")
    fun queryHotelList(
        @Field("hotelName") keyword: String,
        @Field("startIndex") startIndex: Int,
        @Field("num") number: Int
    ): Observable<StayInfo>

    @FormUrlEncoded
    @POST("client/getDestinationInfoWithCityId")
    fun queryDestinationInfoByCityId(@Field("cityId") cityId: Long): Observable<DestinationInfo>

    /**
     * Both values are plain Ints written as decimal text. The Kotlin argument order sets their
     * order in the body.
     */
    @FormUrlEncoded
    @POST("client/getAreaCode")
    fun queryPhoneAreaCode(
        @Field("client") client: Int,
        @Field("version") version: Int
    ): Observable<PhoneAreaInfo>

    @FormUrlEncoded
    @POST("client/getThemeList")
    fun queryThemeList(
        @Field("startIndex") startIndex: Int,
        @Field("num") number: Int,
        @Field("communityId") communityId: Long
    ): Observable<ThemeInfo>

    /**
     * Returns the same ThemeInfo type as the paged queryThemeList, but for a single themeId with
     * no paging fields.
     */
    @FormUrlEncoded
    @POST("client/getThemeInfo")
    fun queryThemeInfo(@Field("themeId") themeId: Long): Observable<ThemeInfo>

    @FormUrlEncoded
    @POST("client/getContentInfo")
    fun querySubjectContentInfo(@Field("contentId") contentId: Long): Observable<ContentInfo>

    /**
     * Unlike the other paged calls, startIndex and num are nullable here. Passing null for both
     * leaves only themeId in the body, for example themeId=7.
     */
    @FormUrlEncoded
    @POST("client/getContentList")
    fun querySubjectContentList(
        @Field("startIndex") startIndex: Int?,
        @Field("num") number: Int?,
        @Field("themeId") themeId: Long
    ): Observable<ContentInfo>

    @FormUrlEncoded
    @POST("client/getCommunityList")
    fun queryCommunityList(
        @Field("startIndex") startIndex: Int,
        @Field("num") number: Int,
        @Field("typeId") typeId: Int
    ): Observable<CommunityInfo>

    /**
     * Takes paging only, with no id, and returns the same CommunityInfo type as queryCommunityList
     * and queryCommunityInfo.
     */
    @FormUrlEncoded
    @POST("client/getCommunityFocusList")
    fun queryHomeFindFocusList(
        @Field("startIndex") startIndex: Int,
        @Field("num") number: Int
    ): Observable<CommunityInfo>

    @FormUrlEncoded
    @POST("client/getFocusList")
    fun queryConcernList(
        @Field("startIndex") startIndex: Int,
        @Field("num") number: Int
    ): Observable<PersonInfo>

    /**
     * This and queryGuideInfo below both send a single userId field. This one parses the answer as
     * UserInfo, while queryGuideInfo parses it as PersonInfo.
     */
    @FormUrlEncoded
    @POST("client/getUserInfo")
    fun queryUserInfo(@Field("userId") userId: Long): Observable<UserInfo>

    @FormUrlEncoded
    @POST("client/getGuideInfo")
    fun queryGuideInfo(@Field("userId") userId: Long): Observable<PersonInfo>

    /**
     * The id is sent as guideId, and the answer is parsed as GroupInfo, the same type the group
     * queries return.
     */
    @FormUrlEncoded
    @POST("client/getGuideFreeTime")
    fun queryFreeTime(@Field("guideId") guideId: Long): Observable<GroupInfo>

    /**
     * groupIds is one String value that Retrofit percent-encodes as a single field. Any separator
     * between the ids is chosen by the caller and survives encoding; a comma, for example, is
     * escaped to %2C and decoded back by the server's form parser.
     */
    @FormUrlEncoded
    @POST("client/getUserChatGroupList")
    fun queryUserChatGroupList(@Field("groupIds") groupIds: String): Observable<GroupInfo>

    @FormUrlEncoded
    @POST("client/getGroupMouldInfo")
    fun queryGroupTemplateInfo(@Field("id") id: Long): Observable<TemplateGroupInfo>

    /**
     * This list call lives under guide/, while the single-item lookup above lives under client/.
     * Both use the GroupMould naming and return TemplateGroupInfo.
     */
    @FormUrlEncoded
    @POST("guide/getGroupMouldList")
    fun queryGroupTemplateList(
        @Field("startIndex") startIndex: Int,
        @Field("num") number: Int
    ): Observable<TemplateGroupInfo>

    /**
     * Sends four fields: the paging pair, guideId as a Long and type as an Int.
     */
    @FormUrlEncoded
    @POST("client/getGroupListWithGuideId")
    fun queryGroupList(
        @Field("startIndex") startIndex: Int,
        @Field("num") number: Int,
        @Field("guideId") guideId: Long,
        @Field("type") type: Int
    ): Observable<GroupInfo>

    /**
     * The Kotlin parameter scenicSpotId is sent as the form field sightsId.
     */
    @FormUrlEncoded
    @POST("client/getSightsInfoWithSightsId")
    fun queryScenicSpotInfo(@Field("sightsId") scenicSpotId: Long): Observable<ScenicSpotInfo>

    @FormUrlEncoded
    @POST("client/getGuideRecordInfo")
    fun querySelfKnowledgeInfo(@Field("userId") userId: Long): Observable<SelfKnowledgeInfo>

    @FormUrlEncoded
    @POST("client/getCommunityInfo")
    fun queryCommunityInfo(@Field("communityId") communityId: Long): Observable<CommunityInfo>

    @FormUrlEncoded
    @POST("client/getMouldLabelList")
    fun queryTemplateTags(@Field("mouldType") mouldType: Int): Observable<TemplateTagInfo>

    @FormUrlEncoded
    @POST("client/getGuideList")
    fun queryOrangeListByFilter(
        @Field("startIndex") startIndex: Int,
        @Field("num") number: Int,
        @Field("isRecommend") isRecommend: Int?,
        @Field("gender") gender: Int?,
        @Field("grade") grade: Int?,
        @Field("tourTime") tourTime: Int?,
        @Field("hasLegally") hasLegally: Int?,
        @Field("language") language: String?,
        @Field("region") region: String?,
        @Field("freeStartTime") freeStartTime: Long?,
        @Field("freeEndTime") freeEndTime: Long?,
        @Field("isCarStatus") isCarStatus: Int?,
        @Field("sortType") sortType: Int?
    ): Observable<PersonInfo>

    @FormUrlEncoded
    @POST("client/getSearchKeyword")
    fun queryOrangeKeyByInput(
        @Field("type") type: Int,
        @Field("keyword") keyword: String
    ): Observable<GuideKeyInfo>

    /**
     * This call and queryOrangeFilterTimeList below take no arguments and post empty bodies.
     */
    @POST("client/getGrade")
    fun queryOrangeFilterLevelList(): Observable<GuideFilterLevelInfo>

    @POST("client/getTourTime")
    fun queryOrangeFilterTimeList(): Observable<GuideFilterTimeInfo>

    /**
     * The type argument is sent under the field name OPType with exactly that casing;
     * concernCommunity uses the same field name for its type.
     */
    @FormUrlEncoded
    @POST("client/focusOP")
    fun concernGuide(@Field("guideId") guideId: Long, @Field("OPType") type: Int): Observable<EmptyEntity>

    @FormUrlEncoded
    @POST("client/focusOPCommunity")
    fun concernCommunity(@Field("communityId") communityId: Long, @Field("OPType") type: Int): Observable<EmptyEntity>

    @FormUrlEncoded
    @POST("client/shareContent")
    fun shareContent(@Field("contentId") contentId: Long): Observable<EmptyEntity>

    @FormUrlEncoded
    @POST("client/praiseContent")
    fun praiseContent(@Field("contentId") contentId: Long, @Field("type") type: Int): Observable<EmptyEntity>

    /**
     * content is sent as one form value, so any structure inside it is built by the caller before
     * the call.
     */
    @FormUrlEncoded
    @POST("client/setShareLog")
    fun shareRewards(@Field("content") content: String): Observable<EmptyEntity>

    @FormUrlEncoded
    @POST("client/shareActivity")
    fun shareQuestionActiveThemeRewards(@Field("activityId") activityId: Long): Observable<EmptyEntity>

    /**
     * Two field names are snake_case (card_no, idcard_number) and two are camelCase, and they must
     * match exactly as written. The response type is BankCardInfoResp, which is separate from the
     * BankCardInfo that queryBankCardInfo returns.
     */
    @FormUrlEncoded
    @POST("guide/userBindingBank")
    fun bindBankCard(
        @Field("card_no") cardNo: String,
        @Field("mobile") mobile: String,
        @Field("realName") realName: String,
        @Field("idcard_number") idCardNo: String
    ): Observable<BankCardInfoResp>

    /**
     * Sends only card_no, the same field name bindBankCard uses for the card number.
     */
    @FormUrlEncoded
    @POST("guide/unBundlingBank")
    fun unbindBankCard(@Field("card_no") cardNo: String): Observable<EmptyEntity>

    /**
     * The Float balance is sent as amount after conversion with String.valueOf, so 12.5f becomes
     * amount=12.5. Floats of ten million or more switch to exponent form, so 1.0E7f is sent as
     * 1.0E7.
     */
    @FormUrlEncoded
    @POST("guide/createCashOrder")
    fun withdraw(
        @Field("amount") balance: Float,
        @Field("payPassword") pwd: String,
        @Field("cashType") cashType: Int
    ): Observable<EmptyEntity>

    /**
     * This call and queryIntegralInfo take no arguments. Nothing in the body names the user, so
     * the request carries no user id at all.
     */
    @POST("guide/getBankInfo")
    fun queryBankCardInfo(): Observable<BankCardInfo>

    @POST("guide/getGuideIntegral")
    fun queryIntegralInfo(): Observable<IntegralInfo>

    /**
     * The encrypt argument goes out under the one-letter field s, with whatever value the caller
     * computed. areaCode and mobile are separate fields, as they are in register.
     */
    @FormUrlEncoded
    @POST("smsCode/getMobileCode")
    fun queryVerificationCode(
        @Field("s") encrypt: String,
        @Field("areaCode") areaCode: String,
        @Field("mobile") mobile: String,
        @Field("type") type: Int,
        @Field("userType") userType: Int
    ): Observable<EmptyEntity>

    /**
     * Sends mobile, code and type only. Unlike queryVerificationCode, it includes no areaCode or
     * userType.
     */
    @FormUrlEncoded
    @POST("smsCode/validateCode")
    fun assertVerifyCodeRight(
        @Field("mobile") mobile: String,
        @Field("code") code: String,
        @Field("type") type: Int
    ): Observable<EmptyEntity>

    /**
     * Sends nine fields. The three Longs (tourStartTime, legallyTime, birthday) go out as bare
     * decimal digits with no unit attached. legallyLanguages and legallyPhotos are single strings,
     * so several values must already be joined by the caller.
     */
    @FormUrlEncoded
    @POST("guide/guideCertificate")
    fun certificate(
        @Field("realName") realName: String,
        @Field("identityNum") identityNum: String,
        @Field("tourStartTime") tourStartTime: Long,
        @Field("legallyNumber") legallyNumber: String,
        @Field("legallyLanguages") legallyLanguages: String,
        @Field("legallyPhotos") legallyPhotos: String,
        @Field("legallyTime") legallyTime: Long,
        @Field("other") other: String,
        @Field("birthday") birthday: Long
    ): Observable<EmptyEntity>

    /**
     * isCertificateCar is sent as the status field and data as modData.
     */
    @FormUrlEncoded
    @POST("guide/carCertificate")
    fun certificateCar(
        @Field("status") isCertificateCar: Int,
        @Field("modData") data: String
    ): Observable<EmptyEntity>

    /**
     * The whole edit travels as one modData string, the same field name certificateCar uses.
     */
    @FormUrlEncoded
    @POST("guide/modGuideObj")
    fun editPersonInfo(@Field("modData") data: String): Observable<EmptyEntity>

    @POST("client/getUploadToken")
    fun queryUploadToken(): Observable<PictureUploadTokenInfo>

    /**
     * smsCode comes first here but last in resetPassword. Retrofit maps each argument by its
     * annotation, so parameter order only changes the order of fields in the body.
     */
    @FormUrlEncoded
    @POST("client/changePayPassword")
    fun resetPayPassword(
        @Field("smsCode") smsCode: String,
        @Field("platformId") platformId: String,
        @Field("payPassword") password: String
    ): Observable<EmptyEntity>

    @FormUrlEncoded
    @POST("client/setPayPassword")
    fun setPayPassword(@Field("payPassword") pwd: String): Observable<EmptyEntity>

    /**
     * Posts no arguments, so the body does not say which user's pay-password state is being asked
     * for.
     */
    @POST("client/getPayPasswordStateWithUserId")
    fun hasPayPassword(): Observable<HasPayPasswordInfo>

    @FormUrlEncoded
    @POST("client/userFeedback")
    fun feedback(@Field("content") content: String): Observable<EmptyEntity>

    /**
     * The type argument is sent as setupType, and content is passed through as a free string.
     */
    @FormUrlEncoded
    @POST("client/setUserSetup")
    fun changeUserSettingsConfig(@Field("setupType") type: Int, @Field("content") content: String): Observable<EmptyEntity>

    @FormUrlEncoded
    @POST("client/setContentByStudy")
    fun studyContent(@Field("contentId") contentId: Long): Observable<EmptyEntity>

    /**
     * logout, sign, queryVersion and questionShareCard all take no arguments and send empty POST
     * bodies.
     */
    @POST("client/logout")
    fun logout(): Observable<EmptyEntity>

    @POST("client/sign")
    fun sign(): Observable<EmptyEntity>

    @POST("client/getVersion")
    fun queryVersion(): Observable<VersionInfo>

    @POST("client/sharePersonalCard")
    fun questionShareCard(): Observable<EmptyEntity>

    @FormUrlEncoded
    @POST("client/shareActivityFront")
    fun questionShareActivityFront(@Field("activityId") activityId: Long): Observable<EmptyEntity>
    /* --- client [function end] --- */

    /* --- 订单 ---*/
    @FormUrlEncoded
    @POST("guide/guideAgreeOrRefuseOrder")
    fun dealOrder(
        @Field("order_no") orderNo: String,
        @Field("type") type: Int,
        @Field("refuseReason") refuseReason: String
    ): Observable<EmptyEntity>

    /**
     * order_no in snake_case is the field name for the order number in every order call here,
     * including refundOrder and queryOrderInfo.
     */
    @FormUrlEncoded
    @POST("guide/guideCancelOrder")
    fun cancelOrder(
        @Field("order_no") orderNo: String,
        @Field("cancelReason") cancelReason: String
    ): Observable<EmptyEntity>

    @FormUrlEncoded
    @POST("guide/guideApplyRefund")
    fun refundOrder(
        @Field("order_no") orderNo: String,
        @Field("refundReason") refundReason: String
    ): Observable<EmptyEntity>

    /**
     * Sends the paging pair plus an Int status filter, which is passed through unchanged.
     */
    @FormUrlEncoded
    @POST("order/getOrderList")
    fun queryOrderList(
        @Field("startIndex") startIndex: Int,
        @Field("num") number: Int,
        @Field("status") status: Int
    ): Observable<OrderInfo>

    @FormUrlEncoded
    @POST("order/getOrderInfo")
    fun queryOrderInfo(@Field("order_no") orderNo: String): Observable<OrderInfo>
    /* --- 订单 ---*/

    @FormUrlEncoded
    @POST("account/login")
    fun login(
        @Field("platformId") platformId: String,
        @Field("loginType") loginType: String,
        @Field("password") password: String?,
        @Field("smsCode") verifyCode: String?,
        @Field("platform") platform: Int,
        @Field("userType") userType: Int
    ): Observable<PersonInfo>

    /**
     * verifyCode is sent as smsCode, the same mapping that login and register use.
     */
    @FormUrlEncoded
    @POST("account/changePassword")
    fun resetPassword(
        @Field("platformId") platformId: String,
        @Field("userType") userType: Int,
        @Field("password") password: String,
        @Field("smsCode") verifyCode: String
    ): Observable<EmptyEntity>

    /**
     * fillInvitationCode is nullable, so a null invite code leaves that field out of the body. The
     * platform argument is sent as client here, whereas login sends its platform argument as
     * platform.
     */
    @FormUrlEncoded
    @POST("account/register")
    fun register(
        @Field("platformId") platformId: String,
        @Field("password") password: String,
        @Field("smsCode") verifyCode: String,
        @Field("fillInvitationCode") invitedCode: String?,
        @Field("client") platform: Int,
        @Field("userType") userType: Int,
        @Field("areaCode") areaCode: String
    ): Observable<PersonInfo>

    /* --- comments [function start] --- */
    @FormUrlEncoded
    @POST("comment/getCommentList")
    fun queryCommentsList(
        @Field("startIndex") startIndex: Int,
        @Field("num") number: Int,
        @Field("contentId") contentId: Long
    ): Observable<CommentsInfo>

    /**
     * Returns the same CommentsInfo type as the paged comment list, but takes only contentId and
     * sends no paging fields.
     */
    @FormUrlEncoded
    @POST("comment/getHotCommentList")
    fun queryCommentsHotList(@Field("contentId") contentId: Long): Observable<CommentsInfo>

    /**
     * The commentId argument is sent as the generic field id.
     */
    @FormUrlEncoded
    @POST("comment/getCommentInfo")
    fun querySubjectCommentsInfo(@Field("id") commentId: Long): Observable<CommentsInfo>

    /**
     * The first argument, named commentId, is sent as the contentId field. image is a non-null
     * String, so the field is present in every request.
     */
    @FormUrlEncoded
    @POST("comment/commentContent")
    fun createComments(
        @Field("contentId") commentId: Long,
        @Field("content") content: String,
        @Field("image") image: String
    ): Observable<CommentsInfo>

    /**
     * The argument named contentId is sent as the commentId field, and type is passed through
     * unchanged.
     */
    @FormUrlEncoded
    @POST("comment/commentPraise")
    fun praiseComments(
        @Field("commentId") contentId: Long,
        @Field("type") type: Int
    ): Observable<EmptyEntity>
    /* --- comments [function end] --- */

    /* --- reply [function start] --- */
    @FormUrlEncoded
    @POST("reply/getReplyList")
    fun querySubCommentsList(
        @Field("startIndex") startIndex: Int,
        @Field("num") number: Int,
        @Field("commentId") commentId: Long,
        @Field("sortType") sortType: Int
    ): Observable<ReplyInfo>

    /**
     * The commentId argument is sent as id, the same field name that querySubjectCommentsInfo
     * uses.
     */
    @FormUrlEncoded
    @POST("reply/getReplyInfo")
    fun querySubjectReplyInfo(@Field("id") commentId: Long): Observable<ReplyInfo>

    /**
     * The target id is sent as id, next to an Int replyType. The content and image strings are
     * passed through as in createComments.
     */
    @FormUrlEncoded
    @POST("reply/replyComment")
    fun createSubComments(
        @Field("replyType") replyType: Int,
        @Field("id") commentId: Long,
        @Field("content") content: String,
        @Field("image") image: String
    ): Observable<ReplyInfo>

    /**
     * The commentId argument is sent as replyId, alongside an Int type.
     */
    @FormUrlEncoded
    @POST("reply/replyPraise")
    fun praiseSubComments(
        @Field("replyId") commentId: Long,
        @Field("type") type: Int
    ): Observable<EmptyEntity>
    /* --- reply [function end] --- */

    /* --- concern [function start] --- */
    @FormUrlEncoded
    @POST("guide/guideCollectionList")
    fun queryDemandConcernList(
        @Field("startIndex") startIndex: Int,
        @Field("num") number: Int
    ): Observable<DemandConcernInfo>

    /**
     * This call and enrolDemand below post the same demandId and type pair to different guide/
     * paths.
     */
    @FormUrlEncoded
    @POST("guide/guideCollectionDemand")
    fun concernDemand(
        @Field("demandId") demandId: Long,
        @Field("type") type: Int
    ): Observable<EmptyEntity>

    @FormUrlEncoded
    @POST("guide/guideSignUpDemand")
    fun enrolDemand(
        @Field("demandId") demandId: Long,
        @Field("type") type: Int
    ): Observable<EmptyEntity>
    /* --- concern [function end] --- */

    /* --- demand [function start] --- */
    @FormUrlEncoded
    @POST("demand/getDemandList")
    fun queryDemandList(
        @Field("startIndex") startIndex: Int,
        @Field("num") num: Int,
        @Field("isRecommend") isRecommend: Int?,
        @Field("groupNature") groupNature: Int?,
        @Field("guideGender") guideGender: Int?,
        @Field("orderFood") orderFood: Int?,
        @Field("guideLv") guideLevel: Int?,
        @Field("orderByType") orderByType: Int?
    ): Observable<DemandInfo>

    /**
     * Takes a single demandId and returns the same DemandInfo type as the filtered list.
     */
    @FormUrlEncoded
    @POST("demand/getDemandInfo")
    fun queryDemandInfo(@Field("demandId") demandId: Long): Observable<DemandInfo>
    /* --- demand [function end] --- */

    /* --- 位置 ---*/
    @POST("position/getPositionTime")
    fun queryPositionConst(): Observable<PositionConstInfo>

    /**
     * positionStr is sent as one form value named position, so its inner format is built by the
     * caller.
     */
    @FormUrlEncoded
    @POST("position/reportPos")
    fun uploadPosition(@Field("position") positionStr: String): Observable<EmptyEntity>

    /**
     * Pairs the String groupId with an Int type and parses the answer as PositionInfo.
     */
    @FormUrlEncoded
    @POST("position/getPosition")
    fun queryPositionList(
        @Field("groupId") groupId: String,
        @Field("type") type: Int
    ): Observable<PositionInfo>
    /* --- 位置 ---*/

    @FormUrlEncoded
    @POST("guide/getFocusMyList")
    fun queryFansList(
        @Field("startIndex") startIndex: Int,
        @Field("num") number: Int
    ): Observable<FansInfo>

    /**
     * Takes a Long transferId and an Int type; dealGroupApply below has the same shape with
     * applyId instead.
     */
    @FormUrlEncoded
    @POST("guide/guideAgreeOrRefuseTransfer")
    fun dealGroupTransfer(
        @Field("transferId") transferId: Long,
        @Field("type") type: Int
    ): Observable<EmptyEntity>

    @FormUrlEncoded
    @POST("guide/guideAgreeOrRefuseApply")
    fun dealGroupApply(
        @Field("applyId") applyId: Long,
        @Field("type") type: Int
    ): Observable<EmptyEntity>

    /**
     * Sends five fields: userId, userType, praiseId, praiseType and a separate type, each as an
     * Int or Long in decimal text.
     */
    @FormUrlEncoded
    @POST("guide/answerPraise")
    fun praiseQuestionRank(
        @Field("userId") userId: Long,
        @Field("userType") userType: Int,
        @Field("praiseId") praiseId: Long,
        @Field("praiseType") praiseType: Int,
        @Field("type") type: Int
    ): Observable<EmptyEntity>

    /**
     * The content argument is sent under the field name question.
     */
    @FormUrlEncoded
    @POST("guide/guideAnswer")
    fun uploadGuideAnswer(
        @Field("type") type: Int,
        @Field("question") content: String
    ): Observable<EmptyEntity>

    /* --- 橙人问答 ---*/
    @POST("answer/getAnswerConfig")
    fun queryQuestionActiveConfig(): Observable<QuestionActiveConfigInfo>

    @FormUrlEncoded
    @POST("answer/getAnswerActivityList")
    fun queryQuestionActiveList(
        @Field("startIndex") startIndex: Int,
        @Field("num") num: Int,
        @Field("type") type: Int
    ): Observable<QuestionActiveInfo>

    /**
     * Returns the same QuestionActiveInfo type as the paged activity list, but for a single
     * activityId.
     */
    @FormUrlEncoded
    @POST("answer/getAnswerActivityInfo")
    fun queryQuestionActivityInfo(@Field("activityId") activityId: Long): Observable<QuestionActiveInfo>

    @FormUrlEncoded
    @POST("guide/bespeakAnswerActivity")
    fun questionBookActiveTheme(@Field("activityId") activityId: Long): Observable<EmptyEntity>

    @FormUrlEncoded
    @POST("question/getActivityQuestionList")
    fun queryQuestionListForActivity(@Field("activityId") activityId: Long): Observable<QuestionInfo>

    /**
     * Adds startTime and endTime Longs, sent as decimal digits, to the paging pair and activityId.
     */
    @FormUrlEncoded
    @POST("arena/getArenaMatchActivityList")
    fun queryActiveQuestionsRankList(
        @Field("startIndex") startIndex: Int,
        @Field("num") num: Int,
        @Field("activityId") activityId: Long,
        @Field("startTime") startTime: Long,
        @Field("endTime") endTime: Long
    ): Observable<ArenaRankInfo>

    @FormUrlEncoded
    @POST("guide/getGuideChallengeArenaList")
    fun queryMyChallengeList(
        @Field("startIndex") startIndex: Int,
        @Field("num") num: Int,
        @Field("type") type: Int
    ): Observable<ArenaInfo>

    /**
     * accuracy and answerTime are Floats converted with String.valueOf, so 0.85f is sent as 0.85.
     * question is one string value built by the caller. The answer is parsed as
     * QuestionArenaResultInfo.
     */
    @FormUrlEncoded
    @POST("guide/challengerArenaMatchActivity")
    fun challengeActiveQuestions(
        @Field("activityId") activityId: Long,
        @Field("score") score: Int,
        @Field("accuracy") accuracy: Float,
        @Field("answerTime") answerTime: Float,
        @Field("question") question: String
    ): Observable<QuestionArenaResultInfo>

    @FormUrlEncoded
    @POST("guide/challengerActivityDeductNum")
    fun challengerActiveThemeFront(@Field("activityId") activityId: Long): Observable<EmptyEntity>

    /**
     * Takes no arguments and posts an empty body.
     */
    @POST("answer/getHomeList")
    fun queryQuestionHomeList(): Observable<QuestionHomeInfo>

    /**
     * num comes before type here; both are Ints passed through unchanged.
     */
    @FormUrlEncoded
    @POST("question/getRandomQuestionList")
    fun queryRandomQuestionList(
        @Field("num") number: Int,
        @Field("type") type: Int
    ): Observable<QuestionInfo>

    @FormUrlEncoded
    @POST("question/getQuestionHardList")
    fun queryQuestionArenaCreateConfig(
        @Field("startIndex") startIndex: Int,
        @Field("num") num: Int
    ): Observable<QuestionArenaCreateConfigInfo>

    /**
     * hard is a Long while num is an Int, and both are sent as decimal text.
     */
    @FormUrlEncoded
    @POST("question/getHardQuestionList")
    fun queryRandomQuestionArenaList(
        @Field("num") num: Int,
        @Field("hard") hard: Long
    ): Observable<QuestionInfo>

    @FormUrlEncoded
    @POST("guide/guideIntegralExchangeOrangeMoney")
    fun questionExchangeMoney(@Field("orangeMoney") orangeMoney: Int): Observable<EmptyEntity>

    /**
     * Sends ten fields. hardId, the counts and score go out as numbers, accuracy and answerTime as
     * Float text, and comment, slogan and question as free strings. questionNum, orangeMoney and
     * arenaNum are the same three fields that questionCreateArenaFront sends.
     */
    @FormUrlEncoded
    @POST("guide/guideCreateArena")
    fun createArena(
        @Field("hardId") hardId: Long,
        @Field("questionNum") questionNum: Int,
        @Field("orangeMoney") orangeMoney: Int,
        @Field("arenaNum") arenaNum: Int,
        @Field("score") score: Int,
        @Field("accuracy") accuracy: Float,
        @Field("answerTime") answerTime: Float,
        @Field("comment") comment: String,
        @Field("slogan") slogan: String,
        @Field("question") question: String
    ): Observable<EmptyEntity>

    /**
     * Sends only questionNum, orangeMoney and arenaNum, and parses the answer as
     * QuestionArenaCreateFrontInfo.
     */
    @FormUrlEncoded
    @POST("guide/guideCreateArenaFront")
    fun questionCreateArenaFront(
        @Field("questionNum") questionNum: Int,
        @Field("orangeMoney") orangeMoney: Int,
        @Field("arenaNum") arenaNum: Int
    ): Observable<QuestionArenaCreateFrontInfo>

    /**
     * isEnd and isChallenge are Int flags sent as numbers next to the paging pair.
     */
    @FormUrlEncoded
    @POST("arena/getArenaList")
    fun queryArenaList(
        @Field("startIndex") startIndex: Int,
        @Field("num") num: Int,
        @Field("isEnd") isEnd: Int,
        @Field("isChallenge") isChallenge: Int
    ): Observable<ArenaInfo>

    @FormUrlEncoded
    @POST("guide/getGuideArenaList")
    fun queryMyArenaList(
        @Field("startIndex") startIndex: Int,
        @Field("num") number: Int,
        @Field("type") type: Int
    ): Observable<ArenaInfo>

    @FormUrlEncoded
    @POST("arena/getArenaInfo")
    fun queryArenaInfo(@Field("arenaId") arenaId: Long): Observable<ArenaInfo>

    /**
     * Takes only arenaId; challengerArena below takes arenaId plus the result fields.
     */
    @FormUrlEncoded
    @POST("guide/challengerArenaFront")
    fun challengerArenaFront(@Field("arenaId") arenaId: Long): Observable<EmptyEntity>

    /**
     * Sends the same score, accuracy, answerTime and question fields as challengeActiveQuestions,
     * keyed by arenaId instead of activityId. It returns EmptyEntity rather than
     * QuestionArenaResultInfo.
     */
    @FormUrlEncoded
    @POST("guide/challengerArena")
    fun challengerArena(
        @Field("arenaId") arenaId: Long,
        @Field("score") score: Int,
        @Field("accuracy") accuracy: Float,
        @Field("answerTime") answerTime: Float,
        @Field("question") question: String
    ): Observable<EmptyEntity>

    /**
     * Sends arenaId plus two separate Ints, type and praiseType.
     */
    @FormUrlEncoded
    @POST("guide/guideArenaPraise")
    fun praiseArena(
        @Field("arenaId") arenaId: Long,
        @Field("type") type: Int,
        @Field("praiseType") praiseType: Int
    ): Observable<EmptyEntity>

    @FormUrlEncoded
    @POST("guide/giveUpArena")
    fun questionArenaGiveUp(@Field("frontId") frontId: Long): Observable<EmptyEntity>

    /**
     * signQuestion, queryQuestionEventMessage and queryQuestionMessageListState take no arguments
     * and send empty POST bodies.
     */
    @POST("guide/guideJoinQuestion")
    fun signQuestion(): Observable<EmptyEntity>

    @POST("guide/getMessageList")
    fun queryQuestionEventMessage(): Observable<QuestionMarqueeInfo>

    @POST("message/getAnswerMessageList")
    fun queryQuestionMessageListState(): Observable<QuestionMsgAllInfo>

    @FormUrlEncoded
    @POST("message/getArenaMessageList")
    fun queryQuestionMsgArenaList(
        @Field("startIndex") startIndex: Int,
        @Field("num") number: Int
    ): Observable<QuestionMsgArenaInfo>

    /**
     * Paged like the message lists, but posts to a guide/ path and returns QuestionPrizeInfo.
     */
    @FormUrlEncoded
    @POST("guide/getAnswerUserPrizeList")
    fun queryQuestionPrizeList(
        @Field("startIndex") startIndex: Int,
        @Field("num") number: Int
    ): Observable<QuestionPrizeInfo>

    @FormUrlEncoded
    @POST("guide/guideExchangePrize")
    fun questionPrizeChanceDown(@Field("prizeId") prizeId: Long): Observable<EmptyEntity>

    @FormUrlEncoded
    @POST("message/getArenaSystemMessageList")
    fun queryQuestionMsgSysList(
        @Field("startIndex") startIndex: Int,
        @Field("num") number: Int
    ): Observable<QuestionMsgSysInfo>

    /**
     * Sends content and type, in that order, as two fields.
     */
    @FormUrlEncoded
    @POST("guide/reportAnswer")
    fun questionReportAnswer(
        @Field("content") content: String,
        @Field("type") type: Int
    ): Observable<EmptyEntity>

    /**
     * This call and queryArenaChampionList below post the same four fields, the paging pair plus a
     * startTime/endTime range of Longs. They differ only in path and in the response type
     * (ArenaWeeklyChallengerInfo versus ArenaWeeklyChampionInfo).
     */
    @FormUrlEncoded
    @POST("arena/getChallengerArenaList")
    fun queryArenaChallengerList(
        @Field("startIndex") startIndex: Int,
        @Field("num") num: Int,
        @Field("startTime") startTime: Long,
        @Field("endTime") endTime: Long
    ): Observable<ArenaWeeklyChallengerInfo>

    @FormUrlEncoded
    @POST("arena/getChallengerList")
    fun queryArenaChampionList(
        @Field("startIndex") startIndex: Int,
        @Field("num") num: Int,
        @Field("startTime") startTime: Long,
        @Field("endTime") endTime: Long
    ): Observable<ArenaWeeklyChampionInfo>

    @FormUrlEncoded
    @POST("question/getQuestionTrainRanking")
    fun queryGuideLearnRankList(
        @Field("startIndex") startIndex: Int,
        @Field("num") num: Int
    ): Observable<GuideLearnRankInfo>

    /**
     * Sends the same fields and returns the same GuideLearnRankInfo type as
     * queryGuideLearnRankList, but on the getQuestionTrainSpeed path.
     */
    @FormUrlEncoded
    @POST("question/getQuestionTrainSpeed")
    fun queryGuideLearnPercentList(
        @Field("startIndex") startIndex: Int,
        @Field("num") num: Int
    ): Observable<GuideLearnRankInfo>
    /* --- 橙人问答 ---*/

    /* --- 抽奖 ---*/
    @FormUrlEncoded
    @POST("guide/getLuckDrawList")
    fun queryRaffleMemberList(
        @Field("startIndex") startIndex: Int,
        @Field("num") num: Int,
        @Field("groupId") groupId: String
    ): Observable<RaffleMemberInfo>

    /**
     * Sends the same paging pair and String groupId as queryRaffleMemberList, and parses the
     * answer as RaffleResultInfo.
     */
    @FormUrlEncoded
    @POST("guide/getLuckDrawLog")
    fun queryRaffleResultList(
        @Field("startIndex") startIndex: Int,
        @Field("num") num: Int,
        @Field("groupId") groupId: String
    ): Observable<RaffleResultInfo>

    /**
     * Sends only groupId and parses the answer as RaffleStateInfo.
     */
    @FormUrlEncoded
    @POST("guide/getGroupGuide")
    fun isRaffleEnable(@Field("groupId") groupId: String): Observable<RaffleStateInfo>

    /**
     * prize is a single string value, so several prizes must already be combined into one text by
     * the caller; activityName is passed through as free text.
     */
    @FormUrlEncoded
    @POST("guide/publishLuckDraw")
    fun createRaffle(
        @Field("groupId") groupId: String,
        @Field("prize") prize: String,
        @Field("activityName") activityName: String
    ): Observable<EmptyEntity>
    /* --- 抽奖 ---*/

    /* --- 群聊 ---*/
    @FormUrlEncoded
    @POST("group/getGroupInfo")
    fun queryGroupInfo(@Field("groupId") groupId: String): Observable<GroupInfo>

    /**
     * month is a Long sent as decimal text; the response is the same GroupInfo type as
     * queryGroupInfo.
     */
    @FormUrlEncoded
    @POST("group/getThisMonthGroupTime")
    fun queryGroupInfoByMonth(@Field("month") month: Long): Observable<GroupInfo>

    /**
     * The tourist list and the guide list below both take only groupId and return PersonInfo,
     * while the gray tourist list returns MemberTouristGrayInfo.
     */
    @FormUrlEncoded
    @POST("group/getGroupVisitorList")
    fun queryGroupMemberTouristList(@Field("groupId") groupId: String): Observable<PersonInfo>

    @FormUrlEncoded
    @POST("group/getGroupGuideList")
    fun queryGroupMemberGuideList(@Field("groupId") groupId: String): Observable<PersonInfo>

    @FormUrlEncoded
    @POST("group/getGroupVisitorNotList")
    fun queryGroupMemberTouristGrayList(@Field("groupId") groupId: String): Observable<MemberTouristGrayInfo>

    /**
     * previousGroupId is nullable and is sent as groupId; when it is null, Retrofit omits the
     * field, so the body has no groupId at all. The three Longs go out as decimal text, and
     * contacts, guides, destinationInfo and carryInfo are single strings built by the caller.
     */
    @FormUrlEncoded
    @POST("guide/createGroup")
    fun createGroup(
        @Field("groupIcon") groupIcon: String,
        @Field("groupName") groupName: String,
        @Field("startTime") startTime: Long,
        @Field("endTime") endTime: Long,
        @Field("meetingTime") meetingTime: Long,
        @Field("startLocation") startLocation: String,
        @Field("endLocation") endLocation: String,
        @Field("contacts") contacts: String,
        @Field("guides") guides: String,
        @Field("destinationInfo") destinationInfo: String,
        @Field("carryInfo") carryInfo: String,
        @Field("travelType") travelType: Int,
        @Field("groupId") previousGroupId: String?
    ): Observable<GroupInfo>

    /**
     * This call and inviteTourist below post the same groupId and invites pair to different guide/
     * paths.
     */
    @FormUrlEncoded
    @POST("guide/inviteGuide")
    fun inviteGuide(
        @Field("groupId") groupId: String,
        @Field("invites") invites: String
    ): Observable<EmptyEntity>

    @FormUrlEncoded
    @POST("guide/inviteVisitor")
    fun inviteTourist(
        @Field("groupId") groupId: String,
        @Field("invites") invites: String
    ): Observable<EmptyEntity>

    @FormUrlEncoded
    @POST("group/guideEndGroup")
    fun finishGroup(@Field("groupId") groupId: String): Observable<EmptyEntity>

    /**
     * members is sent as the field guide here, and as visitor in deleteGroupMemberTourist below.
     */
    @FormUrlEncoded
    @POST("guide/guideDelGroupGuide")
    fun deleteGroupMemberGuide(
        @Field("groupId") groupId: String,
        @Field("guide") members: String
    ): Observable<EmptyEntity>

    @FormUrlEncoded
    @POST("guide/guideDelGroupVisitor")
    fun deleteGroupMemberTourist(
        @Field("groupId") groupId: String,
        @Field("visitor") members: String
    ): Observable<EmptyEntity>

    @FormUrlEncoded
    @POST("group/delGroup")
    fun deleteGroup(@Field("groupId") groupId: String): Observable<EmptyEntity>

    /**
     * Sends the same fields as createGroup except startTime, endTime and travelType. Here groupId
     * is required and comes last.
     */
    @FormUrlEncoded
    @POST("group/modGroupInfo")
    fun editGroupInfo(
        @Field("groupIcon") groupIcon: String,
        @Field("groupName") groupName: String,
        @Field("meetingTime") meetingTime: Long,
        @Field("startLocation") startLocation: String,
        @Field("endLocation") endLocation: String,
        @Field("contacts") contacts: String,
        @Field("guides") guides: String,
        @Field("destinationInfo") destinationInfo: String,
        @Field("carryInfo") carryInfo: String,
        @Field("groupId") groupId: String
    ): Observable<GroupInfo>

    /**
     * tags is sent as label, the same mapping that createTripTemplate uses; the answer is parsed
     * as GroupInfo.
     */
    @FormUrlEncoded
    @POST("group/addGroupMould")
    fun createGroupTemplate(
        @Field("groupIcon") groupIcon: String,
        @Field("groupName") groupName: String,
        @Field("startLocation") startLocation: String,
        @Field("endLocation") endLocation: String,
        @Field("destinationInfo") destinationInfo: String,
        @Field("carryInfo") carryInfo: String,
        @Field("label") tags: String
    ): Observable<GroupInfo>

    @FormUrlEncoded
    @POST("travel/createImageTravel")
    fun createTripImage(
        @Field("groupId") groupId: String,
        @Field("travelImage") travelImage: String
    ): Observable<TripInfo>

    /**
     * activeDate is sent as groupDate, and isFreeStyle is an Int flag. The four list-like values
     * are each one caller-built string.
     */
    @FormUrlEncoded
    @POST("travel/createTravel")
    fun createTrip(
        @Field("groupId") groupId: String,
        @Field("vehicles") vehicles: String,
        @Field("scenicSpots") scenicSpots: String,
        @Field("dinners") dinners: String,
        @Field("hotels") hotels: String,
        @Field("groupDate") activeDate: Long,
        @Field("isFreeStyle") isFreeStyle: Int
    ): Observable<TripInfo>

    /**
     * editTrip and editTripImage both post to travel/modTravelInfo. This one sends the vehicle,
     * spot, dinner and hotel strings and returns EmptyEntity, while editTripImage sends
     * travelImage and returns TripInfo; both send travelType.
     */
    @FormUrlEncoded
    @POST("travel/modTravelInfo")
    fun editTrip(
        @Field("travelId") travelId: Long,
        @Field("travelType") travelType: Int,
        @Field("vehicles") vehicles: String,
        @Field("scenicSpots") scenicSpots: String,
        @Field("dinners") dinners: String,
        @Field("hotels") hotels: String,
        @Field("isFreeStyle") isFreeStyle: Int
    ): Observable<EmptyEntity>

    /**
     * Shares its path with editTrip but sends only travelId, travelType and travelImage.
     */
    @FormUrlEncoded
    @POST("travel/modTravelInfo")
    fun editTripImage(
        @Field("travelId") travelId: Long,
        @Field("travelType") travelType: Int,
        @Field("travelImage") travelImage: String
    ): Observable<TripInfo>

    /**
     * groupMouldId is a String here, while queryGroupTemplateInfo takes a Long id. tags is sent as
     * label.
     */
    @FormUrlEncoded
    @POST("travel/addTravelMould")
    fun createTripTemplate(
        @Field("groupMouldId") groupMouldId: String,
        @Field("travelType") travelType: Int,
        @Field("travelName") travelName: String,
        @Field("vehicles") vehicles: String,
        @Field("scenicSpots") scenicSpots: String,
        @Field("dinners") dinners: String,
        @Field("hotels") hotels: String,
        @Field("isFreeStyle") isFreeStyle: Int,
        @Field("travelImage") travelImage: String,
        @Field("label") tags: String
    ): Observable<EmptyEntity>

    /**
     * accountId is sent as platformId, the same field name that login and register use for the
     * account.
     */
    @FormUrlEncoded
    @POST("guide/transferGroup")
    fun groupAssign(
        @Field("groupId") groupId: String,
        @Field("platformId") accountId: String
    ): Observable<EmptyEntity>
    /* --- 群聊 ---*/

    /* --- 通告 ---*/
    @FormUrlEncoded
    @POST("notice/getNoticeList")
    fun queryMsgContentList(
        @Field("startIndex") startIndex: Int,
        @Field("num") number: Int,
        @Field("noticeType") type: Int,
        @Field("groupId") groupId: String
    ): Observable<MsgContentInfo>

    /**
     * notifyId is sent as the generic field id, as it is in queryMsgContentMemberList below.
     */
    @FormUrlEncoded
    @POST("notice/getNoticeInfo")
    fun queryMsgContentInfo(@Field("id") notifyId: Long): Observable<MsgContentInfo>

    @FormUrlEncoded
    @POST("notice/getNoticeRelationVisitor")
    fun queryMsgContentMemberList(@Field("id") notifyId: Long): Observable<MsgContentMemberInfo>

    /**
     * The type argument is sent as noticeType, the same field name that queryMsgContentList and
     * createMsgContent use.
     */
    @FormUrlEncoded
    @POST("notice/getNoticeMouldList")
    fun queryMsgContentTemplateList(
        @Field("startIndex") startIndex: Int,
        @Field("num") number: Int,
        @Field("noticeType") type: Int
    ): Observable<MsgContentTxtTemplateInfo>

    /**
     * photo is sent as noticePics and assignMemberStr as user, and publishTime is a Long. The
     * response type MsgContentInfoCreateResp differs from the MsgContentInfo that the list and
     * detail calls return.
     */
    @FormUrlEncoded
    @POST("notice/publishNotice")
    fun createMsgContent(
        @Field("groupId") groupId: String,
        @Field("noticeType") type: Int,
        @Field("noticeContent") content: String,
        @Field("noticePics") photo: String,
        @Field("publishTime") publishTime: Long,
        @Field("user") assignMemberStr: String
    ): Observable<MsgContentInfoCreateResp>
    /* --- 通告 ---*/

    /* --- 投票 ---*/
    @FormUrlEncoded
    @POST("vote/getVoteList")
    fun queryMsgVoteList(
        @Field("startIndex") startIndex: Int,
        @Field("num") number: Int,
        @Field("groupId") groupId: String
    ): Observable<VoteInfo>

    /**
     * Takes a single voteId and returns the same VoteInfo type as the paged vote list.
     */
    @FormUrlEncoded
    @POST("vote/getVoteInfo")
    fun queryMsgVoteInfo(@Field("voteId") voteId: Long): Observable<VoteInfo>

    /**
     * type is a String here, not the Int used by most calls, so it is sent as whatever text the
     * caller passes.
     */
    @FormUrlEncoded
    @POST("vote/getVoteUserList")
    fun queryMsgVoteMemberList(
        @Field("startIndex") startIndex: Int,
        @Field("num") number: Int,
        @Field("voteId") voteId: Long,
        @Field("type") type: String
    ): Observable<MsgVoteMemberInfo>

    /**
     * The Long argument named member is sent as optionId next to voteId and the paging pair.
     */
    @FormUrlEncoded
    @POST("vote/getVoteWithVisitor")
    fun queryMsgVoteMemberSelectList(
        @Field("startIndex") startIndex: Int,
        @Field("num") number: Int,
        @Field("voteId") voteId: Long,
        @Field("optionId") member: Long
    ): Observable<MsgVoteMemberInfo>

    /**
     * photo is sent as pics and assignMemberStr as user, the same user field that createMsgContent
     * uses. endTime is a Long in decimal text. The answer is parsed as VoteInfo.
     */
    @FormUrlEncoded
    @POST("vote/publishVote")
    fun createMsgVote(
        @Field("groupId") groupId: String,
        @Field("theme") theme: String,
        @Field("option") option: String,
        @Field("voteType") voteType: Int,
        @Field("endTime") endTime: Long,
        @Field("pics") photo: String,
        @Field("user") assignMemberStr: String
    ): Observable<VoteInfo>
    /* --- 投票 ---*/

    /* --- 消息模块 ---*/
    @POST("message/getMessageList")
    fun queryMessageAllInfo(): Observable<MsgAllInfo>

    /**
     * From here through queryMsgEvaluationList, each message list posts only startIndex and num;
     * the calls differ by path and response type.
     */
    @FormUrlEncoded
    @POST("message/getSystemMessageList")
    fun queryMsgSystemList(
        @Field("startIndex") startIndex: Int,
        @Field("num") number: Int
    ): Observable<MsgSysInfo>

    @FormUrlEncoded
    @POST("message/getGroupUpdateMessageList")
    fun queryGroupUpdateMessageList(
        @Field("startIndex") startIndex: Int,
        @Field("num") number: Int
    ): Observable<MsgGroupUpdateInfo>

    /**
     * Paged order messages are parsed as MsgOrderInfo, a separate type from the OrderInfo that the
     * order calls return.
     */
    @FormUrlEncoded
    @POST("message/getOrderMessageList")
    fun queryMsgOrderList(
        @Field("startIndex") startIndex: Int,
        @Field("num") number: Int
    ): Observable<MsgOrderInfo>

    @FormUrlEncoded
    @POST("message/getBalanceMessageList")
    fun queryMsgBalanceList(
        @Field("startIndex") startIndex: Int,
        @Field("num") number: Int
    ): Observable<MsgBalanceInfo>

    @FormUrlEncoded
    @POST("message/getFocusMessageList")
    fun queryMsgConcernList(
        @Field("startIndex") startIndex: Int,
        @Field("num") number: Int
    ): Observable<MsgConcernInfo>

    /**
     * Paged demand messages are parsed as MsgDemandInfo, a separate type from the DemandInfo that
     * the demand calls return.
     */
    @FormUrlEncoded
    @POST("message/getDemandMessageList")
    fun queryMsgDemandList(
        @Field("startIndex") startIndex: Int,
        @Field("num") number: Int
    ): Observable<MsgDemandInfo>

    @FormUrlEncoded
    @POST("message/getCommunityMessageList")
    fun queryMsgCommunityList(
        @Field("startIndex") startIndex: Int,
        @Field("num") number: Int
    ): Observable<MsgCommunityInfo>

    /**
     * Paged evaluation messages are parsed as MsgEvaInfo, a separate type from the EvaluationInfo
     * returned by the two evaluation calls below.
     */
    @FormUrlEncoded
    @POST("message/getEvaluationMessageList")
    fun queryMsgEvaluationList(
        @Field("startIndex") startIndex: Int,
        @Field("num") number: Int
    ): Observable<MsgEvaInfo>
    /* --- 消息模块 ---*/

    /* --- guide知识学习 ---*/
    @FormUrlEncoded
    @POST("guide/publishPost")
    fun guidePublishPost(
        @Field("communityId") topicId: Long,
        @Field("title") title: String,
        @Field("postDescStr") data: String
    ): Observable<EmptyEntity>
    /* --- guide知识学习 ---*/

    @FormUrlEncoded
    @POST("evaluation/getEvaluationInfo")
    fun queryEvaluationInfo(@Field("id") evaId: Long): Observable<EvaluationInfo>

    /**
     * Sends the paging pair plus a Long guideId and an Int type, and returns the same
     * EvaluationInfo type as queryEvaluationInfo.
     */
    @FormUrlEncoded
    @POST("evaluation/getGuideEvaluationListNew")
    fun queryEvaluationList(
        @Field("startIndex") startIndex: Int,
        @Field("num") number: Int,
        @Field("guideId") guideId: Long,
        @Field("type") type: Int
    ): Observable<EvaluationInfo>
}
