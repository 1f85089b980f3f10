// Stand-in for the QuickAction library's ActionItem (net.londatiga.android.ActionItem), which no registry
// here serves: one entry of a QuickAction popup (title, icon, click listener).
package net.londatiga.android;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ActionItem {
    private String title;
    private Drawable icon;
    private View.OnClickListener listener;

    public ActionItem() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public View.OnClickListener getListener() {
        return listener;
    }
}
