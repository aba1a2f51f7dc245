/*
 * Checks how WhereClause builds a selection under Robolectric: conditions join with AND, an empty
 * condition and a null argument are dropped, append brings in another clause's condition and
 * arguments, and an empty-string argument is kept.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WhereClauseTest {
    @Test
    public void conditionsJoinWithAndAndEmptyPartsAreSkipped() {
        WhereClause where = new WhereClause();
        where.addCondition("is_music=1");
        where.addCondition("");
        where.addArg(null);
        WhereClause artist = new WhereClause();
        artist.addCondition("artist_id=?");
        artist.addArg("7");
        where.append(artist);
        assertEquals("is_music=1 AND artist_id=?", where.getClause());
        assertArrayEquals(new String[] {"7"}, where.getArgs());
    }

    @Test
    public void anEmptyValueKeepsItsPlaceholder() {
        WhereClause where = new WhereClause();
        where.addCondition("composer LIKE ?");
        where.addArg("");
        where.addCondition("title LIKE ?");
        where.addArg("%rain%");
        assertArrayEquals(new String[] {"", "%rain%"}, where.getArgs());
    }
}
