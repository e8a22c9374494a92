package tech.taltato.media;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** What the tests share: a known start, a running main Looper and a local CDN. */
final class TestSupport {
    private TestSupport() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A new history database for this test's Context, and one temp dir as external storage and
     * public dirs, as a device has them. Returns that dir.
     */
    static File freshStart() throws Exception {
        Field helper = SnatchDatabaseHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
        Path dir = Files.createTempDirectory("external");
        ShadowEnvironment.setExternalStorageDirectory(dir);
        ShadowEnvironment.setExternalStoragePublicDirectory(dir);
        return dir.toFile();
    }

    /** Runs the main Looper until the condition holds; false when the time is up first. */
    static boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }

    /** True once a download task has ended: its last step asks the service to stop. */
    static boolean taskEnded() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (SnatchForegroundDownloadService.ACTION_STOP_SERVICE.equals(next.getAction())) return true;
        }
        return false;
    }

    /** A WebView request for the URL, as a page would make it. */
    static android.webkit.WebResourceRequest request(String url) {
        return (android.webkit.WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(TestSupport.class.getClassLoader(),
                new Class<?>[]{android.webkit.WebResourceRequest.class}, (proxy, method, args) -> android.net.Uri.parse(url));
    }

    /** Calls a method of a JavaScript bridge as the page's script would. */
    static void callBridge(Object bridge, String method, String... args) throws Exception {
        for (java.lang.reflect.Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(bridge, (Object[]) args);
            }
        }
    }

    /** The history row of this task, or null. */
    static org.json.JSONObject task(String taskId) throws Exception {
        org.json.JSONArray tasks = SnatchDatabaseHelper.getInstance(context()).getAllTasksAsJson();
        for (int i = 0; i < tasks.length(); i++) {
            if (taskId.equals(tasks.getJSONObject(i).getString("taskId"))) return tasks.getJSONObject(i);
        }
        return null;
    }

    static String status(String taskId) throws Exception {
        org.json.JSONObject task = task(taskId);
        return task == null ? null : task.getString("status");
    }

    /**
     * Serves each path's bytes, 404 for others. With ranges, a Range request gets 206 and
     * Content-Range; bytesPerSecond above 0 slows every body down.
     */
    static Dispatcher files(Map<String, byte[]> bodies, boolean ranges, long bytesPerSecond) {
        return new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                byte[] body = bodies.get(request.getPath());
                if (body == null) return new MockResponse().setResponseCode(404);
                String range = request.getHeader("Range");
                MockResponse response;
                if (ranges && range != null) {
                    String[] bounds = range.substring("bytes=".length()).split("-");
                    int start = Integer.parseInt(bounds[0]);
                    int end = Math.min(Integer.parseInt(bounds[1]), body.length - 1);
                    response = new MockResponse().setResponseCode(206)
                            .setHeader("Content-Range", "bytes " + start + "-" + end + "/" + body.length)
                            .setBody(new Buffer().write(body, start, end - start + 1));
                } else {
                    response = new MockResponse().setBody(new Buffer().write(body));
                }
                if (bytesPerSecond > 0) response.throttleBody(bytesPerSecond / 10, 100, java.util.concurrent.TimeUnit.MILLISECONDS);
                return response;
            }
        };
    }
}
