package fr.daldetro.agenda.model;

import static org.junit.Assert.assertEquals;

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
}
