/*
 * Builds and holds, as a process-wide singleton, a two-level list of saved accounts: one group per
 * string in the account_type array, each filled with children made from the records that group's
 * store returns. getInstance creates the instance on first use and rebuilds it after the
 * application reports a configuration change. release and reset drop it so the next getInstance
 * reloads. Callers read the list through getGroupCount, getGroup, getChildCount and getChild, and
 * keep it in step with edits through addChild, removeChild and renameChild, which change only the
 * in-memory lists, not the stores.
 */
package app.gallery.account;

import android.content.Context;

import app.account.AccountBackup;
import app.account.AccountDao;
import app.account.AccountDao2;
import app.account.AccountDao3;
import app.account.AccountDatabase;
import app.account.AccountStore;
import app.account.AccountStore2;
import app.account.BankCardDao;
import app.account.CreditCardDao;
import app.account.DriverLicenseDao;
import app.account.EmailAccountDb;
import app.account.IdentityAccountDb;
import app.account.MembershipAccountDao;
import app.account.OutdoorLicenseStore;
import app.account.PassportDao;
import app.account.WirelessAccountDb;
import app.account.model.AccountData;
import app.account.model.AccountData2;
import app.account.model.AccountEntity;
import app.account.model.AccountInfo;
import app.account.model.AccountInfo2;
import app.account.model.AccountRecord;
import app.account.model.AccountRecord2;
import app.account.model.AccountRecord3;
import app.account.model.AccountRecord4;
import app.account.model.AccountRecord5;
import app.account.model.AccountRecord6;
import app.account.model.AccountRecord7;
import app.account.model.BankCardAccount;
import app.account.model.PassportInfo;
import app.account.model.SecurityAccount;

import com.galtevex.android.R;
import com.galtevex.android.ThisApplication;

import java.util.List;

public class AccountDataProvider extends Account {
    public String tag = "AccountDataProvider";

    // singleton of the data provider
    public volatile static AccountDataProvider instance = null;

    /**
     * Pairs of a group entry and its child list, in the order of the account_type titles, so a
     * group's position equals its id and its switch case in loadGroups. Null until loadGroups
     * runs, and again after release.
     */
    public java.util.List<androidx.core.util.Pair<Account.GroupEntry,
                                    java.util.List<ChildEntry>>> groups;

    /**
     * All three start at -1; nothing in this class reads or changes them afterwards.
     */
    public int selectedChild = -1;
    public long selectedId = -1;
    public int selectedGroup = -1;

    // 静态工厂方法 获取实例
    public static AccountDataProvider getInstance(Context context) {

        // A cached instance is discarded when the application flags a configuration change, so the
        // block below builds a fresh one whose group titles come from the resources current at
        // that point; clearing the flag lets later calls reuse the new instance.
        if (instance != null) {
            if (ThisApplication.getInstance().isConfigurationChanged()) {
                instance = null;
                // re-set the settings
                ThisApplication.getInstance().setConfigurationChanged(false);
            }
        }

        // Double-checked locking: the outer test skips the lock once an instance exists, and the
        // inner test stops two threads that both saw null from each building one; volatile makes
        // the fully constructed object visible to other threads.
        if (instance == null) {
            // 加锁
            synchronized (AccountDataProvider.class) {
                if (instance == null)
                    instance = new AccountDataProvider(context);
            }
        }
        return instance;
    }

    /**
     * Construction loads every group at once, so the first getInstance call queries all of the
     * stores on the calling thread.
     */
    public AccountDataProvider(Context context) {
        init(context);
    }

    // 释放数据项并清空单例
    public static void release() {
        // The shared group list is cleared before the instance is dropped, so a caller still
        // holding the old object sees getGroupCount return 0 rather than stale entries.
        if (instance == null) return;

        if (instance.groups != null) {
            instance.groups.clear();
            instance.groups = null;
        }
        if (instance != null)
            instance = null;
    }

    /**
     * Child entry: parentId2 receives the running per-group number from nextId, not the group's
     * id, while id holds the stored record's own id, or -1 when loadGroups matched no record type.
     */
    public static final class AccountChild extends ChildEntry {
        public final long id;
        public long parentId2;
        public String name2;

        public AccountChild(long pid, String name,  long id) {
            this.parentId2 = pid;
            this.name2 = name;
            this.id =  id;
        }

        @Override
        public String getName() {
            return this.name2;
        }

        // child entries never expand
        @Override
        public boolean isExpanded() {
            return false;
        }

        @Override
        public long getId() {
            return this.id;
        }

        @Override
        public long getParentId() {
            return this.parentId2;
        }

        /**
         * Changes the display name in place; renameChild relies on this instead of replacing the
         * child.
         */
        public void setName(String name) {
            this.name2 = name;
        }
    };

    // 账户组项
    public static final class AccountGroup extends GroupEntry {
        public final long id;
        public final String title;
        /**
         * Starts false; nothing in this class sets it.
         */
        public boolean expanded;
        /**
         * Per-group counter behind nextId; a fresh group starts at 0.
         */
        public long next_id;

