/*
 * Holds an ordered list of predicates combined with OR: matches returns true as soon as any one
 * accepts the object, and false for an empty list. add appends at the end, and remove drops the
 * first equal entry.
 */
package app.filter;

import java.util.LinkedList;

public class PredicateList {
    public LinkedList<Predicate> predicates = new LinkedList<>();

    public interface PredicateListProvider {
        PredicateList getList();
    }

    public interface Predicate {
        boolean test(Object o);
    }

    public boolean matches(Object o){
        for (Predicate p : predicates){
            if(p.test(o)){
                return true;
            }
        }
        return false;
    }

    public void add(Predicate predicate){
        predicates.addLast(predicate);
    }

    public void remove(Predicate predicate){
        predicates.remove(predicate);
    }
}
