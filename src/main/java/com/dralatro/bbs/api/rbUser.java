/*
 * Holds a user profile whose fields are all public, so callers read and write them directly. The
 * JSON constructor reads every key with a default and HTML-decodes the text values through
 * Utility. It maps the numbered keys sub_1 to sub_10 onto the per-subject fields in the same order
 * as the SUBJECT constants. The GRADE and SUBJECT constants name the numeric codes these fields
 * carry. toString prints account, subject and location fields, while toTeacherString prints a
 * different set that adds honour, address, asked, extra and online.
 */
package com.dralatro.bbs.api;

import com.dralatro.bbs.util.Utility;

import org.json.JSONObject;

public class rbUser
{
    /**
     * Raw server object kept for getProperty. It is null after the no-argument and deprecated
     * constructors.
     */
    protected JSONObject mJsonObject = null;
    public int mUid = 0;                //用户id
    public String mUserName = null;     //用户名
    public String mPassword = null;     //密码
    public String mSchoolName = null;    //学校名称
    public int mType = 0;               //用户权限类别
    public int mCharm = 0;              //魅力值
    public int mCredits = 0;            //积分
    public int mMoney = 0;              //财富值
    public String mComment = null;      //备注
    public String mHonour = null;       //荣誉
    public int mAsked = 0;              //被提问数
    /**
     * Defaults to 99. The JSON constructor also falls back to 99 when extra is missing, unlike the
     * other integers, which fall back to 0.
     */
    public int mExtra = 99;
    public int mOnLine = 0;             //在线时间
    public String mRealName = null;     //真实姓名
    /**
     * Starts at -1, but the JSON constructor uses 0 when gender is absent, so -1 survives only the
     * other two constructors.
     */
    public int mGender = -1;            //性别
    public String mEmail = null;        //电子邮箱
    public String mAddress = null;      //通讯地址
    public String mZip = null;          //邮编
    public String mQQ = null;           //QQ号码
    public String mTel = null;          //固定电话
    public String mMobile = null;       //手机号
    public String mSign = null;         //签名
    public int mGrade = 0;              //年级
    /**
     * There is one field per numbered subject, mPubChi for 1 through mPubSci for 10. SUBJECT_OTHER
     * (99) has no matching field.
     */
    public int mPubChi = 0;             //语文
    public int mPubMat = 0;             //数学
    public int mPubEng = 0;             //英语
    public int mPubPhy = 0;             //物理
    public int mPubChy = 0;             //化学
    public int mPubBio = 0;             //生物
    public int mPubPol = 0;             //政治
    public int mPubHis = 0;             //历史
    public int mPubGeo = 0;             //地理
    public int mPubSci = 0;             //科学
    public int mProvinceId = 0;         //省份id
    public int mCityId = 0;             //城市id
    public int mDistrictId = 0;         //区县id
    public int mSchoolId = 0;           //学校id
    public String mAvatar = null;       //用户头像链接

    /**
     * The high byte is the school stage and the low byte is the year within it: 0x0101 to 0x0103
     * are preschool, 0x0201 to 0x0209 are primary and junior, and 0x0301 to 0x0303 are senior. For
     * example, GRADE_JUNIOR_TWO is 0x0208, decimal 520, which is stage 2, year 8. The junior
     * grades continue the stage 2 numbering after primary year 6.
     */
    public static final int GRADE_DEFAULT = 0x0;                    //默认
    public static final int GRADE_BABY_ONE = 0x0101;                //学前一
    public static final int GRADE_BABY_TWO = 0x0102;                //学前二
    public static final int GRADE_BABY_THREE = 0x0103;              //学前三
    public static final int GRADE_PRIMARY_ONE = 0x0201;             //小学一
    public static final int GRADE_PRIMARY_TWO = 0x0202;             //小学二
    public static final int GRADE_PRIMARY_THREE = 0x0203;           //小学三
    public static final int GRADE_PRIMARY_FOUR = 0x0204;            //小学四
    public static final int GRADE_PRIMARY_FIVE = 0x0205;            //小学五
    public static final int GRADE_PRIMARY_SIX = 0x0206;             //小学六
    public static final int GRADE_JUNIOR_ONE = 0x0207;              //初中一
    public static final int GRADE_JUNIOR_TWO = 0x0208;              //初中二
    public static final int GRADE_JUNIOR_THREE = 0x0209;            //初中三
    public static final int GRADE_SENIOR_ONE = 0x0301;              //高中一
    public static final int GRADE_SENIOR_TWO = 0x0302;              //高中二
    public static final int GRADE_SENIOR_THREE = 0x0303;            //高中三

