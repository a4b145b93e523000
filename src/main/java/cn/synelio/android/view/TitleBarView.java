/*
 * Inflates a title bar layout into this RelativeLayout and keeps its left button, centre text and
 * right button. Its setters change their text, visibility, click listeners and side icons. Icons
 * are scaled to a fixed dp height and keep their aspect ratio. Both constructors run initView, so
 * the child fields are set before any setter is called.
 */
package cn.synelio.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.synelio.android.R;
import cn.synelio.android.util.DensityUtils;

/**
 * 标题栏：左按钮、中间标题、右按钮
 */
public class TitleBarView extends RelativeLayout{

	/**
	 * Kept so later setters can load drawables and convert dp values after construction.
	 */
	private Context mContext;
	private Button btnLeft, btnRight;
	private TextView tvCenter;
	
	public TitleBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		//初始化自定义的控件
		initView();
	}
	
	public TitleBarView(Context context) {
		super(context);
		mContext = context;
		//初始化自定义的控件
		initView();
	}
	
	/** 填充布局，初始化控件  */
	private void initView(){
		// Passing this as the root attaches the inflated views as children, which is why
		// findViewById below can find them.
		LayoutInflater.from(mContext).inflate(R.layout.title_bar_view, this);
		btnLeft = (Button) findViewById(R.id.title_btn_left);
		btnRight = (Button) findViewById(R.id.title_btn_right);
		tvCenter = (TextView) findViewById(R.id.title_txt);
	}
	
	/**  
	*  左中右是否显示，参数为 View 的可见性取值（VISIBLE / INVISIBLE / GONE）
	*/ 
	public void setTitleBarViewVisibility(int leftState,int CenterState, int rightState){
		// Each argument takes a View visibility constant and applies to its own child, so call
		// order does not matter.
		btnLeft.setVisibility(leftState);
		btnRight.setVisibility(rightState);
		tvCenter.setVisibility(CenterState);
	}
	
	/**设置标题栏标题*/
	public void setTitleBarCenterTitle(CharSequence text) {
		tvCenter.setText(text);
	}
	@SuppressLint("NewApi")
	public void setTitleBarCenterIcon(int drawable) {
		Drawable myDrawable = mContext.getResources().getDrawable(drawable);
		int width = DensityUtils.dp2px(mContext, 32);
		// Width is height × intrinsicWidth / intrinsicHeight in integer maths. If the converted
		// height is 64 px and the drawable is 48×24, the bounds are 128×64. The drawable must
		// report a positive intrinsic height, or the division fails.
		myDrawable.setBounds(0, 0, width * myDrawable.getIntrinsicWidth() / myDrawable.getIntrinsicHeight(), width);
		tvCenter.setCompoundDrawables(myDrawable,null, null, null);
	}
	
	public void setTitleBarCenterTitle(int text) {
		tvCenter.setText(text);
	}
	
	public void setTitleBarCenterTitleBold() {
		// Fake bold changes the TextView's paint, so it applies to whatever text is set before or
		// after.
		tvCenter.getPaint().setFakeBoldText(true);
	}
	
	/**同时设置左中右Title*/
	public void setTitleBarTitle(CharSequence leftTitle,CharSequence centerTitle, CharSequence rightTitle){
		btnLeft.setText(leftTitle);
		tvCenter.setText(centerTitle);
		btnRight.setText(rightTitle);
	}
	
	
	public void setTitleBarTitle(CharSequence leftTitle,int centerTitle, CharSequence rightTitle){
		btnLeft.setText(leftTitle);
		tvCenter.setText(centerTitle);
		// Only this overload adds 10 px of end padding to the right button.
		btnRight.setPadding(0, 0, 10, 0);
		btnRight.setText(rightTitle);
	}
	
	/**设置标题栏左标题*/
	public void setTitleBarLeftTitle(int text){
		btnLeft.setText(text);
	}
	
	/**设置标题栏左标题*/
	public void setTitleBarLeftTitle(CharSequence text){
		// A null leaves the current left text in place instead of clearing it.
		if(null!=text){
			btnLeft.setText(text);
		}
	}
	
	
	/**设置标题栏左按钮*/
	public void setTitleBarLeftButton(int drawable, int text){
		Drawable myDrawable = mContext.getResources().getDrawable(drawable);
		
		int width = DensityUtils.dp2px(mContext, 32);
		// The icon is drawn on the left side of the button, at 32 dp high.
		myDrawable.setBounds(0, 0, width * myDrawable.getIntrinsicWidth() / myDrawable.getIntrinsicHeight(), width);
		btnLeft.setText(text);
		btnLeft.setCompoundDrawables(myDrawable, null, null, null);
	}
	
	/**设置标题栏左按钮*/
	public void setTitleBarLeftButton(String text,int drawable,OnClickListener listener){

		Drawable myDrawable = mContext.getResources().getDrawable(drawable);
		int width = DensityUtils.dp2px(mContext, 20);
		myDrawable.setBounds(0, 0, width * myDrawable.getIntrinsicWidth() / myDrawable.getIntrinsicHeight(), width);
		btnLeft.setText(text);
		// Unlike the other left-button setters, this one puts a smaller 20 dp icon after the text
		// and also sets the click listener.
		btnLeft.setCompoundDrawables(null, null, myDrawable, null);
		btnLeft.setOnClickListener(listener);
	}
	
	/**设置标题栏左按钮*/
	public void setTitleBarLeftButton(int drawable,String text){
		Drawable myDrawable = mContext.getResources().getDrawable(drawable);
		
		int width = DensityUtils.dp2px(mContext, 20);
		// Same 20 dp height as the overload above, but the icon goes before the text.
		myDrawable.setBounds(0, 0, width * myDrawable.getIntrinsicWidth() / myDrawable.getIntrinsicHeight(), width);
		btnLeft.setText(text);
		btnLeft.setCompoundDrawables(myDrawable, null, null, null);
	}
	
	
	/**设置标题栏右标题*/
	public void setTitleBarRightTitle(int text){
		btnRight.setText(text);
	}

	/**设置标题栏右标题*/
	public void setTitleBarRightTitle(CharSequence text){
		btnRight.setText(text);
	}
	
	/**设置标题栏右按钮*/
	@SuppressLint("NewApi")
	public void setTitleBarRightButton(int drawable, int text){
		Drawable myDrawable = mContext.getResources().getDrawable(drawable);
		int width = DensityUtils.dp2px(mContext, 32);
		// The scaled icon is placed on the left side of the right button.
		myDrawable.setBounds(0, 0, width * myDrawable.getIntrinsicWidth() / myDrawable.getIntrinsicHeight(), width);
		btnRight.setText(text);
		btnRight.setCompoundDrawables(myDrawable, null, null, null);
	}	
	
	/**设置标题栏右按钮*/
	public void setTitleBarRightButton(int drawable,String text){
		Drawable myDrawable = mContext.getResources().getDrawable(drawable);
		int width = DensityUtils.dp2px(mContext, 32);
		myDrawable.setBounds(0, 0, width * myDrawable.getIntrinsicWidth() / myDrawable.getIntrinsicHeight(), width);
		btnRight.setText(text);
		btnRight.setCompoundDrawables(myDrawable, null, null, null);
	}
	
	/**设置标题栏左按钮点击事件*/
	public void setTitleBarLeftBtnOnclickListener(int drawable, OnClickListener listener){
		
		// A drawable id of 0 keeps whatever icon is already set and only replaces the listener.
		if(drawable!=0){
			Drawable myDrawable = mContext.getResources().getDrawable(drawable);
			int width = DensityUtils.dp2px(mContext, 32);
			myDrawable.setBounds(0, 0, width * myDrawable.getIntrinsicWidth() / myDrawable.getIntrinsicHeight(), width);
			btnLeft.setCompoundDrawables(myDrawable, null, null, null);
		}

		btnLeft.setOnClickListener(listener);
	}
	
	/**设置标题栏右按钮点击事件*/
	@SuppressLint("NewApi")
	public void setTitleBarRightBtnOnclickListener(int drawable, OnClickListener listener){
		if(drawable!=0){
			Drawable myDrawable = mContext.getResources().getDrawable(drawable);
			// The right icon is 28 dp high and goes on the right side of the button, not on the
			// left as in setTitleBarRightButton.
			int width = DensityUtils.dp2px(mContext, 28);
			myDrawable.setBounds(0, 0, width * myDrawable.getIntrinsicWidth() / myDrawable.getIntrinsicHeight(), width);
			btnRight.setCompoundDrawables(null, null, myDrawable, null);
		}
		
		btnRight.setOnClickListener(listener);
	}
	
	/**清空标题栏各控件的文字*/
	public void destoryView(){
		// Only the text is cleared; icons, listeners and visibility stay as they were.
		btnLeft.setText(null);
		
		tvCenter.setText(null);
		
		btnRight.setText(null);
	}
}
