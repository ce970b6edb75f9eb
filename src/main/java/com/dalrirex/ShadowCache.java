/*
 * Shares Shadow objects among callers whose size, corner radii and elevation give the same factory
 * cache key, building one only on a miss and counting users through retain and release.
 */
package com.dalrirex;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ShadowCache {
  private Map<String, Shadow> cache = new HashMap<>();
  private ShadowFactory factory = new ShadowFactory();

  public Shadow getOrCreateShadow(Context context, int width, int height, float[] borderRadii, float elevation) {
    ShadowSpecs specs = this.factory.getShadowSpecs(width, height, borderRadii, elevation);
    String cacheKey = specs.getCacheKey();
    Shadow shadow = this.cache.get(cacheKey);
    if (shadow == null) {
      shadow = this.factory.createShadow(context, specs);
      if (shadow == null) {
        return null;
      }

      this.cache.put(cacheKey, shadow);
    }

    // Runs on hits and misses alike, so each non-null result needs a matching releaseShadow.
    shadow.retain();
    return shadow;
  }

  public void releaseShadow(Shadow shadow) {
    if (shadow != null && shadow.release()) {
      this.cache.remove(shadow.getSpecs().getCacheKey());
    }

  }
}
