/*
 * Single-line text view that draws its text along a straight path, either rotated in one of two
 * vertical directions or flat in one of two horizontal ones. onMeasure sizes the view from the
 * text bounds, swapping width and height for the vertical directions. calcBounds then fits the
 * text to the available length with an end ellipsis. onDraw builds a path centred on the view for
 * the current direction and draws the fitted text along it, falling back to the full text when no
 * fitted text exists.
 */
package ua.meltevel.androidtvtenettv.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import tenet.lib.base.MyLog;
import tenet.lib.base.utils.Utils;

public class VerticalTextView extends AppCompatTextView
{
    public static final int ORIENTATION_UP_TO_DOWN = 0;
    public static final int ORIENTATION_DOWN_TO_UP = 1;
    public static final int ORIENTATION_LEFT_TO_RIGHT = 2;
    public static final int ORIENTATION_RIGHT_TO_LEFT = 3;

    /**
     * Holds one of the ORIENTATION constants and defaults to 0, ORIENTATION_UP_TO_DOWN.
     */
    private int direction;


    /**
     * Bounds of the full or ellipsized text, shared by measuring and drawing to size and centre
     * the path.
     */
    Rect text_bounds = new Rect();

    // The text that is drawn, if the text is too big - it is ellipsized
    private String mTextForDraw;
    private Path mPath = new Path();

    public VerticalTextView(Context context)
    {
        super(context);
        setSingleLine(true);
    }


    public void setDirection(int direction)
    {
        this.direction = direction;

        // A change of direction can swap width and height, so a new layout pass is needed, not
        // only a redraw.
        requestLayout();
        invalidate();
    }

    private void calcBounds()
    {
        getPaint().getTextBounds(getText().toString(), 0, getText().length(), text_bounds);
        // The length available along the text is the height minus vertical padding for the
        // vertical directions, or the width minus horizontal padding for the horizontal ones. A
        // view 100 px tall with 10 px padding top and bottom allows 80 px.
        int allowed_len = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        if(direction == ORIENTATION_LEFT_TO_RIGHT || direction == ORIENTATION_RIGHT_TO_LEFT)
        {
            allowed_len = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        }
        // Before a usable size exists, the previous mTextForDraw is kept. After onMeasure that
        // value is null, so onDraw uses the full text.
        if(allowed_len <= 0)
        {
            return;
        }
        mTextForDraw = TextUtils.ellipsize(getText(), getPaint(), allowed_len, TextUtils.TruncateAt.END).toString();
        // When the text was shortened, the bounds are measured again so the path is centred on
        // what is actually drawn.
        if( !mTextForDraw.equals(getText().toString()))
        {
            getPaint().getTextBounds(mTextForDraw, 0, mTextForDraw.length(), text_bounds);
        }
        MyLog.log("Text draw: " + mTextForDraw);
    }

    /**
     * When text is changed
     */
    @Override
    public void setText(CharSequence text, TextView.BufferType type)
    {
        super.setText(text, type);
        // Before the first measure there is no length to fit against, and onMeasure computes the
        // fitted text later. This check also covers text set while the base constructor runs,
        // before this class's fields are initialised.
        if(getMeasuredWidth() == 0 || getMeasuredHeight() == 0)
        {
            return;
        }
        calcBounds();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Measure against the full text; the ellipsized text is computed once the new size is set.
        mTextForDraw = null;
        getPaint().getTextBounds(getText().toString(), 0, getText().length(), text_bounds);

        // The horizontal directions take their width from the text width and their height from the
        // text height. The vertical directions swap the two, since the text is rotated.
        if(direction == ORIENTATION_LEFT_TO_RIGHT || direction == ORIENTATION_RIGHT_TO_LEFT)
        {
            setMeasuredDimension(measureHeight(widthMeasureSpec), measureWidth(heightMeasureSpec));
        }
        else if(direction == ORIENTATION_UP_TO_DOWN || direction == ORIENTATION_DOWN_TO_UP)
        {
            setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
        }

        // Now that a size exists, the ellipsized text can be computed.
        if(mTextForDraw == null)
        {
            calcBounds();
        }

    }

