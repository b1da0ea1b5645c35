package fr.daldetro.agenda.model;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The feed parser command's path (TestAgendaFeedParser): the sample feed through SaxAgendaFeedParser and
 * AgendaFeedHandler into AgendaDataHelperBasic, then the feed's summary.
 */
public class AgendaFeedParserTest {

    @Test
    public void sampleFeedCountsEveryKindIncludingPublics() {
        AgendaFeed feed = new SaxAgendaFeedParser(getClass().getResourceAsStream("/feed/differentiel-06-06-10.xml"))
                .parse(new AgendaDataHelperBasic());

        assertEquals("AgendaFeed [types=3, publics=2, lieux=2, organisateurs=1, evenements=2; "
                + "supprimes: types=1, publics=0, lieux=1, organisateurs=1, evenements=2]", feed.toString());
    }

    @Test
    public void aTypeWithItsIdAsAChildElementAndADeletedPublicAreParsed() {
        String xml = "<document><typesEvenement><typeEvenement><id>4</id>"
                + "<libelles><libelle lg=\"fr\">Danse</libelle></libelles></typeEvenement></typesEvenement>"
                + "<elementsSupprimes><typePublicSupp id=\"2\"/></elementsSupprimes></document>";
        AgendaFeed feed = new SaxAgendaFeedParser(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                .parse(new AgendaDataHelperBasic());

        assertEquals("AgendaFeed [types=1, publics=0, lieux=0, organisateurs=0, evenements=0; "
                + "supprimes: types=0, publics=1, lieux=0, organisateurs=0, evenements=0]", feed.toString());
    }
}
