package com.fenroLix.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its drawable, whatever its kind, clipped to the largest circle centred
 * in the view.
 */
public class RoundedImageView extends ImageView {

    private Path circulo = new Path();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radio = Math.min(getWidth(), getHeight()) / 2f;
        circulo.reset();
        circulo.addCircle(getWidth() / 2f, getHeight() / 2f, radio, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(circulo);
        super.onDraw(canvas);
        canvas.restore();
    }
}