    private int measureWidth(int measureSpec)
    {
        int result;
        int specMode = View.MeasureSpec.getMode(measureSpec);
        int specSize = View.MeasureSpec.getSize(measureSpec);

        if(specMode == View.MeasureSpec.EXACTLY)
        {
            result = specSize;
        }
        else
        {
            // This is the size across the text: the text height plus vertical padding, capped by
            // the spec size under AT_MOST.
            result = text_bounds.height() + getPaddingTop() + getPaddingBottom();
            if(specMode == View.MeasureSpec.AT_MOST)
            {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    private int measureHeight(int measureSpec)
    {
        int result = 0;
        int specMode = View.MeasureSpec.getMode(measureSpec);
        int specSize = View.MeasureSpec.getSize(measureSpec);

        if(specMode == View.MeasureSpec.EXACTLY)
        {
            result = specSize;
        }
        else
        {
            // This is the size along the text: the text width plus horizontal padding, capped by
            // the spec size under AT_MOST.
            result = text_bounds.width() + getPaddingLeft() + getPaddingRight();
            if(specMode == View.MeasureSpec.AT_MOST)
            {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }


    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.save();

        // Now simply just draw text on path
        mPath.reset();

        // Text offset when drawing to be shifted by the path
        int shiftX = Utils.dpToPx(3), shiftY = Utils.dpToPx(5);

        // Each path passes through the view centre and spans the text length, with >> 1 halving
        // the values. For a 40 x 200 view and 150 x 20 text bounds, up-to-down runs from (10, 25)
        // to (10, 175).
        if(direction == ORIENTATION_UP_TO_DOWN)
        {
            // Path from Up to Down
            int mPathStartX = (getWidth() - text_bounds.height()) >> 1,
                    mPathStartY = (getHeight() - text_bounds.width()) >> 1,
                    mPathEndX = (getWidth() - text_bounds.height()) >> 1,
                    mPathEndY = (getHeight() + text_bounds.width()) >> 1;

            mPath.moveTo(mPathStartX, mPathStartY);
            mPath.lineTo(mPathEndX, mPathEndY);
        }
        else if(direction == ORIENTATION_DOWN_TO_UP)
        {
            // Runs bottom to top so the glyphs face the other way, shifted 3 dp left and 5 dp up.
            // With the same sizes it starts at (30, 175) before those shifts.
            int mPathStartX = ((getWidth() + text_bounds.height()) >> 1) - shiftX,
                    mPathStartY = ((getHeight() + text_bounds.width()) >> 1) - shiftY,
                    mPathEndX = ((getWidth() + text_bounds.height()) >> 1) - shiftX,
                    mPathEndY = ((getHeight() - text_bounds.width()) >> 1) - shiftY;

            mPath.moveTo(mPathStartX, mPathStartY);
            mPath.lineTo(mPathEndX, mPathEndY);
        }
        else if(direction == ORIENTATION_LEFT_TO_RIGHT)
        {
            // The baseline sits half the text height below the centre, so the text appears
            // vertically centred.
            int mPathStartX = (getWidth() - text_bounds.width()) >> 1,
                    mPathStartY = (getHeight() + text_bounds.height()) >> 1,
                    mPathEndX = (getWidth() + text_bounds.width()) >> 1,
                    mPathEndY = (getHeight() + text_bounds.height()) >> 1;

            mPath.moveTo(mPathStartX, mPathStartY);
            mPath.lineTo(mPathEndX, mPathEndY);
        }
        else if(direction == ORIENTATION_RIGHT_TO_LEFT)
        {
            // Runs right to left on a line half the text height above the centre, so the text is
            // drawn upside down.
            int mPathStartX = (getWidth() + text_bounds.width()) >> 1,
                    mPathStartY = (getHeight() - text_bounds.height()) >> 1,
                    mPathEndX = (getWidth() - text_bounds.width()) >> 1,
                    mPathEndY = (getHeight() - text_bounds.height()) >> 1;

            mPath.moveTo(mPathStartX, mPathStartY);
            mPath.lineTo(mPathEndX, mPathEndY);
        }

        // The paint colour is set from the current text colour so the path text uses the colour
        // the view is configured with.
        getPaint().setColor(getCurrentTextColor());
        canvas.drawTextOnPath(mTextForDraw == null ? getText().toString() : mTextForDraw, mPath, 0, 0, getPaint());
        canvas.restore();

    }

}
