/*
 * Draws and drives a colour picker: a hue strip on top, a 256 by 256 box below it and two preview
 * squares to the right, in a fixed 380 by 350 layout scaled down on small displays. Touches on the
 * strip pick hueColor from a 258-entry hue table and rebuild mMainColors, the row of tints from
 * white to that hue; touches in the box move the cursor curX, curY. The chosen colour is the tint
 * at curX darkened by curY with alpha mAlpha, and onDraw passes it to the owning
 * PreferenceColorPicker on every redraw. setColor works the other way, placing the hue marker and
 * cursor for a given colour.
 */
package com.stealthcopter.nexusshared;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class PreferenceColorPickerView extends View {

    /**
     * Which region the current touch began in; kept in inMain so moves and the lift keep acting on
     * that region.
     */
    public static final int NOWHERE = 0;
    public static final int HUE = 1;
    public static final int MAIN = 2;

    /**
     * Width of the hue strip in unscaled units; x positions across it map onto hue table indices 0
     * to 256.
     */
    private static final int huewidth = 344;

    /**
     * The box is 256 units square so curX and curY, each clamped to 0..255, move one tint or one
     * darkening step per unit.
     */
    private static final int mainHeight = 256;
    private static final int mainWidth = 256;

    /**
     * Drawn size of the checkerboard behind each preview; drawTrans rounds it up to whole 16-unit
     * tiles.
     */
    private static final int tsize = 72;

    /**
     * Margin between the view's edge and the drawing, in unscaled units; onTouchEvent subtracts it
     * and drawBorder grows each frame by a fifth of it, 3 units.
     */
    private static final int border = 15;

    /**
     * Top of the main box; the strip above is 40 tall, and touches above 54 count as the strip.
     */
    private static final int hueHeight = 64;

    private Paint mPaint;

    private int inMain;
    /**
     * Tints for the current hue, index 0 white up to 255 the pure hue; rebuilt by updateMainColors
     * after every hue change.
     */
    private int[] mMainColors = new int[256];

    /**
     * The selected hue; setColor also uses it as a scratch value while searching the table.
     */
    private int hueColor = 0xFF0000FF;
    /**
     * initHue fills all 258 entries; strip lookups reach index 256 at the right edge, and setColor
     * searches only the first 256.
     */
    private final int[] mHueBarColors = new int[258];

    /**
     * Colour passed to the first setColor call, shown in the upper preview; later calls leave it
     * unchanged.
     */
    private Integer prevcol = null;



    private Bitmap bgTile;

    private LinearGradient shader;

    /**
     * Cursor in the box: curX picks the tint, curY the darkening, from 0 for the full tint to 255
     * for black.
     */
    float curX = 255, curY = 0;

    private int mAlpha = 255;
    /**
     * Shared by onDraw, onMeasure and onTouchEvent so touch points line up with what is drawn.
     */
    private float mScale = 1.0f;
    
    /**
     * X position of the hue marker on the strip, in the same units as huewidth.
     */
    private float huePos = 43f;
    private int borderColor = Color.DKGRAY;
    /**
     * Owning preference; null with the two constructors that do not take it, and then no colour is
     * reported.
     */
    private PreferenceColorPicker pref;
    
    PreferenceColorPickerView(Context c) {
        super(c);
        init();
    }
    
    PreferenceColorPickerView(Context c, AttributeSet attrs) {
        super(c, attrs);
        init();
    }

    public PreferenceColorPickerView(Context mContext, AttributeSet attrs, PreferenceColorPicker pref) {
        super(mContext, attrs);
        init();
        this.pref = pref;
    }
    
    /**
     * The scale is the shorter display side over 420, capped at 1: 320 by 480 gives about 0.76,
     * while 720 by 1280 stays at 1. The tint row is then built from the default hueColor.
     */
    public void init() {

        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);

        mScale = dm.heightPixels > dm.widthPixels ? dm.widthPixels: dm.heightPixels;
        mScale = mScale / 420;

        if (mScale > 1)
            mScale = 1;

        initHue();
        updateMainColors();

        mPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Darkens the tint under curX by 255 - curY and applies mAlpha; e.g. tint (255,127,127) at
     * curY 128 multiplies each channel by 127/255, giving (127,63,63).
     */
    public int getColor() {
        return blacken(mMainColors[(int) curX], (int) (255 -curY), mAlpha);
    }

    /**
     * Per-channel absolute difference of two colours, packed as an opaque colour.
     */

    public int colorDiff(int a, int b) {
        return Color.rgb(Math.abs(Color.red(a) - Color.red(b)), Math.abs(Color.green(a) - Color.green(b)), Math.abs(Color.blue(a) - Color.blue(b)));
    }

    public void setThemeBorderColor(int c) {
        borderColor = c;
    }

    /**
     * Two stages: the first 256 hue entries are searched for the one whose difference from c
     * compares lowest, setting hueColor and huePos; then the 256 by 256 grid for that hue is
     * searched for c to place the cursor.
     */
    public void setColor(int c) {

        if (prevcol == null) {
            prevcol  = c;
        }

        //work out which colour in the hue map is closest
        int bestSeen = 1000000;
        int bdiff;
        int find = 0;
        for(int z = 0; z < 256; z++) {
            hueColor = mHueBarColors[z];
            // colorDiff returns an opaque packed colour, so each result is a negative int below
            // bestSeen, and comparing them as ints ranks a smaller red difference first, then
            // green, then blue.
            bdiff =  (colorDiff(hueColor, c));
            if(bdiff < bestSeen) {
                bestSeen = bdiff;
                find = hueColor;
                // Maps the table index onto the strip: index 128 gives 128 * 344 / 256 = 172.
                huePos = z * huewidth / 256f;
            }
        }
        hueColor = find;
        updateMainColors();

        for (int y = 0; y < 256; y++) {
            for(int x = 0; x<256; x++) {
                // Only an exact match counts, and blacken sets alpha 255 here, so a colour with
                // another alpha or off this grid leaves the cursor where it was, with no
                // invalidate.
                if(c == blacken(mMainColors[x], 255 - y)) {
                    curX = x;
                    curY = y;
                    invalidate();
                    return;
                }
            }
        }
    }

    /**
     * The ramps go red to magenta, magenta to blue, blue to cyan, cyan to green, green to yellow
     * and yellow back to red; each steps 0, 6, … 252, so the changing channel never reaches 255.
     */
    private void initHue() {
        //six ramps of 43 steps each around the colour wheel
        int offset = 0;
        for (float i = 0; i < 256f; i = i + 6f) {
            int c = Color.rgb(255, 0, (int) i);
            mHueBarColors[offset] = c;
            offset++;
        }

        for (float i = 0; i < 256f; i = i + 6f) {
            int c = Color.rgb(255- (int) i, 0, 255);
            mHueBarColors[offset] = c;
            offset++;
        }

        for (float i = 0; i < 256f; i = i + 6f) {
            int c = Color.rgb(0, (int) i, 255);
            mHueBarColors[offset] = c;
            offset++;

        }

        for (float i = 0; i < 256f; i = i + 6f) {
            int c = Color.rgb(0, 255, 255- (int) i);
            mHueBarColors[offset] = c;
            offset++;

        }

        for (float i = 0; i < 256f; i = i + 6f) {
            int c = Color.rgb((int) i, 255, 0);
            mHueBarColors[offset] = c;
            offset++;

        }

        for (float i = 0; i < 256f; i = i + 6f) {
            int c = Color.rgb(255, 255- (int) i, 0);
            mHueBarColors[offset] = c;
            offset++;

        }

    }

    /**
     * mPaint is shared with drawBorder and drawTrans, so each stage sets shader, style, colour and
     * alpha again before drawing. Each redraw also reports the opaque cursor colour to pref, which
     * is how the preference follows the user's choice.
     */
    @Override 
    protected void onDraw(Canvas canvas) {

        // The same mScale as onMeasure and onTouchEvent.
        if (mScale < 1)
            canvas.scale(mScale, mScale);

        mPaint.setShader(null); 
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setDither(true);

        mPaint.setColor(blacken(mMainColors[(int) curX], (int) (255 -curY)));

        if(pref != null)
        pref.onChange(blacken(mMainColors[(int) curX], (int) (255 -curY)));

        canvas.translate(border, border);

        // draw the border for hue
        drawBorder(canvas, 0, 0, huewidth, 40);


        // draw the border of main
        drawBorder(canvas, 0, hueHeight, mainWidth, hueHeight + mainHeight);


        // draw hue
        mPaint.setStrokeWidth(border);
        for (float x = 0; x < huewidth; x++) {
            // Spreads 256 table entries over 344 columns; column 172 uses index 128.
            int index = (int) (256 * x / huewidth);
            mPaint.setColor(mHueBarColors[index]);
            mPaint.setAlpha(255);
            mPaint.setStrokeWidth(1);
            canvas.drawLine(x, 0, x, 40, mPaint);
        }

        //draw hue bar
        mPaint.setColor(Color.BLACK);
        mPaint.setAlpha(100);
        mPaint.setStrokeWidth(3);
        canvas.drawLine(huePos, 0, huePos, 40, mPaint);

        /*
         * draw the pointer for the hue bar
         */

        Paint paintPointer = new Paint();
        paintPointer.setStrokeWidth(1);
        paintPointer.setAntiAlias(true);

        // Two arrows mark the hue: one below the strip with its tip pointing up at 48, one above
        // it with its tip pointing down at -8.
        Path pathPointer = pointerPath( (huePos - 0.5f), 48, 2);
        paintPointer.setColor(Color.LTGRAY);
        paintPointer.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawPath(pathPointer, paintPointer);

        paintPointer.setColor(Color.DKGRAY);
        paintPointer.setStyle(Paint.Style.STROKE);
        canvas.drawPath(pathPointer, paintPointer);

        pathPointer = pointerPath( (huePos - 0.5f), -8, 1);
        paintPointer.setColor(Color.WHITE);
        paintPointer.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawPath(pathPointer, paintPointer);

        paintPointer.setColor(Color.DKGRAY);
        paintPointer.setStyle(Paint.Style.STROKE);
        canvas.drawPath(pathPointer, paintPointer);


        //colour box, opaque again after the hue marker's alpha
        mPaint.setAlpha(255);
        int[] mColors3 = new int[2];
        for (int x = 0; x < mainWidth; x++) {
            mColors3[0] = mMainColors[x];
            mColors3[1] = Color.BLACK;
            // Each column fades from its tint at the top to black at the bottom, matching the
            // darkening getColor applies for curY.
            shader = new LinearGradient(0, hueHeight, 0, hueHeight + mainHeight, mColors3, null, Shader.TileMode.REPEAT);
            mPaint.setShader(shader);
            canvas.drawLine(x, hueHeight, x, hueHeight + mainHeight, mPaint);
        }

        //draw main cursor postion

        //draw y bar
        mColors3[0] = (invertColor(mMainColors[(int) curX]));
        mColors3[1] = Color.WHITE;
        mPaint.setAlpha(80);
        mPaint.setStyle(Paint.Style.STROKE);
        shader = new LinearGradient(0, hueHeight, 0, hueHeight + mainHeight, mColors3, null, Shader.TileMode.REPEAT);
        mPaint.setShader(shader);
        canvas.drawLine(curX, hueHeight, curX, hueHeight + mainHeight, mPaint);



    //draw x bar
        mColors3[0] = Color.WHITE;
        mColors3[1] = (invertColor(mMainColors[(int) curX]));
        shader = new LinearGradient(0, curY + hueHeight, mainWidth, curY + hueHeight, mColors3, null, Shader.TileMode.REPEAT);
        mPaint.setShader(shader);
        canvas.drawLine(0, hueHeight + curY, mainWidth, hueHeight + curY, mPaint);

        // Moves 16 units right of the box, level with its top; the upper preview shows the
        // starting colour and the one 88 units below shows the current colour with mAlpha.
        canvas.translate(mainWidth + 16, hueHeight);

        drawTrans(canvas, 0, 0, tsize, tsize, true);

        canvas.translate(0, 88);

        drawTrans(canvas, 0, 0, tsize, tsize, false);
    }


    /**
     * The measure specs are ignored and the view asks for 380 by 350 units times mScale; at 0.75
     * that is 285 by 262 pixels.
     */
    @Override 
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
        int w;
        int h;
        w = (int) (mScale * 380);

        h = (int) (mScale * 350);
        
        setMeasuredDimension(w, h); 
    }



    /**
     * Touch points are turned back into drawing units by undoing mScale and border, the reverse of
     * onDraw. ACTION_DOWN chooses the region, moves and the lift act on that region only, and
     * returning true keeps the later events coming.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event){
        float x = event.getX()/mScale - border;
        float y = event.getY()/mScale - border;

        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Touches above 54, 10 units below the 64 top of the box, count as the strip;
                // touches lower down count as the box only when x is under 256, and anything else
                // is NOWHERE.
                if(y < hueHeight -10) {
                    inMain = HUE;
                    x = x < 0 ? 0 : x;
                    x = x > huewidth ? huewidth: x;
                    // With x clamped to 0..344 the index runs 0..256, inside the 258-entry table.
                    hueColor = mHueBarColors[(int)(256 * x / huewidth)];

                    updateMainColors();

                } else if(y < hueHeight + mainHeight && x < mainWidth) { //touch in main
                    inMain = MAIN;

                    curX = x < 0 ? 0 : x;
                    curX = curX > 255 ? 255 : curX;

                    curY = y - hueHeight ;
                    // Both cursor values stay in 0..255 so they index mMainColors and give a
                    // darkening amount of 0..255.
                    curY = curY < 0 ? 0 : curY;
                    curY = curY > 255 ? 255 : curY;
                } else {
                    inMain = NOWHERE;
                }
                break;  
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if(inMain == HUE) {  //hue selected
                    x = x < 0 ? 0 : x;
                    x = x > huewidth ? huewidth: x;
                    huePos = x;
                    hueColor = mHueBarColors[(int)(256 * x / huewidth)];
                    updateMainColors();
                } else if(inMain == MAIN) {  // main selected
                    curX = x < 0 ? 0 : x;
                    curX = curX > 255 ? 255: curX;

                    curY = y - hueHeight ;
                    curY = curY < 0 ? 0 : curY;
                    curY = curY > 255 ? 255 : curY;
                }
                invalidate();
                break;  
        }
        return true;
    }

    /**
     * Opaque inverse of each channel, dropping the input alpha; e.g. red (255,0,0) becomes cyan
     * (0,255,255).
     */
    public static int invertColor(int c) {
        return Color.argb(255, 255 - Color.red(c), 255 - Color.green(c), 255 - Color.blue(c));
    }

    public int blacken(int s, int am) {
        return blacken(s, am, 255);
    }

    /**
     * Scales each channel by am/255 and sets the given alpha; a channel of 200 at am 128 gives 200
     * * 128 / 255 = 100.4, truncated to 100.
     */
    public int blacken(int s, int am, int alpha) {
        return Color.argb(alpha, (int) (Color.red(s) * am/255f), (int) (Color.green(s) * am/255f), (int) (Color.blue(s) * am/255f));
    }

    /**
     * Must run after every change to hueColor, since getColor, setColor and onDraw read
     * mMainColors.
     */
    private void updateMainColors() {
        int main;
        int index = 0;
        for (int x = 0; x < 256; x++) {
            main = rangeOfColors(x);
            mMainColors[index] = main;
            index++;
        }
    } 

    /**
     * Blends linearly from white at j = 0 to hueColor at j = 255; for red, green and blue fall by
     * 255 * j / 255, so j = 128 gives (255,127,127).
     */
    private int rangeOfColors(int j) {
       int y, newRed, newGreen, newBlue;
       int difRed = 255 - Color.red(hueColor);
       int difGreen = 255 - Color.green(hueColor);
       int difBlue = 255 - Color.blue(hueColor);
       y = 255;
       newRed = 255 - ((difRed * j) / y);
       newGreen = 255 - ((difGreen * j)/ y);
       newBlue = 255 - ((difBlue * j)/ y);
       return Color.rgb(newRed, newGreen, newBlue);
    }  

    /**
     * A closed five-sided arrow 6 wide and 6 tall with its tip at (posx, posy); dir 1 puts the
     * body above the tip, dir 2 negates the offset to put it below.
     */
    public Path pointerPath(float posx, float posy, int dir) {
        int offset = 3; //offset of pointer
        
        Path ret = new Path();

        if (dir == 2) {
            offset = 0 - offset;
        }
        
        ret.moveTo(posx , posy); //top
        ret.lineTo(posx  - offset, posy - offset);
        ret.lineTo(posx - offset, posy - 2 * offset);
        ret.lineTo(posx  + offset, posy - 2 * offset);
        ret.lineTo(posx +  offset, posy - offset);
        ret.lineTo(posx, posy);

        
        ret.close();
        
        return ret;
    }

    /**
     * Alpha used by getColor and the lower preview; redraws straight away.
     */
    public void setAlpha(int a) {
        mAlpha = a;
        invalidate();
    }

    /**
     * Tiles the area with 16-unit squares alternating down each column; the flag carries over
     * between columns, and 72 gives five tiles per column, an odd count, so neighbouring columns
     * start on opposite shades. The loops leave px at 80, so the preview square and its frame
     * cover all of 0..80.
     */
    public void drawTrans(Canvas c, float x, float y, float w, float h, boolean prev) {

        Paint mPaintLight = new Paint();
        Paint mPaintDark  = new Paint();

        mPaintLight.setColor(Color.parseColor("#FF999999"));
        mPaintDark.setColor( Color.parseColor("#FF666666"));

        Boolean Dark = true;
        int tSize = 16;
        float px = x;
        float py = y;
        for (; px < w; px = px + tSize) {
            for (; py < h; py = py + tSize) {
                if (Dark) {
                    Dark = false;
                    c.drawRect(px, py, px + tSize, py + tSize, mPaintLight);
                } else {
                    Dark = true;
                    c.drawRect(px, py, px + tSize, py + tSize, mPaintDark);
                }
            }
            py = 0;
        }

        mPaint.setShader(null);  
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // The upper preview uses prevcol with its own alpha; the lower one uses getColor with
        // mAlpha, over the checkerboard so transparency shows through.
        if (prev) {
            mPaint.setColor(prevcol);
        } else {
            mPaint.setColor(getColor());
            mPaint.setAlpha(mAlpha);
        }
        // the preview box is square, sized by the width the checkerboard reached
        c.drawRect(x, y, px, y + px, mPaint);
        drawBorder(c, x, y, px, y + px);
    }

   /**
    * w and h are the right and bottom edges, not sizes; the rounded frame lies border / 5 = 3
    * units outside them, stroked 2 wide in borderColor.
    */
   public void drawBorder(Canvas c, float x, float y, float w, float h) {
        mPaint.setStrokeWidth(2);
        mPaint.setStyle(Paint.Style.STROKE); 
        mPaint.setColor(borderColor);

        RectF r = new RectF(x-border/5, y-border/5, w+border/5, h+border/5); 
        c.drawRoundRect(r, 3, 3, mPaint);
   }
}
