/*
 * Downloads media streams over HTTP into public storage on Android, either as one file or as
 * separate video and audio tracks that a muxer then joins, and reports progress to a listener, a
 * database helper and a foreground service. A start method records the task in the database,
 * registers it in a shared map and hands a coordinator job to a small pool. That job calls the
 * segmented downloader, which probes the length with a one-byte range request and then either
 * pulls fixed-size byte ranges in parallel on a second pool or falls back to one plain stream.
 * Pause and cancel look the task up in the shared map and raise its cancellation flag, which every
 * read loop polls; the coordinator removes the entry when it ends.
 */
package tech.taltato.media;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One process-wide instance owns the HTTP client and both thread pools, so every task shares the
 * same connection settings and worker threads.
 */
public class VidMateDownloadManager {
    private static final String TAG = "VIDMATE_DL";
    /**
     * Used when the probed length exceeds 5 MB; for example a 50 MB file splits into five 10 MB
     * ranges.
     */
    private static final long VIDEO_CHUNK_SIZE = 10 * 1024 * 1024; // 10 MB per parallel thread segment
    /**
     * Used for lengths from 512 KB up to 5 MB; a 3,145,728-byte file at 793,600 bytes per part
     * gives ceil(3.96) = 4 parts.
     */
    private static final long AUDIO_CHUNK_SIZE = 775 * 1024; // 775 KB per parallel thread segment

    /**
     * Created lazily and only through the synchronized getInstance.
     */
    private static VidMateDownloadManager instance;
    private final OkHttpClient client;

    // Separate thread pools for task coordination and chunk workers
    private final ExecutorService taskMasterExecutor = Executors.newFixedThreadPool(4);
    /**
     * Shared by the part workers of every task and by the audio-track job of muxed downloads, so
     * one task's parts can wait in the queue behind another's.
     */
    private final ExecutorService chunkWorkerExecutor = Executors.newFixedThreadPool(4 * 4); // Up to 16 parallel sockets
    /**
     * Keyed by task id. An entry lives from just before submission until the coordinator's finally
     * block, or until pause or cancel removes it first, so a missing entry means the task has
     * ended or was stopped.
     */
    private final Map<String, DownloadTask> activeTasks = new ConcurrentHashMap<>();

    /**
     * Callbacks arrive on pool threads. Progress values are already scaled into the caller's band,
     * and onError is skipped when the task was paused or cancelled.
     */
    public interface DownloadListener {
        void onProgress(String taskId, int progressPct, long downloaded, long total, String speed);
        void onComplete(String taskId, String path, String fileName, long fileSize);
        void onError(String taskId, String errorMessage);
    }

    public static synchronized VidMateDownloadManager getInstance() {
        if (instance == null) {
            instance = new VidMateDownloadManager();
        }
        return instance;
    }

