/*
 * Holds one user's profile, is registered with a DAO by DaoSession, and turns raw profile fields
 * into display values. The display helpers read the public fields directly: displayName prefers
 * realName over nickName, lvRes and lvTypeRes pick drawable ids from lv, guideLv and the audit
 * status, lvExp reads a value table by level, and rate turns the evaluation text into a
 * percentage. update copies most fields from another instance onto this one, leaving userId and
 * several other fields as they were. As an ApiEntity it also carries a nested data Wrapper, which
 * extraReal returns.
 */
package com.garbelor.guide.question.db;

import android.support.annotation.NonNull;

import com.garbelor.guide.question.BaseEntity;
import com.garbelor.guide.question.R;
import com.garbelor.guide.question.api.ApiEntity;
import com.garbelor.guide.question.api.resp.CertificateInfo;

import java.util.List;

/**
 * 用户信息 dbEntity
 */
public class PersonInfo extends ApiEntity {

    /**
     * Starts at 0 rather than null for instances made with the no-argument constructor; the full
     * constructor and setUserId can still set null, and update never changes it.
     */
    public Long userId = 0L;
    public Integer userType;
    public String telephone;
    public String nickName;
    public String icon;
    /**
     * Level read by lvRes and lvExp; both treat null or anything below 1 as level 1.
     */
    public Integer lv;
    public String integral;
    /**
     * Kept as text; rate parses it as a float, so non-numeric text shows as no rating instead of
     * failing.
     */
    public String evaluation;
    public String realName;
    public String location;
    public Integer gender;
    public Long birthday;
    public String legallyNumber;
    public String legallyLanguages;
    public String legallyPhotos;
    public Long legallyTime;
    public Integer canDriver;
    public Integer canProvideLine;
    public Integer canAnswer;
    public String familiarPlace;                //擅长地点
    public String guideKeyword;                 //导游关键字
    public Integer customTourism;               //定制游偏好
    public String lifeMotto;                    //座右铭
    public Integer status;                      //认证状态 · 1 未认证，2 认证中，3 认证失败，4 已认证
    public String blackList;
    public Integer tourTime;
    public Integer isRecommend;
    public Long recommendTime;
    public Integer gag;
    public Long applyTime;
    public Integer freeTime;
    public Integer setFreeTime;                 //空闲时间代码
    public String balance;
    public String myInvitationCode;
    public String fillInvitationCode;
    public Long tourStartTime;
    public String identityNum;
    public String other;
    public String lifeIcon;
    public String experience;
    public String RYToken;
    public Integer isDishonesty;                    //是否失信 1-失信
    public String areaCode;
    public Integer carStatus;                       //车辆认证状态，1未认证，2认证中，3不通过，4已认证
    public String bonus;
    public Integer isCashBonus;                     //是否提现
    public Integer isAllCash;
    public Integer guideLv;                         //等级
    public Integer guideLvStatus;                   //申请等级状态
    public String isFocus;
    /**
     * Not a parameter of the full constructor; only direct assignment or update fills it.
     */
    public CertificateInfo carInfo;

