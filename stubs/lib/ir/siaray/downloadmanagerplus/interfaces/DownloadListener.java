// Stand-in for DownloadManagerPlus's DownloadListener (ir.siaray.downloadmanagerplus), which no
// registry serves here: the callbacks of one download, called on the main thread. onRunning gets
// the percent done, the total and the downloaded bytes and the speed in bytes a second; the
// others get the download's id.
package ir.siaray.downloadmanagerplus.interfaces;

import ir.siaray.downloadmanagerplus.enums.DownloadReason;

public interface DownloadListener {
    void onComplete(int downloadId);

    void onPending(int downloadId, int state, int detail);

    void onRunning(int percent, int totalBytes, int downloadedBytes, float speed);

    void onPause(int downloadId, DownloadReason reason, int state, int detail);

    void onCancel(int downloadId, int detail);

    void onFail(int downloadId, DownloadReason reason, int state, int detail);
}
