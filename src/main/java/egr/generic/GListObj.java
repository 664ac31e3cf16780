/*
 * Mutable list of GObject values backed by an ArrayList, with insertion and removal at either end.
 * It allows null elements, which toString prints as NULL.
 */
package egr.generic;

import java.util.ArrayList;
import java.util.List;

public class GListObj extends GSequenceObj {

 public GListObj() {
 }

 /**
  * Copies element references into the new list, so a clone shares its elements with the source.
  */
 private GListObj(ArrayList<GObject> that) {
  m_value.addAll(that);
 }

 @Override
 public GListObj clone() {
  return new GListObj(m_value);
 }

 @Override
 public String toString() {
  StringBuilder buf = new StringBuilder();
  // The output looks like "@(a, NULL, b)", and an empty list gives "@()".
  buf.append("@(");
  boolean first = true;
  for (GObject val : m_value) {
   if (first) {
    first = false;
   } else {
    buf.append(", ");
   }
   if (val == null) {
    buf.append("NULL");
   } else {
    buf.append(val.toString());
   }
  }
  buf.append(')');
  return buf.toString();
 }

 @Override
 public boolean isEmpty() {
  return m_value.isEmpty();
 }

 @Override
 public int size() {
  return m_value.size();
 }

 @Override
 public GObject get(int index) {
  return m_value.get(index);
 }

 @Override
 public void set(int index, GObject value) {
  m_value.set(index, value);
 }

 public void insert(int index, GObject value) {
  m_value.add(index, value);
 }

 public void pushFront(GObject value) {
  m_value.add(0, value);
 }

 public GObject popFront() {
  // On an empty list, ArrayList.remove throws IndexOutOfBoundsException, and popBack behaves the
  // same way.
  return m_value.remove(0);
 }

 @Override
 public void pushBack(GObject value) {
  m_value.add(value);
 }

 @Override
 public GObject popBack() {
  return m_value.remove(m_value.size() - 1);
 }

 @Override
 List<GObject> getList() {
  // Returns the live backing list, so changes made through it show in this object.
  return m_value;
 }

 // DATA

 private final ArrayList<GObject> m_value = new ArrayList<>();
}
