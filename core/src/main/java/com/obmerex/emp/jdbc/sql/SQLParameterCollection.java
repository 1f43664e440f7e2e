/*
 * A List of SQL parameters with an id, where every List operation is delegated to one internal
 * ArrayList. Elements are held untyped, so add and set accept any object, while addSQLParameter
 * takes only SQLParameter. Elements keep insertion order unless inserted at an index, and
 * iterators and sublists are views backed by the internal list.
 */
package com.obmerex.emp.jdbc.sql;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class SQLParameterCollection implements List{

    /**
     * Stored and returned only; no List operation reads it.
     */
    private String id;
    private ArrayList parameters = new ArrayList();

    public SQLParameterCollection() {
        super();
    }

    public void setId(String value){
        id = value;
    }

    public String getId(){
        return id;
    }

    /**
     * Appends to the end like add(Object), but discards the boolean result.
     */
    public void addSQLParameter(SQLParameter parameter){
        parameters.add(parameter);
    }

    public int size() {
        return parameters.size();
    }

    public void clear() {
        parameters.clear();
    }

    public boolean isEmpty() {
        return parameters.isEmpty();
    }

    public Object[] toArray() {
        return parameters.toArray();
    }

    public Object get(int index) {
        return parameters.get(index);
    }

    /**
     * Removes by position and shifts later elements down; remove(Object) below removes the first
     * equal element instead.
     */
    public Object remove(int index) {
        return parameters.remove(index);
    }

    public void add(int index, Object element) {
        parameters.add(index,element);
    }

    public int indexOf(Object o) {
        return parameters.indexOf(o);
    }

    public int lastIndexOf(Object o) {
        return parameters.lastIndexOf(o);
    }

    public boolean add(Object o) {
        return parameters.add(o);
    }

    public boolean contains(Object o) {
        return parameters.contains(o);
    }

    public boolean remove(Object o) {
        return parameters.remove(o);
    }

    public boolean addAll(int index, Collection c) {
        return parameters.addAll(index,c);
    }

    public boolean addAll(Collection c) {
        return parameters.addAll(c);
    }

    public boolean containsAll(Collection c) {
        return parameters.containsAll(c);
    }

    public boolean removeAll(Collection c) {
        return parameters.removeAll(c);
    }

    public boolean retainAll(Collection c) {
        return parameters.retainAll(c);
    }

    public Iterator iterator() {
        return parameters.iterator();
    }

    /**
     * A view rather than a copy: changes through the returned list alter this collection, and
     * structural changes made directly to this collection invalidate the view.
     */
    public List subList(int fromIndex, int toIndex) {
        return parameters.subList(fromIndex,toIndex);
    }

    /**
     * Iterators come from the internal ArrayList, so adding or removing elements here during
     * iteration makes them fail fast.
     */
    public ListIterator listIterator() {
        return parameters.listIterator();
    }

    public ListIterator listIterator(int index) {
        return parameters.listIterator(index);
    }

    public Object set(int index, Object element) {
        return parameters.set(index, element);
    }

    public Object[] toArray(Object[] a) {
        return parameters.toArray(a);
    }
}
