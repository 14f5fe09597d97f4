/*
 * Wraps a file as a multipart FileBody whose writeTo copies it in 4096-byte chunks and reports
 * progress as it goes. publish turns each new percentage into a UI-thread update of the
 * ProgressBar and skips repeated values.
 */
package com.cybenex.prace.utils;

import android.widget.ProgressBar;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.FileBody;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A multipart file part that shows on a ProgressBar, in percent (max 100), how much of the file
 * has been written.
 */
public class FileBodyCounter extends FileBody {

	private final ProgressBar progressBar;
	private int lastPercent = -1;

	public FileBodyCounter(File file, String mimeType, ProgressBar progressBar) {
		super(file, ContentType.create(mimeType), file.getName());
		this.progressBar = progressBar;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		long total = getContentLength();
		long written = 0;
		publish(0);
		InputStream in = getInputStream();
		try {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				written += n;
				// Integer percent of bytes written. For a 10000-byte file, the first 4096-byte
				// chunk gives 409600/10000 = 40. The long multiplication keeps large files from
				// overflowing, and a zero or unknown length stays at 0.
				publish(total > 0 ? (int) (written * 100 / total) : 0);
			}
			out.flush();
		} finally {
			in.close();
		}
		// Sets the bar to full even when the length was unknown and every chunk reported 0.
		publish(100);
	}

	private void publish(final int percent) {
		// Only changes are posted, at most 101 per upload.
		if (progressBar == null || percent == lastPercent) {
			return;
		}
		lastPercent = percent;
		// View.post runs the update on the UI thread, because writeTo runs on the uploading
		// thread.
		progressBar.post(new Runnable() {
			@Override
			public void run() {
				progressBar.setMax(100);
				progressBar.setProgress(percent);
			}
		});
	}
}