        public AccountGroup(long id, String title) {
            this.id = id;
            this.title = title;
            this.next_id = 0;
        }

        @Override
        public String getName() {
            return this.title;
        }

        @Override
        public boolean isExpanded() {
            return this.expanded;
        }

        @Override
        public long getId() {
            return this.id;
        }

        /**
         * Post-increment returns the current value, then advances it, so a group's first child
         * gets 0 and the next 1. Removing a child never lowers the counter, so a number is not
         * handed out twice while the group lives.
         */
        public long nextId() {
            return this.next_id ++;
        }
    }

    /**
     * Rebuilds groups from scratch. It clears the existing list or creates a LinkedList, then for
     * each position p makes group p titled titles[p] and fills it from the p-th store. A position
     * above 15 gets an empty group, because no case matches and objects stays null.
     */
    public final void loadGroups(Context context) {
        final String[] titles = context.getResources()
                .getStringArray(R.array.account_type);
        if (groups != null) {
            if (groups.size() > 0) groups.clear();
        } else
            groups = new java.util.LinkedList<androidx.core.util.Pair<GroupEntry,
                            java.util.List<ChildEntry>>>();

        for (int p = 0; p < titles.length; p++) {
            // create the group, and add to groups
            AccountGroup group = new AccountGroup(p, titles[p]);
            List<ChildEntry> children = new java.util.ArrayList<ChildEntry>();

            Object[] objects = null;
            // Each case number must match the order of titles in the account_type array;
            // reordering one without the other files records under the wrong heading.
            switch (p) {
                case 0:
                    objects = AccountStore.listAccounts(context);
                    break;
                case 1:
                    objects = CreditCardDao.listCards(context);
                    break;
                case 2:
                    objects = BankCardDao.listAll(context);
                    break;
                case 3:
                    objects = AccountDatabase.getAllAccounts(context);
                    break;
                case 4:
                    objects = AccountDao2.getAllAccounts(context);
                    break; 
                case 5:
                    objects = IdentityAccountDb.getAllAccounts(context);
                    break;
                case 6:
                    objects = AccountBackup.getAllAccounts(context);
                    break;
                case 7:
                    objects = MembershipAccountDao.listAccounts(context);
                    break;
                case 8:
                    objects = PassportDao.getAllPassports(context);
                    break;
                case 9:
                    objects = WirelessAccountDb.getAllAccounts(context);
                    break;
                case 10:
                    objects = EmailAccountDb.getAllAccounts(context);
                    break;
                case 11:
                    objects = AccountDao3.getAllAccounts(context);
                    break;
                case 12:
                    objects = DriverLicenseDao.getAllAccounts(context);
                    break;
                case 13:
                    objects = OutdoorLicenseStore.getAllLicenses(context);
                    break;
                case 14:
                    objects = AccountStore2.getAccountList(context);
                    break;
                case 15:
                    objects = AccountDao.listAccounts(context);
                    break;
            }

            // A null array from a store leaves the group childless; the group is still added
            // below.
            if (null != objects) {
                for (int q = 0; q < objects.length; q++) {
                    // The number is drawn before the type checks, so every record consumes one
                    // even if its type is not recognised; three records yield 0, 1 and 2.
                    long childId = group.nextId();
                    Object o = objects[q];
                    String name = null;
                    long id = -1;
                    // Each record type supplies its display name from a different getter, and the
                    // first matching instanceof wins, so order matters if one listed type extends
                    // another. An object of no listed type still becomes a child, with a null name
                    // and id -1.
                    if (o instanceof AccountRecord4){
                        AccountRecord4 a = (AccountRecord4) o;
                        name = a.getWebsite();
                        id = a.getId();
                    } else if (o instanceof BankCardAccount) {
                        BankCardAccount a = (BankCardAccount) o;
                        name = a.getName();
                        id = a.getId();
                    } else if (o instanceof BankCardAccount) {
                        BankCardAccount a = (BankCardAccount) o;
                        name = a.getName();
                        id = a.getId();
                    } else if (o instanceof AccountRecord3) {
                        AccountRecord3 a = (AccountRecord3) o;
                        name = a.getName();
                        id = a.getId();
                    } else if (o instanceof AccountRecord6) {
                        AccountRecord6 a = (AccountRecord6) o;
                        name = a.getName();
                        id = a.getId();
                    } else if (o instanceof AccountData2) {
                        AccountData2 a = (AccountData2) o;
                        name = a.getOrganizationName();
                        id = a.getId();
                    } else if (o instanceof PassportInfo) {
                        PassportInfo a = (PassportInfo) o;
                        name = a.getName();
                        id = a.getId();
                    } else if (o instanceof AccountInfo2) {
                        AccountInfo2 a = (AccountInfo2) o;
                        name = a.getName();
                        id = a.getId();
                    } else if (o instanceof AccountRecord2) {
                        AccountRecord2 a = (AccountRecord2) o;
                        name = a.getName();
                        id = a.getId();
                    } else if (o instanceof SecurityAccount) {
                        SecurityAccount a = (SecurityAccount) o;
                        name = a.getName();
                        id = a.getId();
                    } else if (o instanceof AccountRecord) {
                        AccountRecord a = (AccountRecord) o;
                        name = a.getName();
                        id = a.getId();
                    } else if (o instanceof AccountRecord5) {
                        AccountRecord5 a = (AccountRecord5) o;
                        name = a.getFullName();
                        id = a.getId();
                    } else if (o instanceof AccountInfo) {
                        AccountInfo a = (AccountInfo) o;
                        name = a.getServerName();
                        id = a.getId();
                    } else if (o instanceof AccountData){
                        AccountData a = (AccountData) o;
                        name = a.getName();
                        id = a.getId();
                    } else if (o instanceof AccountRecord7){
                        AccountRecord7 a = (AccountRecord7) o;
                        name = a.getCompanyName();
                        id = a.getId();
                    } else if (o instanceof AccountEntity){
                        AccountEntity a = (AccountEntity) o;
                        name = a.getDigitalCurrencyName();
                        id = a.getId();
                    }
                    // The parent slot receives childId, the per-group number, and the last
                    // argument receives the record's id.
                    AccountChild child = new AccountChild(
                            childId, name, id);
                    children.add(child);
                }
            }
            // Every group is added, even with no children, which keeps list positions aligned with
            // the title indexes.
            this.groups.add(new androidx.core.util.Pair<GroupEntry,
                            List<ChildEntry>>(group, children));
        }
    }