    private VidMateDownloadManager() {
        // Multi-threaded dispatcher allowing many parallel range requests
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequests(64);
        dispatcher.setMaxRequestsPerHost(32);

        // Redirects are followed so that CDN hops resolve; the 15-second read timeout makes a
        // stalled part throw, which its worker counts as a failed attempt and retries.
        client = new OkHttpClient.Builder()
                .dispatcher(dispatcher)
                .followRedirects(true)
                .followSslRedirects(true)
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Per-download state shared by the coordinator, its part workers and pause or cancel; future
     * is assigned only after submit returns.
     */
    private static class DownloadTask {
        String taskId;
        File targetFile;
        String fileName;
        String mimeType;
        /**
         * Polled by every read loop and retry loop. Setting it stops work cooperatively, since the
         * future is cancelled without interruption.
         */
        AtomicBoolean isCancelled = new AtomicBoolean(false);
        Future<?> future;
    }

    /**
     * Probe, range and plain requests all pass through here, so they carry the same browser-like
     * headers. Extra Origin or Referer headers are picked by substring match on the whole URL, and
     * the first matching branch wins.
     */
    private Request.Builder createRequestBuilder(String urlStr) {
        Request.Builder builder = new Request.Builder()
                .url(urlStr)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36")
                .header("Accept", "*/*")
                .header("Connection", "keep-alive");

        // Inject site-specific CDN headers
        if (urlStr.contains("googlevideo.com") || urlStr.contains("youtube.com")) {
            builder.header("Origin", "https://www.youtube.com");
            builder.header("Referer", "https://www.youtube.com/");
        } else if (urlStr.contains("tiktok") || urlStr.contains("byteoversea.com")) {
            builder.header("Referer", "https://www.tiktok.com/");
        } else if (urlStr.contains("instagram")) {
            builder.header("Referer", "https://www.instagram.com/");
        }

        return builder;
    }

    /**
     * Runs synchronously up to submission (storage path, database row, foreground service) and
     * does the rest on a coordinator thread; the single stream fills the whole 0–100 progress
     * band.
     */
    public void startDownload(Context context, String taskId, String downloadUrl, String fileName, String mimeType, String quality, String sourceUrl, DownloadListener listener) {
        // A null or empty URL is reported through the listener, with nothing recorded or started.
        if (downloadUrl == null || downloadUrl.isEmpty()) {
            if (listener != null) listener.onError(taskId, "Invalid stream URL");
            return;
        }

        DownloadTask task = new DownloadTask();
        task.taskId = taskId;
        task.fileName = fileName;
        task.mimeType = mimeType;

        // Compute output path on external storage public Downloads
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Names ending in .mp3 go to the public Music folder, but only if it exists or can be
        // created; otherwise they stay in Downloads.
        if (fileName != null && fileName.endsWith(".mp3")) {
            File musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            if (musicDir != null && (musicDir.exists() || musicDir.mkdirs())) {
                downloadsDir = musicDir;
            }
        }
        if (!downloadsDir.exists()) {
            downloadsDir.mkdirs();
        }
        
        // Every character outside letters, digits, dot, underscore, space and hyphen becomes an
        // underscore, so "clip:1/2.mp4" becomes "clip_1_2.mp4".
        String safeFileName = fileName.replaceAll("[^a-zA-Z0-9._ -]", "_");
        task.targetFile = new File(downloadsDir, safeFileName);

        // Persist as in-progress task in database
        SnatchDatabaseHelper db = SnatchDatabaseHelper.getInstance(context);
        // The stored format is always "mp4", the audio-only flag comes from the .mp3 suffix, and
        // quality defaults to HD when null.
        db.upsertTask(taskId, safeFileName, safeFileName, quality != null ? quality : "HD", "mp4", fileName.endsWith(".mp3"), sourceUrl, downloadUrl);

        // Launch foreground presence immediately
        SnatchForegroundDownloadService.start(context, safeFileName);

        // Registered before the task runs, so its own remove in finally always comes after this.
        activeTasks.put(taskId, task);
        task.future = taskMasterExecutor.submit(() -> {
            try {
                String cleanUrl = downloadUrl.replace("\\/", "/")
                                             .replace("\\u0026", "&")
                                             .replace("\\", "")
                                             .trim();
                
                // Execute with parallel segmented download
                downloadFastSegmented(context, task, cleanUrl, task.targetFile, 0, 100, listener);

                // A paused or cancelled run returns normally from the downloader, so this check
                // keeps it from being reported as complete; an empty file is not reported either.
                if (!task.isCancelled.get() && task.targetFile.exists() && task.targetFile.length() > 0) {
                    // Add file to Android MediaStore so it shows up in Gallery/Files
                    try {
                        // A scan failure is only logged, and the download still counts as
                        // completed.
                        android.media.MediaScannerConnection.scanFile(
                                context.getApplicationContext(),
                                new String[]{task.targetFile.getAbsolutePath()},
                                new String[]{task.mimeType},
                                null
                        );
                    } catch (Exception scanErr) {
                        Log.w(TAG, "MediaScanner error: " + scanErr.getMessage());
                    }

                    // Log as completed in database
                    SnatchDatabaseHelper.getInstance(context).markCompleted(taskId, task.targetFile.getAbsolutePath(), task.targetFile.length());
                    if (listener != null) {
                        listener.onComplete(taskId, task.targetFile.getAbsolutePath(), task.targetFile.getName(), task.targetFile.length());
                    }
                    
                    // Post the completion notification
                    SnatchForegroundDownloadService.notifyComplete(context, task.fileName, task.targetFile.getAbsolutePath());
                }
            } catch (Exception e) {
                // Any exception from the downloader marks the row failed; the listener hears of it
                // only when the task was not paused or cancelled.
                Log.e(TAG, "Download failed: " + e.getMessage(), e);
                SnatchDatabaseHelper.getInstance(context).markFailed(taskId, e.getMessage());
                if (listener != null && !task.isCancelled.get()) {
                    listener.onError(taskId, e.getMessage());
                }
            } finally {
                // Runs on every exit path. After a pause or cancel the key is already gone and
                // this remove does nothing.
                activeTasks.remove(taskId);
                // Stop the foreground service once the task ends
                SnatchForegroundDownloadService.stop(context);
            }
        });
    }

    /**
     * Fetches video and audio into cache temp files at the same time, joins them with the muxer
     * into the Downloads file, then reports completion. Video progress fills 0–95, the audio track
     * reports nothing, and 98 is posted while muxing.
     */
    public void startMuxedDownload(Context context, String taskId, String videoUrl, String audioUrl, String fileName, String mimeType, String quality, String sourceUrl, DownloadListener listener) {
        if (videoUrl == null || videoUrl.isEmpty()) {
            if (listener != null) listener.onError(taskId, "Invalid video stream URL");
            return;
        }

        DownloadTask task = new DownloadTask();
        task.taskId = taskId;
        task.fileName = fileName;
        task.mimeType = mimeType;

        // Muxed output always goes to Downloads; there is no Music-folder branch here.
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!downloadsDir.exists()) {
            downloadsDir.mkdirs();
        }

        String safeFileName = fileName.replaceAll("[^a-zA-Z0-9._ -]", "_");
        task.targetFile = new File(downloadsDir, safeFileName);

        // Persist database task
        SnatchDatabaseHelper db = SnatchDatabaseHelper.getInstance(context);
        // The row stores the video URL as its download URL and is never flagged audio-only;
        // quality defaults to "4K UHD".
        db.upsertTask(taskId, safeFileName, safeFileName, quality != null ? quality : "4K UHD", "mp4", false, sourceUrl, videoUrl);

        // Launch Foreground presence
        SnatchForegroundDownloadService.start(context, safeFileName);

        // Put in the map before submission so that a pause arriving straight after this call still
        // finds the task.
        activeTasks.put(taskId, task);
        task.future = taskMasterExecutor.submit(() -> {
            // Temp names include the task id, so concurrent muxed tasks do not share files.
            File videoTemp = new File(context.getCacheDir(), "temp_vid_" + taskId + ".mp4");
            // The extension is .webm when the audio URL mentions an encoded WebM mime type or
            // opus, else .m4a.
            File audioTemp = new File(context.getCacheDir(), "temp_aud_" + taskId + (audioUrl != null && (audioUrl.contains("audio%2Fwebm") || audioUrl.contains("opus")) ? ".webm" : ".m4a"));
            
            try {
                // 1. Concurrent Parallel Chunk Download configuration
                Future<?> audioFuture = null;
                if (audioUrl != null && !audioUrl.isEmpty()) {
                    // The audio track runs as its own job on the chunk pool, with the same task so
                    // a pause stops it too. Its errors are only logged, leaving a missing or short
                    // temp file for the size check before muxing.
                    audioFuture = chunkWorkerExecutor.submit(() -> {
                        try {
                            Log.d(TAG, "▶ Simultaneous Audio Track Download (segmented, VidMate standard): " + audioTemp.getName());
                            // A null listener skips progress callbacks. Part files are labelled
                            // from the audio temp name, so they never collide with the video parts
                            // of the same task.
                            downloadFastSegmented(context, task, audioUrl, audioTemp, 0, 0, null);
                            Log.d(TAG, "✅ Audio Track ready (" + audioTemp.length() + " bytes)");
                        } catch (Exception audErr) {
                            Log.e(TAG, "Audio segment download failed: " + audErr.getMessage());
                        }
                    });
                }

                // Download video stream (0% - 95% progress)
                Log.d(TAG, "▶ 4-Segment 4K Video Stream Download (0% -> 95%)...");
                // Video downloads on this coordinator thread while audio proceeds in parallel; 40%
                // of the video bytes reports as 0 + 40 × 95 / 100 = 38.
                downloadFastSegmented(context, task, videoUrl, videoTemp, 0, 95, listener);

                // Wait for the audio track to finish
                if (!task.isCancelled.get() && audioFuture != null) {
                    // Blocks until the audio job ends. That job swallows its own errors, so get
                    // normally returns and a failure shows only as a small or missing audio file.
                    try {
                        audioFuture.get();
                    } catch (Exception ex) {
                        Log.e(TAG, "Audio barrier interrupted: " + ex.getMessage());
                    }
                }

                // Checked again after the audio wait, so a pause during that wait does not start
                // muxing.
                if (!task.isCancelled.get()) {
                    Log.d(TAG, "▶ Hardware Muxing Video + Audio (95% -> 100%)...");
                    if (listener != null) {
                        // The total is the sum of both temp sizes, while the downloaded count is
                        // the video size alone.
                        listener.onProgress(taskId, 98, videoTemp.length(), videoTemp.length() + audioTemp.length(), "Finalizing 4K...");
                    }
                    SnatchForegroundDownloadService.updateDirect(context, safeFileName, 98, "Finalizing 4K...");

                    boolean muxSuccess = false;
                    // An audio file of 5000 bytes or less skips muxing, which makes the check
                    // below fail the task.
                    if (audioTemp.exists() && audioTemp.length() > 5000) {
                        muxSuccess = SnatchNativeMuxer.mux(context, videoTemp, audioTemp, task.targetFile);
                    }

                    // A false result, or a missing or empty output, throws into the catch block,
                    // which deletes both temps and marks the row failed.
                    if (!muxSuccess || !task.targetFile.exists() || task.targetFile.length() == 0) {
                        throw new Exception("Hardware media muxing failed — stream pairing rejected");
                    }

                    // Cleanup temp files
                    try { if (videoTemp.exists()) videoTemp.delete(); } catch (Exception ignored) {}
                    // Temps are deleted here only after a confirmed mux; on failure the catch
                    // block removes them instead.
                    try { if (audioTemp.exists()) audioTemp.delete(); } catch (Exception ignored) {}

                    // Indexing
                    if (!task.isCancelled.get() && task.targetFile.exists() && task.targetFile.length() > 0) {
                        try {
                            // The scan type comes from the target name, video/webm for .mkv and
                            // video/mp4 otherwise; the caller's mimeType is not used here.
                            String mime = task.targetFile.getName().endsWith(".mkv") ? "video/webm" : "video/mp4";
                            android.media.MediaScannerConnection.scanFile(
                                    context.getApplicationContext(),
                                    new String[]{task.targetFile.getAbsolutePath()},
                                    new String[]{mime},
                                    null
                            );
                        } catch (Exception scanErr) {
                            Log.w(TAG, "MediaScanner error: " + scanErr.getMessage());
                        }

                        // Database completion logging
                        SnatchDatabaseHelper.getInstance(context).markCompleted(taskId, task.targetFile.getAbsolutePath(), task.targetFile.length());
                        if (listener != null) {
                            listener.onComplete(taskId, task.targetFile.getAbsolutePath(), task.targetFile.getName(), task.targetFile.length());
                        }
                        SnatchForegroundDownloadService.notifyComplete(context, task.fileName, task.targetFile.getAbsolutePath());
                    }
                } else {
                    // Paused or cancelled: a track that finished before that is thrown away too
                    try { if (videoTemp.exists()) videoTemp.delete(); } catch (Exception ignored) {}
                    try { if (audioTemp.exists()) audioTemp.delete(); } catch (Exception ignored) {}
                }
            } catch (Exception e) {
                Log.e(TAG, "Muxed download failed: " + e.getMessage(), e);
                SnatchDatabaseHelper.getInstance(context).markFailed(taskId, e.getMessage());
                
                // Cleanup
                try { if (videoTemp.exists()) videoTemp.delete(); } catch (Exception ignored) {}
                try { if (audioTemp.exists()) audioTemp.delete(); } catch (Exception ignored) {}
                
                if (listener != null && !task.isCancelled.get()) {
                    listener.onError(taskId, e.getMessage());
                }
            } finally {
                activeTasks.remove(taskId);
                SnatchForegroundDownloadService.stop(context);
            }
        });
    }

