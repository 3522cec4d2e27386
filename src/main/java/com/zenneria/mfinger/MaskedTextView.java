/*
 * Custom view that draws one centered line of text through a mirrored gray-to-white linear
 * gradient. The gradient slides 5 px per frame, which gives a shimmer. After setStart(true), each
 * onDraw invalidates again, so the view redraws continuously. Size, typeface and baseline come
 * from LockActivity's static fields, and setText must be called before the first draw.
 */
package com.zenneria.mfinger;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class MaskedTextView extends View {
  private Paint paint;
  private float offset = 0;
  private String text;
  private boolean started = false;
  
  public MaskedTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPaint();
  }
  

  private void initPaint() {
    paint = new Paint();
    paint.setColor(Color.GRAY);
    paint.setFakeBoldText(true);
    paint.setAntiAlias(true);

    // The gradient spans 200 px and mirrors past that, so the pattern repeats every 400 px of
    // translation.
    final float grad_width = 200;

    LinearGradient shader = new LinearGradient(0, 0, grad_width, 0, new int[] {
         Color.argb(255, 120, 120, 120),
         Color.argb(255, 120, 120, 120),
         Color.argb(255, 120, 120, 120),
        Color.argb(255, 255, 255, 255)
    }, new float[] { 0f, 0.3f, 0.6f, 1f }, Shader.TileMode.MIRROR);
    paint.setShader(shader);

  }

  public void setText(String s) {
    text = s;
  }

  public void setStart(boolean start) {
    started = start;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {                            
    // offset grows on every draw; with MIRROR tiling only its position within each 400 px period
    // shows.
    offset+=5;
    
    Matrix shaderMatrix = new Matrix();
    if(started) {
      shaderMatrix.setTranslate(offset, 0);
      invalidate();
    } else {
      shaderMatrix.setTranslate(0, 0);
    }
    paint.getShader().setLocalMatrix(shaderMatrix);
    int textsize = LockActivity.fontSize;
    paint.setTextSize(textsize);
    paint.setTypeface(LockActivity.customTypeface);
    // Baseline is bottomBarHeight plus half the text size; for example, 60 + 36/2 = 78 px.
    int y = LockActivity.bottomBarHeight + textsize/2;
    int textwidth = (int) paint.measureText(text);
    Log.i("Canvas", "Height: " + canvas.getHeight() + "y: "+String.valueOf(y));
    // Centers horizontally by starting half the measured text width left of the canvas midpoint.
    canvas.drawText(text, canvas.getWidth()/2 - textwidth/2f , y, paint);
  }

}
