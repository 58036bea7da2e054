/*
 * Compares every int id in the two committed R classes that the compiled resources know with the
 * type and entry name the resources give it.
 */
package com.tc.cm.hk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The code is compiled against the committed R classes: each number they give that the compiled
 *  resources hold must name the same type and entry there. */
@RunWith(RobolectricTestRunner.class)
public class CommittedRTest {

    @Test
    public void committedRMatchesCompiledResources() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> rc : new Class<?>[] {R.class, com.tc.R.class}) {
            for (Class<?> type : rc.getDeclaredClasses()) {
                // Skipped because styleable's int fields are indices into attribute arrays, not
                // resource ids.
                if (type.getSimpleName().equals("styleable")) continue;
                for (Field f : type.getFields()) {
                    // Only static int fields are ids, so arrays and anything else are passed over.
                    if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class) continue;
                    int id = f.getInt(null);
                    String typeName;
                    try {
                        typeName = res.getResourceTypeName(id);
                    } catch (Resources.NotFoundException notCompiled) {
                        // Ids the compiled resources do not hold are skipped, not failed.
                        continue;
                    }
                    String where = rc.getName() + "." + type.getSimpleName() + "." + f.getName();
                    // where names the field in a failure message, such as the class name, the
                    // type's simple name and the field's name joined by dots.
                    assertEquals(where, type.getSimpleName(), typeName);
                    assertEquals(where, f.getName(), res.getResourceEntryName(id));
                    checked++;
                }
            }
        }
        // Fails if no id was compared at all, so the test cannot pass on nothing.
        assertTrue(checked > 0);
    }
}
