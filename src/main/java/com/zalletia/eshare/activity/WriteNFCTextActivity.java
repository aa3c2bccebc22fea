/*
 * Screen that writes the current device's network details onto an NFC tag as a URI record plus two
 * package records. On creation it builds a tip naming the connected device, then a single
 * background thread reads the session's network info and formats it into a URI payload. Between
 * onResume and onPause, foreground dispatch sends every scanned tag to onNewIntent. That method
 * picks a full or shortened URI from the tag's capacity, writes it, and switches the views between
 * progress, success and failure states, which the buttons reset to the ready state.
 */
package com.zalletia.eshare.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalletia.dconnect.R;

import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import device.ConnectionSession;
import device.DeviceConfig;

public class WriteNFCTextActivity extends Activity implements View.OnClickListener {
    private ImageView backButton;
    private TextView titleText;
    private TextView tipText;
    private TextView rewriteButton;
    private TextView cancelButton;
    private PendingIntent pendingIntent;

    private RelativeLayout failedLayout;
    private TextView successText;
    private LinearLayout processLayout;
    private ImageView stateIcon;
    private ImageView defaultIcon;
    private TextView writeTitle;
    private RelativeLayout backgroundLayout;
    private TextView approachText;
    private TextView secondTipText;
    protected NfcAdapter nfcAdapter;
    private ConnectionSession session;
    private String deviceId;
    private String deviceName;
    private String tipMessage;
    private String formattedName;
    /**
     * Wraps the device name in purple bold HTML; the tip text is shown through Html.fromHtml so
     * the markup renders.
     */
    private String highlightFormat = "<font color='#6B2EFB'><b>%s</b></font>";
    /**
     * Both set on the executor thread in loadWriteData and read in onNewIntent; while nfcPayload
     * is still null, a scan is refused.
     */
    private String nfcPayload;
    private int payloadLength;
    private ExecutorService executor;

