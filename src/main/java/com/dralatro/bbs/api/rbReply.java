/*
 * Holds one reply in a question-and-answer thread, built either from explicit values or from a
 * server JSON object. The JSON constructor reads each key with a default, HTML-decodes the text
 * values through Utility, and scales the seconds timestamp to milliseconds. Both constructors turn
 * the attach string into an image URL array through splitAttachToArray. The parsed JSONObject is
 * kept so getProperty can reach keys that have no field of their own. Only the agree count, agree
 * status and reply count have public setters, so those are the only values the public API can
 * change after construction.
 */
package com.dralatro.bbs.api;

import android.text.TextUtils;
import android.util.Log;

import com.dralatro.bbs.util.Utility;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class rbReply
{
    /**
     * Raw server object. It stays null when the field constructor is used, so getJsonObject then
     * returns null and getProperty returns null for every key.
     */
    protected JSONObject mJsonObj = null;//json串

    protected int mRid = 0;             //回复id
    protected int mMid = 0;             //问答id
    protected int mUid = 0;             //回复人id
    protected String mUserName = "";    //回复人用户名
    protected String mRealName = "";    //回复人真实名
    protected String mContent = "";     //回复内容
    /**
     * Image URLs parsed from mAttachString. When there are no images this is null, not an empty
     * array.
     */
    protected String[] mAttachArray = null; //回复附件链接列表
    /**
     * Attachment JSON text as received, kept next to the parsed array so getAttachString and
     * toString report it unchanged.
     */
    protected String mAttachString = "";
    protected String mAvatar = "";      //回复人头像
    protected int mAgree = 0;           //赞同数
    protected boolean mAgreeStatus = false;  //赞同状态
    protected int mReply = 0;           //追问数（回复数）
    /**
     * Milliseconds since the epoch when built from JSON. The field constructor stores its date
     * argument without scaling it.
     */
    protected long mDateline = 0;       //回复时间
    protected int mGender = 0;          //回复人性别
    protected int mType = 0;            //回复人类别

    public static final String KEY_RID = "rid";         //回复id key
    public static final String KEY_MID = "mid";         //问答id key
    public static final String KEY_UID = "uid";         //回复人id key
    public static final String KEY_USERNAME = "username";   //回复人用户名 key
    public static final String KEY_REALNAME = "realname";   //回复人真实姓名 key
    public static final String KEY_CONTENT = "content"; //回复内容 key
    public static final String KEY_ATTACH = "attach";   //回复附件 key
    public static final String KEY_AVATAR = "avatar";   //头像 key
    public static final String KEY_AGREE = "agree";     //赞同数 key
    public static final String KEY_AGREESTATUS = "agreed";   //赞同状态 key
    public static final String KEY_REPLY = "reply";     //追问数（回复数）key
    public static final String KEY_DATELINE = "dateline";   //回复时间 key
    public static final String KEY_GENDER = "gender";    //回复人性别 key
    public static final String KEY_TYPE = "type";       //回复人类别 key
    public static final String KEY_IMAGES = "images";   //回复图片链接列表 key
    public static final String KEY_AUTH = "auth";
    public static final String KEY_HONOUR = "honour";   //荣誉 key

    /**
     * @param rid       回复id
     * @param mid       问答id
     * @param uid       回复人id
     * @param username  回复人用户名
     * @param realname  回复人真实姓名
     * @param content   回复内容
     * @param attach    回复附件
     * @param avatar    回复人头像
     * @param agree     回复赞同数
     * @param date      回复时间
     * @param gender    回复人性别
     * @param type      回复人类别
     */
    public rbReply(int rid, int mid, int uid, String username, String realname, String content, String attach, String avatar, int agree, long date, int gender, int type)
    {
        mRid = rid;
        mUserName = username;
        mRealName = realname;
        mContent = content;
        // date is stored as given, without the times-1000 applied to JSON input, so callers must
        // pass milliseconds for getPostTime to show the right time.
        mDateline = date;
        mMid = mid;
        mUid = uid;
        mAttachString = attach;
        // mAttachString must be assigned first because the array is derived from it. mAgreeStatus
        // and mReply are not parameters here and stay false and 0.
        mAttachArray = splitAttachToArray(mAttachString);
        mAvatar = avatar;
        mAgree = agree;
        mGender = gender;
        mType = type;
    }

    /**
     * jobj must be non-null because the first optInt call dereferences it. Missing keys fall back
     * to 0 or an empty string.
     */
    public rbReply(JSONObject jobj)
    {
        mJsonObj = jobj;

        // The catch is needed because Utility.decodeHtml can throw UnsupportedEncodingException.
        // It is empty, so if one decode throws, every field assigned after that call keeps its
        // initial default.
        try
        {
            mRid = mJsonObj.optInt(KEY_RID, 0);
            mUserName = Utility.decodeHtml(mJsonObj.optString(KEY_USERNAME, ""));
            mRealName = Utility.decodeHtml(mJsonObj.optString(KEY_REALNAME, ""));
            mContent = Utility.decodeHtml(mJsonObj.optString(KEY_CONTENT, ""));
            // For example, a server value of 1500000000 seconds becomes 1500000000000 ms. A
            // missing key gives 0, which is the epoch.
            mDateline = mJsonObj.optLong(KEY_DATELINE, 0) * 1000;  //android时间是毫秒级，所以*1000
            mMid = mJsonObj.optInt(KEY_MID, 0);
            mUid = mJsonObj.optInt(KEY_UID, 0);
            mAttachString = Utility.decodeHtml(mJsonObj.optString(KEY_ATTACH, ""));
            mAttachArray = splitAttachToArray(mAttachString);
            mAvatar = Utility.decodeHtml(mJsonObj.optString(KEY_AVATAR, ""));
            mAgree = mJsonObj.optInt(KEY_AGREE, 0);
            // Any nonzero integer counts as agreed. A missing key reads as 0 and gives false.
            mAgreeStatus = mJsonObj.optInt(KEY_AGREESTATUS, 0)!=0 ? true : false;
            mReply = mJsonObj.optInt(KEY_REPLY, 0);
            mGender = mJsonObj.optInt(KEY_GENDER, 0);
            mType = mJsonObj.optInt(KEY_TYPE, 0);
        }
        catch(UnsupportedEncodingException e) {}
    }

    /**
     * Expects attach to be JSON object text such as {"images":[" a.jpg ","b.jpg"]}, which yields
     * ["a.jpg", "b.jpg"] after trimming. Returns null for a null or empty string, for text that
     * does not parse as an object, for an object without an images array, and for an empty array,
     * so callers must check for null rather than test the length.
     */
    public static String[] splitAttachToArray(String attach)
    {
        String[] imageArray = null;

        if(!TextUtils.isEmpty(attach))
        {
            JSONObject obj = null;
            try
            {
                obj = new JSONObject( attach );
            }
            catch( JSONException e)
            {
                // A parse failure is logged together with the offending text and reported as null
                // instead of being thrown.
                Log.e( "rbReply", "attach format or encode error, attach="+attach );
                return imageArray;
            }
            // optJSONArray gives null both when the key is absent and when its value is not an
            // array.
            JSONArray urlarr = obj.optJSONArray( KEY_IMAGES );
            if ( urlarr != null )
            {
                int imageCount = urlarr.length();
                if ( imageCount > 0 )
                {
                    imageArray = new String[imageCount];
                    for( int i = 0; i < imageCount; i++ )
                    {
                        // optString turns non-string elements into their string form, and trim
                        // removes whitespace around each URL.
                        imageArray[i] = urlarr.optString(i).trim();
                    }
                }
            }
        }
        return imageArray;
    }

    public JSONObject getJsonObject()
    {
        return mJsonObj;
    }

    public Object getProperty(String key)
    {
        // Reads straight from the stored JSON, so keys without a field, such as auth or honour,
        // are still reachable. Returns whatever value org.json holds, or null if the key is
        // absent.
        return mJsonObj != null ? mJsonObj.opt(key) : null;
    }

    public int getRid()
    {
        return mRid;
    }

    public String getUserName()
    {
        return mUserName;
    }

    public String getRealName()
    {
        return mRealName;
    }

    public String getContent()
    {
        return mContent;
    }

    public String getPostTime()
    {
        // Uses the device's default locale and time zone. A new SimpleDateFormat is built on every
        // call, so no formatter instance is shared between calls. A zero mDateline formats as the
        // epoch in that zone.
        Date date = new Date(mDateline);
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
        return format.format(date);
    }

    public long getPostTimeLong()
    {
        return mDateline;
    }

    public int getMid()
    {
        return mMid;
    }

    public int getUid()
    {
        return mUid;
    }

    public String[] getAttachArray()
    {
        return mAttachArray;
    }

    public String getAttachString()
    {
        return mAttachString;
    }

    public String getUserPhoto()
    {
        return mAvatar;
    }

    public int getAgree()
    {
        return mAgree;
    }

    public void setAgree(int agree)
    {
        mAgree = agree;
    }

    public boolean getAgreeStatus()
    {
        return mAgreeStatus;
    }

    public void setAgreeStatus(boolean agreestatus)
    {
        mAgreeStatus = agreestatus;
    }

    public int getReply()
    {
        return mReply;
    }

    public void setReply(int reply)
    {
        mReply = reply;
    }

    public int getGender()
    {
        return mGender;
    }

    public int getType()
    {
        return mType;
    }

    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        // Prints the raw attach string rather than the parsed array, and leaves out the agree
        // status.
        buf.append("rid:").append(mRid).append(",mid:").append(mMid).append(",uid:").append(mUid)
        .append(",username:").append(mUserName).append(",realname:").append(mRealName)
        .append(",content:").append(mContent).append(",attach:").append(mAttachString)
        .append(",avatar:").append(mAvatar).append(",agree:").append(mAgree)
        .append(",reply:").append(mReply).append(",posttime:").append(mDateline)
        .append(",gender:").append(mGender).append(",type:").append(mType);
        return buf.toString();
    }
}
