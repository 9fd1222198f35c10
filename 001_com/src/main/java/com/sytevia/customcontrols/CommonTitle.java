package com.sytevia.customcontrols;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytevia.R;

/**
 * Title bar inflated from common_title: a left image (back arrow by default) or left text, a
 * centred title, and a right image or right text. The XML attributes titleText, leftText, leftImg,
 * rightText and rightImg give the first content.
 * <p>
 * A click on a child goes to the callback set for it. Without one, the left image finishes the
 * host activity, and the other children go to the host if it is a View.OnClickListener. Callers
 * tell the children apart by their common_title_* ids.
 */
public class CommonTitle extends RelativeLayout implements OnClickListener {
	static final String TAG = CommonTitle.class.getSimpleName();
	ImageView imgLeft;
	TextView txtLeft;
	TextView txtTitle;
	ImageView imgRight;
	TextView txtRight;
	OnClickListener leftImgCallback;
	OnClickListener leftTextCallback;
	OnClickListener rightImgCallback;
	OnClickListener rightTextCallback;

	public CommonTitle(Context context) {
		super(context);
		init(context, null);
	}

	public CommonTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		LayoutInflater.from(context).inflate(R.layout.common_title, this);
		imgLeft = (ImageView) findViewById(R.id.common_title_left_img);
		txtLeft = (TextView) findViewById(R.id.common_title_left_txt);
		txtTitle = (TextView) findViewById(R.id.common_title_txt);
		imgRight = (ImageView) findViewById(R.id.common_title_right_img);
		txtRight = (TextView) findViewById(R.id.common_title_right_txt);

		imgLeft.setOnClickListener(this);
		txtLeft.setOnClickListener(this);
		imgRight.setOnClickListener(this);
		txtRight.setOnClickListener(this);

		setBackgroundColor(getResources().getColor(R.color.edo_bg_gray_light));

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CommonTitle);
			txtTitle.setText(a.getString(R.styleable.CommonTitle_titleText));
			int leftImg = a.getResourceId(R.styleable.CommonTitle_leftImg, 0);
			if (leftImg != 0) {
				imgLeft.setImageResource(leftImg);
			}
			// Left text, when given, takes the place of the back arrow.
			String leftText = a.getString(R.styleable.CommonTitle_leftText);
			if (!TextUtils.isEmpty(leftText)) {
				setLeftText(leftText);
			}
			int rightImg = a.getResourceId(R.styleable.CommonTitle_rightImg, 0);
			if (rightImg != 0) {
				imgRight.setImageResource(rightImg);
				imgRight.setVisibility(View.VISIBLE);
			}
			setRightText(a.getString(R.styleable.CommonTitle_rightText));
			a.recycle();
		}
	}

	public void setTitle(String title) {
		txtTitle.setText(title);
	}

	/** Shows the text in the left slot instead of the image; null or "" hides the text. */
	public void setLeftText(String text) {
		txtLeft.setText(text);
		if (TextUtils.isEmpty(text)) {
			txtLeft.setVisibility(View.GONE);
		} else {
			txtLeft.setVisibility(View.VISIBLE);
			imgLeft.setVisibility(View.GONE);
		}
	}

	/** Shows the image in the left slot instead of the text. */
	public void setLeftImg(int drawableRes, int contentDescRes) {
		imgLeft.setImageResource(drawableRes);
		imgLeft.setContentDescription(getContext().getString(contentDescRes));
		imgLeft.setVisibility(View.VISIBLE);
		txtLeft.setVisibility(View.GONE);
	}

	/** Shows the text in the right slot instead of the image; null or "" hides the text. */
	public void setRightText(String text) {
		txtRight.setText(text);
		if (TextUtils.isEmpty(text)) {
			txtRight.setVisibility(View.GONE);
		} else {
			txtRight.setVisibility(View.VISIBLE);
			imgRight.setVisibility(View.GONE);
		}
	}

	/** Shows the image in the right slot instead of the text. */
	public void setRightImg(int drawableRes, int contentDescRes) {
		imgRight.setImageResource(drawableRes);
		imgRight.setContentDescription(getContext().getString(contentDescRes));
		imgRight.setVisibility(View.VISIBLE);
		txtRight.setVisibility(View.GONE);
	}

	public void setLeftImgCallback(OnClickListener callback) {
		leftImgCallback = callback;
	}

	public void setLeftTextCallback(OnClickListener callback) {
		leftTextCallback = callback;
	}

	public void setRightImgCallback(OnClickListener callback) {
		rightImgCallback = callback;
	}

	public void setRightTextCallback(OnClickListener callback) {
		rightTextCallback = callback;
	}

	@Override
	public void onClick(View v) {
		OnClickListener callback;
		if (v == imgLeft) {
			callback = leftImgCallback;
		} else if (v == txtLeft) {
			callback = leftTextCallback;
		} else if (v == imgRight) {
			callback = rightImgCallback;
		} else {
			callback = rightTextCallback;
		}

		Context ctx = getContext();
		if (callback != null) {
			callback.onClick(v);
		} else if (v == imgLeft) {
			if (ctx instanceof Activity) {
				((Activity) ctx).finish();
			}
		} else if (ctx instanceof OnClickListener) {
			((OnClickListener) ctx).onClick(v);
		}
	}
}
