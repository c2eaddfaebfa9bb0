/*
 * Checks that two ids taken in a row from ViewID's shared instance go strictly upward.
 */
package pt.elsif.elsifupdater;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ViewIDTest {

    @Test
    public void eachCallGivesANewIncreasingId() {
        int first = ViewID.getInstance().getUniqueId();
        assertTrue(ViewID.getInstance().getUniqueId() > first);
    }
}
