/*
 * Declares the wallpaper service with all behavior inherited from GlMyWallpaperService.
 */
package com.stealthcopter.nexusrevampedpro;

import com.stealthcopter.nexusshared.GlMyWallpaperService;

public class MyWallpaperService extends GlMyWallpaperService {}
