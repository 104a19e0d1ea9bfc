/*
 * Worker that downloads one URI per request. handleRequest picks the target, calls download to
 * stream the body into a .part file, then renames that file onto the target. download sends one
 * DOWNLOADING broadcast and then a PROGRESS broadcast per chunk through send with last false. The
 * base class sends the final DOWNLOADED or ERROR. Cancellation is checked through isCancelled
 * between chunks and before the rename.
 */
package com.renvafen.fkasuwanci;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP into TO_PATH. The body is written beside TO_PATH and moved there
 * only when whole, so a failed or cancelled download leaves nothing at TO_PATH.
 */
public class FileDownloader extends CacheWorkerService {
	public FileDownloader() {
		super("com.renvafen.fkasuwanci.FileDownloader.broadcast.", false);
	}

	@Override
	String handleRequest(Intent request, Intent result) {
		File target = new File(request.getStringExtra("com.renvafen.fkasuwanci.extra.TO_PATH"));
		String errorMessage = null;
		// A target that exists and is not to be overwritten is reported as DOWNLOADED without
		// fetching anything.
		if(!target.exists()
				|| request.getBooleanExtra("com.renvafen.fkasuwanci.extra.OVERWRITE", false)) {
			File partFile = new File(target.getPath() + ".part");
			try {
				errorMessage = download(request, partFile);
				// A cancelled request sends no result, and its file is not moved.
				if(errorMessage == null && !isCancelled() && !partFile.renameTo(target)) {
					errorMessage = "Unable to write " + target;
				}
			} catch(IOException e) {
				// Covers connection failures and a read interrupted when the service is destroyed.
				// The message becomes ERROR_MESSAGE.
				errorMessage = e.toString();
			} finally {
				// After a successful rename no part file is left, so this only removes partial
				// data.
				partFile.delete();
			}
		}
		String resultName = "DOWNLOADED";
		if(errorMessage != null) {
			result.putExtra("com.renvafen.fkasuwanci.extra.ERROR_MESSAGE", errorMessage);
			resultName = "ERROR";
		}
		return resultName;
	}

	/**
	 * @return an error message for a response that is refused, else null
	 */
	private String download(Intent request, File partFile) throws IOException {
		String result = null;
		HttpURLConnection connection = (HttpURLConnection) new URL(
				request.getStringExtra("com.renvafen.fkasuwanci.extra.FROM_URI")).openConnection();
		try {
			String accept = request.getStringExtra("com.renvafen.fkasuwanci.extra.ACCEPT_HEADER");
			if(accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// getResponseCode sends the request, so the Accept header must be set before this
			// call.
			int code = connection.getResponseCode();
			String contentType = connection.getContentType();
			ArrayList<String> unacceptableTypes = request.getStringArrayListExtra(
					"com.renvafen.fkasuwanci.extra.UNACCEPTABLE_MIME_TYPES");
			// Only 2xx is accepted. A 404, for example, becomes "HTTP 404 " followed by the
			// server's reason phrase.
			if(code < 200 || code >= 300) {
				result = "HTTP " + code + " " + connection.getResponseMessage();
			} else if(contentType != null && unacceptableTypes != null && unacceptableTypes.contains(
					contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				result = "Unacceptable content type " + contentType;
			} else {
				send(request, resultFor(request, "DOWNLOADING"), false);
				// This is -1 when the server sends no length, and PROGRESS then carries -1 as
				// TOTAL_BYTES.
				long bytesTotal = connection.getContentLengthLong();
				long bytesCopied = 0;
				try(InputStream in = connection.getInputStream();
						OutputStream out = new FileOutputStream(partFile)) {
					// Each read takes up to 64 KiB. A 200000-byte body needs at least four reads,
					// so at least four PROGRESS broadcasts.
					byte[] buffer = new byte[65536];
					int count;
					// Cancellation is checked before each read, so a cancelled download leaves the
					// loop after the chunk in hand.
					while(!isCancelled() && (count = in.read(buffer)) >= 0) {
						out.write(buffer, 0, count);
						bytesCopied += count;
						Intent progress = resultFor(request, "PROGRESS");
						progress.putExtra("com.renvafen.fkasuwanci.extra.PROGRESS_BYTES", bytesCopied);
						progress.putExtra("com.renvafen.fkasuwanci.extra.TOTAL_BYTES", bytesTotal);
						send(request, progress, false);
					}
				}
			}
		} finally {
			connection.disconnect();
		}
		return result;
	}
}
