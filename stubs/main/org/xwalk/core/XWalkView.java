/*
 * Stand-in for Crosswalk's web view, a renderer that no registry serves here. It is a plain View:
 * load() renders nothing, so that the bridge's Crosswalk branches can run.
 */
package org.xwalk.core;

import android.content.Context;
import android.view.View;

public class XWalkView extends View {

    public XWalkView(Context context) {
        super(context);
    }

    /**
     * Renders and runs nothing, unlike Crosswalk's, which loads the URL or the content.
     */
    public void load(String url, String content) {
    }
}
