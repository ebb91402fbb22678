/*
 * Holds one process-wide TopBackgroundCache, created eagerly, so all callers share the same map.
 * The map is null until setTopBackgroundMap runs, and the getter returns that map itself, so
 * changes made through it are seen by every caller.
 */
package com.km.gallerylibrary.util;

import com.km.gallerylibrary.topbackground.bean.TopBackground;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * In-memory cache holding the top background lists, keyed by name
 */
public class TopBackgroundCache
{
	private static TopBackgroundCache instance = new TopBackgroundCache();
	private HashMap<String, ArrayList<TopBackground>> topBackgroundMap;

	public static TopBackgroundCache getInstance()
	{
		return instance;
	}

	private TopBackgroundCache()
	{
	}

	public HashMap<String, ArrayList<TopBackground>> getTopBackgroundMap()
	{
		return topBackgroundMap;
	}

	public void setTopBackgroundMap(HashMap<String, ArrayList<TopBackground>> topBackgroundMap)
	{
		this.topBackgroundMap = topBackgroundMap;
	}
}
