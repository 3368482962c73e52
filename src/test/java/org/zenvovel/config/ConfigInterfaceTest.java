/*
 * Checks that ConfigInterface options keep their values in the app's preferences. freshInstance
 * clears the static singleton, so the next instance(context) starts anew, as after a restart.
 * Values set through string, boolean, enum and integer-range options must be read back by the new
 * instance, and integer ranges are clamped on write.
 */
package org.zenvovel.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zenvovel.util.Direction;

/**
 * Reader settings are written to the app's preferences: a value set through one option object is
 * read by a new ConfigInterface (as after a restart).
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigInterfaceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reflection resets the private static _instance so that instance(context) builds a new object
     * and cannot return cached option values.
     */
    private ConfigInterface freshInstance() throws Exception {
        Field field = ConfigInterface.class.getDeclaredField("_instance");
        field.setAccessible(true);
        field.set(null, null);
        return ConfigInterface.instance(context);
    }

    @Test
    public void optionsSurviveNewInstance() throws Exception {
        ConfigInterface config = freshInstance();
        // Before any write, the option gives its default, here the empty string.
        assertEquals("", config.stringOption("book-position", "42", "").getValue());
        config.stringOption("book-position", "42", "").setValue("12;3;0");
        config.booleanOption("Scrolling", "continuous", true).setValue(false);
        config.enumOption("Scrolling", "FlickDirection", Direction.rightToLeft).setValue(Direction.up);
        config.integerRangeOption("Options", "LeftMargin", 0, 300, 36).setValue(80);

        ConfigInterface again = freshInstance();
        assertEquals("12;3;0", again.stringOption("book-position", "42", "").getValue());
        assertFalse(again.booleanOption("Scrolling", "continuous", true).getValue());
        assertEquals(Direction.up, again.enumOption("Scrolling", "FlickDirection", Direction.rightToLeft).getValue());
        assertEquals(80, again.integerRangeOption("Options", "LeftMargin", 0, 300, 36).getValue());
        // Name "43" in the same group is a separate key, so it keeps its default.
        assertEquals("", again.stringOption("book-position", "43", "").getValue());
    }

    @Test
    public void integerRangeIsClamped() throws Exception {
        // Range 1..10 with default 3. Setting 25 is stored as 10, and setting -4 is stored as 1.
        IntegerRangeOption option = freshInstance().integerRangeOption("LookNFeel", "MinScreenBrightnessLevel", 1, 10, 3);
        assertEquals(3, option.getValue());
        option.setValue(25);
        assertEquals(10, option.getValue());
        option.setValue(-4);
        assertEquals(1, option.getValue());
    }
}
