/*
 * Represents one level of a three-level tree: depths 0 and 1 hold child lists, and depth 2 holds
 * entries keyed by the decimal string of their type. Each level is encoded as a little-endian
 * count followed, for every item, by a 4-byte size and the item's own encoding. getLength computes
 * those sizes and write emits them, so the two must change together, and the reading constructor
 * consumes the same layout. Lookups search depth-first, while add and insert walk down through the
 * last child and create one where a level is empty.
 */
package com.lantatro.packet;

import com.lantatro.log.Utils;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class PacketDataList {

	private Utils util	= Utils.getInstance();

	/**
	 * Set only at depths 0 and 1, and null at depth 2, so size and getChild rely on it.
	 */
	private ArrayList children			= null;

	/**
	 * Set only at depth 2. Because the key is the type, a repeated type replaces the earlier
	 * entry.
	 */
	private Hashtable entries			= null;

	private int depth					= 0;

	public PacketDataList(int depth) {
		
		this.depth = depth;

		if (depth == 2)
			entries = new Hashtable();
		else
			children = new ArrayList();
	}

	public PacketDataList(InputStream is, int limit) {
		this(0, is, limit);
	}

	public PacketDataList(int depth, InputStream is) {
		this(depth, is, Integer.MAX_VALUE);
	}

	/**
	 * Depth decides which layout is read, and recursion ends at depth 2 because leaves read
	 * entries instead of children.
	 */
	public PacketDataList(int depth, InputStream is, int limit) {
		this.depth = depth;
		readEntries(is, limit);
	}

	private void readEntries(InputStream is, int limit) {

		if (depth == 2)
			entries = new Hashtable();
		else
			children = new ArrayList();

		if (depth == 2) {

			int count = util.readInt(is);

			// Lowering the count leaves the remaining items unread in the stream.
			if (count > limit) {
				count = limit;
			}

			for (int i = 0; i < count; i++) {

				// skip the entry's size prefix
				util.readInt(is);
				int type = util.readInt(is);
				int length = util.readInt(is);

				byte[] tByte = util.readBytes(is, length);

				entries.put(String.valueOf(type), new PacketData(type, tByte));
				
			}

		} else {

			int count = util.readInt(is);

			if (count > limit) {
				count = limit;
			}

			for (int i = 0; i < count; i++) {
				
				// skip the child's size prefix
				util.readInt(is);
								
				// The same limit is passed down, so it caps counts at every depth.
				children.add(new PacketDataList((depth + 1), is, limit));
			}

		}
	}

	public int size() {
		return children.size();
	}

	public int getDepth() {
		return depth;
	}

	public PacketDataList getChild(int idx) {
		return (PacketDataList) children.get(idx);
	}

	public ArrayList getChildren() {
		return children;
	}

	/**
	 * For a leaf, returns a copy of the value for the type. For a branch, returns the first
	 * non-null result from its children in order, so a type found in several leaves resolves to
	 * the earliest one. Returns null when no leaf holds the type.
	 */
	public byte[] getData(int dataType) {

		if (entries != null) {
			
			if (entries.containsKey(Integer.toString(dataType))) {
				return ((PacketData) entries.get(Integer.toString(dataType)))
						.getValue();
			}

		} else if (children != null && children.size() != 0) {

			byte[] tBuf = null;
			Iterator itr = children.iterator();

			while (itr.hasNext()) {

				tBuf = ((PacketDataList) itr.next()).getData(dataType);

				if (tBuf != null) {
					return tBuf;
				}
			}

		}
		
		return null;
	}
	
	public byte[] getDataAt(int arrayIdx, int dataType) {
		
		// Looks only in the child at arrayIdx, which lets callers read repeated records that share
		// the same types.
		if (children != null && children.size() > arrayIdx) {
			return ((PacketDataList) children.get(arrayIdx)).getData(dataType);
		}
		
		return null;
	}

	/**
	 * Example: a leaf holding one 4-byte value is 4 for the count plus 4 for the size prefix plus
	 * 12 for the entry, giving 20. Its depth-1 parent is 4 + 4 + 20 = 28, and the root is 4 + 4 +
	 * 28 = 36.
	 */
	public int getLength() {

		int length = 0;

		if (children != null) {

			Iterator itr = children.iterator();

			length += 4;

			while (itr.hasNext()) {

				length += 4
						+ ((PacketDataList) itr.next()).getLength();
			}

		} else if ((entries != null)) {

			Enumeration enums = entries.keys();
			PacketData packetData = null;
			String id = null;

			length += 4;

			while (enums.hasMoreElements()) {

				id = (String) enums.nextElement();
				packetData = (PacketData) entries.get(id);

				length += 4
						+ packetData.getSize();
			}
		}

		return length;

	}

	/**
	 * Descendants are cleared first, so the whole subtree is emptied and not only this level's
	 * references.
	 */
	public void clear() {
		if (children != null) {
			Iterator itr = children.iterator();
			while (itr.hasNext()) {
				((PacketDataList) itr.next()).clear();
			}

			children.clear();
		}

		if (entries != null) {
			entries.clear();
		}
	}

	/**
	 * Each item's size prefix comes from getLength or getSize, so those must match exactly what
	 * the item's own write emits.
	 */
	public void write(ByteArrayOutputStream baos) throws Exception {

		if (children != null) {

			Iterator itr = children.iterator();
			PacketDataList packetDataList = null;

			baos.write(util.intToLittleEndianBytes(children.size()));

			while (itr.hasNext()) {
				packetDataList = (PacketDataList) itr.next();

				baos.write(util.intToLittleEndianBytes(packetDataList
						.getLength()));
				packetDataList.write(baos);
			}

		} else if ((entries != null)) {

			// Entries go out in Hashtable key enumeration order, which need not match the order
			// they were added.
			Enumeration enums = entries.keys();
			PacketData packetData = null;
			String id = null;

			baos.write(util.intToLittleEndianBytes(entries.size()));

			while (enums.hasMoreElements()) {

				id = (String) enums.nextElement();
				packetData = (PacketData) entries.get(id);

				baos.write(util.intToLittleEndianBytes(packetData.getSize()));
				packetData.write(baos);
			}
		}
	}

	/**
	 * At depths 0 and 1 the value goes to the last child, which is created when the level is
	 * empty. Repeated adds from the root therefore fill one leaf until another list is inserted.
	 */
	public void add(PacketData packetData) {

		if (children != null) {

			PacketDataList dataList = null;

			if (children.isEmpty()) {
				dataList = new PacketDataList(depth + 1);
				children.add(dataList);
			} else {
				dataList = (PacketDataList) children.get(children.size() - 1);
			}

			dataList.add(packetData);
		}

		if (entries != null) {
			entries.put(String.valueOf(packetData.getType()), packetData);
		}
	}
	
	public void add(PacketDataList packetDataList) {
		
		insert(-1, packetDataList);
		
	}
	
	/**
	 * A list more than one level deeper is passed to the last child, which is created if missing,
	 * and there the index is dropped because add appends. A list exactly one level deeper goes in
	 * at index, or at the end for -1. Any other depth, and any call on a leaf, changes nothing.
	 */
	public void insert(int index, PacketDataList packetDataList) {
		
		if (children != null) {
			
			PacketDataList dataList = null;
			
			if (depth < (packetDataList.getDepth() - 1)) {
				if (children.isEmpty()) {
					dataList = new PacketDataList(depth + 1);
					dataList.add(packetDataList);
					children.add(dataList);					
				} else {
					dataList = (PacketDataList) children.get(children.size() - 1);
					dataList.add(packetDataList);
				}
			} else if (depth == (packetDataList.getDepth() - 1)) {
				if (index == -1)
					children.add(packetDataList);
				else
					children.add(index, packetDataList);
			}
		}
		
	}
	
	public void removeAt(int index) {
		
		if (children != null) {
			children.remove(index);
		}
		
	}

	public String toString() {

		StringBuffer sb = new StringBuffer();

		if (children != null) {
			Iterator itr = children.iterator();
			PacketDataList packetDataList = null;

			while (itr.hasNext()) {

				packetDataList = (PacketDataList) itr.next();

				// Branch children get their encoded length printed before their contents, while
				// leaves print only their entries.
				if (packetDataList.getChildren() != null) {
					sb.append("\t(" + packetDataList.getLength() + ")\n");
				}

				sb.append(packetDataList.toString());
			}
		} else if ((entries != null)) {

			Enumeration enums = entries.keys();
			PacketData packetData = null;
			String id = null;

			while (enums.hasMoreElements()) {

				id = (String) enums.nextElement();
				packetData = (PacketData) entries.get(id);

				sb.append("\t\t");
				sb.append(packetData.toString());
			}

			sb.append("\n");
		}

		return sb.toString();

	}

}
