/*
 * Stores a catalog as parallel arrays indexed by row, with every row's text packed into one shared
 * char buffer and located by its start offset; a row's text runs to the next row's offset, or to
 * the buffer end for the last row. Two static merges build a new catalog from a parent and a
 * child: one replaces the parent row whose module id matches by the child rows, the other keeps
 * that row and inserts the child rows after it. Both shift later parent rows and their text
 * offsets, splice the child text into the buffer at the matched row, and tag each child row with
 * the words-study module id.
 */
package com.dralatro.parser;

import com.dralatro.tutor.phone.TutorConstant;

import java.io.Serializable;

public class TutorCatalog implements Serializable{
	
    public short[] mType;				    //目录类别
    public short[] mModuleId;				//归属模块
    public int[] mLevel;					//目录级别
    public int[] mTextOffset;				//目录在缓冲中的起始位置
    public int[] mSectSize;				//对应文字的内容数
    public int[] mSectAdr;	
    public char[] mTextBuf;	
    public boolean[] mClickable;

    /**
     * Leaves every array null, so a caller must assign them all before any merge or read.
     */
    public TutorCatalog() {
    	
    }
    
	/**
	 * Every per-row array gets intCount entries and the text buffer intCharCount chars, all
	 * starting at zero or false.
	 */
	public TutorCatalog(int intCount, int intCharCount) {
		mType = new short[intCount];
		mModuleId = new short[intCount];
		mLevel = new int[intCount];
		mTextOffset = new int[intCount];
		mSectSize = new int[intCount];
		mSectAdr = new int[intCount];
		mClickable = new boolean[intCount];
		
		mTextBuf = new char[intCharCount];
	}
   
	// Replaces the entry with the given module id by the entries of the child catalog
	public static TutorCatalog mergeTwoCatalog(TutorCatalog parentCatalog, TutorCatalog childCatalog, int positionModleId){
		
		int childRows = childCatalog.mSectAdr.length;
		int parentRows = parentCatalog.mSectAdr.length;
		
		// One row fewer than the sum because the matched parent row is dropped; the buffer still
		// reserves room for both texts whole.
		TutorCatalog catalog = new TutorCatalog(parentCatalog.mSectAdr.length+childCatalog.mSectAdr.length-1, parentCatalog.mTextBuf.length+childCatalog.mTextBuf.length);
		
		int offset = 0;
		int parentLen = 0;
		int childTextLen = 0;
		int extraSize = 0;
		
		for(int i=0; i<parentRows; i++){
			// With no matching row, extraSize stays 0 and the parent rows keep their indexes. The
			// last childRows - 1 rows stay at default values and the text is copied whole.
			if(parentCatalog.mModuleId[i] == positionModleId){
				// The matched row's text spans to the next row's start, or to the buffer end when
				// it is the last row.
				if(i < parentRows-1){
					offset = parentCatalog.mTextOffset[i];
					parentLen = parentCatalog.mTextOffset[i+1] - parentCatalog.mTextOffset[i];
				}else{
					offset = parentCatalog.mTextOffset[i];
					parentLen = parentCatalog.mTextBuf.length - parentCatalog.mTextOffset[i];
				}
				
				for(int j=0; j<childRows; j++){
					catalog.mType[i+j] = childCatalog.mType[j];
					catalog.mModuleId[i+j] = (short) TutorConstant.MODULE_ID_WORDS_STUDY;
					// Child levels nest one below the matched row, e.g. parent level 1 and child
					// level 0 give level 2.
					catalog.mLevel[i+j] = parentCatalog.mLevel[i] + 1 + childCatalog.mLevel[j];
					catalog.mSectSize[i+j] = childCatalog.mSectSize[j];
					catalog.mSectAdr[i+j] = childCatalog.mSectAdr[j];
					catalog.mClickable[i+j] = childCatalog.mClickable[j];
					// Child offsets are relative to the child buffer, so they are moved to where
					// the child text lands, the matched row's old start.
					catalog.mTextOffset[i+j] = offset + childCatalog.mTextOffset[j];
				}
				// Later parent rows then shift down by childRows - 1 slots, and their text by the
				// whole child buffer length.
				extraSize = childRows - 1;
				childTextLen = childCatalog.mTextBuf.length;
			}else{
				catalog.mType[i+extraSize] = parentCatalog.mType[i];
				catalog.mModuleId[i+extraSize] = parentCatalog.mModuleId[i];
				catalog.mLevel[i+extraSize] = parentCatalog.mLevel[i];
				catalog.mSectSize[i+extraSize] = parentCatalog.mSectSize[i];
				catalog.mSectAdr[i+extraSize] = parentCatalog.mSectAdr[i];
				catalog.mClickable[i+extraSize] = parentCatalog.mClickable[i];
				catalog.mTextOffset[i+extraSize] = parentCatalog.mTextOffset[i] + childTextLen;
			}
		}
		
		// Text is rebuilt in three parts: parent text before the matched row, the whole child
		// text, then parent text after the matched row's span.
		for(int i=0; i<offset; i++){
			catalog.mTextBuf[i] = parentCatalog.mTextBuf[i];
		}
		
		for(int i=0; i<childTextLen; i++){
			catalog.mTextBuf[offset+i] = childCatalog.mTextBuf[i];
		}
		
		// Each remaining parent char moves up by childTextLen, matching the offsets set above; the
		// matched row's own text is skipped, so after a match the last parentLen chars stay zero.
		for(int i=offset+parentLen; i<parentCatalog.mTextBuf.length; i++){
			catalog.mTextBuf[i+childTextLen] = parentCatalog.mTextBuf[i];
		}
		
		return catalog;
	}
	
