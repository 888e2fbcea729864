/*
 * Plays the animated spelling lessons of one letter on an Android panel by interpreting byte-coded
 * scripts stored in a single data file. newAsmInitUI locates the letter's scene table, and each
 * scene change runs newAsmReadResFromAsm, whose 0xcc commands start a sound and run a drawing
 * sub-script in newAsmOnPlayAviEndBoth. Images are decoded from PNG, zipped or raw 16-bit data and
 * drawn on the AnimView, and sounds are played from byte ranges of the same file. Interpretation
 * stops at delays, sounds and script ends, saving resume addresses in mReadInfo; a Handler timer,
 * the sound-completion callback and the sub-script end handler pick up from there. newAsmInit must
 * run after layout and before newAsmInitUI, and exit releases files, player, timer and views.
 */
package com.dralatro.newasm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralatro.tutor.phone.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@SuppressLint("HandlerLeak")
public class NewAsm {
    final String TAG = getClass().getSimpleName();

    /**
     * Native size in pixels of the panel that scripts draw on; decoded 16-bit images larger than
     * this are rejected, and mScale maps it onto the view's actual width.
     */
    final int PANEL_WIDTH = 625;
    final int PANEL_HEIGHT = 358;

    /**
     * What of the single delay timer message; newAsmOnMute replaces any pending one, so at most
     * one delay is outstanding.
     */
    final int MSG_ID_TIMER = 0x10000;

    /**
     * Centre points, in unscaled panel pixels, of the horn, play, show1 and show2 buttons in that
     * order; newAsmSetOnClickListener scales them and subtracts half of each button's size to get
     * its margins.
     */
    final int[][] INTERNAL_BUTTONS_COORDINATE = {
            {584, 33},
            {315, 119},
            {311, 257},
            {461, 257}
    };

    /**
     * The scene table is indexed with ordinal(), not getValue(), so the declaration order fixes
     * which 4-byte entry at mResAddr each scene reads (READ is ordinal 3, offset 12).
     */
    enum NewAsmScene {
        NEWASM_SCENE_METHOD(0),
        NEWASM_SCENE_PRONOUNCE(1),
        NEWASM_SCENE_TONE(2),
        NEWASM_SCENE_READ(3),
        NEWASM_SCENE_WRITE(4),;

        private int value;

        private NewAsmScene(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    /**
     * Where a stopped interpretation resumes: offset[0] is the next address in the scene script,
     * offset[1] the next address in the sub-script, and curStatus picks which one the timer and
     * callbacks continue; an offset is set to 0 when its script ends or is reset.
     */
    class NewAsmReadInfo {
        int curStatus = 0; //0: ReadResFromAsm 1: OnPlayAviEndBoth
        int[] offset = new int[2];
        /**
         * True while the sound started by the latest 0xcc command is the one to wait for; a 0xff
         * sound address or a scene change clears it, and newAsmOnSoundPlayEnd ignores completions
         * while it is false.
         */
        boolean bPlaySound = false;

        public NewAsmReadInfo() {

        }
    }

    WeakReference<Activity> mContext;

    /**
     * Ratio of the anim view's measured width to PANEL_WIDTH, e.g. 1000 px gives 1.6; it scales
     * the background and the button positions.
     */
    private float           mScale                            = 1.0f;

    /**
     * Two handles on the same data file with independent file pointers: mDataRaf is moved by the
     * script readers and the image decoder, while mMpRaf serves sound lookups and lends its
     * descriptor to MediaPlayer, so sound lookups never shift the script's read position.
     */
    RandomAccessFile mDataRaf;
    RandomAccessFile mMpRaf;

    NewAsmReadInfo mReadInfo;

    //len=625*358*2，16位彩色
    byte[] pBuff;
    /**
     * One ARGB_8888 int per panel pixel, filled from pBuff by newAsmGetColors before each
     * Bitmap.setPixels; both buffers are sized for the largest image the bounds checks allow.
     */
    int[] cBuff;

    AnimView mAnimView;
    RelativeLayout mMainView;
    MediaPlayer mMediaPlayer;
    Handler mHandler;

    TextView btn_method;
    TextView btn_pronounce;
    TextView btn_tone;
    TextView btn_practice;
    TextView btn_read;
    TextView btn_write;
    ImageButton btn_horn;
    ImageButton btn_play;
    ImageButton btn_show1;
    ImageButton btn_show2;

    /**
     * Addresses in the data file: mJumpAddr is the 0xcc command the play and show buttons restart
     * from (0 means none), mExternAddr the base of the resource offset table and of the resources,
     * mDataAddr the table of per-letter pointers, and mResAddr the current letter's scene table.
     */
    int mJumpAddr;
    int mExternAddr;
    int mDataAddr;
    int mResAddr;

    int mIndex;
    boolean mIsVowel;
    boolean mIsSingleLetter;
    /**
     * mIsJumpOnce decides whether show2 restarts from mJumpAddr or first continues the script;
     * mIsMacroEnd and mIsMacroDelay let the sound and the sub-script wait for each other, so the
     * scene script only continues after both have ended.
     */
    boolean mIsJumpOnce;
    boolean mIsPlayBtnShow;
    boolean mIsMacroEnd;
    boolean mIsMacroDelay;

    /**
     * State of the single sub-script loop set by 0xd3 and used by 0xd4; a nested 0xd3 overwrites
     * it.
     */
    int mLoopTime;
    int mLoopAddr;

    NewAsmScene mCurScene;

    /**
     * Read when each file handle is first opened; both handles are opened lazily once, so
     * newAsmSetDataPath only takes effect before the first read.
     */
    String DATA_PATH = "/system/dralatro/Tutor/learnSpell.pin";

    /**
     * mIsShowNewAsmView gates resume, pause and stop; mIsMediaplayerPause marks a sound paused by
     * pause() and makes newAsmOnPlaySound prepare new sounds without starting them.
     */
    boolean mIsShowNewAsmView;
    boolean mIsMediaplayerPause;

    /**
     * Tab clicks start their scene from the beginning and clear the clicked tab's hover state;
     * tone and practice share the TONE scene because only one of them is visible for a letter.
     */
    View.OnClickListener newAsmOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int vId = v.getId();

            if (R.id.tv_method == vId) {
                newAsmChangeScene(NewAsmScene.NEWASM_SCENE_METHOD, 1);
                v.setHovered(false);
            }
            else if (R.id.tv_pronounce == vId) {
                newAsmChangeScene(NewAsmScene.NEWASM_SCENE_PRONOUNCE, 1);
                v.setHovered(false);
            }
            else if (R.id.tv_tone == vId || R.id.tv_practice == vId) {
                newAsmChangeScene(NewAsmScene.NEWASM_SCENE_TONE, 1);
                v.setHovered(false);
            }
            else if (R.id.tv_read == vId) {
                newAsmChangeScene(NewAsmScene.NEWASM_SCENE_READ, 1);
                v.setHovered(false);
            }
            else if (R.id.tv_write == vId) {
                newAsmChangeScene(NewAsmScene.NEWASM_SCENE_WRITE, 1);
                v.setHovered(false);
            }
            else if (R.id.btn_horn == vId) {
                // The horn restarts the current scene's script from its start, with the same
                // button updates as a tab change.
                newAsmChangeScene(mCurScene, 1);
            }
            else if (R.id.btn_play == vId) {
                // mJumpAddr is only set by a 0xcc command in the pronounce or write scene, so
                // elsewhere it stays 0 and play does nothing; restarting at it re-runs that
                // command, sound included.
                if (mJumpAddr > 0) {
                    mIsPlayBtnShow = false;
                    btn_play.setVisibility(View.GONE);

                    newAsmReadResFromAsm(mJumpAddr);
                }
            }
            else if (R.id.btn_show1 == vId) {
                if (mJumpAddr > 0) {
                    newAsmReadResFromAsm(mJumpAddr);
                }
            }
            else if (R.id.btn_show2 == vId) {
                // Before the first show2 press in the write scene, show2 continues the scene
                // script from its saved offset[0] instead of jumping and drops any sub-script
                // resume point; afterwards, or once a sound has ended, it re-runs from mJumpAddr
                // like show1.
                if (mIsJumpOnce) {
                    if (mJumpAddr > 0) {
                        newAsmReadResFromAsm(mJumpAddr);
                    }
                }
                else {
                    mReadInfo.curStatus = 0;
                    mReadInfo.offset[1] = 0;
                    mIsJumpOnce = true;

                    newAsmReadResFromAsm(mReadInfo.offset[0]);
                }
            }
        }
    };

