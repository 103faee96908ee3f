/*
 * Text box drawn like ruled paper, with a gray line under each line of text.
 */
package com.radaee.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;

public class NotesEditText extends EditText {

	public NotesEditText(Context context) {
		super(context);
	}

	public NotesEditText(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	 @Override
	    protected void onDraw(Canvas canvas) {
	        //画之前就执行了背景的绘制
	        int lineHeight = getLineHeight();
	        Paint paint = getPaint();
	        paint.setColor(Color.GRAY);
	        int top = getPaddingTop();
	        int left = getPaddingLeft();
	        
	        setGravity(Gravity.BOTTOM);
	        // ruled line under each text line
	        int current = top+lineHeight;
	        // The lines are drawn before super.onDraw, so the text is painted over them; with top
	        // padding 10 and line height 30 they fall at y 44, 74 and so on, 4 pixels below the
	        // bottom of each text line.
	        for(int i = 0; i < getLineCount(); ++i){
	        	canvas.drawLine(left, current+4, getRight() -left, current+4, paint);
	        	current += lineHeight;
	        }
	        canvas.translate(0, 0);  
	        //画之后就执行了前景的绘制  
	        super.onDraw(canvas);  
	    }  
}
