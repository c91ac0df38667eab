// Stand-in for the Bukkit API: runs tasks by ticks, stepped by the server.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler
{
	private static class Task
	{
		Runnable runnable;
		long next, period;
	}

	private final List<Task> tasks = new ArrayList<Task>();
	private long tick;

	/**
	 * Tasks here can never be cancelled, unlike Bukkit, where the returned id cancels one.
	 */
	public int scheduleSyncRepeatingTask(Plugin plugin, Runnable runnable, long delay, long period)
	{
		Task task = new Task();
		task.runnable = runnable;
		task.next = tick + delay;
		task.period = period;
		tasks.add(task);
		return tasks.size();
	}

	public void tick()
	{
		tick++;
		for (int i = 0; i < tasks.size(); i++)
		{
			Task task = tasks.get(i);
			if (task.next <= tick)
			{
				task.next = tick + task.period;
				task.runnable.run();
			}
		}
	}
}
