/*
 * Draws one of five stroked line icons in a single colour, chosen by kind 0 to 4, with shapes
 * defined on a 24-unit grid and scaled to fit the view. Any other kind value draws nothing.
 */
package ru.sydevia.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class NavIcon extends View {
    final int kind;
    final int color;

    NavIcon(Context context, int kind, int color) {
        super(context);
        this.kind = kind;
        this.color = color;
        // Marked unimportant for accessibility so screen readers skip the bare drawing.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // save here and restore at the end keep the translate and scale from leaking into later
        // drawing on this canvas.
        canvas.save();
        // Dividing by 28 rather than 24 makes the icon fill 24/28 of the smaller side, leaving a
        // margin, and the translate centres it. Example: a 56×40 view gives scale 40/28 ≈ 1.43, an
        // icon about 34.3 px square, and offsets of about 10.9 px and 2.9 px.
        float scale = Math.min(getWidth(), getHeight())/28f;
        canvas.translate((getWidth()-24*scale)/2f, (getHeight()-24*scale)/2f);
        canvas.scale(scale, scale);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // Stroke width is in grid units and scales with the canvas, about 2.6 px at scale 1.43.
        paint.setStrokeWidth(1.8f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        // Kind 0 is a roof line over an outline with a door notch.
        if (kind == 0) {
            Path home = new Path();
            home.moveTo(3f, 11f); home.lineTo(12f, 3f); home.lineTo(21f, 11f);
            home.moveTo(5f, 10f); home.lineTo(5f, 21f); home.lineTo(10f, 21f);
            home.lineTo(10f, 15f); home.lineTo(14f, 15f); home.lineTo(14f, 21f);
            home.lineTo(19f, 21f); home.lineTo(19f, 10f);
            canvas.drawPath(home, paint);
        }
        // Kind 1 is a rounded frame with a header line, two top tabs and a grid of dots, which are
        // round because of the round stroke cap.
        if (kind == 1) {
            canvas.drawRoundRect(3f, 5f, 21f, 21f, 2f, 2f, paint);
            canvas.drawLine(3f, 10f, 21f, 10f, paint);
            canvas.drawLine(8f, 3f, 8f, 7f, paint);
            canvas.drawLine(16f, 3f, 16f, 7f, paint);
            canvas.drawPoint(8f, 14f, paint);
            canvas.drawPoint(12f, 14f, paint);
            canvas.drawPoint(16f, 14f, paint);
            canvas.drawPoint(8f, 18f, paint);
            canvas.drawPoint(12f, 18f, paint);
        }
        // Kind 2 is a closed bell-shaped body, a lower half-circle and a short top stem.
        if (kind == 2) {
            Path bell = new Path();
            bell.moveTo(4f, 18f); bell.quadTo(6f, 15f, 6f, 11f);
            bell.cubicTo(6f, 3f, 18f, 3f, 18f, 11f);
            bell.quadTo(18f, 15f, 20f, 18f); bell.close();
            canvas.drawPath(bell, paint);
            canvas.drawArc(10f, 18f, 14f, 22f, 0f, 180f, false, paint);
            canvas.drawLine(12f, 3f, 12f, 5f, paint);
        }
        // Kind 3 is a circle over a shoulder curve.
        if (kind == 3) {
            canvas.drawCircle(12f, 7f, 4f, paint);
            Path avatar = new Path();
            avatar.moveTo(4f, 21f); avatar.lineTo(4f, 19f);
            avatar.cubicTo(4f, 12f, 20f, 12f, 20f, 19f); avatar.lineTo(20f, 21f);
            canvas.drawPath(avatar, paint);
        }
        // Kind 4 is a baseline with three outlined bars of different heights.
        if (kind == 4) {
            canvas.drawLine(3f, 21f, 21f, 21f, paint);
            canvas.drawRect(5f, 12f, 8f, 20f, paint);
            canvas.drawRect(11f, 5f, 14f, 20f, paint);
            canvas.drawRect(17f, 9f, 20f, 20f, paint);
        }
        canvas.restore();
    }
}