    /**
     * Codes 1 to 10 match the sub_N keys read by the JSON constructor. 0 is the default, and 99
     * lies outside that numbered range.
     */
    public static final int SUBJECT_DEFAULT = 0;                    //默认
    public static final int SUBJECT_CHINESE = 1;                    //语文
    public static final int SUBJECT_MATH = 2;                       //数学
    public static final int SUBJECT_ENGLISH = 3;                    //英语
    public static final int SUBJECT_PHYSICS = 4;                    //物理
    public static final int SUBJECT_CHEMISTRY = 5;                  //化学
    public static final int SUBJECT_BIOLOGY = 6;                    //生物
    public static final int SUBJECT_POLITICS = 7;                   //政治
    public static final int SUBJECT_HISTORY = 8;                    //历史
    public static final int SUBJECT_GEOGRAPHY = 9;                  //地理
    public static final int SUBJECT_SCIENCE = 10;                   //科学
    public static final int SUBJECT_OTHER = 99;                     //其它

    /**
     * Leaves every field at its declared default: null strings, 0 counts, gender -1, extra 99, and
     * no JSON, so getProperty returns null.
     */
    public rbUser()
    {
    }

    //登陆用户
    @Deprecated
    public rbUser(String avatar, String realname, int grade, int province, int city, int district, String school,
            int pub_chi, int pub_mat, int pub_eng, int pub_phy, int pub_chy, int pub_bio, int pub_pol, int pub_his, int pub_geo, int pub_sci)
    {
        // Only the avatar, real name, grade, location ids, school name and subject values are set.
        // uid, username, gender (still -1) and the JSON object keep their defaults. The school
        // argument goes to mSchoolName, while mSchoolId stays 0.
        mAvatar = avatar;
        mRealName = realname;
        mGrade = grade;
        mProvinceId = province;
        mCityId = city;
        mDistrictId = district;
        mSchoolName = school;
        mPubChi = pub_chi;
        mPubMat = pub_mat;
        mPubEng = pub_eng;
        mPubPhy = pub_phy;
        mPubChy = pub_chy;
        mPubBio = pub_bio;
        mPubPol = pub_pol;
        mPubHis = pub_his;
        mPubGeo = pub_geo;
        mPubSci = pub_sci;
    }

