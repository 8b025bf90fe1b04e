/*
 * Draws a vertical index strip and turns touches on it into letter choices. The view is split into
 * equal-height rows, one per entry of the static index array. onDraw paints each entry centred in
 * its row. A touch's y position picks a row. When the row changes, the listener gets that entry,
 * the optional dialog TextView shows it, and the row is highlighted on the next draw. The field
 * choose is the state shared between the touch handling and the drawing. Lifting or cancelling the
 * touch clears the highlight, restores the background and hides the dialog.
 */
package com.ralbevex.record.sortlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jalbenor.buddy2.R;

public class SideBar extends View {
	/**
	 * 触摸事件
	 */
	private OnTouchingLetterChangedListener listener;
	/**
	 * 索引字符
	 */
	public static String[] indexStr = {"\u2606", "A", "B", "C", "D", "E", "F", "G", "H",
			"I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
			"T", "U", "V", "W", "X", "Y", "Z", "#" };	
	/**
	 * -1 means no row is highlighted; dispatchTouchEvent sets it and onDraw reads it.
	 */
	private int choose = -1;// 选中
	private Paint paint = new Paint();

	private TextView mTextDialog;

	public void setTextView(TextView mTextDialog) {
		this.mTextDialog = mTextDialog;
	}

	
	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SideBar(Context context) {
		super(context);
	}

	/**
	 * 重写这个方法
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int height = getHeight();// 获取对应高度
		int width = getWidth(); // 获取对应宽度
		// Integer division, so pixels left over sit unused below the last row; for example, a
		// height of 570 over 28 entries gives rows of 20 with 10 spare.
		int singleHeight = height / indexStr.length;// 获取每一个字母的高度

		for (int i = 0; i < indexStr.length; i++) {
			paint.setColor(getResources().getColor(R.color.gray));
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setAntiAlias(true);
			paint.setTextSize(20);
			// 选中的状态
			if (i == choose) {
				paint.setColor(getResources().getColor(R.color.yellow));
				paint.setFakeBoldText(true);
			}
			// x坐标等于中间-字符串宽度的一半
			float xPos = width / 2 - paint.measureText(indexStr[i]) / 2;
			// The text baseline sits at the bottom of row i; with 20-pixel rows, row 0 draws at
			// y=20 and row 1 at y=40.
			float yPos = singleHeight * i + singleHeight;
			canvas.drawText(indexStr[i], xPos, yPos, paint);
			// The chosen row turns on fake bold, so the reset keeps later rows from drawing bold
			// too.
			paint.reset();// 重置画笔
		}
	}

	@Override
	@SuppressLint("NewApi")
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float y = event.getY();// 点击y坐标
		final int oldChoose = choose;
		final OnTouchingLetterChangedListener listener = SideBar.this.listener;
		// Example: height 560, y 100 gives 100/560*28 = 5, the entry "E"; a y at or past the
		// height gives 28 or more, which the range check below rejects.
		final int c = (int) (y / getHeight() * indexStr.length);// 点击y坐标所占总高度的比例*indexStr数组的长度就等于点击indexStr中的个数.

		switch (action) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Releasing restores the transparent background and full opacity that the pressed
			// state replaced.
			setBackgroundDrawable(new ColorDrawable(0x00000000));
			setAlpha(1f);
			choose = -1;
			invalidate();
			if (mTextDialog != null) {
				mTextDialog.setVisibility(View.INVISIBLE);
			}
			break;

		default:
            setBackgroundResource(R.drawable.record_sidebar_background);
            setAlpha(0.7f);
			// The listener fires only when the finger enters a new row, not on every move within
			// the same row.
			if (oldChoose != c) {

				if (c >= 0 && c < indexStr.length) {
					if (listener != null) {
						listener.onTouchingLetterChanged(indexStr[c]);
					}
					if (mTextDialog != null) {
						mTextDialog.setText(indexStr[c]);
						mTextDialog.setVisibility(View.VISIBLE);
					}
					choose = c;
					invalidate();
				}
			}
			break;
		}
		// Every event is consumed, so this view receives the whole gesture, including the final
		// ACTION_UP.
		return true;
	}

	/**
	 * 向外公开的方法
	 * 
	 * @param onTouchingLetterChangedListener
	 */
	public void setOnTouchingLetterChangedListener(
			OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.listener = onTouchingLetterChangedListener;
	}

	/**
	 * 接口
	 */
	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}

}
