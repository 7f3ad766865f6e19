/*
 * Tests of the logging screen. Each test switches one or two sensors on, connects and names them
 * through AppTestBase, and then starts and stops logging. The tests check the live rows, the CSV
 * file whose path follows the "stopped" prefix of the info text, the expected-packet and
 * per-sensor statistics, resetting for a new session, and disconnecting. Sample values and rates
 * come from the sensors' own packets: z is fixed at 9.81, 180 and -40, and each packet carries
 * four samples at 52 Hz.
 */
package com.elnoro.samples.sensorsample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.text.DecimalFormat;
import java.util.Map;

public class LoggingTest extends AppTestBase {

    private String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void liveViewShowsEachSensorsLatestValues() {
        sensorOn(MAC_1, "A1");
        sensorOn(MAC_2, "B2");
        startApp();
        connectAndFinish(MAC_1, "Left", MAC_2, "Right");
        assertTrue(shown(R.id.loggingUI));
        assertFalse(shown(R.id.scanningUI));
        run(1000);
        // Position 1 is expected to hold the second sensor connected, named "Right".
        View row = row(R.id.recyclerView_logging, 1);
        assertEquals("Right", rowText(row, R.id.textView_logName));
        // The sensor sends fixed z values of 9.81, 180 and -40, and the row shows them with two
        // decimals.
        assertEquals("9.81", rowText(row, R.id.textView_logAccZ));
        assertEquals("180.00", rowText(row, R.id.textView_logGyroZ));
        assertEquals("-40.00", rowText(row, R.id.textView_logMagnlZ));
        // This is the name colour of a linked sensor. ReconnectTest checks a different colour
        // after the link drops.
        assertEquals(Color.parseColor("#707070"), ((TextView) row.findViewById(R.id.textView_logName)).getCurrentTextColor());
    }

    @Test
    public void stopLoggingSavesTheCsvAndShowsTheStats() throws Exception {
        sensorOn(MAC_1, "A1");
        sensorOn(MAC_2, "B2");
        startApp();
        connectAndFinish(MAC_1, "Left", MAC_2, "Right");
        // start is read before the click, so seconds covers the whole logging time, about 3.0 s
        // with the clicks' idle.
        long start = SystemClock.uptimeMillis();
        click(R.id.button_startLogging);
        assertEquals(activity.getString(R.string.logging_heading_isLogging), text(R.id.textView_loggingHeading));
        assertTrue(shown(R.id.button_stopLogging));
        run(3000);
        click(R.id.button_stopLogging);
        double seconds = (SystemClock.uptimeMillis() - start) / 1000.0;

        String info = text(R.id.textView_loggingInfo);
        String stopped = activity.getString(R.string.logging_info_stopped);
        assertTrue(info, info.startsWith(stopped) && info.endsWith(".csv"));
        // The path of the saved file is whatever follows the "stopped" prefix.
        List<String> lines = Files.readAllLines(Paths.get(info.substring(stopped.length())));
        assertEquals("Time,Timestamp (ms),Name,Serial,AccX,AccY,AccZ,GyroX,GyroY,GyroZ,MagnlX,MagnlY,MagnlZ", lines.get(0));
        int left = activity.mLogResArrayList.get(0).receivedPackets;
        int right = activity.mLogResArrayList.get(1).receivedPackets;
        // There is one header line plus one line per count. receivedPackets grows by about 52 a
        // second even though each packet of the sensor holds four samples, so it counts samples
        // rather than packets.
        assertEquals(1 + left + right, lines.size());
        // For example, 156 counts over 3.0 s gives 52, and anything from 47 to 57 passes.
        assertTrue("52 Hz: " + left / seconds, Math.abs(left / seconds - 52) < 5);
        // The columns are an ISO-like time, an integer timestamp, a name with its serial, then
        // nine numbers with six decimals: x, y and z of acc, gyro and magnl.
        assertTrue(lines.get(1), lines.get(1).matches("[-0-9T:]+,\\d+,(Left,A1|Right,B2),-?\\d+\\.\\d{6}(,-?\\d+\\.\\d{6}){8}"));

        // Whole seconds of the phone's real time, which runs at least as long as Robolectric's clock here.
        String expected = text(R.id.textView_expectedPackets);
        // substring(18) skips "Expected packets: ". The number must be a multiple of 52 that is at
        // least 156, which is 3 s × 52.
        assertTrue(expected, expected.matches("Expected packets: \\d+") && Integer.parseInt(expected.substring(18)) % 52 == 0
                && Integer.parseInt(expected.substring(18)) >= 156);
        assertTrue(shown(R.id.recyclerView_loggingPacketStats));
        assertFalse(shown(R.id.recyclerView_logging));
        View stats = row(R.id.recyclerView_loggingPacketStats, 0);
        assertEquals("Left", rowText(stats, R.id.textView_packetStatsName));
        assertEquals(String.valueOf(left), rowText(stats, R.id.textView_packetStatsReceived));
        // For example, 156 received out of 156 expected shows as "100.0%".
        double share = left * 100.0 / Integer.parseInt(expected.substring(18));
        assertEquals(new DecimalFormat("0.0").format(share) + "%", rowText(stats, R.id.textView_packetStatsPercent));
    }

