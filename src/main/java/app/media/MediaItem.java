/*
 * A mutable record of one media entry, holding its name, uri, path, size and key, with a selection
 * flag the UI can toggle.
 */
package app.media;

import android.net.Uri;

public class MediaItem {

     public Uri uri;
     public String name;
     public String path;
     public long size;
     public boolean selected = false;
     public String key;

     /**
      * n, u and f become name, uri and selected; f overrides the false default.
      */
     public MediaItem(String n, Uri u, boolean f, String path, long size, String key) {
         this.name = n;
         this.uri = u;
         this.selected = f;
         this.path = path;
         this.size = size;
         this.key = key;
     }

    public String getKey() {
        return key;
    }

    public Uri getUri() {
        return uri;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
