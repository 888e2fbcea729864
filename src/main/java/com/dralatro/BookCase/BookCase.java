/*
 * Shows the files found by a background search as a bookcase. It is a ListView whose rows each
 * hold a fixed number of book buttons over a shelf image, sized for a screen 1280, 1024 or 1366
 * pixels wide. init picks the layout, loads the shelf and default icon assets, and creates a
 * SearchFiles whose callback updates the file count and refreshes the adapter. start resets the
 * selection, builds a fresh adapter over the shared mFilesArray, can show a searching image, and
 * launches the search; startSearch sets the search parameters first and then calls start. Each
 * button draws either a cover supplied by OnGetBookIconListener or a default icon chosen by file
 * extension with the file name written on top, and a click passes the path to
 * OnBookCaseClickListener.
 */
package com.dralatro.BookCase;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Extends FrameLayout so the list and the temporary searching image can be stacked as children,
 * with the later-added image drawn on top; the bookcase itself takes key focus, not the list.
 */
public class BookCase extends FrameLayout {

    private Context mContext;

    private HashMap<Integer, SoftReference<AbsoluteLayout>> mItemMap;
    /**
     * Path list handed to SearchFiles in setSearchParameter; the adapter reads index pos for every
     * pos below mFileNum, and a click reads the button id as an index, so it must hold at least
     * mFileNum entries.
     */
    private ArrayList<String> mFilesArray;
    /**
     * Recreated by every start(); the search callback calls notifyDataSetChanged on it, so it must
     * exist before any search message arrives, which start ensures by building it before
     * mSsearchFiles.start().
     */
    private BaseAdapter mBaseAdapter;
    ListView listView;

    /**
     * Index of the selected file in mFilesArray, moved by ItemOnKeyDown and reset to 0 by start;
     * getView copies it into mSelItemLast.
     */
    private int mSelItem = 0;
    private int mSelItemLast = -1;


    /**
     * mFileNum is the count of files reported by the search callback; it sets the row count and
     * decides which slots are hidden.
     */
    private int mShowNum, mFileNum, mScrollPos;

    /**
     * Visible display frame of the hosting Activity's window; only its width is read, to choose
     * one of the three layouts.
     */
    private Rect mGlientRect;
    /**
     * Shelf strip image, used as every list row's background and repeated three times in onLayout.
     */
    private BitmapDrawable mBookCaseLineDrawable;
    private String mBookCaseBkPic = "1280/back.png", mBookSearchingPic = "1280/search.png";
    private boolean mIsShowSeachingPic = true;
    ImageView mSearchingImageView;

    private static final int ITEM_DEAFAULT_ICON_NUM = 3;
    private static final int ITEM_DEAFAULT_ICON_STYLE = 3;
    /**
     * Asset path templates, one per style, whose number digit InitButtonDrawable rewrites to load
     * each variant.
     */
    private String[] mDeufaultIconPic = new String[ITEM_DEAFAULT_ICON_STYLE];
    /**
     * Indexed [style][variant], where style comes from getBookIconIndex; normal images here, a
     * darkened copy in iconBitmapsPress and a faintly tinted copy in iconBitmapsHor, all filled
     * together in InitButtonDrawable.
     */
    private BitmapDrawable[][] iconBitmapsNormal = new BitmapDrawable[ITEM_DEAFAULT_ICON_STYLE][ITEM_DEAFAULT_ICON_NUM];
    private BitmapDrawable[][] iconBitmapsPress = new BitmapDrawable[ITEM_DEAFAULT_ICON_STYLE][ITEM_DEAFAULT_ICON_NUM];
    private BitmapDrawable[][] iconBitmapsHor = new BitmapDrawable[ITEM_DEAFAULT_ICON_STYLE][ITEM_DEAFAULT_ICON_NUM];

    private ItemOnClick itemOnClick = new ItemOnClick();
    private ItemOnKeyDown itemOnKeyDown = new ItemOnKeyDown();
    private ItemOnFocusChangeListener itemOnFocusChangeListener = new ItemOnFocusChangeListener();