    //用户信息
    public rbUser(JSONObject jobj)
    {
        mJsonObject = jobj;
        // Catches any Exception, including decode failures from Utility.decodeHtml and the
        // NullPointerException raised by a null jobj. The stack trace is printed and every field
        // after the failing call keeps its default, so a partly filled user is still returned.
        try
        {
            mUid = mJsonObject.optInt("uid", 0);
            mUserName = Utility.decodeHtml(mJsonObject.optString("username", ""));
            mPassword = Utility.decodeHtml(mJsonObject.optString("password", ""));
            mRealName = Utility.decodeHtml(mJsonObject.optString("realname", ""));
            mAvatar = Utility.decodeHtml(mJsonObject.optString("avatar", ""));
            mGender = mJsonObject.optInt("gender", 0);
            mType = mJsonObject.optInt("type", 0);
            mCharm = mJsonObject.optInt("charm", 0);
            mMoney = mJsonObject.optInt("money", 0);
            mCredits = mJsonObject.optInt("credits", 0);
            mOnLine = mJsonObject.optInt("online", 0);
            mAddress = Utility.decodeHtml(mJsonObject.optString("address", ""));
            mComment = Utility.decodeHtml(mJsonObject.optString("comment", ""));
            mAsked = mJsonObject.optInt("asked", 0);
            mExtra = mJsonObject.optInt("extra", 99);
            mHonour = Utility.decodeHtml(mJsonObject.optString("honour", ""));

            // Stored as a raw integer without checking it against the GRADE constants. For
            // example, 0x0301 is the first senior year.
            mGrade = mJsonObject.optInt("grade", 0);

            // Keys sub_1 through sub_10 fill the subject fields in SUBJECT constant order, and a
            // missing key leaves 0.
            mPubChi = mJsonObject.optInt("sub_1", 0);
            mPubMat = mJsonObject.optInt("sub_2", 0);
            mPubEng = mJsonObject.optInt("sub_3", 0);
            mPubPhy = mJsonObject.optInt("sub_4", 0);
            mPubChy = mJsonObject.optInt("sub_5", 0);
            mPubBio = mJsonObject.optInt("sub_6", 0);
            mPubPol = mJsonObject.optInt("sub_7", 0);
            mPubHis = mJsonObject.optInt("sub_8", 0);
            mPubGeo = mJsonObject.optInt("sub_9", 0);
            mPubSci = mJsonObject.optInt("sub_10", 0);
            mSchoolId = mJsonObject.optInt("school_id", 0);
            mProvinceId = mJsonObject.optInt("province_id", 0);
            mCityId = mJsonObject.optInt("city_id", 0);
            mDistrictId = mJsonObject.optInt("district_id", 0);
            mSchoolName = Utility.decodeHtml( mJsonObject.optString("school_name", "") );
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        // Prints the password as read from JSON, together with the subject and location fields.
        // Honour, address, asked, extra and online appear only in toTeacherString.
        buf.append("uid:").append(mUid)
        .append(", type:").append(mType)
        .append(", username:").append(mUserName)
        .append(", realname:").append(mRealName)
        .append(", password:").append(mPassword)
        .append(", credits:").append(mCredits)
        .append(", money:").append(mMoney)
        .append(", charm:").append(mCharm)
        .append(", avatar:").append(mAvatar)
        .append(", comment:").append(mComment)
        .append(", grade:").append(mGrade)
        .append(", pubchi:").append(mPubChi)
        .append(", pubmat:").append(mPubMat)
        .append(", pubeng:").append(mPubEng)
        .append(", pubphy:").append(mPubPhy)
        .append(", pubchy:").append(mPubChy)
        .append(", pubbio:").append(mPubBio)
        .append(", pubpol:").append(mPubPol)
        .append(", pubhis:").append(mPubHis)
        .append(", pubgeo:").append(mPubGeo)
        .append(", pubsci:").append(mPubSci)
        .append(", province_id:").append(mProvinceId)
        .append(", city_id:").append(mCityId)
        .append(", district_id:").append(mDistrictId)
        .append(", school_id:").append(mSchoolId)
        .append(", school_name:").append(mSchoolName);
        return buf.toString();
    }

    /**
     * A shorter profile string that leaves out the password, subject and location fields but adds
     * honour, address, asked, extra and online. Null strings are appended as the text null.
     */
    public String toTeacherString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("uid:").append(mUid)
        .append(", type:").append(mType)
        .append(", username:").append(mUserName)
        .append(", realname:").append(mRealName)
        .append(", honour:").append(mHonour)
        .append(", credits:").append(mCredits)
        .append(", money:").append(mMoney)
        .append(", charm:").append(mCharm)
        .append(", avatar:").append(mAvatar)
        .append(", address:").append(mAddress)
        .append(", comment:").append(mComment)
        .append(", asked:").append(mAsked)
        .append(", extra:").append(mExtra)
        .append(", online:").append(mOnLine)
        .append(", grade:").append(mGrade)
        .append(", schoolName:").append(mSchoolName);
        return buf.toString();
    }

    public Object getProperty(String key)
    {
        // Reaches keys the constructor does not read, for example those behind mEmail or mSign,
        // which stay null. Returns null when the key is absent or when no JSON was given.
        return mJsonObject != null ? mJsonObject.opt(key) : null;
    }
}
