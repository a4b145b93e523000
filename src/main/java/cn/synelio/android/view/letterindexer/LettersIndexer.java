/*
 * Draws a vertical strip of index entries and reports which one a finger is over. onDraw gives
 * each entry of indexLetters an equal slot, draws entry 0 as the scaled icon from init and the
 * rest as centred text, and highlights mCurrentSection. dispatchTouchEvent maps the touch y to an
 * entry, updates mCurrentSection, informs the listener and shows the optional TextView. Lifting or
 * cancelling clears the highlight and hides the TextView.
 */
package cn.synelio.android.view.letterindexer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.synelio.android.R;

public class LettersIndexer extends View {

    private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
    /**
     * Its length sets both the number of drawn slots and the touch mapping; entry 0 is always
     * drawn as resizeBmp, never as its own text.
     */
    public String[] indexLetters =
            {"搜索", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
                    "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V",
                    "W", "X", "Y", "Z"};

    /**
     * Highlighted entry, or -1 for none; touch sets it and the end of a gesture resets it.
     */
    private int mCurrentSection = -1;
    private Paint paint = new Paint();
    private TextView mTextDialog;
    private int indexColor = Color.BLACK;
    private float mScaledDensity;
    private Bitmap resizeBmp;

    public void setTextView(TextView mTextDialog) {
        this.mTextDialog = mTextDialog;
    }

    public LettersIndexer(Context context) {
        super(context);
        init(context);
    }

    public LettersIndexer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LettersIndexer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    /**
     * Runs from every constructor. Scales the decoded icon to 80% on each axis with filtering, so
     * a 50x50 source becomes 40x40.
     */
    private void init(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        mScaledDensity = dm.scaledDensity;

        Bitmap mSearchBmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_search2);
        Matrix matrix = new Matrix();
        matrix.postScale(0.8f, 0.8f);// 长和宽放大缩小的比例
        resizeBmp = Bitmap.createBitmap(mSearchBmp, 0, 0, mSearchBmp.getWidth(), mSearchBmp.getHeight(), matrix, true);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();
        int size = indexLetters.length;
        // With height 540 and 27 entries, 540/27 = 20, half of that is 10, and (540 - 10) / 27 is
        // about 19.63 px per slot, leaving about 10 px below the last baseline.
        float singleHeight = (height * 1.0f - (height * 1.0f / size) / 2) / size; // 两头加入一点空白
        for (int i = 0; i < size; i++) {
            paint.setColor(indexColor);
            paint.setAntiAlias(true);
            paint.setTextSize(13 * mScaledDensity);
            if (i == mCurrentSection) {
                paint.setColor(Color.parseColor("#c60000"));
                paint.setFakeBoldText(true);
            }
            // width / 2 is integer division, so an odd width of 41 gives 20.
            float xPos = width / 2 - paint.measureText(indexLetters[i]) / 2;
            float yPos = i * singleHeight + singleHeight;

            if (i == 0) {
                paint.setTypeface(Typeface.DEFAULT_BOLD); // 设置为粗体
                // The icon's top-left is offset from entry 0's text-centred x by 5 scaled units
                // and sits 10 scaled units above the baseline.
                canvas.drawBitmap(resizeBmp, xPos + 5 * mScaledDensity, yPos - 10 * mScaledDensity, paint);
            } else {
                paint.setTypeface(Typeface.DEFAULT);
                canvas.drawText(indexLetters[i], xPos, yPos, paint);
            }

            // Clears the colour and fake bold of a highlighted entry, which is why colour,
            // anti-alias and size are set again at the top of the loop.
            paint.reset();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float y = event.getY();
        final int oldChoose = mCurrentSection;
        final OnTouchingLetterChangedListener listener = onTouchingLetterChangedListener;
        // With height 540 and 27 entries, y = 100 gives (100/540)*27 = 5.0, entry 5. A y of -10
        // gives -0.5, which the cast truncates to 0. A y at or past the bottom gives 27 or more
        // and fails the range check.
        final int index = (int) ((y / getHeight()) * indexLetters.length);
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                mCurrentSection = -1;
                invalidate();
                if (mTextDialog != null) {
                    mTextDialog.setVisibility(View.INVISIBLE);
                }
                break;

            default:
                // Down, move and every other action show the pressed background, even when the
                // entry is unchanged.
                setBackgroundResource(R.drawable.letters_indexer_bg);
                // The listener and the TextView fire only when the finger enters a different
                // entry, not while it stays in one slot.
                if (oldChoose != index) {
                    if (index >= 0 && index < indexLetters.length) {
                        if (listener != null) {
                            listener.onTouchingLetterChanged(indexLetters[index]);
                        }
                        if (mTextDialog != null) {
                            if (index == 0) {
                                mTextDialog.setTextSize(8 * mScaledDensity);
                            } else {
                                mTextDialog.setTextSize(12 * mScaledDensity);
                            }
                            mTextDialog.setText(indexLetters[index]);
                            mTextDialog.setVisibility(View.VISIBLE);
                        }

                        mCurrentSection = index;
                        invalidate();
                    }
                }
                break;
        }
        // Returning true for every action keeps the rest of the gesture coming to this view.
        return true;
    }

    public String[] getIndexLetters() {
        return indexLetters;
    }


    public void setIndexLetters(String[] indexLetters) {
        this.indexLetters = indexLetters;
    }

    public void setOnTouchingLetterChangedListener(
            OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
        this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

}
