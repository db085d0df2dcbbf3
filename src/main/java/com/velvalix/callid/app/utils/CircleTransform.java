/*
 * Picasso transformation that turns an image into a circle. It crops the centred square, paints it
 * through a shader into a new bitmap of the same edge, and draws a circle with that paint. The key
 * "circle" keeps cached results apart from untransformed images.
 */
package com.velvalix.callid.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class CircleTransform implements Transformation {
    @Override
    public Bitmap transform(Bitmap source) {
        // Crops the shortest edge to a centered square
        int edge = Math.min(source.getWidth(), source.getHeight());
        // For a 300x200 source, edge is 200, offset_x is 50 and offset_y is 0.
        int offset_x = (source.getWidth() - edge)/2;
        int offset_y = (source.getHeight() - edge)/2;
        Bitmap squaredBitmap = Bitmap.createBitmap(source, offset_x, offset_y, edge, edge);
        // createBitmap may return the source itself when the crop covers all of it, and in that
        // case it must not be recycled here.
        if (squaredBitmap != source) {
            source.recycle();
        }

        // Create the output buffer
        Bitmap output = Bitmap.createBitmap(edge, edge, source.getConfig());

        // Initialise the canvas and paint
        final Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        // CLAMP with no matrix maps the square pixel for pixel onto the output, filling the
        // circle's bounding box exactly.
        paint.setShader(new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);

        // Fill the output buffer with a circle
        float r = edge/2f;
        // With edge 200, the circle is centred at (100,100) with radius 100 and touches all four
        // sides.
        canvas.drawCircle(r, r, r, paint);

        squaredBitmap.recycle();
        return output;
    }

    @Override
    public String key() {
        return "circle";
    }
}