    @Test
    public void eachSensorsSamplesAreSpacedByItsOwnClockInEverySession() throws Exception {
        sensorOn(MAC_1, "A1");
        // The second sensor is switched on a minute later, so its clock reads a minute less.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        sensorOn(MAC_2, "B2");
        startApp();
        connectAndFinish(MAC_1, "Left", MAC_2, "Right");
        // There are two sessions with a return between them, so the spacing is checked again after
        // logging restarts.
        for (int session = 1; session <= 2; session++) {
            click(R.id.button_startLogging);
            run(1000);
            click(R.id.button_stopLogging);
            String file = text(R.id.textView_loggingInfo).substring(activity.getString(R.string.logging_info_stopped).length());
            List<String> lines = Files.readAllLines(Paths.get(file));
            // One second of two sensors at 52 Hz gives about 104 data lines, so more than 80 are
            // required.
            assertTrue(lines.size() > 2 * 40);
            Map<String, Long> last = new HashMap<>();
            for (String line : lines.subList(1, lines.size())) {
                String[] cells = line.split(",");
                // The key is the serial column (cells[3]). put returns that sensor's previous
                // timestamp, so each gap is measured per sensor and must stay under 40 ms, about
                // twice the sample period.
                Long previous = last.put(cells[3], Long.parseLong(cells[1]));
                // 52 Hz: about 19 ms from one sample of a sensor to its next.
                assertTrue("session " + session + ": " + line + " after " + previous,
                        previous == null || Long.parseLong(cells[1]) - previous < 40);
            }
            click(R.id.button_returnLogging);
            // The sensors get time to settle after the return before the next session starts.
            run(1500);
        }
    }

    @Test
    public void returnGetsReadyAndTheNextLogCountsFromZero() {
        sensorOn(MAC_1, "A1");
        startApp();
        connectAndFinish(MAC_1, "Left");
        click(R.id.button_startLogging);
        run(2000);
        click(R.id.button_stopLogging);
        click(R.id.button_returnLogging);
        assertEquals(activity.getString(R.string.logging_heading_ready), text(R.id.textView_loggingHeading));
        assertTrue(shown(R.id.button_startLogging) && shown(R.id.recyclerView_logging));
        assertFalse(shown(R.id.textView_expectedPackets) || shown(R.id.recyclerView_loggingPacketStats));
        // Returning resets each sensor's count, so the next log starts from zero.
        assertEquals(0, activity.mLogResArrayList.get(0).receivedPackets);
        click(R.id.button_startLogging);
        run(500);
        click(R.id.button_stopLogging);
        int received = activity.mLogResArrayList.get(0).receivedPackets;
        // 500 ms at 52 Hz is about 26 counts. The range of 20 to 32 leaves room for timing slack.
        assertTrue("half a second at 52 Hz: " + received, received >= 20 && received <= 32);
    }

    @Test
    public void disconnectSensorsEndsEveryLinkWithoutRetries() {
        sensorOn(MAC_1, "A1");
        sensorOn(MAC_2, "B2");
        startApp();
        connectAndFinish(MAC_1, "Left", MAC_2, "Right");
        click(R.id.textView_disconnectSensors);
        assertTrue(shown(R.id.startScanUI));
        // Three seconds is long enough for any reconnect attempt to show before the flags are
        // checked.
        run(3000);
        for (MyScanResult device : activity.mLogResArrayList) {
            assertFalse(device.connected || device.connectionInProgress || device.isSubscribed());
            assertEquals(null, device.subscription);
        }
        assertEquals(null, activity.mScanSubscription);
    }
}
