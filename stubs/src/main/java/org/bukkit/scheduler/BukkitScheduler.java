// Stand-in for the Bukkit API's BukkitScheduler: tasks that run on later ticks of the stand-in
// server, which advances one tick at a time.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

	private final List<Task> tasks = new ArrayList<>();
	private long currentTick;

	// On the next tick.
	public void runTask(Plugin plugin, Runnable task) {
		runTaskLater(plugin, task, 1);
	}

	public void runTaskLater(Plugin plugin, Runnable task, long delay) {
		tasks.add(new Task(plugin, task, currentTick + Math.max(1, delay)));
	}

	// Advances one tick and runs the tasks that fall due, in the order they were scheduled.
	public void tick() {
		currentTick++;
		List<Task> due = new ArrayList<>();
		tasks.removeIf(task -> task.tick <= currentTick && due.add(task));
		for (Task task : due) {
			try {
				task.task.run();
			} catch (RuntimeException e) {
				Bukkit.getServer().error("Task of " + task.plugin.getName() + " threw", e);
			}
		}
	}

	private static final class Task {

		private final Plugin plugin;
		private final Runnable task;
		private final long tick;

		private Task(Plugin plugin, Runnable task, long tick) {
			this.plugin = plugin;
			this.task = task;
			this.tick = tick;
		}
	}
}
