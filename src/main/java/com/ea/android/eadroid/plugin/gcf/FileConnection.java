package com.ea.android.eadroid.plugin.gcf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.StreamConnection;

/**
 * FileConnection
 */
public final class FileConnection implements StreamConnection {
	private String url;
	private File file;
	private DataInputStream inputStream;
	private DataOutputStream outputStream;
	private InputStream fileInput;
	private OutputStream fileOutput;

	/**
	 * Create a connection
	 * 
	 * @param url
	 *            url
	 */
	public FileConnection(String url) {
		this.url = url;
		String path = url.substring("file://".length());
		file = new File(path);
	}

	@Override
	public final boolean exists() {
		return this.file.exists();
	}

	/*
	 * reads the whole file into memory
	 */
	@Override
	public final InputStream openInputStream() throws IOException {
		fileInput = new FileInputStream(file);
		ByteArrayOutputStream resultbos = new ByteArrayOutputStream();
		// Reads up to 10240 bytes per call until read returns -1, so the whole file ends up in
		// memory and its size is bounded by the heap.
		byte[] buf = new byte[10240];
		int result;
		while ((result = fileInput.read(buf)) != -1)
			resultbos.write(buf, 0, result);
		resultbos.close();
		fileInput.close();
		// The file handle is already closed here. fileInput is reused for the in-memory copy, so
		// close() still releases it.
		fileInput = new ByteArrayInputStream(resultbos.toByteArray());
		return fileInput;
	}

	/**
	 * Each stream is nulled after closing, so a second call to close does nothing.
	 */
	@Override
	public final void close() throws IOException {
		if (outputStream != null) {
			outputStream.close();
			outputStream = null;
		}

		if (inputStream != null) {
			inputStream.close();
			inputStream = null;
		}

		if (fileOutput != null) {
			fileOutput.close();
			fileOutput = null;
		}

		if (fileInput != null) {
			fileInput.close();
			fileInput = null;
		}
	}
}
