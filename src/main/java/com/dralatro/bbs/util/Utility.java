/*
 * URL-decodes server text, then unescapes a small set of named and numeric HTML entities in a
 * single pass over the result.
 */
package com.dralatro.bbs.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class Utility {

    /**
     * Decodes text as the server sends it: URL-decoded as UTF-8, then HTML entities unescaped, so
     * "%26quot%3B" and "&amp;quot;" both give a quote. Text that is not valid URL encoding (a bare
     * "%") is only unescaped.
     */
    public static String decodeHtml(String s) throws UnsupportedEncodingException {
        // Null and "" are returned unchanged.
        if (s == null || s.length() == 0) {
            return s;
        }
        try {
            // URLDecoder also turns '+' into a space.
            s = URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            // not URL-encoded
        }
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            // An entity is only tried when a ';' follows within 10 characters, so its name has at
            // most 9 characters.
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            // Output is not rescanned: "&amp;quot;" first becomes "&", then "quot;" is copied,
            // giving "&quot;". An unknown name yields null, so the '&' is copied and the scan
            // resumes at the next character.
            String ch = semi > i && semi - i <= 10 ? entity(s.substring(i + 1, semi)) : null;
            if (ch != null) {
                sb.append(ch);
                i = semi + 1;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    private static String entity(String name) {
        if (name.equals("quot")) {
            return "\"";
        } else if (name.equals("amp")) {
            return "&";
        } else if (name.equals("lt")) {
            return "<";
        } else if (name.equals("gt")) {
            return ">";
        } else if (name.equals("apos")) {
            return "'";
        } else if (name.equals("nbsp")) {
            return " ";
        } else if (name.startsWith("#") && name.length() > 1) {
            try {
                // "#65" and "#x41" both give "A". A bad number throws NumberFormatException, and a
                // bad code point makes toChars throw IllegalArgumentException; both are caught
                // below and leave the text as it is.
                int code = name.charAt(1) == 'x' || name.charAt(1) == 'X'
                        ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
                return new String(Character.toChars(code));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }
}
