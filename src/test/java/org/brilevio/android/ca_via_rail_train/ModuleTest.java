/*
 * Uses Robolectric to check that the generated R class matches the packaged resources, and that
 * the app label and icons load.
 */
package org.brilevio.android.ca_via_rail_train;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModuleTest {

    @Test
    public void everyIdInRNamesItsOwnResource() throws IllegalAccessException {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // For each nested class of R, every field's id must resolve to a resource whose type name
        // is that class's simple name and whose entry name is the field name. An id that points at
        // another type or entry fails, with the field name in the message.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getFields()) {
                int id = field.getInt(null);
                assertEquals(field.getName(), type.getSimpleName(), resources.getResourceTypeName(id));
                assertEquals(field.getName(), resources.getResourceEntryName(id));
            }
        }
    }

    @Test
    public void applicationLoadsItsLabelAndIcon() {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo info = context.getApplicationInfo();
        assertEquals(context.getString(R.string.app_name), info.loadLabel(packageManager).toString());
        assertNotNull(info.loadIcon(packageManager));
        assertNotNull(context.getDrawable(R.mipmap.module_app_icon));
    }
}
