/*
 * Draws a flip-clock home-screen widget as bitmaps and keeps it updating every second. Each
 * broadcast enters onReceive, which records whether any widget is on an interactive screen and,
 * once per process, starts a static one-second timer that calls drawWidget. drawWidget paints
 * hours, minutes, an AM/PM tag and two divider lines onto a bitmap, pushes it with
 * partiallyUpdateAppWidget and re-arms an AUTO_UPDATE alarm. At second 58, with the flip setting
 * on and below API 33, drawWidget starts a worker thread that runs animateFlip, which pushes
 * warped plate frames onto two other image views. The instance flag canUpdate stops drawWidget
 * from pushing or re-arming while a flip runs. Lifecycle callbacks start a foreground service,
 * schedule or cancel the alarm and stop the timer.
 */
package com.nornevan.androidclockwidgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.text.TextPaint;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

import androidx.core.content.res.ResourcesCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import util.IntentHelper;
import util.DialogHelper;
import util.ForegroundPolicy;

public class FlipClockWidget extends AppWidgetProvider {
    public static long timerDuration = 5 * 1000;
    public static Integer tickInterval = 5 * 1000;
    public static Integer updateCount = 0;
    private static Time currentTime, tickTime;
    public static boolean busy = false;
    /**
     * Minute last seen by onReceive, or copied from tickMinute after each tick; tickMinute is the
     * minute read at the start of that tick.
     */
    public static int lastMinute;
    public static int tickMinute;
    public static int counter = 0;
    /**
     * Both draw methods fill these from the current time: 10:30:15 gives fractionalMinute 30 +
     * 15/60 = 30.25 and fractionalHour 10 + 30.25/60 ≈ 10.504.
     */
    private float fractionalHour;
    private float floatSecond;
    private float fractionalMinute;
    private Time time;
    private final int initialState = 0;
    /**
     * scheduleAlarm and cancelAlarm both use this request code, so they build the same
     * PendingIntent for the AUTO_UPDATE broadcast.
     */
    private final int alarmRequestCode = 123;
    private final int frameDelay = 10000;
    public boolean animating = false;
    /**
     * While false, drawWidget still renders but neither pushes bitmaps nor re-arms the alarm. The
     * gate holds across the second-58 call, the animation thread and the ticker because they share
     * one provider instance. A provider built for a later broadcast gets its own flag, which the
     * constructor sets to true.
     */
    public boolean canUpdate;
    /**
     * Shared by every provider instance. Null means no timer is running: onReceive creates one,
     * and onDisabled and onFinish set it back to null.
     */
    static CountDownTimer ticker = null;
    /**
     * Stored by every onReceive before anything else runs. isScreenOn and onRestored read it, so
     * they rely on an onReceive having run first. That holds for callbacks dispatched from
     * super.onReceive.
     */
    public static Context appContext;
    public static boolean debugLogging = true;
    /**
     * True only when at least one widget id exists and the screen is interactive. It is recomputed
     * on each broadcast, and onUpdate does nothing while it is false.
     */
    public static boolean widgetActive = false;

    public FlipClockWidget() {
        canUpdate = true;
    }

