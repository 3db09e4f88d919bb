// Stand-in for DownloadManagerPlus's DownloadReason (ir.siaray.downloadmanagerplus), which no
// registry serves here: why a download failed, handed to DownloadListener.onFail.
package ir.siaray.downloadmanagerplus.enums;

public enum DownloadReason {
    HTTP_ERROR, FILE_ERROR
}
