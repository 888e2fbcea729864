/*
 * Extends the reply model to a question topic. The parent constructors fill the shared fields:
 * ids, author, content, attachments, agree count and dateline. This class then adds the title,
 * teacher name and answer, favorite data, grade, subject, view and poke counts, status, solve data
 * and top mode. The JSON constructor calls the parent first, so mJsonObj is already set and the
 * shared keys are parsed before the topic keys are read from the same object. The favorite count
 * and status get setters alongside the inherited agree and reply setters.
 */
package com.dralatro.bbs.api;

import android.util.Log;

import com.dralatro.bbs.util.Utility;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class rbTopic extends rbReply
{
    private static final String TAG = "rbTopic";

    protected String mTeacherName = "";
    protected String mAnswer = "";
    protected String mTitle = "";           //问答标题，摘要
    /**
     * Milliseconds when built from JSON (seconds times 1000). It stays 0 when the field
     * constructor is used.
     */
    protected long mSolveTime = 0;
    protected long mPokeTime = 0;           //POKE时间
    protected int mToid = 0;
    protected int mTuid = 0;                //回复老师id
    protected int mFavorite = 0;            //收藏数
    protected boolean mFavStatus = false;   //收藏状态
    protected int mGrade = 0;               //年级
    protected int mSubject = 0;             //学科
    protected int mView = 0;                //浏览数
    protected int mPoke = 0;                //催一催
    protected int mStatus = 0;              //状态
    protected int mSolveId = 0;             //已解决
    protected int mTopMode = 0;             //话题模式

    public static final String KEY_TITLE = "title";             //标题 key
    public static final String KEY_FAVORITE = "favorite";       //收藏数 key
    public static final String KEY_ISFAV = "isfv";              //收藏状态 key
    public static final String KEY_GRADE = "grade";             //年级 key
    public static final String KEY_SUBJECT = "subject";         //学科 key

    /**
     * The rid passed to the parent is always 0. View, poke, status, toid, tuid, favorite status,
     * solve time, poke time and top mode are not parameters and stay 0 or false. reply is assigned
     * here because the parent constructor takes no reply argument. date is stored without scaling.
     */
    public rbTopic(int mid, int uid, String username, String realname, String title, String content, String attach, String avatar, int agree, int reply, int favorite, int grade, int subject, long date, int gender, int type, String teachername, String answer, int solved)
    {
        super(0, mid, uid, username, realname, content, attach, avatar, agree, date, gender, type);
        mTitle = title;
        mReply = reply;
        mFavorite = favorite;
        mGrade = grade;
        mSubject = subject;
        mTeacherName = teachername;
        mAnswer = answer;
        mSolveId = solved;
    }

    public rbTopic(JSONObject jobj)
    {
        // The parent reads the shared keys and stores jobj in mJsonObj, which every line below
        // reads from, so jobj must be non-null.
        super(jobj);
        // Utility.decodeHtml can throw UnsupportedEncodingException. If it does, the failure is
        // logged and every field after the failing call keeps its default.
        try
        {
            mTeacherName = Utility.decodeHtml(mJsonObj.optString("teacher", ""));
            mAnswer = Utility.decodeHtml(mJsonObj.optString("answer", ""));
            mTitle = Utility.decodeHtml(mJsonObj.optString(KEY_TITLE, ""));
            // Scaled from seconds to milliseconds like the parent's dateline, so 1500000000
            // becomes 1500000000000. A missing key stays 0.
            mSolveTime = mJsonObj.optLong("solvedtime", 0) * 1000;
            mToid = mJsonObj.optInt("toid", 0);
            mTuid = mJsonObj.optInt("tuid", 0);
            mFavorite = mJsonObj.optInt(KEY_FAVORITE, 0);
            // Any nonzero isfv value gives true, and a missing key gives false.
            mFavStatus = mJsonObj.optInt(KEY_ISFAV, 0)!=0 ? true : false;
            mGrade = mJsonObj.optInt(KEY_GRADE, 0);
            mSubject = mJsonObj.optInt(KEY_SUBJECT, 0);
            mView = mJsonObj.optInt("view", 0);
            mPoke = mJsonObj.optInt("poke", 0);
            mStatus = mJsonObj.optInt("status", 0);
            mSolveId = mJsonObj.optInt("solved", 0);
            // Uses the same seconds-to-milliseconds scaling as solvedtime, so both times can be
            // passed to Date directly.
            mPokeTime = mJsonObj.optLong("poketime", 0) * 1000;
            mTopMode = mJsonObj.optInt("topmode", 0);
        }
        catch(UnsupportedEncodingException e)
        {
            Log.e(TAG, "new rbTopic from JSONObject failed");
        }
    }

    public String getTitle()
    {
        return mTitle;
    }

    public int getFavoriteCount()
    {
        return mFavorite;
    }

    public void setFavoriteCount(int fav)
    {
        mFavorite = fav;
    }

    public boolean getFavoriteStatus()
    {
        return mFavStatus;
    }

    public void setFavoriteStatus(boolean status)
    {
        mFavStatus = status;
    }

    public int getGrade()
    {
        return mGrade;
    }

    public int getSubject()
    {
        return mSubject;
    }

    public int getViewCount()
    {
        return mView;
    }

    public int getRaiseCount()
    {
        return mPoke;
    }

    public int getStatus()
    {
        return mStatus;
    }

    public int getSolved()
    {
        return mSolveId;
    }

    public long getSolvedTime()
    {
        return mSolveTime;
    }

    public long getPokeTime()
    {
        return mPokeTime;
    }

    public String getTeacherName()
    {
        return mTeacherName;
    }
    public String getAnswer()
    {
        return mAnswer;
    }

    public int getToId()
    {
        return mToid;
    }

    public int getTeacherUid()
    {
        return mTuid;
    }

    public int getTopMode()
    {
        return mTopMode;
    }

    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        // Lists the topic fields and the inherited fields but leaves out rid, agree status and the
        // parsed attachment array.
        buf.append("mid:").append(mMid)
        .append(",uid:").append(mUid)
        .append(",teachername:").append(mTeacherName)
        .append(",answer:").append(mAnswer)
        .append(",toid:").append(mToid)
        .append(",tuid:").append(mTuid)
        .append(",username:").append(mUserName)
        .append(",realname:").append(mRealName)
        .append(",title:").append(mTitle)
        .append(",content:").append(mContent)
        .append(",attach:").append(mAttachString)
        .append(",avatar:").append(mAvatar)
        .append(",agree:").append(mAgree)
        .append(",reply:").append(mReply)
        .append(",favorite:").append(mFavorite)
        .append(",favStatus:").append(mFavStatus)
        .append(",grade:").append(mGrade)
        .append(",subject:").append(mSubject)
        .append(",posttime:").append(mDateline)
        .append(",gender:").append(mGender)
        .append(",type:").append(mType)
        .append(",view:").append(mView)
        .append(",poke:").append(mPoke)
        .append(",status:").append(mStatus)
        .append(",solved:").append(mSolveId)
        .append(",solveTime:").append(mSolveTime)
        .append(",pokeTime:").append(mPokeTime)
        .append(",topmode:").append(mTopMode);
        return buf.toString();
    }

    /**
     * 话题模式
     */
    public static final int TOPMODE_NORMAL = 0x00;
    /**
     * Top modes are sequential values from 0 to 3, not single bits.
     */
    public static final int TOPMODE_HOT = 0x01;
    public static final int TOPMODE_GREAT = 0x02;
    public static final int TOPMODE_BOARD = 0x03;
    /**
     * 话题状态：无、新回复、新老师回复、新评论
     */
    public static final int STATUS_NONE = 0x00;
    /**
     * The nonzero status values are distinct single bits (1, 2 and 4), and STATUS_NONE has no bits
     * set.
     */
    public static final int STATUS_NEW_REPLY = 0x01;
    public static final int STATUS_NEW_TEACHER_REPLY = 0x02;
    public static final int STATUS_NEW_COMMENT = 0x04;
}
