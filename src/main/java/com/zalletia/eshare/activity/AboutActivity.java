package com.zalletia.eshare.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import config.ProductFlags;
import config.StoragePaths;

import com.zalletia.dconnect.R;
import com.zalletia.eshare.bean.EventCollections;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AboutActivity extends Activity implements View.OnClickListener {


    private TextView versionText;
    private Button updateButton;
    private TextView appNameText;

    private LinearLayout privacyLayout;
    private TextView copyrightText;
    private TextView copyNameText;

    /**
     * Returns false both when the path is missing and when building or checking the File throws,
     * so any failure here makes onCreate try the asset copy.
     */
    private boolean fileExists(String filePath) {
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * The asset copy, the existence check and both viewer intents all use this one path, so they
     * all read and write the same file.
     */
    public static final String PDF_PATH = StoragePaths.ROOT + "/EShare/imago.pdf";

    /**
     * Builds a file URI view intent for the PDF. The click handler uses it only below API 24,
     * because from that level the platform throws when a file URI is handed to another app.
     * NEW_TASK lets the intent be started from a non-Activity context.
     */
    public static Intent createPdfIntent(String pdf_path) {
        File file = new File(pdf_path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), "application/pdf");
        return intent;
    }

    /**
     * 获取应用的版本号
     */
    private String getVersionName(Context context) {
        // 获取packagemanager的实例
        PackageManager packageManager = context.getPackageManager();

        // getPackageName()是当前应用的包名
        PackageInfo packInfo = null;
        // Stays empty if the package lookup fails, so the version label then shows nothing.
        String version = "";
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            version = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }


    /**
     * Must run before updateVisibility, which dereferences every field assigned here.
     */
    public void initViews() {
        findViewById(R.id.ivLeft).setOnClickListener(this);
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.setting_about);

        versionText = findViewById(R.id.tv_version);
        updateButton = findViewById(R.id.btn_about_app_update);
        updateButton.setOnClickListener(this);

        appNameText = findViewById(R.id.tv_about_app_name);
        // The brand override replaces the layout's app name and recolours both the name and the
        // version label.
        if (ProductFlags.isOemBrand()) {
            appNameText.setText("Contoso Remote Control");
            appNameText.setTextColor(getResources().getColor(R.color.color_333));
            versionText.setTextColor(getResources().getColor(R.color.color_333));
        }
        privacyLayout = findViewById(R.id.ll_privacy);
        copyNameText = findViewById(R.id.tv_copy_name);
        copyrightText = findViewById(R.id.tv_about_copyright);
        if (ProductFlags.isOemBrand()) {
            copyrightText.setText("Copyright\u00a9 Contoso Corporation, 2021-2025. All rights reserved.");
            copyrightText.setTextColor(getResources().getColor(R.color.color_9a9a));
        }
    }

    /**
     * The rules run one after another, and nothing sets a view visible again, so a view stays gone
     * if any matching rule fires. For example, the update button is hidden when privacy or update
     * is hidden and again for OEM or overseas builds. The privacy area depends only on the first
     * rule.
     */
    public void  updateVisibility() {
        versionText.setText(getVersionName(this));
        if (ProductFlags.isPrivacyHidden() || ProductFlags.isUpdateHidden()) {
            privacyLayout.setVisibility(View.GONE);
            updateButton.setVisibility(View.GONE);
        }
        if (ProductFlags.isOverseas() || ProductFlags.isOemBrand() || ProductFlags.isCopyNameHidden()) {
            copyNameText.setVisibility(View.GONE);
        }
        if (ProductFlags.isLinkColored()) {
            copyNameText.setLinkTextColor(Color.parseColor("#335AFB"));
        }
        if (ProductFlags.isOemBrand() || ProductFlags.isOverseas()) {
            updateButton.setVisibility(View.GONE);
        }
        if (ProductFlags.isLegacyDevice()) {
            copyNameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    File pdfFile = new File(PDF_PATH);

                    // Below API 24 a plain file URI is passed. From API 24 a FileProvider content
                    // URI is built instead, and its authority string must match the provider
                    // declared for the app or getUriForFile throws.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {

                        Intent intent = AboutActivity.createPdfIntent(pdfFile.getPath());
                        startActivity(intent);

                    } else {

                        //创建URI
                        Uri uri = FileProvider.getUriForFile(AboutActivity.this, "com.zalletia.dconnect.fileprovider", pdfFile);

                        Intent intent = new Intent(Intent.ACTION_VIEW);

                        //设置intent的data和Type属性。
                        intent.setDataAndType(uri, "application/pdf");
                        //添加读写权限
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        // With NEW_TASK the viewer runs in its own task, and with NO_HISTORY it is
                        // not kept on the back stack once the user leaves it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        //启动intent
                        startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Streams the bundled asset into PDF_PATH in 2 KB chunks after creating the parent directory.
     * Any exception is only printed and the bytes already written stay. Because onCreate checks
     * only whether the file exists, a later launch will not copy it again.
     */
    public void copyPdfFromAssets() {
        new File(PDF_PATH).getParentFile().mkdirs();
        try (InputStream is = getResources().getAssets().open("imago.pdf");
             BufferedInputStream bis = new BufferedInputStream(is);
             BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(PDF_PATH))) {
            byte[] buf = new byte[2048];
            int len = 0;
            while ((len = bis.read(buf, 0, buf.length)) != -1) {
                String str = new String(buf, 0, len, "GBK");
                System.out.println(str);
                bos.write(buf, 0, len);
            }
            bos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only FINISH_DEFAULT closes this screen, and other types are ignored. With no thread mode
     * set, EventBus calls this on the posting thread.
     */
    @Subscribe
    public void finishSelf(EventCollections.FinishActivityEvent finishActivityEvent) {
        if (finishActivityEvent.getType() == EventCollections.FinishActivityEvent.FINISH_DEFAULT) {
            finish();
        }
    }


    @Override
    public void onClick(View v) {

        int viewId = v.getId();
        if (viewId == R.id.ivLeft) {
            onBackPressed();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        EventBus.getDefault().register(this);
        // The copy runs on the main thread before any view is bound, and only when the file is
        // absent, so an existing PDF is never overwritten.
        if (!fileExists(PDF_PATH) && ProductFlags.isLegacyDevice()) {
            copyPdfFromAssets();
        }
        initViews();
        updateVisibility();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register call in onCreate so the bus stops delivering to, and holding, a
        // destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


}
