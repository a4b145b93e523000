/*
 * Draws an upload progress overlay on top of the image. setProgress stores a value and schedules a
 * redraw, and onDraw reads it. Values from 0 to 100 shade the part not yet uploaded and show the
 * percentage; -1 shows a red failure message.
 */
package cn.synelio.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 在图片上绘制上传进度的 ImageView，进度为 -1 时显示上传失败提示
 */
public class ProcessImageView extends ImageView {
	
	/**
	 * Percentage from 0 to 100, or -1 for a failed upload; any other value draws nothing over the
	 * image.
	 */
	private float progress = 0.0f;
	
	private Paint mPaint = new Paint();

	public ProcessImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ProcessImageView(Context context) {
		this(context, null);
	}

	public ProcessImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Both bounds are inclusive, so 0 shades the whole view and 100 shades none of it.
		if (progress >= .0f && progress <= 100f ) {
			mPaint.setAntiAlias(true);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(Color.parseColor("#70000000"));
			// The dark fill covers the top part, down to the uploaded share. With a height of 200
			// and progress 25, it ends at 200 - 50 = 150.
			canvas.drawRect(0, 0, getWidth(), getHeight() - getHeight() * progress / 100f, mPaint);
			mPaint.setColor(Color.parseColor("#00000000"));
			canvas.drawRect(0, getHeight() - getHeight() * progress / 100f, getWidth(), getHeight(), mPaint);
			mPaint.setTextSize(30f);
			mPaint.setColor(Color.parseColor("#FFFFFF"));
			mPaint.setStrokeWidth(2.0f);
			Rect rect = new Rect();
			// The text is measured as "100%" rather than the real label, so the centring offset
			// stays the same as the number changes.
			mPaint.getTextBounds("100%", 0, "100%".length(), rect);
			// The float is joined to the text as is, so 25 shows as "25.0%".
			canvas.drawText(progress+"%", getWidth()/2 - rect.width()/2, getHeight()/2, mPaint);

		} else if(progress == -1f){
			// 上传失败
			Rect rect = new Rect();
			mPaint.setColor(Color.parseColor("#CE2543"));
			mPaint.setTextSize(30f);
			mPaint.getTextBounds("200%", 0, "200%".length(), rect);
			canvas.drawText("X 失败,请重新上传照片",( this.getWidth()-rect.width())/ 2 - rect.width() , this.getHeight() / 2, mPaint);
		}

	}

	public void setProgress(float progress) {
		this.progress = progress;
		// postInvalidate lets an upload callback off the UI thread request the redraw.
		postInvalidate();
	}
	public float getProgress(){
		return progress;
	}
}
