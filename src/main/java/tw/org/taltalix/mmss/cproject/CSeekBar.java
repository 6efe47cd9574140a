/*
 * A SeekBar whose three constructors all end in Initialise, which swaps the background and
 * progress drawables for the app's shape and seek_bar_base resources, so the bar looks the same
 * however it is created, from code or from layout XML.
 */
package tw.org.taltalix.mmss.cproject;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class CSeekBar extends SeekBar
{
    
    public CSeekBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        Initialise();
    }
    
    
    public CSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        Initialise();
    }
    
    
    public CSeekBar(Context context)
    {
        super(context);
        
        Initialise();
    }
    
    
    private void Initialise()
    {
        setBackgroundDrawable(getResources().getDrawable(R.drawable.shape));
        setProgressDrawable(getResources().getDrawable(R.drawable.seek_bar_base));
    }
    
}
