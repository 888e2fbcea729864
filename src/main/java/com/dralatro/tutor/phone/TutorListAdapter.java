/*
 * Supplies the rows of a catalog list from a TutorCatalog, whose parallel arrays (mType, mLevel,
 * mClickable and the text offsets) are all indexed by row position. The constructor selects the
 * first clickable row and reads one row height for each level 0 to 2. getView then uses those
 * heights and the selection to size, color and decorate each recycled row, and runs each row's
 * text through Utility. setSelItem moves the selection and redraws the list, and
 * getListAdjustParams works out the top row and pixel offset that keep a given row in view.
 */
package com.dralatro.tutor.phone;

import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralatro.parser.TutorCatalog;
import com.dralatro.widget.DralatroTextView;

public class TutorListAdapter extends BaseAdapter 
{
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Index of the selected row, or -1 when the catalog has no clickable row; setSelItem only ever
	 * stores a clickable position.
	 */
	private int mItemSelIdx;
    private TextView mSelContent;
	
	public int[] mItemHeight;
	
	public int mQstNum;
	public short[] mQstIdxPerCatalog;
	public TutorCatalog mCatalogInfo;
	
	public TutorListAdapter(Context context,TutorCatalog catalogInfo) 
	{
		this.mContext = context;
		this.mCatalogInfo = catalogInfo;
		
		mInflater = (LayoutInflater)mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The check always passes here; the scan leaves -1 when no row is clickable, and then no
        // row shows the selection marker.
        mItemSelIdx = -1;
        if(mItemSelIdx == -1)
        {
            for(int i = 0;i < mCatalogInfo.mType.length;i++)
            {
                if(mCatalogInfo.mClickable[i])
                {
                    mItemSelIdx = i;
                    break;
                }
            }
        }

        // Indexed by mLevel, so a level outside 0..2 throws in getView; getDimension returns
        // pixels as a float, which is truncated.
        mItemHeight = new int[3];
		mItemHeight[0] = 
		    (int)(mContext.getResources().getDimension(
		        R.dimen.book_capter_level_0_item_height));
		mItemHeight[1] = 
		    (int)(mContext.getResources().getDimension(
		        R.dimen.book_capter_level_1_item_height));
		mItemHeight[2] = 
		    (int)(mContext.getResources().getDimension(
		        R.dimen.book_capter_level_2_item_height));
	}
	
	/*
	 * return int[2],
	 *     int[0] top item in listview
	 *     int[1] scroll amount
	 */
	public int[] getListAdjustParams(int preClickPos
			,int scrollBarHeight,int positionIdx
			,int listViewHeight)
	{
		int[] params = new int[2];
		
		// A zero height means the list has not been laid out yet, so the result is row 0 with no
		// offset.
		if(listViewHeight == 0)
		{
			params[0] = 0;
			params[1] = 0;
		}
		else 
		{
			int scrollBarPos = -1;
			// All rows are taken as scrollBarHeight tall. Example with height 50, row 10,
			// preClickPos 100 and view 300: the row spans 500..550 and the window spans 100..400,
			// so the second branch gives 550-300=250.
			if(preClickPos >= 0)
			{
				if(positionIdx * scrollBarHeight < preClickPos)
				{
					scrollBarPos = positionIdx * scrollBarHeight;
				}
				else if(positionIdx * scrollBarHeight 
						+ scrollBarHeight > preClickPos + listViewHeight)
				{
					scrollBarPos = (positionIdx * scrollBarHeight 
							+ scrollBarHeight) - listViewHeight;
				}
				else 
				{
					scrollBarPos = preClickPos;
				}
			}
			else 
			{
				// With no previous position, the row is put at the top without scrolling past the
				// end. Example with 20 rows of 50 (1000 px), row 18 and view 300: 900+300>1000, so
				// the result is 700.
				int allHeight = scrollBarHeight
						* mCatalogInfo.mSectAdr.length;
				scrollBarPos = positionIdx * scrollBarHeight;
				if(scrollBarPos + listViewHeight > allHeight)
				{
					scrollBarPos = allHeight - listViewHeight;
				}
			}

			// The result can go negative when the whole list is shorter than the view.
			if(scrollBarPos < 0)
			{
				scrollBarPos = 0;
			}
			
			// Splits pixels into a row index and a non-positive top offset, e.g. 260/50 gives row
			// 5, offset -10; scrollBarHeight must be nonzero.
			params[0] = scrollBarPos / scrollBarHeight;
			params[1] = 0 - scrollBarPos % scrollBarHeight;
		}
		
		return params;
	}
	
	@Override
	public int getCount() {
		return mCatalogInfo != null ? mCatalogInfo.mType.length : 0;
	}

