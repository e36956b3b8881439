package com.melvovio.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import database.Database;
import session.FeatureFlags;
import stubs.StandInServer;

/**
 * What the tests share: the stand-in server, the session, the app's database and waiting for
 * background work.
 */
public class TestSupport {

    private static StandInServer server;

    /** Starts the stand-in server on the given data and points the app's settings at it. */
    public static StandInServer serve(String data) throws Exception {
        if (server != null) {
            server.stop();
        }
        server = StandInServer.start(data);
        System.setProperty("api_base_url", server.baseUrl());
        return server;
    }

    /** Signs in as the given user (id, firstname, name, company), or signs out with no id. */
    public static void signIn(String... user) {
        Context context = TCApplication.context;
        String[] keys = {"id", "firstname", "name", "company"};
        android.content.SharedPreferences.Editor editor = context.getSharedPreferences("session", Context.MODE_PRIVATE).edit().clear();
        for (int i = 0; i < user.length; i++) {
            editor.putString(keys[i], user[i]);
        }
        editor.commit();
        FeatureFlags.load(context);
    }

    public static void sql(String statement, Object... args) {
        Database.getDatabase().execSQL(statement, args);
    }

    /** Idles the main looper until the condition holds; background tasks run on real threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Opens the screen in TCActivity as ActivityLauncher does, the extras as its arguments. */
    public static ActivityController<TCActivity> open(Class<? extends Fragment> screen, Bundle extras) {
        Intent intent = new Intent(TCApplication.context, TCActivity.class);
        intent.putExtras(extras);
        intent.putExtra(TCActivity.EXTRA_SCREEN, screen.getName());
        return Robolectric.buildActivity(TCActivity.class, intent).setup();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T screen(ActivityController<TCActivity> controller) {
        return (T) controller.get().getSupportFragmentManager().findFragmentById(com.melvovio.app74477447.R.id.contentbox1);
    }
}
