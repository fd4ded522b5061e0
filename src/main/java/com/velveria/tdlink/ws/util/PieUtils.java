/*
 * Renders a pie sector into a new square ARGB_8888 bitmap: a PieView sized pieWidth by pieWidth
 * gets a transparent background and the two angles, then draws onto a Canvas wrapping that bitmap.
 */
package com.velveria.tdlink.ws.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.FrameLayout;

import com.velveria.tdlink.ws.view.PieView;

public class PieUtils {
    public static Bitmap drawPie(Context context, int pieWidth, float startAngle, float sweepAngle)
    {

        int bgColor = context.getResources().getColor(android.R.color.transparent);
        Bitmap backgroundImage = Bitmap.createBitmap(pieWidth, pieWidth, Bitmap.Config.ARGB_8888);

        PieView pieView = new PieView(context);
        pieView.setLayoutParams(new FrameLayout.LayoutParams(pieWidth, pieWidth));
        pieView.setGeometry(pieWidth, pieWidth, 0, 0, 0, 0);
        pieView.setSkinParams(bgColor);
        pieView.setData(startAngle, sweepAngle);
        pieView.invalidate();
        // The view is never attached to a window; draw paints it straight into the bitmap.
        pieView.draw(new Canvas(backgroundImage));

        return backgroundImage;
    }
}
