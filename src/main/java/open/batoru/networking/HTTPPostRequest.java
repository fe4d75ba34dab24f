package open.batoru.networking;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * Sends url-encoded form data to a web service and reads its text reply.
 */
public class HTTPPostRequest {
	private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();

	/**
	 * Posts the form data to the url and waits for the whole reply.
	 * 
	 * @param url the address of the service
	 * @param postData the url-encoded form data ({@code key=value&key2=value2})
	 * @return the lines of the reply body, already read in full
	 * @throws IOException if the request fails or the service answers with an error status
	 * @throws InterruptedException if the thread is interrupted while waiting for the reply
	 */
	public Stream<String> send(String url, String postData) throws IOException, InterruptedException {
		final HttpRequest request = HttpRequest.newBuilder()
				.uri(URI.create(url))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(postData))
				.build();

		final HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() / 100 != 2)
			throw new IOException("HTTP " + response.statusCode() + " from " + url);

		return response.body().lines();
	}

	/**
	 * Reads {@code key=value} lines into properties; lines without {@code =} are skipped.
	 * 
	 * @param stream the lines of a reply
	 * @return the properties read from the lines
	 */
	public static Properties streamToProps(Stream<String> stream) {
		final Properties props = new Properties();
		stream.forEach(line -> {
			final int separator = line.indexOf('=');
			if (separator != -1)
				props.setProperty(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
		});
		return props;
	}
}
