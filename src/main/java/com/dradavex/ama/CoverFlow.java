package com.dradavex.ama;

import android.content.Context;
import android.widget.Gallery;

/** The Get More Games strip: a Gallery of the covers that CoverFlowExample builds.
 */
public class CoverFlow extends Gallery {
	
	/**
	 * Only the code constructor, so this class cannot be inflated from a layout XML.
	 */
	public CoverFlow(Context context) {
		super(context);
	}
}
