/*
 * Adapts a TutorCatalog to ListView rows, one per entry in mType. Each row's height, text size and
 * color come from its catalog level (0, 1 or 2), and its clickability comes from mClickable. A
 * single selected position is set through setSelItem(), only for clickable rows, and is drawn with
 * a color bar and a selected text color. getListAdjustParams() turns the selected row into a
 * first-visible row index and pixel offset so the selection stays on screen.
 */
package com.dralatro.tutor.phone;

import android.content.Context;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralatro.parser.TutorCatalog;
import com.dralatro.widget.DralatroTextView;

public class ContentListAdapter extends BaseAdapter {
	private String TAG = "ContentListAdapter";

	private Context mContext;
	private LayoutInflater mInflater;
	public    TutorCatalog   mCatalogInfo;
	public    int            mQstNum;
	public    short []       mQstIdxPerCatalog;
	/**
	 * Row heights in pixels, indexed by catalog level, so every mLevel value must be 0, 1 or 2.
	 */
	public    int []         mItemHeight;
	private   int            mItemSelIdx = -1; //用于获取进入模块的index
    private   TextView       mSelContent;
	public ContentListAdapter(Context cx, TutorCatalog cl) {
		mContext = cx;
		mCatalogInfo = cl;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mItemHeight  = new int[3];
		mItemHeight[0]   = (int)mContext.getResources().getDimension(R.dimen.book_capter_level_0_item_height);
		mItemHeight[1]   = (int)mContext.getResources().getDimension(R.dimen.book_capter_level_1_item_height);
		mItemHeight[2]   = (int)mContext.getResources().getDimension(R.dimen.book_capter_level_2_item_height);
	}
	/**
	 * Returns {first visible row, top offset}. With pos >= 0 the current scroll pixel is moved
	 * only as far as needed to show row itemSel. Example: rows 50 px, view 200 px, pos 100,
	 * itemSel 10; the row ends at 550, past 300, so pos becomes 350 and the result is {7, 0}. A
	 * negative pos places the selected row at the top instead, and a zero view height gives {0,
	 * 0}.
	 */
	public int[] getListAdjustParams(int pos, int itemHeight, int itemSel, int listViewHeight) {
		int pr[] = new int[2];
		if (listViewHeight == 0) {
			pr[0] = 0;
			pr[1] = 0;
			return pr;
		}
		if (pos >= 0) {		
			if (itemSel * itemHeight < pos) {
				pos = itemSel * itemHeight;
			} 
			else if (itemSel * itemHeight + itemHeight > pos + listViewHeight) {
				pos = itemSel * itemHeight + itemHeight - listViewHeight;
			}
		}
		else {
			/* 计算所有章节覆盖高度，防止选中元素不足以处在ListView顶部，无故出现空白部分*/
			int allHeight = itemHeight * mCatalogInfo.mSectAdr.length;
			// Example: 12 sections of 50 px give allHeight 600; itemSel 10 gives 500, and with a
			// 200 px view this is pulled back to 400. The section count comes from mSectAdr, not
			// from getCount()'s mType.
			pos = itemSel * itemHeight;
			if (pos + listViewHeight > allHeight) {
				pos = allHeight - listViewHeight;
			}			
		}
		// When the list is shorter than the view, allHeight - listViewHeight is negative, and
		// clamping gives row 0 with offset 0.
		if (pos < 0) pos = 0;		
		// Example: pos 120 with 50 px rows gives row 2 and offset -20.
		pr[0] = pos / itemHeight;
		pr[1] =  0- pos % itemHeight;
		return pr;
	}
	@Override
	public int getCount() {	
                // A null catalog gives an empty list.
                return (mCatalogInfo == null) ? 0:mCatalogInfo.mType.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder ;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.content_list_item, null);
			holder.mContent = (DralatroTextView) convertView.findViewById(R.id.content);
			holder.mColorView = (TextView) convertView.findViewById(R.id.color_iv);
			holder.mImageArraw = (ImageView) convertView.findViewById(R.id.img_arraw_right);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Recycled views keep the previous row's state, so the bar, background, heights and text
		// style are set again on every bind.
		holder.mColorView.setVisibility(View.INVISIBLE);
		convertView.setBackgroundColor(0x00000000);
		holder.mContent.setHeight(mItemHeight[mCatalogInfo.mLevel[position]]);
		holder.mColorView.setHeight(mItemHeight[mCatalogInfo.mLevel[position]]);
		// The flag is inverted: a row view that is itself clickable consumes its touches, so the
		// ListView's item click fires only for rows the catalog marks clickable.
		if(mCatalogInfo.mClickable[position]){
			convertView.setClickable(false);
		}else {
			convertView.setClickable(true);
		}
		// The selected row shows the bar. Unselected level-0 rows that are not clickable get the
		// header background and no arrow; all other unselected rows show the arrow.
		if(mItemSelIdx == position){
   			holder.mColorView.setVisibility(View.VISIBLE);
		} else if (mCatalogInfo.mLevel[position] == 0 && !mCatalogInfo.mClickable[position]) {
			convertView.setBackgroundResource(R.color.book_chapter_level_0_text_background_color);
			holder.mImageArraw.setVisibility(View.GONE);
		} else {
			holder.mImageArraw.setVisibility(View.VISIBLE);
		}
		
