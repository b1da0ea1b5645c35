package fr.daldetro.agenda.model;

/**
 * Interface for agenda feed parsers
 *
 */
public interface AgendaFeedParser {

	/**
	 * The data helper is handed to the parsing handler together with the feed being built.
	 */
	public AgendaFeed parse(AgendaDataHelper agendaDataHelper);

}
