/*
 * Shows a non-cancelable update dialog with a scrollable changelog and one button that either
 * installs a ready package or downloads one. A click checks connectivity and asks for confirmation
 * when not on Wi‑Fi. It then gives a DownloadInfo to the shared download manager, whose listener
 * callbacks drive the DownloadButton's progress. On success, the raw download (named by game id)
 * is rewritten with channel data into a file named by channel id, and the raw file is deleted. The
 * channel-id file is the marker that switches the button to install mode.
 */
package com.sollarix.csdk.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.sollarix.psdk.SollaRix;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKLogger;
import com.sollarix.utils.SDKUtils;
import com.sollarix.utils.SignUtils;
import com.sollarix.utils.async.Task;
import com.sollarix.utils.async.TaskScheduler;
import com.sollarix.utils.downloader.DownloadService;
import com.sollarix.utils.downloader.callback.DownloadListener;
import com.sollarix.utils.downloader.domain.DownloadInfo;
import com.sollarix.utils.downloader.exception.DownloadException;

import java.io.File;

public class UpdateDialog extends BaseDialog {

    private static final String TAG = UpdateDialog.class.getSimpleName();

    /**
     * Shared with the download listener, which updates its progress, label and clickability from
     * the callbacks.
     */
    private DownloadButton downloadButton;

    /**
     * Holds the entry from the most recent startDownload so installApk can remove it from the
     * download manager after a successful install step.
     */
    private DownloadInfo downloadInfo;

    public UpdateDialog(Context context, String updateLog, final String srcApk) {
        super(context);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ffunc_dialog_update"));
        setView(ResourceHelper.getStringById(mContext,"ffunc_title_update"), false, false);
        // Back presses and outside touches cannot dismiss the dialog, so the user must act through
        // the update button.
        setCancelable(false);
        initView(updateLog, srcApk);
    }

