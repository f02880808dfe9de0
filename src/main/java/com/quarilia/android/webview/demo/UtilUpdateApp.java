/*
 * Checks for, downloads and installs an app update, reporting each step to the user through
 * dialogs, toasts and a progress notification. Background threads do the version check and the
 * download; they never touch the UI directly for results but post message codes to
 * handlerCheckVersion, which runs on the thread that built the object and shows the matching
 * toast, dialog or notification change. The static isShowDialogOrToast flag decides whether the
 * update prompt can be declined and whether quiet outcomes such as "no new version" or a failed
 * download are shown. A CHECKVERSIONMSG carrying a URL leads to showUpdataDialog, then
 * downLoadApk, getFileFromServer and installApk, in that order.
 */
package com.quarilia.android.webview.demo;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class UtilUpdateApp {

    /**
     * Static, so every instance shares one dialog; it is created in the constructor and shown
     * again later by startCheckVersion(boolean).
     */
    private static ProgressDialog progressdialog;
    /**
     * Written by the download thread and read by the ticker thread that throttles progress
     * updates; the ticker loop ends once this turns false.
     */
    private static volatile boolean downloading = false; // 是否正在下载
    /**
     * Toggled by the ticker thread every 300 ms and cleared by the download loop each time it
     * posts a progress message, so updates go out at most about once per tick.
     */
    private static volatile boolean notifiyProgressbar = false; // 更新进度条
    /**
     * The same id is used to post and to cancel, so the progress notification is updated in place
     * rather than stacked.
     */
    private static int NOTIFICATION_ID = 148634;//通知的id
    /**
     * True lets the user decline the update and hides the "already latest" toast; false forces the
     * update dialog and shows that toast. Being static, the last value set by any instance wins.
     */
    public static boolean isShowDialogOrToast = false;//检查升级提示

    /**
     * Message codes read by handlerCheckVersion; values 100 to 107 only need to be distinct from
     * each other.
     */
    public static final int CHECKVERSIONMSG = 100;//检查最新版本
    public static final int UPDATAPB = 101;//通知更新进度条
    public static final int DOWNLOADOVER = 102;//下载完成
    public static final int WRONG = 103;//无法获取数据
    public static final int SDCARDNOTAVAILABLE = 104;//SD不可用
    public static final int NOVERSION = 105;//已经是最新版本
    public static final int NONETWORK = 106;//网络断开或不可用
    public static final int NETUNWELL = 107;//网络不给力

    private NotificationManager notificationManager;
    private Notification notification;
    /**
     * Taken from the HTTP Content-Length and used as the divisor for the progress percentage;
     * downloads with no positive length are rejected before this is used.
     */
    private int fileSize; // 下载文件的大小
    private int downLoadFileSize; // 已经下载的文件大小

    private static final String TAG = "UpdateAppUtill";
    private Context context;
    private AlertDialog alert;

    /**
     * Must run on a thread with a Looper, normally the UI thread, because handlerCheckVersion is
     * created with the no-argument Handler constructor and binds to the current thread's Looper.
     */
    public UtilUpdateApp(Context context, boolean isUpdate) {
        this.context = context;
        initNotification();
        this.isShowDialogOrToast = isUpdate;
        // The progress dialog is created here and dismissed at once, so it exists for
        // startCheckVersion(boolean) to show later without being visible now.
        progressdialog = ProgressDialog.show(context, null, "正在检查新版本，请稍等......",
                true, false);
        progressdialog.setCanceledOnTouchOutside(true);
        if (progressdialog.isShowing()) {
            progressdialog.dismiss();
        }
    }

    /**
     * Prepares one reusable notification whose custom layout holds the percentage text and
     * progress bar updated by the UPDATAPB case.
     */
    private void initNotification() {

        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new Notification(R.mipmap.ic_launcher, "下载",
                System.currentTimeMillis());
        RemoteViews view = new RemoteViews(context.getPackageName(),
                R.layout.y_content_view);
        notification.contentView = view;
        // The request code is the app_name resource id and the Intent is empty, so tapping the
        // notification launches no particular screen.
        PendingIntent contentIntent = PendingIntent.getActivity(context, R.string.app_name, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = contentIntent;
    }

    /**
     * Hands the file to the system package installer by viewing it with the APK MIME type through
     * a file Uri.
     */
    protected void installApk(File file) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * Returns null and posts SDCARDNOTAVAILABLE when external storage is not mounted; otherwise
     * streams the URL into localPath under the external storage root and returns that file,
     * throwing on I/O errors or an unknown size.
     */
    public File getFileFromServer(String path, String localPath)
            throws Exception {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            URL url = new URL(path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            // getContentLength gives -1 when the server sends no length, which the check below
            // turns into an exception.
            fileSize = conn.getContentLength();
            InputStream is = conn.getInputStream();
            if (fileSize <= 0) {
                throw new RuntimeException("无法获知文件大小 ");
            }
            if (is == null) {
                throw new RuntimeException("stream is null");
            }
            File file = new File(Environment.getExternalStorageDirectory(),
                    localPath);
            FileOutputStream fos = new FileOutputStream(file);
            BufferedInputStream bis = new BufferedInputStream(is);
            byte[] buffer = new byte[1024];
            int len;
            int total = 0;
            // Both flags are set before the ticker thread starts so its while loop runs and the
            // first chunk can post an update right away.
            downloading = true;
            notifiyProgressbar = true;

            // 每300毫秒允许刷新一次进度条
            new Thread() {
                public void run() {
                    while (downloading) {
                        try {
                            this.sleep(300);
                            notifiyProgressbar = !notifiyProgressbar;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }.start();
            try {
                // Each chunk of up to 1024 bytes adds to total; downLoadFileSize is the field the
                // handler reads to compute the percentage on the UI thread.
                while ((len = bis.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    total += len;
                    downLoadFileSize = total;
                    if (notifiyProgressbar == true) {
                        notifiyProgressbar = false;

                        Log.i("bai", "更新notification");
                        handlerCheckVersion.sendEmptyMessage(UPDATAPB);
                    }
                }
            } finally {
                // Clearing downloading in finally stops the ticker thread even when the read
                // fails, and the streams are closed on both paths.
                downloading = false;
                fos.close();
                bis.close();
                is.close();
            }
            // Posted only after the whole body has been read without an exception, so a failed
            // download never shows the completion toast.
            handlerCheckVersion.sendEmptyMessage(DOWNLOADOVER);
            try {
                return file;
            } catch (Exception e) {
                e.printStackTrace();

            }
            return file;
        } else {
            handlerCheckVersion.sendEmptyMessage(SDCARDNOTAVAILABLE);
        }
        return null;

    }

    /**
     * Runs the download off the UI thread; the local file name is the text after the last slash,
     * so a URL ending in /files/demo.apk is saved as demo.apk. Waits two seconds after the
     * download before calling installApk, and any exception posts WRONG instead.
     */
    public void downLoadApk(final String url) {
        new Thread() {
            public void run() {
                try {
                    File file = getFileFromServer(url,
                            url.substring(url.lastIndexOf("/") + 1));
                    sleep(2000);
                    if (file != null) {
                        installApk(file);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handlerCheckVersion.sendEmptyMessage(WRONG);
                }

            }
        }.start();
    }

    /**
     * Builds the update prompt whose shape depends on isShowDialogOrToast: when false there is no
     * decline button, back is consumed without closing and outside taps are ignored; when true the
     * dialog can be declined, dismissed with back or closed by tapping outside.
     */
    protected void showUpdataDialog(final String url) {    //弹出选择更新对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.stat_sys_download)
                .setTitle("版本升级")
                .setMessage("检测到新版本！\n")
                .setPositiveButton("现在更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downLoadApk(url);
                        dialog.dismiss();
                    }
                });
        if (isShowDialogOrToast == false) {
            Log.e(TAG, "必须更新");

        } else {
            builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
            );
        }
        // Returning true for the back key in both cases stops the default cancel, so the dialog
        // closes only through the explicit dismiss when declining is allowed.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        if (isShowDialogOrToast == true) { // 必须更新时返回键不关闭对话框
                            dialog.dismiss();
                        }
                        return true;
                }
                return false;
            }
        });
        alert = builder.create();
        if (isShowDialogOrToast == false) {
            Log.i("AlertDialog", "setCanceledOnTouchOutsidefalse");
            alert.setCanceledOnTouchOutside(false);// 点击空白区域不关闭对话框
        } else {
            alert.setCanceledOnTouchOutside(true);// 点击空白区域关闭对话框
        }
        alert.show();

    }

    /**
     * Runs on the Looper of the constructing thread, which lets the worker threads trigger toasts,
     * dialogs and notification changes safely through message codes.
     */
    Handler handlerCheckVersion = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {    //获取消息
                case UPDATAPB:    //更新进度条
                    // Multiplying by 100L keeps the product in long range before dividing; for
                    // example 30,000,000 bytes times 100 would overflow int, while 512,000 of
                    // 2,048,000 bytes gives 25.
                    int updataPBBai = (int) (downLoadFileSize * 100L / fileSize);//下载百分比
                    Log.i("bai", "下载新版本:" + updataPBBai);
                    notification.contentView.setTextViewText(
                            R.id.content_view_text1, updataPBBai + "%");
                    notification.contentView.setProgressBar(
                            R.id.content_view_progress, 100, updataPBBai,
                            false);
                    notificationManager.notify(NOTIFICATION_ID, notification);
                    break;
                case DOWNLOADOVER://下载完成
                    Toast.makeText(context, "文件下载完成", Toast.LENGTH_SHORT).show();
                    notificationManager.cancel(NOTIFICATION_ID);
                    break;
                // Only shown when isShowDialogOrToast is true, so a forced update that fails does
                // not toast here; the notification is cancelled only in that branch too.
                case WRONG://服务器端获取不到更新数据的提示
                    if (isShowDialogOrToast == true) {
                        Toast.makeText(context, "无法获取数据",
                                Toast.LENGTH_SHORT).show();
                        notificationManager.cancel(NOTIFICATION_ID);
                    }
                    break;
                case SDCARDNOTAVAILABLE: //如果sd卡的状态不是可用状态的情况
                    showCenterToast(context,"当前SD卡不可用,无法加载");
                    break;
                // msg.obj holds the download URL for the new version, or the string "fail" to mean
                // none; "fail" is turned into a NOVERSION message instead of a dialog.
                case CHECKVERSIONMSG://提示是否更新
                    Log.i(TAG, "get checkVersion data :" + msg.obj.toString());
                    String versionURL = msg.obj.toString();
                    if (!"fail".equals(versionURL)) {
                        Log.i(TAG, "检测到新版本");
                        showUpdataDialog(versionURL);
                    } else {
                        handlerCheckVersion.sendEmptyMessage(NOVERSION);
                        Log.i(TAG, "没有检测到新版本");
                    }
                    break;
                case NOVERSION: //已经是最新版本了
                    if (isShowDialogOrToast == true) {
                        Log.i(TAG, "已经是最新版本不提示");
                    } else {
                        showCenterToast(context,"已经是最新版本");
                    }
                    break;
                case NONETWORK: //不可用网络
                    showCenterToast(context,context.getResources().getString(R.string.network_except));
                    break;
                case NETUNWELL: //网络不给力，连接失败
                    showCenterToast(context,"亲，你的网络不给力哦！");
                    break;
            }
        }
    };

    /**
     * Starts the check at once with no network test and no confirmation, leaving
     * isShowDialogOrToast unchanged.
     */
    public void startCheckVersion() { //启动检查新版本线程
        CheckVersionThread checkVersionThread = new CheckVersionThread(); //启动检查新版本线程
        checkVersionThread.start();
    }

    /**
     * Sets the prompt mode, posts NONETWORK when offline, otherwise asks the user first and starts
     * the check thread and progress dialog only on confirmation; cancelling does nothing.
     */
    public void startCheckVersion(boolean isShowDialog) { //如果网络可用，请求新版本的信息

        isShowDialogOrToast = isShowDialog;
        Log.i("AlertDialog", "isShowDialogOrToast" + isShowDialogOrToast);
        if (! isNetworkAvailable()) {
            handlerCheckVersion.sendEmptyMessage(NONETWORK);

        } else {

            CheckVersionThread checkVersionThread = new CheckVersionThread(); //检查新版本线程

            new AlertDialog.Builder(context).setTitle("检查新版本").setMessage("是否检查新版本?").setPositiveButton("确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkVersionThread.start();
                    if (!progressdialog.isShowing()) {
                        progressdialog.show();
                    }
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).show();

        }
    }

    public void showCenterToast(Context context, String Text){
        Log.i(TAG, "信息提醒："+Text);
        Toast toast = Toast.makeText(context, Text, Toast.LENGTH_LONG); //设置提示方式与内容
        toast.setGravity(Gravity.CENTER, 0, 0); //设置提示位置
        toast.show();
    }

    /**
     * Background version check: it dismisses the progress dialog, then posts NOVERSION when the
     * result string is null or empty, or else sends that string as the object of a
     * CHECKVERSIONMSG.
     */
    private class CheckVersionThread extends Thread { //线程
        public CheckVersionThread() {

        }
        @Override
        public void run() {
            super.run();
            try {
                String returnStr = "";
                if (progressdialog.isShowing()) {
                    progressdialog.dismiss();
                }
                if (returnStr == null || "".equals(returnStr)) {
                    Log.i("bai", "在线升级，返回数据为空");
                    handlerCheckVersion.sendEmptyMessage(UtilUpdateApp.NOVERSION);
                } else {
                    Message message = new Message();
                    message.obj = returnStr;
                    message.what = CHECKVERSIONMSG;
                    handlerCheckVersion.sendMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns the response body decoded as UTF-8 only on HTTP 200, and null when offline, on
     * another status code or on any exception. A refused connection posts NETUNWELL and any other
     * failure posts WRONG; both connect and read timeouts are 5 seconds.
     */
    public String getJsonStringData(String url) { //获取最新版本的版本信息
        String result = null;

        try {
            if (! isNetworkAvailable()) {
                result = null;
            } else {
                // 发送HTTP请求，获得返回数据
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost post = new HttpPost(url);
                httpClient.getParams().setParameter(
                        CoreConnectionPNames.CONNECTION_TIMEOUT, 5 * 1000);
                httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 5000);
                HttpResponse httpResponse = httpClient.execute(post);
                Log.i("bai", "在线升级返回结果吗:"
                        + httpResponse.getStatusLine().getStatusCode());
                if (HttpStatus.SC_OK == httpResponse.getStatusLine()
                        .getStatusCode()) {

                    result = EntityUtils.toString(httpResponse.getEntity(),
                            "UTF-8");
                    Log.i("bai", "在线升级联网，获取到json数据" + result);
                } else {
                    Log.e("bai", "在线升级联网，获取数据失败");

                }

            }
        } catch (ConnectException e) {
            e.printStackTrace();
            handlerCheckVersion.sendEmptyMessage(NETUNWELL);
        } catch (Exception e) {
            e.printStackTrace();
            handlerCheckVersion.sendEmptyMessage(WRONG);
        }
        return result;
    }


    /**
     * 检查当前网络是否可用
     */

    public static boolean isNetworkAvailable() {

        boolean result = false;

        // The system service comes from the ATradeApp instance rather than the context field, so
        // this static check can run without an instance.
        ConnectivityManager connectivity = (ConnectivityManager) ATradeApp.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            result = false;
        } else {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info == null)
                return result;
            // Returns true as soon as any network reports CONNECTED; a null array or no connected
            // entry leaves the result false.
            for (int i = 0; i < info.length; i++) {
                if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return result;
    }
}