    /**
     * Runs on the worker thread started by drawWidget and blocks it for all 201 frames, pushing
     * each one with partiallyUpdateAppWidget. Frames 0..99 fold the current digits on imageView9, and
     * frames 100..200 unfold the lower half of the next ones. min is the minute read at second 58,
     * and the next minute is derived from it, not from the clock at the end.
     */
    private void animateFlip(Context context, final int min)  {
        // Separate RemoteViews let the folding-plate frames target imageView9 and the next-minute
        // half target imageView10 independently.
        RemoteViews upd4 = new RemoteViews("com.nornevan.androidclockwidgets", R.layout.flipclock_widget);
        RemoteViews upd5 = new RemoteViews("com.nornevan.androidclockwidgets", R.layout.flipclock_widget);
        ComponentName componentName = new ComponentName(context.getPackageName(), getClass().getName());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        SharedPreferences sharedPref = context.getSharedPreferences("ACW", Context.MODE_PRIVATE);
        busy = DialogHelper.isPurchased();

        boolean secondsVisible = sharedPref.getBoolean("flipclock_secswitch", true);
        boolean perspective = sharedPref.getBoolean("flipclock_perspective", false);
        final boolean is24h = sharedPref.getBoolean("flipclock_24h", false);

        time = new Time();
        time.setToNow();

        int hour = time.hour;
        int minute = time.minute;
        int second = time.second;
        int day = time.monthDay;

        String minuteString;
        // The next-minute label is derived from min and wraps around: 59 gives "00", 8 gives "09"
        // and 42 gives "43".
        if(min == 59){
            minuteString  = "00";
        }
        else {
            if (min + 1 < 10) {
                minuteString = "0" + String.valueOf(min + 1);
            } else {
                minuteString = String.valueOf(min + 1);
            }
        }

        String hourString, minString;
        if (hour >= 10){
            hourString = Integer.toString(hour);
        }
        else{
            hourString = String.format("0%s", Integer.toString(hour));
        }
        if (minute >= 10){
            minString = Integer.toString(minute);
        }
        else{
            minString = String.format("0%s", Integer.toString(minute));
        }
        fractionalMinute = minute + (float) second/60f;
        fractionalHour = hour + fractionalMinute/60f;
        floatSecond = (float) second;

        Resources r = context.getResources();
        Drawable bkg = r.getDrawable(R.drawable.flipclock_bkg_1440);
        int bkgW = bkg.getIntrinsicWidth();
        int bkgH = bkg.getIntrinsicHeight();

        // Pixels go to dp (truncated) and back to pixels (rounded). At density 3, 1440 px gives
        // 480 dp and then 1440 px. At density 2.75, 1440 px gives 523 dp, then 1438.25 + 0.5,
        // which is 1438 px. Halving the result gives the face centre.
        int dpBkgW = toDp(bkgW);
        int dpBkgH = toDp(bkgH);
        int bkgW2 = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpBkgW, r.getDisplayMetrics()) + 0.5f);
        int bkgH2 = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpBkgH, r.getDisplayMetrics()) + 0.5f);

        int offsetX = bkgW2 / 2;
        int offsetY = bkgH2 / 2;

        // The frame bitmaps have a fixed 1640 x 709 size that does not depend on the face. All
        // warp coordinates below use this space, in which 354.5 is the vertical middle.
        Bitmap animTop = Bitmap.createBitmap(1640, 709, Bitmap.Config.ARGB_8888);
        Bitmap animBot = Bitmap.createBitmap(1640, 709, Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(animTop);
        final Canvas canvas2 = new Canvas(animBot);

        Date date = new Date();

        Typeface font = ResourcesCompat.getFont(context, R.font.anton_regular);
        int text_bottomY = 615;
        int hourOffs = -325;
        int minOffs = 393;

        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setLetterSpacing(0.2f);
        paint.setTextSize(50);
        paint.setColor(Color.WHITE);
        paint.setTypeface(font);

        TextPaint paint2 = new TextPaint();
        paint2.setTypeface(font);
        paint2.setAntiAlias(true);
        paint2.setColor(Color.WHITE);
        paint2.setTextSize(600);
        paint2.setLetterSpacing(0.0f);
        paint2.setTextAlign(Paint.Align.CENTER);

        // txtH is the current hour, "01".."12" with hh or "00".."23" with HH. It is parsed so the
        // rollover below can add one. A parse failure leaves parsedHour at 0, which makes the next
        // hour 1.
        SimpleDateFormat simpleDateFormat = is24h == true ? new SimpleDateFormat("HH") : new SimpleDateFormat("hh");
        final String txtH = simpleDateFormat.format(date);
        int parsedHour = 0;
        String hourString2 = "";

        try{
            int i = Integer.parseInt( txtH.toString() );
            parsedHour = i;
        }
        catch( NumberFormatException x )
        {
            System.out.println( "Could not parse " + x );
        }

        // hour shown after the flip at the end of an hour
        if(minute == 59){
            // Rollover examples: in 12-hour mode 12 becomes 1 and 11 becomes 12; in 24-hour mode
            // 23 becomes 0 and 12 becomes 13. The result is padded to two digits, such as "01".
            // hourString2 stays empty unless minute is 59, and every use of it carries the same
            // minute == 59 guard.
            int nextHour = 0;
            if(parsedHour == 12 && !is24h){
                nextHour = 1;
            }
            else if (parsedHour == 23){
                nextHour = 0;
            }
            else{
                nextHour = parsedHour + 1;
            }

            if(nextHour < 10){
                hourString2  = "0" + String.valueOf(nextHour);
            }
            else {
                hourString2 = String.valueOf(nextHour);
            }
        }

        // The width is measured with the 50 px paint but the text is drawn with the 600 px centred
        // paint2, so the measured width only shifts the centre slightly. With the 1640 px frame
        // and a 40 px width, the hours sit at 820 - 20 - 325 = 475 and the minutes at 820 - 20 +
        // 393 = 1193.
        int offsetXt =  (int) paint.measureText(txtH);
        hourOffs = canvas.getWidth() / 2 - offsetXt / 2 - 325;
        paint2.setColor(Color.WHITE);
        paint2.setTextSize(600);
        paint2.setLetterSpacing(0.0f);

        DateFormat dateFormat = new SimpleDateFormat("mm");
        final String strDate = dateFormat.format(date);
        offsetXt =  (int) paint.measureText(strDate);
        minOffs = canvas.getWidth() / 2 - offsetXt / 2 + 393;

        Drawable div = r.getDrawable(R.drawable.flipclock_line_1440);
        int wi = div.getIntrinsicWidth();
        int he = div.getIntrinsicHeight();
        int of_x = wi / 2;
        int of_y = he / 2;
        // The dividers are centred 366 px left and right of the face centre and are drawn 2 px
        // taller than the drawable's intrinsic height.
        div.setBounds(offsetX - of_x - 366, offsetY - of_y - 1, offsetX + of_x - 366, offsetY + of_y + 1);
        Drawable div2 = r.getDrawable(R.drawable.flipclock_line_1440);
        int wi2 = div2.getIntrinsicWidth();
        int he2 = div2.getIntrinsicHeight();
        int of_x2 = wi2 / 2;
        int of_y2 = he2 / 2;
        div2.setBounds(offsetX - of_x2 + 366, offsetY - of_y2 - 1, offsetX + of_x2 + 366, offsetY + of_y2 + 1);

        // ns is the length of one 60 fps frame in nanoseconds, about 16,666,667, used to express
        // delta in frame units.
        long lastTime = System.nanoTime();
        int fps = 60;
        double delta = 0;
        double ns = 1000000000.0 / fps;
        long timer = System.currentTimeMillis();
        float oldTransValue = 0;
        // Phase two starts from 354.5, the middle of the 709 px height, which is where phase one
        // leaves the plate folded flat.
        float oldTransValue2 = 709-354.5f;

        // frames 0..99 fold the top plate down, frames 100..200 unfold the bottom plate
        for(int i = 0; i <=200; i++)
        {
            long now = System.nanoTime();
            // frame time measured in 60 fps frames
            delta = (now - lastTime) / ns;

            // Only on frame 10, the next minute's upper half is drawn once onto animBot and pushed
            // to imageView10, so it is in place while the current plate folds away on imageView9.
            // Clearing canUpdate again keeps ticker-driven drawWidget calls from pushing the
            // static face during the flip.
            if(i == 10){
                canUpdate = false;
                String strDate3 = dateFormat.format(new Date());

                // draw top plate bottom
                Drawable minutePlate = r.getDrawable(R.drawable.flipclock_top_1440);
                Drawable hourPlate = r.getDrawable(R.drawable.flipclock_top_1440);
                int BUP_x1 = offsetX - 354;
                int BUP_y1 = offsetY - 177 - 177;
                int BUP_x2 = offsetX + 354;
                int BUP_y2 = offsetY + 177 - 177;
                minutePlate.setBounds(BUP_x1 + 366, BUP_y1, BUP_x2 + 366, BUP_y2);
                // The hour plate and hour digits are drawn only at minute 59, because only then
                // does the hour change with the flip.
                if(minute == 59) {
                    hourPlate.setBounds(BUP_x1 - 366, BUP_y1, BUP_x2 - 366, BUP_y2);
                }
                if(minute == 59) {
                    hourPlate.draw(canvas2);
                }
                minutePlate.draw(canvas2);
                // Clipping to rows 0..354 leaves only the upper half of digits whose baseline is
                // at 615.
                Rect clipRect2 = new Rect(0, 0, 1640, 355);//top
                clipRect2.inset(0, 0);
                canvas2.save();
                canvas2.clipRect(clipRect2, Region.Op.INTERSECT);
                canvas2.drawText(minuteString, minOffs, 615, paint2);
                if(minute == 59) {
                    canvas2.drawText(hourString2, hourOffs, 615, paint2);
                }
                div2.draw(canvas2);
                if(minute == 59) {
                    div.draw(canvas2);
                }
                canvas2.restore();

                upd5.setImageViewBitmap(R.id.imageView10,animBot);
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), upd5);
            }

            // On frame 200, canUpdate is restored before drawWidget runs. With the flag true,
            // drawWidget pushes the static face for the new minute, blanks imageView9 and
            // imageView10, and re-arms the alarm. animBot is then cleared and pushed. The
            // phase-two draw for frame 200 still runs later in this same iteration.
            if(i == 200){
                canUpdate = true;
                drawWidget(context, false);
                canvas2.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                upd5.setImageViewBitmap(R.id.imageView10, animBot);
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), upd5);
            }

            if (i < 100)
            {
                // oldTransValue is the running sum of 1.02202^k for k = 0..i, so each frame moves
                // further than the last. After frame 99 it reaches (1.02202^100 - 1)/0.02202 ≈
                // 355.6, just past 354.5, so the top and bottom edges meet at the middle. The sum
                // grows before the delta check, so skipped frames do not slow the timeline.
                oldTransValue = (float) (oldTransValue + Math.pow(1.02202, i));
                // A frame is neither drawn nor pushed if more than 4 frame units (about 66.7 ms)
                // passed since the previous iteration. The loop has no sleep, so the drawing and
                // push calls alone set its pace.
                if (delta < 4) {
                Matrix mm = new Matrix();
                float[] src = new float[8];
                src[0] = 0;
                src[1] = 0;
                src[2] = 0;
                src[3] = 709;
                src[4] = 1640;
                src[5] = 0;
                src[6] = 1640;
                src[7] = 709;
                float[] dst = new float[8];
                // The top edge widens by i on each side while the bottom edge narrows by i. At i =
                // 99 the top spans -99..1739 and the bottom 99..1541, which tilts the plate in
                // perspective as it falls.
                dst[0] = 0 - i;
                dst[1] = 0 + oldTransValue;
                dst[2] = 0 + i;
                dst[3] = 709 - oldTransValue;
                dst[4] = 1640 + i;
                dst[5] = 0 + oldTransValue;
                dst[6] = 1640 - i;
                dst[7] = 709 - oldTransValue;
                // With four point pairs, setPolyToPoly maps the whole bitmap rectangle onto the
                // quadrilateral. setMatrix replaces the previous matrix, so the warps do not build
                // up across frames.
                mm.setPolyToPoly(src, 0, dst, 0, 4);
                canvas.setMatrix(mm);

                Drawable minutePlate = r.getDrawable(R.drawable.flipclock_top_1440);
                Drawable unusedPlate = r.getDrawable(R.drawable.flipclock_top_1440);
                Drawable hourPlate = r.getDrawable(R.drawable.flipclock_top_1440);
                int BUP_x1 = offsetX - 354;
                int BUP_y1 = offsetY - 177 - 177;
                int BUP_x2 = offsetX + 354;
                int BUP_y2 = offsetY + 177 - 177;
                minutePlate.setBounds(BUP_x1 + 366, BUP_y1, BUP_x2 + 366, BUP_y2);

                minutePlate.draw(canvas);

                if(minute == 59) {
                    hourPlate.setBounds(BUP_x1 - 366, BUP_y1, BUP_x2 - 366, BUP_y2);
                }
                if(minute == 59) {
                    hourPlate.draw(canvas);
                }

                Rect clipRect = new Rect(0, 0, 1640, 355);//top
                clipRect.inset(0, 0);
                canvas.save();
                canvas.clipRect(clipRect, Region.Op.INTERSECT);
                // Phase one shows the current minute and hour, both formatted from the Date taken
                // when the animation began.
                canvas.drawText(strDate, minOffs, text_bottomY, paint2);
                if(minute == 59) {
                    canvas.drawText(txtH, hourOffs, text_bottomY, paint2);
                }
                div2.draw(canvas);
                if(minute == 59) {
                    div.draw(canvas);
                }

                    canvas.restore();
                upd4.setImageViewBitmap(R.id.imageView9, animTop);
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), upd4);
                // The bitmap is cleared after each push so the next frame starts from an empty
                // canvas.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            } else{
                    Log.e("flipclock", "***************************************************************************** frame skipped, delta: " + delta);
            }
            }
            else if (i >= 100)
            {
                String strDate2 = dateFormat.format(new Date());

                // This adds 1.0215^(200 - i); the exponent counts down from 100 to 0, so the steps
                // shrink. Over frames 100..200 the total is (1.0215^101 - 1)/0.0215 ≈ 352.2, so
                // the value ends near 706.7.
                oldTransValue2 = (float) (oldTransValue2 + Math.pow(1.0215, 100 - (i - 100)));

                if (delta < 4) {
                Matrix mm2 = new Matrix();
                float[] src2 = new float[8];
                src2[0] = 0;
                src2[1] = 0;
                src2[2] = 0;
                src2[3] = 709;
                src2[4] = 1640;
                src2[5] = 0;
                src2[6] = 1640;
                src2[7] = 709;
                float[] dst2 = new float[8];
                // This mirrors phase one's horizontal spread. At i = 100 the top spans -100..1740
                // and the bottom 100..1540, which matches where phase one ended. At i = 200 both
                // edges span 0..1640, so the plate lies flat.
                dst2[0] = -100 + (i - 100);
                // oldTransValue2 is already past 354.5, so the top source edge maps below the
                // bottom one and the matrix mirrors the bitmap vertically. By frame 200 the edges
                // sit near 706.7 and 2.3, which is almost the full height.
                dst2[1] = 0 + oldTransValue2;
                dst2[2] = 0 + 100 - (i - 100);
                dst2[3] = 709 - oldTransValue2;
                dst2[4] = 1740 - (i - 100);
                dst2[5] = 0 + oldTransValue2;
                dst2[6] = 1540 + (i - 100);
                dst2[7] = 709 - oldTransValue2;
                mm2.setPolyToPoly(src2, 0, dst2, 0, 4);
                canvas.setMatrix(mm2);

                Drawable minutePlate = r.getDrawable(R.drawable.flipclock_bottom_1440);
                Drawable hourPlate = r.getDrawable(R.drawable.flipclock_bottom_1440);
                int BUP_x1 = offsetX - 354;
                int BUP_y1 = offsetY - 177 - 177;
                int BUP_x2 = offsetX + 354;
                int BUP_y2 = offsetY + 177 - 177;
                minutePlate.setBounds(BUP_x1 + 366, BUP_y1, BUP_x2 + 366, BUP_y2);

                minutePlate.draw(canvas);

                if(minute == 59) {
                    hourPlate.setBounds(BUP_x1 - 366, BUP_y1, BUP_x2 - 366, BUP_y2);
                }
                if(minute == 59) {
                    hourPlate.draw(canvas);
                }
                // clip to top on upper layer to hide text.
                Rect clipRect = new Rect(0, 0, 1640, 355);//top
                clipRect.inset(0, 0);

                canvas.save();
                canvas.clipRect(clipRect, Region.Op.INTERSECT);

                canvas.save();
                // The digits are mirrored about y 353, which moves the 615 baseline to 91, and are
                // clipped to rows 0..355. The matrix then mirrors the bitmap once more, so the two
                // mirrors cancel and the next digits read upright as the lower plate unfolds.
                canvas.scale(1f, -1f, minOffs, 353);//bottom
                canvas.drawText(minuteString, minOffs, text_bottomY, paint2);
                if(minute == 59) {
                    canvas.drawText(hourString2, hourOffs, text_bottomY, paint2);
                }
                canvas.restore();

                div2.draw(canvas);
                if(minute == 59) {
                    div.draw(canvas);
                }

                canvas.restore();

                upd4.setImageViewBitmap(R.id.imageView9, animTop);

                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), upd4);


                }
                    else{
                        Log.e("flipclock", "**************************************************************** frame skipped > 200, delta: " + delta);
                    }

                if (i == 200) {
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);
                    upd4.setImageViewBitmap(R.id.imageView9, animTop);
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), upd4);
                }

                // Each drawn phase-two frame is cleared after its push so the next one starts
                // empty.
                if (delta < 4) {
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                }
            }

            // lastTime moves forward on every iteration, skipped frames included, so delta
            // measures only the latest iteration and not a backlog.
            lastTime = now;
        }
    }

    /**
     * Divides by the system display density and truncates, so 1440 px at density 2.75 gives 523.
     */
    public static int toDp(int in) //converts pixels to device independent pixels
    {
        return (int) (in / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Renders the static face into layer1 and pushes all three image views. Passing draw2 as true
     * suppresses re-arming the alarm, which onDisabled relies on. At second 58 it also starts the
     * flip animation.
     */
    public void drawWidget(Context context, Boolean draw2){
        SharedPreferences sharedPref = context.getSharedPreferences("ACW", Context.MODE_PRIVATE);
        busy = true;

        boolean animFlipSwitch = sharedPref.getBoolean("flipclock_flipswitch", true);
        boolean perspective = sharedPref.getBoolean("flipclock_perspective", false);
        final boolean is24h = sharedPref.getBoolean("flipclock_24h", false);
        int sdkVer = Build.VERSION.SDK_INT;
        // From API 33 on, the flip is turned off whatever the preference says.
        if(sdkVer >= Build.VERSION_CODES.TIRAMISU) {
            if (debugLogging) Log.e("flipclock", "API Level: " + sdkVer);
            animFlipSwitch = false; // no flip animation from API level 33 on
        }

        // Each RemoteViews carries one bitmap and is pushed on its own partial update.
        RemoteViews top = new RemoteViews("com.nornevan.androidclockwidgets", R.layout.flipclock_widget);
        RemoteViews middle = new RemoteViews("com.nornevan.androidclockwidgets", R.layout.flipclock_widget);
        RemoteViews bottom = new RemoteViews("com.nornevan.androidclockwidgets", R.layout.flipclock_widget);
        ComponentName componentName = new ComponentName(context.getPackageName(), getClass().getName());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());

        time = new Time();
        time.setToNow();

        int hour_ = time.hour;
        int minute = time.minute;
        int second = time.second;
        int day = time.monthDay;

        String hourString, minString;
        if (hour_ >= 10){
            hourString = Integer.toString(hour_);
        }
        else{
            hourString = String.format("0%s", Integer.toString(hour_));
        }
        if (minute >= 10){
            minString = Integer.toString(minute);
        }
        else{
            minString = String.format("0%s", Integer.toString(minute));
        }
        fractionalMinute = minute + (float) second/60f;
        fractionalHour = hour_ + fractionalMinute/60f;
        floatSecond = (float) second;

        Resources r = context.getResources();
        Drawable bkg = r.getDrawable(R.drawable.flipclock_bkg_1440);
        int bkgW = bkg.getIntrinsicWidth();
        int bkgH = bkg.getIntrinsicHeight();

        int dpBkgW = toDp(bkgW);
        int dpBkgH = toDp(bkgH);
        int bkgW2 = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpBkgW, r.getDisplayMetrics()) + 0.5f);
        int bkgH2 = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpBkgH, r.getDisplayMetrics()) + 0.5f);

        int offsetX = bkgW2 / 2;
        int offsetY = bkgH2 / 2;

        // canvas size depends on the screen width and the perspective setting

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Screen width in pixels; 769 is the threshold that selects the canvas size below.
        int width = metrics.widthPixels;
        int canvasW = bkgW2;
        int canvasH = bkgH2;
        // Canvas size by case: below 769 px with perspective, the width is halved and the height
        // kept; below 769 px without perspective, both are halved; from 769 px with perspective,
        // the height is doubled; otherwise the face size is used. For example, a 1440 x 506 face
        // on a 720 px screen without perspective gets a 720 x 253 canvas.
        if(perspective) {
            if(width < 769){
                canvasW = offsetX;
            }
            else {
                canvasH = bkgH2 * 2;
            }
        }
        else{
            if(width < 769){
                canvasW = offsetX;
                canvasH = offsetY;
            }
        }

        // All three bitmaps share one size. Only layer1 is drawn on; layer2 and layer3 are cleared
        // and pushed to blank imageView10 and imageView9.
        final Bitmap layer1 = Bitmap.createBitmap(canvasW, canvasH, Bitmap.Config.ARGB_8888);
        final Bitmap layer2 = Bitmap.createBitmap(canvasW, canvasH, Bitmap.Config.ARGB_8888);
        final Bitmap layer3 = Bitmap.createBitmap(canvasW, canvasH, Bitmap.Config.ARGB_8888);

        Canvas curCanvas, canvas, bottomCanvas;
        bottomCanvas = new Canvas(layer2);
        canvas = new Canvas(layer3);
        curCanvas = new Canvas(layer1);

        // apply perspective or transform  / resize by ratio.
        boolean isScaled2 = false;
        // Maps a fixed 1440 x 506 source rectangle onto a quadrilateral whose right edge is
        // shorter. On narrow screens the left edge stays 0..506 and the right edge at x 720 spans
        // 100..406. On wide screens the left edge spans 0..1012 and the right edge 200..812.
        if(perspective) {
            Matrix mm22 = new Matrix();
            float[] srcX = new float[8];
            srcX[0] = 0;
            srcX[1] = 0;
            srcX[2] = 0;
            srcX[3] = 506;
            srcX[4] = 1440;
            srcX[5] = 0;
            srcX[6] = 1440;
            srcX[7] = 506;
            float[] dstX = new float[8];
            if(width < 769){
                dstX[0] = 0;
                dstX[1] = 0;
                dstX[2] = 0;
                dstX[3] = 506;
                dstX[4] = 720;
                dstX[5] = 100;
                dstX[6] = 720;
                dstX[7] = 406;
            }
            else {
                dstX[0] = 0;
                dstX[1] = 0;
                dstX[2] = 0;
                dstX[3] = 1012;
                dstX[4] = 1440;
                dstX[5] = 200;
                dstX[6] = 1440;
                dstX[7] = 812;
            }
            mm22.setPolyToPoly(srcX, 0, dstX, 0, 4);
            curCanvas.setMatrix(mm22);
        }
        else{
            float scale = 1.0f;

            // Scales down to fit the smaller canvas while keeping the aspect ratio. For example, a
            // 1440 x 506 face on a 720 x 253 canvas gives min(0.5, 0.5) = 0.5, pivoting on the
            // canvas corner so the whole face lands on it.
            if (canvasW < bkgW || canvasH < bkgH) {
                scale = Math.min((float) canvasW / bkgW, (float) canvasH / bkgH);
                isScaled2 = true;
                curCanvas.save();
                curCanvas.scale(scale, scale);
            }
        }

        // draw background
        int wi = bkg.getIntrinsicWidth();
        int he = bkg.getIntrinsicHeight();
        int of_x = wi / 2;
        int of_y = he / 2;

        // The background is centred on offsetX and offsetY at its intrinsic size. When scaling is
        // on, the canvas shrinks it.
        bkg.setBounds(offsetX - of_x, offsetY - of_y, offsetX + of_x, offsetY + of_y);
        bkg.draw(curCanvas);

        curCanvas.save();

        // The thread receives the minute read at second 58, and animateFlip builds the next-minute
        // label from it.
        final int savedMinute = minute;

        Date date = new Date();
        Typeface font = ResourcesCompat.getFont(context, R.font.anton_regular);

        // canUpdate is cleared before the thread starts, so this call neither pushes nor re-arms.
        // The thread sleeps 10 ms and then runs animateFlip, whose frame 200 restores updates. A
        // flip starts only when a draw happens at second 58 exactly.
        if(second == 58 && animFlipSwitch){
            canUpdate = false;
            Thread th = new Thread(){
                @Override
                public void run() {
                    try {
                        canUpdate = false;
                        Thread.sleep(10);
                        animateFlip(context, savedMinute);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            };
            th.start();
        }

        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setLetterSpacing(0.2f);
        paint.setTextSize(50);
        paint.setColor(Color.WHITE);
        paint.setTypeface(font);

        TextPaint paint2 = new TextPaint();
        paint2.setTypeface(font);
        paint2.setAntiAlias(true);
        paint2.setColor(Color.WHITE);
        paint2.setTextSize(600);
        paint2.setLetterSpacing(0.0f);
        paint2.setTextAlign(Paint.Align.CENTER);

        SimpleDateFormat simpleDateFormat = is24h == true ? new SimpleDateFormat("HH") : new SimpleDateFormat("hh");
        final String strDate = simpleDateFormat.format(date);
        int offsetXt =  (int) paint.measureText(strDate);
        // Integer halves: with a 1440 px face (offsetX 720) and a 40 px measured width, offs = 720 - 20 - 325
        // = 375. With the centred paint this is the centre of the hour digits.
        float offs = offsetX - offsetXt / 2;
        offs = offs - 325;
        float verticalOffs = 615;
        curCanvas.drawText(strDate, offs, verticalOffs, paint2);

        paint2.setColor(Color.WHITE);
        paint2.setTextSize(600);
        paint2.setLetterSpacing(0.0f);

        DateFormat dateFormat = new SimpleDateFormat("mm");
        final String strDate2 = dateFormat.format(date);
        offsetXt =  (int) paint.measureText(strDate2);
        float offs2 = offsetX - offsetXt / 2;
        offs2 = offs2 + 393;
        verticalOffs = 615;
        curCanvas.drawText(strDate2, offs2, verticalOffs, paint2);

        // The AM/PM tag appears only in 12-hour mode. The "a" marker is uppercased and its dots
        // removed, so "p.m." becomes "PM". It is drawn at size 50, 620 px left of centre, on
        // baseline 678. This resizes paint2, so the hours and minutes must be drawn before it.
        if(is24h == false) {
            paint2.setAntiAlias(true);
            paint2.setTextSize(50);
            paint2.setColor(Color.WHITE);

            SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("a");
            final String ampm = simpleDateFormat2.format(date);
            String strDate3 = ampm.toUpperCase().replace(".","");
            offsetXt =  (int) paint.measureText(strDate3);
            float offs3 = offsetX - offsetXt / 2;
            offs3 = offs3 - 620;
            float verticalOffs3 = 678;
            curCanvas.drawText(strDate3, offs3, verticalOffs3, paint2);
        }

        Drawable leftDivider = r.getDrawable(R.drawable.flipclock_line_1440);
        int wi2 = leftDivider.getIntrinsicWidth();
        int he2 = leftDivider.getIntrinsicHeight();
        int of_x2 = wi2 / 2;
        int of_y2 = he2 / 2;
        leftDivider.setBounds(offsetX - of_x2 - 366, offsetY - of_y2 - 1, offsetX + of_x2 - 366, offsetY + of_y2 + 1);

        // draw left divider
        leftDivider.draw(curCanvas);

        Drawable rightDivider = r.getDrawable(R.drawable.flipclock_line_1440);
        int wi3 = rightDivider.getIntrinsicWidth();
        int he3 = rightDivider.getIntrinsicHeight();
        int of_x3 = wi3 / 2;
        int of_y3 = he3 / 2;
        rightDivider.setBounds(offsetX - of_x3 + 366, offsetY - of_y3 - 1, offsetX + of_x3 + 366, offsetY + of_y3 + 1);

        // draw right divider
        rightDivider.draw(curCanvas);

        curCanvas.save();
        busy = true;
        if(isScaled2) {
            curCanvas.restore();
        }
        // Pushes the face to imageView8, then the cleared layer3 and layer2. The last two wipe any
        // leftover flip frames from imageView9 and imageView10. An exception is only printed, and
        // the alarm is still re-armed below.
        if(canUpdate) {
            try {
                top.setImageViewBitmap(R.id.imageView8,layer1);
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), top);

                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                middle.setImageViewBitmap(R.id.imageView9,layer3);
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), middle);

                bottomCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                bottom.setImageViewBitmap(R.id.imageView10, layer2);
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), bottom);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // draw2 false, used by the ticker, onUpdate and the end of the animation, re-arms the
            // alarm. draw2 true, used by onDisabled, does not.
            scheduleAlarm(context, draw2 == true ? false : true);
        }

    }
    /**
     * Reports whether the device is interactive, using the context stored by onReceive.
     */
    public boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }
    /**
     * The action and request code match cancelAlarm, and FLAG_UPDATE_CURRENT reuses the pending
     * intent, so repeated calls replace one alarm rather than adding more. The RTC trigger time of
     * 200 ms is long past, so the alarm is delivered at once and AUTO_UPDATE comes straight back
     * to onReceive. With draw false nothing is scheduled.
     */
    public void scheduleAlarm(Context context, Boolean draw) {
        Intent intent = new Intent(context, FlipClockWidget.class);
        intent.setAction("AUTO_UPDATE");
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(
                        context,
                        alarmRequestCode,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (draw) {
            alarmManager.setExact(AlarmManager.RTC, 200, pendingIntent);

        }
    }

    /**
     * Builds an intent with the same class, action and request code as scheduleAlarm, so the
     * cancel refers to the AUTO_UPDATE alarm.
     */
    public void cancelAlarm(Context context) {
        if (debugLogging) Log.e("flipclock", "stopalarm - start ");

        Intent intent = new Intent(context, FlipClockWidget.class);
        intent.setAction("AUTO_UPDATE");
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(
                        context,
                        alarmRequestCode,
                        intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Logs how many ids were removed and leaves the rest to the base class.
        if (debugLogging) Log.e("flipclock", "ondeleted - start - widgetids: " + appWidgetIds.length);
        super.onDeleted(context, appWidgetIds);
    }

    /* Runs when the last widget instance is removed */
    @Override
    public void onDisabled(Context context) {
        if (debugLogging) Log.e("flipclock", "ondisabled - start ");
        // One last render with draw2 true, so no alarm is re-armed, then any pending alarm is
        // cancelled, and the ticker is stopped.
        drawWidget(context,true);
        cancelAlarm(context);
        // The per-second timer stops with the last widget; the next broadcast starts a new one.
        if (ticker != null) ticker.cancel();
        ticker = null;
    }

    /* Runs when the first widget instance is added */
    @Override
    public void onEnabled(Context context) {
        // Resets the counter and arms the alarm first. That broadcast then reaches onReceive,
        // which starts the per-second timer.
        if (debugLogging) Log.e("flipclock", "onenabled - start");
        updateCount = 0;
        // enable alarm
        scheduleAlarm(context, true);

        // Start the foreground service after enabling the alarm
        if (debugLogging) Log.e("flipclock", "onenabled - foreground starting..");
        // Above API 30 the service starts only if ForegroundPolicy allows it. API 26 to 30 start
        // it as a foreground service. Older versions use startService, since
        // startForegroundService needs API 26.
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion > Build.VERSION_CODES.R) {
            if (ForegroundPolicy.canStartForegroundService(context)) {
                Intent intent = new Intent(context, ForegroundService.class);
                context.startForegroundService(intent);
            }
        } else if (sdkVersion >= android.os.Build.VERSION_CODES.O) {
            Intent intent = new Intent(context, ForegroundService.class);
            context.startForegroundService(intent);
        } else {
            Intent intent = new Intent(context, ForegroundService.class);
            context.startService((intent));
        }
    }

    /* Runs when the appwidget provides a broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Static state is refreshed on each broadcast before anything reads it.
        appContext = context;
        currentTime = new Time();
        currentTime.setToNow();
        lastMinute = currentTime.minute;
        final String action = intent.getAction();
        // widgetActive is set here, before super.onReceive dispatches to onUpdate, which reads it.
        if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, FlipClockWidget.class)).length > 0
                && isScreenOn() == true) {
            widgetActive = true;
        }
        else{
            widgetActive = false;
        }
        if (debugLogging) Log.e("flipclock","onreceive - start - Intent: " + intent.getAction() + " " + widgetActive);

        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            if (debugLogging) Log.e("flipclock","onreceive - IF - APPWIDGET_UPDATE");
        }

        // A report that the foreground service was killed restarts it with the same API-level
        // branching as onEnabled.
        if (intent.getAction().equals("AUTO_UPDATE_FOREGROUND_KILLED")) {
            if (debugLogging) Log.e("flipclock","onreceive - IF - ACTION_AUTO_UPDATE_FOREGROUND_KILLED");
            // Start the foreground service
            int sdkVersion = Build.VERSION.SDK_INT;
            if (sdkVersion > Build.VERSION_CODES.R) {
                if (ForegroundPolicy.canStartForegroundService(context)) {
                    Intent foregroundIntent = new Intent(context, ForegroundService.class);
                    context.startForegroundService(foregroundIntent);
                }
            } else if (sdkVersion >= android.os.Build.VERSION_CODES.O) {
                Intent foregroundIntent = new Intent(context, ForegroundService.class);
                context.startForegroundService(foregroundIntent);
            } else {
                Intent foregroundIntent = new Intent(context, ForegroundService.class);
                context.startService(foregroundIntent);
            }
        }

        // Long.MAX_VALUE makes onFinish practically unreachable, so ticks continue every second
        // until onDisabled stops them. The timer posts to the looper of the thread that built it,
        // here the main thread of onReceive, so drawWidget runs there. It keeps this provider
        // instance and context. The 5 s defaults above only hold until this first runs.
        if(ticker == null){
                SharedPreferences sharedPref = context.getSharedPreferences("ACW", Context.MODE_PRIVATE);
                boolean secsVisible = sharedPref.getBoolean("flipclock_secswitch", true);
                timerDuration = Long.MAX_VALUE;
                tickInterval = 1 * 1000;
                ticker = new CountDownTimer(timerDuration, tickInterval) {
                    @Override
                    public void onFinish() {
                        if (debugLogging) Log.e("flipclock", "onrecive - timer - onFinish");
                        // Redraws once if any widget is visible, then drops the timer so the next
                        // broadcast creates a new one.
                        if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, FlipClockWidget.class)).length > 0
                                && isScreenOn()) {
                            drawWidget(context, false);
                        }
                        ticker.cancel();
                        ticker = null;
                    }
                    @Override
                    public void onTick(long l) {
                        // With the screen off or no widgets placed, the tick skips drawing but the
                        // timer keeps running.
                        tickTime = new Time();
                        tickTime.setToNow();
                        tickMinute = tickTime.minute;
                        if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, FlipClockWidget.class)).length > 0
                                && isScreenOn()) {
                            drawWidget(context, false);
                        }
                        lastMinute = tickMinute;
                    }
                }.start();
        }

        intent.getAction().equals("AUTO_UPDATE_SAFETY");
        // The base class dispatches the standard widget actions to onUpdate, onDeleted, onEnabled,
        // onDisabled and onRestored. Custom actions such as AUTO_UPDATE reach no callback, so
        // their only effect is the state refresh and timer start above.
        super.onReceive(context, intent);
    }

    /* Runs when a restore operation is performed */
    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        if (debugLogging) Log.e("flipclock", "onrestored - start - newwidgetids: " + newWidgetIds.length);
        AppWidgetHost appWidgetHost;
        // The host, with id 1, is used only to delete unconfigured widget ids.
        AppWidgetManager appWidgetManager2 = AppWidgetManager.getInstance(context);
        appWidgetHost = new AppWidgetHost(context, 1);

        SharedPreferences prefs = appContext.getSharedPreferences("ACW", Context.MODE_PRIVATE);
        int[] appWidgetIds = appWidgetManager2.getAppWidgetIds(new ComponentName(context, FlipClockWidget.class));
        boolean someWidgetIsConfigured = false;
        // Restored flags still carry the old ids: each moves to its widget's new id.
        for (int k = 0; k < oldWidgetIds.length; k++)
            if (prefs.getBoolean(String.format("appwidget%d_configured", oldWidgetIds[k]), false))
                prefs.edit().putBoolean(String.format("appwidget%d_configured", newWidgetIds[k]), true).apply();
        // Any id not flagged as configured is deleted. someWidgetIsConfigured only feeds the log
        // line.
        for (int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];
            Log.println(Log.ASSERT, "onrestored", "Checking WidgetId " + appWidgetId);
            if (prefs.getBoolean(String.format("appwidget%d_configured", appWidgetId), false) == true) {
                someWidgetIsConfigured = true;
            } else {
                // delete a matching widgetId (all appwidgets that have not been configured yet)
                appWidgetHost.deleteAppWidgetId(appWidgetId);
            }
        }
        Log.println(Log.ASSERT, "onrestored", (someWidgetIsConfigured) ? "WidgetId OK" : "WidgetId NOT OK DELETED");
        // enable alarm
        scheduleAlarm(context, true);
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    /* Runs (when the system decides it is time to update, may update multiple widgetIds at once) */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.e("flipclock", "onupdate - start - widgetids: " + appWidgetIds.length);
        // Nothing happens unless onReceive found a widget on an interactive screen.
        if (widgetActive == true) {
            time = new Time();
            time.setToNow();
            // After second 10 a full update replaces the whole view with a fresh layout that
            // carries only the click intent, so drawWidget follows to paint the bitmaps again.
            // During seconds 0..10 this step is skipped and only the service start runs.
            if (time.second > 10) {
                    ComponentName component = new ComponentName(context, FlipClockWidget.class);
                    RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.flipclock_widget);

                    Intent configIntent = new Intent(context, SplashActivity.class);
                    configIntent.putExtra("widget", true);
                    configIntent.putExtra("show_relaunch", false);
                    IntentHelper.putTargetActivity(configIntent, FlipClockWidgetConfigureActivity.class);

                    // Tapping imageView8 opens SplashActivity marked as launched from the widget,
                    // with the configure activity set as its target.
                    PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_IMMUTABLE);
                    view.setOnClickPendingIntent(R.id.imageView8, configPendingIntent);
                    appWidgetManager.updateAppWidget(component, view);

                    if (debugLogging) Log.e("flipclock", "On update - widgetprovider");

                    drawWidget(context, false);
            }

            int sdkVersion = Build.VERSION.SDK_INT;
            if (sdkVersion > Build.VERSION_CODES.R) {
                if (ForegroundPolicy.canStartForegroundService(context)) {
                    Intent intent = new Intent(context, ForegroundService.class);
                    context.startForegroundService(intent);
                }
            } else if (sdkVersion >= android.os.Build.VERSION_CODES.O) {
                Intent intent = new Intent(context, ForegroundService.class);
                context.startForegroundService(intent);
            } else {
                Intent intent = new Intent(context, ForegroundService.class);
                context.startService((intent));
            }
            super.onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }


}