    /**
     * Distance between the left edges of neighbouring items, derived in init so the first and last
     * items sit ITEM_BEGIN_POS_X from each edge.
     */
    private int ITEM_X_SIZE;
    // The 1280 layout until init picks the one for the screen width; other widths keep it.
    private int ITEM_Y_SIZE = S1280_ITEM_Y_SIZE;
    private int ITEM_NUM_OF_LINE = S1280_ITEM_NUM_OF_LINE;
    private int SCREEN_WIDTH = S1280_SCREEN_WIDTH;
    private int ITEM_BEGIN_POS_X = S1280_ITEM_BEGIN_POS_X;
    private int ITEM_BEGIN_POS_Y = S1280_ITEM_BEGIN_POS_Y;
    private int ITEM_WIDTH = S1280_ITEM_WIDTH;
    private int ITEM_HEIGHT = S1280_ITEM_HEIGHT;


    /**
     * Set in init to ten rows' worth of items, e.g. 50 with five items a line.
     */
    private int FLUSH_LIST_FREQUENCY;

    /**
     * Per-width layout tables: items per row, row pitch (shelf spacing), button size, and the left
     * and top offset of the first button in a row.
     */
    private final static int S1280_ITEM_NUM_OF_LINE = 5;
    private final static int S1280_ITEM_Y_SIZE = 300;
    private final static int S1280_ITEM_HEIGHT = 197;
    private final static int S1280_ITEM_WIDTH = 168;
    private final static int S1280_SCREEN_WIDTH = 1280;
    private final static int S1280_ITEM_BEGIN_POS_X = 90;
    private final static int S1280_ITEM_BEGIN_POS_Y = 50;

    private final static int S1024_ITEM_NUM_OF_LINE = 4;
    private final static int S1024_ITEM_Y_SIZE = 258;
    private final static int S1024_ITEM_HEIGHT = 214;
    private final static int S1024_ITEM_WIDTH = 192;
    private final static int S1024_SCREEN_WIDTH = 1024;
    private final static int S1024_ITEM_BEGIN_POS_X = 68;
    private final static int S1024_ITEM_BEGIN_POS_Y = 32;

    private final static int S1366_ITEM_NUM_OF_LINE = 5;
    private final static int S1366_ITEM_Y_SIZE = 287;
    private final static int S1366_ITEM_HEIGHT = 197;
    private final static int S1366_ITEM_WIDTH = 168;
    private final static int S1366_SCREEN_WIDTH = 1366;
    private final static int S1366_ITEM_BEGIN_POS_X = 100;
    private final static int S1366_ITEM_BEGIN_POS_Y = 39;


    private static final String TAG = "BookCase";
    private static final int SELECT_MODE = 0;

    /**
     * Built in init as an anonymous subclass whose onSearchMsg drives the display.
     */
    SearchFiles mSsearchFiles;

    public BookCase(Context context) {
        super(context);
        init(context);
    }

    public BookCase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BookCase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Lets the host supply a cover for a path; returning null falls back to a default icon with
     * the file name drawn over it.
     */
    public interface OnGetBookIconListener {
        public Bitmap OnGetBookIcon(String filePath);
    }

    public OnGetBookIconListener mOnGetBookIconListener;

    /**
     * Receives the path of a clicked book; ItemOnClick ignores the returned boolean.
     */
    public interface OnBookCaseClickListener {
        public boolean OnClick(String filePath);
    }

    public OnBookCaseClickListener mOnBookCaseClickListener;

    public void setOnGetBookIconListener(OnGetBookIconListener listener) {
        this.mOnGetBookIconListener = listener;
    }

    /**
     * Forwards to the SearchFiles built in init, so it can be called right after construction.
     */
    public void setOnCheckFileListener(SearchFiles.OnCheckFileListener listener) {
        mSsearchFiles.setOnCheckFileListener(listener);
    }

    public void setOnBookCaseClickListener(OnBookCaseClickListener listener) {
        this.mOnBookCaseClickListener = listener;
    }

