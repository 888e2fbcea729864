/*
 * A MediaPlayer subclass that adds ways to load audio from a byte array, a raw resource or an
 * assets file; each of these ends in a file-descriptor setDataSource call. Byte data is written to
 * one temporary file whose path is kept in tempFilePath, and release deletes that file after
 * freeing the player. Each overridden playback, data-source and listener method passes the call to
 * the field player when it is set, otherwise to the superclass. Callers still follow the normal
 * MediaPlayer order: set a data source, prepare, then start; release comes last.
 */
package com.rennetec.media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * 一个 MediaPlayer，并支持从字节数组、raw 资源和 assets 文件加载数据
 */
public class SoundPlayer extends MediaPlayer {

	// No inner player is made, so every call, also to the methods not overridden here
	// (prepareAsync, setLooping and the like), reaches this one player.
	private MediaPlayer mediaPlayer = null;

	/**
	 * Path of the single temp file for byte data. It is null until the first byte load, is then
	 * reused by every later byte load, and is never reset, not even by release.
	 */
	private String tempFilePath;

	@Override
	public int getCurrentPosition() {
		int curPostion = 0;
		if (mediaPlayer != null) {
			curPostion = mediaPlayer.getCurrentPosition();
		} else {
			curPostion = super.getCurrentPosition();
		}
		return curPostion;
	}

	@Override
	public int getDuration() {
		if (mediaPlayer != null) {
			return mediaPlayer.getDuration();
		} else {
			return super.getDuration();
		}
	}

	@Override
	public boolean isPlaying() {
		if (mediaPlayer != null) {
			return mediaPlayer.isPlaying();
		} else {
			return super.isPlaying();
		}
	}

	@Override
	public void start() throws IllegalStateException {
		if (mediaPlayer != null) {
			mediaPlayer.start();
		} else {
			super.start();
		}
	}

	@Override
	public void stop() throws IllegalStateException {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		} else {
			super.stop();
		}
	}

	@Override
	public void pause() throws IllegalStateException {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		} else {
			super.pause();
		}
	}

	@Override
	public void prepare() throws IOException, IllegalStateException {
		if (mediaPlayer != null) {
			mediaPlayer.prepare();
		} else {
			super.prepare();
		}
	}

	@Override
	public void release() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
		} else {
			super.release();
		}
		// 仅在从字节数组加载过数据时才有临时文件
		if (!TextUtils.isEmpty(tempFilePath)) {
			// The path stays set after the delete, so a later byte load recreates a file under the
			// same name.
			File file = new File(tempFilePath);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	@Override
	public void reset() {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
		} else {
			super.reset();
		}
	}

	@Override
	public void seekTo(int msec) throws IllegalStateException {
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(msec);
		} else {
			super.seekTo(msec);
		}
	}

	/**
	 * A null array fails here with NullPointerException when its length is read, before any file
	 * is made.
	 */
	public void setDataSource(byte[] bytes) throws IOException {
		setDataSource(bytes, 0, bytes.length);
	}

	public void setDataSource(byte[] bytes, int offset, int length)
			throws IOException {
		File file;
		// Only the first byte load creates a temp file; later loads overwrite the same path.
		if (TextUtils.isEmpty(tempFilePath)) {
			file = File.createTempFile("music", ".mp3"); // mp3是假的，但是我们缺不需要知道音乐的类型来读取数据
			tempFilePath = file.getAbsolutePath();
		} else {
			file = new File(tempFilePath);
		}
		// Opening the stream truncates the file, so a shorter second payload leaves no tail of the
		// first. With offset 10 and length 100, bytes[10] to bytes[109] become the whole file, and
		// all of it is the source.
		FileOutputStream fos = new FileOutputStream(file);
		try {
			fos.write(bytes, offset, length);
		} finally {
			fos.close();
		}

		// The file is reopened for reading so its descriptor can be passed on. Closing the stream
		// right after the call is allowed, because the platform lets the caller close the
		// descriptor once setDataSource returns.
		FileInputStream fis = new FileInputStream(file);
		try {
			// This goes through the overridden one-argument descriptor method, which picks the
			// field player or the superclass.
			setDataSource(fis.getFD());
		} finally {
			fis.close();
		}
	}

	@Override
	public void setDataSource(String path) throws IOException,
			IllegalArgumentException, SecurityException, IllegalStateException {
		if (mediaPlayer != null) {
			mediaPlayer.setDataSource(path);
		} else {
			super.setDataSource(path);
		}
	}

	public void setDataSource(Context context, int rawId)
			throws IllegalArgumentException, IllegalStateException, IOException {
		// A raw resource is stored inside the package file, so this descriptor covers that larger
		// file. The start offset and length select only the resource's bytes.
		AssetFileDescriptor afd = context.getResources().openRawResourceFd(
				rawId);
		try {
			setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
					afd.getLength());
		} finally {
			// Closed in finally so the descriptor is freed even when setDataSource throws.
			afd.close();
		}
	}

	public void setDataSource(Context context, String assetsFileName)
			throws IOException {
		AssetManager am = context.getAssets();
		// Same approach as the raw case, but the asset is found by its path under assets; a name
		// that is not there makes openFd throw an IOException.
		AssetFileDescriptor afd = am.openFd(assetsFileName);
		try {
			setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
					afd.getLength());
		} finally {
			afd.close();
		}
	}

	@Override
	public void setDataSource(Context context, Uri uri) throws IOException,
			IllegalArgumentException, SecurityException, IllegalStateException {
		if (mediaPlayer != null) {
			mediaPlayer.setDataSource(context, uri);
		} else {
			super.setDataSource(context, uri);
		}
	}

	@Override
	public void setDataSource(Context context, Uri uri,
			Map<String, String> headers) throws IOException,
			IllegalArgumentException, SecurityException, IllegalStateException {
		if (mediaPlayer != null) {
			mediaPlayer.setDataSource(context, uri, headers);
		} else {
			super.setDataSource(context, uri, headers);
		}
	}

	@Override
	public void setDataSource(FileDescriptor fd) throws IOException,
			IllegalArgumentException, IllegalStateException {
		if (mediaPlayer != null) {
			mediaPlayer.setDataSource(fd);
		} else {
			super.setDataSource(fd);
		}
	}

	@Override
	public void setDataSource(FileDescriptor fd, long offset, long length)
			throws IOException, IllegalArgumentException, IllegalStateException {
		if (mediaPlayer != null) {
			mediaPlayer.setDataSource(fd, offset, length);
		} else {
			super.setDataSource(fd, offset, length);
		}
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		if (mediaPlayer != null) {
			mediaPlayer.setOnCompletionListener(listener);
		} else {
			super.setOnCompletionListener(listener);
		}
	}

	@Override
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		if (mediaPlayer != null) {
			mediaPlayer.setOnSeekCompleteListener(listener);
		} else {
			super.setOnSeekCompleteListener(listener);
		}
	}

	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		if (mediaPlayer != null) {
			mediaPlayer.setOnErrorListener(listener);
		} else {
			super.setOnErrorListener(listener);
		}
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		if (mediaPlayer != null) {
			mediaPlayer.setOnPreparedListener(listener);
		} else {
			super.setOnPreparedListener(listener);
		}
	}

}