	// Inserts the entries of the child catalog right after the entry with the given module id
	public static TutorCatalog mergeTwoCatalog2(TutorCatalog parentCatalog, TutorCatalog childCatalog, int positionModleId) {
		int intSubRowCount = childCatalog.mSectAdr.length;
		int intCatalogCount = parentCatalog.mSectAdr.length;
		
		// Room for every row and char of both catalogs, since here the matched parent row is kept.
		int intRowCount = parentCatalog.mSectAdr.length + childCatalog.mSectAdr.length;
		int charCount = parentCatalog.mTextBuf.length + childCatalog.mTextBuf.length;
		
		TutorCatalog catalog = new TutorCatalog(intRowCount, charCount);
		
		int offset = 0;
		int offsetOffset = 0;
		int offsetTextLen = 0;
		// Each parent row is copied first at its shifted slot; on a match the child rows fill the
		// slots right after it.
		for(int i=0; i<intCatalogCount; i++){
			catalog.mType[i + offsetOffset] = parentCatalog.mType[i];
			catalog.mModuleId[i + offsetOffset] = parentCatalog.mModuleId[i];
			catalog.mLevel[i + offsetOffset] = parentCatalog.mLevel[i];
			catalog.mSectSize[i + offsetOffset] = parentCatalog.mSectSize[i];
			catalog.mSectAdr[i + offsetOffset] = parentCatalog.mSectAdr[i];
			catalog.mClickable[i + offsetOffset] = parentCatalog.mClickable[i];
			catalog.mTextOffset[i + offsetOffset] = (parentCatalog.mTextOffset[i] + offsetTextLen);
			
			if(catalog.mModuleId[i + offsetOffset] == positionModleId){
				// The matched row stays in the catalog but is marked not clickable.
				catalog.mClickable[i + offsetOffset] = false;
				
				if(i < intCatalogCount - 1){
					// Child text goes after the matched row's own text, e.g. parent offsets 0, 5,
					// 9 with a match on row 1 put it at 9, and row 2 then starts at 9 plus the
					// child length.
					offset = parentCatalog.mTextOffset[i + 1];
				}else{
					offset = parentCatalog.mTextBuf.length;
				}
				
				for(int j=0; j<intSubRowCount; j++){
					catalog.mType[i+1 + j] = childCatalog.mType[j];
					catalog.mModuleId[i+1 + j] = (short) TutorConstant.MODULE_ID_WORDS_STUDY;
					catalog.mLevel[i+1 + j] = parentCatalog.mLevel[i] + 1 + childCatalog.mLevel[j];
					catalog.mSectSize[i+1 + j] = childCatalog.mSectSize[j];
					catalog.mSectAdr[i+1 + j] = childCatalog.mSectAdr[j];
					catalog.mClickable[i+1 + j] = childCatalog.mClickable[j];
					catalog.mTextOffset[i+1 + j] = (childCatalog.mTextOffset[j] + offset);
				}
				
				// Assigned, not added, so rows after the match shift by the child row count and
				// child text length.
				offsetOffset = intSubRowCount;
				offsetTextLen = childCatalog.mTextBuf.length;
			}
			
		}
		
		for(int i=0; i<offset; i++){
			catalog.mTextBuf[i] = parentCatalog.mTextBuf[i];
		}
		
		for(int i=0; i<offsetTextLen; i++){
			catalog.mTextBuf[offset + i] = childCatalog.mTextBuf[i];
		}
		
		// Parent text from the insertion point on moves up by the child text length, in step with
		// the shifted offsets.
		for(int i=offset; i<parentCatalog.mTextBuf.length; i++){
			catalog.mTextBuf[offsetTextLen + i] = parentCatalog.mTextBuf[i];
		}
		
		return catalog;
	}
	
}
