/*
 * Builds MainActivity from the package's launcher intent, clicks the BlueDAG button and replays
 * the service start that the click recorded. It then polls the main looper until the service's
 * bluedag object holds a version. Afterwards it walks the content view printing each TextView's
 * text, draws the decor view into a bitmap saved as PNG, and destroys the service. The catch
 * around the capture keeps a drawing or file error from failing the run.
 */
package com.bratarex.dagdetectionuhf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import bluedag.PairedBlueDAG;
import dag.LlrpClient;

/**
 * Démarre l'application comme le lanceur d'Android, sous Robolectric, avec le lecteur BlueDAG de
 * remplacement appairé : le bouton BlueDAG lance le service, qui s'y connecte. Affiche ce que
 * montre l'écran principal et l'enregistre dans target/main-screen.png.
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PairedBlueDAG.class)
public class StartApp {

    /**
     * Depth-first walk. A TextView, Button included, prints its class name and text. Any ViewGroup
     * recurses into its children with two more spaces of indent, so a group that prints nothing
     * still shifts its children.
     */
    static void print(View v, String indent) {
        if (v instanceof TextView)
            System.out.println(indent + v.getClass().getSimpleName() + " : " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
    }

    @Test
    public void start() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        PairedBlueDAG.pair();
        // visible() attaches the window so the decor view gets a size for the capture;
        // createBitmap throws on a zero width or height.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().visible().get();
        // Le bouton BlueDAG demande le service ; Robolectric ne le lance pas : on joue ce rôle
        main.findViewById(R.id.btn_bluedag).performClick();
        // getNextStartedService returns the intent passed to startService, or null if the click
        // started nothing. startCommand(0, 1) then runs onStartCommand with no flags and start id
        // 1.
        Intent start = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<BlueDAGSettings.BlueDAGService> service =
                Robolectric.buildService(BlueDAGSettings.BlueDAGService.class, start).create().startCommand(0, 1);
        // idleUntil fails the test after 20 s if no version ever arrives.
        LlrpClient.idleUntil(() -> service.get().bluedag.sVersion != null);
        System.out.println("== BlueDAG " + start.getStringExtra("BLUEDAGNAME") + " : connecté, version " + service.get().bluedag.sVersion);
        View root = main.getWindow().getDecorView();
        System.out.println("== " + main.getTitle());
        print(root.findViewById(android.R.id.content), "");
        try {
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== target/main-screen.png");
        } catch (Throwable e) {
            System.out.println("== pas de capture : " + e);
        }
        service.destroy();
    }
}