    /**
     * Uses Ndef when the tag already supports it, otherwise formats an NdefFormatable tag with the
     * message. It returns false for a tag offering neither, or when connect or write throws. The
     * finally block closes whichever technology was chosen, on success or failure.
     */
    public static boolean writeMessageToTag(NdefMessage nfcMessage, Tag tag) {
        Ndef nDefTag = Ndef.get(tag);
        NdefFormatable ndefFormattable = NdefFormatable.get(tag);
        try {
            if (nDefTag != null) {
                nDefTag.connect();
                nDefTag.writeNdefMessage(nfcMessage);
                return true;
            } else if (ndefFormattable != null) {
                ndefFormattable.connect();
                ndefFormattable.format(nfcMessage);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (nDefTag != null) {
                    nDefTag.close();
                } else if (ndefFormattable != null) {
                    ndefFormattable.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_nfc_text);
        bindViews();
        loadWriteData();
    }

    /**
     * Builds a well-known URI record with an empty id; the payload is the prefix code byte
     * followed by the UTF-8 bytes of the uri, which must not repeat the scheme.
     */
    private NdefRecord createUriRecord(String uri) {
        byte[] uriBytes = uri.getBytes(Charset.forName("UTF-8"));
        byte[] payload = new byte[1 + uriBytes.length]; // 第一个字节是0x04（https）
        payload[0] = (byte) 0x04; // 根据NDEF URI规范，0x04表示 "https://"
        System.arraycopy(uriBytes, 0, payload, 1, uriBytes.length);
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, new byte[0], payload);
    }

    /**
     * The tip is set synchronously, while the payload arrives later from the executor, so a tag
     * scanned before that task finishes gets a prompt instead of a write.
     */
    private void loadWriteData() {
        titleText.setText(getString(R.string.tv_write_nfc_tag));
        executor = Executors.newSingleThreadExecutor();
        session = DeviceConfig.getInstance(this).getSession();
        deviceId = DeviceConfig.getInstance(this).getDeviceId();
        deviceName = util.PreferenceUtils.getString(this, "deviceName", "");
        // The live device name wins, then the name saved in preferences, then the default tip
        // without a name; the default is also used unless both the session and the static
        // MainActivity flag report a connection.
        if (session.isConnected() && MainActivity.deviceConnected) {
            if (!TextUtils.isEmpty(session.getConnectedDevice().getName())) {
                deviceName = session.getConnectedDevice().getName();
                formattedName = String.format(highlightFormat, deviceName);
                tipMessage = getString(R.string.tv_nfc_write_tip, formattedName);
            } else if (!TextUtils.isEmpty(deviceName)) {
                formattedName = String.format(highlightFormat, deviceName);
                tipMessage = getString(R.string.tv_nfc_write_tip, formattedName);
            } else {
                tipMessage = getString(R.string.tv_nfc_write_tip_default);
            }
        } else {
            tipMessage = getString(R.string.tv_nfc_write_tip_default);
        }
        tipText.setText(Html.fromHtml(tipMessage));

        executor.execute(new Runnable() {
            @Override
            public void run() {
                String networkInfo = session.getNetworkInfo();
                Log.d("SHY", "networkInfo " + networkInfo);
                // A non-empty reply without "ssid" is fetched once more; an empty reply is not
                // retried.
                if (!TextUtils.isEmpty(networkInfo)) {
                    if (!networkInfo.contains("ssid")) {
                        networkInfo = session.getNetworkInfo();
                    }
                }
                Log.d("SHY", "networkInfo:" + networkInfo);
                if (TextUtils.isEmpty(networkInfo)) {
                    // With no network info, the payload carries only the device id, with spaces in
                    // the other slots.
                    nfcPayload = String.format("tapconnect.example/#/ssid=%s&i=%s&password=%s", " ", deviceId, " ", " ");
                } else {
                    JSONObject jsonObject;
                    String ip = null;
                    String ssid = null;
                    String password = null;
                    boolean isAp = false;
                    try {

                        jsonObject = new JSONObject(networkInfo);
                        password = jsonObject.optString("password", " ");
                        String ipString = "ipAddress";
                        // Newer replies may list addresses under "iplist" instead of "ipAddress";
                        // optString returns the whole value as text either way, and a single space
                        // when the key is absent.
                        if (networkInfo.contains("iplist")) {
                            ipString = "iplist";
                        }
                        ip = jsonObject.optString(ipString, " ");
                        ssid = jsonObject.optString("ssid", " ");
                        payloadLength = ip.length() + ssid.length();
                        if (networkInfo.contains("isAp")) {
                            isAp = jsonObject.getBoolean("isAp");
                        }
                    } catch (Exception exception) {
                        // If parsing throws before the fields are read, ip, ssid and password stay
                        // null and String.format writes them as the text "null".
                        exception.printStackTrace();
                    }
                    // The isAp parameter is added only when the raw text mentions it, so older
                    // replies keep the shorter form.
                    if (networkInfo.contains("isAp")) {
                        nfcPayload = String.format("tapconnect.example/#/ssid=%s&i=%s&password=%s&isAp=%s", ssid, ip, password, isAp);
                    } else {
                        nfcPayload = String.format("tapconnect.example/#/ssid=%s&i=%s&password=%s", ssid, ip, password);
                    }
                }
            }
        });

    }

    /**
     * Binds every view used by the write states and registers this activity as the click listener
     * for the back, rewrite, cancel and success views.
     */
    private void bindViews() {
        backButton = findViewById(R.id.ivLeft);
        backButton.setOnClickListener(this);
        titleText = findViewById(R.id.tvTitle);
        tipText = findViewById(R.id.tv_nfc_write_tip);
        rewriteButton = findViewById(R.id.tv_nfc_rewrite);
        rewriteButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.tv_nfc_cancel);
        cancelButton.setOnClickListener(this);
        successText = findViewById(R.id.tv_nfc_write_success);
        successText.setOnClickListener(this);
        defaultIcon = findViewById(R.id.iv_nfc_write_default);
        writeTitle = findViewById(R.id.tv_nfc_wirte_title);
        failedLayout = findViewById(R.id.rl_bottom_write_faild);
        stateIcon = findViewById(R.id.iv_nfc_show_state);
        processLayout = findViewById(R.id.ll_nfc_wirte_process);
        backgroundLayout = findViewById(R.id.rl_nfc_write_bg);
        approachText = findViewById(R.id.tv_nfc_write_state_approach);
        secondTipText = findViewById(R.id.tv_nfc_write_tip2);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.ivLeft:
                finish();
                break;
            case R.id.tv_nfc_write_success:
            // Success, cancel and rewrite all return the screen to its waiting layout so another
            // tag can be tapped.
            case R.id.tv_nfc_cancel:
            case R.id.tv_nfc_rewrite:
                defaultIcon.setVisibility(View.VISIBLE);
                backgroundLayout.setVisibility(View.GONE);
                failedLayout.setVisibility(View.INVISIBLE);
                processLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the executor from taking new work; a task still running is allowed to finish.
        executor.shutdown();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Null on devices without NFC, in which case dispatch was never enabled.
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    @SuppressLint("WrongConstant")
    protected void onStart() {
        super.onStart();
        // Recreated on each start so onResume always has a PendingIntent that reopens this same
        // activity.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        int versionFlag = 0;
        // From Android 12 a mutability flag is mandatory, and the intent must be mutable so the
        // system can add the tag extras to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            versionFlag = PendingIntent.FLAG_MUTABLE;
        }
        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()), versionFlag);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onNewIntent(Intent intent) {
        NdefMessage nfcMessage = null;
        Log.d("SHY", "nfcData:" + nfcPayload + "===" + MainActivity.deviceConnected);
        // Also blocks writing after the static connection flag drops, even if a payload was
        // already built.
        if (nfcPayload == null || !MainActivity.deviceConnected) {
            Toast.makeText(this, getString(R.string.tv_connect_device_rewrite), Toast.LENGTH_SHORT).show();
            return;
        }
        failedLayout.setVisibility(View.GONE);
        successText.setVisibility(View.GONE);
        defaultIcon.setVisibility(View.GONE);
        processLayout.setVisibility(View.INVISIBLE);
        backgroundLayout.setVisibility(View.VISIBLE);
        writeTitle.setText("NFC data is being written...");
        stateIcon.setBackgroundResource(R.drawable.ic_dconnect_nfc_process);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // Both are external-type records with the "android.com" domain and "pkg" type, carrying
        // the package name as their payload.
        NdefRecord flutterDeepRecord = NdefRecord.createExternal("android.com", "pkg", "com.zalletia.dconnect".getBytes());
        NdefRecord nativeDeepRecord = NdefRecord.createExternal("android.com", "pkg", "com.eshare.clientv2".getBytes());
        Ndef nfcNdef = Ndef.get(tag);
        if (nfcNdef != null) {
            int size = nfcNdef.getMaxSize();
            Log.d("SHY", "size:" + size);
            // Capacity threshold grows with the address and network name. With payloadLength 17
            // the limit is 150 + 17 - 2 = 165, so a tag whose max size is 137 bytes gets the
            // id-only URI. When no info was parsed, payloadLength stays 0 and the limit is 148.
            if (size > (150 + payloadLength - 2)) {
                nfcMessage = new NdefMessage(createUriRecord(nfcPayload), nativeDeepRecord, flutterDeepRecord);
            } else {
                String shortPayload = String.format("tapconnect.example/#/i=%s", deviceId);
                // The short form carries only the device id, and the two package records come in
                // the reverse order of the full form.
                nfcMessage = new NdefMessage(createUriRecord(shortPayload), flutterDeepRecord, nativeDeepRecord);
            }
        } else {
            nfcMessage = new NdefMessage(createUriRecord(nfcPayload), nativeDeepRecord, flutterDeepRecord);
        }
        // The write runs on the UI thread inside the intent callback, so the screen shows the
        // progress state only after this call returns.
        if (writeMessageToTag(nfcMessage, tag)) {
            approachText.setVisibility(View.VISIBLE);
            secondTipText.setVisibility(View.VISIBLE);
            writeTitle.setText("Successful !");
            successText.setVisibility(View.VISIBLE);
            stateIcon.setBackgroundResource(R.drawable.ic_dconnect_nfc_success);
        } else {
            writeTitle.setText("Unsuccessful !");
            approachText.setVisibility(View.INVISIBLE);
            secondTipText.setVisibility(View.INVISIBLE);
            failedLayout.setVisibility(View.VISIBLE);
            stateIcon.setBackgroundResource(R.drawable.ic_dconnect_nfc_failed);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            // Null filters and tech lists mean any discovered tag is delivered to this activity
            // while it is in the foreground.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }
}
