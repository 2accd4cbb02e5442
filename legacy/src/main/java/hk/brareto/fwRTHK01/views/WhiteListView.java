package hk.brareto.fwRTHK01.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ListView;

/***
 * List View with a fixed light grey solid color
 */
public class WhiteListView extends ListView{
	public WhiteListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public WhiteListView(Context context) {
		super(context);
	}
	
	@Override
	public int getSolidColor(){
		// Fixed grey returned so the fading edges are drawn with a solid colour instead of the
		// background.
		return Color.rgb(175, 175, 175); // used when drawing the fading edges
	}
}
