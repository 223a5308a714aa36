/*
 * Checks under Robolectric that the app's value resources are consistent: the GTFS area bounds and
 * departure window, the time zone and regex strings, the lengths of each news-source array family,
 * and the distinctness of provider authorities.
 */
package org.brilevio.android.ca_via_rail_train;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValuesTest {

    private final Resources resources = RuntimeEnvironment.getApplication().getResources();

    @Test
    public void gtfsAgencySettingsHoldTogether() {
        assertTrue(decimal(R.string.current_gtfs_rts_area_min_lat) < decimal(R.string.current_gtfs_rts_area_max_lat));
        assertTrue(decimal(R.string.current_gtfs_rts_area_min_lng) < decimal(R.string.current_gtfs_rts_area_max_lng));
        // The zone must be an id that java.time knows, and Pattern.compile on the next line fails
        // with PatternSyntaxException if the cleanup regex is invalid.
        assertTrue(ZoneId.getAvailableZoneIds().contains(resources.getString(R.string.gtfs_rts_timezone)));
        Pattern.compile(resources.getString(R.string.gtfs_rts_route_id_cleanup_regex));
        assertTrue(resources.getInteger(R.integer.current_gtfs_rts_first_departure_in_sec)
                < resources.getInteger(R.integer.current_gtfs_rts_last_departure_in_sec));
    }

    @Test
    public void eachNewsSourceArraysShareOneItemCount() throws IllegalAccessException {
        // Arrays are grouped by name prefix, so all arrays starting with rss_feeds must share one
        // length. With lengths 3 and 4 the set holds two values and the test fails, and with no
        // matching array the set is empty and fails the same check.
        for (String source : new String[] {"rss_feeds", "twitter_screen_names", "youtube_channels", "instagram_user_names"}) {
            Set<Integer> counts = new HashSet<>();
            for (Field field : R.array.class.getFields()) {
                if (field.getName().startsWith(source)) {
                    counts.add(resources.getStringArray(field.getInt(null)).length);
                }
            }
            assertEquals(source + " " + counts, 1, counts.size());
            assertTrue(source, counts.iterator().next() > 0);
        }
    }

    @Test
    public void providerAuthoritiesAreDistinct() throws IllegalAccessException {
        Set<String> authorities = new HashSet<>();
        for (Field field : R.string.class.getFields()) {
            String name = field.getName();
            // Set.add returns false on a repeated value, which fails the assertion; names ending
            // in _for_poi_authority are left out of the check.
            if (name.endsWith("_authority") && !name.endsWith("_for_poi_authority")) {
                assertTrue(name, authorities.add(resources.getString(field.getInt(null))));
            }
        }
    }

    private double decimal(int id) {
        return Double.parseDouble(resources.getString(id));
    }
}