    /**
     * 跟新数据，排除ID
     */
    public void update(PersonInfo personInfo) {
        // Copies field by field from personInfo, which must not be null. userId, userType,
        // telephone, blackList, lifeIcon, RYToken, areaCode, isFocus and select are not copied and
        // keep their current values, while null values in the source do overwrite the fields that
        // are copied.
        this.freeTime = personInfo.freeTime;
        this.isDishonesty = personInfo.isDishonesty;
        this.nickName = personInfo.nickName;
        this.icon = personInfo.icon;
        this.lv = personInfo.lv;
        this.integral = personInfo.integral;
        this.evaluation = personInfo.evaluation;
        this.realName = personInfo.realName;
        this.location = personInfo.location;
        this.gender = personInfo.gender;
        this.birthday = personInfo.birthday;
        this.legallyNumber = personInfo.legallyNumber;
        this.legallyLanguages = personInfo.legallyLanguages;
        this.legallyPhotos = personInfo.legallyPhotos;
        this.legallyTime = personInfo.legallyTime;
        this.canDriver = personInfo.canDriver;
        this.canProvideLine = personInfo.canProvideLine;
        this.canAnswer = personInfo.canAnswer;
        this.familiarPlace = personInfo.familiarPlace;
        this.guideKeyword = personInfo.guideKeyword;
        this.customTourism = personInfo.customTourism;
        this.lifeMotto = personInfo.lifeMotto;
        this.status = personInfo.status;
        this.tourTime = personInfo.tourTime;
        this.isRecommend = personInfo.isRecommend;
        this.recommendTime = personInfo.recommendTime;
        this.gag = personInfo.gag;
        this.applyTime = personInfo.applyTime;
        this.balance = personInfo.balance;
        this.myInvitationCode = personInfo.myInvitationCode;
        this.fillInvitationCode = personInfo.fillInvitationCode;
        this.tourStartTime = personInfo.tourStartTime;
        this.identityNum = personInfo.identityNum;
        this.other = personInfo.other;
        this.experience = personInfo.experience;
        this.lifeMotto = personInfo.lifeMotto;
        this.carStatus = personInfo.carStatus;
        this.bonus = personInfo.bonus;
        this.isCashBonus = personInfo.isCashBonus;
        this.isAllCash = personInfo.isAllCash;
        this.guideLv = personInfo.guideLv;
        this.guideLvStatus = personInfo.guideLvStatus;
        this.setFreeTime = personInfo.setFreeTime;
        this.carInfo = personInfo.carInfo;
    }

    /**
     * Delegates to displayName with no length limit, so it returns null when realName is empty or
     * null and nickName is null.
     */
    @Override
    public String toString() {
        return displayName();
    }

    /**
     * Passing -1 turns truncation off, because the length check needs a positive limit.
     */
    public String displayName() {
        return displayName(-1);
    }

    /**
     * A non-empty realName wins; an empty or null realName falls back to nickName, even when that
     * is null or empty.
     */
    public String displayName(int length) {
        String result;
        if (realName != null && realName.length() > 0) {
            result = realName;
        } else {
            result = nickName;
        }
        // Keeps the first length characters and appends two dots, so the result is length plus two
        // long: with length 4, "abcdefg" becomes "abcd.." and a 4-character name stays whole.
        if (length > 0 && result != null && result.length() > length) result = result.substring(0, length) + "..";
        return result;
    }

    /**
     * Maps the four STATUS constants to their labels; any other value, including null, gives an
     * empty string.
     */
    public String statusText() {
        if (STATUS_NORMAL == status) return "未认证";
        if (STATUS_AUDIT_ING == status) return "认证中";
        if (STATUS_FAILURE == status) return "认证失败";
        if (STATUS_AUDITED == status) return "已认证";
        return "";
    }

    /**
     * Same mapping as statusText, but reads carStatus and compares it against the CAR_STATUS
     * constants.
     */
    public String carStatusText() {
        if (CAR_STATUS_NORMAL == carStatus) return "未认证";
        if (CAR_STATUS_AUDIT_ING == carStatus) return "认证中";
        if (CAR_STATUS_FAILURE == carStatus) return "认证失败";
        if (CAR_STATUS_AUDITED == carStatus) return "已认证";
        return "";
    }

    /**
     * True only when status matches STATUS_AUDITED; lvRes uses this to choose between the coloured
     * and gray level icons.
     */
    public boolean isAuditedState() {
        return STATUS_AUDITED == status;
    }

    public boolean isUnAuditState() {
        return STATUS_NORMAL == status;
    }

    /**
     * Clamps the level into the icon range for the user's tier. A null level or one below 1
     * becomes 1; guideLv 2 caps it at 13, guideLv above 2 caps it at 18, and a null guideLv or one
     * of 1 or less caps it at 5. Example: lv 20 with guideLv 3 gives 18, index 17; lv 7 with no
     * guideLv gives 5, index 4.
     */
    public int lvRes() {
        int value = lv == null || lv < 1 ? 1 : lv;
        if (guideLv!=null && guideLv>1){
            if (guideLv==2){
                if (value > 13) value = 13;
            }else{
                if (value > 18) value = 18;
            }
        } else {
            if (value > 5) value = 5;
        }
        // Every cap is at most 18, so idx stays within the 18-entry icon tables.
        int idx = value - 1;
        // Audited users get the LV_ACTIVATED icon and everyone else the LV_GRAY icon at the same
        // index.
        return isAuditedState() ? LV_ACTIVATED[idx] : LV_GRAY[idx];
    }

