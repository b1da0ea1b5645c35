/*
 * Draws a gray filled arrow centred in the view and rotated by a caller-set angle. init builds the
 * arrow once as an upward path 100 units tall. onDraw copies that path scaled to the view height
 * and rotates the canvas about the centre. onMeasure asks for 20 dp plus padding on each axis and
 * lets measureDimension fit that to the parent's constraint.
 */
package fr.daldetro.agenda2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompassView extends View {

    private static final Logger LOG = LoggerFactory.getLogger("CompassView");

    private final Paint mPaint = new Paint();
    private final Path mPath = new Path();
    /**
     * Rotation in degrees used by onDraw, clockwise on screen for positive values.
     */
    private float angle = 0.0f;

    public CompassView(Context context) {
        super(context);
        init(context);
    }

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // The tip is at (0, -50) and the base runs from x -20 to 20 at y 50, so the origin is the
        // arrow's centre and rotation spins it in place.
        mPath.moveTo(0, -50);
        mPath.lineTo(-20, 50);
        mPath.lineTo(0, 50);
        mPath.lineTo(20, 50);
        mPath.close();
    }

    /**
     * Only stores the value; it shows on the next draw.
     */
    public void setAngle(float angle) {
        this.angle = angle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = mPaint;
        canvas.drawColor(Color.TRANSPARENT);

        paint.setAntiAlias(true);
        paint.setColor(Color.GRAY);
        paint.setStyle(Paint.Style.FILL);

        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        int cx = w / 2;
        int cy = h / 2;

        // Translating before rotating makes the rotation turn about the view centre.
        canvas.translate(cx, cy);
        canvas.rotate(angle);
        // The 100-unit path times h / 140 fills five sevenths of the height, so h = 140 px gives a
        // 100 px arrow.
        float scale = h / 140.0f;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        Path path = new Path();
        path.addPath(mPath, matrix);
        canvas.drawPath(path, mPaint);
    }

    private int measureDimension(int desiredSize, int measureSpec) {
        int result = 0;
 
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
 
        // EXACTLY takes the parent's size and AT_MOST caps the wish: a desired 60 with a limit of
        // 40 gives 40 and a warning. UNSPECIFIED grants the wish.
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(desiredSize, specSize);
        } else {
            result = desiredSize;
        }

        if (result < desiredSize){
            LOG.warn("The view is too small, the content might get cut");
        }
 
        return result;
    }

    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                         dipValue,
                                         metrics);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In case of match parent or wrap content, set default width and height.
        int desiredWidth = (int) dipToPixels(getContext(), 20.0f);
        int desiredHeight = (int) dipToPixels(getContext(), 20.0f);

        // Padding is added so the 20 dp stays free for content.
        desiredWidth += (getPaddingLeft() + getPaddingRight());
        desiredHeight += (getPaddingTop() + getPaddingBottom());
 
        int width = measureDimension(desiredWidth, widthMeasureSpec);
        int height = measureDimension(desiredHeight, heightMeasureSpec);
 
        setMeasuredDimension(width, height);
    }

}
