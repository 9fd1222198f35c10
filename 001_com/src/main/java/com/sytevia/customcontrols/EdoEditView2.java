/*
 * EditText with fixed colours and a white background that shows italic text while empty and the
 * chosen style otherwise. With setEnableFix(true), setTextFix shortens the text to fit the width
 * with a trailing "..." and remembers the full text. onFocusChanged swaps the full text in while
 * the field is focused and the shortened text back when it loses focus. getTextFix returns the
 * full text. With the fix enabled, setTextFix must run before any focus change or getTextFix call,
 * because both read originalText.
 */
package com.sytevia.customcontrols;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sytevia.R;

public class EdoEditView2 extends EditText {

    Typeface typeface = Typeface.SANS_SERIF;
    /**
     * Style applied whenever the field is not empty; 0 is Typeface.NORMAL.
     */
    int type = 0;
    /**
     * Text last shown by setTextFix, which is possibly shortened and ends in "...".
     */
    String fixedText;
    /**
     * Full text given to setTextFix, before any shortening.
     */
    String originalText;
    boolean fixEllipsizeBug;

    public EdoEditView2(Context context) {
        super(context);

        init();
    }

    public EdoEditView2(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    void init() {
        setTextColor(getResources().getColor(R.color.edo_gray_dark_text));
        setHintTextColor(getResources().getColor(R.color.edo_gray_light_text));
        setBackgroundColor(Color.WHITE);
        setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.margin_m));
    }

    /*
        type: Typeface.BOLD_ITALIC. etc
     */
    public void setFontStyle(Typeface typeface, int type) {
        this.typeface = typeface;
        this.type = type;
        setTypeface(typeface, type);
    }

    public void setBackGroundColor(int color) {
        setBackgroundColor(color);
    }

    @Override
    protected void onTextChanged(final CharSequence text, int start, int lengthBefore,
                                 int lengthAfter) {

        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        // Empty text (where the hint shows) is forced to italic; any other text returns to the
        // style stored by setFontStyle.
        if (text.length() == 0) {
            setTypeface(typeface, Typeface.ITALIC);
        } else {
            setTypeface(typeface, type);
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        // Runs before super so the text is already swapped when focus handling proceeds.
        // Unfocusing with unchanged text restores the cached short form. Edited text is shortened
        // again by setTextFix.
        if (fixEllipsizeBug) {
            if (focused) {
                if (!originalText.equals(fixedText)) {
                    setText(originalText);
                }
            } else {
                String newText = getText().toString();
                if (originalText.equals(newText)) {
                    setText(fixedText);
                } else {
                    setTextFix(newText);
                }
            }
        }

        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    /**
     * Calls super.setText, so onTextChanged still updates the typeface for the new text.
     */
    public void setTextFix(String text) {
        originalText = text;
        String t = originalText;

        if (fixEllipsizeBug) {
            int width = this.getWidth();
            // Before the first layout, getWidth() is 0, so the width is measured from the layout
            // params with AT_MOST. MATCH_PARENT / WRAP_CONTENT give no width yet: they are
            // measured unbounded (as the old makeMeasureSpec did), so nothing is shortened.
            if (width == 0) {
                ViewGroup.LayoutParams params = this.getLayoutParams();
                int w = params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.AT_MOST)
                        : MeasureSpec.makeMeasureSpec((1 << 30) - 1, MeasureSpec.EXACTLY);
                int h = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.AT_MOST);
                this.measure(w, h);
                width = this.getMeasuredWidth();
            }
            // Compound padding is subtracted so the budget covers only the area where text is
            // drawn.
            width = width - this.getCompoundPaddingLeft() - this.getCompoundPaddingRight();

            Paint paint = this.getPaint();
            float txtWidth = paint.measureText(t);
            float widthEllipsize = paint.measureText("...");

            // Drops one trailing character per pass until the text plus "..." fits. With 20 px per
            // character, 15 px for "..." and a 100 px budget, six characters (120 px) become five
            // (115 px), then four (95 px), giving "abcd...". Because the loop stops at i ==
            // length, at least one character is kept.
            if (txtWidth > width) {
                int length = t.length();
                int i = 1;
                while (i < length && txtWidth > width) {
                    t = t.substring(0, length - i);
                    txtWidth = paint.measureText(t) + widthEllipsize;
                    i++;
                }

                t = t + "...";
            }
        }

        fixedText = t;

        super.setText(t);
    }

    /**
     * Returns the full text before any shortening, trimmed. Without the fix, or while focused, the
     * field shows that full text itself.
     */
    public String getTextFix() {
        if (!fixEllipsizeBug || isFocused())
            return getText().toString().trim();
        return originalText.trim();
    }

    public void setEnableFix(boolean enable) {
        fixEllipsizeBug = enable;
    }
}
