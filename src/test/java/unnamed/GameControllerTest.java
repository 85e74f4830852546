/*
 * Checks how GameController.loadItemInto merges an incoming GameItem with its stores. When an item
 * with the same id is already stored, the new values are copied onto the stored object; an unknown
 * id is stored as it is.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;

public class GameControllerTest {
    private GameController controller;

    private static GameItem item(int id, String name) {
        GameItem item = new GameItem();
        item.setEmpty(false);
        item.setInt2("id", id);
        item.setString("name", name);
        return item;
    }

    @Before
    public void emptyStore() {
        controller = new GameController();
        // Each test gets new equipMap and fbMap tables, so items stored in one test never show up
        // in another.
        controller.equipMap = new Hashtable();
        controller.fbMap = new Hashtable();
    }

    @Test
    public void updatedItemPassesItsValuesToTheStoredOne() {
        GameItem stored = item(5, "old");
        // The item is stored under "pequp" and looked up later under "equp", and both keys reach
        // the same stored object.
        controller.storeItem("pequp", stored);

        controller.loadItemInto("pequp", item(5, "new"));

        // The stored instance stays in place, and only its values change, here the name from "old"
        // to "new".
        assertSame(stored, controller.findItem("equp", 5));
        assertEquals("new", stored.getName());
    }

    @Test
    public void itemMissingFromTheStoreIsStored() {
        GameItem fabao = item(8, "fb");

        controller.loadItemInto("fb", fabao);

        assertSame(fabao, controller.findItem("fb", 8));
    }
}
