package melbelia.absensibpssumut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MasukTest extends AppTest {
    @Test
    public void masukDenganPassword() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println(layar(main));
        ((EditText) main.findViewById(R.id.nip_lama)).setText(ANDI);
        ((EditText) main.findViewById(R.id.password)).setText("andi123");
        main.findViewById(R.id.button).performClick();
        Intent[] next = {null};
        tunggu(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
                && next[0].getComponent() != null && next[0].getComponent().getClassName().endsWith("TanggalActivity"));
        assertEquals("Andi Pratama", pref.getString("nama", ""));
    }
}
