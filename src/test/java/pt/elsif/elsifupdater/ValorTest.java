/*
 * Robolectric tests of the Valor number field, run under a German default locale so that display
 * formatting (thousands "." and decimals ",") can be told apart from the raw "." form used while
 * editing. The default locale is global to the JVM, so setUp saves it and tearDown restores it
 * around every test. Each test works on one fresh Valor built on a created Activity. Typed input
 * is checked by faking a focus loss rather than moving focus.
 */
package pt.elsif.elsifupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ValorTest {

    /**
     * Locale in force before the test, put back in tearDown so other test classes keep their
     * separators.
     */
    private Locale device;
    private Valor valor;

    @Before
    public void setUp() {
        device = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // separadores do dispositivo: milhares "." e decimais ","
        // An Activity context rather than the application, because the edit-on-alert test shows a
        // dialog from this field.
        valor = new Valor(Robolectric.setupActivity(Activity.class));
    }

    @After
    public void tearDown() {
        Locale.setDefault(device);
    }

    /**
     * Calls the focus listener directly with hasFocus false, which is what makes Valor parse and
     * reformat the text, then returns the parsed number.
     */
    private double typeAndLeave(String typed) {
        valor.setText(typed);
        valor.getOnFocusChangeListener().onFocusChange(valor, false);
        return valor.getValor();
    }

    @Test
    public void showsTheValueWithTheDeviceSeparators() {
        valor.setValor(1234.5);
        // With no setNumDec call the field shows four decimal places.
        assertEquals("1.234,5000", valor.getText().toString());
        valor.setNumDec(2);
        // Changing the decimal count reformats the current value at once, without setting it
        // again.
        assertEquals("1.234,50", valor.getText().toString());
    }

    @Test
    public void parsesTypedTextWhenFocusIsLost() {
        assertEquals(1234.5679, typeAndLeave("1.234,56785"), 0); // 5 final além das casas decimais: arredonda para cima
        assertEquals("1.234,5679", valor.getText().toString());
        // The fifth decimal 4 is below 5, so 0.12344 rounds down to 0.1234.
        assertEquals(0.1234, typeAndLeave("0,12344"), 0);
        assertEquals(1234.75, typeAndLeave("1234.75"), 0); // em edição o ponto é o separador decimal
        // Empty and unparsable text both end as 0 instead of failing.
        assertEquals(0, typeAndLeave(""), 0);
        assertEquals(0, typeAndLeave("abc"), 0);
    }

    @Test
    public void longClickStripsTheFormatting() {
        valor.setValor(1234.5);
        valor.performLongClick();
        // A long click drops the thousands separator and switches to the "." decimal form but
        // keeps four decimals.
        assertEquals("1234.5000", valor.getText().toString());
    }

    @Test
    public void editOnAlertSetsTheValueAndCallsTheListeners() {
        List<Object> calls = new ArrayList<>();
        valor.setTag("campo");
        valor.setOnValorChangedListener(v -> calls.add(v));
        valor.setOnValorAlertListener(value -> calls.add(value));
        valor.setOnValorAlertWithTagListener((value, tag) -> calls.add(value + " " + tag));
        valor.setEditOnAlert(true);
        long now = SystemClock.uptimeMillis();
        // With editOnAlert on, a single ACTION_DOWN is enough to open the value dialog.
        valor.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Introduza o Valor:", shadowOf(dialog).getMessage().toString());
        ((Valor) shadowOf(dialog).getView()).setValor(42.5);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Draining the main looper lets whatever the click posted run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(42.5, valor.getValor(), 0);
        assertEquals("42,5000", valor.getText().toString());
        // Order matters: the changed listener gets the view itself, then the alert listener gets
        // the value, then the tagged one gets value and tag.
        assertEquals(List.of(valor, 42.5, "42.5 campo"), calls);
    }

    @Test
    public void disablingEmptiesTheInputType() {
        valor.setEnabled(false);
        // Disabled means input type 0, so no keyboard input is accepted; enabling gives back
        // ValorInputType.
        assertEquals(0, valor.getInputType());
        valor.setEnabled(true);
        assertEquals(Valor.ValorInputType, valor.getInputType());
        assertTrue(valor.isEnabled());
    }
}