    /**
     * The caller must pass a valid position on a loaded provider: an out-of-range position throws
     * from the list, and a null groups list after release throws too.
     */
    public int getChildCount(int groupPosition) {
        return groups.get(groupPosition).second.size();
    }

    public ChildEntry getChild(int groupPosition, int childPosition) {
        if ((groupPosition < 0) || (groupPosition >= getGroupCount()))
            throw new IndexOutOfBoundsException("groupPosition = " + groupPosition);

        List<ChildEntry> group = groups.get(groupPosition).second;
        // A negative position, or one at or past the end of a non-empty list, gives null; with an
        // empty list the size test is skipped and get throws instead. With three children,
        // position 3 gives null and position 2 gives the third child.
        return  (group == null
                || (childPosition < 0)
                || (group.size() > 0 && ((childPosition) >= group.size())))
                ? null
                : groups.get(groupPosition).second.get(childPosition);
    }

    /**
     * Zero when groups is null, as after release, so callers can probe an unloaded provider
     * without an exception.
     */
    public int getGroupCount() {
        return groups == null
                ? 0
                : groups.size();
    }

    /**
     * Unlike getChild, a bad position throws rather than returning null.
     */
    public GroupEntry getGroup(int groupPosition) {
        if ((groupPosition < 0) || (groupPosition >= getGroupCount()))
            throw new IndexOutOfBoundsException("groupPosition = " + groupPosition);

        return groups.get(groupPosition).first;
    }

    /**
     * Appends at the end of the group with the next per-group number. Duplicates are not checked,
     * so adding the same record id twice gives two children. The cast holds for groups built by
     * loadGroups, which are always AccountGroup.
     */
    public void addChild(int groupPosition, String name, long id) {
        androidx.core.util.Pair<GroupEntry,
                List<ChildEntry>> _h = groups.get(groupPosition);
        long _id = ((AccountGroup)_h.first).nextId();

        AccountChild child = new AccountChild(_id, name, id);
        ((List<ChildEntry>)_h.second).add(child);
    }

    /**
     * Matches on getId, the record id, not the per-group number. Only the first match is removed,
     * and the break stops the loop before the shifted list could make it skip an element. With no
     * match, the list is left unchanged.
     */
    public void removeChild(int groupPosition, long childId) {
        List<ChildEntry> group = groups.get(groupPosition).second;
        for (int index = 0; index < group.size(); index ++) {
            AccountChild child = (AccountChild) group.get(index);
            if (child.getId() == childId) {
                group.remove(index);
                break;
            }
        }
    }

    /**
     * Like removeChild, this matches the record id and changes only the first child that has it.
     */
    public void renameChild(int groupPosition, String name, long childId) {
        List<ChildEntry> group = groups.get(groupPosition).second;
        for (int index = 0; index < group.size(); index ++) {
            AccountChild child = (AccountChild) group.get(index);
            if (child.getId() == childId) {
                child.setName(name);
                break;
            }
        }
    }

    /**
     * release acts on the static singleton, which need not be this object; afterwards the next
     * getInstance builds and loads a new provider from the stores.
     */
    public void reset(Context context) {
        // release any data variables here
        release();
        instance = null;
    }

    /**
     * Calling this again on a live instance reloads every group, and each group's counter restarts
     * at 0 because the groups are recreated.
     */
    public final void init(Context conext) {
        loadGroups(conext);
    }
}
