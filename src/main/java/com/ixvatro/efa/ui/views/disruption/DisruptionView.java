/*
 * Custom view that shows one Note as a disruption entry: a row of icons and names for its
 * concerned lines, then its header and, when expanded, its text. A single routine, drawDisruption,
 * does both layout and painting; given a null canvas it only walks the layout and returns the
 * height, which measureHeight uses, while onDraw passes the real canvas. A tap (down, then up,
 * with no move beyond 20 pixels) toggles the minimized state and asks for a new layout and a
 * redraw, so the measured height follows the state. Measuring and drawing both read the note set
 * through the constructor or setNote.
 */
package com.ixvatro.efa.ui.views.disruption;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Html;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.ixvatro.common.ui.views.MdvCustomView;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;

import java.util.ArrayList;

public class DisruptionView extends MdvCustomView {

    /**
     * Colours and sizes for the discreet paint (line names and body text) and the bold paint
     * (header); they are fixed once the constructor has read the style.
     */
    private final int colorDiscreet;
    private final int colorBold;
    private final float fontSizeBold;
    private final float fontSizeDiscreet;

    private Paint textPaint;
    private Paint discreetPaint;

    private Note note;

    /**
     * Starts collapsed: the body text is hidden, and the header is cut at 50 characters instead of
     * 80 when the note has text.
     */
    private boolean isMinimized = true;
    /**
     * Set once a move goes more than 20 pixels from the down point, so the up that follows does
     * not toggle.
     */
    private boolean wasMoved = false;
    private final Context context;

    /**
     * Position of the last ACTION_DOWN, the reference point for the move threshold.
     */
    private float touchX;
    private float touchY;

    public DisruptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // Style indices 0 to 3 are bold colour, discreet colour, bold size and discreet size. The
        // defaults are red, 20 and 16; a view without a style attribute (id 0) takes them all.
        int styleId = attrs.getStyleAttribute();
        TypedArray a = styleId != 0 ? context.getResources().obtainTypedArray(styleId) : null;
        this.colorBold = a != null ? a.getColor(0, Color.RED) : Color.RED;
        this.colorDiscreet = a != null ? a.getColor(1, Color.RED) : Color.RED;
        this.fontSizeBold = a != null ? a.getDimension(2,20) : 20;
        this.fontSizeDiscreet = a != null ? a.getDimension(3,16) : 16;
        if (a != null)
            a.recycle();