	@Override
	public Object getItem(int position) {
		// Always null; callers work with positions and the catalog arrays directly.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater
					.inflate(R.layout.chapter_list_item, null);
			holder.mContent = (DralatroTextView) convertView
					.findViewById(R.id.content);
			holder.mColorView = (TextView) convertView
					.findViewById(R.id.color_iv);
			holder.img_arraw_right = (ImageView) convertView
			        .findViewById(R.id.img_arraw_right);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A recycled row keeps its marker and background from its last position, so both are reset
		// before each bind.
		holder.mColorView.setVisibility(View.INVISIBLE);
		convertView.setBackgroundColor(Color.TRANSPARENT);

        holder.mContent.setHeight(mItemHeight[mCatalogInfo.mLevel[position]]);
        holder.mColorView.setHeight(mItemHeight[mCatalogInfo.mLevel[position]]);
        
        // A clickable row view takes the touch itself and the ListView's item click never fires,
        // so catalog-clickable rows are left unclickable.
        if(mCatalogInfo.mClickable[position])
        {
        	convertView.setClickable(false);
        }
        else
        {
        	convertView.setClickable(true);
        }

		// The selected row shows the marker and arrow; unclickable level-0 headers get a
		// background and no arrow; other rows get only the arrow.
		if (mItemSelIdx == position)
        {
		    holder.mColorView.setVisibility(View.VISIBLE);
		    holder.img_arraw_right.setVisibility(View.VISIBLE);
        }
		else if(mCatalogInfo.mLevel[position] == 0
				&& !mCatalogInfo.mClickable[position])
		{
			convertView.setBackgroundResource
			        (R.color.book_chapter_level_0_text_background_color);
			holder.img_arraw_right.setVisibility(View.GONE);
		}
		else
		{
			holder.img_arraw_right.setVisibility(View.VISIBLE);
		}
		
		if (holder.mContent != null) 
		{
			String oldContent = Utility.getCatalogName(mCatalogInfo, position);
			char[] contentArray = oldContent.toCharArray();
			for (int i = 0; i < contentArray.length; i++)
			{
				// Maps one code range onto another, code by code, before display.
				contentArray[i] = Utility.oldCodeToNewCode(contentArray[i]);
			}
			String content = new String(contentArray);
			
			setContentTextSize(holder.mContent, position, mItemSelIdx);
			
            setContentTextColor(holder.mContent, position, mItemSelIdx);
            
			holder.mContent.setText(content);
		}
		
		return convertView;
	}
	
    /**
     * Switches the ellipsis mode of mSelContent, and does nothing while it is null.
     */
    public void enableSelTextMarquee(boolean bMarquee)
    {
        if(mSelContent != null)
        {
            if(bMarquee)
            {
                mSelContent.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            }
            else
            {
                mSelContent.setEllipsize(TextUtils.TruncateAt.END);
            }
        }
    }
	
	public void setSelItem(int position)
	{
		// Positions that are out of range or not clickable leave the selection unchanged.
		if(position >= 0 && position < mCatalogInfo.mClickable.length
		        && mCatalogInfo.mClickable[position])
		{
			mItemSelIdx = position;
			notifyDataSetChanged();
		}
	}

    /**
     * True when the tapped row is already selected, so a second tap on it can be told apart.
     */
    public boolean isDoubleClick(int position)
    {
        return position == mItemSelIdx ? true : false;
    }
    
	public int getItemSelected()
	{
		return mItemSelIdx;
	}
	
    private void setContentTextColor(TextView content
            ,int position,int selItem)
    {
        int colorId;
        // Any level above 1 takes the level-2 colors.
        if(mCatalogInfo.mLevel[position] == 0)
        {
            colorId = R.color.book_chapter_level_0_text_color;
        }
        else if(mCatalogInfo.mLevel[position] == 1)
        {
            if (position == selItem)
            {
            	colorId = R.color.book_chapter_level_1_text_selected_color;
            }
            else
            {
            	if(mCatalogInfo.mType[position] == TutorConstant.DATA_TYPE_EXAM)
            	{
                	colorId = R.color.color_black;
            	}
            	else
            	{
            		colorId = R.color.color_black;
            	}
            }
        }
        else
        {
            if (position == selItem) 
            {
                colorId = R.color.book_chapter_level_2_text_selected_color;
            }
            else
            {
                colorId = R.color.book_chapter_level_2_text_normal_color;
            }
        }

        content.setTextColor(mContext.getResources().getColor(colorId));
    }

    private void setContentTextSize(TextView content,int position,int selItem)
    {
        int textSize;
        if(mCatalogInfo.mLevel[position] == 0)
        {
            textSize = (int)(mContext.getResources().getDimension(R.dimen.book_chapter_level_0_text_size));
        }
        else if(mCatalogInfo.mLevel[position] == 1)
        {
            textSize = (int)(mContext.getResources().getDimension(R.dimen.book_chapter_level_1_text_size));
        }
        else
        {
            textSize = (int)(mContext.getResources().getDimension(R.dimen.book_chapter_level_2_text_size));
        }

        // Pixel units, because getDimension has already applied density scaling.
        content.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        TextPaint tp = content.getPaint();
        // A reused TextPaint may still carry fake bold, so it is cleared on every bind.
        tp.setFakeBoldText(false);

    }

	/**
	 * Stored as the row view's tag so findViewById runs only when a row is first inflated.
	 */
	private class ViewHolder {
		DralatroTextView mContent;
		TextView mColorView;
		ImageView img_arraw_right;
	}
}