    /**
     * Picks the header gradient with the same guideLv split as lvRes: 2 gives the second gradient,
     * above 2 the third, and null or 1 or less the base one.
     */
    public int lvTypeRes() {
        return guideLv!=null && guideLv>1 ? (guideLv == 2 ? R.drawable.integral_header_gradient_2 : R.drawable.integral_header_gradient_3) :
                R.drawable.integral_header_gradient;
    }

    /**
     * Treats level n as index n - 1, and levels past the end of the table reuse its last entry.
     * LV_EXP has 17 values, so lv 3 returns 199, lv 17 reads index 16, and lv 25 also returns
     * 79999.
     */
    public int lvExp() {
        int level;
        if (lv == null || lv < 1) { // 等级为空
            // A null, zero or negative lv uses the first entry, 49.
            level = LV_EXP[0];
        } else if (lv - 1 > LV_EXP.length - 1) { // 等级超过上限
            level = LV_EXP[LV_EXP.length - 1];
        } else {
            level = LV_EXP[lv - 1];
        }
        return level;
    }

    /**
     * Returns the dishonesty label when isDishonesty is 1. Otherwise it gives evaluation as a
     * percentage of a five-point scale, or the no-rating label when evaluation is missing,
     * unparsable, zero or negative.
     */
    public String rate() {
        String result;
        if (isDishonesty != null && isDishonesty == 1){
            result = "失信";
        } else {
            if (evaluation != null && evaluation.length() > 0) {
                try {
                    float x = Float.parseFloat(evaluation);
                    // Values above 5 are clamped, so the percentage never goes over 100.
                    if (x > 5) x = 5;
                    if (x > 0) {
                        // Multiplying by 20 maps 0..5 onto 0..100, and the int cast drops the
                        // fraction: 4.37 becomes 87.4, shown as "87%", while 6 is clamped to 5 and
                        // shows "100%".
                        int value = (int) (x * 20);
                        return String.valueOf(value) + "%";
                    }
                } catch (Exception e) {
                    // A parse failure is only logged, and control falls through to the no-rating
                    // label below.
                    e.printStackTrace();
                }
            }

            result = "暂无";
        }

        return result;
    }

    /**
     * Neither constructor nor update sets it, so each new instance starts with false.
     */
    public boolean select;

    /**
     * User type codes are Integer objects, unlike the int gender codes below.
     */
    public static final Integer USER_TYPE_TOURIST = 1;
    public static final Integer USER_TYPE_GUIDE = 2;
    public static final Integer USER_TYPE_AGENCY = 3;

    public static final int GENDER_FEMALE = 0;
    public static final int GENDER_MALE = 1;

    /**
     * Drawable ids for levels 1 to 18 when audited; lvRes indexes it by the clamped level minus
     * one.
     */
    private static final int[] LV_ACTIVATED = new int[]{
            R.mipmap.level_a1,
            R.mipmap.level_a2,
            R.mipmap.level_a3,
            R.mipmap.level_a4,
            R.mipmap.level_a5,
            R.mipmap.level_a6,
            R.mipmap.level_a7,
            R.mipmap.level_a8,
            R.mipmap.level_a9,
            R.mipmap.level_a10,
            R.mipmap.level_a11,
            R.mipmap.level_a12,
            R.mipmap.level_a13,
            R.mipmap.level_a14,
            R.mipmap.level_a15,
            R.mipmap.level_a16,
            R.mipmap.level_a17,
            R.mipmap.level_a18,
    };

