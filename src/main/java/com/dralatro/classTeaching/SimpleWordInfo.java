/*
 * Remembers the file and a base offset, then reads two flag bytes at offset+6 to set the
 * encryption fields.
 */
package com.dralatro.classTeaching;

import java.io.IOException;
import java.io.RandomAccessFile;

public class SimpleWordInfo {

	protected RandomAccessFile raf = null;
	protected boolean encrypt = false;
	protected short encryptType = 0;
	protected boolean encryptFileHead = false;
	protected long fileOffset = 0;

	protected SimpleWordInfo(RandomAccessFile rf, long offset) {
		init(rf, offset);
	}

	protected void init(RandomAccessFile rf, long offset) {
		// A null file leaves every field at its default.
		if (rf == null)
			return;

		raf = rf;
		fileOffset = offset;

		byte[] asBuf;
		long seekPos = 6 + offset;

		try {
			raf.seek(seekPos);

			asBuf = new byte[2];

			raf.read(asBuf, 0, 2);

			// 0x01 takes the type from the second byte, 0x6a means type 1 with an encrypted head,
			// and an IOException leaves the fields unchanged.
			if (asBuf[0] == 0x01) {
				encrypt = true;
				encryptType = asBuf[1];
				encryptFileHead = false;
			} else if (asBuf[0] == 0x6a) {
				encrypt = true;
				encryptType = 1;
				encryptFileHead = true;
			} else {
				encrypt = false;
			}

		}

		catch (IOException e) {
			e.printStackTrace();
		}
	}

}
