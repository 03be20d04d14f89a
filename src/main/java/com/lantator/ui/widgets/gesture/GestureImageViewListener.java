/*
 * Callbacks for a gesture image view, covering clicks, touch points, position percentages and
 * scale changes.
 */
package com.lantator.ui.widgets.gesture;

public interface GestureImageViewListener
{
  public void onClick(); 
  public void onTouch(float currentX, float currentY);
  public void onPosition(float percentX, float percentY);
  public void onScale(float scale);
}
