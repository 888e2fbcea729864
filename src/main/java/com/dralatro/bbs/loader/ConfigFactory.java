/*
 * Builds Config objects in two ways: by parsing an existing config file, or by writing a new one
 * for a transfer that has one URL and no pieces yet. Both return null instead of throwing when the
 * file is missing, unreadable or can't be written.
 */
package com.dralatro.bbs.loader;

import android.util.Log;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConfigFactory {
	
	/**
	 * Returns null if the file doesn't exist or XmlOper fails to parse it. A parse failure is only
	 * printed.
	 */
	public static Config loadConfig(final String configPath) {

		Config cfg = null;

		File f = new File(configPath);
		if(f.exists()) {
			try {
				Document document = XmlOper.getDocument(configPath);
				cfg = new Config(document, configPath);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.e("ConfigFactory", configPath + " doesn't exist");
		}

		return cfg;
	}
	
	/**
	 * The file goes to savePath plus ".cfg". A null name or serialno is stored as "". The new
	 * document is saved before the Config is built, so a failed save returns null.
	 */
	public static Config createConfig(String id, String type, String name, String url, String savePath, long length, int threads, String serialno) {
		String configPath = Config.makeConfigPath(savePath);
		
		Config cfg = null;

		try {
			Document doc = XmlOper.newDocument();
			Element file = doc.createElement("file");
			file.setAttribute("id", id);
			file.setAttribute("type", type);
			file.setAttribute("name", name == null ? "" : name);
			file.setAttribute("path", savePath);
			file.setAttribute("length", String.valueOf(length));
			file.setAttribute("threads", String.valueOf(threads));
			file.setAttribute("serialno", serialno == null ? "" : serialno);
			
			doc.appendChild(file);
			Element urls = doc.createElement("urls");
			Element u = doc.createElement("url");
			u.setAttribute("src", url);
			urls.appendChild(u);
			
			// Left empty, so the first Config.savePieces appends all pieces.
			Element pieces = doc.createElement("pieces");			
		
			file.appendChild(urls);
			file.appendChild(pieces);
			
			XmlOper.saveDocument(doc, configPath);
			
			cfg = new Config(doc, configPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cfg;
	}
}
