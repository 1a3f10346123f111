package com.seltetor.cheetahdirectoryandroidlib;

import java.util.HashMap;
import java.util.Map;

import state.FragmentState2;

/**
 * The sign-in screens' fragment states by fragment name, kept for the process so a recreated
 * fragment finds its state again.
 */
public final class ScreenStateStore
{
	private static final Map<String, FragmentState2> states = new HashMap<>();

	private ScreenStateStore()
	{
	}

	/** The state stored under name, left in the store; null when none. */
	public static synchronized FragmentState2 find(String name)
	{
		return states.get(name);
	}

	/** The state stored under name, taken out of the store; null when none. */
	public static synchronized FragmentState2 get(String name)
	{
		return states.remove(name);
	}

	public static synchronized void put(FragmentState2 state, String name)
	{
		states.put(name, state);
	}
}
