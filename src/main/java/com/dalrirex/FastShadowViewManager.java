package com.dalrirex;

import android.content.Context;
import android.graphics.Canvas;

import androidx.annotation.NonNull;

import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.ViewProps;
import com.facebook.react.uimanager.annotations.ReactPropGroup;
import com.facebook.react.views.view.ReactViewGroup;

/**
 * A view that draws a shadow of its size, corner radii and elevation behind its children. Views of
 * one manager take their shadows from one ShadowCache, so equal specs share one drawn shadow.
 */
public class FastShadowViewManager extends ViewGroupManager<FastShadowViewManager.FastShadowView> {
  public static final String REACT_CLASS = "FastShadowView";

  private final ShadowCache shadowCache = new ShadowCache();

  @NonNull
  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @NonNull
  @Override
  protected FastShadowView createViewInstance(@NonNull ThemedReactContext context) {
    return new FastShadowView(context, shadowCache);
  }

  /** Index 0 is borderRadius, then the top left, top right, bottom right and bottom left radii. */
  @ReactPropGroup(names = {ViewProps.BORDER_RADIUS, ViewProps.BORDER_TOP_LEFT_RADIUS,
      ViewProps.BORDER_TOP_RIGHT_RADIUS, ViewProps.BORDER_BOTTOM_RIGHT_RADIUS,
      ViewProps.BORDER_BOTTOM_LEFT_RADIUS}, defaultFloat = Float.NaN)
  public void setBorderRadius(FastShadowView view, int index, float radius) {
    view.radii[index] = Float.isNaN(radius) ? radius : PixelUtil.toPixelFromDIP(radius);
    view.updateShadow();
  }

  /** The elevation is drawn as the cached shadow instead of the platform's. */
  @Override
  public void setElevation(@NonNull FastShadowView view, float elevation) {
    view.elevation = PixelUtil.toPixelFromDIP(elevation);
    view.updateShadow();
  }

  @Override
  public void onDropViewInstance(@NonNull FastShadowView view) {
    super.onDropViewInstance(view);
    view.updateShadow(null);
  }

  public static class FastShadowView extends ReactViewGroup {
    private final ShadowCache shadowCache;
    final float[] radii = {Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN};
    float elevation;
    Shadow shadow;

    FastShadowView(Context context, ShadowCache shadowCache) {
      super(context);
      this.shadowCache = shadowCache;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
      updateShadow();
    }

    /** Takes the shadow of the current specs, then lets the previous one go. */
    void updateShadow() {
      float[] corners = new float[4];
      for (int i = 0; i < 4; i++) {
        float radius = Float.isNaN(radii[i + 1]) ? radii[0] : radii[i + 1];
        corners[i] = Float.isNaN(radius) ? 0f : radius;
      }
      updateShadow(shadowCache.getOrCreateShadow(getContext(), getWidth(), getHeight(), corners, elevation));
    }

    void updateShadow(Shadow next) {
      shadowCache.releaseShadow(shadow);
      shadow = next;
      invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
      if (shadow != null) {
        shadow.draw(canvas);
      }
      super.dispatchDraw(canvas);
    }
  }
}
