package com.fw.bw2;

import static com.fw.bw2.Launcher.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;

import com.fw.bw2.activity.Report;
import com.fw.server.TrackerServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    /** Minutes the seeded track of device 11 is moved back: an hour before 01:00, so it lies in one day. */
    private static final int SHIFT = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 0 ? 60 : 0;

    /** The seed, with device 11's track (1 to 50 minutes old) moved back by SHIFT minutes. */
    @Rule
    public StandInServer stand = new StandInServer() {
        @Override
        protected void before() throws Throwable {
            List<String> lines = new ArrayList<>();
            for (String line : Files.readAllLines(Paths.get("stubs/server/seed.txt"))) {
                if (line.startsWith("track|11|")) {
                    // The -1 limit keeps trailing empty fields, so the join below rebuilds a line
                    // with the same number of fields as the original.
                    String[] f = line.split("\\|", -1);
                    // Field 2 is the point's age in minutes; with SHIFT 60, "track|11|30|…"
                    // becomes "track|11|90|…", so the point moves one hour further back.
                    f[2] = String.valueOf(Integer.parseInt(f[2]) + SHIFT);
                    line = String.join("|", f);
                }
                lines.add(line);
            }
            Path seed = Files.createTempFile("seed", ".txt");
            Files.write(seed, lines);
            // This replaces the base rule's before() as a whole; the inherited after() still stops
            // this server.
            server = new TrackerServer(seed.toString());
            server.start(0);
        }
    };

    /**
     * Calendar.add rolls the date back across midnight, so minutesAgo(110) at 00:30 gives 22:40 on
     * the previous day.
     */
    private static Calendar minutesAgo(int minutes) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.MINUTE, -minutes);
        return day;
    }

    /** Picks a day in the report's date picker. */
    private static void pick(Activity report, Calendar day) {
        // Clicking the date button opens a DatePickerDialog, which Robolectric then reports as the
        // latest dialog.
        report.findViewById(R.id.button_report_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        HistoryTest.ok(date);
    }

    @Test
    public void reportSumsTheDaysTrack() {
        Activity report = HistoryTest.openMenu(HistoryTest.home(stand, 2), R.string.device_report);
        assertTrue(report instanceof Report);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        assertEquals(format.format(Calendar.getInstance().getTime()), text(report, R.id.button_report_date));
        // 50 + SHIFT is the age of the oldest seeded point, so this day holds the whole track; at
        // 00:30 SHIFT is 60 and the track is 61 to 110 minutes old, all of it on yesterday.
        Calendar day = minutesAgo(50 + SHIFT);
        pick(report, day);
        // The stops field stays empty until the server's reply is shown, so it marks when the
        // figures are ready.
        Launcher.waitFor(() -> text(report, R.id.textView_report_stops).length() > 0);

        assertEquals(format.format(day.getTime()), text(report, R.id.button_report_date));
        // six points: legs of 2356.6 m in all, stops of 20 and 8 minutes, top speed 55.5 km/h
        assertEquals("2.36km", text(report, R.id.textView_report_mileage));
        assertEquals("2", text(report, R.id.textView_report_stops));
        assertEquals("28min", text(report, R.id.textView_report_stop_time));
        assertEquals("55.5km/h", text(report, R.id.textView_report_top_speed));
    }

    @Test
    public void aDayWithoutTrackSaysNoResultAndClearsTheReport() {
        Activity report = HistoryTest.openMenu(HistoryTest.home(stand, 2), R.string.device_report);
        pick(report, minutesAgo(50 + SHIFT));
        Launcher.waitFor(() -> text(report, R.id.textView_report_stops).length() > 0);
        // Clearing the toasts keeps the wait below from matching a toast raised by the first pick.
        ShadowToast.reset();
        // Three days back lies outside every seeded point of device 11, which are at most 50 +
        // SHIFT minutes old.
        pick(report, minutesAgo(3 * 24 * 60));
        Launcher.waitFor(() -> report.getString(R.string.no_result).equals(ShadowToast.getTextOfLatestToast()));


        // These fields were filled by the first pick, so empty text here shows the report was
        // cleared and not merely left blank.
        assertEquals("", text(report, R.id.textView_report_mileage));
        assertEquals("", text(report, R.id.textView_report_stops));
    }
}
