/*
 * Parses one local XML feed file with the SAX parser and the basic data helper, then prints the
 * resulting feed to standard output.
 */
package fr.daldetro.agenda.model;

public class TestAgendaFeedParser {

	/**
	 * Parsing du fichier xml d'entree
	 */
	public static void main(String[] args) {
		SaxAgendaFeedParser parser = new SaxAgendaFeedParser(
				"file:C:/dev/projets/android/bordeaux/workspace/bordeaux_model/data/differentiel-06-06-10.xml");
		AgendaFeed feed = parser.parse(new AgendaDataHelperBasic());

		System.out.println(feed.toString());
	}

}
