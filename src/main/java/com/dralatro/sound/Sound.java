/*
 * Wraps one MediaPlayer so it can be fed from a path, descriptor, stream, raw resource, byte array
 * or decoder, then started, paused, stopped and released. Stream, resource and decoder inputs are
 * read into memory and copied to a temporary file, whose descriptor is handed to the player. Each
 * new source first resets the player, which clears the two state flags. The pause and completion
 * flags decide whether start() must prepare first. Player callbacks are forwarded to the optional
 * Sound listeners, and release() ends all further use of the player.
 */
package com.dralatro.sound;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Sound {
	/**
	 * 32 MiB (33,554,432 bytes); both stream overloads reject larger lengths with
	 * IllegalArgumentException before allocating a buffer.
	 */
	private static final int BUFF_LIMIT = 32*1024*1024;
	private Object tag;
	final String TAG = "---Sound---";
	private MediaPlayer player = null;
	public interface OnErrorListener {
		public boolean onError(Sound s, int what, int extra);
	}
	public interface OnCompletionListener {
		public void onComplete(Sound s);
	}
	private OnErrorListener mOnErrorListener = null;
	private OnCompletionListener mOnCompletionListener = null;
    /**
     * Set by pause(), cleared by start(), stop() and reset(); it lets start() resume without
     * preparing again.
     */
    private boolean mpIsPaused = false;
    /**
     * Set from the player's completion callback and cleared by start() and reset().
     */
    private boolean mpIsCompleted = false;

	public Sound() {
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		    public void onCompletion(MediaPlayer mp) {
		    	mpIsCompleted = true;
		    	if (mOnCompletionListener != null) {
		    		mOnCompletionListener.onComplete(Sound.this);
		    	}
		    }
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
		    public boolean onError(MediaPlayer mp, int what, int extra) {
		    	// The Sound listener's return value is ignored and false is always returned, so
		    	// the error stays unhandled and MediaPlayer also calls the completion callback
		    	// above, which sets mpIsCompleted.
		    	if (mOnErrorListener != null)
		    		mOnErrorListener.onError(Sound.this, what, extra);
                return false;
            }
		});
	}
	
	public void setOnErrorListener(OnErrorListener l) {
		mOnErrorListener = l;
	}
	
	public void setOnCompletionListener(OnCompletionListener l) {
		mOnCompletionListener = l;		
	}

	/**
	 * reset() runs first so both flags are cleared; once player is null, the playback methods and
	 * the setDataSource overloads skip the player.
	 */
	public void release() {
		if (player != null) {
			this.reset();
			player.release();
			player = null;
		}
	}

	public void setSpeed(int speed) {	
	}
	/**
	 * reset() returns the player to idle and clears both flags, so a new source can be set on a
	 * player that is already prepared or playing.
	 */
	public void setDataSource(FileDescriptor fd) throws IOException{
		if (player != null) {
			this.reset();
			player.setDataSource(fd);
		}
	}
	
	public void setDataSource(String filePah) throws FileNotFoundException, IOException{
		FileInputStream fis = new FileInputStream(filePah);
		try {
			this.setDataSource(fis.getFD());
		} finally {
			// The stream is closed right after the descriptor is handed over; the player does not
			// need the caller's descriptor once setDataSource returns.
			fis.close();
		}
	}
	
	/**
	 * Writes the buffer to a temporary file and plays it from there.
	 * @param buffer
	 */
	public void setDataSource(byte[] buffer) {
		if (player != null) {
			try {
		        // The bytes are written to a temporary file whose descriptor goes to the player;
		        // deleteOnExit removes the file only when the VM exits.
		        File tempMP3 = File.createTempFile("tempMp3", "mp3");
		        tempMP3.deleteOnExit();
			    FileOutputStream fos = new FileOutputStream(tempMP3);
			    try {
			        fos.write(buffer);
			    } finally {
			        fos.close();
			    }
			    FileInputStream fis = new FileInputStream(tempMP3);
			    this.reset();
			    try {
			        player.setDataSource(fis.getFD());
			    } finally {
			        fis.close();
			    }
			} catch (IOException e) {
				// Failures are only printed, so the caller gets no exception; if reset() already
				// ran, the player is left without a source.
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * if data length > BUFF_LIMIT(32M), throw Exception 
	 * @param is
	 * @throws IOException
	 */
	public void setDataSource(InputStream is) throws IOException {
        // The buffer is sized by what available() reports on entry, and reading stops early if
        // read returns 0 or -1, which leaves the tail zero. Example: available 1000, then reads of
        // 600 and 400 bring n to 1000.
        int length = is.available();
		if (length > BUFF_LIMIT) {
			throw new IllegalArgumentException("data too long" + length);
		}
		byte[] buff = new byte[length];
		int n = 0, r;
		while (n < length && (r = is.read(buff, n, length - n)) > 0) {
			n += r;
		}
		this.setDataSource(buff);
	}
	
	public void setDataSource(Context context, int resid) throws Resources.NotFoundException, IOException {
		InputStream is = context.getResources().openRawResource(resid);
		try {
			this.setDataSource(is);
		} finally {
			is.close();
		}
	}
	
	/**
	 * prepare() runs only for a fresh source. Resuming after pause() or starting again after the
	 * end skips it. reset() and stop() clear mpIsPaused, so the next start prepares again.
	 */
	public void start() {
        if(player == null) return;
        try {
            // If prepare() or start() throws IllegalStateException or IOException, the exception
            // is printed and both flags keep their old values.
            if (!mpIsPaused && !mpIsCompleted) {
                player.prepare();
            }
            player.start();
			mpIsPaused = false;
			mpIsCompleted = false;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	public void stop() {
		// A paused player reports not playing, so mpIsPaused is checked as well; in any other
		// state nothing is stopped.
		if (player != null && (mpIsPaused || player.isPlaying())) {
			player.stop();
			mpIsPaused = false;
		}
	}
	public boolean isPlaying() {
		return player != null && player.isPlaying();
	}
	
	public void pause() {
		if (player != null && player.isPlaying()) {
			player.pause();
			mpIsPaused = true;
		}
	}
	
	public interface BufferDecoder {
		public byte[] decode();
	}
	/**
	 * decode() runs on the calling thread, and its bytes take the byte-array path.
	 */
	public void setDataSource(BufferDecoder decoder) {
		this.setDataSource(decoder.decode());
	}
	
	public void setDataSource(byte[] buffer, long offset, long length) {
		if (player != null) {
			try {
		        File tempMP3 = File.createTempFile("tempMp3", "mp3");
		        tempMP3.deleteOnExit();
			    FileOutputStream fos = new FileOutputStream(tempMP3);
			    try {
			        // offset and length are narrowed to int before the write, so together they
			        // must lie within the buffer.
			        fos.write(buffer, (int)offset, (int)length);
			    } finally {
			        fos.close();
			    }
			    FileInputStream fis = new FileInputStream(tempMP3);
			    this.reset();
			    try {
			        player.setDataSource(fis.getFD());
			    } finally {
			        fis.close();
			    }
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		
	}
	public void setDataSource(FileDescriptor fd, int offset, int length) throws IOException {
        FileInputStream fis = new FileInputStream(fd);
	    this.setDataSource(fis, offset, length);
	    fis.close();	    
	}
	
	public void setDataSource(InputStream is, int offset, int length) throws IOException {
		if (length > BUFF_LIMIT) {
			throw new IllegalArgumentException("data too long:" + length);
		}
		byte[] buff = new byte[length];
		// skip() can skip fewer than offset bytes. Reading then stops at length bytes or when read
		// returns 0 or -1, so the logged count may be below length, with zeros left at the end.
		is.skip(offset);
		int acture = 0, r;
		while (acture < length && (r = is.read(buff, acture, length - acture)) > 0) {
			acture += r;
		}
		Log.e(TAG, "bytes read: "+acture);
		this.setDataSource(buff);
	}
	
	public void setTag(Object o) {
		tag = o;
	}
	public Object getTag() {
		return tag;
	}
	private void reset() {
		if (player != null) {
			player.reset();
			mpIsPaused = false;
			mpIsCompleted = false;
		}
	}

    public boolean isPasused() {
        return mpIsPaused;
    }
}
