/*
 * Checks MaskFormatter and MaskingTextWatcher: how the phone mask formats text as it is set into
 * an EditText, which characters it drops, and how strict and lenient literal matching differ. The
 * tests run under Robolectric with a plain Application, so none of the app's own setup runs.
 */
package com.melvetra.pushcard.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.widget.EditText;

import java.text.ParseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MaskFormatterTest {

    /**
     * Ten # digit slots, separated by a leading space, a space and two hyphens as literals.
     */
    private static final String PHONE_MASK = " ### ###-##-##";

    /**
     * The watcher is attached before setText, so it sees the whole string as one change; the
     * field's final text is returned.
     */
    private String typed(String mask, String text) {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.addTextChangedListener(new MaskingTextWatcher(mask));
        field.setText(text);
        return field.getText().toString();
    }

    @Test
    public void phoneFieldFormatsDigitsAsTyped() {
        // "9161234567" fills all ten slots, with the literals placed between the digit groups.
        assertEquals(" 916 123-45-67", typed(PHONE_MASK, "9161234567"));
        // Five digits end after "12" without the hyphen that would follow.
        assertEquals(" 916 12", typed(PHONE_MASK, "91612"));
        // A partial number does not end on a literal.
        assertEquals(" 916", typed(PHONE_MASK, "916"));
    }

    @Test
    public void phoneFieldDropsWhatTheMaskRefuses() {
        // The "x" is dropped, leaving the digits 916123, which format as " 916 123".
        assertEquals(" 916 123", typed(PHONE_MASK, "91x6123"));
        // Thirteen digits fill the ten slots, and the last three are dropped.
        assertEquals(" 916 123-45-67", typed(PHONE_MASK, "9161234567890"));
    }

    @Test
    public void strictLiteralsMustMatchTheInput() throws ParseException {
        // The placeholder fills empty slots: "(12" becomes "(12_)".
        MaskFormatter formatter = new MaskFormatter("(###)");
        formatter.setPlaceholder('_');
        assertEquals("(12_)", formatter.format("(12"));
        // "12" is refused because its first character does not match the "(" literal, so the error
        // offset is 0.
        try {
            formatter.format("12");
            fail();
        } catch (ParseException e) {
            assertEquals(0, e.getErrorOffset());
        }
        // After setAllowInvalid(false), the same input is accepted: the literal is inserted and
        // the digits fill the slots.
        formatter.setAllowInvalid(false);
        assertEquals("(12_)", formatter.format("12"));
    }
}
