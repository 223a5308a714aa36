/*
 * Checks under Robolectric that the raw GTFS resources agree with each other and with the area and
 * departure bounds stored as string and integer resources. Every raw file goes through read, which
 * splits each line on commas, requires a fixed column count and a non-empty file, and so fails on
 * the first malformed line. column then turns one column into a set of ids. Routes, trips and
 * stops are loaded first so that later files can be checked against the ids they declare. The
 * schedule test finds its per-stop files by reflecting over R.raw.
 */
package org.brilevio.android.ca_via_rail_train;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GtfsDataTest {

    private final Resources resources = RuntimeEnvironment.getApplication().getResources();

    @Test
    public void routesTripsAndStopsHoldTogether() throws IOException {
        // Route ids are column 0 of the four-column routes file, and each trip must name one of
        // them in its column 1.
        Set<String> routes = column(read(R.raw.current_gtfs_rts_routes, 4), 0);
        Set<String> trips = new HashSet<>();
        for (String[] trip : read(R.raw.current_gtfs_rts_trips, 3)) {
            assertTrue(trip[1], routes.contains(trip[1]));
            trips.add(trip[0]);
        }
        Set<String> stops = new HashSet<>();
        for (String[] stop : read(R.raw.current_gtfs_rts_stops, 5)) {
            // Columns 3 and 4 are parsed as decimal degrees, so a non-numeric value fails the test
            // just as an out-of-area one does.
            assertWithin(stop[3], R.string.current_gtfs_rts_area_min_lat, R.string.current_gtfs_rts_area_max_lat);
            assertWithin(stop[4], R.string.current_gtfs_rts_area_min_lng, R.string.current_gtfs_rts_area_max_lng);
            stops.add(stop[0]);
        }
        for (String[] tripStop : read(R.raw.current_gtfs_rts_trip_stops, 3)) {
            assertTrue(tripStop[0], trips.contains(tripStop[0]));
            assertTrue(tripStop[1], stops.contains(tripStop[1]));
            // The result is unused: only the parse matters, so a non-integer third column fails
            // with NumberFormatException.
            Integer.parseInt(tripStop[2]);
        }
    }

    @Test
    public void schedulesHoldTogether() throws IOException, IllegalAccessException {
        Set<String> services = new HashSet<>();
        for (String[] date : read(R.raw.current_gtfs_schedule_service_dates, 3)) {
            LocalDate.parse(date[1], DateTimeFormatter.BASIC_ISO_DATE);
            assertTrue(date[2], date[2].equals("1") || date[2].equals("2"));
            services.add(date[0]);
        }
        Set<String> trips = column(read(R.raw.current_gtfs_rts_trips, 3), 0);
        int first = resources.getInteger(R.integer.current_gtfs_rts_first_departure_in_sec);
        int last = resources.getInteger(R.integer.current_gtfs_rts_last_departure_in_sec);
        // Every public static int in R.raw whose name has this prefix is a per-stop schedule, and
        // getInt(null) reads its resource id. Each row must name a known service, a known trip and
        // a departure second inside the inclusive first..last window.
        for (Field field : R.raw.class.getFields()) {
            if (!field.getName().startsWith("current_gtfs_schedule_stop_")) {
                continue;
            }
            for (String[] departure : read(field.getInt(null), 3)) {
                assertTrue(field.getName(), services.contains(departure[0]));
                assertTrue(field.getName(), trips.contains(departure[1]));
                int second = Integer.parseInt(departure[2]);
                assertTrue(field.getName(), first <= second && second <= last);
            }
        }
    }

    private List<String[]> read(int id, int columns) throws IOException {
        List<String[]> records = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(resources.openRawResource(id), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // The -1 limit keeps trailing empty fields, so "a,b," yields three fields; without
                // it a missing last value would be dropped and the column count would come out
                // wrong.
                String[] record = line.split(",", -1);
                assertEquals(resources.getResourceEntryName(id) + ": " + line, columns, record.length);
                records.add(record);
            }
        }
        // A file with no lines fails here, so later set lookups never run against an empty id set.
        assertFalse(resources.getResourceEntryName(id), records.isEmpty());
        return records;
    }

    private static Set<String> column(List<String[]> records, int index) {
        Set<String> values = new HashSet<>();
        for (String[] record : records) {
            values.add(record[index]);
        }
        return values;
    }

    private void assertWithin(String value, int minId, int maxId) {
        double degrees = Double.parseDouble(value);
        assertTrue(value, Double.parseDouble(resources.getString(minId)) <= degrees
                && degrees <= Double.parseDouble(resources.getString(maxId)));
    }
}
