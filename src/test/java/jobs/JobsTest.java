/*
 * Drives each of the app's screens through Robolectric against an in-process receiver on the
 * loopback address, checking both what the receiver hears and what the screens show. host()
 * installs a fake AAC encoder and a fake recorder before every test. connect() starts the receiver
 * and presses Connect. settle() then waits by idling the main looper, while expect() waits by
 * reading receiver.heard, the queue of lines the receiver printed. The static product flags and
 * the receiver are reset after every test, and helpers beside each group of tests open the air
 * mouse and NFC screens and feed them sensor events or tags.
 */
package jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioRecord;
import android.media.projection.MediaProjectionManager;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.zalletia.dconnect.R;
import com.zalletia.eshare.activity.*;
import com.zalletia.eshare.bean.EventCollections.FinishActivityEvent;

import java.io.InputStream;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import app.mirror.*;
import config.ProductFlags;
import config.StoragePaths;
import host.*;
import media.LoopThread;
import receiver.Receiver;
import remote.AirMouseSensor;

/** One test a job, each started the way its users start it, against the receiver stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioPolicyStandIn.class)
public class JobsTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private Receiver receiver;
    /**
     * Collects every AudioRecord the recorder source is asked for, in creation order, so tests can
     * check a recorder's state after an encoder has stopped it.
     */
    private final List<AudioRecord> recorders = new ArrayList<>();

    /** The host's parts: an AAC encoder that keeps every 8th byte, a recorder playing 0x1234. */
    @Before
    public void host() {
        // The encoder copies one byte and then skips seven, so each output byte is the first of an
        // 8-byte group; for example, 1760 input bytes would become 220. Groups start at even
        // offsets, so each kept byte is the low byte 0x34 of a sample, which the datagram checks
        // rely on.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
            for (; in.remaining() >= 8; in.position(in.position() + 7)) {
                out.put(in.get());
            }
        }));
        ShadowAudioRecord.setSourceProvider(recorder -> {
            recorders.add(recorder);
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    // Fills the buffer two bytes at a time with the 16-bit sample 0x1234 in
                    // little-endian order, then reports the whole requested size as read.
                    for (int i = offset; i < offset + size; i += 2) {
                        data[i] = 0x34;
                        data[i + 1] = 0x12;
                    }
                    return size;
                }
            };
        });
    }

    @After
    public void standardProduct() throws Exception {
        // The product flags are static, so they are put back after each test and the next test
        // starts as the standard product.
        ProductFlags.oemBrand = false;
        ProductFlags.legacyDevice = false;
        // receiver is only set when a test connected with the receiver present.
        if (receiver != null) {
            receiver.close();
        }
    }

    /** Starts the receiver stand-in when withReceiver, then types its address into MainActivity and presses Connect. */
    private MainActivity connect(boolean withReceiver) throws Exception {
        if (withReceiver) {
            receiver = new Receiver("Living Room TV", "4711", "HomeNet", "secret123");
            receiver.start();
        }
        // Cleared first because the flag is static and an earlier connect may have left it true,
        // while the tests read it after connecting.
        MainActivity.deviceConnected = false;
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((TextView) main.findViewById(R.id.et_address)).setText("127.0.0.1");
        main.findViewById(R.id.btn_connect).performClick();
        // Waits until the status leaves its Connecting text, whatever result it then shows.
        settle(() -> !text(main, R.id.tv_status).startsWith("Connecting"));
        return main;
    }

    /** Runs the main looper until done holds, for 5 s at most. */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        // 250 rounds of a 20 ms sleep make up the 5 s limit; on timeout the loop just returns and
        // leaves the caller's assertions to fail.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The lines the receiver printed before it printed line. */
    private List<String> expect(String line) throws InterruptedException {
        List<String> before = new ArrayList<>();
        // Each poll waits up to 5 s. A null from a timeout, or 100 unrelated lines, fails the
        // assertion, so a missing line never hangs the test. The wanted line itself is not added
        // to the returned list.
        for (String heard; !line.equals(heard = receiver.heard.poll(5, TimeUnit.SECONDS)); before.add(heard)) {
            assertTrue("receiver never got " + line + " after " + before, heard != null && before.size() < 100);
        }
        return before;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherOpensMainWhichConnectsToTheReceiver() throws Exception {
        // Checks the manifest's launcher entry before the test uses MainActivity directly.
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        MainActivity main = connect(true);
        assertEquals("Connected to Living Room TV", text(main, R.id.tv_status));
        assertTrue(MainActivity.deviceConnected);
        assertEquals("Living Room TV", util.PreferenceUtils.getString(app, "deviceName", ""));
        assertEquals("4711", device.DeviceConfig.getInstance(app).getDeviceId());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_mirror).getVisibility());
    }

    @Test
    public void nothingAnsweringLeavesItDisconnected() throws Exception {
        MainActivity main = connect(false);
        assertEquals("No receiver answers at 127.0.0.1", text(main, R.id.tv_status));
        assertFalse(MainActivity.deviceConnected);
        assertEquals(View.GONE, main.findViewById(R.id.btn_mirror).getVisibility());
    }

    // Remote control, air mouse and keyboard

    private final Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);

    private ActivityController<AirMouseActivity> openAirMouse(RemoteControlActivity remote) {
        // The gyroscope is added before the click, so a gyroscope is present when the air mouse
        // screen starts.
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(gyroscope);
        remote.findViewById(R.id.btn_air_mouse).performClick();
        // The click only records the started intent; building that intent into a controller is
        // what creates and resumes the air mouse screen.
        return Robolectric.buildActivity(AirMouseActivity.class, shadowOf(remote).getNextStartedActivity()).setup();
    }

    private void turn(float x, float z) {
        // Sends one gyroscope event with x and z as its first and third values and 0 as its
        // second.
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(gyroscope).setValues(new float[]{x, 0, z}).build());
    }

    @Test
    public void remoteAndAirMouseSendVolumeMovesAndKeys() throws Exception {
        connect(true);
        RemoteControlActivity remote = Robolectric.setupActivity(RemoteControlActivity.class);
        ((SeekBar) remote.findViewById(R.id.vol_progress)).setProgress(40);
        expect("volume 40");
        AirMouseActivity airMouse = openAirMouse(remote).get();
        SeekBar airVolume = airMouse.findViewById(R.id.vol_progresss);
        // The air mouse's bar starts at the 40 set on the remote screen, and the 70 set here moves
        // the remote's bar too.
        assertEquals(40, airVolume.getProgress());
        airVolume.setProgress(70);
        // setProgress alone sends nothing here; the volume goes out when tracking stops, so the
        // test calls that listener method itself.
        airMouse.onStopTrackingTouch(airVolume);
        expect("volume 70");
        assertEquals(70, ((SeekBar) remote.findViewById(R.id.vol_progress)).getProgress());

        assertEquals("Sensitivity: 0.85", text(airMouse, R.id.tiptext));
        // The sensor listener is only registered 500 ms after the screen resumes (the next test
        // pins this), so earlier turns would not be heard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        turn(0, -0.5f);
        // The expected moves scale with sensitivity: a z of -0.5 gives 17 at 0.85 and 10 at 0.50,
        // twenty times the sensitivity each time, while an x of 0.25 at 0.50 gives -5.
        expect("move 17 0");
        ((SeekBar) airMouse.findViewById(R.id.seekfactor)).setProgress(50);
        assertEquals("Sensitivity: 0.50", text(airMouse, R.id.tiptext));
        turn(0.25f, -0.5f);
        expect("move 10 -5");
        // After calibrating on a turn, the same turn again must send no move line before the home
        // key.
        airMouse.findViewById(R.id.calibrate).performClick();
        turn(0.25f, -0.5f);
        airMouse.findViewById(R.id.airmouse_home).performClick();
        assertTrue(expect("key 3").stream().noneMatch(line -> line.startsWith("move")));
        airMouse.findViewById(R.id.airmouse_back).performClick();
        expect("key 4");
        airMouse.findViewById(R.id.airmouse_keyboard).performClick();
        // The keyboard screen's intent is read from the remote screen's shadow and then built into
        // its own activity.
        Intent next = shadowOf(remote).getNextStartedActivity();
        ((EditText) Robolectric.buildActivity(KeyboardActivity.class, next).setup().get().findViewById(R.id.et_keyboard)).append("hi");
        // Appending two characters sends one key line per character, in order.
        expect("key 36");
        expect("key 37");
    }

    @Test
    public void withoutRemoteTheKeysDoNothingAndTheSensorFollowsTheScreen() throws Exception {
        connect(true);
        ActivityController<RemoteControlActivity> remoteScreen = Robolectric.buildActivity(RemoteControlActivity.class).setup();
        ActivityController<AirMouseActivity> controller = openAirMouse(remoteScreen.get());
        // The remote screen is destroyed before the air mouse keys are pressed, so home, keyboard
        // and volume must all send nothing.
        remoteScreen.destroy();
        AirMouseActivity airMouse = controller.get();
        airMouse.findViewById(R.id.airmouse_home).performClick();
        airMouse.findViewById(R.id.airmouse_keyboard).performClick();
        airMouse.onStopTrackingTouch(airMouse.findViewById(R.id.vol_progresss));
        View pad = airMouse.findViewById(R.id.full_touchPad_mouse);
        // A down and an up at the same point 50 ms apart make a tap, which the receiver hears as
        // click; expect then checks that no key line came before it.
        long down = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(expect("click").stream().noneMatch(line -> line.startsWith("key")));
        // The keyboard button also started no screen.
        assertNull(shadowOf(airMouse).getNextStartedActivity());

        AirMouseSensor sensor = remote.DeviceConfig.getInstance(app).getAirMouseSensor();
        ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(sensors.hasListener(sensor));
        // After pause, resume and pause in quick succession, 500 ms later there is no listener:
        // the last pause overrides the resume before it.
        controller.pause().resume().pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(sensors.hasListener(sensor));
        controller.resume();
        // 499 ms after resuming there is still no listener and 1 ms later there is, which pins the
        // delay at exactly 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertFalse(sensors.hasListener(sensor));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(sensors.hasListener(sensor));

        // The back icon finishes the screen with result code 10.
        airMouse.findViewById(R.id.iv_air_back).performClick();
        assertEquals(10, shadowOf(airMouse).getResultCode());
        assertTrue(airMouse.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void customSeekBarDrawsItsStyledTrackProgressAndThumb() {
        // The bar is taken from the air mouse layout so it carries its styled attributes, and
        // native graphics mode gives real pixels to read.
        CustomSeekBar bar = LayoutInflater.from(app).inflate(R.layout.activity_air_mouse, null).findViewById(R.id.seekfactor);
        bar.setProgress(50);
        bar.layout(0, 0, 200, 40);
        Bitmap bitmap = Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(bitmap));
        // At 200 by 40 with progress 50, the pixel at x 20 must have the progress colour, the one
        // at x 180 the track colour, and the one at x 100 and y 12 the progress colour.
        assertEquals(0xFF6B2EFB, bitmap.getPixel(20, 20));
        assertEquals(0xFFD0D0D0, bitmap.getPixel(180, 20));
        assertEquals(0xFF6B2EFB, bitmap.getPixel(100, 12));
        // The far-right edge pixel lies outside the rounded track end; with a corner radius of 0
        // the square end covers it with the track colour.
        assertNotEquals(0xFFD0D0D0, bitmap.getPixel(199, 17));
        bar.setTrackCornerRadius(0);
        bar.draw(new Canvas(bitmap));
        assertEquals(0xFFD0D0D0, bitmap.getPixel(199, 17));
    }

    // Write an NFC tag

    private static NfcTagStandIn touch(ActivityController<WriteNFCTextActivity> screen, int size, boolean failing) {
        NfcTagStandIn tag = new NfcTagStandIn(size, failing);
        screen.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag.tag));
        return tag;
    }

    private static ActivityController<WriteNFCTextActivity> openNfc() throws Exception {
        ActivityController<WriteNFCTextActivity> screen = Robolectric.buildActivity(WriteNFCTextActivity.class).setup();
        // Polls the screen's private nfcPayload field for up to 5 s until it is set, without
        // running the main looper.
        for (int i = 0; i < 250 && ReflectionHelpers.getField(screen.get(), "nfcPayload") == null; i++) {
            Thread.sleep(20);
        }
        return screen;
    }

    @Test
    public void connectedTagsGetTheReceiversAddress() throws Exception {
        connect(true);
        ActivityController<WriteNFCTextActivity> screen = openNfc();
        WriteNFCTextActivity nfc = screen.get();
        assertTrue(text(nfc, R.id.tv_nfc_write_tip).contains("Living Room TV"));
        // A 100-byte tag gets only a short link with the device id. A 1024-byte tag gets the
        // network name, address and password, plus two records holding package names.
        assertEquals("https://tapconnect.example/#/i=4711", touch(screen, 100, false).written.getRecords()[0].toUri().toString());
        NdefRecord[] records = touch(screen, 1024, false).written.getRecords();
        assertEquals("https://tapconnect.example/#/ssid=HomeNet&i=127.0.0.1&password=secret123", records[0].toUri().toString());
        assertEquals("com.eshare.clientv2", new String(records[1].getPayload()));
        assertEquals("com.zalletia.dconnect", new String(records[2].getPayload()));
        assertEquals("Successful !", text(nfc, R.id.tv_nfc_wirte_title));
        // Tapping the success text brings back the default image and hides the write background.
        nfc.findViewById(R.id.tv_nfc_write_success).performClick();
        assertEquals(View.VISIBLE, nfc.findViewById(R.id.iv_nfc_write_default).getVisibility());
        assertEquals(View.GONE, nfc.findViewById(R.id.rl_nfc_write_bg).getVisibility());

        // A tag whose writes fail shows the failure title and bottom bar; rewrite then returns to
        // the progress view.
        touch(screen, 1024, true);
        assertEquals("Unsuccessful !", text(nfc, R.id.tv_nfc_wirte_title));
        assertEquals(View.VISIBLE, nfc.findViewById(R.id.rl_bottom_write_faild).getVisibility());
        nfc.findViewById(R.id.tv_nfc_rewrite).performClick();
        assertEquals(View.VISIBLE, nfc.findViewById(R.id.ll_nfc_wirte_process).getVisibility());
    }

    @Test
    public void withoutAReceiverNoTagIsWritten() throws Exception {
        connect(false);
        ActivityController<WriteNFCTextActivity> screen = openNfc();
        assertEquals(app.getString(R.string.tv_nfc_write_tip_default), text(screen.get(), R.id.tv_nfc_write_tip));
        // Without a connected receiver the tag stays unwritten and a toast with the rewrite string
        // appears.
        assertNull(touch(screen, 1024, false).written);
        assertEquals(app.getString(R.string.tv_connect_device_rewrite), ShadowToast.getTextOfLatestToast());
    }

    // About

    @Test
    public void aboutShowsTheVersionAndClosesOnBackOrFinishDefault() {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        assertEquals("1.0.0", text(about, R.id.tv_version));
        assertEquals(View.VISIBLE, about.findViewById(R.id.btn_about_app_update).getVisibility());
        // Only the FINISH_DEFAULT code finishes the screen; any other code leaves it open.
        EventBus.getDefault().post(new FinishActivityEvent(FinishActivityEvent.FINISH_DEFAULT + 1));
        assertFalse(about.isFinishing());
        EventBus.getDefault().post(new FinishActivityEvent(FinishActivityEvent.FINISH_DEFAULT));
        assertTrue(about.isFinishing());
        // A fresh screen checks that the left icon closes it as well.
        about = Robolectric.setupActivity(AboutActivity.class);
        about.findViewById(R.id.ivLeft).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void oemBrandRenamesAndHides() {
        // Set before the screen is built; the @After method puts it back.
        ProductFlags.oemBrand = true;
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        assertEquals("Contoso Remote Control", text(about, R.id.tv_about_app_name));
        assertEquals(0xFF333333, ((TextView) about.findViewById(R.id.tv_about_app_name)).getCurrentTextColor());
        assertEquals(0xFF9A9A9A, ((TextView) about.findViewById(R.id.tv_about_copyright)).getCurrentTextColor());
        assertEquals(View.GONE, about.findViewById(R.id.btn_about_app_update).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.tv_copy_name).getVisibility());
    }

    @Test
    public void legacyDeviceCopiesThePdfAndOpensIt() throws Exception {
        ProductFlags.legacyDevice = true;
        // The app's storage root is fixed for the process; Robolectric moves its own each test.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(StoragePaths.ROOT));
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        // Building the screen is enough to copy the asset to PDF_PATH, and the copy must match the
        // asset byte for byte.
        try (InputStream pdf = app.getAssets().open("imago.pdf")) {
            assertArrayEquals(pdf.readAllBytes(), Files.readAllBytes(Paths.get(AboutActivity.PDF_PATH)));
        }
        about.findViewById(R.id.tv_copy_name).performClick();
        // Clicking the copy name asks to view the copied file through a content URI from the app's
        // file provider.
        Intent view = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content://com.zalletia.dconnect.fileprovider/eshare/imago.pdf", view.getData().toString());
    }

    // Mirroring

    private static long loopThreads() {
        // Counts live LoopThread instances across the whole process, which shows whether encoders
        // left threads running.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof LoopThread && t.isAlive()).count();
    }

    @Test
    public void mirrorButtonStartsAndStopsVideoAndAudio() throws Exception {
        MainActivity main = connect(true);
        main.findViewById(R.id.btn_mirror).performClick();
        // The first click starts the capture prompt, and the test answers it with RESULT_OK and a
        // grant intent.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, ScreenCaptureGrant.resultIntent());
        VideoEncoder video = ReflectionHelpers.getField(main, "videoEncoder");
        assertEquals(Api34VideoEncoder.class, video.getClass());
        // The error code is 0 here, while the failing start in the next test leaves it non-zero.
        assertEquals(0, video.getErrorCode());
        Point size = new Point();
        ((VirtualDisplay) ReflectionHelpers.getField(video, "display")).getDisplay().getRealSize(size);
        // The virtual display takes the full screen size in pixels.
        assertEquals(new Point(app.getResources().getDisplayMetrics().widthPixels, app.getResources().getDisplayMetrics().heightPixels), size);
        expect("audio seq 0 timestamp 0 payload 220 bytes");
        // Three loop threads run while mirroring.
        assertEquals(3, loopThreads());

        // Clicking again stops mirroring: the encoder and its display are dropped, no loop thread
        // is left, and the first recorder is released.
        main.findViewById(R.id.btn_mirror).performClick();
        assertNull(ReflectionHelpers.getField(main, "videoEncoder"));
        assertNull(ReflectionHelpers.getField(video, "display"));
        assertEquals(0, loopThreads());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recorders.get(0).getState());
    }

    @Test
    public void createPicksTheEncoderBySdkAndReportsAnUnreachableDst() {
        // SDK_INT is set back right after create, so only the choice of encoder sees 33 and later
        // code runs at 35.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 33);
        // Port 1 on the loopback address serves as a destination that nothing is expected to
        // answer.
        VideoEncoder encoder = VideoEncoder.create(app, "127.0.0.1:1");
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        assertEquals(QualcommVideoEncoder.class, encoder.getClass());
        int[] reported = {0};
        encoder.setCallback(code -> reported[0] = code);
        encoder.configure(640, 360, 1000000);
        encoder.start();
        // start reports the failure twice, through getErrorCode and through the callback, with the
        // same code.
        assertNotEquals(0, encoder.getErrorCode());
        assertEquals(encoder.getErrorCode(), reported[0]);
        encoder.stop();
    }

    @Test
    public void audioGoesOutOneDatagramAFrame() throws Exception {
        // The encoder gets its projection from the app's single holder, so one is stored there
        // before the encoder is built.
        ProjectionHolder.getInstance().setProjection(app.getSystemService(MediaProjectionManager.class)
                .getMediaProjection(Activity.RESULT_OK, ScreenCaptureGrant.resultIntent()));
        try (DatagramSocket socket = new DatagramSocket()) {
            // The 5 s timeout makes receive fail rather than hang when no datagram comes.
            socket.setSoTimeout(5000);
            MirrorAudioEncoder encoder = new MirrorAudioEncoder(app, "127.0.0.1", socket.getLocalPort());
            encoder.start();
            // A second start adds no thread, so two loop threads are still counted.
            encoder.start();
            assertEquals(2, loopThreads());
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            for (int seq = 0; seq < 3; seq++) {
                socket.receive(packet);
                // Each datagram is a 12-byte header, whose first two bytes are fixed and whose
                // next two carry the sequence from 0, followed by 220 payload bytes. Every payload
                // byte is 0x34 because the fake encoder keeps only low sample bytes.
                ByteBuffer datagram = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
                assertEquals(0x80, datagram.get() & 0xFF);
                assertEquals(0x60, datagram.get());
                assertEquals(seq, datagram.getShort());
                assertEquals(12 + 220, packet.getLength());
                for (int i = 12; i < packet.getLength(); i++) {
                    assertEquals(0x34, packet.getData()[i]);
                }
            }
            encoder.stop();
            // After stop, no loop thread is alive and the first recorder is stopped but not
            // released.
            assertEquals(0, loopThreads());
            assertEquals(AudioRecord.RECORDSTATE_STOPPED, recorders.get(0).getRecordingState());
            // The encoder must start again after a stop; the loop reads until a datagram whose
            // fourth byte, the low byte of the sequence, is 0.
            encoder.start();
            do {
                socket.receive(packet);
            } while (packet.getData()[3] != 0);
            encoder.stop();
        }
    }
}
