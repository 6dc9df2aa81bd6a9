/*
 * Loads the native library game once when this class loads.
 */
package com.zentefen.texas;

import android.app.Application;

public class GamesofaApplication extends Application {
  static {
    System.loadLibrary("game");  
  }
}