    private void initView(String text, final String srcApk) {
        TextView textView = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_update_msg"));
        textView.setMovementMethod(ScrollingMovementMethod.getInstance());
        textView.setVerticalScrollBarEnabled(true);
        textView.setText(text);
        // 文本设置后滚动回顶部
        textView.post(()-> textView.scrollTo(0, 0));

        downloadButton = findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_update"));

        // Only the channel-stamped file counts as ready here; the raw download, named by game id,
        // matches only if both ids are equal.
        File apk = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), SollaRix.getInstance().getChannelId() + ".apk");
        if (apk.exists()) {
            downloadButton.setText(ResourceHelper.getStringById(getContext(),"ffunc_btn_downloaded"));
        }
        downloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The check runs at click time, not once at setup, so a package finished while the
                // dialog is open is installed on the next tap.
                if (apk.exists()) {
                    // 安装
                    SDKUtils.installAPK(getContext(), apk);
                } else {
                    // 下载
                    String name = SollaRix.getInstance().getGameId() + ".apk";
                    // Raw download target; installApk later turns it into the channel-id file and
                    // deletes it.
                    File destApk = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
                    downloadApk(srcApk, destApk.getAbsolutePath());
                }
            }
        });

    }

    /**
     * 校验网络情况，进入下载下一步操作
     *
     * @param srcApk   App 地址
     * @param destApk  目的地址
     */
    private void downloadApk(final String srcApk, final String destApk) {
        // A 0 from getNetworkState is treated as no connection, and any value other than Wi‑Fi or
        // 0 asks the user before downloading.
        int state = SDKUtils.getNetworkState(mContext);
        SDKLogger.d(TAG, "networkState = " + state);
        if (state == ConnectivityManager.TYPE_WIFI) {
            startDownload(srcApk, destApk);
        } else if (state == 0) {
            ToastUtil.showToast(getContext(), ResourceHelper.getStringById(mContext,"ffunc_tips_no_network"), false, true);
        } else {
            // The listener is given only with the download label, so the transfer starts only if
            // the user confirms; no listener is passed for the hold-on label.
            new NormalDialog(mContext,ResourceHelper.getStringById(mContext,"ffunc_tips_mobile_net"),ResourceHelper.getStringById(mContext,"ffunc_btn_holdon"),null,ResourceHelper.getStringById(mContext,"ffunc_btn_download"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startDownload(srcApk, destApk);
                        }
                    } ).show();
        }
    }

    /**
     * 调用下载器开始下载
     *
     * @param srcApk   App 地址
     * @param destApk  目的地址
     */
    private void startDownload(String srcApk, String destApk) {

        // 通过url查找已有的下载信息
        downloadInfo = DownloadService.getDownloadManager(getContext()).getDownloadById(srcApk);

        // 如果没有该下载，则实例化一个新的DownloadInfo,同时传入参数
        if (downloadInfo == null) {
            // A new entry is built only when the manager has none for this URL. An existing one
            // keeps its progress, which with range support lets an interrupted download resume.
            // The listener set below replaces any from an earlier click.
            downloadInfo = new DownloadInfo.Builder().setUrl(srcApk)
                    .setPath(destApk)
                    .build();
        }

        // 设置是否支持断点续传
        downloadInfo.setSupportRanges(true);


        // 设置下载监听器，用于监听下载的过程
        downloadInfo.setDownloadListener(new DownloadListener() {

            @Override
            public void onStart() {
                SDKLogger.d(TAG, "download start");
                downloadButton.start();
            }

            @Override
            public void onWaited() {

            }

            @Override
            public void onPaused() {
            }

            @Override
            public void onDownloading(long progress, long max) {
                // start() repeats on every progress tick, so the running state shows even if
                // onStart was not seen, and clicks stay disabled while bytes arrive.
                downloadButton.start();
                if (downloadButton.isClickable()) {
                    downloadButton.setClickable(false);
                }
                // The percentage is computed in long before narrowing to int. For example, 512 of
                // 2048 gives 51200 / 2048 = 25.
                downloadButton.setProgress((int) (progress * 100 / max));
            }

            @Override
            public void onRemoved() {
            }

            @Override
            public void onDownloadSuccess() {
                SDKLogger.d(TAG, "download success");
                downloadButton.setProgress(100);
                // Re-enabled so the user can tap again. Once the channel file exists, that tap
                // installs it.
                downloadButton.setClickable(true);
                installApk(new File(destApk));
            }

            @Override
            public void onDownloadFailed(DownloadException e) {
                SDKLogger.e(TAG, "download error: " + e.toString());
                ToastUtil.showToast(getContext(), ResourceHelper.getStringById(getContext(),"ffunc_tips_down_fail"), false, true);
                downloadButton.setClickable(true);
                // Resets the label so a retry goes back through downloadApk. The entry stays
                // registered, so the retry can resume.
                downloadButton.setText(ResourceHelper.getStringById(getContext(),"ffunc_btn_download"));
            }
        });

        // 设置完毕后，开始下载
        DownloadService.getDownloadManager(getContext()).download(downloadInfo);
    }

    /**
     * 写入渠道信息、安装 App
     *
     * @param srcFile 下载完成的安装包
     */
    private void installApk(File srcFile) {
        // Same path that the dialog checks on open and on click, so creating this file is what
        // switches the button to install mode.
        File finalFile = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), SollaRix.getInstance().getChannelId() + ".apk");
        ToastUtil.showToast(getContext(), ResourceHelper.getStringById(getContext(),"ffunc_tips_down_success"), false, true);
        TaskScheduler.execute(new Task<Boolean>() {
            @Override
            public Boolean doInBackground() {
                try {
                    if (finalFile.exists()) {
                        // Any earlier channel package is removed first so the assembled output is
                        // written fresh.
                        finalFile.delete();
                    }
                    // Writes the channel id into a copy at finalFile. The raw download is deleted
                    // only if this returns without throwing, so after a failure it stays on disk.
                    SignUtils.assembleByChannel(srcFile.getAbsoluteFile(), String.valueOf(SollaRix.getInstance().getChannelId()), finalFile.getAbsolutePath());
                    srcFile.delete();
                    return true;
                } catch (Exception e) {
                    SDKLogger.e(TAG, "assembleByChannel exception: " + e);
                    return false;
                }
            }

            @Override
            public void onSuccess(Boolean result) {
                // On failure nothing installs and the download entry stays registered.
                if (!result) {
                    ToastUtil.showToast(getContext(), ResourceHelper.getStringById(getContext(),"ffunc_tips_down_fail"), false, true);
                    return;
                }
                // 移除下载信息
                DownloadService.getDownloadManager(getContext()).remove(downloadInfo);
                // The manager's entry was removed just above, so a later startDownload builds a
                // new DownloadInfo instead of reusing the finished one.
                SDKUtils.installAPK(getContext(), finalFile);
            }
        });
    }

}