    /**
     * Gray counterparts of LV_ACTIVATED, in the same order and of the same length, used when
     * status is not audited.
     */
    private static final int[] LV_GRAY = new int[]{
            R.mipmap.level_b1,
            R.mipmap.level_b2,
            R.mipmap.level_b3,
            R.mipmap.level_b4,
            R.mipmap.level_b5,
            R.mipmap.level_b6,
            R.mipmap.level_b7,
            R.mipmap.level_b8,
            R.mipmap.level_b9,
            R.mipmap.level_b10,
            R.mipmap.level_b11,
            R.mipmap.level_b12,
            R.mipmap.level_b13,
            R.mipmap.level_b14,
            R.mipmap.level_b15,
            R.mipmap.level_b16,
            R.mipmap.level_b17,
            R.mipmap.level_b18,
    };

    /**
     * Returned by lvExp, one entry per level from 1 to 17, which is one entry fewer than the icon
     * tables.
     */
    private static final int[] LV_EXP = new int[]{
            49,
            99,
            199,
            399,
            599,
            899,
            1299,
            1999,
            2999,
            4999,
            7999,
            11999,
            17999,
            24999,
            34999,
            49999,
            79999
    };

    // 认证状态
    public static final Integer STATUS_AUDITED = 4; // 已认证
    public static final Integer STATUS_FAILURE = 3; // 认证失败
    public static final Integer STATUS_AUDIT_ING = 2; // 认证中
    public static final Integer STATUS_NORMAL = 1; // 未认证

    // 车辆认证状态，1未认证，2认证中，3不通过，4已认证
    public static final Integer CAR_STATUS_AUDITED = 4; // 已认证
    public static final Integer CAR_STATUS_FAILURE = 3; // 认证失败
    public static final Integer CAR_STATUS_AUDIT_ING = 2; // 认证中
    public static final Integer CAR_STATUS_NORMAL = 1; // 未认证
    /**
     * Hands back the data wrapper as this object's payload, whatever was last assigned to data.
     */
    @NonNull
    @Override
    public Object extraReal() throws Exception {
        return data;
    }

    public Wrapper data;
    /**
     * Payload holder: a nested user object, a single guide, lists of guides and visitors, and a
     * count.
     */
    public static class Wrapper extends BaseEntity {
        public Wrapper2 userObj;
        public PersonInfo guideObj;
        public List<PersonInfo> guideList;
        public List<PersonInfo> visitorList;
        public Long count;
    }

    /**
     * Reached through Wrapper.userObj; it pairs a user profile with RYToken, areaCode and
     * platformId strings.
     */
    public static class Wrapper2 extends BaseEntity {
        public PersonInfo userInfo;
        public String RYToken;
        public String areaCode;
        public String platformId;
    }

    /**
     * The accessors below read and write the public fields directly, with no checks or
     * conversions.
     */
    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Integer getUserType() {
        return userType;
    }

