// Stand-in for LeanCloud's Android SDK and server: a stored file. It is a stand-in.
package com.avos.avoscloud;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

/** Saved bytes go to a file under java.io.tmpdir, so the file: URL can be read by anyone here. */
public class AVFile {
	String name;
	String url;
	String objectId;
	byte[] data;

	public AVFile(String name, byte[] data) {
		this.name = name;
		this.data = data;
	}

	public AVFile(String name, String url, Map<String, Object> metaData) {
		this.name = name;
		this.url = url;
	}

	public void save() throws AVException {
		AVStore.saveFile(this);
	}

	public void saveInBackground(final SaveCallback callback, final ProgressCallback progressCallback) {
		AVStore.inBackground(() -> {
			save();
			return null;
		}, (r, e) -> {
			if (e == null && progressCallback != null)
				progressCallback.done(100);
			callback.done(e);
		});
	}

	public String getUrl() {
		return url;
	}

	public String getObjectId() {
		return objectId;
	}

	/** The bytes, read from the URL when this file was made from one. */
	public byte[] getData() throws AVException {
		if (data == null) {
			try (InputStream in = new URL(url).openStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; )
					out.write(buffer, 0, n);
				data = out.toByteArray();
			} catch (IOException e) {
				throw new AVException(e.getMessage(), e);
			}
		}
		return data;
	}

	public void getDataInBackground(final GetDataCallback callback) {
		AVStore.inBackground(this::getData, callback::done);
	}
}
