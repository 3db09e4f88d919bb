// Stand-in for PhotoView (com.github.chrisbanes.photoview), which no registry serves here: a plain
// image view, as LihatLampiran uses it (Picasso loads the memo's attachment into it).
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {
    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
