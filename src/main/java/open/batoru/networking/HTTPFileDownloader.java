/*
 * Downloads a URL to a file, resuming a partial file when the server supports byte ranges. A HEAD
 * request supplies the total size and range support. A ranged GET then streams the body in chunks
 * into the file, optionally mirrors it into an in-memory stream, and reports progress after each
 * chunk. Cancel sets a flag the read loop checks, and the completion handler runs only when the
 * loop ends normally or the local file is already taken as complete.
 */
package open.batoru.networking;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

public class HTTPFileDownloader {
	/**
	 * One shared client for all instances.
	 */
	private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();

	private static final int MAX_CHUNK_SIZE = 8192;

	private DownloadProgressHandler handlerProgress;
	private Runnable handlerCompleted;
	private ByteArrayOutputStream outputStream;
	/**
	 * Volatile so a cancel from another thread is seen by the read loop.
	 */
	private volatile boolean isCanceled;

	public HTTPFileDownloader() {

	}

	public HTTPFileDownloader(DownloadProgressHandler handlerProgress) {
		this.handlerProgress = handlerProgress;
	}

	/**
	 * Constructor that additionally writes the downloaded data
	 * to the given output stream during the download operation.
	 * 
	 * @param outputStream
	 */
	public HTTPFileDownloader(ByteArrayOutputStream outputStream) {
		this.outputStream = outputStream;
	}

	public void setOnDownloadCompleted(Runnable handlerComplete) {
		this.handlerCompleted = handlerComplete;
	}

	/**
	 * Continue an interrupted download operation.
	 * 
	 * If the file already exists in the filesystem and is smaller than the remote file,
	 * it is considered a partial download and resumed.
	 * 
	 * @throws IOException 
	 * @throws InterruptedException 
	 */
	public void download(String url, Path outputFilePath) throws IOException, InterruptedException {
		final HttpRequest headRequest = HttpRequest.newBuilder()
				.uri(URI.create(url))
				.method("HEAD", HttpRequest.BodyPublishers.noBody())
				.build();

		final HttpResponse<Void> headResponse = HTTP_CLIENT.send(headRequest, HttpResponse.BodyHandlers.discarding());
		final HttpHeaders headers = headResponse.headers();
		if (headResponse.statusCode() != 200)
			throw new IOException("Unexpected HTTP status " + headResponse.statusCode());
		
		// A missing header counts as no range support.
		final boolean acceptsRanges = "bytes".equalsIgnoreCase(headers.firstValue("Accept-Ranges").orElse(""));
		
		// A missing Content-Length throws; a non-numeric one throws NumberFormatException.
		long totalSize = Long.parseLong(headers.firstValue("Content-Length")
				.orElseThrow(() -> {
					return new RuntimeException("The server didn't provide the Content-Length header");
				}));
		
		// Example: 4000 bytes on disk of 10000 asks for bytes=4000-; without range support or an
		// existing file the offset is 0.
		long currentSize = acceptsRanges && Files.exists(outputFilePath) ? Files.size(outputFilePath) : 0;
		if (currentSize >= totalSize) {
			// A file at or above the remote size restarts from 0 unless its size matches exactly
			// and an output stream is attached, in which case only the completion handler runs.
			if (outputStream == null || currentSize != totalSize) {
				currentSize = 0;
			} else {
				if (handlerCompleted != null)
					handlerCompleted.run();
				
				return;
			}
		}
		
		Files.createDirectories(outputFilePath.getParent());
		
		try (final RandomAccessFile output = new RandomAccessFile(outputFilePath.toFile(), "rw")) {
			final HttpRequest getRequest = HttpRequest.newBuilder()
					.uri(URI.create(url))
					.header("Range", "bytes=" + currentSize + "-")
					.build();
			
			final HttpResponse<InputStream> getResponse = HTTP_CLIENT.send(getRequest, HttpResponse.BodyHandlers.ofInputStream());
			
			try (final InputStream is = getResponse.body()) {
				// 200 means the server sent the whole body despite the Range header, so writing
				// restarts at 0; only 206 keeps the offset.
				if (getResponse.statusCode() == 200)
					currentSize = 0;
				else if (getResponse.statusCode() != 206)
					throw new IOException("Unexpected HTTP status " + getResponse.statusCode());
				
				// Reset here, so a cancel made before the body arrives has no effect.
				isCanceled = false;
				
				// Truncates the file to the offset, dropping any bytes past it before appending.
				output.setLength(currentSize);
				output.seek(currentSize);
				
				byte[] buffer = new byte[MAX_CHUNK_SIZE];
				int bytesRead;
				while ((bytesRead = is.read(buffer)) != -1) {
					// A cancel is noticed after the next read, and the method returns without
					// running the completion handler.
					if (isCanceled)
						return;
					
					output.write(buffer, 0, bytesRead);
					if (outputStream != null)
						outputStream.write(buffer, 0, bytesRead);
					currentSize += bytesRead;
					
					if (handlerProgress != null)
						handlerProgress.handle(currentSize, totalSize);
				}
			}
		}
		
		if (handlerCompleted != null)
			handlerCompleted.run();
	}

	/**
	 * Cancel the current download operation.
	 */
	public void cancel() {
		isCanceled = true;
	}

	/** 
	 * Handler for file download progress
	 */
	@FunctionalInterface
	public static interface DownloadProgressHandler {
		public void handle(long byteCount, long totalSize);
	}
}
