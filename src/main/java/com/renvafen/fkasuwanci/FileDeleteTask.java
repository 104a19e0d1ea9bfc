/*
 * AsyncTask that deletes one file off the main thread and passes the outcome to a callback on the
 * main thread.
 */
package com.renvafen.fkasuwanci;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteCallback {
		void onFileDeleted(boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used. File.delete returns false for a missing file or a non-empty
		// folder.
		boolean result = new File(paths[0]).delete();
		return result;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onFileDeleted(success);
	}
}
