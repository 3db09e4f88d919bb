package melbelia.absensibpssumut;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (see README): the server stand-in and the app's launcher, MainActivity, on Robolectric.
 * With -Dnip and -Dpass it signs in there as a user would and goes on to the screen that opens,
 * running the data sync service that the calendar starts, as Android would.
 * Each screen shown is saved as target/mulai-N.png and its texts are printed.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class Mulai extends AppTest {
    private int layarKe;

    private void tampil(Activity activity) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        String png = "target/mulai-" + ++layarKe + ".png";
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + png + ")\n" + layar(activity));
    }

    @Test
    public void mulai() throws IOException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tampil(main);
        String nip = System.getProperty("nip"), pass = System.getProperty("pass");
        if (nip == null) return;
        ((EditText) main.findViewById(R.id.nip_lama)).setText(nip);
        ((EditText) main.findViewById(R.id.password)).setText(pass);
        klik(main.findViewById(R.id.button));
        selesai();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(TanggalActivity.class.getName())) {
                TanggalActivity kalender = Robolectric.buildActivity(TanggalActivity.class, next).setup().get();
                selesai();
                sinkron();
                tampil(kalender);
                return;
            }
        }
        tampil(main);
    }
}
