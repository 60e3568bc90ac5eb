/*
 * Checks how the client gets wiki pages and sorts them. /vrwiki and the key each start from an
 * empty registry; afterwards the registry holds a built-in page and the wiki screen is open, so
 * the pages came over from the server. A third test fills the registry by hand and checks the
 * order of categories and of entries within one category.
 */
package com.example.villagerecruits.wiki;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.example.villagerecruits.TestServer;
import com.example.villagerecruits.client.wiki.WikiScreen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.Main;

import org.junit.jupiter.api.Test;

/** The wiki: /vrwiki sends the built-in pages to the client and opens the wiki screen. */
class WikiTest {

    @Test
    void vrwikiOpensTheWikiWithTheBuiltInPagesInTheirCategories() throws Exception {
        TestServer.start();
        // Emptying the registry first means any page found afterwards must have come from the
        // server.
        WikiRegistry.clear();
        Minecraft.m_91087_().m_91152_(null);
        TestServer.command("vrwiki");
        assertInstanceOf(WikiScreen.class, Minecraft.m_91087_().f_91080_);
        // The client's registry now holds what the server sent, through the packet's round trip.
        assertNotNull(WikiRegistry.get("village_recruits:first_hour"));
        List<String> cats = WikiRegistry.categories();
        // Only the first two categories are fixed as basics then addon; those after them are not
        // checked.
        assertEquals(List.of("basics", "addon"), cats.subList(0, 2));
    }

    @Test
    void theKeyShowsThePagesAtItsFirstPress() throws Exception {
        TestServer.start();
        WikiRegistry.clear();
        Minecraft.m_91087_().m_91152_(null);
        Main.input("key i");
        assertInstanceOf(WikiScreen.class, Minecraft.m_91087_().f_91080_);
        // The registry was cleared before the press, so this page was sent because of the press.
        assertNotNull(WikiRegistry.get("village_recruits:first_hour"), "the client had no pages before the press");
    }

    @Test
    void categoriesKnownFirstThenByNameAndEntriesByOrder() {
        WikiRegistry.clear();
        WikiRegistry.put(new WikiEntry("a", "zoo", "A", "", "", 0, List.of()));
        WikiRegistry.put(new WikiEntry("b", "changes", "B", "", "", 0, List.of()));
        WikiRegistry.put(new WikiEntry("c", "extra", "C", "", "", 0, List.of()));
        WikiRegistry.put(new WikiEntry("d", "basics", "Zeta", "", "", 2, List.of()));
        WikiRegistry.put(new WikiEntry("e", "basics", "Beta", "", "", 1, List.of()));
        WikiRegistry.put(new WikiEntry("f", "basics", "Alpha", "", "", 1, List.of()));
        // basics, changes, extra, zoo is also plain name order, so this list alone does not show
        // which categories count as known.
        assertEquals(List.of("basics", "changes", "extra", "zoo"), WikiRegistry.categories());
        // Entries sort by their order number, then by title: f (Alpha, 1) and e (Beta, 1) tie at
        // 1, and Alpha comes before Beta, so f precedes e even though its id sorts later; d (Zeta,
        // 2) is last.
        assertEquals(List.of("f", "e", "d"), WikiRegistry.inCategory("basics").stream().map(e -> e.id).toList());
    }
}