    /**
     * Fills destFile from rawUrl and scales progress into the band baseProgress..maxProgress. It
     * returns normally both on success and on cancellation (after deleting parts and destFile), so
     * callers must check the cancel flag. Network or file errors from the probe, the merge or the
     * fallback propagate to the caller.
     */
    private void downloadFastSegmented(Context context, DownloadTask task, String rawUrl, File destFile, int baseProgress, int maxProgress, DownloadListener listener) throws Exception {
        // Step 1: Probe metadata via ultra-lightweight 1-byte range query
        Request probe = createRequestBuilder(rawUrl)
                .header("Range", "bytes=0-0")
                .build();
        
        // Stays -1 when the length cannot be learned, which forces the single-stream path below.
        long totalContentLength = -1;
        boolean multipartSupported = false;

        try (Response probeResp = client.newCall(probe).execute()) {
            // Only a 206 shows range support; a 200 reply to a range request means the server
            // ignored the range.
            if (probeResp.code() == 206) {
                multipartSupported = true;
                String contentRange = probeResp.header("Content-Range");
                // parse Content-Range: "bytes 0-0/EXACT_LENGTH"
                if (contentRange != null && contentRange.contains("/")) {
                    try {
                        // For "bytes 0-0/1048576" the text after the last slash gives 1048576; a
                        // "*" or malformed total fails to parse and leaves -1 for the next
                        // fallback.
                        int slashIdx = contentRange.lastIndexOf('/');
                        totalContentLength = Long.parseLong(contentRange.substring(slashIdx + 1).trim());
                    } catch (Exception ignored) {}
                }
            }
            // On a 206 probe the body length is the single probed byte, which falls under the 512
            // KB threshold and routes to the single stream.
            if (totalContentLength <= 0) {
                ResponseBody pb = probeResp.body();
                if (pb != null) {
                    totalContentLength = pb.contentLength();
                }
            }
        }

        // Fallback block if range requests are blocked or file size is very small
        if (!multipartSupported || totalContentLength < 512 * 1024) {
            // Files under 524,288 bytes and servers without range support are fetched in one
            // request.
            downloadSingleStreamBuffered(context, task, rawUrl, destFile, baseProgress, maxProgress, listener);
            return;
        }

        // Step 2: Segmented manifest construction
        long chunkSize = totalContentLength > 5 * 1024 * 1024 ? VIDEO_CHUNK_SIZE : AUDIO_CHUNK_SIZE;
        // Ceiling division lets the last part take the remainder, so 23 MB at 10 MB per part gives
        // 3 parts.
        int totalParts = (int) Math.ceil((double) totalContentLength / chunkSize);
        if (totalParts < 1) totalParts = 1;

        // Only alphanumerics are kept, so "temp_vid_7.mp4" becomes "temp_vid_7_mp4"; with the
        // task-id prefix this keeps the parts of different files apart in the cache directory.
        String safeLabel = destFile.getName().replaceAll("[^a-zA-Z0-9]", "_");
        File[] partFiles = new File[totalParts];
        File cacheDir = context.getCacheDir();
        for (int i = 0; i < totalParts; i++) {
            partFiles[i] = new File(cacheDir, task.taskId + "_" + safeLabel + "_part_" + i + ".tmp");
        }

        // Shared by all part workers: the new bytes counted for progress, a latch counted down
        // once per part, an error flag set by any failing part, and the time of the last progress
        // report.
        AtomicLong totalDownloaded = new AtomicLong(0);
        java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(totalParts);
        AtomicBoolean hasError = new AtomicBoolean(false);
        long startTime = System.currentTimeMillis();
        // Starting at 0 means the first read of any part always reports.
        AtomicLong throttleWindow = new AtomicLong(0);

        // Step 3: Concurrent multi-part pull
        for (int i = 0; i < totalParts; i++) {
            final int partIndex = i;
            // Ranges are inclusive: part 1 of a 10 MB split covers bytes 10485760–20971519, and
            // the last part ends at length − 1.
            final long startByte = (long) i * chunkSize;
            final long endByte = (i == totalParts - 1) ? (totalContentLength - 1) : ((long) (i + 1) * chunkSize - 1);
            final File partFile = partFiles[i];
            final long finalTotalLength = totalContentLength;

            // Each part gets up to three attempts. Every exception inside the loop is caught, so
            // the latch is always counted down and the await below does not wait on a failed part.
            chunkWorkerExecutor.submit(() -> {
                boolean success = false;
                int maxRetries = 3;
                int attempts = 0;

                while (!success && attempts < maxRetries && !task.isCancelled.get()) {
                    // Bytes kept from an earlier attempt are not fetched again: the part file is
                    // opened in append mode and the next range starts after them. With 300,000
                    // bytes already in part 1, the request starts at 10,785,760. This only spans
                    // retries within one run, since a cancel deletes the parts.
                    long currentBytesWritten = partFile.exists() ? partFile.length() : 0;
                    long streamRangeStart = startByte + currentBytesWritten;
                    // A part that already holds its whole range counts as done without a request.
                    if (streamRangeStart > endByte) {
                        success = true;
                        break;
                    }

                    try {
                        Request partReq = createRequestBuilder(rawUrl)
                                .header("Range", "bytes=" + streamRangeStart + "-" + endByte)
                                .build();

                        try (Response partResp = client.newCall(partReq).execute()) {
                            // Only 206 carries the asked range; a 200 holds the whole file, so the
                            // attempt fails and the single-stream fallback takes over.
                            if (partResp.code() == 206) {
                                ResponseBody body = partResp.body();
                                if (body == null) throw new Exception("Empty body part " + partIndex);

                                try (FileOutputStream fos = new FileOutputStream(partFile, true);
                                     InputStream in = body.byteStream()) {
                                    // 128 KB read buffer
                                    byte[] buffer = new byte[128 * 1024];
                                    int bytesRead;
                                    while ((bytesRead = in.read(buffer)) != -1) {
                                        // On cancel the loop breaks and the part is marked
                                        // successful, which ends the retry loop; the cancellation
                                        // branch after the latch then deletes the files.
                                        if (task.isCancelled.get()) break;
                                        fos.write(buffer, 0, bytesRead);

                                        // Progress broadcaster handler locked to 200ms steps
                                        long globalTotalRead = totalDownloaded.addAndGet(bytesRead);
                                        long now = System.currentTimeMillis();
                                        // The window lets about one report through per 200 ms
                                        // across all parts, and the database, listener and
                                        // notification are updated together.
                                        if (listener != null && (now - throttleWindow.get() >= 200)) {
                                            throttleWindow.set(now);

                                            long elapsedMs = Math.max(1, now - startTime);
                                            // Average speed since the segmented phase began: 20 MB
                                            // after 4000 ms gives 5.0 MB/s, and anything under 1.0
                                            // is shown as 1.0.
                                            double speedMB = (globalTotalRead / (1024.0 * 1024.0)) / (elapsedMs / 1000.0);
                                            String speedStr = String.format("%.1f MB/s", Math.max(1.0, speedMB));
                                            int percent = (int) (globalTotalRead * 100 / finalTotalLength);
                                            // Integer scaling into the caller's band, where 40% in
                                            // a 0–95 band gives 38; the clamp keeps the value
                                            // inside the band.
                                            int adjustedProg = baseProgress + (percent * (maxProgress - baseProgress) / 100);
                                            adjustedProg = Math.min(maxProgress, Math.max(baseProgress, adjustedProg));

                                            SnatchDatabaseHelper.getInstance(context).updateProgress(task.taskId, adjustedProg, globalTotalRead, finalTotalLength, speedStr);
                                            listener.onProgress(task.taskId, adjustedProg, globalTotalRead, finalTotalLength, speedStr);
                                            SnatchForegroundDownloadService.updateDirect(context, task.fileName, adjustedProg, speedStr);
                                        }
                                    }
                                    // Also reached when the stream ends early; a short part is
                                    // caught later by the 90% size check.
                                    success = true;
                                }
                            } else {
                                throw new Exception("Part " + partIndex + " HTTP " + partResp.code());
                            }
                        }
                    } catch (Exception e) {
                        // Waits 400 ms between attempts; after the third failure the error flag is
                        // set.
                        attempts++;
                        Log.w(TAG, "Part " + partIndex + " (" + safeLabel + ") attempt " + attempts + " failed: " + e.getMessage());
                        try {
                            Thread.sleep(400);
                        } catch (Exception ignored) {}
                    }
                }

                if (!success) {
                    hasError.set(true);
                }
                latch.countDown();
            });
        }

        // Wait until every part worker has finished
        latch.await();

        // Checked before merging, so a stopped task leaves no parts or partial destination behind.
        if (task.isCancelled.get()) {
            // Delete partial chunk structures
            for (int i = 0; i < totalParts; i++) {
                File pf = partFiles[i];
                if (pf.exists()) pf.delete();
            }
            if (destFile.exists()) destFile.delete();
            return;
        }

        // Step 4: Merge the part files into the destination file
        if (!hasError.get()) {
            // Parts are copied in index order into a fresh file. A missing or empty part is
            // skipped rather than failing, so the size check below has to catch the gap.
            if (destFile.exists()) destFile.delete();
            try (FileOutputStream fos = new FileOutputStream(destFile);
                 java.nio.channels.FileChannel outChannel = fos.getChannel()) {
                
                for (int i = 0; i < totalParts; i++) {
                    File pf = partFiles[i];
                    if (!pf.exists() || pf.length() == 0) continue;
                    
                    try (java.io.FileInputStream fis = new java.io.FileInputStream(pf);
                         java.nio.channels.FileChannel inChannel = fis.getChannel()) {
                        inChannel.transferTo(0, inChannel.size(), outChannel);
                    }
                }
            } finally {
                // Parts are deleted whether or not the merge succeeded.
                for (int i = 0; i < totalParts; i++) {
                    File pf = partFiles[i];
                    if (pf.exists()) pf.delete();
                }
            }
        }

        // Universal final validation step: Check file existence and ensure it doesn't fall short of actual total byte sizes
        // (Protects against silent stream connection terminations/EOFs)
        if (hasError.get() || !destFile.exists() || destFile.length() < (totalContentLength * 0.90)) {
            // Reached when a part failed or the merged file is under 90% of the expected length,
            // for example below 90,000,000 of 100,000,000 bytes; the whole file is then fetched
            // again as one stream.
            Log.w(TAG, "Multi-part incomplete, running seamless single-stream fallback...");
            // Clean up any remaining temp chunks
            for (int i = 0; i < totalParts; i++) {
                File pf = partFiles[i];
                if (pf.exists()) pf.delete();
            }
            downloadSingleStreamBuffered(context, task, rawUrl, destFile, baseProgress, maxProgress, listener);
        }
    }

