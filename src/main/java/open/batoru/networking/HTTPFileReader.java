package open.batoru.networking;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.stream.Stream;

/**
 * Reads a text file from a web server.
 */
public class HTTPFileReader {
	private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();

	/**
	 * Gets the text at the url.
	 * 
	 * @param url the address of the file
	 * @return the lines of the file, already read in full, or null if it couldn't be read
	 */
	public Stream<String> read(String url) {
		final HttpRequest request = HttpRequest.newBuilder()
				.uri(URI.create(url))
				.build();

		try {
			final HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() / 100 != 2) {
				System.err.println("Error: HTTP " + response.statusCode() + " from " + url);
				return null;
			}
			return response.body().lines();
		} catch (IOException ex) {
			System.err.println("Error: Couldn't read " + url + " (" + ex + ")");
			return null;
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			return null;
		}
	}
}