    /**
     * On a size change, paints the shelf strip into a bitmap of the view's size and uses that as
     * the background, so shelves show where no list rows are drawn yet. The size check keeps
     * Bitmap.createBitmap from being asked for a zero-sized bitmap.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int width = this.getWidth();
        int height = this.getHeight();

        if (changed && width > 0 && height > 0) {
            Log.e("BookCase", "onLayout~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~" + width + ":" + height + ":" + changed);
            // With the 1280 layout the strips land at y = 0, 300 and 600.
            Bitmap newbitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(newbitmap);
            Bitmap bitmap = mBookCaseLineDrawable.getBitmap();
            Paint paint = new Paint();
            canvas.drawBitmap(bitmap, 0, 0, paint);
            canvas.drawBitmap(bitmap, 0, ITEM_Y_SIZE * 1, paint);
            canvas.drawBitmap(bitmap, 0, ITEM_Y_SIZE * 2, paint);

            setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), newbitmap));
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }


    /**
     * Order matters: the screen-width branch sets the sizes and asset paths that ITEM_X_SIZE,
     * initBackground and InitButtonDrawable read, and the icon templates must be filled before
     * InitButtonDrawable. The context is cast to Activity, so the view can only be built with an
     * Activity context.
     */
    private void init(Context context) {
        mItemMap = new HashMap<Integer, SoftReference<AbsoluteLayout>>();
        mFilesArray = new ArrayList<String>();
        mContext = context;
        setFocusable(true);
        setFocusableInTouchMode(false);
        // The bookcase itself holds key focus; the ListView made below is set not focusable.
        requestFocus();
        mGlientRect = new Rect();
        ((Activity) mContext).getWindow().getDecorView().getWindowVisibleDisplayFrame(mGlientRect);
        // Only an exact width match selects a layout; a 1200-wide frame, for example, falls to the
        // last branch.
        if (S1280_SCREEN_WIDTH == mGlientRect.width()) {
            SCREEN_WIDTH = S1280_SCREEN_WIDTH;
            ITEM_NUM_OF_LINE = S1280_ITEM_NUM_OF_LINE;
            ITEM_WIDTH = S1280_ITEM_WIDTH;
            ITEM_HEIGHT = S1280_ITEM_HEIGHT;
            ITEM_BEGIN_POS_X = S1280_ITEM_BEGIN_POS_X;
            ITEM_BEGIN_POS_Y = S1280_ITEM_BEGIN_POS_Y;
            ITEM_Y_SIZE = S1280_ITEM_Y_SIZE;
            mBookSearchingPic = "1280/search.png";
            mBookCaseBkPic = "1280/back.png";
        } else if (S1024_SCREEN_WIDTH == mGlientRect.width()) {
            SCREEN_WIDTH = S1024_SCREEN_WIDTH;
            ITEM_NUM_OF_LINE = S1024_ITEM_NUM_OF_LINE;
            ITEM_WIDTH = S1024_ITEM_WIDTH;
            ITEM_HEIGHT = S1024_ITEM_HEIGHT;
            ITEM_BEGIN_POS_X = S1024_ITEM_BEGIN_POS_X;
            ITEM_BEGIN_POS_Y = S1024_ITEM_BEGIN_POS_Y;
            ITEM_Y_SIZE = S1024_ITEM_Y_SIZE;
            mBookSearchingPic = "1024/search.png";
            mBookCaseBkPic = "1024/back.png";
        } else if (S1366_SCREEN_WIDTH == mGlientRect.width()) {
            SCREEN_WIDTH = S1366_SCREEN_WIDTH;
            ITEM_NUM_OF_LINE = S1366_ITEM_NUM_OF_LINE;
            ITEM_WIDTH = S1366_ITEM_WIDTH;
            ITEM_HEIGHT = S1366_ITEM_HEIGHT;
            ITEM_BEGIN_POS_X = S1366_ITEM_BEGIN_POS_X;
            ITEM_BEGIN_POS_Y = S1366_ITEM_BEGIN_POS_Y;
            ITEM_Y_SIZE = S1366_ITEM_Y_SIZE;
            mBookSearchingPic = "1366/search.png";
            mBookCaseBkPic = "1366/back.png";
        } else {
            // Logged; the shelf keeps the 1280 layout its fields start with.
            try {
                throw new Exception("不支持的屏幕类型!");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mDeufaultIconPic[0] = ("book/huang_01_yb.png");
        mDeufaultIconPic[1] = ("book/story_01_yb.png");
        mDeufaultIconPic[2] = ("book/vocab_01_yb.png");

        // Spreads the leftover width over the gaps between items; for 1280: (1280 − 180 − 840) / 4
        // + 168 = 233, so items start at x = 90, 323, 556, 789 and 1022, and the last ends at
        // 1190, leaving 90 px at the right. For 1024 it is 232, and for 1366 it is 81 + 168 = 249
        // after integer division.
        ITEM_X_SIZE = (SCREEN_WIDTH - ITEM_BEGIN_POS_X * 2 - ITEM_NUM_OF_LINE * ITEM_WIDTH)
                / (ITEM_NUM_OF_LINE - 1) + ITEM_WIDTH;
        FLUSH_LIST_FREQUENCY = ITEM_NUM_OF_LINE * 10;
        mShowNum = 0;
        mFileNum = 0;

        initBackground();
        InitButtonDrawable();
        mSsearchFiles = new SearchFiles(mContext) {

            @Override
            public void onSearchMsg(SearchFiles.SearchMsg msg, int fileNum) {
                switch (msg) {
                    case MSG_SEARCH_END:
                        // The toast appears only when the search ends having found nothing.
                        if (0 == fileNum)
                        {
                            Toast.makeText(BookCase.this.mContext, "搜索结束,没有找到所需要的书本!", Toast.LENGTH_LONG).show();
                        }
                        break;
                }

                // Every message, not only the end message, removes the searching image, so it
                // disappears on the first report.
                if (null != mSearchingImageView) {
                    removeView(mSearchingImageView);
                    mSearchingImageView = null;
                }

                // Refreshes only when the count changes; getCount and drawOneItem both read
                // mFileNum.
                if (mFileNum != fileNum) {
                    mFileNum = fileNum;
                    mBaseAdapter.notifyDataSetChanged();
                }
            }
        };

        listView = new ListView(mContext);
        // Splitting is turned off here and on each row, so a touch goes to only one book button at
        // a time.
        listView.setMotionEventSplittingEnabled(false);
        listView.setDivider(null);
        listView.setFocusable(false);
        listView.setFocusableInTouchMode(false);

        addView(listView);
    }


    /**
     * Loads the shelf strip for the chosen width from assets; an open failure is only logged, and
     * the close is then skipped.
     */
    private void initBackground() {
        InputStream inputStream = null;
        try {
            inputStream = mContext.getAssets().open(mBookCaseBkPic);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        try {
            if (inputStream != null)
                inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mBookCaseLineDrawable = new BitmapDrawable(mContext.getResources(), bitmap);
    }

    /**
     * Picks the icon style from the last three characters of the path, lowercased, by finding them
     * inside one of the group strings: bin or prd gives 0, sty gives 1, rf4 gives 2, and anything
     * else logs and gives 0. For example, "a/B.STY" yields "sty", which is index 1. The path needs
     * at least three characters for the substring.
     */
    private int getBookIconIndex(String file) {
        int bookIconIndex = 0;
        String type[] = new String[]{"bin,prd", "sty", "rf4"};
        int start = file.length() - 3;
        String bufStr = file.substring(start, start + 3);
        bufStr = bufStr.toLowerCase();
        boolean isFind = false;
        for (bookIconIndex = 0; bookIconIndex < type.length; bookIconIndex++) {
            if (-1 != type[bookIconIndex].indexOf(bufStr)) {
                isFind = true;
                break;
            }
        }
        if (isFind) {
            return bookIconIndex;
        } else {
            Log.e(TAG, "error:not find icon!!!!:" + bufStr);
            return 0;
        }
    }

    /**
     * Fills bookdrawable and returns whether the file name should be written over the icon. It
     * returns true when there is no listener or the cover comes back null, so a default icon is
     * used, and false for a supplied cover.
     */
    private boolean getBookIconDrawable(String filePath, StateListDrawable bookdrawable) {
        boolean needText = true;
        Bitmap bitmap = null;
        BitmapDrawable normalDrawable;
        if (null != mOnGetBookIconListener) {
            bitmap = mOnGetBookIconListener.OnGetBookIcon(filePath);
        }

        if (null == bitmap) {
            needText = true;
            // Default icon: the style comes from the extension and the variant from the path's
            // hash modulo ITEM_DEAFAULT_ICON_NUM, so a given path always gets the same picture.
            bookdrawable.addState(new int[]{android.R.attr.state_pressed}, iconBitmapsPress[getBookIconIndex(filePath)][Math.abs(filePath.hashCode()) % ITEM_DEAFAULT_ICON_NUM]);
            bookdrawable.addState(new int[]{android.R.attr.state_focused}, iconBitmapsPress[getBookIconIndex(filePath)][Math.abs(filePath.hashCode()) % ITEM_DEAFAULT_ICON_NUM]);
            // The empty state set matches any state, so it is added last. StateListDrawable uses
            // the first entry that matches, so adding it earlier would stop the pressed or focused
            // image from ever showing.
            bookdrawable.addState(new int[]{}, iconBitmapsNormal[getBookIconIndex(filePath)][Math.abs(filePath.hashCode()) % ITEM_DEAFAULT_ICON_NUM]);
        } else {
            needText = false;
            normalDrawable = new BitmapDrawable(mContext.getResources(), bitmap);
            // Builds the darkened copy shown when the button is pressed or focused.
            bitmap = drawableToBitmap(normalDrawable);
            BitmapDrawable pressedDrawable = new BitmapDrawable(mContext.getResources(), bitmap);
            bookdrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
            bookdrawable.addState(new int[]{android.R.attr.state_focused}, pressedDrawable);
            bookdrawable.addState(new int[]{}, normalDrawable);
        }
        return needText;
    }

    /**
     * Renders the drawable at its intrinsic size with half-alpha black applied SRC_ATOP, which
     * darkens only its non-transparent pixels. The filter is cleared afterwards because the same
     * drawable is still used for the normal state. A non-opaque drawable gets ARGB_8888 so its
     * transparency is kept.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setColorFilter(new PorterDuffColorFilter(0x80000000, android.graphics.PorterDuff.Mode.SRC_ATOP));
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable
                .getIntrinsicHeight());
        drawable.draw(canvas);
        drawable.setColorFilter(null);
        return bitmap;
    }

    /**
     * Works like drawableToBitmap but overlays a faint colour of alpha 0x20; the result fills
     * iconBitmapsHor.
     */
    private Bitmap drawableToBitmap2(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setColorFilter(new PorterDuffColorFilter(0x2000ffff, PorterDuff.Mode.SRC_ATOP));

        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable
                .getIntrinsicHeight());
        drawable.draw(canvas);
        drawable.setColorFilter(null);
        return bitmap;
    }

    /**
     * Loads every style and variant of the default icon and derives the pressed and tinted copies
     * of each one.
     */
    private void InitButtonDrawable() {

        InputStream inputStream;
        for (int i = 0; i < ITEM_DEAFAULT_ICON_STYLE; i++) {
            for (int j = 0; j < ITEM_DEAFAULT_ICON_NUM; j++) {
                byte[] tempPicName = mDeufaultIconPic[i].getBytes();
                // replace the icon number digit ("_0x_") with '1'..'3'
                tempPicName[tempPicName.length - 8] = (byte) (0x31 + j);
                inputStream = null;
                try {
                    inputStream = mContext.getAssets().open(
                            new String(tempPicName));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A missing asset leaves all three entries of that slot null, and the loop moves
                // on to the next one.
                if (null == inputStream) {
                    Log.e(TAG, "load book icon error!!!!!!!!!!!!!!:" + i);
                    continue;
                }
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                iconBitmapsNormal[i][j] = new BitmapDrawable(mContext.getResources(), bitmap);
                bitmap = drawableToBitmap(iconBitmapsNormal[i][j]);
                iconBitmapsPress[i][j] = new BitmapDrawable(mContext.getResources(), bitmap);
                bitmap = drawableToBitmap2(iconBitmapsNormal[i][j]);
                iconBitmapsHor[i][j] = new BitmapDrawable(mContext.getResources(), bitmap);
            }
        }
    }


    public boolean setSearchParameter(String startPath, String fileSuffix) {
        // The two-argument form shows the searching image by default.
        return setSearchParameter(startPath, fileSuffix, true);
    }

    public boolean setSearchParameter(String startPath, String fileSuffix, boolean isShowsearchingPic) {
        mIsShowSeachingPic = isShowsearchingPic;
        // Hands SearchFiles the shared mFilesArray that the adapter and the click handler index
        // into.
        return mSsearchFiles.setSearchParameter(mFilesArray, startPath, fileSuffix);
    }

    public boolean restart() {
        return start();
    }

    /**
     * Resets the counts and selection, then builds a new adapter so rows bound during an earlier
     * search are not reused through the old one. The adapter is set before mSsearchFiles.start()
     * because the search callback calls notifyDataSetChanged on it.
     */
    public boolean start() {
        mShowNum = 0;
        mFileNum = 0;
        this.mSelItem = 0;
        this.mSelItemLast = -1;
        mBaseAdapter = new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // List row p shows the files at indexes p*ITEM_NUM_OF_LINE up to
                // (p+1)*ITEM_NUM_OF_LINE − 1.
                AbsoluteLayout rv;
                ViewHolder holder;

                if (convertView == null) {
                    rv = new AbsoluteLayout(mContext);
                    rv.setFocusable(false);
                    rv.setFocusableInTouchMode(false);
                    // Every row carries the shelf strip as its background.
                    rv.setBackgroundDrawable(mBookCaseLineDrawable);

                    holder = new ViewHolder();
                    holder.view = new ImageButton[ITEM_NUM_OF_LINE];
                    holder.text = new CYTextView[ITEM_NUM_OF_LINE];
                    for (int i = 0; i < ITEM_NUM_OF_LINE; i++) {
                        int tempx = ITEM_BEGIN_POS_X + ITEM_X_SIZE * i;
                        holder.view[i] = new ImageButton(mContext);
                        holder.view[i].setLayoutParams(new AbsoluteLayout.LayoutParams(ITEM_WIDTH, ITEM_HEIGHT, tempx, ITEM_BEGIN_POS_Y));

                        holder.view[i].setPadding(0, 0, 0, 0);
                        holder.view[i].setBackgroundColor(0);
                        holder.view[i].setOnClickListener(itemOnClick);
                        holder.view[i].setScaleType(ScaleType.FIT_XY);

                        holder.text[i] = new CYTextView(mContext);
                        holder.text[i].setFocusable(false);
                        holder.text[i].setFocusableInTouchMode(false);
                        // Each text view is placed exactly over its button, so the file name is
                        // drawn on top of the default icon.
                        holder.text[i].setLayoutParams(new AbsoluteLayout.LayoutParams(ITEM_WIDTH, ITEM_HEIGHT, tempx, ITEM_BEGIN_POS_Y));
                        holder.text[i].setTextColor(Color.WHITE);
                        holder.text[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
                        holder.text[i].setPadding(28, 24, 24, 8);
                        holder.text[i].setEllipsize(TruncateAt.valueOf("END"));
                        holder.text[i].setMaxLines(6);
                        holder.text[i].setGravity(Gravity.TOP | Gravity.LEFT);
                        rv.addView(holder.view[i]);
                        rv.addView(holder.text[i]);
                    }
                    rv.setTag(holder);
                    rv.setMotionEventSplittingEnabled(false);
                } else {
                    rv = (AbsoluteLayout) convertView;
                    holder = (ViewHolder) rv.getTag();
                }
                for (int i = 0; i < ITEM_NUM_OF_LINE; i++) {
                    // Each button's id holds the file index it last showed, so a recycled row
                    // already showing these indexes is not rebuilt.
                    int pos = position * ITEM_NUM_OF_LINE + i;
                    boolean needDraw = !(pos == holder.view[i].getId());
                    if (needDraw) {
                        drawOneItem(holder, i, pos);
                    }
                }
                mSelItemLast = mSelItem;
                return rv;
            }

            // Slots past the last found file are hidden and given id −1, and that id tells a later
            // call to make the slot visible again. For example, with 12 files and 5 a line, row 2
            // covers indexes 10 to 14, and 12, 13 and 14 are hidden.
            public void drawOneItem(ViewHolder holder, int serial, int pos) {
                {
                    if (pos >= mFileNum)
                    {
                        holder.view[serial].setVisibility(View.INVISIBLE);
                        holder.text[serial].setVisibility(View.INVISIBLE);
                        holder.view[serial].setId(-1);
                    } else {
                        if (holder.view[serial].getId() == -1) {
                            holder.view[serial].setVisibility(View.VISIBLE);
                            holder.text[serial].setVisibility(View.VISIBLE);
                        }
                        holder.view[serial].setId(pos);
                        StateListDrawable bookdrawable = new StateListDrawable();
                        boolean needText = getBookIconDrawable(mFilesArray.get(pos), bookdrawable);
                        holder.view[serial].setImageDrawable(bookdrawable);

                        if (needText) {
                            // Keeps the part after the last '/', or the whole path when there is
                            // none, since lastIndexOf then gives −1 and the start becomes 0.
                            String string = mFilesArray.get(pos).substring(mFilesArray.get(pos).lastIndexOf('/') + 1, 0 + mFilesArray.get(pos).length());
                            holder.text[serial].setText(string);
                        } else {
                            holder.text[serial].setText("");
                        }
                    }
                }
            }

            // Maps a space to U+3000 and printable ASCII 33 to 126 to their full-width forms by
            // adding 65248 (0xFEE0); for example, 'A' (65) becomes U+FF21.
            public String ToDBC(String input) {
                char[] c = input.toCharArray();
                for (int i = 0; i < c.length; i++) {
                    if (c[i] == 32) {
                        c[i] = (char) 12288;
                        continue;
                    }
                    if (c[i] > 32 && c[i] < 127)
                        c[i] = (char) (c[i] + 65248);
                }
                return new String(c);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public int getCount() {
                // Number of rows needed for mFileNum items, rounded up: 12 files at 5 a line gives
                // (12 + 4) / 5 = 3, and 0 files gives 0.
                return (mFileNum + ITEM_NUM_OF_LINE - 1) / ITEM_NUM_OF_LINE;
            }

            class ViewHolder {
                public CYTextView[] text;
                public ImageButton[] view;
            }
        };

        listView.setAdapter(mBaseAdapter);

        // The searching image is added at most once, and stays until the search callback removes
        // it.
        if (null == mSearchingImageView & mIsShowSeachingPic) {
            InputStream inputStream = null;
            try {
                inputStream = mContext.getAssets().open(mBookSearchingPic);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mSearchingImageView = new ImageView(mContext);
            mSearchingImageView.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), bitmap));
            addView(mSearchingImageView);
        }
        return mSsearchFiles.start();
    }

    public boolean startSearch(String startPath, String fileSuffix) {
        setSearchParameter(startPath, fileSuffix);
        return start();
    }

    public boolean startSearch(String startPath, String fileSuffix, boolean isShowsearchingPic) {
        setSearchParameter(startPath, fileSuffix, isShowsearchingPic);
        return start();
    }

    public void stopSearch() {
        mSsearchFiles.stopSearch();
    }

    /**
     * Asks SearchFiles to stop when the view leaves its window.
     */
    protected void onDetachedFromWindow() {
        Log.i(TAG, "onDetachedFromWindow*********************************************************");
        super.onDetachedFromWindow();
        mSsearchFiles.stopSearch();
    }

    /**
     * The clicked button's id is the file index set by drawOneItem; any exception from the lookup
     * or from the listener is caught and dropped.
     */
    public class ItemOnClick implements View.OnClickListener {
        public void onClick(View v) {
            try {
                String selstr = mFilesArray.get(v.getId());
                Log.e("", "onClick = " + v.getId());
                if (null != mOnBookCaseClickListener) {
                    mOnBookCaseClickListener.OnClick(selstr);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Only logs when a button other than the selected one gains focus.
     */
    public class ItemOnFocusChangeListener implements View.OnFocusChangeListener {
        public void onFocusChange(View v, boolean hasFocus) {
            if (mSelItem != v.getId() && hasFocus) {
                Log.e("", "onFocusChange:id = " + v.getId());
            }
        }
    }

    /**
     * Moves mSelItem through the found files and refreshes the adapter after each move. Navigation
     * keys return false so normal handling still runs; other keys, and every key while no file has
     * been found, return true.
     */
    public class ItemOnKeyDown implements View.OnKeyListener {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (KeyEvent.ACTION_DOWN == event.getAction() && mFileNum > 0) {
                Log.e("", "dev: keycode:" + event);

                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        // Left, right and tab keep mSelItem within 0 to mFileNum − 1.
                        if (mSelItem > 0) {
                            mSelItem--;
                            mBaseAdapter.notifyDataSetChanged();
                        }
                        return false;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (mSelItem < mFileNum - 1) {
                            mSelItem++;
                            mBaseAdapter.notifyDataSetChanged();
                        }
                        return false;
                    case KeyEvent.KEYCODE_TAB:
                        if (mSelItem < mFileNum - 1) {
                            mSelItem++;
                            mBaseAdapter.notifyDataSetChanged();
                        }
                        return false;
                    // Up and down move the selection by one row's worth of items.
                    case KeyEvent.KEYCODE_DPAD_UP:
                        if (mSelItem - ITEM_NUM_OF_LINE > 0) {
                            mSelItem -= ITEM_NUM_OF_LINE;
                            mBaseAdapter.notifyDataSetChanged();
                        }
                        return false;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        if (mSelItem + ITEM_NUM_OF_LINE < mFileNum - 1) {
                            mSelItem += ITEM_NUM_OF_LINE;
                            mBaseAdapter.notifyDataSetChanged();
                        }
                        return false;
                    case KeyEvent.KEYCODE_ENTER:
                        if (mSelItem >= 0 && mSelItem <= mFileNum - 1) {
                            String selstr = mFilesArray.get(mSelItem);
                            if (null != mOnBookCaseClickListener) {
                                return false;
                            }
                            return false;
                        }
                        break;
                    default:
                        return true;
                }
            }
            return true;
        }
    }

    /**
     * Scrolls the list so the selected file's row, mSelItem / ITEM_NUM_OF_LINE, comes into view.
     * If that row is at or above the first visible row, it is selected directly; if it is at or
     * below the last visible row, the row two above it is placed 200 px above the top. For
     * example, mSelItem 17 with 5 a line is row 3, giving setSelectionFromTop(1, −200). A click
     * sound plays in every case.
     */
    void AjustListPos() {

        if (listView.getFirstVisiblePosition() >= mSelItem / ITEM_NUM_OF_LINE) {
            listView.setSelection(mSelItem / ITEM_NUM_OF_LINE);
        }
        if (listView.getLastVisiblePosition() <= mSelItem / ITEM_NUM_OF_LINE) {
            listView.setSelectionFromTop((mSelItem / ITEM_NUM_OF_LINE) - 2, -200);
        }
        this.playSoundEffect(SoundEffectConstants.CLICK);

    }


    /**
     * Reports every key as unhandled, leaving it to the default and parent handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return false;
    }


}
