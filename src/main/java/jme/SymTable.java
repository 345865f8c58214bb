package jme;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The names read by the parser; a name keeps the index it got when it was first inserted.
 */
public class SymTable
{
	private ArrayList<String> names = new ArrayList<>();
	private HashMap<String, Integer> indices = new HashMap<>();

	/**
	 * A repeated name gives its first index. New names get 0, 1, 2 in order, so get reverses
	 * insert.
	 */
	public int insert(String name)
	{
		Integer index = indices.get(name);
		if (index == null)
		{
			index = names.size();
			names.add(name);
			indices.put(name, index);
		}
		return index;
	}

	public String get(int index)
	{
		return names.get(index);
	}
}