    /**
     * Only stores the activity weakly and allocates the pixel buffers; views, handler and file are
     * set up later by newAsmInit and newAsmInitUI.
     */
    public NewAsm(Activity context) {
        mContext = new WeakReference<>(context);
        mReadInfo = new NewAsmReadInfo();

        pBuff = new byte[PANEL_WIDTH * PANEL_HEIGHT * 2];
        cBuff = new int[PANEL_WIDTH * PANEL_HEIGHT];
    }

    /**
     * Must run after the panel is laid out, because mScale comes from the anim view's current
     * width, which is 0 before layout, and button margins use measured sizes. It also creates the
     * timer Handler on the calling thread's Looper, which every scene change and delay uses, so it
     * has to precede newAsmInitUI.
     */
    public void newAsmInit() {
        Log.i(TAG, "[newAsmInit] Start!!!");

        mMainView = (RelativeLayout) mContext.get().findViewById(R.id.newasm);

        mAnimView = (AnimView) mMainView.findViewById(R.id.newasmanim);
        int pw = mAnimView.getWidth();
        mScale = pw * 1.0f / PANEL_WIDTH;
        mAnimView.init(PANEL_WIDTH, PANEL_HEIGHT, mScale);

        View animBg = mMainView.findViewById(R.id.anim_layout_bg);
        FrameLayout.LayoutParams bgp = (FrameLayout.LayoutParams) animBg.getLayoutParams();
        bgp.width = (int) (PANEL_WIDTH * mScale);
        bgp.height = (int) (PANEL_HEIGHT * mScale);
        animBg.setLayoutParams(bgp);

        newAsmSetOnClickListener();

        // On each timer tick, resumes whichever script curStatus names; if the panel is hidden the
        // tick is dropped and the script stays stopped at its saved offsets.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_ID_TIMER:
                        if (mMainView.getVisibility() == View.VISIBLE) {
                            if (mReadInfo.curStatus == 0) {
                                newAsmReadResFromAsm(mReadInfo.offset[0]);
                            }
                            else if (mReadInfo.curStatus == 1) {
                                newAsmOnPlayAviEndBoth(mReadInfo.offset[1]);
                            }
                        }
                        break;
                }
            }
        };

        Log.i(TAG, "[newAsmInit] End!!!");
    }

    /**
     * Restarts only a sound that pause() paused, and only while the panel is shown.
     */
    public void resume() {
        if (mIsShowNewAsmView) {
            if (mMediaPlayer != null && mIsMediaplayerPause) {
                mMediaPlayer.start();

                mIsMediaplayerPause = false;
            }
        }
    }

    /**
     * Records the pause so resume() can restart the sound, and so sounds prepared meanwhile stay
     * silent until then.
     */
    public void pause() {
        if (mIsShowNewAsmView) {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();

                    mIsMediaplayerPause = true;
                }
            }
        }
    }

    /**
     * Leaves the pause flag and any pending timer tick as they are; the next newAsmOnPlaySound
     * resets and prepares the player again.
     */
    public void stop() {
        if (mIsShowNewAsmView) {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
            }
        }
    }

    /**
     * Releases files, pending timer messages, player, views and buffers and drops the activity;
     * the fields are left null, and most other methods dereference them.
     */
    public void exit() {
        Log.i(TAG, "[newAsmExit] Start!!!");

        if (mDataRaf != null) {
            try {
                mDataRaf.close();
                mDataRaf = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (mMpRaf != null) {
            try {
                mMpRaf.close();
                mMpRaf = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (mHandler != null) {
            // Removing all messages keeps a queued timer tick from resuming a script after the
            // file is closed.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if (mAnimView != null) {
            mAnimView.exit();
            mAnimView.destroyDrawingCache();
            mAnimView = null;
        }

        if (mMainView != null) {
            mMainView.destroyDrawingCache();
            mMainView = null;
        }

        if (pBuff != null) {
            pBuff = null;
        }

        if (cBuff != null) {
            cBuff = null;
        }

        if (mContext != null) {
            mContext.clear();
            mContext = null;
        }
        Log.i(TAG, "[newAsmExit] End!!!");
    }

    public void newAsmSetVisibility(boolean visibility) {
        // pause() sees the previous value of mIsShowNewAsmView, which is only updated at the end;
        // resume() sees the panel shown.
        if (visibility) {
            mMainView.setVisibility(View.VISIBLE);
            mIsShowNewAsmView = true;

            resume();
            // Showing the panel always clears the pause flag, even if no sound was paused, so the
            // next sound starts at once.
            mIsMediaplayerPause = false;
        }
        else {
            mMainView.setVisibility(View.GONE);

            pause();
        }

        mIsShowNewAsmView = visibility;
    }

    /**
     * Returns false and leaves the UI untouched if the file header cannot be read; otherwise
     * switches between the tone and practice tabs and starts the METHOD scene.
     */
    public boolean newAsmInitUI(int index) {
        boolean bRet = false;

        Log.i(TAG, "[newAsmInitUI]Index == " + index);
        // mIndex must be set before newAsmInitData, because newAsmReadFileInfo indexes the letter
        // table with the field, not with the argument.
        mIndex = index;

        if (newAsmInitData(index)) {
            // Vowels show the practice tab instead of tone; both open the TONE scene.
            if (mIsVowel) {
                btn_tone.setVisibility(View.GONE);
                btn_practice.setVisibility(View.VISIBLE);
            }
            else {
                btn_tone.setVisibility(View.VISIBLE);
                btn_practice.setVisibility(View.GONE);
            }

            newAsmChangeScene(NewAsmScene.NEWASM_SCENE_METHOD, 1);

            bRet = true;
        }

        return bRet;
    }

    public void newAsmSetDataPath(String path) {
        DATA_PATH = path;
    }

    /**
     * Letter indices 23 to 57 count as vowels; 23 to 28 are both vowels and single letters.
     */
    boolean newAsmInitData(int index) {
        boolean bRet = false;

        if (index >= 23 && index <= 57) {
            mIsVowel = true;
        }
        else {
            mIsVowel = false;
        }

        mIsSingleLetter = newAsmCheckIsSingleLetter(index);

        if (!newAsmReadFileInfo()) {
            Log.e(TAG, "[newAsmInitData] ReadFileInfo Error!!!");
        }
        else {
            bRet = true;
        }

        return bRet;
    }

    /**
     * Decodes n bytes starting at off as a little-endian number, walking from the last byte back
     * to the first; bytes {0x34, 0x12} with n = 2 give 0x1234. With n = 4 and a top byte of 0x80
     * or more the int comes out negative.
     */
    int newAsmBufferToNum(byte[] buff, int off, int n) {
        int ret = 0;
        int j = n - 1 + off;

        for (int i = n; i > 0; i--) {
            ret = ret << 8;
            ret += buff[j--] & 0x00ff;
        }

        return ret;
    }

    /**
     * Reads n bytes at the file's current position, advancing it, and decodes them little-endian
     * like newAsmBufferToNum. off indexes the n-byte buffer, so it must be 0, as every call
     * passes. An IOException is logged and 0 is returned.
     */
    int newAsmReadNBytesToNum(RandomAccessFile fp, int off, int n) {
        byte[] buff;
        int ret = 0;

        try {
            buff = new byte[n];
            fp.read(buff, off, n);

            int j = n - 1;

            for (int i = n; i > 0; i--) {
                ret = ret << 8;
                ret += buff[j--] & 0xff;
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "[newAsmReadNBytesToNum] Error!!!");
        }

        return ret;
    }

    /**
     * Turns a packed reference into a table index as high byte times 200 plus low byte, ignoring
     * bits above 16: 0x0203 gives 2 * 200 + 3 = 403, so the top byte of a 3-byte script operand is
     * dropped here.
     */
    int newAsmGetIndex(int n) {
        int h = n >> 8 & 0xff; //高8位
        int l = n & 0xff; //低8位

        return h * 200 + l;
    }

    /**
     * Expands one little-endian RGB565 pixel to opaque ARGB by moving the 5 red, 6 green and 5
     * blue bits to the top of their bytes, low bits zero. Bytes {0x00, 0xF8} give 0xF800 and so
     * 0xFFF80000; 0xFFFF gives 0xFFF8FCF8.
     */
    int newAsmGetColors(byte[] pBuff, int off) {
        int sRet = (pBuff[off] & 0x00ff | pBuff[off + 1] << 8 & 0xff00) & 0xffff;
        int bb = (sRet & 0x1f) << 3 & 0xff;
        int rr = ((sRet & 0xf800) >> 8 & 0xff) & 0xff;
        int gg = ((sRet & 0x7e0) >> 3 & 0xff) & 0xff;

        int pix = 0xff000000 | rr << 16 & 0xff0000 | gg << 8 & 0xff00 | bb;

        return pix;
    }

    /**
     * Same conversion over a whole width by height buffer of 2-byte pixels, returning a newly
     * allocated array instead of filling cBuff.
     */
    int[] newAsmGetColors(byte[] pBuff, int width, int height) {
        int[] colors = new int[width * height];

        int sRet;
        int bb;
        int rr;
        int gg;

        for (int i = 0; i < width * height; i++) {
            sRet = (pBuff[i * 2] & 0x00ff | pBuff[i * 2 + 1] << 8 & 0xff00) & 0xffff;

            bb = (sRet & 0x1f) << 3 & 0xff;
            rr = ((sRet & 0xf800) >> 8 & 0xff) & 0xff;
            gg = ((sRet & 0x7e0) >> 3 & 0xff) & 0xff;

            colors[i] = 0xff000000 | rr << 16 & 0xff0000 | gg << 8 & 0xff00 | bb;
        }

        return colors;
    }

    /**
     * Compares the first 8 bytes with the PNG signature; pHead needs at least 8 bytes, and the
     * caller passes a 100-byte header.
     */
    boolean newAsmPngFileFormat(byte[] pHead) {
        boolean bRet = true;

        final char[] PNG_HEADER_SIGNATURE = {0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a};

        for (int i = 0; i < PNG_HEADER_SIGNATURE.length; i++) {
            if ((pHead[i] & 0xff) != (PNG_HEADER_SIGNATURE[i])) {
                bRet = false;
                break;
            }
        }

        return bRet;
    }

    //return [30+fileNameLen+extraFieldLen, compressed_size, uncompressed_size]
    boolean newAsmZipFileFormat(byte[] pHead, int[] zipInfo) {
        // Parses a ZIP local file header (little-endian, signature 0x04034b50) and accepts only
        // compression method 8, deflate, filling zipInfo with header length, compressed size and
        // uncompressed size.
        boolean bRet = false;

        int off = 0;

        int ret = newAsmBufferToNum(pHead, off, 4); //header signature
        if (0x04034b50 == ret) {
            off += 4;

            ret = newAsmBufferToNum(pHead, off, 2); //version needed to extract
            off += 2;

            ret = newAsmBufferToNum(pHead, off, 2); //general purpose bit flag
            off += 2;

            ret = newAsmBufferToNum(pHead, off, 2); //compression method
            // Any other method, such as stored entries, returns false with zipInfo untouched; the
            // caller then reads the data as raw, and the signature's low two bytes give width
            // 0x4b50 = 19280, which fails the size check.
            if (8 == ret) {
                off += 2;

                ret = newAsmBufferToNum(pHead, off, 2); //last mod file time
                off += 2;

                ret = newAsmBufferToNum(pHead, off, 2); //last mod file date
                off += 2;

                ret = newAsmBufferToNum(pHead, off, 4); //crc 32
                off += 4;

                ret = newAsmBufferToNum(pHead, off, 4); //compressed size
                zipInfo[1] = ret;
                off += 4;

                ret = newAsmBufferToNum(pHead, off, 4); //uncompressed size
                zipInfo[2] = ret;
                off += 4;

                ret = newAsmBufferToNum(pHead, off, 2); //file name length
                off += 2;

                int fileNameLen = ret;

                ret = newAsmBufferToNum(pHead, off, 2); //extra field length
                off += 2;

                int extraFieldLen = ret;

                // 30 fixed header bytes plus the variable name and extra field, which is where the
                // compressed data starts.
                zipInfo[0] = 30 + fileNameLen + extraFieldLen;

                bRet = true;
            }
        }

        return bRet;
    }

    /**
     * Concatenates the decompressed bytes of every entry in order; returns an empty array for
     * input with no entries, and null after logging on an IOException.
     */
    byte[] newAsmZipUncompress(byte[] data) {
        byte[] rData = null;

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);

            ZipInputStream zis = new ZipInputStream(bais);
            ZipEntry ze;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            while ((ze = zis.getNextEntry()) != null) {
                byte[] buffer = new byte[1024];
                int len;

                while ((len = zis.read(buffer, 0, buffer.length)) != -1) {
                    baos.write(buffer, 0, len);
                    baos.flush();
                }
            }

            rData = baos.toByteArray();

            baos.close();
            zis.close();
            bais.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "[newAsmZipUncompress] Error!!!");
        }

        return rData;
    }

    /**
     * Reads the image at addr in one of three formats chosen from its first 100 bytes: PNG is
     * decoded by BitmapFactory from size bytes; a deflate ZIP entry is inflated to a 4-byte width
     * and height header plus RGB565 pixels; anything else is read directly as that header and
     * pixels. Both 16-bit paths go through pBuff and cBuff, so calls must not overlap. Returns
     * null after logging on any failure, including OutOfMemoryError.
     */
    Bitmap newAsmCreateBitmapByData(RandomAccessFile fp, int addr, int size) {
        Bitmap bmp = null;

        try {
            // Moves fp's pointer; newAsmOnPlayAviEndBoth seeks back after each draw command.
            fp.seek(addr);

            boolean bRet = false;
            byte[] pHead = new byte[100];

            fp.read(pHead, 0, 100);

            bRet = newAsmPngFileFormat(pHead);
            if (!bRet) {
                try {
                    int[] zipFormat = new int[3];
                    int w;
                    int h;
                    byte[] dstData;

                    bRet = newAsmZipFileFormat(pHead, zipFormat);
                    if (bRet) {
                        int headerlen = zipFormat[0];
                        int srcFileSize = zipFormat[1];
                        // For a header of h bytes and c compressed bytes, h*2 + 38 + c equals h +
                        // c for the local entry, plus h + 16 for a central directory record with
                        // the same name and extra lengths (46 + name + extra), plus 22 for the end
                        // record; e.g. h = 40 and c = 1000 give 1118 bytes.
                        int srcDataSize = headerlen * 2 + 38 + srcFileSize;
                        byte[] srcData = new byte[srcDataSize];

                        fp.seek(addr);
                        fp.read(srcData, 0, srcDataSize);

                        // A null result from a failed inflate throws at the width read below and
                        // is caught by the inner handler, so null is returned.
                        dstData = newAsmZipUncompress(srcData);

                        // The checks cap w*h*2 at pBuff's length, 625 * 358 * 2 = 447500, so the
                        // copy and the cBuff loop stay in bounds.
                        w = newAsmBufferToNum(dstData, 0, 2);
                        h = newAsmBufferToNum(dstData, 2, 2);

                        if (w > PANEL_WIDTH || h > PANEL_HEIGHT || w <= 0 || h <= 0) {
                            Log.e(TAG, "[newAsmCreateBitmapByData] File Error!!!");
                            return null;
                        }

                        System.arraycopy(dstData, 4, pBuff, 0, (w * h * 2));
                    }
                    else {
                        // Re-reads from addr because the header read moved the pointer 100 bytes
                        // on.
                        fp.seek(addr);
                        byte[] buff = new byte[4];

                        fp.read(buff, 0, 4);

                        w = newAsmBufferToNum(buff, 0, 2);
                        h = newAsmBufferToNum(buff, 2, 2);

                        if (w > PANEL_WIDTH || h > PANEL_HEIGHT || w <= 0 || h <= 0) {
                            Log.e(TAG, "[newAsmCreateBitmapByData] File Error!!!");
                            return null;
                        }

                        fp.read(pBuff, 0, w * h * 2);
                    }

                    // Converts only this image's w*h pixels; cBuff beyond that keeps older data,
                    // but setPixels reads just w*h.
                    for (int i = 0; i < w * h; i++) {
                        cBuff[i] = newAsmGetColors(pBuff, i * 2);
                    }

                    bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    bmp.setPixels(cBuff, 0, w, 0, 0, w, h);

                    return bmp;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "[newAsmCreateBitmapByData] Error!!!");
                }
            }
            else {
                // A PNG larger than pBuff's 447500 bytes makes read throw, and the outer handler
                // returns null.
                fp.seek(addr);
                fp.read(pBuff, 0, size);

                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                bmp = BitmapFactory.decodeByteArray(pBuff, 0, size, opts);

                return bmp;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "[newAsmCreateBitmapByData] Error!!!");
        }
        catch (OutOfMemoryError oome) {
            oome.printStackTrace();
            Log.e(TAG, "[newAsmCreateBitmapByData] OutOfMemory Error!!!");
        }

        return bmp;
    }

    /**
     * Indices outside 0 to 73 are logged and count as not single; 0 to 13 and 17 to 28 are single
     * letters, so 14, 15 and 16 are not.
     */
    boolean newAsmCheckIsSingleLetter(int index) {
        boolean bRet = false;

        if (index < 0 || index > 73) { //Letter Index Error
            Log.e(TAG, "[newAsmCheckIsSingleLetter] Letter Index Error!!!");
        }
        else {
            if ((index >= 0 && index <= 13) || (index >= 17 && index <= 28)) {
                Log.i(TAG, "[newAsmCheckIsSingleLetter] Single Letter!!!");
                bRet = true;
            }
        }

        return bRet;
    }

    /**
     * Follows a chain of little-endian 4-byte pointers: at 0x80 lie a record address and
     * mExternAddr; 26 bytes into that record lies mDataAddr; entry mIndex of that table (4 bytes
     * each) points to a record whose byte 26 holds mResAddr. With mIndex = 5 the letter pointer is
     * read at mDataAddr + 20. Any I/O error returns false after logging.
     */
    boolean newAsmReadFileInfo() {
        boolean bRet = false;

        try {
            // The handle is opened once and kept until exit, so initialising another letter reuses
            // it.
            if (mDataRaf == null) {
                mDataRaf = new RandomAccessFile(DATA_PATH, "r");
            }

            mDataRaf.seek(0x80);

            int addr = newAsmReadNBytesToNum(mDataRaf, 0, 4);
            mExternAddr = newAsmReadNBytesToNum(mDataRaf, 0, 4);

            Log.i(TAG, "[newAsmReadFileInfo] mExternAddr == " + mExternAddr);

            mDataRaf.seek(addr + 16 * 1 + 10);
            mDataAddr = newAsmReadNBytesToNum(mDataRaf, 0, 4);
            Log.i(TAG, "[newAsmReadFileInfo] mDataAddr == " + mDataAddr);

            mDataRaf.seek(mDataAddr + mIndex * 4);
            addr = newAsmReadNBytesToNum(mDataRaf, 0, 4);

            mDataRaf.seek(addr + 16 * 1 + 10);
            mResAddr = newAsmReadNBytesToNum(mDataRaf, 0, 4);
            Log.i(TAG, "[newAsmReadFileInfo] mResAddr == " + mResAddr);

            bRet = true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "[newAsmReadFileInfo] End. Error!!!");
        }

        return bRet;
    }

    /**
     * Interprets one-byte opcodes in the scene script until it must wait or the script ends: 0xff
     * ends the scene, 0xcc plays a sound and runs a sub-script, 0xc8 waits. A negative startAddr
     * starts the current scene from its table entry; otherwise reading resumes at startAddr.
     * Returns false on an unknown opcode or any failure.
     */
    boolean newAsmReadResFromAsm(int startAddr) {
        boolean bRet = false;
        boolean bRead = true;

        int checkChar;

        try {
            if (startAddr < 0) {
                mReadInfo.curStatus = 0;
                mReadInfo.offset[0] = 0;
                mReadInfo.offset[1] = 0;

                // mResAddr + 4 * ordinal holds the scene's script address, e.g. WRITE (ordinal 4)
                // reads at mResAddr + 16; the script's first 2 bytes are skipped.
                mDataRaf.seek(mResAddr + 4 * mCurScene.ordinal());

                int addr = newAsmReadNBytesToNum(mDataRaf, 0, 4);
                Log.i(TAG, "[newAsmReadResFormAsm] addr == " + addr);

                mDataRaf.seek(addr + 0x2);
            }
            else {
                mDataRaf.seek(startAddr);
            }

            while (bRead) {
                checkChar = newAsmReadNBytesToNum(mDataRaf, 0, 1);
                Log.i(TAG, "[newAsmReadResFormAsm] CheckChar == " + Integer.toHexString(checkChar));

                switch (checkChar) {
                    case 0xff:
                        bRead = false;
                        mReadInfo.offset[0] = 0;

                        if (!newAsmOnReadOver()) {
                            Log.e(TAG, "[newAsmReadResFormAsm] End. OnReadOver Error!!!");
                            return bRet;
                        }

                        break;

                    case 0xcc:
                        if (mCurScene == NewAsmScene.NEWASM_SCENE_PRONOUNCE ||
                                mCurScene == NewAsmScene.NEWASM_SCENE_WRITE) {
                            // The file pointer is one past the opcode, so subtracting 1 stores the
                            // opcode's own address; the play and show buttons restart here and
                            // re-run this command.
                            mJumpAddr = (int) mDataRaf.getFilePointer() - 1;
                        }

                        // A 0xcc command is 7 bytes (opcode, 3-byte sound address, 3-byte
                        // sub-script address), so an opcode at 0x1000 resumes at 0x1007.
                        mReadInfo.offset[0] = (int) mDataRaf.getFilePointer() - 1 + 7;
                        mReadInfo.curStatus = 1;
                        mIsMacroEnd = false;
                        mIsMacroDelay = false;

                        // Runs the sub-script synchronously until it ends or reaches a delay; with
                        // offset 0 it reads the two operands from the current position.
                        if (!newAsmOnPlayAviEndBoth(0)) { // OnPlayAviEndBoth
                            Log.e(TAG, "[newAsmReadResFormAsm] End. OnPlayAviEndBoth Error!!!");
                            return bRet;
                        }

                        // Seeks back because the sub-script and image decoding moved the shared
                        // pointer. If a sound started, reading stops here and newAsmOnSoundPlayEnd
                        // or newAsmOnMacroOver continues once both the sound and the sub-script
                        // have ended; without a sound the next opcode is read at once.
                        mDataRaf.seek(mReadInfo.offset[0]);
                        if (mReadInfo.bPlaySound) {
                            bRead = false;
                        }

                        break;

                    case 0xc8:
                        // A delay is 2 bytes, the opcode and a timeout byte of 0 to 255 ms; the
                        // timer tick then resumes whichever script curStatus names.
                        mReadInfo.offset[0] = (int) mDataRaf.getFilePointer() - 1 + 2;

                        int timeout = newAsmReadNBytesToNum(mDataRaf, 0, 1);
                        Log.i(TAG, "[newAsmReadResFormAsm] timeout == " + timeout);

                        if (!newAsmOnMute(timeout)) {
                            Log.e(TAG, "[newAsmReadResFormAsm] End. OnMute Error!!!");
                            return bRet;
                        }

                        bRead = false;
                        break;

                    default:
                        Log.e(TAG, "[newAsmReadResFormAsm] End. Unrecognized Symbol!!!");
                        return bRet;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "[newAsmReadResFormAsm] End. Error!!!");
            return bRet;
        }

        bRet = true;

        return bRet;
    }

    /**
     * Interprets the sub-script: 0xd0 draws an image, 0xd3 and 0xd4 repeat a section, 0xc8 waits
     * and 0xff ends it. offset 0 means a fresh start right after a 0xcc opcode, reading the sound
     * and sub-script addresses as 3-byte operands; any other value resumes a delayed sub-script.
     * Unknown opcodes are logged and skipped one byte at a time. Returns false only when a handler
     * fails or an exception occurs.
     */
    boolean newAsmOnPlayAviEndBoth(int offset) {
        boolean bRet = false;
        boolean bRead = true;

        int checkChar;

        try {
            if (offset == 0) {
                // The sound starts before any drawing, so it plays while the draw commands run; a
                // 0xff at the sound address means no sound and leaves bPlaySound false.
                int addr = newAsmReadNBytesToNum(mDataRaf, 0, 3);

                if (!newAsmOnPlaySound(addr)) { // PlaySound
                    Log.e(TAG, "[newAsmOnPlayAviEndBoth] End. PlaySound Error!!!");
                    return bRet;
                }

                addr = newAsmReadNBytesToNum(mDataRaf, 0, 3);

                mDataRaf.seek(addr);
            }
            else {
                mDataRaf.seek(offset);
            }

            while (bRead) {
                checkChar = newAsmReadNBytesToNum(mDataRaf, 0, 1);
                Log.i(TAG, "[newAsmOnPlayAviEndBoth] CheckChar == " + Integer.toHexString(checkChar));

                switch (checkChar) {
                    case 0xff:
                        bRead = false;
                        // curStatus goes back to 0 so the next resume continues the scene script,
                        // and mIsMacroEnd tells newAsmOnSoundPlayEnd that it may continue once the
                        // sound ends.
                        mReadInfo.offset[1] = 0;
                        mReadInfo.curStatus = 0;
                        mIsMacroEnd = true;

                        if (!newAsmOnMacroOver()) { // OnMacroOver
                            Log.e(TAG, "[newAsmOnPlayAviEndBoth] End. OnMacroOver Error!!!");
                            return bRet;
                        }

                        break;

                    case 0xd0:
                        // newAsmOnDrawMap consumes the 7 operand bytes and then seeks into the
                        // resource table and image data, so the pointer is put back just past the
                        // operands.
                        int offAddr = (int) mDataRaf.getFilePointer();
                        if (!newAsmOnDrawMap()) // OnDraw
                        {
                            Log.e(TAG, "[newAsmOnPlayAviEndBoth] End. OnDrawMap Error!!!");
                            return bRet;
                        }
                        mDataRaf.seek(offAddr + 7);

                        break;

                    case 0xd3:
                        // The count byte is followed by the body; 0xd4 decrements and jumps back
                        // while the count stays positive, so a count of 3 runs the body 3 times
                        // and a count of 0 or 1 runs it once.
                        mLoopTime = newAsmReadNBytesToNum(mDataRaf, 0, 1);
                        mLoopAddr = (int) mDataRaf.getFilePointer();

                        break;

                    case 0xd4:
                        --mLoopTime;

                        if (mLoopTime > 0) {
                            mDataRaf.seek(mLoopAddr);
                        }

                        break;

                    case 0xc8:
                        // Same 2-byte delay as in the scene script, but it saves offset[1] and
                        // leaves curStatus at 1, so the timer resumes the sub-script.
                        mReadInfo.offset[1] = (int) mDataRaf.getFilePointer() - 1 + 2;

                        int timeout = newAsmReadNBytesToNum(mDataRaf, 0, 1);

                        if (!newAsmOnMute(timeout)) {
                            Log.e(TAG, "[newAsmOnPlayAviEndBoth] End. OnMute Error!!!");

                            return bRet;
                        }

                        bRead = false;
                        break;

                    default:
                        Log.e(TAG, "[newAsmOnPlayAviEndBoth] End. Unrecognized Symbol!!!");
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "[newAsmOnPlayAviEndBoth] End.Error!!!");
            return bRet;
        }

        bRet = true;

        return bRet;
    }

    /**
     * addr points at a 3-byte sound reference; its table index gives two consecutive 4-byte
     * offsets relative to mExternAddr whose difference is the sound's length, e.g. entries 0x100
     * and 0x180 play 128 bytes starting at mExternAddr + 0x100. The player is created once with a
     * completion listener, and reset and prepare run synchronously on each call. Returns false
     * after logging on any failure.
     */
    boolean newAsmOnPlaySound(int addr) {
        boolean bRet = false;

        try {
            if (mMpRaf == null) {
                mMpRaf = new RandomAccessFile(DATA_PATH, "r");
            }

            mMpRaf.seek(addr);

            // Peeks one byte; the seek below undoes the read so the full 3-byte reference is read
            // from addr.
            if (0xff == newAsmReadNBytesToNum(mMpRaf, 0, 1)) {
                mReadInfo.bPlaySound = false;
                bRet = true;

                Log.i(TAG, "[newAsmPlaySound] End. No Sound To Play!!!");
                return bRet;
            }

            mMpRaf.seek(addr);
            int idx = newAsmReadNBytesToNum(mMpRaf, 0, 3);
            idx = newAsmGetIndex(idx);

            mMpRaf.seek(mExternAddr + idx * 4);
            int addr1 = newAsmReadNBytesToNum(mMpRaf, 0, 4);
            int addr2 = newAsmReadNBytesToNum(mMpRaf, 0, 4);
            int size = addr2 - addr1;
            int offset = mExternAddr + addr1;

            Log.i(TAG, "[newAsmPlaySound] addr1 == " + addr1 + ", addr2 == " + addr2 + ", sound size == " + size);

            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();

                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        newAsmOnSoundPlayEnd(mediaPlayer);
                    }
                });
            }

            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(mMpRaf.getFD(), offset, size);
            mMediaPlayer.prepare();
            // While the activity is paused the sound is prepared but not started, and resume()
            // starts it later.
            if (!mIsMediaplayerPause) {
                mMediaPlayer.start();
            }
            mReadInfo.bPlaySound = true;
            bRet = true;

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "[newAsmPlaySound] End. Error!!!");
        }

        return bRet;
    }

    /**
     * Reads the 7 operand bytes of a 0xd0 command at the current position: x and y (2 bytes each)
     * in script coordinates and a 3-byte image reference looked up like a sound. Script
     * coordinates are shifted by (336, 248) into panel pixels, so (400, 300) lands at (64, 52).
     * Leaves mDataRaf at an unrelated position.
     */
    boolean newAsmOnDrawMap() {
        boolean bRet = false;

        try {
            int off = 0;
            byte[] xbuff = new byte[7];
            mDataRaf.read(xbuff, 0, 7);
            int x0 = newAsmBufferToNum(xbuff, off, 2);
            off += 2;
            int y0 = newAsmBufferToNum(xbuff, off, 2);
            int x = x0 - 336;
            int y = y0 - 208 - 40;
            off += 2;
            int idx = newAsmBufferToNum(xbuff, off, 3);
            idx = newAsmGetIndex(idx);

            mDataRaf.seek(mExternAddr + idx * 4);
            xbuff = new byte[8];
            mDataRaf.read(xbuff, 0, 8);
            off = 0;
            int addr1 = newAsmBufferToNum(xbuff, off, 4);
            off += 4;
            int addr2 = newAsmBufferToNum(xbuff, off, 4);
            int size = addr2 - addr1;
            // The next entry's offset minus this one gives the size, which the image decoder uses
            // only for PNG data.
            int addr = addr1 + mExternAddr;

            Bitmap bitmap;
            bitmap = newAsmCreateBitmapByData(mDataRaf, addr, size);
            if (bitmap == null) {
                Log.e(TAG, "[newAsmOnDrawMap] End. Bitmap == null!!!");
                bRet = false;
            }
            else {
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                if (0 == x && 325 == y && 607 == w && 30 == h) {
                    // this strip is drawn without its leftmost 5 pixels
                    int offX = 5;
                    // Source and destination both start 5 pixels in, so the remaining 602 columns
                    // land where a full draw would put them.
                    mAnimView.doDraw(bitmap, new Rect(offX, 0, w, h),
                            new Rect(x + offX, y, x + w, y + h));
                } else {
                    mAnimView.doDraw(bitmap, x, y);
                }

                // The bitmap is recycled as soon as doDraw returns, so AnimView must not keep it
                // past that call.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }

                bRet = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "[newAsmOnDrawMap] End. Error!!!");
        }

        return bRet;
    }

    /**
     * Replaces any pending timer tick with one after timeout milliseconds and always returns true;
     * needs the mHandler created by newAsmInit.
     */
    boolean newAsmOnMute(int timeout) {
        boolean bRet = false;

        if (mHandler.hasMessages(MSG_ID_TIMER)) {
            mHandler.removeMessages(MSG_ID_TIMER);
        }

        mHandler.sendEmptyMessageDelayed(MSG_ID_TIMER, timeout);

        bRet = true;

        return bRet;
    }

    /**
     * In the pronounce scene the end of the script reveals the play button once; a play click or a
     * scene change hides it again.
     */
    boolean newAsmOnReadOver() {
        boolean bRet = false;

        if (mCurScene == NewAsmScene.NEWASM_SCENE_PRONOUNCE && !mIsPlayBtnShow) {
            mIsPlayBtnShow = true;
            btn_play.setVisibility(View.VISIBLE);
        }

        bRet = true;

        return bRet;
    }

    /**
     * If the sound is still playing (mIsMacroDelay unset) nothing happens, and
     * newAsmOnSoundPlayEnd continues later; if the sound already ended, the waiting script is
     * resumed here. The 0xff handler sets curStatus to 0 first, so the scene script at offset[0]
     * is the one resumed.
     */
    boolean newAsmOnMacroOver() {
        boolean bRet = false;

        if (!mIsMacroDelay) {
            bRet = true;
            Log.i(TAG, "[newAsmOnMacroOver] End!0!");
            return bRet;
        }

        if (mReadInfo.curStatus == 0) {
            newAsmReadResFromAsm(mReadInfo.offset[0]);
        }
        else if (mReadInfo.curStatus == 1) {
            newAsmOnPlayAviEndBoth(mReadInfo.offset[1]);
        }

        bRet = true;

        return bRet;
    }

    /**
     * Completion listener for every sound, ignored when bPlaySound is clear, e.g. after a scene
     * change. If the sub-script is still running it only sets mIsMacroDelay, leaving
     * newAsmOnMacroOver to continue; otherwise it resumes the script curStatus names, but only
     * while the panel is shown. In both cases it sets mIsJumpOnce, enabling show2's jump.
     */
    boolean newAsmOnSoundPlayEnd(MediaPlayer mediaPlayer) {
        boolean bRet = false;

        if (!mReadInfo.bPlaySound) {
            bRet = true;

            Log.i(TAG, "[newAsmOnSoundPlayEnd] End!0!");

            return bRet;
        }

        mIsJumpOnce = true;

        if (!mIsMacroEnd) {
            mIsMacroDelay = true;
            bRet = true;

            Log.i(TAG, "[newAsmOnSoundPlayEnd] End!1!");

            return bRet;
        }

        if (mMainView.getVisibility() == View.VISIBLE) {
            if (mReadInfo.curStatus == 0) {
                newAsmReadResFromAsm(mReadInfo.offset[0]);
            }
            else {
                if (mReadInfo.curStatus == 1) {
                    newAsmOnPlayAviEndBoth(mReadInfo.offset[1]);
                }
            }

            Log.i(TAG, "[newAsmOnSoundPlayEnd] End!!!");
        }

        bRet = true;

        return bRet;
    }

    /**
     * Cancels the pending tick, forgets the jump address and the current sound and pauses the
     * player, so nothing from the old scene resumes. With synchar 1 it also updates the tabs,
     * disabling the current one, sets the overlay buttons and clears the drawing; the script
     * always restarts from the scene's start. Every caller here passes 1.
     */
    boolean newAsmChangeScene(NewAsmScene curScene, int synchar) {
        boolean bRet = false;

        mCurScene = curScene;

        if (mHandler.hasMessages(MSG_ID_TIMER)) {
            mHandler.removeMessages(MSG_ID_TIMER);
        }

        mJumpAddr = 0;
        mIsPlayBtnShow = false;
        // Clearing bPlaySound turns the completion of a sound from the previous scene into a
        // no-op.
        mReadInfo.bPlaySound = false;

        Log.i(TAG, "[newAsmChangeScene] mCurScene == " + mCurScene);

        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
        }

        if (synchar == 1) {
            switch (mCurScene) {
                case NEWASM_SCENE_METHOD:
                    btn_method.setEnabled(false);
                    btn_pronounce.setEnabled(true);
                    btn_tone.setEnabled(true);
                    btn_practice.setEnabled(true);
                    btn_read.setEnabled(true);
                    btn_write.setEnabled(true);

                    btn_play.setVisibility(View.GONE);
                    btn_show1.setVisibility(View.GONE);
                    btn_show2.setVisibility(View.GONE);
                    break;

                case NEWASM_SCENE_PRONOUNCE:
                    btn_method.setEnabled(true);
                    btn_pronounce.setEnabled(false);
                    btn_tone.setEnabled(true);
                    btn_practice.setEnabled(true);
                    btn_read.setEnabled(true);
                    btn_write.setEnabled(true);

                    btn_horn.setVisibility(View.GONE);
                    btn_play.setVisibility(View.GONE);
                    btn_show1.setVisibility(View.GONE);
                    btn_show2.setVisibility(View.GONE);
                    break;

                case NEWASM_SCENE_TONE:
                    btn_method.setEnabled(true);
                    btn_pronounce.setEnabled(true);
                    btn_tone.setEnabled(false);
                    // Tone and practice share this scene, so both are disabled.
                    btn_practice.setEnabled(false);
                    btn_read.setEnabled(true);
                    btn_write.setEnabled(true);

                    btn_play.setVisibility(View.GONE);
                    btn_show1.setVisibility(View.GONE);
                    btn_show2.setVisibility(View.GONE);
                    break;

                case NEWASM_SCENE_READ:
                    btn_method.setEnabled(true);
                    btn_pronounce.setEnabled(true);
                    btn_tone.setEnabled(true);
                    btn_practice.setEnabled(true);
                    btn_read.setEnabled(false);
                    btn_write.setEnabled(true);

                    btn_play.setVisibility(View.GONE);
                    btn_show1.setVisibility(View.GONE);
                    btn_show2.setVisibility(View.GONE);
                    break;

                case NEWASM_SCENE_WRITE:
                    btn_method.setEnabled(true);
                    btn_pronounce.setEnabled(true);
                    btn_tone.setEnabled(true);
                    btn_practice.setEnabled(true);
                    btn_read.setEnabled(true);
                    btn_write.setEnabled(false);

                    btn_horn.setVisibility(View.GONE);
                    btn_play.setVisibility(View.GONE);
                    // Letters that are not single letters use show1 and single letters use show2;
                    // the other one is hidden here and the chosen one shown below.
                    if (false == mIsSingleLetter) {
                        btn_show2.setVisibility(View.GONE);
                    }
                    else {
                        btn_show1.setVisibility(View.GONE);
                    }
                    break;
            }

            mAnimView.clearDraw();

            switch (mCurScene) {
                case NEWASM_SCENE_METHOD:
                    btn_horn.setVisibility(View.VISIBLE);
                    break;

                case NEWASM_SCENE_TONE:
                    btn_horn.setVisibility(View.VISIBLE);
                    break;

                case NEWASM_SCENE_READ:
                    btn_horn.setVisibility(View.VISIBLE);
                    break;

                case NEWASM_SCENE_WRITE:
                    if (false == mIsSingleLetter) {
                        btn_show1.setVisibility(View.VISIBLE);
                    }
                    else {
                        btn_show2.setVisibility(View.VISIBLE);
                    }
                    // Makes the first show2 press continue the script instead of jumping.
                    mIsJumpOnce = false;
                    break;
            }
        }

        newAsmReadResFromAsm(-1);

        bRet = true;

        return bRet;
    }

    /**
     * Looks up the tabs and overlay buttons and centres each overlay on its scaled point: margin
     * equals scaled coordinate minus half the measured size. At scale 1.6 a 60-px horn gets left
     * (int)(584 * 1.6) - 30 = 904 and top 52 - 30 = 22. The buttons must already be measured, or
     * their sizes read as 0.
     */
    @SuppressLint("HandlerLeak")
    boolean newAsmSetOnClickListener() {
        boolean bRet = false;

        btn_method = (TextView) mMainView.findViewById(R.id.tv_method);
        btn_pronounce = (TextView) mMainView.findViewById(R.id.tv_pronounce);
        btn_tone = (TextView) mMainView.findViewById(R.id.tv_tone);
        btn_practice = (TextView) mMainView.findViewById(R.id.tv_practice);
        btn_read = (TextView) mMainView.findViewById(R.id.tv_read);
        btn_write = (TextView) mMainView.findViewById(R.id.tv_write);
        btn_horn = (ImageButton) mMainView.findViewById(R.id.btn_horn);
        btn_play = (ImageButton) mMainView.findViewById(R.id.btn_play);
        btn_show1 = (ImageButton) mMainView.findViewById(R.id.btn_show1);
        btn_show2 = (ImageButton) mMainView.findViewById(R.id.btn_show2);

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) btn_horn.getLayoutParams();

        int w = btn_horn.getWidth();
        int h = btn_horn.getHeight();
        int left = (int) (INTERNAL_BUTTONS_COORDINATE[0][0] * mScale) - w /2;
        int top = (int) (INTERNAL_BUTTONS_COORDINATE[0][1] * mScale) - h / 2;
        // Only the horn, centred 33 panel pixels from the top, is clamped so a large button cannot
        // get a negative top margin; an 80-px button at scale 1.0 would get 33 - 40 = -7, set to
        // 0.
        if(top <= 0) {
            top = 0;
        }
        lp.setMargins(left, top, 0, 0);
        btn_horn.setLayoutParams(lp);

        FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams) btn_play.getLayoutParams();

        w = btn_play.getWidth();
        h = btn_play.getHeight();
        left = (int) (INTERNAL_BUTTONS_COORDINATE[1][0] * mScale) - w /2;
        top = (int) (INTERNAL_BUTTONS_COORDINATE[1][1] * mScale) - h / 2;
        lp1.setMargins(left, top, 0, 0);
        btn_play.setLayoutParams(lp1);

        FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) btn_show1.getLayoutParams();

        w = btn_show1.getWidth();
        h = btn_show1.getHeight();
        left = (int) (INTERNAL_BUTTONS_COORDINATE[2][0] * mScale) - w /2;
        top = (int) (INTERNAL_BUTTONS_COORDINATE[2][1] * mScale) - h / 2;
        lp2.setMargins(left, top, 0, 0);
        btn_show1.setLayoutParams(lp2);

        FrameLayout.LayoutParams lp3 = (FrameLayout.LayoutParams) btn_show2.getLayoutParams();

        w = btn_show2.getWidth();
        h = btn_show2.getHeight();
        left = (int) (INTERNAL_BUTTONS_COORDINATE[3][0] * mScale) - w /2;
        top = (int) (INTERNAL_BUTTONS_COORDINATE[3][1] * mScale) - h / 2;
        lp3.setMargins(left, top, 0, 0);
        btn_show2.setLayoutParams(lp3);

        btn_method.setOnClickListener(newAsmOnClickListener);
        btn_pronounce.setOnClickListener(newAsmOnClickListener);
        btn_tone.setOnClickListener(newAsmOnClickListener);
        btn_practice.setOnClickListener(newAsmOnClickListener);
        btn_read.setOnClickListener(newAsmOnClickListener);
        btn_write.setOnClickListener(newAsmOnClickListener);
        btn_horn.setOnClickListener(newAsmOnClickListener);
        btn_play.setOnClickListener(newAsmOnClickListener);
        btn_show1.setOnClickListener(newAsmOnClickListener);
        btn_show2.setOnClickListener(newAsmOnClickListener);

        bRet = true;

        return bRet;
    }

    /**
     * Kept across calls so each rotation is built once.
     */
    private RotateAnimation rotateAnimationOpen = null;
    private RotateAnimation rotateAnimationClose = null;

    /**
     * Rotates tanim about its centre to 135 degrees when show is true and back to 0 otherwise over
     * 150 ms; setFillAfter keeps the final angle after the animation ends.
     */
    private void setTanimTeamBtnShowHide(View tanim, boolean show) {
        if(rotateAnimationOpen == null) {
            rotateAnimationOpen = new RotateAnimation(0, 135, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimationOpen.setDuration(150);
            rotateAnimationOpen.setFillAfter(true);
        }

        if(rotateAnimationClose == null) {
            rotateAnimationClose = new RotateAnimation( 135, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimationClose.setDuration(150);
            rotateAnimationClose.setFillAfter(true);
        }

        tanim.startAnimation(show ? rotateAnimationOpen : rotateAnimationClose);
    }
}
