/*
 * Shows a translucent full-screen dialog holding one EditText, placed and styled from values the
 * caller passes in, and sends the final text back through QsmyHelper.setEditTextMultiDialogResult.
 * QsmyEditBox builds the dialog, and show() displays it before calling QsmyHelper.hideEditText. In
 * onCreate the integer mode, flag and return-type codes are mapped to Android input types and IME
 * actions. Focus and the keyboard are requested 200 ms later. Closing works the same for a cancel
 * and for an editor action: report the text, hide the keyboard and revert the GL surface, then
 * dismiss. A global-layout listener measures how much of the screen the keyboard covers and then
 * either shifts the GL surface (single-line) or closes the dialog once the keyboard goes away
 * (multi-line).
 */
package org.cocos2dx.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

//输入框加长加粗

public class QsmyEditBox {

	private QsmyEditBoxDialog editDialog;
	private final boolean isMulti;
	/**
	 * Every argument goes to the dialog unchanged, and nothing is drawn until show() is called.
	 */
	QsmyEditBox(Context context,boolean multi, String message, int inputMode, int inputFlag, int returnType, int maxLength, int x, int y, int width, int height, int fontSize, int fontColorR, int fontColorG, int fontColorB, int inputHeight) {
		isMulti = multi;

		editDialog = new QsmyEditBoxDialog(context,multi, message, inputMode, inputFlag, returnType, maxLength, x, y, width, height, fontSize, fontColorR, fontColorG, fontColorB, inputHeight);
		
	}

	public void show() {
		editDialog.show();

		// This runs after the dialog is shown, so the helper's own edit text is hidden only once
		// the dialog exists.
		QsmyHelper.hideEditText(isMulti);
	}
	public void adjustKeyboardChange(int resultBoard){
	}
	public class QsmyEditBoxDialog extends Dialog {
		private static final String TAG = "QsmyEditBoxMultiDialog";

		private TextView mAidTextView = null;
		private EditText mInputEditText = null;
		private LinearLayout mRoot = null;

		private final Context mContext;
		private final boolean isMulti;
		private final String mMessage;
		// 输入框的模式
		private final int mInputMode;
		// 输入标识(对输入进行特殊处理)
		private final int mInputFlag;
		// 返回类型
		private final int mReturnType;
		// 输入框的最大长度
		private final int mMaxLength;
		/**
		 * The caller's y becomes top and x becomes left; only single-line mode uses them for
		 * placement.
		 */
		private final int top;
		private final int left;
		private final int width;
		private final int height;
		/**
		 * Taken from inputHeight, this value is used as the window height in both modes and as the
		 * top margin in multi-line mode.
		 */
		private final int screenHeight;
		/**
		 * This is applied through TextPaint.setTextSize, so it is read as pixels, not sp.
		 */
		private final float mFontSize;
		private final int mFontColorR;
		private final int mFontColorG;
		private final int mFontColorB;

		// InputModes define ----begin
		private final int kEditBoxInputModeAny = 0;
		private final int kEditBoxInputModeEmailAddr = 1;
		private final int kEditBoxInputModeNumeric = 2;
		private final int kEditBoxInputModePhoneNumber = 3;
		private final int kEditBoxInputModeUrl = 4;
		private final int kEditBoxInputModeDecimal = 5;
		// without return key
		private final int kEditBoxInputModeSingleLine = 6;
		// InputModes define ----end

		private final int kEditBoxInputFlagPassword = 0;
		private final int kEditBoxInputFlagSensitive = 1;
		private final int kEditBoxInputFlagInitialCapsWord = 2;
		private final int kEditBoxInputFlagInitialCapsSentence = 3;
		private final int kEditBoxInputFlagInitialCapsAllCharacters = 4;

		private final int kKeyboardReturnTypeDefault = 0;
		private final int kKeyboardReturnTypeDone = 1;
		private final int kKeyboardReturnTypeSend = 2;
		private final int kKeyboardReturnTypeSearch = 3;
		private final int kKeyboardReturnTypeGo = 4;

