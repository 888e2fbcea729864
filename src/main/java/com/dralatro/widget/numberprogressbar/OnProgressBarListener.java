/*
 * Callback interface that receives a current progress value together with its maximum.
 */
package com.dralatro.widget.numberprogressbar;

public interface OnProgressBarListener {
  void onProgressChange(int current, int max);
}