    public void setUserType(Integer userType) {
        this.userType = userType;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Integer getLv() {
        return lv;
    }

    public void setLv(Integer lv) {
        this.lv = lv;
    }

    public String getIntegral() {
        return integral;
    }

    public void setIntegral(String integral) {
        this.integral = integral;
    }

    public String getEvaluation() {
        return evaluation;
    }

    public void setEvaluation(String evaluation) {
        this.evaluation = evaluation;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Integer getGender() {
        return gender;
    }

    public void setGender(Integer gender) {
        this.gender = gender;
    }

    public Long getBirthday() {
        return birthday;
    }

    public void setBirthday(Long birthday) {
        this.birthday = birthday;
    }

    public String getLegallyNumber() {
        return legallyNumber;
    }

    public void setLegallyNumber(String legallyNumber) {
        this.legallyNumber = legallyNumber;
    }

    public String getLegallyLanguages() {
        return legallyLanguages;
    }

    public void setLegallyLanguages(String legallyLanguages) {
        this.legallyLanguages = legallyLanguages;
    }

    public String getLegallyPhotos() {
        return legallyPhotos;
    }

    public void setLegallyPhotos(String legallyPhotos) {
        this.legallyPhotos = legallyPhotos;
    }

    public Long getLegallyTime() {
        return legallyTime;
    }

    public void setLegallyTime(Long legallyTime) {
        this.legallyTime = legallyTime;
    }

    public Integer getCanDriver() {
        return canDriver;
    }

    public void setCanDriver(Integer canDriver) {
        this.canDriver = canDriver;
    }

    public Integer getCanProvideLine() {
        return canProvideLine;
    }

    public void setCanProvideLine(Integer canProvideLine) {
        this.canProvideLine = canProvideLine;
    }

    public Integer getCanAnswer() {
        return canAnswer;
    }

    public void setCanAnswer(Integer canAnswer) {
        this.canAnswer = canAnswer;
    }

    public String getFamiliarPlace() {
        return familiarPlace;
    }

    public void setFamiliarPlace(String familiarPlace) {
        this.familiarPlace = familiarPlace;
    }

    public String getGuideKeyword() {
        return guideKeyword;
    }

    public void setGuideKeyword(String guideKeyword) {
        this.guideKeyword = guideKeyword;
    }

    public Integer getCustomTourism() {
        return customTourism;
    }

    public void setCustomTourism(Integer customTourism) {
        this.customTourism = customTourism;
    }

    public String getLifeMotto() {
        return lifeMotto;
    }

    public void setLifeMotto(String lifeMotto) {
        this.lifeMotto = lifeMotto;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getBlackList() {
        return blackList;
    }

    public void setBlackList(String blackList) {
        this.blackList = blackList;
    }

    public Integer getTourTime() {
        return tourTime;
    }

    public void setTourTime(Integer tourTime) {
        this.tourTime = tourTime;
    }

    public Integer getIsRecommend() {
        return isRecommend;
    }

    public void setIsRecommend(Integer isRecommend) {
        this.isRecommend = isRecommend;
    }

    public Long getRecommendTime() {
        return recommendTime;
    }

    public void setRecommendTime(Long recommendTime) {
        this.recommendTime = recommendTime;
    }

    public Integer getGag() {
        return gag;
    }

    public void setGag(Integer gag) {
        this.gag = gag;
    }

    public Long getApplyTime() {
        return applyTime;
    }

    public void setApplyTime(Long applyTime) {
        this.applyTime = applyTime;
    }

    public Integer getFreeTime() {
        return freeTime;
    }

    public void setFreeTime(Integer freeTime) {
        this.freeTime = freeTime;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getMyInvitationCode() {
        return myInvitationCode;
    }

    public void setMyInvitationCode(String myInvitationCode) {
        this.myInvitationCode = myInvitationCode;
    }

    public String getFillInvitationCode() {
        return fillInvitationCode;
    }

    public void setFillInvitationCode(String fillInvitationCode) {
        this.fillInvitationCode = fillInvitationCode;
    }

    public Long getTourStartTime() {
        return tourStartTime;
    }

    public void setTourStartTime(Long tourStartTime) {
        this.tourStartTime = tourStartTime;
    }

    public String getIdentityNum() {
        return identityNum;
    }

    public void setIdentityNum(String identityNum) {
        this.identityNum = identityNum;
    }

    public String getOther() {
        return other;
    }

    public void setOther(String other) {
        this.other = other;
    }

    public String getLifeIcon() {
        return lifeIcon;
    }

    public void setLifeIcon(String lifeIcon) {
        this.lifeIcon = lifeIcon;
    }

    public String getExperience() {
        return experience;
    }

    public void setExperience(String experience) {
        this.experience = experience;
    }

    public String getRYToken() {
        return RYToken;
    }

    public void setRYToken(String RYToken) {
        this.RYToken = RYToken;
    }

    public Integer getIsDishonesty() {
        return isDishonesty;
    }

    public void setIsDishonesty(Integer isDishonesty) {
        this.isDishonesty = isDishonesty;
    }

    public Integer getSetFreeTime() {
        return setFreeTime;
    }

    public void setSetFreeTime(Integer setFreeTime) {
        this.setFreeTime = setFreeTime;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public Integer getCarStatus() {
        return carStatus;
    }

    public void setCarStatus(Integer carStatus) {
        this.carStatus = carStatus;
    }

    public String getBonus() {
        return bonus;
    }

    public void setBonus(String bonus) {
        this.bonus = bonus;
    }

    public Integer getIsCashBonus() {
        return isCashBonus;
    }

    public void setIsCashBonus(Integer isCashBonus) {
        this.isCashBonus = isCashBonus;
    }

    public Integer getIsAllCash() {
        return isAllCash;
    }

    public void setIsAllCash(Integer isAllCash) {
        this.isAllCash = isAllCash;
    }

    public Integer getGuideLv() {
        return guideLv;
    }

    public void setGuideLv(Integer guideLv) {
        this.guideLv = guideLv;
    }

    public Integer getGuideLvStatus() {
        return guideLvStatus;
    }

    public void setGuideLvStatus(Integer guideLvStatus) {
        this.guideLvStatus = guideLvStatus;
    }

    /**
     * Leaves every field at its declared default: userId is 0, select is false and all other
     * fields are null.
     */
    public PersonInfo() {
    }

    /**
     * Sets every profile field from its parameter in declaration order. carInfo, isFocus, select
     * and data are not parameters and keep their defaults, and a null userId here replaces the 0
     * default.
     */
    public PersonInfo(Long userId, Integer userType, String telephone,
            String nickName, String icon, Integer lv, String integral,
            String evaluation, String realName, String location, Integer gender,
            Long birthday, String legallyNumber, String legallyLanguages,
            String legallyPhotos, Long legallyTime, Integer canDriver,
            Integer canProvideLine, Integer canAnswer, String familiarPlace,
            String guideKeyword, Integer customTourism, String lifeMotto,
            Integer status, String blackList, Integer tourTime,
            Integer isRecommend, Long recommendTime, Integer gag, Long applyTime,
            Integer freeTime, Integer setFreeTime, String balance,
            String myInvitationCode, String fillInvitationCode,
            Long tourStartTime, String identityNum, String other,
            String lifeIcon, String experience, String RYToken,
            Integer isDishonesty, String areaCode, Integer carStatus,
            String bonus, Integer isCashBonus, Integer isAllCash, Integer guideLv,
            Integer guideLvStatus) {
        this.userId = userId;
        this.userType = userType;
        this.telephone = telephone;
        this.nickName = nickName;
        this.icon = icon;
        this.lv = lv;
        this.integral = integral;
        this.evaluation = evaluation;
        this.realName = realName;
        this.location = location;
        this.gender = gender;
        this.birthday = birthday;
        this.legallyNumber = legallyNumber;
        this.legallyLanguages = legallyLanguages;
        this.legallyPhotos = legallyPhotos;
        this.legallyTime = legallyTime;
        this.canDriver = canDriver;
        this.canProvideLine = canProvideLine;
        this.canAnswer = canAnswer;
        this.familiarPlace = familiarPlace;
        this.guideKeyword = guideKeyword;
        this.customTourism = customTourism;
        this.lifeMotto = lifeMotto;
        this.status = status;
        this.blackList = blackList;
        this.tourTime = tourTime;
        this.isRecommend = isRecommend;
        this.recommendTime = recommendTime;
        this.gag = gag;
        this.applyTime = applyTime;
        this.freeTime = freeTime;
        this.setFreeTime = setFreeTime;
        this.balance = balance;
        this.myInvitationCode = myInvitationCode;
        this.fillInvitationCode = fillInvitationCode;
        this.tourStartTime = tourStartTime;
        this.identityNum = identityNum;
        this.other = other;
        this.lifeIcon = lifeIcon;
        this.experience = experience;
        this.RYToken = RYToken;
        this.isDishonesty = isDishonesty;
        this.areaCode = areaCode;
        this.carStatus = carStatus;
        this.bonus = bonus;
        this.isCashBonus = isCashBonus;
        this.isAllCash = isAllCash;
        this.guideLv = guideLv;
        this.guideLvStatus = guideLvStatus;
    }

    /**
     * Only the exact text "1" in the isFocus string counts as true; null or any other text gives
     * false. Neither constructor nor update sets that field.
     */
    public boolean isFocus(){
        return "1".equals(isFocus);
    }
}
