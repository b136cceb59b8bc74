/*
 * Checks the hand-written R against the packaged resources (target/resources.ap_): every field
 * must name a resource of its own type and entry name, so no pinned id in public.xml drifts.
 */
package nl.zendefen.multicam;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RResourcesTest {

    @Test
    public void everyFieldOfRNamesItsPackagedResource() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) {
                int id = f.getInt(null);
                String where = type.getSimpleName() + "." + f.getName();
                assertEquals(where, type.getSimpleName(), res.getResourceTypeName(id));
                assertEquals(where, f.getName(), res.getResourceEntryName(id).replace('.', '_'));
                checked++;
            }
        }
        assertEquals(200, checked);
    }
}
