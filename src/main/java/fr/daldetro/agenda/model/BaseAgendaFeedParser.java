package fr.daldetro.agenda.model;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Base of the feed parsers: reads the feed from a given stream, or from a URL (file: URLs
 * included).
 */
public abstract class BaseAgendaFeedParser implements AgendaFeedParser {

	private final String url;
	private final InputStream inputStream;

	protected BaseAgendaFeedParser(String url) {
		this.url = url;
		this.inputStream = null;
	}

	protected BaseAgendaFeedParser(InputStream inputStream) {
		this.url = null;
		this.inputStream = inputStream;
	}

	/**
	 * The given stream, or a new connection to the URL.
	 */
	protected InputStream getInputStream() throws IOException {
		if (inputStream != null) {
			return inputStream;
		}
		return new URL(url).openConnection().getInputStream();
	}

}
