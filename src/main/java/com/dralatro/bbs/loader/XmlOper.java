/*
 * Wraps JAXP in static calls: parse a file into a DOM, create an empty DOM, and write a DOM to a
 * file. A new factory is built on each call, so the calls share no state.
 */
package com.dralatro.bbs.loader;

import java.io.File;
import java.io.FileOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Reads and writes the XML files of the task list and the transfer states.
 */
public class XmlOper {

	/**
	 * Throws when the file is missing or is no XML.
	 */
	public static Document getDocument(String path) throws Exception {
		return getDocument(new File(path));
	}

	public static Document getDocument(File file) throws Exception {
		// Parse failures propagate to the caller as thrown exceptions.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}

	public static Document newDocument() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	public static void saveDocument(Document doc, String path) throws Exception {
		saveDocument(doc, new File(path));
	}

	public static void saveDocument(Document doc, File file) throws Exception {
		// A Transformer made without a stylesheet copies the tree unchanged.
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		// An existing file is truncated; the stream is closed even when transform throws.
		FileOutputStream out = new FileOutputStream(file);
		try {
			t.transform(new DOMSource(doc), new StreamResult(out));
		} finally {
			out.close();
		}
	}
}
