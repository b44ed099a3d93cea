/*
 * Captures what the launched activity shows. The window's decor view is drawn into an ARGB_8888
 * bitmap and saved as a PNG, and the text file gets the activity's class name followed by each
 * non-empty text whose view and ancestors are all VISIBLE, in depth-first order.
 */
package com.galtevex.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * The start command: starts the app the way a launcher does and writes what the screen shows to
 * target/start.png and target/start.txt. Run: mvn -q test -Dtest=Start
 */
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        Activity activity = launch().get();
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a zero width or height, so the decor view must already be
        // laid out when launch() returns.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter texts = new PrintWriter("target/start.txt")) {
            texts.println(activity.getClass().getName());
            writeTexts(root, texts);
        }
    }

    static void writeTexts(View view, PrintWriter out) {
        // INVISIBLE and GONE both end the walk here, so a VISIBLE TextView under a hidden parent
        // is left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                writeTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
