package com.dalrirex;

import android.graphics.Canvas;
import android.graphics.Bitmap;

/** A drawn shadow shared by every view whose specs are equal; counts the views that hold it. */
public class Shadow {
  private final ShadowSpecs specs;
  private final Bitmap bitmap;
  private final int inset;
  private int holders;

  /** The bitmap reaches inset pixels beyond the view on each side. */
  Shadow(ShadowSpecs specs, Bitmap bitmap, int inset) {
    this.specs = specs;
    this.bitmap = bitmap;
    this.inset = inset;
  }

  public void retain() {
    holders++;
  }

  /** True when the last holder lets go. */
  public boolean release() {
    return --holders == 0;
  }

  public ShadowSpecs getSpecs() {
    return specs;
  }

  /** Draws the shadow around a view of the specs' size whose top left corner is at 0,0. */
  void draw(Canvas canvas) {
    canvas.drawBitmap(bitmap, -inset, -inset, null);
  }
}
