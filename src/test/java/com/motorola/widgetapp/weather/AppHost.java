/*
 * Test helper shared by the weather tests. startStandIn copies the forecast data and launches the
 * local forecast server on port 80 once per JVM, and publish edits that copy. bindWidget and
 * placeWidget register widget ids with the shadow AppWidgetManager. runUntil repeatedly drains the
 * main looper and the queue of started services until a condition holds. The widget id counter and
 * the server process are static and live for the whole JVM, so all tests share them.
 */
package com.motorola.widgetapp.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.motorola.widgetapp.weather.sina.SinaForecast;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the parts of Android that Robolectric leaves to the caller: it runs the services the app
 * starts, places widgets, and keeps the forecast server's stand-in running on a copy of its data.
 */
public class AppHost {

    /**
     * The server reads this copy, so publish can change it without touching the file under stubs.
     */
    static final Path DATA = Paths.get("target/stand-in/forecast-data.txt");
    private static final Path ORIGINAL = Paths.get("stubs/forecast-data.txt");
    /**
     * Ids start at 1 and keep rising across all tests in the JVM, so every bindWidget call gets a
     * new one.
     */
    private static int sLastWidgetId = 0;

    /**
     * Starts the stand-in once per JVM on a fresh copy of its data, and forgets the forecast cache
     * of an earlier test.
     */
    public static void startStandIn() throws Exception {
        SinaForecast._instance = null;
        Files.createDirectories(DATA.getParent());
        // The data is reset before the early return below, so a server that is already running
        // gets the same fresh file.
        Files.copy(ORIGINAL, DATA, StandardCopyOption.REPLACE_EXISTING);
        if (answers()) {
            return;
        }
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Runs the server's source file directly with this JDK's java launcher and passes it the
        // data path. inheritIO sends the server's output to the test log.
        Process server = new ProcessBuilder(java, "stubs/ForecastServer.java", DATA.toString())
                .inheritIO().start();
        // Nothing else stops the server, so this hook kills it when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Polls every 100 ms for up to 300 tries, about 30 seconds. If the port never opens, the
        // method returns without an error.
        for (int i = 0; i < 300 && !answers(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean answers() {
        // A TCP connect to local port 80 that succeeds counts as the server being up. Any failure,
        // such as a refused connection, returns false.
        try (Socket socket = new Socket("127.0.0.1", 80)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Replaces text in the stand-in's data and publishes it as a newer forecast. */
    public static void publish(String from, String to) throws Exception {
        String data = new String(Files.readAllBytes(DATA), StandardCharsets.UTF_8);
        Files.write(DATA, data.replace(from, to).getBytes(StandardCharsets.UTF_8));
        long last = Files.getLastModifiedTime(DATA).toMillis();
        // Moves the modification time to at least 2 s past both the old time and now, so a second
        // publish still looks newer. For example, last = now = 1000 gives 3000.
        Files.setLastModifiedTime(DATA, FileTime.fromMillis(Math.max(last, System.currentTimeMillis()) + 2000));
    }

    /** Binds a new widget id to WeatherWidget, as the home screen does when it adds one. */
    public static int bindWidget() {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, WeatherWidget.class);
        shadowOf(manager).addInstalledProvider(info);
        int id = ++sLastWidgetId;
        shadowOf(manager).bindAppWidgetId(id, info.provider);
        return id;
    }

    /** Binds a widget id and delivers APPWIDGET_UPDATE for it to WeatherWidget. */
    public static int placeWidget() {
        int id = bindWidget();
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        update.setClass(RuntimeEnvironment.getApplication(), WeatherWidget.class);
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id });
        RuntimeEnvironment.getApplication().sendBroadcast(update);
        return id;
    }

    /**
     * Delivers broadcasts and runs the services the app starts until done holds, for at most
     * 30 seconds; returns done's last answer.
     */
    public static boolean runUntil(BooleanSupplier done) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Robolectric only records startService calls. Each recorded intent is turned here
            // into a real service that gets one start command, and services started by those
            // services are picked up in the same loop.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> cls = Class.forName(started.getComponent().getClassName())
                        .asSubclass(Service.class);
                Robolectric.buildService(cls, started).create().startCommand(0, 1);
            }
            if (done.getAsBoolean()) {
                return true;
            }
            // The pause lets work on other threads, such as network fetches, move forward between
            // rounds.
            Thread.sleep(100);
        }
        return done.getAsBoolean();
    }
}
