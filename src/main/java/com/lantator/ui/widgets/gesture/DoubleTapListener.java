/*
 * Resets a GestureImageView on each double tap and returns true, so the detector treats the double
 * tap as consumed.
 */
package com.lantator.ui.widgets.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Reset the image on a double tap.
 */
public class DoubleTapListener extends GestureDetector.SimpleOnGestureListener
{
  private GestureImageView image;

  public DoubleTapListener(GestureImageView image)
  {
    this.image = image;
  }

  public boolean onDoubleTap(MotionEvent e) 
  {   
    image.reset();
    return true;
  }
}
