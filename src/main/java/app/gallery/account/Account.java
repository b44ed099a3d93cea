/*
 * Abstract entry shapes for a two-level list: each entry has a name and expanded flag; groups add
 * an id, children an id plus their parent's id.
 */
package app.gallery.account;

public abstract class Account {

    // 账户组入口
    public static abstract class GroupEntry extends BaseEntry {
        public abstract long getId();
    }

    // 账户子项入口
    public static abstract class ChildEntry extends BaseEntry {
        public abstract long getParentId();
        public abstract long getId();
    }

    // 账户入口
    public static abstract class BaseEntry {
        public abstract String getName();
        public abstract boolean isExpanded();
    }
}
