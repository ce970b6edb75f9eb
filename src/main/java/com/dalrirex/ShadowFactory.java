package com.dalrirex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/** Turns a view's size, corner radii and elevation into specs, and draws the shadow of specs. */
public class ShadowFactory {
  private static final int SHADOW_COLOR = Color.argb(64, 0, 0, 0);

  /** borderRadii holds the top left, top right, bottom right and bottom left radii. */
  public ShadowSpecs getShadowSpecs(int width, int height, float[] borderRadii, float elevation) {
    return new ShadowSpecs(width, height, borderRadii.clone(), Math.max(0f, elevation));
  }

  /** The shadow as a bitmap that reaches the elevation beyond the view; null when it can't be made. */
  public Shadow createShadow(Context context, ShadowSpecs specs) {
    if (specs.width <= 0 || specs.height <= 0) {
      return null;
    }
    int inset = (int) Math.ceil(specs.elevation);
    Bitmap bitmap;
    try {
      bitmap = Bitmap.createBitmap(specs.width + 2 * inset, specs.height + 2 * inset, Bitmap.Config.ARGB_8888);
    } catch (OutOfMemoryError | IllegalArgumentException e) {
      return null;
    }
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(SHADOW_COLOR);
    if (specs.elevation > 0) {
      paint.setMaskFilter(new BlurMaskFilter(specs.elevation, BlurMaskFilter.Blur.NORMAL));
    }
    float[] radii = new float[8];
    for (int i = 0; i < 8; i++) {
      radii[i] = specs.borderRadii[i / 2];
    }
    Path path = new Path();
    path.addRoundRect(new RectF(inset, inset, inset + specs.width, inset + specs.height), radii, Path.Direction.CW);
    new Canvas(bitmap).drawPath(path, paint);
    return new Shadow(specs, bitmap, inset);
  }
}