		private int mInputModeContraints;
		private int mInputFlagConstraints;

		/**
		 * Set only in multi-line mode, once the keyboard has pushed the layout. After that, the
		 * next layout pass with no keyboard cancels the dialog, while earlier passes before the
		 * keyboard appears do not.
		 */
		private boolean mEditBoxMoved;

		  /**
         * Constructor.
         * @param context
         * @param multi 是否是多行输入
         * @param message 显示文本
         * @param inputmode 输入模式
         * @param inputflag 输入标识
         * @param returnType 返回类型
         * @param maxLength 最大长度
         * @param x 文本框距离屏幕左边的位置
         * @param y 文本框距离屏幕顶部的位置
         * @param width 输入框的宽度
         * @param height 单行文本框的高度
         * @param fontSize 字体大小
         * @param fontColorR
         * @param fontColorG
         * @param fontColorB
         * @param inputHeight 屏幕的高度
         */
		public QsmyEditBoxDialog(Context context,boolean multi, String message, int inputmode, int inputflag, int returnType, int maxLength, int x, int y, int width, int height, int fontSize, int fontColorR, int fontColorG, int fontColorB, int inputHeight) {
			super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

			mContext = context;
			isMulti = multi;
			mMessage = message;
			mInputMode = inputmode;
			mInputFlag = inputflag;
			mReturnType = returnType;
			mMaxLength = maxLength;
			top = y;
			left = x;
			this.width = width;
			this.height = height;
			this.screenHeight = inputHeight;
			mFontSize = fontSize;
			mFontColorR = fontColorR;
			mFontColorG = fontColorG;
			mFontColorB = fontColorB;

			mEditBoxMoved = false;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// STATE_VISIBLE asks for the keyboard on show, and ADJUST_PAN pans the window rather
			// than resizing it.
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
							| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

			this.setCanceledOnTouchOutside(true);

			// Touching outside and touching the root both lead here, so a cancel still reports the
			// current text before dismissing.
			this.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					QsmyHelper.setEditTextMultiDialogResult(isMulti,
							mInputEditText.getText().toString());
					closeKeyboard();
					dismiss();
				}
			});

			Window win = getWindow();
			WindowManager.LayoutParams params = win.getAttributes();

			win.setGravity(Gravity.TOP | Gravity.LEFT);
			// Multi-line mode spans the full display width from x = 0, while single-line mode uses
			// the caller's left and width.
			params.x = isMulti ? 0 : left;
			params.y = 0;

			DisplayMetrics dm = new DisplayMetrics();
			((WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay().getMetrics(dm);
			params.width = isMulti ? dm.widthPixels : width;
			params.height = screenHeight;
			win.setAttributes(params);

			this.setContentView(cc.solrelor.qinsmoon.R.layout.qsmyeditbox);

			mInputEditText = (EditText) findViewById(cc.solrelor.qinsmoon.R.id.qsmyEditTextInputEditText);
			mAidTextView = (TextView) findViewById(cc.solrelor.qinsmoon.R.id.qsmyEditTextAidTextView);
			// A one-pixel-high aid view acts as the marker whose bottom edge controlKeyboardLayout
			// keeps above the keyboard.
			mAidTextView.setHeight(1);
			mAidTextView.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams layoutParams = mInputEditText.getLayoutParams();
			layoutParams.height = height;
			// This cast needs the edit text's parent in the layout to be a LinearLayout; any other
			// parent throws ClassCastException.
			android.widget.LinearLayout.LayoutParams l = (android.widget.LinearLayout.LayoutParams) layoutParams;
			if (isMulti) {
				l.topMargin = screenHeight;
			} else {
				l.topMargin = top;
			}
			
			mInputEditText.setLayoutParams(layoutParams);

			if (isMulti) {
				mInputEditText.setGravity(Gravity.TOP | Gravity.LEFT);
			} else {
				mInputEditText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			}

			// Multi-line mode gets a nearly opaque white background (alpha 0xEE), and single-line
			// mode gets a transparent one.
			mInputEditText.setBackgroundColor(isMulti ? 0xEEFFFFFF : Color.TRANSPARENT);
			mInputEditText.setTextColor(Color.rgb(mFontColorR, mFontColorG, mFontColorB));
			mInputEditText.setPadding(5, 0, 5, 0);
			mInputEditText.setLineSpacing(0, 1.05f);
			
			//加粗输入框区域代码
			TextPaint tp = mInputEditText.getPaint();  
			// Bold and size are set on the paint directly rather than through the view's text-size
			// setters.
			tp.setFakeBoldText(true);//加粗
			tp.setTextSize(mFontSize);
			
			
			
			// The text is set before the length filter is installed further down, so an initial
			// message longer than mMaxLength is not cut.
			mInputEditText.setText(mMessage);

			mRoot = (LinearLayout) findViewById(cc.solrelor.qinsmoon.R.id.qsmyEditTextLayoutRoot);
			mRoot.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Any touch on the root cancels the dialog. Returning false lets the event
					// keep dispatching.
					cancel();
					return false;
				}
			});
			controlKeyboardLayout(mRoot, mAidTextView);

			int menu = mInputEditText.getImeOptions();  
			// NO_EXTRACT_UI stops the full-screen extract editor. menu is read again so that every
			// later action flag ORs onto it.
			mInputEditText.setImeOptions(menu | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			menu = mInputEditText.getImeOptions();				
			switch (mInputMode) {
			case kEditBoxInputModeAny:
				mInputModeContraints = InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_FLAG_MULTI_LINE;
				break;

			case kEditBoxInputModeEmailAddr:
				mInputModeContraints = InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
				break;

			case kEditBoxInputModeNumeric:
				mInputModeContraints = InputType.TYPE_CLASS_NUMBER
						| InputType.TYPE_NUMBER_FLAG_SIGNED;
				break;

			case kEditBoxInputModePhoneNumber:
				mInputModeContraints = InputType.TYPE_CLASS_PHONE;
				break;

			case kEditBoxInputModeUrl:
				mInputModeContraints = InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_URI;
				break;

			case kEditBoxInputModeDecimal:
				mInputModeContraints = InputType.TYPE_CLASS_NUMBER
						| InputType.TYPE_NUMBER_FLAG_DECIMAL
						| InputType.TYPE_NUMBER_FLAG_SIGNED;
				break;

			case kEditBoxInputModeSingleLine:
				mInputModeContraints = InputType.TYPE_CLASS_TEXT;
				break;
			}
			
			// Multi-line mode adds MULTI_LINE on top of whatever mode was picked, numeric
			// included.
			if(isMulti){
				mInputModeContraints |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
			}

			switch (mInputFlag) {
			case kEditBoxInputFlagPassword:
				// This case includes TYPE_CLASS_TEXT, which is ORed with the mode's class bits
				// when setInputType is called.
				mInputFlagConstraints = InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD;
				break;

			case kEditBoxInputFlagInitialCapsWord:
				mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_WORDS;
				break;

			case kEditBoxInputFlagInitialCapsSentence:
				mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
				break;

			case kEditBoxInputFlagInitialCapsAllCharacters:
				mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
				break;

			case kEditBoxInputFlagSensitive:
				mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
				break;
			}

			mInputEditText.setInputType(mInputModeContraints
					| mInputFlagConstraints);

			// Both the default code and any unknown code map to IME_ACTION_NONE.
			switch (mReturnType) {
			case kKeyboardReturnTypeDefault:
				mInputEditText.setImeOptions(menu | EditorInfo.IME_ACTION_NONE);
				break;

			case kKeyboardReturnTypeDone:
				mInputEditText.setImeOptions(menu | EditorInfo.IME_ACTION_DONE);
				break;

			case kKeyboardReturnTypeSend:
				mInputEditText.setImeOptions(menu | EditorInfo.IME_ACTION_SEND);
				break;

			case kKeyboardReturnTypeSearch:
				mInputEditText.setImeOptions(menu | EditorInfo.IME_ACTION_SEARCH);
				break;

			case kKeyboardReturnTypeGo:
				mInputEditText.setImeOptions(menu | EditorInfo.IME_ACTION_GO);
				break;
			default:
				mInputEditText.setImeOptions(menu | EditorInfo.IME_ACTION_NONE);
			}

			// A zero or negative length installs no filter, so input is unlimited.
			if (mMaxLength > 0) {
				InputFilter[] FilterArray = new InputFilter[1];
				FilterArray[0] = new InputFilter.LengthFilter(mMaxLength);
				mInputEditText.setFilters(FilterArray);
			}

			// Handler() binds to the looper of onCreate's thread. After 200 ms this focuses the
			// box, puts the cursor after the last character and opens the keyboard.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mInputEditText.requestFocus();
					mInputEditText.setSelection(mInputEditText.length());
					openKeyboard();
				}
			}, 200);

			mInputEditText
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							// Any real action id finishes input, and so does IME_NULL with a
							// key-down event, as from a hardware Enter. An IME_NULL key-up returns
							// false without closing.
							if (actionId != EditorInfo.IME_NULL
									|| (actionId == EditorInfo.IME_NULL
											&& event != null && (event.getAction() == KeyEvent.ACTION_DOWN))) {
								QsmyHelper.setEditTextMultiDialogResult(isMulti,
										mInputEditText.getText().toString());
								closeKeyboard();
								dismiss();
								return true;
							}
							return false;
						}
					});
		}

		/**
		 * Every layout pass re-measures the keyboard and keeps scrollToView's bottom edge visible
		 * above it.
		 */
		private void controlKeyboardLayout(final View root,
				final View scrollToView) {
			root.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							Rect rect = new Rect();

							root.getWindowVisibleDisplayFrame(rect);

							// The covered height is the root height minus the bottom of the
							// visible frame. For example, 1920 − 1200 = 720 px hidden, while 0
							// means no keyboard.
							int rootInVisibleHeight = root.getRootView()
									.getHeight()
									- rect.bottom;

							if (rootInVisibleHeight == 0) {
								root.scrollTo(0, 0);
								// Once the keyboard is gone, single-line mode resets the GL
								// surface offset to 0. Multi-line mode cancels only if the
								// keyboard had moved the box earlier.
								if (!isMulti) {
									QsmyHelper.sCocos2dxHelperListener.adjustEditTextMultiGLSurfaceView(0);
								} else {
									if (mEditBoxMoved) {
										mEditBoxMoved = false;

										cancel();
									}
								}
							} else {
								int[] location = new int[2];
								scrollToView.getLocationInWindow(location);
								// The overlap is the marker's bottom minus the visible bottom. For
								// example, a marker at 1500 with height 1 against a bottom of 1200
								// gives 301, so the root scrolls up 301 px. A negative value means
								// it is already visible and nothing changes.
								int scrollHeight = (location[1] + scrollToView.getHeight())
										- rect.bottom;
								if (scrollHeight >= 0) {
									root.scrollTo(0, scrollHeight);
									if (!isMulti) {
										QsmyHelper.sCocos2dxHelperListener.adjustEditTextMultiGLSurfaceView(scrollHeight);
									} else {
										mEditBoxMoved = true;
									}
								}
							}
						}
					});
		}

		private void openKeyboard() {
			InputMethodManager imm = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Flag 0 requests the keyboard with no implicit or forced modifier.
			imm.showSoftInput(mInputEditText, 0);
		}

		private void closeKeyboard() {
			InputMethodManager imm = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mInputEditText.getWindowToken(), 0);
			// Every close path calls this before dismiss, so the GL surface is restored even after
			// a single-line shift.
			QsmyHelper.sCocos2dxHelperListener.revertGLSurfaceView();
		}
	}
}