		if(holder.mContent != null) {
			holder.mContent.setGravity(Gravity.CENTER_VERTICAL);
		    // Each character of the catalog name goes through Utility.oldCodeToNewCode before it
		    // is shown.
		    String string = Utility.getCatalogName(mCatalogInfo, position);
		    char[] charArray = string.toCharArray();
		    for (int ii = 0; ii < charArray.length; ii++) {
				charArray[ii] = Utility.oldCodeToNewCode(charArray[ii]);
			}
		    string = new String(charArray);
		    setContentTextSize(holder.mContent, position, mItemSelIdx);
		    setContentTextColor(holder.mContent, position, mItemSelIdx);
		    holder.mContent.setText(string);
		}
		return convertView;
	}
	public void enableSelTextMarquee(boolean bMarquee) {
		if (this.mSelContent != null) {
			if (bMarquee) {
				mSelContent.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			} else {
				mSelContent.setEllipsize(TextUtils.TruncateAt.END);
			}
		}		
	}
	/**
	 * Out-of-range or non-clickable positions are ignored, so the previous selection stays. A
	 * change rebinds the visible rows so the selected styling moves.
	 */
	public void setSelItem(int pos) {
		if( (pos < 0) 
	    ||(pos >= mCatalogInfo.mClickable.length )
	    ||(mCatalogInfo.mClickable[pos] == false)){
	    	return;
	    }
		mItemSelIdx = pos;
		notifyDataSetChanged();
	}
	/**
	 * True when pos is already the selected row, that is, on a second tap on it.
	 */
	public boolean isDoubleClick(int pos){
		return (pos == mItemSelIdx);
	}
	public int getItemSelected() {
		return mItemSelIdx;
	}
	
	/**
	 * Level 0 ignores selection; levels 1 and 2 use their own selected color and black otherwise.
	 */
	private void setContentTextColor(TextView contentText, int pos, int selItem) {
        int color;
		if (mCatalogInfo.mLevel[pos] == 0) {
			color = mContext.getResources().getColor(R.color.book_chapter_level_0_text_color);
		} else if (mCatalogInfo.mLevel[pos] == 1) {
			if (pos == selItem) {
				color = mContext.getResources().getColor(R.color.book_chapter_level_1_text_selected_color);
			} else if(mCatalogInfo.mType[pos] == TutorConstant.DATA_TYPE_EXAM){
				color = mContext.getResources().getColor(R.color.color_black);
			}else{
				color = mContext.getResources().getColor(R.color.color_black);
			}
		} else {
			if (pos == selItem) {
		    	color = mContext.getResources().getColor(R.color.book_chapter_level_2_text_selected_color);
		    } else {
		    	color = mContext.getResources().getColor(R.color.color_black);
		    }		
		} 
		
		contentText.setTextColor(color);
	}

	private void setContentTextSize(TextView contentText, int pos, int selItem) {
        int fontSize;
        TextPaint tp;
		if (mCatalogInfo.mLevel[pos] == 0) {
			fontSize = (int)mContext.getResources().getDimension(R.dimen.book_chapter_level_0_text_size);
		} else if (mCatalogInfo.mLevel[pos] == 1) {
			fontSize = (int)mContext.getResources().getDimension(R.dimen.book_chapter_level_1_text_size);		
		} else {
			fontSize = (int)mContext.getResources().getDimension(R.dimen.book_chapter_level_2_text_size);
		} 
		// getDimension already returns pixels, so the size is set in px so that it is not scaled a
		// second time.
		contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);		
		
		tp = contentText.getPaint();
		// Fake bold is cleared on every bind because the paint belongs to a recycled view.
		tp.setFakeBoldText(false);			
	}
	
	private class ViewHolder{
		DralatroTextView      mContent;
		TextView             mColorView;
		ImageView            mImageArraw;
	}
}
