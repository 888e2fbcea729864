/*
 * Holds the XML state of one transfer. The root element carries id, type, name, path, length,
 * threads and serialno. Under it sit a "urls" list and a "pieces" list of start/pos/end ranges.
 * The document is either passed in or loaded lazily from the config path by ensureDocument. When
 * it can't be loaded, the getters return null, 0 or 1 instead of throwing. savePieces merges piece
 * progress into the DOM by start offset and writes the whole document back to the same path.
 */
package com.dralatro.bbs.loader;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Config {
	private static final String TAG = "config";
	/**
	 * Suffix that makeConfigPath appends to a save path.
	 */
	private static final String CFG = ".cfg";
	public static final String TYPE_DOWNLOAD = "download";
	public static final String TYPE_UPLOAD = "upload";
	/**
	 * Null until ensureDocument loads it from mCfgPath. It is then shared by every getter and by
	 * savePieces.
	 */
	private Document mCfgDoc;
	private String mCfgPath;
	
	public Config(final Document document, final String configPath) {
		mCfgDoc = document;
		mCfgPath = configPath;
	}
	
	public String getConfigPath() {
		return mCfgPath;
	}

	public String getId() {
		if(!ensureDocument())
			return null;
		return mCfgDoc.getDocumentElement().getAttribute("id");
	}
	
	public String getType() {
		if(!ensureDocument())
			return null;
		return mCfgDoc.getDocumentElement().getAttribute("type");
	}

	public String getName() {
		if(!ensureDocument())
			return null;
		return mCfgDoc.getDocumentElement().getAttribute("name");
	}

	public String getPath() {
		if(!ensureDocument())
			return null;
		return mCfgDoc.getDocumentElement().getAttribute("path");
	}

	/**
	 * getAttribute gives "" for a missing attribute, so a document without "length" makes
	 * Long.valueOf throw NumberFormatException.
	 */
	public long getLength() {
		if(!ensureDocument())
			return 0;
		return Long.valueOf(mCfgDoc.getDocumentElement().getAttribute("length"));
	}

	/**
	 * Falls back to 1 only when the document can't be loaded or the value is negative. "-3" gives
	 * 1, while "0" is returned as 0.
	 */
	public int getThreads() {
		int s = 1;
		if(ensureDocument()) {
			s = Integer.valueOf(mCfgDoc.getDocumentElement().getAttribute("threads"));
			if(s < 0) {
				s = 1;
			}
		}
		return s;
	}
	
	public String getSerialNumber() {
		if(!ensureDocument())
			return null;
		return mCfgDoc.getDocumentElement().getAttribute("serialno");
	}

	/**
	 * Reads the src attribute of every url under the first "urls" element, in document order.
	 * Returns null, not an empty list, if the document is unavailable.
	 */
	public List<String> getURLs() {
		List<String> urls = null;
		if(!ensureDocument())
			return urls;
		urls = new ArrayList<String>();
		NodeList nURLs =((Element)(mCfgDoc.getDocumentElement().
		getElementsByTagName("urls").item(0))).getElementsByTagName("url");
		int len = nURLs.getLength();
		for(int i=0;i<len;i++) {
			String src = ((Element)nURLs.item(i)).getAttribute("src");
			urls.add(src);
		}
		return urls;
	}
	
	/**
	 * Loads at most once per success. On failure mCfgDoc stays null, so the next call tries the
	 * file again.
	 */
	private boolean ensureDocument() {
		if(mCfgDoc == null) {
			try {
				mCfgDoc = XmlOper.getDocument(mCfgPath);
			} catch (Exception e) {
				Log.e(TAG, "载入状态文件时遇到问题!");
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Values are parsed with Integer.valueOf, so an offset above Integer.MAX_VALUE or a missing
	 * attribute throws instead of returning.
	 */
	public List<Piece> loadPieces() {
		List<Piece> pieces = null;
		if(!ensureDocument()) {
			return pieces;
		}
		pieces = new ArrayList<Piece>();
		NodeList np = ((Element)(mCfgDoc.getDocumentElement().
		getElementsByTagName("pieces").item(0))).getElementsByTagName("piece");
		int len = np.getLength();
		for (int i = 0; i < len; i++) {
			Element ep = (Element) np.item(i);
			int start = Integer.valueOf(ep.getAttribute("start"));
			int pos = Integer.valueOf(ep.getAttribute("pos"));
			int end = Integer.valueOf(ep.getAttribute("end"));
			Piece piece = new Piece(start, pos, end);
			pieces.add(piece);
		}
		return pieces;
	}

	/**
	 * Synchronized so that concurrent saves from several threads don't interleave edits to the
	 * shared DOM.
	 */
	public synchronized void savePieces(final Vector<Piece> pieces) {
		if(!ensureDocument()) {
			return ;
		}
		Node node = mCfgDoc.getDocumentElement().getElementsByTagName("pieces").item(0);
		if(node.getNodeType() == Node.ELEMENT_NODE) {
			Element ePieces = (Element)node;
			NodeList nPieces = ePieces.getElementsByTagName("piece");
			// A fresh config has an empty pieces element, so the first save appends every piece as
			// given.
			if(nPieces.getLength() <= 0) {
				for (Piece piece : pieces) {
					Element ePiece = mCfgDoc.createElement("piece");
					ePiece.setAttribute("start", String.valueOf(piece.getStart()));
					ePiece.setAttribute("pos", String.valueOf(piece.getPos()));
					ePiece.setAttribute("end", String.valueOf(piece.getEnd()));
					ePieces.appendChild(ePiece);
				}
			}else{
				// New elements are collected and appended after the loop. The loop only scans the
				// first len entries of the live NodeList, so new elements added during the loop
				// would not be matched against.
				List<Element> newPieces = new ArrayList<Element>();
				int len = nPieces.getLength();
				for (Piece piece : pieces) {
					boolean existPiece = false;
					for(int i=0;i<len;i++) {
						Element ePiece = (Element)nPieces.item(i);
						// Pieces are matched by their start offset, so a piece starting at 0
						// updates the element with start="0". Elements with no matching piece in
						// the vector are left as they are.
						if(ePiece.getAttribute("start").equals(String.valueOf(piece.getStart()))) {
							ePiece.setAttribute("pos", String.valueOf(piece.getPos()));
							ePiece.setAttribute("end", String.valueOf(piece.getEnd()));
							existPiece = true;
							break;
						}
					}
					if(!existPiece) {
						Element newPiece = mCfgDoc.createElement("piece");
						newPiece.setAttribute("start", String.valueOf(piece.getStart()));
						newPiece.setAttribute("pos", String.valueOf(piece.getPos()));
						newPiece.setAttribute("end", String.valueOf(piece.getEnd()));
						newPieces.add(newPiece);
					}
				}
				for(Element e:newPieces) {
					ePieces.appendChild(e);
				}
			}        			
			try {
				XmlOper.saveDocument(mCfgDoc, mCfgPath);
			} catch (Exception e) {
				Log.e(TAG, "状态文件在保存分片信息时遇到问题!");
			}
		}
	}

	/**
	 * Removes only the config file. Returns false if it is already gone.
	 */
	public boolean delete() {
		File f = new File(mCfgPath);
		return f.delete();
	}
	
	/**
	 * "/sdcard/a.zip" becomes "/sdcard/a.zip.cfg". A null path gives "null.cfg" through
	 * String.valueOf.
	 */
	public static String makeConfigPath(String path) {
		return new StringBuilder(String.valueOf(path)).append(CFG).toString();
	}
}
