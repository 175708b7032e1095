package com.xml.util;

import java.util.IdentityHashMap;

/** Values keyed by the node itself, not by its equality */
public class NodeMap {

	private final IdentityHashMap<Object, Object> map = new IdentityHashMap<Object, Object>();

	public void put(Object key, Object value)
	{
		map.put(key, value);
	}

	public Object get(Object key)
	{
		return map.get(key);
	}
}
