// Stand-in for DownloadManagerPlus's Downloader (ir.siaray.downloadmanagerplus), which no registry
// serves here: it really downloads the URL into the destination file on a background thread and
// reports to its DownloadListener on the main thread. A download is known by its token: one id per
// token, and cancel(token), from any instance, stops it (no more progress is reported) until its
// end is reported: the file is deleted and onCancel called. The Android DownloadManager settings
// (roaming, metered, network types, visibility, titles) are accepted and have no effect here.
package ir.siaray.downloadmanagerplus.classes;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ir.siaray.downloadmanagerplus.enums.DownloadReason;
import ir.siaray.downloadmanagerplus.interfaces.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Downloader {
    private static final Map<String, Long> ids = new HashMap<>();
    private static final Set<String> cancelled = new HashSet<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private String url, token, dir, fileName;
    private DownloadListener listener;

    /**
     * The context is ignored and each call makes a new instance, while the library's Downloader
     * works through Android's DownloadManager.
     */
    public static Downloader getInstance(Context context) {
        return new Downloader();
    }

    /**
     * Ids count up from 1 in the order tokens are first seen and last only for this process,
     * unlike the library, where the id is the one Android's DownloadManager gives the request.
     */
    public static synchronized long getDownloadId(Context context, String token) {
        Long id = ids.get(token);
        if (id == null) {
            id = (long) ids.size() + 1;
            ids.put(token, id);
        }
        return id;
    }

    public Downloader setUrl(String url) {
        this.url = url;
        return this;
    }

    public Downloader setListener(DownloadListener listener) {
        this.listener = listener;
        return this;
    }

    public Downloader setToken(String token) {
        this.token = token;
        return this;
    }

    public Downloader setDestinationDir(String dir, String fileName) {
        this.dir = dir;
        this.fileName = fileName;
        return this;
    }

    public Downloader setAllowedOverRoaming(boolean allowed) {
        return this;
    }

    public Downloader setAllowedOverMetered(boolean allowed) {
        return this;
    }

    public Downloader setVisibleInDownloadsUi(boolean visible) {
        return this;
    }

    public Downloader setNotificationTitle(String title) {
        return this;
    }

    public Downloader setDescription(String description) {
        return this;
    }

    public Downloader setNotificationVisibility(int visibility) {
        return this;
    }

    public Downloader setAllowedNetworkTypes(int types) {
        return this;
    }

    public Downloader setKeptAllDownload(boolean kept) {
        return this;
    }

    public void cancel(String token) {
        synchronized (cancelled) {
            cancelled.add(token);
        }
    }

    /**
     * The download starts at once on a plain thread, so onPending and onPause are never called
     * here, while the library reports DownloadManager's pending and paused states.
     */
    public void start() {
        final int id = (int) getDownloadId(null, token);
        synchronized (cancelled) {
            cancelled.remove(token);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File file = new File(dir, fileName);
                long begin = System.currentTimeMillis();
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        report(id, DownloadReason.HTTP_ERROR);
                        return;
                    }
                    int total = connection.getContentLength();
                    int done = 0;
                    file.getParentFile().mkdirs();
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                            out.write(buffer, 0, n);
                            done += n;
                            final int size = Math.max(total, done), got = done;
                            final float speed = got * 1000f / Math.max(1, System.currentTimeMillis() - begin);
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isCancelled()) listener.onRunning(got * 100 / size, size, got, speed);
                                }
                            });
                        }
                    }
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (cancelled) {
                                if (cancelled.remove(token)) {
                                    file.delete();
                                    listener.onCancel(id, 0);
                                } else {
                                    listener.onComplete(id);
                                }
                            }
                        }
                    });
                } catch (IOException e) {
                    report(id, DownloadReason.FILE_ERROR);
                }
            }
        }).start();
    }

    private boolean isCancelled() {
        synchronized (cancelled) {
            return cancelled.contains(token);
        }
    }

    private void report(final int id, final DownloadReason reason) {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onFail(id, reason, 0, 0);
            }
        });
    }
}
