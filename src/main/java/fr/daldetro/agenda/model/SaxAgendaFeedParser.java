/*
 * Reads the stream supplied through the base class with a non-validating SAX parser. An
 * AgendaFeedHandler, built on the given data helper, assembles the feed that is returned. Any
 * failure is logged and rethrown wrapped in a RuntimeException, so no feed comes back on error.
 */
package fr.daldetro.agenda.model;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses an agenda XML feed with SAX.
 */
public class SaxAgendaFeedParser extends BaseAgendaFeedParser {

   private static final Logger LOG = LoggerFactory.getLogger("SaxAgendaFeedParser");

	public SaxAgendaFeedParser(String url) {
		super(url);
	}

   public SaxAgendaFeedParser(InputStream inputStream) {
      super(inputStream);
   }

	/**
	 * Parse XML and build result
	 */
	@Override
	public AgendaFeed parse(AgendaDataHelper agendaDataHelper) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		
		try {
			factory.setValidating(false);
			// no external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			AgendaFeedHandler handler = new AgendaFeedHandler(agendaDataHelper);
			parser.parse(this.getInputStream(), handler);
			// The feed is read only after parse has finished the whole document.
			return handler.getFeed();
		} catch (Exception e) {
		    LOG.error(e.toString(), e);
		    throw new RuntimeException(e);
		}
	}

}
