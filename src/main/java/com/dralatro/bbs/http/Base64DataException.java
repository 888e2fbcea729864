/*
 * Checked IOException subtype that adds nothing beyond the detail message given to its
 * constructor.
 */
package com.dralatro.bbs.http;

import java.io.IOException;

public class Base64DataException extends IOException {

	private static final long serialVersionUID = -8356443909467115443L;

	public Base64DataException(String detailMessage) {
		super(detailMessage);
	}

}