        // initPaint must run after the final fields are set, because it copies them into the
        // paints.
        initPaint();
    }

    /**
     * Builds the view in code for a given note; unlike the XML constructor, this one has no zero
     * check, so styleId must name an existing array resource for obtainTypedArray.
     */
    public DisruptionView(Context context, Note note,int styleId) {
        super(context, null, styleId);
        this.context = context;

        TypedArray a = context.getResources().obtainTypedArray(styleId);
        this.colorBold = a.getColor(0, Color.RED);
        this.colorDiscreet = a.getColor(1, Color.RED);
        this.fontSizeBold =  a.getDimension(2,20);
        this.fontSizeDiscreet =  a.getDimension(3,16);
        a.recycle();

        this.note = note;

        initPaint();
    }

    /**
     * Draws the disruption: the concerned lines, the header and, if expanded, the text.
     * @param canvas canvas to draw on (if null, only the height is calculated)
     * @param viewWidth the available width
     * @return the printed height
     */
    private int drawDisruption(Canvas canvas, int viewWidth)
    {
        int left = getPaddingLeft();
        int offset = 0;
        int y = getPaddingTop();
        try {

            // Row height is the bold paint's ascent plus its descent; ascent is negative, hence
            // the minus. The same height is used for every row, discreet rows included.
            int textHeight = (int) (-textPaint.ascent() + textPaint.descent());
            // y is a text baseline, not a row top: it starts one row height below the top padding,
            // and glyphs are drawn above it.
            y += textHeight;

            // Names already drawn, so a line listed twice gets one icon and one label.
            ArrayList<String> handledLines = new ArrayList<String>();

            // Draw concerned lines icons/names
            for(int lineIter =  0; lineIter<note.getConcernedLines().size(); lineIter++) {
                Line line = note.getConcernedLines().get(lineIter);

                if(line.getName()==null || handledLines.contains(line.getName()) ) continue;

                int width = (int)discreetPaint.measureText(line.getName());
                Bitmap bitmap = ImageHelper.getLineIcon(getContext(), line.getName(), null, line.getMotType(), line.getSubMot());

                int margin = 10;
                int imgMargin = 5;

                // Without an icon the width is -imgMargin, so iconWidth+imgMargin adds nothing and
                // only the name's width counts in the fit test.
                int iconWidth = bitmap != null ? bitmap.getWidth() : -imgMargin;

                // Start a new row if the line doesn't fit behind the previous ones but fits on a row of its own
                if(offset+iconWidth+imgMargin+width>viewWidth) {
                    // An entry wider than a whole row stays on the current row and runs past the
                    // edge.
                    if(iconWidth+imgMargin+width <= viewWidth) {
                        y += textHeight;
                        offset = 0;
                    }
                }

                if (bitmap != null) {
                    // Centres the icon on the text row: from the row top (y - textHeight) it moves
                    // up by half of the amount the icon is taller than the text, then down by the
                    // descent.
                    if(canvas != null) canvas.drawBitmap(bitmap, left + offset, (int) (y - textHeight - (bitmap.getHeight() - textHeight) / 2 + textPaint.descent()), textPaint);
                    offset += bitmap.getWidth() + imgMargin;
                }
                if(canvas != null) canvas.drawText(line.getName(), left + offset, y, discreetPaint);
                // offset now points past the name plus a 10-pixel gap; the header starts from here
                // on the same row.
                offset += width+margin;

                handledLines.add(line.getName());
            }

            // The header is shortened only when the note also has body text. For example, a
            // 60-character header becomes its first 50 characters plus "(...)" while minimized,
            // and stays whole when expanded because 60 is under 80.
            String headerText = note.getHeader();
            if(isMinimized)
            {
                if(note.getText()!=null && note.getText().length()>0 && headerText.length()>50) headerText = headerText.substring(0, 50)+"(...)";
            }
            else
            {
                if(note.getText()!=null && note.getText().length()>0 &&headerText.length()>80) headerText = headerText.substring(0, 80)+"(...)";
            }

            // Split header in line
            ArrayList<String> headerLines;
            // Passes the width left beside the line names on the current row, and the full view
            // width.
            headerLines = TextHelper.wrapText(headerText, textPaint, viewWidth-left-offset, viewWidth);

            // Draw header text line per line
            for(int h=0; h<headerLines.size(); h++)
            {
                if(canvas != null) canvas.drawText(headerLines.get(h), left + offset, y, textPaint);

                // y advances only between rows, so after the loop it still holds the last header
                // baseline; the text block adds one row before it starts.
                if(h<headerLines.size()-1)
                {
                    y+= textHeight;
                    offset = 0;
                }
            }


            // Text
            if(!isMinimized)
            {
                y+= textHeight;
                ArrayList<String> textLines;
                // The note text is HTML; Html.fromHtml turns it into plain text before it is
                // wrapped to the width inside the left padding.
                textLines = TextHelper.wrapText(Html.fromHtml(note.getText()).toString(), discreetPaint, viewWidth-left, viewWidth);
                // draw
                for(int t=0; t<textLines.size(); t++)
                {
                    if(canvas != null) canvas.drawText(textLines.get(t), left, y, discreetPaint);

                    if(t<textLines.size()-1)
                    {
                        y+= textHeight;
                    }
                }

            }

            y+=10; // vertical margin
        }
        catch (Exception e)
        {
            // The failure is logged and the height reached so far is returned, so measuring and
            // drawing go on with a partial height.
            MDVLogger.e("DisruptionView", e.getMessage(), e);
        }

        return y;
    }

    public Note getNote()
    {
        return note;
    }

    protected void initPaint() {
        textPaint = new Paint();
        textPaint.setAntiAlias(true);

        textPaint.setColor(colorBold);
        textPaint.setTextSize(fontSizeBold);

        discreetPaint = new Paint();
        discreetPaint.setAntiAlias(true);

        discreetPaint.setColor(colorDiscreet);
        discreetPaint.setTextSize(fontSizeDiscreet);
    }

    public boolean isMinimized()
    {
        return isMinimized;
    }

    /**
     * EXACTLY keeps the given size. Otherwise the height is a dry-run layout at parentWidth plus 5
     * pixels, capped under AT_MOST: content of 120 under AT_MOST 100 gives 100.
     */
    private int measureHeight(int heightMeasureSpecs, int parentWidth) {
        int measureSpecsMode = MeasureSpec.getMode(heightMeasureSpecs);
        int measureSpecsValue = MeasureSpec.getSize(heightMeasureSpecs);
        int height = measureSpecsValue;
        if (measureSpecsMode != MeasureSpec.EXACTLY) {
            height = drawDisruption(null, parentWidth) + 5;
            if (measureSpecsMode == MeasureSpec.AT_MOST) {
                height = Math.min(height, measureSpecsValue);
            }
        }

        return height;
    }

    /**
     * The wanted width is the header on one line in the bold paint, plus horizontal padding; line
     * icons and wrapping are not counted.
     */
    private int measureWidth(int widthMeasureSpecs) {
        int measureSpecsMode = MeasureSpec.getMode(widthMeasureSpecs);
        int measureSpecsValue = MeasureSpec.getSize(widthMeasureSpecs);
        int width = measureSpecsValue;
        if (measureSpecsMode != MeasureSpec.EXACTLY) {
            width = (int) textPaint.measureText(note.getHeader()) + getPaddingLeft()
                    + getPaddingRight();
            if (measureSpecsMode == MeasureSpec.AT_MOST) {
                width = Math.min(width, measureSpecsValue);
            }
        }

        return width;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


         // Lays out against the right edge of the clip bounds, not against the measured width.
         drawDisruption(canvas, canvas.getClipBounds().right);

    }

    @Override
    protected void onMeasure(int widthMeasureSpecs, int heightMeasureSpecs) {

        try {
            // Height depends on width, so the width is measured first and passed on to
            // measureHeight.
            int width = measureWidth(widthMeasureSpecs);
            int height = measureHeight(heightMeasureSpecs, width);

            setMeasuredDimension(width, height);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On a tap, requestLayout is needed as well as postInvalidate, because the height differs
     * between the two states. The event still goes to the superclass, so the view's normal touch
     * handling runs too.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if(event.getAction()==MotionEvent.ACTION_DOWN){
            touchX = event.getX();
            touchY = event.getY();
            wasMoved = false;
        }

        if(event.getAction()==MotionEvent.ACTION_UP){
            if(!wasMoved){
                isMinimized = !isMinimized;
                postInvalidate();
                requestLayout();
            }
        }
        else if(event.getAction()==MotionEvent.ACTION_MOVE){
            if(Math.abs(touchX-event.getX())>20 || Math.abs(touchY-event.getY())>20 ) wasMoved =true;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Changes the state without requesting a layout or redraw, unlike a tap.
     */
    public void setMinimized(boolean isMinimized)
    {
        this.isMinimized = isMinimized;
    }

    /**
     * Only swaps the note; no layout or redraw is requested here.
     */
    public void setNote(Note note) {
        this.note = note;
    }
}
