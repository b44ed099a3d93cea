package app.common.util;

import app.base.BaseApplication;

public class TagList {

    public static String tags = null;

    public static void addTag(String tag) {
        // The duplicate check matches whole comma-separated entries, so a tag already in the list isn't
        // appended. The callback fires either way.
        if (tags == null || !("," + tags + ",").contains("," + tag + ",")) {
            if (StringUtil.isEmpty(tags)) tags = tag;
            else tags = tags+","+tag;
        }

        BaseApplication.callbacks.onTagAdded(tag);
    }
}
