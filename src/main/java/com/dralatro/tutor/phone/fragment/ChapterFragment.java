/*
 * Shows the chapter list of one tutor file and opens the chosen chapter in a content screen.
 * onCreate takes the file name and selected index from the arguments, or from the "bookinfo"
 * preferences when no file name was passed, and parses the chapter catalog. onCreateView then
 * binds that catalog to the list and highlights the saved index. A click passes a debounce and a
 * clickable check, then hands the file name, index and catalog to the hosting BookActivity. A
 * scroll listener keeps an approximate pixel offset of the list.
 */
package com.dralatro.tutor.phone.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dralatro.parser.TutorCatalog;
import com.dralatro.parser.TutorParser;
import com.dralatro.tutor.phone.R;
import com.dralatro.tutor.phone.TutorListAdapter;
import com.dralatro.tutor.phone.activity.BookActivity;
import com.dralatro.utils.LogHelper;

public class ChapterFragment extends BackPressHandlerFragment implements View.OnClickListener {
    private long mLastSystemTime;          //上一次按键的系统时间──防止快速连续点击

    private static final String TAG = "ChapterFragment";

    private Context mContext;

    /**
     * Index into the catalog rows; it starts as the stored value and is overwritten by each
     * accepted click.
     */
    private int mChapterCatalogIdx;     //要点击的章节
    private TutorCatalog mChapterCatalogInfo;
    private View mRootView;
    private String mFileName;
    private String mFileTitle;
    private TutorListAdapter mCatalogAdapter;
    private int mChapaterListPosY;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();

        Bundle args = getArguments();
        if(args != null){
            mFileName = args.getString("fileName");
            mChapterCatalogIdx = args.getInt("chaperCatalogIdx",0);
        }
        // This runs when the arguments are missing or carry an empty name, so a fragment recreated
        // without arguments reopens the last stored book; if the preference is missing as well,
        // the name becomes "".
        if(TextUtils.isEmpty(mFileName)){
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("bookinfo", Context.MODE_PRIVATE);
            mFileName = sharedPreferences.getString("fileName", "");
            mChapterCatalogIdx = sharedPreferences.getInt("chaperCatalogIdx", 0);
        }
        mFileTitle = TutorParser.getFileTitle(mFileName);
        int tutorFileSubject = TutorParser.getSubject(mFileName);   //得到科目
        mChapterCatalogInfo = TutorParser.parserChapterCatalog(mFileName, tutorFileSubject);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_chapter,container,false);

        getActivity().setTitle(mFileTitle);

        // When parsing yields no catalog, the layout is returned with no adapter and no listeners,
        // so the list stays empty and clicks never reach the handler.
        if(mChapterCatalogInfo != null){
            ListView listView = (ListView)mRootView.findViewById(R.id.list_chapter);
            if(listView != null){
                mCatalogAdapter = new TutorListAdapter(mContext,mChapterCatalogInfo);
                mCatalogAdapter.setSelItem(mChapterCatalogIdx);
                listView.setAdapter(mCatalogAdapter);
                listView.setOnItemClickListener(new OnChapterItemClickListener());
                listView.setOnScrollListener(new OnListScrollListener());
            }
        }
        return mRootView;
    }

    @Override
    public void onClick(View view) {

    }

    private class OnChapterItemClickListener implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Debounce: a click within 400 ms of the last accepted one is dropped. For example,
            // clicks at t=1000 and t=1250 give a gap of 250, so the second is ignored. Ignored
            // clicks do not move mLastSystemTime, so the window always counts from the last
            // accepted click.
            if(Math.abs((System.currentTimeMillis() - mLastSystemTime))
                    < 400L){
                LogHelper.i(TAG, "onItemClick quickly return");
                return;
            }
            mLastSystemTime = System.currentTimeMillis();
            //判断这个位置是否是合理的

            boolean canClick = (mChapterCatalogInfo != null && mChapterCatalogInfo.mClickable[position]);

            if (canClick) {//此位置可点击
                final boolean isSupportDoubleClick = false;    //是否支持双击
                if(!isSupportDoubleClick){
                    // The index and the adapter highlight are updated before switching, so the row
                    // stays selected when this fragment is shown again.
                    mChapterCatalogIdx = position;
                    mCatalogAdapter.setSelItem(position);
                    startContentFragment(mFileName, mChapterCatalogIdx, mChapterCatalogInfo);
                }else{
                    //记录上一次点击的位置设置背景色，下一次点击时判断 双击
                    boolean needToFlushBook = mCatalogAdapter.isDoubleClick(position);
                    if (needToFlushBook) {
                        mChapterCatalogIdx = position;
                        startContentFragment(mFileName, mChapterCatalogIdx, mChapterCatalogInfo);
                    }
                    mCatalogAdapter.setSelItem(position);
                }

            } else {
                LogHelper.e(TAG, "can't click position=" + position);
            }
        }
    }

    public class OnListScrollListener implements AbsListView.OnScrollListener{

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            ListView chapterListView = (ListView)mRootView.findViewById(R.id.list_chapter);
            if(chapterListView != null){
                int firstPos = chapterListView.getFirstVisiblePosition();
                View firstItem = chapterListView.getChildAt(0);
                int top = ((firstItem == null) ? 0 : firstItem.getTop());
                // Estimates the scroll offset as if every row were as tall as the first. With a
                // height of 100, first visible position 3 and a top of -20, the result is 100*3 -
                // (-20) = 320.
                mChapaterListPosY = mCatalogAdapter.mItemHeight[0] * firstPos - top;
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    }

    //start fragment

    private void startContentFragment(String fileName,int selectedChapterIdx,TutorCatalog catalog){
        // The content screen receives the same keys this fragment reads ("fileName",
        // "chaperCatalogIdx") plus the subject and the parsed catalog, so the catalog is not
        // parsed again. The cast assumes the host activity is a BookActivity.
        Bundle bundle = new Bundle();
        bundle.putString("fileName",fileName);
        bundle.putInt("subject",TutorParser.getSubject(fileName));
        bundle.putInt("chaperCatalogIdx",selectedChapterIdx);
        bundle.putSerializable("chapterCatalog",catalog);
        ((BookActivity)getActivity()).switchToFragment(
                ContentFragment.class.getName(),
                bundle,
                true,false);
    }
}
