/*
 * Stores two scraps through DatabaseManager and reads them back after the app context is prepared.
 * The list holds the scraps newest first, followed by a trailing item that carries only the total
 * count and the udno of every scrap in list order. Scraps are removed once by item and once by
 * udno, and the trailer is still returned when nothing is left.
 */
package com.calvovo.dss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvovo.dss.utils.DatabaseManager;
import com.calvovo.dss.utils.GlobalVariables.ArticleInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest
{
    @Test
    public void scrapsAreStoredListedNewestFirstAndRemoved()
    {
        DatabaseManager.prepare(RuntimeEnvironment.getApplication());

        ArticleInfo first = new ArticleInfo();
        first.cno = 11;
        first.subject = "first";
        first.imagePath = "/page/2024/";
        first.imageName = "a1.jpg";
        first.poly = Arrays.asList(0, 0, 800, 0, 800, 600, 0, 600);
        ArticleInfo second = new ArticleInfo();
        // The second scrap has no image fields or poly and is still stored.
        second.cno = 12;
        second.subject = "second";
        assertTrue(DatabaseManager.scrapArticle(first));
        assertTrue(DatabaseManager.scrapArticle(second));

        ArrayList<ArticleInfo> list = DatabaseManager.getScrapList();
        // Two scraps plus the trailing summary item.
        assertEquals(3, list.size());
        assertEquals("second", list.get(0).subject);
        assertEquals("first", list.get(1).subject);
        assertEquals(11, list.get(1).cno);
        assertEquals("a1.jpg", list.get(1).imageName);
        // The poly list survives the round trip with equal contents.
        assertEquals(first.poly, list.get(1).poly);
        ArticleInfo trailer = list.get(2);
        assertEquals(2, trailer.totalCount);
        assertEquals(Arrays.asList(list.get(0).udno, list.get(1).udno), trailer.scrapList);

        // One removal takes the whole item, the other below takes only its udno.
        DatabaseManager.removeScrap(list.get(0));
        list = DatabaseManager.getScrapList();
        assertEquals("first", list.get(0).subject);
        assertEquals(1, list.get(1).totalCount);

        DatabaseManager.removeScrap(list.get(0).udno);
        list = DatabaseManager.getScrapList();
        assertEquals(1, list.size());
        // With no scraps left the list still holds the trailer, now with a count of 0.
        assertEquals(0, list.get(0).totalCount);
    }
}
