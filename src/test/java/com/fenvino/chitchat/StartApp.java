package com.fenvino.chitchat;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The start example, not a test: does the host's part under Robolectric (signs in the uid given,
 * loads the JSON file given into the database replacement, installs Picasso's provider), starts
 * the launcher screen, prints the texts it shows and saves a picture of it as target/start.png.
 * mvn test -Dtest=StartApp -Duid=&lt;uid&gt; -Ddata=&lt;file.json&gt;
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ScreenTestBase {

    @Test
    public void start() throws Exception {
        signIn(System.getProperty("uid", "me"));
        String data = System.getProperty("data", "");
        if (!data.isEmpty()) {
            FirebaseDatabase.getInstance().getReference()
                    .setValue(fromJson(new JSONObject(new String(Files.readAllBytes(Paths.get(data))))));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View window = main.getWindow().getDecorView();
        System.out.println("ChitChat shows: " + main.getTitle() + "|" + texts(window));
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** JSON as the database holds it: objects become maps, arrays maps keyed 0, 1, ... */
    private static Object fromJson(Object json) throws Exception {
        Map<String, Object> map = new HashMap<>();
        if (json instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) json).length(); i++) map.put(String.valueOf(i), fromJson(((JSONArray) json).get(i)));
        } else if (json instanceof JSONObject) {
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) json).get(key)));
            }
        } else {
            return json == JSONObject.NULL ? null : json;
        }
        return map;
    }
}
