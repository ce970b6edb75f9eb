package com.dalrirex;

import java.util.Arrays;

/** What a shadow looks like: the view's size and corner radii (px) and the elevation (px). */
public class ShadowSpecs {
  final int width;
  final int height;
  final float[] borderRadii;
  final float elevation;

  ShadowSpecs(int width, int height, float[] borderRadii, float elevation) {
    this.width = width;
    this.height = height;
    this.borderRadii = borderRadii;
    this.elevation = elevation;
  }

  /** Equal specs give equal keys, so ShadowCache hands them one shadow. */
  public String getCacheKey() {
    return width + "x" + height + ":" + Arrays.toString(borderRadii) + ":" + elevation;
  }
}
