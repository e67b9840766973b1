/*
 * Tests three text clock widgets and their configure screens with native graphics. It places a
 * widget, counts pixels of one colour in the bitmap it draws, edits the screen's fields and
 * switches, and checks the "ACW" preferences and the next redraw. configure is the shared walk
 * through one screen. The other tests cover taps reaching the right screen among several widgets,
 * the seconds colour, return from the colour picker, and a screen recreated while its confirm
 * dialog is up. Each redraw comes from an explicit update broadcast to the provider, then an idle
 * of the main looper.
 */
package com.nornevan.androidclockwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;

import com.nornevan.androidclockwidgets.Util.ColorPickerActivity;

import java.util.Arrays;
import java.util.function.IntPredicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextWidgetsTest {

    /** Light pixels, as the default white time draws, and green ones, as the test's colour. */
    private static final IntPredicate WHITE = p -> Color.alpha(p) > 128 && Color.red(p) > 200 && Color.green(p) > 200 && Color.blue(p) > 200;
    /**
     * Green must beat red and blue by more than 100, so white or grey pixels never count.
     */
    private static final IntPredicate GREEN = p -> Color.alpha(p) > 128 && Color.green(p) > Color.red(p) + 100 && Color.green(p) > Color.blue(p) + 100;

    @Test
    public void standardTextScreenSavesWhatTheWidgetDraws() {
        // Colour 3 is the personal-text colour for StandardText and TextClock.
        configure(StandardTextWidget.class, R.id.imageView15, CenterTextWidgetConfigureActivity.class, "centertext_", 3);
    }

    @Test
    public void textClockScreenSavesWhatTheWidgetDraws() {
        configure(TextClockWidget.class, R.id.imageView22, TextClockWidgetConfigureActivity.class, "textclock_", 3);
    }

    @Test
    public void textLineScreenSavesWhatTheWidgetDraws() {
        // TextLine draws its date and personal texts in colour 2.
        configure(TextLineWidget.class, R.id.imageView11, TextLineWidgetConfigureActivity.class, "textline_", 2);
    }

    @Test
    public void textWidgetsPlacedTogetherEachOpenTheirOwnScreen() {
        // Three different providers side by side; each tap must open its own class, not the last
        // one configured.
        int standard = HomeScreen.place(StandardTextWidget.class);
        int clock = HomeScreen.place(TextClockWidget.class);
        int line = HomeScreen.place(TextLineWidget.class);
        assertEquals(CenterTextWidgetConfigureActivity.class, HomeScreen.tap(standard, R.id.imageView15).getClass());
        assertEquals(TextClockWidgetConfigureActivity.class, HomeScreen.tap(clock, R.id.imageView22).getClass());
        assertEquals(TextLineWidgetConfigureActivity.class, HomeScreen.tap(line, R.id.imageView11).getClass());
    }

    @Test
    public void textClockDrawsSecondsInColourFourOnlyWhileTheyAreOn() {
        // Yellow: red and green high, blue low.
        IntPredicate yellow = p -> Color.alpha(p) > 128 && Color.red(p) > 200 && Color.green(p) > 200 && Color.blue(p) < 80;
        int id = HomeScreen.place(TextClockWidget.class);
        assertTrue(count(HomeScreen.bitmap(id, R.id.imageView22), yellow) > 0);
        Switch seconds = HomeScreen.tap(id, R.id.imageView22).findViewById(R.id.switch2);
        // setChecked fires the switch's listener with no save step; the next redraw must then draw
        // no yellow at all.
        seconds.setChecked(false);
        assertEquals(0, count(redraw(TextClockWidget.class, id, R.id.imageView22), yellow));
    }

    @Test
    public void textClockScreenBackFromThePickerShowsThePickedColourAndKeepsUnsetOnes() {
        // Started directly with the placed widget's id as the extra the screen reads.
        ActivityController<TextClockWidgetConfigureActivity> controller = Robolectric.buildActivity(TextClockWidgetConfigureActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, HomeScreen.place(TextClockWidget.class))).setup();
        controller.get().findViewById(R.id.btColor4).performClick();
        // The picker is built from the intent the screen started, so it gets the extras the screen
        // put in.
        Activity picker = Robolectric.buildActivity(ColorPickerActivity.class, shadowOf(controller.get()).getNextStartedActivity()).setup().get();
        EditText field = picker.findViewById(R.id.colorText);
        // Empty text is rejected with the bad_color toast before a valid value is saved.
        field.setText("");
        picker.findViewById(R.id.btSave).performClick();
        assertEquals(picker.getString(R.string.bad_color), ShadowToast.getTextOfLatestToast());
        field.setText("#FF00FF00");
        picker.findViewById(R.id.btSave).performClick();
        assertTrue(picker.isFinishing());

        // Replays the return from the picker, so the screen reloads colour 4 when it resumes.
        controller.pause().stop().restart().start().resume();
        assertEquals("#FF00FF00", ((EditText) controller.get().findViewById(R.id.ColorText04)).getText().toString());
        // The grey date colour stays grey, not the white of a missing default.
        assertEquals(0xFF808080, prefs().getInt("textclock_color2", 0));
    }

    @Test
    public void screenTurnedWithTheConfirmDialogUpStaysOpenWithoutTheDialog() {
        ActivityController<TextLineWidgetConfigureActivity> controller = Robolectric.buildActivity(TextLineWidgetConfigureActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, HomeScreen.place(TextLineWidget.class))).setup();
        controller.get().findViewById(R.id.btAdd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Recreation acts like a rotation: the fragment tagged "confirm" must not come back, and
        // the screen stays open.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("confirm"));
        assertFalse(controller.get().isFinishing());
    }

    /**
     * Places the widget, checks that it draws its default white time and that a tap opens its
     * configure screen. There sets the personal text colour to green (colour 1 gets bad values),
     * types the personal text, turns perspective on, each through the screen's controls, and checks
     * the keys and the next draws; then confirms Add.
     */
    private void configure(Class<? extends AppWidgetProvider> widget, int image, Class<?> screenClass, String prefix, int textColour) {
        int id = HomeScreen.place(widget);
        assertTrue(count(HomeScreen.bitmap(id, image), WHITE) > 0);
        Activity screen = HomeScreen.configure(id);
        assertEquals(screen.getClass(), HomeScreen.tap(id, image).getClass());
        assertEquals(screenClass, screen.getClass());
        // Colour 1 as stored before the bad entries; it must be unchanged after them.
        int colour1 = prefs().getInt(prefix + "color1", 0);

        EditText colour = screen.findViewById(colourField(textColour));
        colour.setText("#FF00FF00");
        // Typing alone stores the colour, because the field saves as it is edited.
        assertEquals(0xFF00FF00, prefs().getInt(prefix + "color" + textColour, 0));
        // Green pixels before the personal text exists; the text drawn in green must raise this
        // count.
        long greenBefore = count(redraw(widget, id, image), GREEN);

        EditText bad = screen.findViewById(R.id.ColorText01);
        // "#12" is too short and "#FFGG0000" has non-hex digits; only the second toast is read,
        // but neither may change colour 1.
        bad.setText("#12");
        bad.setText("#FFGG0000");
        assertEquals("Wrong Color Format", ShadowToast.getTextOfLatestToast());
        assertEquals(colour1, prefs().getInt(prefix + "color1", 0));

        EditText text = screen.findViewById(R.id.ptext1);
        text.setText("Hello there");
        assertEquals("Hello there", prefs().getString(prefix + "perstext1", ""));
        Bitmap withText = redraw(widget, id, image);
        assertTrue(count(withText, GREEN) > greenBefore);

        Switch perspective = screen.findViewById(R.id.switch1);
        perspective.setChecked(true);
        assertTrue(prefs().getBoolean(prefix + "perspective", false));
        // Perspective must double the bitmap's height.
        assertEquals(withText.getHeight() * 2, redraw(widget, id, image).getHeight());

        SeekBar size = screen.findViewById(R.id.fontSizeSeekBar);
        // Only screens with a fontSizeSeekBar run this; findViewById returns null on the others.
        if (size != null) {
            // TextClock only: the widget reads the size as a float.
            size.setProgress(100);
            // A delta of 0 demands exactly 100.
            assertEquals(100f, prefs().getFloat(prefix + "font_size", 0), 0);
            redraw(widget, id, image);
        }

        screen.findViewById(R.id.btAdd).performClick();
        // Idling shows the confirm dialog; its positive button then finishes the screen with
        // RESULT_OK and the widget's id.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    private static int colourField(int n) {
        // Any index other than 2 maps to field 3, so only 2 and 3 give the intended field.
        return n == 2 ? R.id.ColorText02 : R.id.ColorText03;
    }

    /** What the widget draws on its next update. */
    private static Bitmap redraw(Class<? extends AppWidgetProvider> widget, int id, int image) {
        Context context = RuntimeEnvironment.getApplication();
        // The explicit component sends it only to this provider, and the single id redraws only
        // this widget.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(context, widget))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        // Idling runs the provider's receiver before the bitmap is read.
        shadowOf(Looper.getMainLooper()).idle();
        return HomeScreen.bitmap(id, image);
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE, the same "ACW" file the widgets use.
        return RuntimeEnvironment.getApplication().getSharedPreferences("ACW", 0);
    }

    private static long count(Bitmap bitmap, IntPredicate colour) {
        // One int per pixel, so the array is as large as width × height.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Counts matching pixels anywhere; the tests compare counts, not positions.
        return Arrays.stream(pixels).filter(colour).count();
    }
}