    /**
     * Downloads the whole body in one request with a 256 KB buffer, replacing destFile. It serves
     * small files, servers without range support and the segmented path's fallback. On
     * cancellation it deletes the partial file and returns normally.
     */
    private void downloadSingleStreamBuffered(Context context, DownloadTask task, String rawUrl, File destFile, int baseProgress, int maxProgress, DownloadListener listener) throws Exception {
        Request std = createRequestBuilder(rawUrl).build();
        try (Response response = client.newCall(std).execute()) {
            // Any status other than 200 or 206 throws, which the coordinator reports as a failure.
            if (response.code() != 200 && response.code() != 206) {
                throw new Exception("HTTP server error code: " + response.code());
            }

            ResponseBody body = response.body();
            if (body == null) throw new Exception("Empty response body");

            // This is -1 when the server sends no length; progress then shows a fixed midpoint.
            long totalLen = body.contentLength();

            if (destFile.exists()) {
                destFile.delete();
            }

            try (FileOutputStream fos = new FileOutputStream(destFile);
                 InputStream in = body.byteStream()) {
                byte[] buffer = new byte[256 * 1024]; // 256 KB read buffer
                long totalRead = 0;
                long lastUpdate = System.currentTimeMillis();
                long receivedBytesWindow = 0;

                int r;
                while ((r = in.read(buffer)) != -1) {
                    if (task.isCancelled.get()) {
                        destFile.delete();
                        return;
                    }

                    fos.write(buffer, 0, r);
                    totalRead += r;
                    receivedBytesWindow += r;

                    long now = System.currentTimeMillis();
                    long dt = now - lastUpdate;
                    if (dt >= 250 && listener != null) {
                        // Speed covers only the last window, not an average: 3 MB in 500 ms shows
                        // 6.0 MB/s, with a 0.5 MB/s floor.
                        double rate = (receivedBytesWindow / (1024.0 * 1024.0)) / (dt / 1000.0);
                        String speed = String.format("%.1f MB/s", Math.max(0.5, rate));
                        // An unknown length reports 50%, which gives 50 in a 0–100 band and 47 in
                        // a 0–95 band.
                        int p = (totalLen > 0) ? (int) (totalRead * 100 / totalLen) : 50;
                        int adj = baseProgress + (p * (maxProgress - baseProgress) / 100);
                        adj = Math.min(maxProgress, Math.max(baseProgress, adj));

                        SnatchDatabaseHelper.getInstance(context).updateProgress(task.taskId, adj, totalRead, totalLen, speed);
                        listener.onProgress(task.taskId, adj, totalRead, totalLen, speed);
                        SnatchForegroundDownloadService.updateDirect(context, task.fileName, adj, speed);

                        lastUpdate = now;
                        receivedBytesWindow = 0;
                    }
                }
            }
        }
    }

    /**
     * Removes the task so later lookups miss it, raises the flag and cancels the future without
     * interrupting; running reads stop at their next check. The target file is left in place, and
     * the row is marked paused even when no running task is found.
     */
    public void pauseDownload(Context context, String taskId) {
        DownloadTask task = activeTasks.remove(taskId);
        if (task != null) {
            task.isCancelled.set(true);
            if (task.future != null) {
                task.future.cancel(false);
            }
            SnatchDatabaseHelper.getInstance(context).markPaused(taskId);
            Log.d(TAG, "⏸ Download worker halted for task: " + taskId);
        } else {
            SnatchDatabaseHelper.getInstance(context).markPaused(taskId);
        }
    }

    /**
     * Works like pause but also deletes the target file and writes nothing to the database; an
     * unknown id does nothing.
     */
    public void cancelDownload(String taskId) {
        DownloadTask task = activeTasks.remove(taskId);
        if (task != null) {
            task.isCancelled.set(true);
            if (task.future != null) {
                task.future.cancel(false);
            }
            if (task.targetFile != null && task.targetFile.exists()) {
                task.targetFile.delete();
            }
        }
    }
}
